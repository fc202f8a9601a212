// Stand-in for the workbench's chemical sample document (host class): a sample read from a CSF or from the crystal text.
package com.scigress.workspace;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.framework.mdi.Document;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Crystals;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;

public class ChemicalSampleDocument extends Document {

	private static final String[] CELL = { "a", "b", "c", "alpha", "beta", "gamma" };

	private ChemicalSample chemicalSample;

	public ChemicalSample getChemicalSample() {
		return chemicalSample;
	}

	/** Reads the sample: a path ending ".xsf" is the crystal text ("CrystalStructure"), any other a CSF. */
	public void open(JFrame frame, String path, Object notUsed1, Object notUsed2) throws IOException {
		name = path;
		chemicalSample = path.endsWith(".xsf") ? readCrystalStructure(path) : MoleculeIO.createChemicalSample(path);
	}

	public void save() throws IOException {
		MoleculeIO.save(chemicalSample);
	}

	/**
	 * The crystal text: "CrystalStructure", then "key = value" lines (a, b, c in angstrom, alpha, beta, gamma in
	 * degrees, Space Group, ...) and one tab-separated line per atom: label (element and a number), fractional x y z.
	 */
	private static ChemicalSample readCrystalStructure(String path) throws IOException {
		List<String> lines = Files.readAllLines(Path.of(path));
		if (lines.isEmpty() || !lines.get(0).trim().equals("CrystalStructure")) {
			throw new IOException(path + ": not a CrystalStructure text");
		}
		ChemicalSample cs = new ChemicalSample(path, null);
		HashMap<String, String> values = new HashMap<String, String>();
		Crystals crystal = cs.getCrystalTable();
		PartRef cell = crystal.addNewPart();
		double[][] tc = new double[4][4];
		double[] p = new double[6];
		Atoms atoms = cs.getAtomsTable();
		for (String line : lines) {
			String[] f = line.trim().split("\t");
			if (f.length < 4) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
				continue;
			}
			if (tc[3][3] == 0) { // the cell lines come before the atoms: rows of tc are the cell vectors
				for (int i = 0; i < 6; i++) {
					p[i] = Util.parseDouble(values.get(CELL[i]));
					((DoubleProperty) crystal.getOrMakeProperty(CELL[i])).set(cell, p[i]);
					p[i] = i > 2 ? Math.toRadians(p[i]) : p[i];
				}
				((StringProperty) crystal.getOrMakeProperty("Space-Group")).set(cell, values.get("Space Group"));
				double w = Math.sqrt(Math.abs(1 - Math.pow(Math.cos(p[3]), 2) - Math.pow(Math.cos(p[4]), 2)
						- Math.pow(Math.cos(p[5]), 2) + 2 * Math.cos(p[3]) * Math.cos(p[4]) * Math.cos(p[5])));
				tc = new double[][] { { p[0], 0, 0, 0 }, { p[1] * Math.cos(p[5]), p[1] * Math.sin(p[5]), 0, 0 },
						{ p[2] * Math.cos(p[4]), p[2] * (Math.cos(p[3]) - Math.cos(p[4]) * Math.cos(p[5])) / Math.sin(p[5]),
								p[2] * w / Math.sin(p[5]), 0 }, { 0, 0, 0, 1 } };
			}
			String symbol = f[0].replaceAll("[^A-Za-z].*", "");
			double[] xyz = { Util.parseDouble(f[1]), Util.parseDouble(f[2]), Util.parseDouble(f[3]) };
			int i = atoms.getIDProperty().IDtoIndex(atoms.addNewPart());
			((StringProperty) atoms.getOrMakeProperty("sym")).put(i, symbol);
			((StringProperty) atoms.getOrMakeProperty("name")).put(i, f[0]);
			((IntProperty) atoms.getOrMakeProperty("anum")).set(i, PeriodicTable.getAtomicNumber(symbol));
			for (int k = 0; k < 3; k++) {
				((DoubleProperty) atoms.getOrMakeProperty("fractional_" + "XYZ".charAt(k))).set(i, xyz[k]);
			}
			Cmu.RTSPoint(xyz, tc, xyz);
			atoms.getXYZProperty().setXYZ(i, xyz);
		}
		return cs;
	}
}
