// Stand-in for the workbench's atom data of a Quantum ESPRESSO job (host class), kept serialized in the job's
// <name>.atdat: the species of each atom of the input, in the order of the sample's atoms.
package com.scigress.chemicalsample;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class QEAtomicData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The atom order of pw.x inputs, or of cp.x inputs (atoms grouped by species). */
	public enum Order { CP, PW }

	private final int[] pwOrder;
	private final String[] species;

	/**
	 * @param pwOrder - for atom i of the pw.x input, the index of that atom in the sample
	 * @param species - the species label of each atom of the sample
	 */
	public QEAtomicData(int[] pwOrder, String[] species) {
		this.pwOrder = pwOrder;
		this.species = species;
	}

	/** The data in the order the inputs in the folder were written; the stand-in writes no other order, so this one. */
	public QEAtomicData getCorrectlyOrdered(File workDir) {
		return this;
	}

	/** For atom i of the input, the index of that atom in the sample. */
	public int[] getQEInputAtomOrder(Order order) {
		if (order == Order.PW) {
			return pwOrder.clone();
		}
		// cp.x wants the atoms of a species together, the species in the order of their first atom
		ArrayList<String> seen = new ArrayList<String>();
		for (int atom : pwOrder) {
			if (!seen.contains(species[atom])) {
				seen.add(species[atom]);
			}
		}
		int[] cpOrder = new int[pwOrder.length];
		int n = 0;
		for (String label : seen) {
			for (int atom : pwOrder) {
				if (species[atom].equals(label)) {
					cpOrder[n++] = atom;
				}
			}
		}
		return cpOrder;
	}
}
