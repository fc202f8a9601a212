// Stand-in for the workbench's diffusion analysis (host class): mean-square displacement and D = MSD / 6t.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.IOException;

public class DiffFunc extends XYAnalyzer {

	public DiffFunc(IMap map, DiffFuncSettings settings) {
		super(map, settings);
	}

	/** Settings: element (symbol; all atoms when unset). */
	public static DiffFuncSettings parseSettings(BufferedReader in) throws IOException {
		return AnalysisSettings.read(in, new DiffFuncSettings());
	}

	public void calc(ProgressListener listener) {
		double[] msd = displaced(unwrapped(atoms("element")), s -> s * s, listener);
		if (msd == null) {
			return;
		}
		double[] t = times();
		double[] d = new double[t.length];
		for (int k = 1; k < t.length; k++) {
			d[k] = msd[k] / (6 * t[k]);
		}
		add("MSD", "t (ps)", "MSD (Å^2)", t, msd);
		add("D", "t (ps)", "D (Å^2/ps)", t, d);
	}
}
