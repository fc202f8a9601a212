// Stand-in for the workbench's part reference (host class): a row of a part, by part name and row ID.
package com.scigress.chemicalsample.datadictionary;

public class PartRef {

	private final String part;
	private final int id;

	public PartRef(String part, int id) {
		this.part = part;
		this.id = id;
	}

	/** Reads the text that toString gives, "part:id". */
	public static PartRef parse(String text) {
		int colon = text.lastIndexOf(':');
		return new PartRef(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
	}

	public String getPart() {
		return part;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PartRef && ((PartRef) o).part.equals(part) && ((PartRef) o).id == id;
	}

	@Override
	public int hashCode() {
		return part.hashCode() * 31 + id;
	}

	@Override
	public String toString() {
		return part + ":" + id;
	}
}
