// Stand-in for the workbench's path through the Brillouin zone (host class): the high-symmetry points of a band plot.
package com.scigress.chemicalsample.bz;

import java.io.Serializable;
import java.util.ArrayList;

public class BrillouinZonePath implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<HighSymmetryPoint> points = new ArrayList<HighSymmetryPoint>();

	/** The path through the points of these labels. */
	public BrillouinZonePath(String... qeCodes) {
		for (String code : qeCodes) {
			points.add(new HighSymmetryPoint(code));
		}
	}

	public int getPointCount() {
		return points.size();
	}

	public HighSymmetryPoint getPoint(int i) {
		return points.get(i);
	}
}
