// Stand-in for the workbench's shared holder of a chemical sample (host class): the sample that windows and maps share.
package com.scigress.window;

import com.scigress.chemicalsample.ChemicalSample;

public class ChemSampSharedContainer {

	private final ChemicalSample chemicalSample;

	public ChemSampSharedContainer(ChemicalSample chemicalSample) {
		this.chemicalSample = chemicalSample;
	}

	public ChemicalSample getChemicalSample() {
		return chemicalSample;
	}
}
