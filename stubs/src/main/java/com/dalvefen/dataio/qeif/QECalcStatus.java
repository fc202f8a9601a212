// Stand-in for the workbench's reading of Quantum ESPRESSO exit codes (host enum), after the codes pw.x documents:
// 0 success, 1 an error, 2-127 a convergence error (2 scf, 3 ionic), 128-255 stopped (user request, signal, max_seconds).
package com.dalvefen.dataio.qeif;

public enum QECalcStatus {
	SUCCESS, ERROR, CONVERGENCE_ERROR, STOPPED;

	public static QECalcStatus forExitCode(int exitCode) {
		if (exitCode == 0) {
			return SUCCESS;
		} else if (exitCode >= 2 && exitCode <= 127) {
			return CONVERGENCE_ERROR;
		} else if (exitCode >= 128 && exitCode <= 255) {
			return STOPPED;
		}
		return ERROR;
	}

	public boolean isConvergenceError() {
		return this == CONVERGENCE_ERROR;
	}
}
