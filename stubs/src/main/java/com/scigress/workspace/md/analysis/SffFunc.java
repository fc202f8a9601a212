// Stand-in for the workbench's SFF analysis (host class): the self intermediate scattering function Fs(q, t),
// averaged over directions.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.IOException;

public class SffFunc extends XYAnalyzer {

	public SffFunc(IMap map, SffFuncSettings settings) {
		super(map, settings);
	}

	/** Settings: q (1/Å, 1), element (symbol; all atoms when unset). */
	public static SffFuncSettings parseSettings(BufferedReader in) throws IOException {
		return AnalysisSettings.read(in, new SffFuncSettings());
	}

	public void calc(ProgressListener listener) {
		double q = settings.getDouble("q", 1);
		double[] fs = displaced(unwrapped(atoms("element")), s -> s == 0 ? 1 : Math.sin(q * s) / (q * s), listener);
		if (fs != null) {
			add("SFF", "t (ps)", "Fs(q,t)", times(), fs);
		}
	}
}
