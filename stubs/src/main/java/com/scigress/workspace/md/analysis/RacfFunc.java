// Stand-in for the workbench's rotational autocorrelation analysis (host class): RCF and its spectral density RSD.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RacfFunc extends XYAnalyzer {

	public RacfFunc(IMap map, RacfFuncSettings settings) {
		super(map, settings);
	}

	/** Settings: from, to (element symbols of a bond's ends; all atoms when unset), cutoff (Å, 1.5). */
	public static RacfFuncSettings parseSettings(BufferedReader in) throws IOException {
		return AnalysisSettings.read(in, new RacfFuncSettings());
	}

	/** Follows the unit vector from each "from" atom to its nearest "to" atom within cutoff in the first frame. */
	public void calc(ProgressListener listener) {
		double cutoff = settings.getDouble("cutoff", 1.5);
		double[][] first = map.getCoordinates(0);
		List<int[]> bonds = new ArrayList<int[]>();
		for (int i : atoms("from")) {
			int nearest = -1;
			double distance = cutoff;
			for (int j : atoms("to")) {
				double r = length(delta(first[i], first[j], map.getCell(0)));
				if (j != i && r < distance) {
					nearest = j;
					distance = r;
				}
			}
			if (nearest >= 0) {
				bonds.add(new int[] {i, nearest});
			}
		}
		double[][][] u = new double[map.getFrameCount()][bonds.size()][];
		for (int f = 0; f < u.length; f++) {
			for (int b = 0; b < bonds.size(); b++) {
				double[] d = delta(map.getCoordinates(f)[bonds.get(b)[0]], map.getCoordinates(f)[bonds.get(b)[1]], map.getCell(f));
				double r = length(d);
				u[f][b] = new double[] {d[0] / r, d[1] / r, d[2] / r};
			}
		}
		double[] c = correlate(u, listener);
		if (c != null) {
			add("RCF", "t (ps)", "<u(0).u(t)>", times(), c);
			addSpectrum("RSD", times(), c);
		}
	}
}
