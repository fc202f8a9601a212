// Stand-in for the workbench's map frame (host class): the values of a map's dependents at one point of the map.
package com.scigress.chemicalsample;

import java.util.Arrays;

public class MapFrame {

	private double[] values;
	private int size;

	/** An empty frame for this many values. */
	public MapFrame(int count) {
		values = new double[count];
	}

	public void addValue(double value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size + 1);
		}
		values[size++] = value;
	}

	/** The values added, in the order of the map's dependents. */
	public double[] getValues() {
		return Arrays.copyOf(values, size);
	}
}
