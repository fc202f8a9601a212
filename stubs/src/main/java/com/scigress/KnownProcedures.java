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

	/** The Quantum ESPRESSO steps: the type of the step's input, the suffix of its output after the job name, its program. */
	public enum QE {
		SCF(CACheFileType.QE_SCF_IN, ".scf.out", "pw"), NSCF(CACheFileType.QE_NSCF_IN, ".nscf.out", "pw"),
		BAND_PW(CACheFileType.QE_BANDS_IN, ".bands.out", "pw"), BAND_BAND(CACheFileType.QE_BANDSX_IN, ".band.out", "bands"),
		DOS(CACheFileType.QE_DOSX_IN, ".dosx.out", "dos"), PHONON(CACheFileType.QE_PH_IN, ".ph.out", "ph"),
		DYNMAT(CACheFileType.QE_DYNMAT_IN, ".dynmat.out", "dynmat"), NEB(CACheFileType.QE_NEB_IN, ".neb.out", "neb"),
		EPSILON(CACheFileType.QE_EPSILON_IN, ".epsilon.out", "epsilon"), CP(CACheFileType.QE_CP_IN, ".cp.out", "cp"),
		RELAX(CACheFileType.QE_RELAX_IN, ".relax.out", "pw"), VC_RELAX(CACheFileType.QE_VC_RELAX_IN, ".vc-relax.out", "pw"),
		MD(CACheFileType.QE_MD_IN, ".md.out", "pw");

		private final CACheFileType inputFileType;
		private final String outSuffix;
		private final String program;

		QE(CACheFileType inputFileType, String outSuffix, String program) {
			this.inputFileType = inputFileType;
			this.outSuffix = outSuffix;
			this.program = program;
		}

		public CACheFileType getInputFileType() {
			return inputFileType;
		}

		public String getOutSuffix() {
			return outSuffix;
		}

		/** The program's file name: pw.x, or pw.exe for a native Windows build. */
		public String getExecName(boolean windowsNative) {
			return program + (windowsNative ? ".exe" : ".x");
		}
	}

	/** The Quantum ESPRESSO calculation types: the step ID the host hands in and the steps run one after the other. */
	public enum QECalcType {
		SCF("QE_SCF", QE.SCF), BAND("QE_BAND", QE.BAND_PW, QE.BAND_BAND), DOS("QE_DOS", QE.NSCF, QE.DOS),
		PHONON("QE_PHONON", QE.PHONON, QE.DYNMAT), NEB("QE_NEB", QE.NEB), REFRACTION("QE_REFRACTION", QE.NSCF, QE.EPSILON),
		CP_GS("QE_CP_GS", QE.CP), CP_RELAX("QE_CP_RELAX", QE.CP), CP_MD("QE_CP_MD", QE.CP),
		RELAX("QE_RELAX", QE.RELAX), VC_RELAX("QE_VC_RELAX", QE.VC_RELAX), MD("QE_MD", QE.MD);

		private final String procID;
		private final QE[] steps;

		QECalcType(String procID, QE... steps) {
			this.procID = procID;
			this.steps = steps;
		}

		/** The calculation type of that ID, or null. */
		public static QECalcType forProcID(String procID) {
			for (QECalcType type : values()) {
				if (type.procID.equals(procID)) {
					return type;
				}
			}
			return null;
		}

		/** Step i (from 0), or null past the last. */
		public QE getStep(int i) {
			return i < steps.length ? steps[i] : null;
		}

		public QE getLastStep() {
			return steps[steps.length - 1];
		}

		/** The step of a one-step type, null for the others. */
		public QE getOnlyStep() {
			return steps.length == 1 ? steps[0] : null;
		}

		public boolean isCP() {
			return steps[0] == QE.CP;
		}

		public boolean isRelaxation() {
			return this == RELAX || this == VC_RELAX;
		}

		public boolean isMD() {
			return this == MD;
		}
	}

	/** Quantum ESPRESSO procedures of several jobs in one work folder, named by a marker file "<procedure ID>.xml". */
	public enum MultiStepQE {
		SCF_BAND("QE_SCF_BAND"), SCF_DOS("QE_SCF_DOS");

		private final String procID;

		MultiStepQE(String procID) {
			this.procID = procID;
		}

		/** The procedure of that ID, or null. */
		public static MultiStepQE forProcID(String procID) {
			for (MultiStepQE proc : values()) {
				if (proc.procID.equals(procID)) {
					return proc;
				}
			}
			return null;
		}
	}
}
