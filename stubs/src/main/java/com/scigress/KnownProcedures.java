// Stand-in for the workbench's table of known procedures (host class): the calculation steps, their IDs and file names.
package com.scigress;

public class KnownProcedures {

	/** The LAMMPS steps: the step ID the host hands in and the suffix the step's files carry after the job name. */
	public enum LAMMPS {
		MINIMIZE("LAMMPS_MINIMIZE", ".min"), DYNAMICS("LAMMPS_DYNAMICS", ".md");

		private final String procID;
		private final String calcTypeSuffix;

		LAMMPS(String procID, String calcTypeSuffix) {
			this.procID = procID;
			this.calcTypeSuffix = calcTypeSuffix;
		}

		/** The step of that ID, or null. */
		public static LAMMPS forProcID(String procID) {
			for (LAMMPS step : values()) {
				if (step.procID.equals(procID)) {
					return step;
				}
			}
			return null;
		}

		public String getCalcTypeSuffix() {
			return calcTypeSuffix;
		}

		/** The name of a file of the step after the job name, e.g. ".min.lin". */
		public String getFullSuffix(CACheFileType type) {
			return calcTypeSuffix + type.getDotSuffix();
		}
	}
}
