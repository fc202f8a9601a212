// Stand-in for the workbench's dihedral label table (host class): a row per torsion (atoms ref1..ref4), search 1 when a
// conformer search turns it.
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DihedralLabel extends SamplePart {

	public static final String DIHEDRALLABELID = "dihedral_label";
	private static final String SEARCH = "search";

	public DihedralLabel() {
		super(DIHEDRALLABELID);
	}

	public boolean isSearchLabel(PartRef ref) {
		SampleProperty search = getProperty(SEARCH);
		return search != null && Integer.valueOf(1).equals(search.getValue(getIDProperty().IDtoIndex(ref)));
	}

	/**
	 * Adds a search label a-b-c-d for each bond b-c between two atoms whose bond_order one of the parameters names,
	 * a and d being the first other neighbours of b and c; a bond with no other neighbour at one end gets none.
	 */
	void addSearchLabels(Connectors bonds, SearchParams[] params) {
		HashMap<String, List<String>> neighbours = new HashMap<String, List<String>>();
		List<String[]> searched = new ArrayList<String[]>();
		String atom = DataDictionary.ATOMID + ":";
		SampleProperty ref1 = bonds.getProperty("ref1");
		SampleProperty ref2 = bonds.getProperty("ref2");
		SampleProperty orders = bonds.getProperty("bond_order");
		for (int i = 0; ref1 != null && ref2 != null && orders != null && i < bonds.size(); i++) {
			String b = (String) ref1.getValue(i);
			String c = (String) ref2.getValue(i);
			Object order = orders.getValue(i);
			if (b == null || c == null || !b.startsWith(atom) || !c.startsWith(atom)) {
				continue;
			}
			neighbours.computeIfAbsent(b, k -> new ArrayList<String>()).add(c);
			neighbours.computeIfAbsent(c, k -> new ArrayList<String>()).add(b);
			for (SearchParams p : params) {
				if (Integer.valueOf(p.getBondOrder()).equals(order)) {
					searched.add(new String[] { null, b, c, null });
					break;
				}
			}
		}
		for (String[] torsion : searched) {
			torsion[0] = otherThan(neighbours.get(torsion[1]), torsion[2]);
			torsion[3] = otherThan(neighbours.get(torsion[2]), torsion[1]);
			if (torsion[0] == null || torsion[3] == null) {
				continue;
			}
			PartRef row = addNewPart();
			for (int k = 0; k < 4; k++) {
				((StringProperty) getOrMakeProperty("ref" + (k + 1))).set(row, torsion[k]);
			}
			if (getProperty(SEARCH) == null) {
				addProperty(new IntProperty(SEARCH));
			}
			((IntProperty) getProperty(SEARCH)).set(row, 1);
		}
	}

	private static String otherThan(List<String> atoms, String atom) {
		for (String other : atoms) {
			if (!other.equals(atom)) {
				return other;
			}
		}
		return null;
	}
}
