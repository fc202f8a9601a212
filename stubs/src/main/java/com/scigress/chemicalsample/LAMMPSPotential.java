// Stand-in for the workbench's LAMMPS potential choice (host class): the name of the potential file a job uses.
package com.scigress.chemicalsample;

import java.io.Serializable;

public class LAMMPSPotential implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String selectedLAMMPSPotential;

	public LAMMPSPotential(String selectedLAMMPSPotential) {
		this.selectedLAMMPSPotential = selectedLAMMPSPotential;
	}

	/** The potential file name (in LAMMPS's potentials folder), or null. */
	public String getSelectedLAMMPSPotential() {
		return selectedLAMMPSPotential;
	}
}
