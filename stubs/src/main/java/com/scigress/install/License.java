// Stand-in for the workbench's licence (host class): nothing is ever licensed here.
package com.scigress.install;

public class License {

	public enum Feature {
		ADF_IF, CONFLEX_IF, DEEPMD_IF, DYNAMICS_ENG, DYNAMICS_IF, EHT_ENG, EHT_IF, FASTDOCK_ENG, FASTDOCK_IF,
		LAMMPS_IF, MD_ENG, MD_IF, MO_ENG, MO_IF, PHASE_IF, PUBCHEM_ENG, PUBCHEM_IF, QE_IF
	}

	public boolean isFeatureLicensed(Feature feature) {
		return false;
	}

	public boolean isLicenseValid() {
		return false;
	}

	public String getInValidLicenseErrMsg() {
		return "Invalid license";
	}
}
