// Stand-in for the workbench's floating-point property (host class).
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.OptionalDouble;

public class DoubleProperty extends SampleProperty {

	public DoubleProperty(String name) {
		super(name, DataType.FLOAT);
	}

	/** The row's value, empty when unset. */
	public OptionalDouble get(int index) {
		Object value = getValue(index);
		return value == null ? OptionalDouble.empty() : OptionalDouble.of(((Number) value).doubleValue());
	}

	public void set(int index, double value) {
		put(index, value);
	}

	public void set(PartRef ref, double value) {
		put(ref, value);
	}

	@Override
	public Object parse(String text) {
		return Double.valueOf(text);
	}
}
