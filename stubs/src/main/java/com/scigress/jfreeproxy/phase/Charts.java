// Part of the stand-ins for the workbench's PHASE chart builders (host classes): the line chart they share, drawn by JFreeChart.
package com.scigress.jfreeproxy.phase;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.xy.XYDataset;

class Charts {

	/** A line chart without legend whose value axis fits the data (zero need not show). */
	static ChartPanel lineChart(String title, String xLabel, String yLabel, XYDataset dataset) {
		JFreeChart chart = ChartFactory.createXYLineChart(title, xLabel, yLabel, dataset);
		chart.removeLegend();
		((NumberAxis) chart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		return new ChartPanel(chart);
	}
}
