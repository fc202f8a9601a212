// Stand-in for the workbench's PHASE input reader (host class): what the structure_evolution block of an input asks.
package com.dalvefen.dataio;

import com.scigress.workspace.phase.io.PhaseInputBlock;
import com.scigress.workspace.phase.io.PhaseInputData;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PhaseInputReader {

	/** structure_evolution methods that relax the atoms, and those that run molecular dynamics. */
	private static final List<String> OPTIMIZERS = List.of("quench", "gdiis", "bfgs", "lbfgs", "cg", "cg2", "sd", "fire");
	private static final List<String> DYNAMICS = List.of("velocity_verlet", "temperature_control", "pressure_control");

	private final File file;
	private String method = "";

	public PhaseInputReader(File file) {
		this.file = file;
	}

	public void readPhaseInputFile() throws IOException {
		PhaseInputBlock evolution = PhaseInputData.read(file).getBlock("structure_evolution");
		String value = evolution == null ? null : evolution.getProperty("method");
		method = value == null ? "" : value.toLowerCase();
	}

	public boolean isGeometryOptimizationPerformed() {
		return OPTIMIZERS.contains(method);
	}

	public boolean isMDCalculationPerformed() {
		return DYNAMICS.contains(method);
	}
}
