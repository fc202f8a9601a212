// Stand-in for the workbench's property data types (host enum); each type has its property class.
package com.scigress.chemicalsample;

public enum DataType {
	STRING, INT, FLOAT, HEX, XYZ, DFLAG, ID
}
