// Stand-in for the workbench's calculation history table (host class): a row per calculation run on the sample.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class CalculationHistory extends SamplePart {

	public CalculationHistory() {
		super(DataDictionary.CALCULATIONID);
	}

	/** Stores the name behind the data dictionary's name ID, so that the source reads the same in any run. */
	public void setCalcSource(PartRef ref, int nameId) {
		((StringProperty) getOrMakeProperty("calc_source")).set(ref, DataDictionary.getInstance().getName(nameId));
	}
}
