// Stand-in for the workbench's progress callback (host interface) of long calculations.
package com.scigress;

public interface ProgressListener {

	/** Step of total is done; false asks the calculation to stop. */
	boolean calcProgressed(int step, int total, String note);
}
