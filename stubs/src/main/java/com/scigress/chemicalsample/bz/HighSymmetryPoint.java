// Stand-in for the workbench's Brillouin-zone high-symmetry point (host class): a point by its Quantum ESPRESSO label.
package com.scigress.chemicalsample.bz;

import java.io.Serializable;

public class HighSymmetryPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String qeCode;

	public HighSymmetryPoint(String qeCode) {
		this.qeCode = qeCode;
	}

	/** The label Quantum ESPRESSO knows the point by, e.g. gG for Gamma. */
	public String getQECode() {
		return qeCode;
	}
}
