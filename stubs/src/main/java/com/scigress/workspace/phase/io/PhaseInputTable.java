// Stand-in for the workbench's PHASE input table (host class): a block with a "#tag" line and rows of values.
package com.scigress.workspace.phase.io;

import java.util.ArrayList;
import java.util.List;

public class PhaseInputTable {

	private final String name;
	private final String[] columns;
	private final String units;
	private final String defaults;
	private final List<String[]> rows = new ArrayList<String[]>();

	/** A table; units and defaults are the texts of its "#units" and "#default" lines, or null. */
	public PhaseInputTable(String name, String[] columns, String units, String defaults) {
		this.name = name;
		this.columns = columns;
		this.units = units;
		this.defaults = defaults;
	}

	public String getName() {
		return name;
	}

	public void addRow(String[] row) {
		rows.add(row);
	}

	public int getNumberOfRows() {
		return rows.size();
	}

	/** The value of a row in the named column, or null. */
	public String getValue(int row, String column) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(column)) {
				return i < rows.get(row).length ? rows.get(row)[i] : null;
			}
		}
		return null;
	}

	void write(StringBuilder text, String indent) {
		text.append(indent).append(name).append("{\n");
		if (units != null) {
			text.append(indent).append("    #units ").append(units).append('\n');
		}
		text.append(indent).append("    #tag ").append(String.join(" ", columns)).append('\n');
		if (defaults != null) {
			text.append(indent).append("    #default ").append(defaults).append('\n');
		}
		for (String[] row : rows) {
			text.append(indent).append("    ").append(String.join("  ", row)).append('\n');
		}
		text.append(indent).append("}\n");
	}
}
