// Stand-in for the workbench's SCF convergence chart (host class): total energy per SCF iteration, drawn by JFreeChart.
package com.scigress.jfreeproxy.phase;

import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class SCFConvChartPanelBuilder {

	private final XYSeries energy = new XYSeries("Total energy");

	public JPanel getChartPanel() {
		return Charts.lineChart("SCF convergence", "SCF iteration", "Total energy (hartree)", new XYSeriesCollection(energy));
	}

	/** The energies, the first at iteration first; the chart follows. */
	public void setXYData(ArrayList<Double> energies, int first) {
		energy.clear();
		for (int i = 0; i < energies.size(); i++) {
			energy.add(first + i, energies.get(i));
		}
	}
}
