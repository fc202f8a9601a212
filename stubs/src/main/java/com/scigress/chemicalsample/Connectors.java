// Stand-in for the workbench's connector table (host class): a row per bond, the two parts joined (ref1, ref2) and bond_order.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class Connectors extends SamplePart {

	public Connectors() {
		super(DataDictionary.CONNECTORID);
	}

	/** Joins two parts (atoms, or an atom and a crystal) with the given bond order. */
	public void connect(PartRef from, PartRef to, int order) {
		PartRef ref = addNewPart();
		((StringProperty) getOrMakeProperty("ref1")).set(ref, from.toString());
		((StringProperty) getOrMakeProperty("ref2")).set(ref, to.toString());
		((IntProperty) getOrMakeProperty("bond_order")).set(ref, order);
	}
}
