// Stand-in for the workbench's settings of a Quantum ESPRESSO job (host class): the settings of each calculation type,
// kept as a serialized object in the job's <name>.qeset (CreateQEInputUtil.loadSettings reads it).
package com.scigress.chemicalsample;

import com.scigress.KnownProcedures;
import com.scigress.chemicalsample.bz.BrillouinZonePath;

import java.io.Serializable;
import java.util.HashMap;

public class QEMultiSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The k-point path of a band calculation. */
	public static class KPath implements Serializable {
		private static final long serialVersionUID = 1L;

		public BrillouinZonePath bzPath;

		public KPath(BrillouinZonePath bzPath) {
			this.bzPath = bzPath;
		}
	}

	/** The settings of one calculation type. */
	public static class Settings implements Serializable {
		private static final long serialVersionUID = 1L;

		private final KPath kPath;
		private final QECPSettings cp;

		/** kPath and cp may be null where the type does not use them. */
		public Settings(KPath kPath, QECPSettings cp) {
			this.kPath = kPath;
			this.cp = cp;
		}

		public KPath getKPath() {
			return kPath;
		}

		public QECPSettings getCP() {
			return cp;
		}
	}

	private final HashMap<KnownProcedures.QECalcType, Settings> settings = new HashMap<KnownProcedures.QECalcType, Settings>();

	public void setSettings(KnownProcedures.QECalcType calcType, Settings typeSettings) {
		settings.put(calcType, typeSettings);
	}

	/** The settings of the type, or null. */
	public Settings getSettings(KnownProcedures.QECalcType calcType) {
		return settings.get(calcType);
	}
}
