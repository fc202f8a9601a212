// Stand-in for the workbench's reader of PHASE's nfdynm file (host class): the last atom positions it holds.
package com.dalvefen.dataio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The file: "#" header lines, one with "natm = N"; then per step a line " cps and forc at (iter_ion, ...)"
 * followed by N lines "index x y z fx fy fz" (Cartesian, bohr). The positions of the last step are given in
 * angstrom.
 */
public class PhaseNfdynmScfReader {

	private static final double BOHR = 0.529177210903;

	private final File file;
	private int natm;
	private double[] x;
	private double[] y;
	private double[] z;

	public PhaseNfdynmScfReader(File file) {
		this.file = file;
	}

	public void readNfdynm_scf() throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		int last = -1;
		for (int i = 0; i < lines.size(); i++) {
			Matcher natmMatch = Pattern.compile("natm\\s*=\\s*(\\d+)").matcher(lines.get(i));
			if (lines.get(i).startsWith("#") && natmMatch.find()) {
				natm = Integer.parseInt(natmMatch.group(1));
			} else if (lines.get(i).trim().startsWith("cps")) {
				last = i;
			}
		}
		if (last < 0 || last + natm >= lines.size()) {
			throw new IOException(file + ": no complete step of " + natm + " atoms");
		}
		x = new double[natm];
		y = new double[natm];
		z = new double[natm];
		for (int i = 0; i < natm; i++) {
			String[] f = lines.get(last + 1 + i).trim().split("\\s+");
			x[i] = Double.parseDouble(f[1]) * BOHR;
			y[i] = Double.parseDouble(f[2]) * BOHR;
			z[i] = Double.parseDouble(f[3]) * BOHR;
		}
	}

	public int getNatm() {
		return natm;
	}

	public double[] getX() {
		return x;
	}

	public double[] getY() {
		return y;
	}

	public double[] getZ() {
		return z;
	}
}
