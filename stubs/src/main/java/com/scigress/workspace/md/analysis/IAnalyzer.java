// Stand-in for the workbench's MD analysis contract (host interface).
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;

import java.io.IOException;

public interface IAnalyzer {

	/** Runs the analysis over the trajectory, reporting each step; stops early when the listener says so. */
	void calc(ProgressListener listener) throws IOException;
}
