// Stand-in for the workbench's energy/force chart (host class): total energy and largest force per MD or optimisation step, drawn by JFreeChart.
package com.scigress.jfreeproxy.phase;

import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class EFNChartPanelBuilder {

	private final XYSeries etotal = new XYSeries("Total energy");
	private final XYSeries forcmx = new XYSeries("Max force");

	/** Energy on the left axis, the largest force on the right one. */
	public JPanel getChartPanel() {
		ChartPanel panel = Charts.lineChart("Energy and force", "Step", "Total energy (hartree)", new XYSeriesCollection(etotal));
		XYPlot plot = panel.getChart().getXYPlot();
		plot.setDataset(1, new XYSeriesCollection(forcmx));
		plot.setRangeAxis(1, new NumberAxis("Max force (hartree/bohr)"));
		plot.mapDatasetToRangeAxis(1, 1);
		plot.setRenderer(1, new XYLineAndShapeRenderer(true, false));
		return panel;
	}

	public void setXYEtotal(ArrayList<Double> values) {
		set(etotal, values);
	}

	public void setXYForcmx(ArrayList<Double> values) {
		set(forcmx, values);
	}

	private static void set(XYSeries series, ArrayList<Double> values) {
		series.clear();
		for (int i = 0; i < values.size(); i++) {
			series.add(i + 1, values.get(i));
		}
	}
}
