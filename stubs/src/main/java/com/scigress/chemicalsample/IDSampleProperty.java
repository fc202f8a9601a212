// Stand-in for the workbench's row-ID property (host class): the ID of each row of a part.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

public class IDSampleProperty extends IntProperty {

	public IDSampleProperty(String name) {
		super(name, DataType.ID);
	}

	/** Row index of the referenced row, -1 if no row has its ID. */
	public int IDtoIndex(PartRef ref) {
		for (int i = 0; i < size(); i++) {
			if (get(i) == ref.getId()) {
				return i;
			}
		}
		return -1;
	}
}
