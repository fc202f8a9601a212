// Stand-in for the workbench's crystal table (host class): cell a, b, c, alpha, beta, gamma and Space-Group per row.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;

public class Crystals extends SamplePart {

	public Crystals() {
		super(DataDictionary.CRYSTALID);
	}
}
