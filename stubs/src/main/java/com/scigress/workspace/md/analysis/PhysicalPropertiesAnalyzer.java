// Stand-in for the workbench's physical properties analysis (host class): averages over the frames of the
// properties that the customizable settings name.
package com.scigress.workspace.md.analysis;

import com.dalvefen.plugin.settings.mdme.MDMEAnalysisSettingsBean;
import com.scigress.ProgressListener;
import com.scigress.chemicalsample.IMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PhysicalPropertiesAnalyzer implements IAnalyzer {

	private final IMap map;
	private final MDMEAnalysisSettingsBean settings;
	private final Map<String, Double> properties = new HashMap<String, Double>();

	public PhysicalPropertiesAnalyzer(IMap map, MDMEAnalysisSettingsBean settings) {
		this.map = map;
		this.settings = settings;
	}

	/**
	 * "volume" (Å^3) and "number_density" (atoms/Å^3) come from the box, any other name from the frames' values;
	 * a name that no frame has is left out.
	 */
	public void calc(ProgressListener listener) {
		int frames = map.getFrameCount();
		Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
		for (int f = 0; f < frames; f++) {
			if (!listener.calcProgressed(f + 1, frames, "PHYS_PROP")) {
				return;
			}
			double volume = XYAnalyzer.volume(map, f);
			for (String name : settings.getProperties()) {
				Double value = name.equals("volume") ? Double.valueOf(volume)
						: name.equals("number_density") ? Double.valueOf(map.getElements().length / volume) : map.getValue(f, name);
				if (value != null) {
					double[] sum = sums.computeIfAbsent(name, n -> new double[2]);
					sum[0] += value;
					sum[1]++;
				}
			}
		}
		sums.forEach((name, sum) -> properties.put(name, sum[0] / sum[1]));
	}

	public Map<String, Double> getPhysicalProperties() {
		return properties;
	}
}
