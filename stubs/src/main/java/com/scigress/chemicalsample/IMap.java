// Stand-in for the workbench's trajectory (host interface): the frames of a map or SIM file.
package com.scigress.chemicalsample;

import java.io.File;
import java.io.IOException;

public interface IMap {

	/** The file the frames were read from. */
	File getSourceFile();

	/** Its suffix with the dot, e.g. ".map". */
	String getSourceFileExtension();

	/** Element symbol of each atom. */
	String[] getElements();

	int getFrameCount();

	/** Time of a frame (ps). */
	double getTime(int frame);

	/** Orthorhombic box lengths a, b, c of a frame (Å), or null when not periodic. */
	double[] getCell(int frame);

	/** Coordinates [atom][x, y, z] of a frame (Å). */
	double[][] getCoordinates(int frame);

	/** A named value of a frame (e.g. energy, temperature, pressure), or null. */
	Double getValue(int frame, String name);

	/** Writes the frames to a file in the map format (see SCIGRESSMap). */
	void write(File file) throws IOException;
}
