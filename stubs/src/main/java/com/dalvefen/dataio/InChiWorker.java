// Stand-in for the workbench's InChI worker (host class): writes the sample as a MOL file and runs Debian's InChI program on it.
package com.dalvefen.dataio;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class InChiWorker {

	/** Debian's libinchi-bin installs the InChI program as inchi-1, or as inchi_main in its release 1.03. */
	private static final String PROGRAM = new File("/usr/bin/inchi-1").exists() ? "inchi-1" : "inchi_main";

	/** What the InChI program gave: the InChI, or null and the program's error lines (null if none). */
	public static class Result {
		private final String inChi;
		private final String errorMessage;

		Result(String inChi, String errorMessage) {
			this.inChi = inChi;
			this.errorMessage = errorMessage;
		}

		public String getInChi() {
			return inChi;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	/** Writes the sample's atoms, their charges and the bonds between atoms into dir as the MOL file inchi.mol. */
	public void makeINCHIinput(ChemicalSample cs, File dir) throws IOException {
		Atoms atoms = cs.getAtomsTable();
		IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
		List<String> atomLines = new ArrayList<String>();
		List<String> chargeLines = new ArrayList<String>();
		for (int i = 0; i < atoms.size(); i++) {
			double[] xyz = atoms.getXYZProperty().getXYZ(i);
			String symbol = anum.get(i) != null ? PeriodicTable.getElementSymbol(anum.get(i)) : (String) atoms.getOrMakeProperty("sym").getValue(i);
			atomLines.add(String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0", xyz[0], xyz[1], xyz[2], symbol));
			if (chrg.get(i) != null && chrg.get(i) != 0) chargeLines.add(String.format("M  CHG  1 %3d %3d", i + 1, chrg.get(i)));
		}
		SamplePart connectors = cs.getConnectorsTable();
		List<String> bondLines = new ArrayList<String>();
		for (int i = 0; i < connectors.size(); i++) {
			PartRef from = PartRef.parse(((StringProperty) connectors.getOrMakeProperty("ref1")).get(i));
			PartRef to = PartRef.parse(((StringProperty) connectors.getOrMakeProperty("ref2")).get(i));
			if (from.getPart().equals(DataDictionary.ATOMID) && to.getPart().equals(DataDictionary.ATOMID)) {
				bondLines.add(String.format("%3d%3d%3d  0  0  0  0", atoms.getIDProperty().IDtoIndex(from) + 1,
						atoms.getIDProperty().IDtoIndex(to) + 1, ((IntProperty) connectors.getOrMakeProperty("bond_order")).get(i)));
			}
		}
		List<String> mol = new ArrayList<String>(List.of(cs.getCSFName(), "  InChiWorker", ""));
		mol.add(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000", atomLines.size(), bondLines.size()));
		mol.addAll(atomLines);
		mol.addAll(bondLines);
		mol.addAll(chargeLines);
		mol.add("M  END");
		Files.write(new File(dir, "inchi.mol").toPath(), mol, StandardCharsets.US_ASCII);
	}

	/** Runs the InChI program on dir/inchi.mol; it writes the InChI into inchi.txt and its errors into inchi.log. */
	public Result runINCHI(File dir) throws IOException, InterruptedException {
		new ProcessBuilder(PROGRAM, "inchi.mol", "inchi.txt", "inchi.log", "inchi.prb", "-AuxNone").directory(dir)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		String inChi = null;
		for (String line : Files.readAllLines(new File(dir, "inchi.txt").toPath())) {
			if (line.startsWith("InChI=")) inChi = line;
		}
		List<String> errors = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(dir, "inchi.log").toPath())) {
			if (line.startsWith("Error")) errors.add(line);
		}
		return new Result(inChi, errors.isEmpty() ? null : String.join("\n", errors));
	}
}
