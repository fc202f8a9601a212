// Stand-in for the workbench's hexadecimal flag property (host class); stored as an int.
package com.scigress.chemicalsample;

public class HexProperty extends IntProperty {

	public HexProperty(String name) {
		super(name, DataType.HEX);
	}
}
