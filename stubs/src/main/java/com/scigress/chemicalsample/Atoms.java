// Stand-in for the workbench's atom table (host class): sym, name, anum, chrg, rflag, xyz, dflag per atom.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;

public class Atoms extends SamplePart {

	public Atoms() {
		super(DataDictionary.ATOMID);
	}

	/** Adds n atoms and returns the reference of the first. */
	public PartRef addNewPart(int n) {
		PartRef first = addNewPart();
		for (int i = 1; i < n; i++) {
			addNewPart();
		}
		return first;
	}

	public XYZProperty getXYZProperty() {
		return (XYZProperty) getOrMakeProperty("xyz");
	}

	public DFlagProperty getOrMakeDFlagProperty() {
		return (DFlagProperty) getOrMakeProperty("dflag");
	}

	/** The atoms whose display flag is selected. */
	public PartRef[] getSelectedPartRefs() {
		DFlagProperty flags = getOrMakeDFlagProperty();
		ArrayList<PartRef> refs = new ArrayList<PartRef>();
		for (int i = 0; i < size(); i++) {
			if (flags.isSelected(i)) {
				refs.add(getPartRef(i));
			}
		}
		return refs.toArray(new PartRef[0]);
	}
}
