// Stand-in for the workbench's integer property (host class).
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

public class IntProperty extends SampleProperty {

	public IntProperty(String name) {
		this(name, DataType.INT);
	}

	protected IntProperty(String name, DataType type) {
		super(name, type);
	}

	public Integer get(int index) {
		return (Integer) getValue(index);
	}

	public void set(int index, int value) {
		put(index, value);
	}

	public void set(PartRef ref, int value) {
		put(ref, value);
	}

	@Override
	public Object parse(String text) {
		return Integer.valueOf(text);
	}
}
