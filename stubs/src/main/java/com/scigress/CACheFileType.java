// Stand-in for the workbench's file types (host enum): the suffix or fixed name of each kind of file.
package com.scigress;

public enum CACheFileType {
	CSF("csf", null), MAP("map", null), SIM("sim", null),
	LAMMPS_LIN("lin", null), LAMMPS_LPO("lpo", null), LAMMPS_LOG_OUTPUT("log", null), LAMMPS_BINARY_OUTPUT("bin", null),
	QE_ANY_OUT("out", null), QE_BAND_GNU("band.gnu", null), QE_DOS("dos", null), QE_DYNMAT_MOLD(null, "dynmat.mold"),
	QE_PATH("path", null), QE_EPS_OUT("eps", null), QE_SET("qeset", null), QE_ATDAT("atdat", null),
	QE_SCF_IN("scf.in", null), QE_NSCF_IN("nscf.in", null), QE_BANDS_IN("bands.in", null), QE_BANDSX_IN("bandsx.in", null),
	QE_DOSX_IN("dosx.in", null), QE_PH_IN("ph.in", null), QE_DYNMAT_IN("dynmat.in", null), QE_NEB_IN("neb.in", null),
	QE_EPSILON_IN("epsilon.in", null), QE_CP_IN("cp.in", null), QE_RELAX_IN("relax.in", null),
	QE_VC_RELAX_IN("vc-relax.in", null), QE_MD_IN("md.in", null);

	public static final String MAPsuffix = ".map";
	public static final String SIMsuffix = ".sim";

	private final String suffix;
	private final String fixedName;

	CACheFileType(String suffix, String fixedName) {
		this.suffix = suffix;
		this.fixedName = fixedName;
	}

	public String getDotSuffix() {
		return "." + suffix;
	}

	public String getFixedName() {
		return fixedName;
	}

	public boolean isFixedName() {
		return fixedName != null;
	}

	public boolean matches(String name) {
		return isFixedName() ? name.equals(fixedName) : name.endsWith(getDotSuffix());
	}

	/** The type whose suffix the path ends with, or null. */
	public static CACheFileType getFileType(String path) {
		for (CACheFileType type : values()) {
			if (type.matches(path)) {
				return type;
			}
		}
		return null;
	}

	/** True for the trajectory files a map reader opens (.map and .sim). */
	public static boolean endsWithIMAPCompatibleSuffix(String name) {
		return name.endsWith(MAPsuffix) || name.endsWith(SIMsuffix);
	}
}
