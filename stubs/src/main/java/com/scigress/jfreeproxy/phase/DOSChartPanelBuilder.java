// Stand-in for the workbench's density-of-states chart (host class): reads PHASE's dos file and draws it with JFreeChart.
package com.scigress.jfreeproxy.phase;

import com.scigress.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JPanel;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class DOSChartPanelBuilder {

	private final XYSeries dos = new XYSeries("DOS");

	/** Rows "E-E_F(eV) dos(states/eV) ..."; lines that do not start with two numbers (headers) are skipped. */
	public void setData(File file) throws IOException {
		dos.clear();
		for (String line : Files.readAllLines(file.toPath())) {
			String[] f = line.trim().split("\\s+");
			try {
				dos.add(Util.parseDouble(f[0]), Util.parseDouble(f[1]));
			} catch (RuntimeException notARow) {
			}
		}
	}

	public JPanel getChartPanel() {
		return Charts.lineChart("Density of states", "E - E_F (eV)", "DOS (states/eV)", new XYSeriesCollection(dos));
	}
}
