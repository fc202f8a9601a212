// Stand-in for the workbench's density distribution analysis (host class): number density of atoms along an axis.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.IOException;

public class DensityDistributionFunc extends XYAnalyzer {

	public DensityDistributionFunc(IMap map, DensityDistributionSettings settings) {
		super(map, settings);
	}

	/** Settings: axis (x, y or z; z), bins (50), element (symbol; all atoms when unset). */
	public static DensityDistributionSettings parseSettings(BufferedReader in) throws IOException {
		return AnalysisSettings.read(in, new DensityDistributionSettings());
	}

	/** Bins span the first frame's cell (or the box around its atoms); atoms outside it are not counted. */
	public void calc(ProgressListener listener) {
		int axis = "xyz".indexOf(settings.getString("axis", "z"));
		int bins = settings.getInt("bins", 50);
		int[] atoms = atoms("element");
		int frames = map.getFrameCount();
		double[][] box = box(map, 0);
		double width = (box[1][axis] - box[0][axis]) / bins;
		double binVolume = volume(map, 0) / bins;
		double[] x = new double[bins];
		double[] density = new double[bins];
		for (int f = 0; f < frames; f++) {
			if (!listener.calcProgressed(f + 1, frames, "DD")) {
				return;
			}
			for (int i : atoms) {
				double position = map.getCoordinates(f)[i][axis];
				if (map.getCell(f) != null) {
					position -= box[1][axis] * Math.floor(position / box[1][axis]);
				}
				int k = Math.min(bins - 1, (int) Math.floor((position - box[0][axis]) / width));
				if (k >= 0) {
					density[k] += 1 / (frames * binVolume);
				}
			}
		}
		for (int k = 0; k < bins; k++) {
			x[k] = box[0][axis] + (k + 0.5) * width;
		}
		add("DD", settings.getString("axis", "z") + " (Å)", "Number density (1/Å^3)", x, density);
	}
}
