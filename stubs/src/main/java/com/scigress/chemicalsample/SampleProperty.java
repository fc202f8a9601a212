// Stand-in for the workbench's sample property (host class): one column of a part, a value per row (null = unset).
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;

public abstract class SampleProperty {

	private final String name;
	private final DataType dataType;
	private final ArrayList<Object> values = new ArrayList<Object>();
	private SamplePart part;

	protected SampleProperty(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	/** A new property of the class that holds the given type. */
	public static SampleProperty make(String name, DataType type) {
		switch (type) {
		case INT:
			return new IntProperty(name);
		case FLOAT:
			return new DoubleProperty(name);
		case HEX:
			return new HexProperty(name);
		case XYZ:
			return new XYZProperty(name);
		case DFLAG:
			return new DFlagProperty(name);
		case ID:
			return new IDSampleProperty(name);
		default:
			return new StringProperty(name);
		}
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	void setPart(SamplePart part) {
		this.part = part;
	}

	/** Number of rows set so far (the last set row + 1). */
	public int size() {
		return values.size();
	}

	/** The stored value of a row, null when unset. */
	public Object getValue(int index) {
		return index < values.size() ? values.get(index) : null;
	}

	public void put(int index, Object value) {
		while (values.size() <= index) {
			values.add(null);
		}
		values.set(index, value);
	}

	protected void put(PartRef ref, Object value) {
		put(part.getIDProperty().IDtoIndex(ref), value);
	}

	/** Text of a non-null value, as MoleculeIO writes it. */
	public String format(Object value) {
		return value.toString();
	}

	/** Value from the text that format gave. */
	public abstract Object parse(String text);
}
