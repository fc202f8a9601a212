/*
 * Static helpers that derive per-sample paths and write a file-name list. Paths are built beside
 * the sample's file from its name, with a trailing ".csf" or ".CSF" removed; mixed case such as
 * ".Csf" is kept. These helpers strip only that suffix, while the child windows strip any last
 * extension. The class also creates a temporary directory and deletes a directory tree.
 */
package com.dalvefen.plugin.phase.workspace;

import com.scigress.chemicalsample.ChemicalSample;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PhaseUtil {

	public static File getPPListFile(File dir) {
		return new File(dir, PP_LIST_NAME);
	}

	public static File getPhaseInputFile(File dir) {
		return new File(dir, PHASE_INPUTFILE_NAME);
	}

	public static File getPhaseDataDirectory(ChemicalSample chemicalSample) {
		return getPhaseDataDirectory(chemicalSample, false);
	}

	/**
	 * For "/d/water.csf" the result is "/d/water.phase". With create set, mkdir builds only the
	 * last level and its result is ignored, so the File is returned whether or not the directory
	 * exists.
	 */
	public static File getPhaseDataDirectory(ChemicalSample chemicalSample, boolean create) {
		File dir = null;
		String path = chemicalSample.getPath();
		File file = new File(path);
		String baseName = file.getName().replaceAll("\\.csf$", "");
		baseName = baseName.replaceAll("\\.CSF$", "");
		dir = new File(file.getParentFile(), baseName + ".phase");
		if (create) {
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		return dir;
	}

	public static File getIODirectory(ChemicalSample chemicalSample) {
		return getIODirectory(chemicalSample, "io");
	}

	/**
	 * Unlike getPhaseDataDirectory, this always tries to create the directory; type "io" gives
	 * "water.io".
	 */
	public static File getIODirectory(ChemicalSample chemicalSample, String type) {
		String path = chemicalSample.getPath();
		File file = new File(path);
		String baseName = file.getName().replaceAll("\\.csf$", "");
		baseName = baseName.replaceAll("\\.CSF$", "");
		String iopath = baseName + "." + type;

		File dir = new File(file.getParentFile(), iopath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * A name without the csf suffix comes back whole, as "water.xyz" would.
	 */
	public static String getBaseName(ChemicalSample chemicalSample) {
		File file = new File(chemicalSample.getPath());
		String baseName = file.getName().replaceAll("\\.csf$", "");
		baseName = baseName.replaceAll("\\.CSF$", "");
		return baseName;
	}

	public static File getParentFile(ChemicalSample chemicalSample) {
		File file = new File(chemicalSample.getPath());
		return file.getParentFile();
	}

	/**
	 * createTempFile reserves a unique name, and that file is deleted so a directory can take the
	 * name. The header must be at least three characters long, as createTempFile requires.
	 * deleteOnExit removes the directory at exit only if it is empty by then.
	 */
	public static File createTempDir(String header) throws IOException {
		File tempDir = File.createTempFile(header, "");
		tempDir.delete();
		if (!tempDir.mkdir()) {
			throw new IOException("Failed to create temporary directory " + tempDir.getAbsolutePath());
		}
		tempDir.deleteOnExit();

		return tempDir;
	}

	public static File createTempDir() throws IOException {
		return createTempDir("sgproc");
	}

	/**
	 * Deletes depth-first, children before their parent, and ignores failed deletes. listFiles
	 * returns null for a non-directory, which then makes files.length throw.
	 */
	static void rmdirRecursively(File file) throws Exception {
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				rmdirRecursively(files[i]);
			} else {
				files[i].delete();
			}
		}
		file.delete();
	}

	/**
	 * Writes a "&fnames" ... "&end" block to "file_names.data" in dir, naming each file relative
	 * to "./". Potentials are numbered from 1 in array order.
	 */
	public static File makeFileInputFile(File dir, String phaseInput, File[] potentials) throws IOException {
		File file = new File(dir, FNAME_FILE_NAMES);
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
			writer.write("&fnames");
			writer.newLine();
			writer.write(" F_INP    = './" + phaseInput + "'");
			writer.newLine();
			// All F_POT entries go on a single line with nothing between them; the line ends only
			// after the loop.
			for (int i = 0; i < potentials.length; i++) {
				writer.write(" F_POT(" + (i + 1) + ") = './" + potentials[i].getName() + "'");
			}
			writer.newLine();

			writer.write(" F_KPOINT = './" + F_KPOINT + "'");
			writer.newLine();
			writer.write(" F_DYNM   = './" + F_DYNM + "'");
			writer.newLine();
			writer.write(" F_CHGT   = './" + F_CHGT + "'");
			writer.newLine();
			writer.write(" F_CNST   = './" + F_CNST + "'");
			writer.newLine();
			writer.write(" F_ENF    = './" + F_ENF + "'");
			writer.newLine();
			writer.write(" F_ENERG  = './" + F_ENERG + "'");
			writer.newLine();
			writer.write(" F_CNTN   = './" + F_CNTN + "'");
			writer.newLine();
			writer.write(" F_ZAJ    = './" + F_ZAJ + "'");
			writer.newLine();
			writer.write("&end");
			writer.newLine();
		}
		return file;
	}

	/**
	 * Holds the same name as PP_LIST_NAME, which is the one getPPListFile uses. These fields are
	 * not final, so a change elsewhere in the package would alter the names the helpers produce.
	 */
	static String POTENTIAL_FILES_FILE = ".potentialfiles";

	static String PHASE_INPUTFILE_NAME = "phase_input.dat";
	static String EKCAL_INPUTFILE_NAME = "ekcal_input.dat";
	static String BAND_KPOINT_NAME = "kpointband.dat";

	static String FNAME_FILE_NAMES = "file_names.data";

	static String F_KPOINT = "kpoint.dat";
	static String F_DYNM = "nfdynm.dat";
	static String F_CHGT = "nfchgt.dat";
	static String F_CNST = "nfinp.cnst.dat";
	static String F_ENF = "nfefn.dat";
	static String F_ENERG = "nfenergy.dat";
	static String F_CNTN = "continue.dat";
	static String F_ZAJ = "zaj.dat";

	private static String PHASE_PROCEDURE_NAME = "Phase.xml";
	private static String PP_LIST_NAME = ".potentialfiles";

	static String serverName = "localhost";
}
