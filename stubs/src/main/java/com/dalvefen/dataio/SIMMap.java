// Stand-in for the workbench's SIM trajectory file (host class): the same plain text format as SCIGRESSMap.
package com.dalvefen.dataio;

import java.io.File;
import java.io.IOException;

public class SIMMap extends SCIGRESSMap {

	public SIMMap(File file) throws IOException {
		super(file);
	}
}
