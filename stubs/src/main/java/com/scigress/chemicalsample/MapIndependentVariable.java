// Stand-in for the workbench's map independent variable (host class): what the frames of a map run over.
package com.scigress.chemicalsample;

public class MapIndependentVariable {

	/** Independents with a fixed name. */
	public enum WellKnownIndependents {
		NEB_IMAGE("NEB image");

		private final String name;

		WellKnownIndependents(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final String name;
	private final double from;
	private final int to;
	private final int count;

	/** Runs from "from" to "to" in count frames (unit and periodic are not kept by this stand-in). */
	public MapIndependentVariable(String name, String unit, double from, int to, int count, boolean periodic) {
		this.name = name;
		this.from = from;
		this.to = to;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	/** Its value at frame i (from 0). */
	public double getValue(int frame) {
		return count > 1 ? from + frame * (to - from) / (count - 1) : from;
	}
}
