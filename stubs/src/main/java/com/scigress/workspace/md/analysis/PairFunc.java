// Stand-in for the workbench's pair distribution analysis (host class): g(r) and the running integration number.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.IOException;

public class PairFunc extends XYAnalyzer {

	public PairFunc(IMap map, PairFuncSettings settings) {
		super(map, settings);
	}

	/** Settings: rmax (Å, 10), bins (100), center and neighbour (element symbols; all atoms when unset). */
	public static PairFuncSettings parseSettings(BufferedReader in) throws IOException {
		return AnalysisSettings.read(in, new PairFuncSettings());
	}

	public void calc(ProgressListener listener) {
		double rmax = settings.getDouble("rmax", 10);
		int bins = settings.getInt("bins", 100);
		int[] centers = atoms("center");
		int[] neighbours = atoms("neighbour");
		int frames = map.getFrameCount();
		double dr = rmax / bins;
		double volume = 0;
		double[] count = new double[bins];
		for (int f = 0; f < frames; f++) {
			if (!listener.calcProgressed(f + 1, frames, "PAR_RIN")) {
				return;
			}
			double[][] xyz = map.getCoordinates(f);
			volume += volume(map, f) / frames;
			for (int i : centers) {
				for (int j : neighbours) {
					double r = length(delta(xyz[i], xyz[j], map.getCell(f)));
					if (i != j && r < rmax) {
						count[(int) (r / dr)]++;
					}
				}
			}
		}
		double density = neighbours.length / volume;
		double[] r = new double[bins];
		double[] g = new double[bins];
		double[] rin = new double[bins];
		for (int k = 0; k < bins; k++) {
			r[k] = (k + 0.5) * dr;
			double shell = 4 * Math.PI / 3 * (Math.pow(k + 1, 3) - Math.pow(k, 3)) * dr * dr * dr;
			g[k] = count[k] / (frames * centers.length * density * shell);
			rin[k] = (k > 0 ? rin[k - 1] : 0) + count[k] / (frames * centers.length);
		}
		add("PAR", "r (Å)", "g(r)", r, g);
		add("RIN", "r (Å)", "n(r)", r, rin);
	}
}
