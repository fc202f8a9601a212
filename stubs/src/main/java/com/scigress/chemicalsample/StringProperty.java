// Stand-in for the workbench's string property (host class).
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

public class StringProperty extends SampleProperty {

	public StringProperty(String name) {
		super(name, DataType.STRING);
	}

	public String get(int index) {
		return (String) getValue(index);
	}

	public void set(PartRef ref, String value) {
		put(ref, value);
	}

	@Override
	public Object parse(String text) {
		return text;
	}
}
