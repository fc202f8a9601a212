// Stand-in for the workbench's velocity autocorrelation analysis (host class): VCF and its spectral density VSD.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;

public class VacfFunc extends XYAnalyzer {

	public VacfFunc(IMap map, VacfFuncSettings settings) {
		super(map, settings);
	}

	/** Settings: element (symbol; all atoms when unset). */
	public static VacfFuncSettings parseSettings(BufferedReader in) throws IOException {
		return AnalysisSettings.read(in, new VacfFuncSettings());
	}

	/** Velocities are the atoms' steps between frames over the time step; VCF = <v(0).v(t)> / <v(0).v(0)>. */
	public void calc(ProgressListener listener) {
		double[][][] r = unwrapped(atoms("element"));
		double[] t = times();
		double[][][] v = new double[r.length - 1][r[0].length][];
		for (int f = 0; f < v.length; f++) {
			for (int i = 0; i < v[f].length; i++) {
				double[] d = delta(r[f][i], r[f + 1][i], null);
				double dt = t[f + 1] - t[f];
				v[f][i] = new double[] {d[0] / dt, d[1] / dt, d[2] / dt};
			}
		}
		double[] c = correlate(v, listener);
		if (c == null) {
			return;
		}
		double c0 = c[0];
		for (int k = 0; k < c.length; k++) {
			c[k] /= c0;
		}
		double[] lags = Arrays.copyOf(t, c.length);
		add("VCF", "t (ps)", "<v(0).v(t)>/<v(0).v(0)>", lags, c);
		addSpectrum("VSD", lags, c);
	}
}
