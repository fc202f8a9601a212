// Stand-in for the workbench's map dependent (host class): a property of some rows of a part whose values the frames hold.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

public class MapDependent {

	private final String partName;
	private final SampleProperty property;
	private final PartRef[] refs;

	public MapDependent(String partName, SampleProperty property, PartRef[] refs) {
		this.partName = partName;
		this.property = property;
		this.refs = refs;
	}

	public String getPartName() {
		return partName;
	}

	public SampleProperty getProperty() {
		return property;
	}

	public PartRef[] getRefs() {
		return refs;
	}

	/** Number of rows. */
	public int getDependentCount() {
		return refs.length;
	}

	/** Values per row: 3 for coordinates, else 1. */
	public int getVecLen() {
		return property instanceof XYZProperty ? 3 : 1;
	}
}
