// Stand-in for the workbench's viscosity analysis (host class): Green-Kubo integral of a pressure's autocorrelation.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.IOException;

public class ViscFunc extends XYAnalyzer {

	public ViscFunc(IMap map, ViscFuncSettings settings) {
		super(map, settings);
	}

	/** Settings: property (the frame value holding an off-diagonal pressure in Pa; pxy), temperature (K, 300). */
	public static ViscFuncSettings parseSettings(BufferedReader in) throws IOException {
		return AnalysisSettings.read(in, new ViscFuncSettings());
	}

	public void calc(ProgressListener listener) {
		String property = settings.getString("property", "pxy");
		int frames = map.getFrameCount();
		double[][][] p = new double[frames][1][1];
		double volume = 0;
		for (int f = 0; f < frames; f++) {
			Double value = map.getValue(f, property);
			if (value == null) {
				throw new IllegalArgumentException("Frame " + f + " has no value " + property);
			}
			p[f][0][0] = value;
			volume += volume(map, f) / frames;
		}
		double[] c = correlate(p, listener);
		if (c == null) {
			return;
		}
		double[] t = times();
		double[] eta = new double[frames];
		// eta = V / (kB T) * integral of <P(0) P(t)> dt, with Å^3 and ps turned into m^3 and s: Pa s
		double factor = volume * 1e-30 / (1.380649e-23 * settings.getDouble("temperature", 300)) * 1e-12;
		for (int k = 1; k < frames; k++) {
			eta[k] = eta[k - 1] + factor * (c[k - 1] + c[k]) / 2 * (t[k] - t[k - 1]);
		}
		add("SACF", "t (ps)", "<P(0)P(t)> (Pa^2)", t, c);
		add("VSC", "t (ps)", "Viscosity (Pa s)", t, eta);
	}
}
