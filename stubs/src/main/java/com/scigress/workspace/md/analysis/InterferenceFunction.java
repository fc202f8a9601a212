// Stand-in for the workbench's X-ray and neutron interference function analysis (host class): the Debye formula
// over all atom pairs.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class InterferenceFunction extends XYAnalyzer {

	private static final List<String> SYMBOLS = List.of(("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn"
			+ " Fe Co Ni Cu Zn Ga Ge As Se Br Kr").split(" "));

	public InterferenceFunction(IMap map, InterferenceFunctionSettings settings) {
		super(map, settings);
	}

	/** Settings: radiation (xray or neutron; xray), qmax (1/Å, 10), bins (100). */
	public static InterferenceFunctionSettings parseSettings(BufferedReader in) throws IOException {
		return AnalysisSettings.read(in, new InterferenceFunctionSettings());
	}

	/**
	 * i(q) = sum over atom pairs i, j of f_i f_j sin(q r_ij) / (q r_ij), over sum of f_i^2, averaged over the frames.
	 * The weight f is the atomic number for X-rays (0 past Kr) and 1 for every atom for neutrons.
	 */
	public void calc(ProgressListener listener) {
		boolean xray = !settings.getString("radiation", "xray").equals("neutron");
		double qmax = settings.getDouble("qmax", 10);
		int bins = settings.getInt("bins", 100);
		String[] elements = map.getElements();
		double[] w = new double[elements.length];
		double norm = 0;
		for (int i = 0; i < w.length; i++) {
			w[i] = xray ? SYMBOLS.indexOf(elements[i]) + 1 : 1;
			norm += w[i] * w[i];
		}
		int frames = map.getFrameCount();
		double[] q = new double[bins];
		double[] iq = new double[bins];
		for (int k = 0; k < bins; k++) {
			q[k] = (k + 1) * qmax / bins;
		}
		for (int f = 0; f < frames; f++) {
			if (!listener.calcProgressed(f + 1, frames, xray ? "XIN" : "NIN")) {
				return;
			}
			double[][] xyz = map.getCoordinates(f);
			for (int i = 0; i < w.length; i++) {
				for (int j = 0; j < w.length; j++) {
					double r = length(delta(xyz[i], xyz[j], map.getCell(f)));
					for (int k = 0; k < bins; k++) {
						iq[k] += w[i] * w[j] * (r == 0 ? 1 : Math.sin(q[k] * r) / (q[k] * r)) / (norm * frames);
					}
				}
			}
		}
		add(xray ? "XIN" : "NIN", "q (1/Å)", "i(q)", q, iq);
	}
}
