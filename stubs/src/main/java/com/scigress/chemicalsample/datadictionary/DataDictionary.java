// Stand-in for the workbench's data dictionary (host class): part names, the type of each property name, and name IDs.
package com.scigress.chemicalsample.datadictionary;

import com.scigress.chemicalsample.DataType;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SamplePropertyHeader;

import java.util.ArrayList;
import java.util.HashMap;

public class DataDictionary {

	public static final String ATOMID = "atoms";
	public static final String CRYSTALID = "crystal";
	public static final String CONNECTORID = "connectors";
	public static final String CALCULATIONID = "calculation_history";

	private static final DataDictionary instance = new DataDictionary();

	private final HashMap<String, SamplePropertyHeader> headers = new HashMap<String, SamplePropertyHeader>();
	private final ArrayList<String> names = new ArrayList<String>();

	private DataDictionary() {
		add(DataType.STRING, "", "sym", "name", "Space-Group", "ref1", "ref2", "version", "date_time", "calc_comment",
				"calc_source", "PUBCHEM_IUPAC_NAME");
		add(DataType.INT, "", "anum", "chrg", "bond_order", "PUBCHEM_COMPOUND_CID");
		add(DataType.HEX, "", "rflag");
		add(DataType.DFLAG, "", "dflag");
		add(DataType.ID, "", "id");
		add(DataType.XYZ, "angstrom", "xyz");
		add(DataType.FLOAT, "angstrom", "a", "b", "c", "fractional_X", "fractional_Y", "fractional_Z");
		add(DataType.FLOAT, "degree", "alpha", "beta", "gamma");
		add(DataType.FLOAT, "kcal/mol", "calc_energy");
	}

	private void add(DataType type, String unit, String... propertyNames) {
		for (String name : propertyNames) {
			addProperty(new SamplePropertyHeader(name, unit, 6, 1, type, true, true));
		}
	}

	public static DataDictionary getInstance() {
		return instance;
	}

	public synchronized void addProperty(SamplePropertyHeader header) {
		headers.put(header.getName(), header);
	}

	public synchronized SamplePropertyHeader getHeader(String propertyName) {
		return headers.get(propertyName);
	}

	/** A new property of the type the name has here; a name not known here gets a string property. */
	public SampleProperty makeProperty(String propertyName) {
		SamplePropertyHeader header = getHeader(propertyName);
		return SampleProperty.make(propertyName, header == null ? DataType.STRING : header.getDataType());
	}

	/** ID of a name (1, 2, ... in the order first asked), valid while this program runs. */
	public synchronized int getOrMakeNameID(String name) {
		int index = names.indexOf(name);
		if (index < 0) {
			names.add(name);
			index = names.size() - 1;
		}
		return index + 1;
	}

	public synchronized String getName(int nameId) {
		return names.get(nameId - 1);
	}

	/** The unit text of a value without unit. */
	public String getNoUnit() {
		return "none";
	}
}
