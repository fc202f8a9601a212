// Stand-in for the workbench's property header (host class): a property name with its unit and type.
package com.scigress.chemicalsample;

public class SamplePropertyHeader {

	private final String name;
	private final String unit;
	private final DataType dataType;

	/** The digits, the length and the two flags are not kept: nothing here reads them. */
	public SamplePropertyHeader(String name, String unit, int digits, int length, DataType dataType, boolean flag1, boolean flag2) {
		this.name = name;
		this.unit = unit;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public DataType getDataType() {
		return dataType;
	}
}
