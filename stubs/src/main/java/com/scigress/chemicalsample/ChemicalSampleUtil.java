// Stand-in for the workbench's chemical sample utilities (host class).
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ChemicalSampleUtil {

	/** The structure properties of the atoms, crystal and connectors parts; every other property there is a result. */
	private static final Set<String> STRUCTURE = new HashSet<String>(Arrays.asList(SamplePart.ID,
			"sym", "name", "anum", "chrg", "rflag", "xyz", "dflag", "fractional_X", "fractional_Y", "fractional_Z",
			"a", "b", "c", "alpha", "beta", "gamma", "Space-Group", "ref1", "ref2", "bond_order"));

	/**
	 * Removes earlier calculation results: the calculation_history part (its rows and properties), and in the
	 * atoms, crystal and connectors parts every property outside the structure set above. Other parts are kept.
	 */
	public static void clearCalculationResults(ChemicalSample cs) {
		cs.removeSamplePart(DataDictionary.CALCULATIONID);
		for (String partName : new String[] { DataDictionary.ATOMID, DataDictionary.CRYSTALID, DataDictionary.CONNECTORID }) {
			SamplePart part = cs.getSamplePart(partName);
			if (part == null) {
				continue;
			}
			for (SampleProperty property : part.getProperties()) {
				if (!STRUCTURE.contains(property.getName())) {
					part.removeProperty(property.getName());
				}
			}
		}
	}
}
