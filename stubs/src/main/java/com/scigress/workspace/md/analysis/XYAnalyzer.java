// Stand-in helper of the workbench's MD analyses (host code): what the XY analyses share.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;
import com.scigress.jfreeproxy.AnalysisXYResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.IntStream;

abstract class XYAnalyzer implements IAnalyzerXY {

	protected final IMap map;
	protected final AnalysisSettings settings;
	private final List<AnalysisXYResult> results = new ArrayList<AnalysisXYResult>();

	XYAnalyzer(IMap map, AnalysisSettings settings) {
		this.map = map;
		this.settings = settings;
	}

	public Iterable<AnalysisXYResult> getResults() {
		return results;
	}

	protected void add(String title, String xLabel, String yLabel, double[] x, double[] y) {
		results.add(new AnalysisXYResult(title, xLabel, yLabel, x, y));
	}

	/** Indices of the atoms of the element the setting names; all atoms when it is unset. */
	protected int[] atoms(String key) {
		String element = settings.getString(key, null);
		String[] elements = map.getElements();
		return IntStream.range(0, elements.length).filter(i -> element == null || element.equals(elements[i])).toArray();
	}

	/** b - a; the nearest periodic image when cell is not null. */
	static double[] delta(double[] a, double[] b, double[] cell) {
		double[] d = new double[3];
		for (int k = 0; k < 3; k++) {
			d[k] = b[k] - a[k];
			if (cell != null) {
				d[k] -= cell[k] * Math.rint(d[k] / cell[k]);
			}
		}
		return d;
	}

	static double length(double[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	/** Lowest and highest corner of a frame's cell, or of the box around its atoms. */
	static double[][] box(IMap map, int frame) {
		double[] cell = map.getCell(frame);
		if (cell != null) {
			return new double[][] {{0, 0, 0}, cell.clone()};
		}
		double[][] box = {{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE}};
		for (double[] r : map.getCoordinates(frame)) {
			for (int k = 0; k < 3; k++) {
				box[0][k] = Math.min(box[0][k], r[k]);
				box[1][k] = Math.max(box[1][k], r[k]);
			}
		}
		return box;
	}

	/** Volume of a frame's box (Å^3). */
	static double volume(IMap map, int frame) {
		double[][] box = box(map, frame);
		return (box[1][0] - box[0][0]) * (box[1][1] - box[0][1]) * (box[1][2] - box[0][2]);
	}

	/** Times of the frames from the first (ps). */
	protected double[] times() {
		return IntStream.range(0, map.getFrameCount()).mapToDouble(f -> map.getTime(f) - map.getTime(0)).toArray();
	}

	/** Coordinates [frame][atom] of the atoms, followed across the cell's faces. */
	protected double[][][] unwrapped(int[] atoms) {
		double[][][] r = new double[map.getFrameCount()][atoms.length][];
		for (int f = 0; f < r.length; f++) {
			double[][] xyz = map.getCoordinates(f);
			for (int i = 0; i < atoms.length; i++) {
				if (f == 0) {
					r[f][i] = xyz[atoms[i]];
				} else {
					double[] step = delta(map.getCoordinates(f - 1)[atoms[i]], xyz[atoms[i]], map.getCell(f));
					r[f][i] = new double[] {r[f - 1][i][0] + step[0], r[f - 1][i][1] + step[1], r[f - 1][i][2] + step[2]};
				}
			}
		}
		return r;
	}

	/** Mean of g(|r(o + k) - r(o)|) over time origins o and atoms, for each lag k; null when stopped. */
	protected double[] displaced(double[][][] r, DoubleUnaryOperator g, ProgressListener listener) {
		double[] mean = new double[r.length];
		for (int k = 0; k < r.length; k++) {
			if (!listener.calcProgressed(k + 1, r.length, getClass().getSimpleName())) {
				return null;
			}
			for (int o = 0; o + k < r.length; o++) {
				for (int i = 0; i < r[o].length; i++) {
					mean[k] += g.applyAsDouble(length(delta(r[o][i], r[o + k][i], null))) / ((r.length - k) * r[o].length);
				}
			}
		}
		return mean;
	}

	/** Mean of v(o) . v(o + k) over time origins o and items, for each lag k; null when stopped. */
	protected double[] correlate(double[][][] v, ProgressListener listener) {
		double[] mean = new double[v.length];
		for (int k = 0; k < v.length; k++) {
			if (!listener.calcProgressed(k + 1, v.length, getClass().getSimpleName())) {
				return null;
			}
			for (int o = 0; o + k < v.length; o++) {
				for (int i = 0; i < v[o].length; i++) {
					for (int d = 0; d < v[o][i].length; d++) {
						mean[k] += v[o][i][d] * v[o + k][i][d] / ((v.length - k) * v[o].length);
					}
				}
			}
		}
		return mean;
	}

	/** Adds the cosine transform 2 * integral of c(t) cos(2 pi nu t) dt at nu = j / (2 t_max), j = 0 .. n - 1. */
	protected void addSpectrum(String title, double[] t, double[] c) {
		double[] nu = new double[c.length];
		double[] s = new double[c.length];
		for (int j = 0; j < c.length; j++) {
			nu[j] = j / (2 * t[t.length - 1]);
			for (int k = 1; k < c.length; k++) {
				s[j] += (c[k - 1] * Math.cos(2 * Math.PI * nu[j] * t[k - 1]) + c[k] * Math.cos(2 * Math.PI * nu[j] * t[k])) * (t[k] - t[k - 1]);
			}
		}
		add(title, "Frequency (THz)", "Spectral density", nu, s);
	}
}
