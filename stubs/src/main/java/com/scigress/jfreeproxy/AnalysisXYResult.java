// Stand-in for the workbench's XY chart data (host class): one curve of an analysis.
package com.scigress.jfreeproxy;

public class AnalysisXYResult {

	private final String title;
	private final String xLabel;
	private final String yLabel;
	private final double[] x;
	private final double[] y;

	public AnalysisXYResult(String title, String xLabel, String yLabel, double[] x, double[] y) {
		this.title = title;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
		this.x = x;
		this.y = y;
	}

	public String getTitle() { return title; }

	public String getResultFileExtension() { return "xy"; }

	public String getXLabel() { return xLabel; }

	public String getYLabel() { return yLabel; }

	public double[] getX() { return x; }

	public double[] getY() { return y; }
}
