// Stand-in for the workbench's band structure chart (host class): the bands along the k-point path, drawn by JFreeChart.
package com.scigress.jfreeproxy.phase;

import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class BandChartPanelBuilder {

	private EnergyData data;

	public void setData(EnergyData data) {
		this.data = data;
	}

	/** Each band (of each spin) against the length along the path; each vertex is a labelled line. */
	public JPanel getChartPanel() {
		double[] step = data.computeAdjacentKpointsDistance();
		double[] x = new double[step.length + 1];
		for (int i = 0; i < step.length; i++) {
			x[i + 1] = x[i] + step[i];
		}
		XYSeriesCollection bands = new XYSeriesCollection();
		for (int spin = 1; spin <= data.getNspin(); spin++) {
			double[][] energies = data.getInputEVDatas(spin);
			for (int b = 0; energies.length > 0 && b < energies[0].length; b++) {
				XYSeries band = new XYSeries("spin " + spin + " band " + (b + 1), false);
				for (int k = 0; k < energies.length && k < x.length; k++) {
					band.add(x[k], energies[k][b]);
				}
				bands.addSeries(band);
			}
		}
		ChartPanel panel = Charts.lineChart("Band structure", "k", "E - E_F (eV)", bands);
		for (EnergyData.Edge edge : data.getEdges()) {
			ArrayList<EnergyData.KPoint> kpoints = edge.getKpoints();
			if (!kpoints.isEmpty()) {
				if (kpoints.get(0).idx == 0) {
					mark(panel, 0, edge.getFrom().sym);
				}
				mark(panel, x[kpoints.get(kpoints.size() - 1).idx], edge.getTo().sym);
			}
		}
		return panel;
	}

	private static void mark(ChartPanel panel, double x, String label) {
		ValueMarker marker = new ValueMarker(x);
		marker.setLabel(label);
		marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
		marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
		panel.getChart().getXYPlot().addDomainMarker(marker);
	}
}
