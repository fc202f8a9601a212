// Stand-in for the workbench's Car-Parrinello settings of a Quantum ESPRESSO job (host class).
package com.scigress.chemicalsample;

import com.scigress.KnownProcedures;

import java.io.Serializable;
import java.util.HashMap;

public class QECPSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether cp.x starts afresh or from a saved run. */
	public enum RestartMode { FROM_SCRATCH, RESTART }

	private final RestartMode restartMode;
	private final HashMap<KnownProcedures.QE, Integer> ndw = new HashMap<KnownProcedures.QE, Integer>();

	public QECPSettings(RestartMode restartMode) {
		this.restartMode = restartMode;
	}

	public RestartMode getRestartMode() {
		return restartMode;
	}

	/** Sets the number of the folder (<prefix>_<ndw>.save) into which the step saves its run. */
	public void setNdw(KnownProcedures.QE step, int number) {
		ndw.put(step, number);
	}

	public int getNdw(KnownProcedures.QE step) {
		return ndw.get(step);
	}
}
