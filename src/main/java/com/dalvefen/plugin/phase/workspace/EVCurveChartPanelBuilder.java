package com.dalvefen.plugin.phase.workspace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Energy/volume curve of a PHASE E/V run: the k-th "volume_ratio r" line of volumeratio_ev.dat made the k-th run,
 * whose cell lengths were scaled by r, so its volume is r^3 times the sample's (V/V0). The run's energy is the last
 * "iter_ion iter_total etotal forcmx" row of the k-th block (each block starts with its "iter_ion" header) of
 * ev_plots.dat; ev_plots_pres.dat, when present, is read the same way as a second curve.
 */
public class EVCurveChartPanelBuilder {

	private final XYSeriesCollection curves = new XYSeriesCollection();

	public EVCurveChartPanelBuilder(File evPlots, File volumeRatio, File evPlotsPres) throws IOException {
		ArrayList<Double> ratios = new ArrayList<Double>();
		for (String line : Files.readAllLines(volumeRatio.toPath())) {
			line = line.trim().toLowerCase();
			if (line.startsWith("volume_ratio")) {
				// Lowercasing first lets any case match. substring(12) drops the 12-character key,
				// so "volume_ratio 0.98" gives 0.98.
				ratios.add(Double.parseDouble(line.substring(12).trim()));
			}
		}
		for (File plots : new File[] {evPlots, evPlotsPres}) {
			if (plots == null || !plots.exists()) {
				continue;
			}
			ArrayList<Double> energies = new ArrayList<Double>();
			for (String line : Files.readAllLines(plots.toPath())) {
				// A blank line splits into one empty field and so matches neither branch.
				String[] f = line.trim().split("[\\s,]+");
				if (f[0].equals("iter_ion")) {
					// One null placeholder per block; a block with no data rows stays null and is
					// skipped when plotting.
					energies.add(null);
				} else if (f.length >= 3 && !energies.isEmpty()) {
					// Rows before the first header are ignored. Each later row overwrites the
					// last, so a block's final row wins.
					energies.set(energies.size() - 1, Double.parseDouble(f[2]));
				}
			}
			XYSeries curve = new XYSeries(plots.getName());
			// Pairs stop at the shorter of the two lists.
			for (int k = 0; k < energies.size() && k < ratios.size(); k++) {
				if (energies.get(k) != null) {
					// Example: r = 0.98 gives V/V0 = 0.941192.
					curve.add(Math.pow(ratios.get(k), 3), energies.get(k));
				}
			}
			curves.addSeries(curve);
		}
	}

	public JPanel getChartPanel() {
		JFreeChart chart = ChartFactory.createXYLineChart("Energy / volume", "V / V0", "Total energy (hartree)", curves);
		chart.getXYPlot().setRenderer(new XYLineAndShapeRenderer(true, true));
		((NumberAxis) chart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		((NumberAxis) chart.getXYPlot().getDomainAxis()).setAutoRangeIncludesZero(false);
		return new ChartPanel(chart);
	}
}
