// Stand-in for the workbench's Quantum ESPRESSO output reader (host class). The Fermi energy, the high-symmetry points
// and the CRASH lines are read as QE writes them; the larger converters are plain: they read the lines the stand-in
// programs in stubs/bin write (atoms in angstrom or bohr) into maps (see SCIGRESSMap) or sample parts.
package com.dalvefen.dataio.qeif;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SCIGRESSMap;
import com.scigress.KnownProcedures;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.StringProperty;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QEOutputUtil {

	private static final double BOHR = 0.52917721;
	private static final double RY_KCAL = 313.7547;
	private static final double HA_KCAL = 627.5095;
	private static final String NUMBER = "\\s*(-?\\d+\\.?\\d*(?:[eE][-+]?\\d+)?)";
	private static final Pattern FERMI = Pattern.compile("the Fermi energy is" + NUMBER + "\\s*ev");
	private static final Pattern HIGH_SYMMETRY = Pattern.compile("high-symmetry point:" + NUMBER + NUMBER + NUMBER + "\\s*x coordinate" + NUMBER);
	private static final Pattern TOTAL_ENERGY = Pattern.compile("^!\\s*total energy\\s*=" + NUMBER + "\\s*Ry");
	private static final Pattern MD_TIME = Pattern.compile("time\\s*=" + NUMBER + "\\s*pico-seconds");

	/** A high-symmetry point bands.x reports: its x coordinate along the band plot. */
	public static class HighSymmetryPointCoord {
		private final double xCoord;

		HighSymmetryPointCoord(double xCoord) {
			this.xCoord = xCoord;
		}

		public double getXCoord() {
			return xCoord;
		}
	}

	/** A vibration mode: frequency (cm-1) and IR intensity. */
	public static class QEPhononDataPoint {
		final double frequency;
		final double irIntensity;

		QEPhononDataPoint(double frequency, double irIntensity) {
			this.frequency = frequency;
			this.irIntensity = irIntensity;
		}
	}

	/** An image of a NEB path: energy (hartree), positions and gradients (bohr) of its atoms. */
	public static class QENEBImage {
		private Double energy;
		private List<double[]> atomPositions = new ArrayList<double[]>();
		private List<double[]> atomGradients = new ArrayList<double[]>();

		public Double getEnergy() { return energy; }

		public List<double[]> getAtomPositions() { return atomPositions; }

		public void setAtomPositions(List<double[]> positions) { atomPositions = positions; }

		public List<double[]> getAtomGradients() { return atomGradients; }

		public void setAtomGradients(List<double[]> gradients) { atomGradients = gradients; }
	}

	/** What cp.x reports about the run: the Bravais lattice index, alat (bohr) and whether a relaxation converged. */
	public static class CPOutData {
		private Integer iBrav;
		private double alat;
		private boolean relaxationConverged;

		public Integer getIBrav() { return iBrav; }

		public double getAlat() { return alat; }

		public boolean isConvergenceAchievedForSystemRelaxation() { return relaxationConverged; }
	}

	/** A step cp.x wrote: positions (bohr), velocities, cell vectors (bohr) and energies (etot in hartree, tion in K). */
	public static class CPMDFrame {
		final int step;
		final double time;
		final List<double[]> positions = new ArrayList<double[]>();
		final List<double[]> velocities = new ArrayList<double[]>();
		final List<double[]> cell = new ArrayList<double[]>();
		final Map<String, Double> energies = new LinkedHashMap<String, Double>();

		CPMDFrame(int step, double time) {
			this.step = step;
			this.time = time;
		}
	}

	/** The lines of the CRASH file (blank lines aside) that the output does not hold. */
	public static ArrayList<String> getMissedCrashMessage(File out, File crash) throws IOException {
		List<String> outLines = out.exists() ? Files.readAllLines(out.toPath()) : new ArrayList<String>();
		ArrayList<String> missed = new ArrayList<String>();
		for (String line : Files.readAllLines(crash.toPath())) {
			if (!line.isBlank() && !outLines.contains(line)) {
				missed.add(line);
			}
		}
		return missed;
	}

	/** The last Fermi energy (eV) the output of pw.x reports, or null. */
	public static Double extractFermiEnergy(File out) throws IOException {
		Double fermiEnergy = null;
		for (String line : Files.readAllLines(out.toPath())) {
			Matcher m = FERMI.matcher(line);
			if (m.find()) {
				fermiEnergy = Double.valueOf(m.group(1));
			}
		}
		return fermiEnergy;
	}

	/** The high-symmetry points the output of bands.x reports, in its order. */
	public static ArrayList<HighSymmetryPointCoord> extractHighSymmetryPointData(File out) throws IOException {
		ArrayList<HighSymmetryPointCoord> points = new ArrayList<HighSymmetryPointCoord>();
		for (String line : Files.readAllLines(out.toPath())) {
			Matcher m = HIGH_SYMMETRY.matcher(line);
			if (m.find()) {
				points.add(new HighSymmetryPointCoord(Double.parseDouble(m.group(4))));
			}
		}
		return points;
	}

	/** The modes: frequencies from the [FREQ] section of the molden file, IR intensities from dynmat.x's mode table. */
	public static QEPhononDataPoint[] extractPhononData(File out, File dynmatMold) throws IOException {
		List<double[]> frequencies = section(Files.readAllLines(dynmatMold.toPath()), "[FREQ]");
		List<double[]> table = new ArrayList<double[]>();
		boolean inTable = false;
		for (String line : Files.readAllLines(out.toPath())) {
			inTable |= line.trim().startsWith("# mode");
			if (inTable && line.trim().matches("\\d+(\\s+-?[\\d.]+){3}")) {
				table.add(numbers(line));
			}
		}
		QEPhononDataPoint[] points = new QEPhononDataPoint[frequencies.size()];
		for (int i = 0; i < points.length; i++) {
			points[i] = new QEPhononDataPoint(frequencies.get(i)[0], i < table.size() ? table.get(i)[3] : 0);
		}
		return points;
	}

	/** Puts the modes into the sample's part "vibrations": frequency (cm-1) and IR intensity per mode. */
	public static void updatePhononCsf(ChemicalSample cs, QEPhononDataPoint[] points) {
		cs.removeSamplePart("vibrations");
		SamplePart part = cs.getOrMakeSamplePart("vibrations");
		DoubleProperty frequency = new DoubleProperty("frequency");
		DoubleProperty intensity = new DoubleProperty("ir_intensity");
		part.addProperty(frequency);
		part.addProperty(intensity);
		for (QEPhononDataPoint point : points) {
			part.addNewPart();
			frequency.set(part.size() - 1, point.frequency);
			intensity.set(part.size() - 1, point.irIntensity);
		}
	}

	/** The images of a neb.x path file: after each "Image:" line its energy, then a line per atom (x y z gx gy gz). */
	public static QENEBImage[] extractNEBImageData(File pathFile) throws IOException {
		ArrayList<QENEBImage> images = new ArrayList<QENEBImage>();
		QENEBImage image = null;
		for (String line : Files.readAllLines(pathFile.toPath())) {
			if (line.startsWith("Image:")) {
				image = new QENEBImage();
				images.add(image);
			} else if (image != null && image.energy == null) {
				image.energy = Double.valueOf(line.trim());
			} else if (image != null && !line.isBlank()) {
				double[] v = numbers(line);
				image.atomPositions.add(new double[] {v[0], v[1], v[2]});
				image.atomGradients.add(new double[] {v[3], v[4], v[5]});
			}
		}
		return images.toArray(new QENEBImage[0]);
	}

	/** Writes epsilon.x's real and imaginary parts side by side: energy (eV), epsr x y z, epsi x y z. */
	public static void mergeEpsilonData(File real, File imaginary, File merged) throws IOException {
		List<double[]> r = section(Files.readAllLines(real.toPath()), null);
		List<double[]> i = section(Files.readAllLines(imaginary.toPath()), null);
		try (PrintWriter out = new PrintWriter(merged)) {
			out.println("# energy(eV) epsr_x epsr_y epsr_z epsi_x epsi_y epsi_z");
			for (int n = 0; n < Math.min(r.size(), i.size()); n++) {
				out.printf("%f %f %f %f %f %f %f%n", r.get(n)[0], r.get(n)[1], r.get(n)[2], r.get(n)[3], i.get(n)[1], i.get(n)[2], i.get(n)[3]);
			}
		}
	}

	/** Reads ibrav, alat and the relaxation's convergence from the output of cp.x. */
	public static CPOutData readCPOutData(File out) throws IOException {
		CPOutData data = new CPOutData();
		for (String line : Files.readAllLines(out.toPath())) {
			Matcher ibrav = Pattern.compile("ibrav\\s*=\\s*(-?\\d+)").matcher(line);
			Matcher alat = Pattern.compile("alat\\s*=" + NUMBER).matcher(line);
			if (ibrav.find()) {
				data.iBrav = Integer.valueOf(ibrav.group(1));
			}
			if (alat.find()) {
				data.alat = Double.parseDouble(alat.group(1));
			}
			data.relaxationConverged |= line.contains("convergence achieved for system relaxation");
		}
		return data;
	}

	/** The frames of cp.x's .pos file: a line "step time(ps)", then a line x y z per atom. */
	public static ArrayList<CPMDFrame> readAtomicPositions(File posFile) throws IOException {
		ArrayList<CPMDFrame> frames = new ArrayList<CPMDFrame>();
		for (String line : Files.readAllLines(posFile.toPath())) {
			double[] v = numbers(line);
			if (v.length == 2) {
				frames.add(new CPMDFrame((int) v[0], v[1]));
			} else if (v.length == 3) {
				frames.get(frames.size() - 1).positions.add(v);
			}
		}
		return frames;
	}

	/** Adds the velocities of cp.x's .vel file (laid out like .pos) to the frames of the same step. */
	public static void readAtomicVelocities(File velFile, ArrayList<CPMDFrame> frames) throws IOException {
		readBlocks(velFile, frames, false);
	}

	/** Adds etot (hartree) and tion (K) of each line of cp.x's .evp file (nfi time ekinc tcell tion etot ...). */
	public static void readMDEnergies(File evpFile, ArrayList<CPMDFrame> frames) throws IOException {
		for (double[] v : section(Files.readAllLines(evpFile.toPath()), null)) {
			for (CPMDFrame frame : frames) {
				if (frame.step == (int) v[0]) {
					frame.energies.put("tion", v[4]);
					frame.energies.put("etot", v[5]);
				}
			}
		}
	}

	/** Adds the cell vectors (bohr) of cp.x's .cel file (laid out like .pos, three lines) to the frames; cp.x writes
	 * them in bohr, so alat is not needed here. */
	public static void readCellData(File celFile, ArrayList<CPMDFrame> frames, double alat) throws IOException {
		readBlocks(celFile, frames, true);
	}

	private static void readBlocks(File file, ArrayList<CPMDFrame> frames, boolean cell) throws IOException {
		CPMDFrame frame = null;
		for (String line : Files.readAllLines(file.toPath())) {
			double[] v = numbers(line);
			if (v.length == 2) {
				frame = null;
				for (CPMDFrame f : frames) {
					frame = f.step == (int) v[0] ? f : frame;
				}
			} else if (v.length == 3 && frame != null) {
				(cell ? frame.cell : frame.velocities).add(v);
			}
		}
	}

	/**
	 * The map of a cp.x run in the sample's atom order (cp.x atom i is the sample's atom order[i]), in angstrom, with
	 * calc_energy (kcal/mol) and temperature per frame; first the sample itself when initialFrame is set.
	 */
	public static SCIGRESSMap convertCPMDOutput(File csf, File mapFile, int[] order, CPOutData outData, ArrayList<CPMDFrame> frames,
			boolean initialFrame, boolean writeMap) throws IOException {
		ChemicalSample cs = MoleculeIO.createChemicalSample(csf.getPath());
		int n = cs.getAtomsTable().size();
		String[] elements = new String[n];
		double[][] start = new double[n][];
		for (int i = 0; i < n; i++) {
			elements[i] = ((StringProperty) cs.getAtomsTable().getOrMakeProperty("sym")).get(i);
			start[i] = cs.getAtomsTable().getXYZProperty().getXYZ(i);
		}
		SCIGRESSMap map = new SCIGRESSMap(cs, elements);
		if (initialFrame) {
			map.addFrame(0, null, new HashMap<String, Double>(), start);
		}
		for (CPMDFrame frame : frames) {
			double[][] xyz = new double[n][];
			for (int i = 0; i < frame.positions.size(); i++) {
				double[] r = frame.positions.get(i);
				xyz[order[i]] = new double[] {r[0] * BOHR, r[1] * BOHR, r[2] * BOHR};
			}
			double[] cell = null;
			if (frame.cell.size() == 3) {
				cell = new double[3];
				for (int k = 0; k < 3; k++) {
					double[] a = frame.cell.get(k);
					cell[k] = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]) * BOHR;
				}
			}
			Map<String, Double> values = new LinkedHashMap<String, Double>();
			if (frame.energies.containsKey("etot")) {
				values.put("calc_energy", frame.energies.get("etot") * HA_KCAL);
				values.put("temperature", frame.energies.get("tion"));
			}
			map.addFrame(frame.time, cell, values, xyz);
		}
		if (writeMap) {
			map.write(mapFile);
		}
		return map;
	}

	/**
	 * The map of the ATOMIC_POSITIONS blocks (angstrom or bohr) of a pw.x relaxation or dynamics output, in the
	 * output's atom order, in angstrom, with the last CELL_PARAMETERS (angstrom) and the total energy as calc_energy
	 * (kcal/mol); a frame's time is the ionic step, or for dynamics the time (ps) pw.x reports.
	 */
	public static SCIGRESSMap convertOutput(ChemicalSample cs, File out, KnownProcedures.QECalcType calcType) throws IOException {
		List<String> lines = Files.readAllLines(out.toPath());
		SCIGRESSMap map = null;
		Double energy = null;
		double time = 0;
		double[] cell = null;
		boolean finalCoordinates = false;
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n);
			Matcher e = TOTAL_ENERGY.matcher(line);
			Matcher t = MD_TIME.matcher(line);
			if (e.find()) {
				energy = Double.valueOf(e.group(1));
			} else if (t.find()) {
				time = Double.parseDouble(t.group(1));
			} else if (line.startsWith("Begin final coordinates") || line.startsWith("End final coordinates")) {
				finalCoordinates = line.startsWith("Begin");
			} else if (line.startsWith("CELL_PARAMETERS")) {
				cell = new double[3];
				for (int k = 0; k < 3; k++) {
					double[] a = numbers(lines.get(++n));
					cell[k] = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]) * scale(line);
				}
			} else if (line.startsWith("ATOMIC_POSITIONS") && !finalCoordinates) {
				double scale = scale(line);
				ArrayList<String> symbols = new ArrayList<String>();
				ArrayList<double[]> xyz = new ArrayList<double[]>();
				for (n++; n < lines.size(); n++) {
					String[] f = lines.get(n).trim().split("\\s+");
					double[] r = numbers(f.length >= 4 ? f[1] + " " + f[2] + " " + f[3] : "");
					if (r.length == 0) {
						break;
					}
					symbols.add(f[0]);
					xyz.add(new double[] {r[0] * scale, r[1] * scale, r[2] * scale});
				}
				n--;
				if (map == null) {
					map = new SCIGRESSMap(cs, symbols.toArray(new String[0]));
				}
				Map<String, Double> values = new LinkedHashMap<String, Double>();
				if (energy != null) {
					values.put("calc_energy", energy * RY_KCAL);
				}
				map.addFrame(calcType.isMD() ? time : map.getFrameCount() + 1, cell, values, xyz.toArray(new double[0][]));
			}
		}
		if (map == null) {
			throw new IOException(out.getName() + " holds no ATOMIC_POSITIONS");
		}
		return map;
	}

	/** Angstrom per unit of a "NAME (unit)" line: angstrom or bohr; other units are not read by this stand-in. */
	private static double scale(String line) throws IOException {
		if (line.contains("angstrom")) {
			return 1;
		} else if (line.contains("bohr")) {
			return BOHR;
		}
		throw new IOException("Units not read by this stand-in: " + line);
	}

	/** The numbers of the lines of a section (from the line after the title to the next "[" line; null: the whole
	 * file), comment lines aside. */
	private static List<double[]> section(List<String> lines, String title) {
		List<double[]> rows = new ArrayList<double[]>();
		boolean in = title == null;
		for (String line : lines) {
			if (title != null && line.trim().startsWith("[")) {
				in = line.trim().equals(title);
			} else if (in && !line.isBlank() && !line.trim().startsWith("#")) {
				rows.add(numbers(line));
			}
		}
		return rows;
	}

	/** The numbers of a line, or none when a word is not a number. */
	private static double[] numbers(String line) {
		String[] words = line.trim().split("\\s+");
		double[] v = new double[words.length];
		try {
			for (int i = 0; i < words.length; i++) {
				v[i] = Double.parseDouble(words[i]);
			}
		} catch (NumberFormatException e) {
			return new double[0];
		}
		return v;
	}
}
