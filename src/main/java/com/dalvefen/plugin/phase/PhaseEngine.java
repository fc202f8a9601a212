/*
 * Runs the PHASE DFT program as a plugin engine. It finds the input files in the work directory,
 * picks a computation mode from a settings file, builds the command line (optionally through
 * mpiexec), and after each run renames and gathers the results. The first createInput call runs
 * createSharedInput once; that reads the settings through processSettings and, for E/V, writes one
 * scaled-cell input per volume ratio. Each later E/V call takes the next numbered input until none
 * is left, while the other modes run a single time. processPartialResult cleans up after each run
 * and merges E/V outputs, and processOutput collects the files and writes history and any new
 * geometry into the chemical sample file.
 */
package com.dalvefen.plugin.phase;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.PhaseInputReader;
import com.dalvefen.dataio.PhaseNfdynmScfReader;
import com.dalvefen.plugin.EngineWrapper;
import com.dalvefen.plugin.SettingsTool;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Crystals;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.workspace.phase.io.PhaseInputBlock;
import com.scigress.workspace.phase.io.PhaseInputData;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PhaseEngine extends EngineWrapper {
	private static final Logger log = LogManager.getLogger(PhaseEngine.class);

	/**
	 * Both spellings are tried by getPotentialFileDirectory, this one after PPDIRNAME1.
	 */
	private static final String PPDIRNAME0 = "PseudPotential";
	private static final String PPDIRNAME1 = "PseudoPotential";
	/**
	 * Settings key whose value, matched without regard to case, selects the ComputationMode and
	 * names the file_names_<value> list that processSettings activates.
	 */
	private static final String MODE_KEY = "computation_mode";

	private static enum ComputationMode {
		EV, SCF, DOS, BAND;
		/**
		 * Compares the upper-cased code with each constant name, so "scf" and "Scf" both give SCF;
		 * an unknown code gives null, and a null code throws NullPointerException, which is why
		 * processSettings checks for null first.
		 */
		public static ComputationMode getMode(String code) {
			for (ComputationMode mode : values())
				if (mode.name().equals(code.toUpperCase()))
					return mode;
			return null;
		}
	}

	/**
	 * Cached result of getPotentialFileDirectory, reused only while the directory still exists on
	 * disk.
	 */
	private File ppdir = null;
	/**
	 * Set by createSharedInput from the name of a phase*xml file in the work directory; used in
	 * error texts and in the history comment, where "scf" becomes "PHASE_SCF".
	 */
	private String caltype = "";
	/**
	 * True when Ekcal.set is present; it selects both the settings file read and the executable
	 * launched ("ekcal" rather than "phase").
	 */
	private boolean runEkcal;
	/**
	 * Stays null until processSettings parses a valid mode; while it is null createInput returns
	 * null, so nothing is run.
	 */
	private ComputationMode compMode;
	/**
	 * Makes createSharedInput run only on the first createInput call of this instance.
	 */
	private boolean inputCreated;
	/**
	 * Suffix of the next numbered E/V input to try; after the post-increment it also equals the
	 * 1-based run number used in messages and output headers.
	 */
	private int evRunCount;
	/**
	 * Number of phase_input_ev.datN variants, counted once on the first E/V call.
	 */
	private int evInputCount;

	@Override
	public String getName() {
		return "Phase";
	}

	@Override
	public String getDescription() {
		return "Ab initio electronic structure calculation program based on DFT (LDA, GGA)";
	}

	@Override
	public boolean isLicensed(boolean server) {
		// The license object is created once and reused; a RuntimeException during creation is
		// reported as unlicensed instead of being passed on.
		try {
			if (interfaceLicense == null) {
				interfaceLicense = PluginLicense.getInstance(License.Feature.PHASE_IF, false);
			}
		} catch (RuntimeException e) {
			return false;
		}
		return interfaceLicense.isFeatureLicensed(License.Feature.PHASE_IF);
	}

	@Override
	public boolean editSettings(final String settingFileName, final Component parentComponent) {
		return true;
	}

	private void updateComputationHistory(final ChemicalSample chemSamp) {
		this.message(MessageChannel.DETAILS, "Updating calculation history");

		// addNewPart appends a new row on each call, so every processOutput that reaches this adds
		// one history entry; the three properties are created on first use.
		final SamplePart histPart = chemSamp.getOrMakeSamplePart("calculation_history");
		final PartRef partref = histPart.addNewPart();
		final StringProperty pVersion = (StringProperty) histPart.getOrMakeProperty("version");
		final StringProperty pDate = (StringProperty) histPart.getOrMakeProperty("date_time");
		final StringProperty pComment = (StringProperty) histPart.getOrMakeProperty("calc_comment");
		pDate.set(partref, getDateTimeString());
		pVersion.set(partref, this.getVersion());
		pComment.set(partref, "PHASE_" + caltype.toUpperCase());
	}

	/**
	 * Search order is the cached directory, the PHASE_POTENTIAL_DATA environment variable, then
	 * PseudoPotential and PseudPotential under the plugin directory; the result is null when none
	 * exists.
	 */
	public File getPotentialFileDirectory() {
		if (ppdir != null && ppdir.exists()) {
			return ppdir;
		}
		String env = System.getenv("PHASE_POTENTIAL_DATA");
		if (env != null) {
			ppdir = new File(env);
			if (ppdir.exists()) {
				return ppdir;
			}
		}

		File pluginDirectory = getPluginDirectory();
		if (pluginDirectory != null) {
			ppdir = new File(pluginDirectory, PPDIRNAME1);
			if (ppdir.exists()) {
				return ppdir;
			}
			ppdir = new File(pluginDirectory, PPDIRNAME0);
			if (ppdir.exists()) {
				return ppdir;
			}
		}
		return null;
	}

	/**
	 * Writes one input file per "volume_ratio" line of the volume-ratio file, named
	 * phase_input_ev.dat0, phase_input_ev.dat1 and so on in file order. Every failure, including a
	 * missing unit cell or an unparsable ratio, is rethrown as an IOException with only the
	 * message text.
	 */
	private void prepareForEVCalculation(File phaseInput, File vrfile) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(vrfile)));
			String line;
			int cnt = 0;
			File workdir = phaseInput.getParentFile();
			while ((line = reader.readLine()) != null) {

				// Trimming and lower-casing let "Volume_Ratio 0.95" match; substring(12) then
				// drops the 12-character keyword, so "volume_ratio 0.95" yields 0.95.
				line = line.trim().toLowerCase();
				if (line.startsWith("volume_ratio")) {
					// The input file is parsed again for each ratio line, so every variant starts
					// from the file as it is on disk.
					PhaseInputData phaseInputData = PhaseInputData.read(phaseInput);
					double ratio = Double.parseDouble(line.substring(12).trim());
					UnitCell unitCell = getUnitCell(phaseInputData);
					// cnt counts only the lines that match, so the first ratio always goes to
					// phase_input_ev.dat0 whatever comes before it.
					String fname = "phase_input_ev.dat" + cnt;
					cnt++;
					File outputFile = new File(workdir, fname);
					unitCell.makePhaseInputFile(outputFile, phaseInputData, ratio);
				}
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Returns the first entry marked CSF that the inputSet iteration gives, or null when there is
	 * none; createSharedInput and processOutput depend on it.
	 */
	private File getCSFFile() {
		Iterator<Map.Entry<File, TransferrableFiles>> it = inputSet.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<File, TransferrableFiles> entry = it.next();
			if (entry.getValue().equals(TransferrableFiles.CSF)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Holds either three lattice vectors or the six lattice constants; isLatticeConst says which
	 * set is filled in.
	 */
	class UnitCell {
		boolean isLatticeConst;
		double[] a_vector;
		double[] b_vector;
		double[] c_vector;
		double a;
		double b;
		double c;
		double alpha;
		double beta;
		double gamma;

		UnitCell(double[] a_vector, double[] b_vector, double[] c_vector) {
			isLatticeConst = false;
			this.a_vector = a_vector;
			this.b_vector = b_vector;
			this.c_vector = c_vector;
		}

		UnitCell(double a, double b, double c, double alpha, double beta, double gamma) {
			isLatticeConst = true;
			this.a = a;
			this.b = b;
			this.c = c;
			this.alpha = alpha;
			this.beta = beta;
			this.gamma = gamma;
		}

		/**
		 * Scales only the lengths and leaves the angles alone, writes the whole input to file,
		 * then puts back the original property strings so the shared data object is unchanged.
		 * With a=4.0 and ratio 0.5 the file gets a=2.0, and the vector (4,0,0) becomes "2.0   0.0
		 * 0.0" with three-space separators. The method returns silently when there is no unit_cell
		 * block.
		 */
		private void makePhaseInputFile(File file, PhaseInputData data, double ratio) throws Exception {
			PhaseInputBlock block = data.getBlock("structure/unit_cell");
			if (block == null) {
				return;
			}
			if (isLatticeConst) {
				String a_org = block.getProperty("a");
				String b_org = block.getProperty("b");
				String c_org = block.getProperty("c");
				block.setProperty("a", String.valueOf(a * ratio));
				block.setProperty("b", String.valueOf(b * ratio));
				block.setProperty("c", String.valueOf(c * ratio));
				data.write(file);
				block.setProperty("a", a_org);
				block.setProperty("b", b_org);
				block.setProperty("c", c_org);
			} else {
				String avec_org = block.getProperty("a_vector");
				String bvec_org = block.getProperty("b_vector");
				String cvec_org = block.getProperty("c_vector");
				String value = a_vector[0] * ratio + "   " + a_vector[1] * ratio + "   " + a_vector[2] * ratio;
				block.setProperty("a_vector", value);
				value = b_vector[0] * ratio + "   " + b_vector[1] * ratio + "   " + b_vector[2] * ratio;
				block.setProperty("b_vector", value);
				value = c_vector[0] * ratio + "   " + c_vector[1] * ratio + "   " + c_vector[2] * ratio;
				block.setProperty("c_vector", value);
				data.write(file);
				block.setProperty("a_vector", avec_org);
				block.setProperty("b_vector", bvec_org);
				block.setProperty("c_vector", cvec_org);
			}
		}
	}

	/**
	 * Vectors take precedence: all three must each split on spaces into exactly three numbers.
	 * Otherwise the lengths a, b and c are used, and all of them must be positive; missing angles
	 * stay 0.0. A token that is not a number throws NumberFormatException.
	 */
	private UnitCell getUnitCell(PhaseInputData data) {
		PhaseInputBlock block = data.getBlock("structure/unit_cell");
		if (block == null)
			return null;
		double[] a_vector = null;
		double[] b_vector = null;
		double[] c_vector = null;

		double a = 0.0, b = 0.0, c = 0.0;
		double alpha = 0.0, beta = 0.0, gamma = 0.0;

		// get a vector
		String value = block.getProperty("a_vector");
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, " ");
			// A vector with any other token count (tabs do not separate tokens here) stays null,
			// which sends the method to the length fallback.
			if (st.countTokens() == 3) {
				a_vector = new double[] { Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
						Double.parseDouble(st.nextToken()) };
			}
		}

		// get b vector
		value = block.getProperty("b_vector");
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, " ");
			if (st.countTokens() == 3) {
				b_vector = new double[] { Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
						Double.parseDouble(st.nextToken()) };
			}
		}

		// get c vector
		value = block.getProperty("c_vector");
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, " ");
			if (st.countTokens() == 3) {
				c_vector = new double[] { Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
						Double.parseDouble(st.nextToken()) };
			}
		}

		// if exist vector is it
		if (a_vector != null && b_vector != null && c_vector != null) {
			return new UnitCell(a_vector, b_vector, c_vector);
		}

		value = block.getProperty("a");
		if (value != null) {
			a = Double.parseDouble(value);
		}

		value = block.getProperty("b");
		if (value != null) {
			b = Double.parseDouble(value);
		}

		value = block.getProperty("c");
		if (value != null) {
			c = Double.parseDouble(value);
		}

		value = block.getProperty("alpha");
		if (value != null) {
			alpha = Double.parseDouble(value);
		}

		value = block.getProperty("beta");
		if (value != null) {
			beta = Double.parseDouble(value);
		}

		value = block.getProperty("gamma");
		if (value != null) {
			gamma = Double.parseDouble(value);
		}

		// For example a=5, b=5 and c missing (so 0.0) gives null, and so does a cell that has
		// neither form.
		if ((0 < a) && (0 < b) && (0 < c)) {
			return new UnitCell(a, b, c, alpha, beta, gamma);
		} else {
			return null;
		}
	}

	/**
	 * Builds weekday_month_day_hh:mm:ss_year with English three-letter names from fixed tables and
	 * two-digit padding, so day 5 becomes "05"; values come from the default time zone.
	 */
	private String getDateTimeString() {
		Calendar cal = Calendar.getInstance();
		StringWriter sw = new StringWriter();
		int val = cal.get(Calendar.DAY_OF_WEEK);
		if (val == Calendar.SUNDAY) {
			sw.write("Sun_");
		} else if (val == Calendar.MONDAY) {
			sw.write("Mon_");
		} else if (val == Calendar.TUESDAY) {
			sw.write("Tue_");
		} else if (val == Calendar.WEDNESDAY) {
			sw.write("Wed_");
		} else if (val == Calendar.THURSDAY) {
			sw.write("Thu_");
		} else if (val == Calendar.FRIDAY) {
			sw.write("Fri_");
		} else if (val == Calendar.SATURDAY) {
			sw.write("Sat_");
		}
		val = cal.get(Calendar.MONTH);
		if (val == Calendar.JANUARY) {
			sw.write("Jan_");
		} else if (val == Calendar.FEBRUARY) {
			sw.write("Feb_");
		} else if (val == Calendar.MARCH) {
			sw.write("Mar_");
		} else if (val == Calendar.APRIL) {
			sw.write("Apr_");
		} else if (val == Calendar.MAY) {
			sw.write("May_");
		} else if (val == Calendar.JUNE) {
			sw.write("Jun_");
		} else if (val == Calendar.JULY) {
			sw.write("Jul_");
		} else if (val == Calendar.AUGUST) {
			sw.write("Aug_");
		} else if (val == Calendar.SEPTEMBER) {
			sw.write("Sep_");
		} else if (val == Calendar.OCTOBER) {
			sw.write("Oct_");
		} else if (val == Calendar.NOVEMBER) {
			sw.write("Nov_");
		} else if (val == Calendar.DECEMBER) {
			sw.write("Dec_");
		}
		val = cal.get(Calendar.DATE);
		if (val < 10) {
			sw.write("0" + val + "_");
		} else {
			sw.write(val + "_");
		}
		val = cal.get(Calendar.HOUR_OF_DAY);
		if (val < 10) {
			sw.write("0" + val + ":");
		} else {
			sw.write(val + ":");
		}
		val = cal.get(Calendar.MINUTE);
		if (val < 10) {
			sw.write("0" + val + ":");
		} else {
			sw.write(val + ":");
		}
		val = cal.get(Calendar.SECOND);
		if (val < 10) {
			sw.write("0" + val + "_");
		} else {
			sw.write(val + "_");
		}
		val = cal.get(Calendar.YEAR);
		sw.write("" + val);
		return sw.toString();
	}

	/**
	 * Cell lengths come from the last crystal row. Each of the first natm atoms gets its Cartesian
	 * coordinates, so x, y and z must hold at least natm entries in atom order.
	 */
	private void updateGeometry(final ChemicalSample chemSamp, int natm, double[] x, double[] y, double[] z) {
		message(MessageChannel.DETAILS, "Updating geometry");

		final Atoms atoms = chemSamp.getAtomsTable();
		final Crystals crystals = chemSamp.getCrystalTable();
		final DoubleProperty aLengthProp = (DoubleProperty) crystals.getProperty("a");
		final DoubleProperty bLengthProp = (DoubleProperty) crystals.getProperty("b");
		final DoubleProperty cLengthProp = (DoubleProperty) crystals.getProperty("c");
		final double a = aLengthProp.get(aLengthProp.size() - 1).getAsDouble();
		final double b = bLengthProp.get(bLengthProp.size() - 1).getAsDouble();
		final double c = cLengthProp.get(cLengthProp.size() - 1).getAsDouble();

		final XYZProperty xyzProperty = atoms.getXYZProperty();
		final DoubleProperty fracXProp = (DoubleProperty) atoms.getProperty("fractional_X");
		final DoubleProperty fracYProp = (DoubleProperty) atoms.getProperty("fractional_Y");
		final DoubleProperty fracZProp = (DoubleProperty) atoms.getProperty("fractional_Z");

		for (int i = 0; i < natm; i++) {
			xyzProperty.setXYZ(i, new double[] { x[i], y[i], z[i] });
			// Fractional coordinates divide each component by its cell length (x=2.5, a=5.0 gives
			// 0.5) and are written only when all three lengths are nonzero.
			if (a != 0.0 && b != 0.0 && c != 0.0) {
				fracXProp.set(i, x[i] / a);
				fracYProp.set(i, y[i] / b);
				fracZProp.set(i, z[i] / c);
			}
		}
	}

	@Override
	protected String createInput() throws Exception {
		if (!inputCreated) {
			createSharedInput();
			inputCreated = true;
		}
		// The log descriptor is set again on every call, before the mode decides whether there is
		// anything to run.
		setLogFileDescriptor(new PhaseLogDescriptor(workDir));
		if (compMode == ComputationMode.EV) {
			// Counted only once; names must be longer than the prefix, so the plain working file
			// phase_input_ev.dat is not counted, and dat0, dat1 and dat2 give 3.
			if (evInputCount == 0) {
				for (String name : workDir.list()) {
					if (name.startsWith("phase_input_ev.dat") && name.length() > "phase_input_ev.dat".length()) {
						evInputCount++;
					}
				}
			}
			File evInputCandidate = new File(workDir, "phase_input_ev.dat" + evRunCount++);
			// The post-increment makes evRunCount count candidates tried, so the message shows
			// it 1-based; with three variants the runs report 1 / 3, 2 / 3 and 3 / 3. Once the
			// numbered file is missing the method returns null, which ends the E/V series.
			if (evInputCandidate.exists()) {
				// The previous working input is removed first so the rename does not run into an
				// existing target.
				File evInput = new File(workDir, "phase_input_ev.dat");
				evInput.delete();
				evInputCandidate.renameTo(evInput);
				String msg = String.format("\nExecuting phase e/v calculation: %d / %d.", evRunCount, evInputCount);
				message(MessageChannel.DETAILS, msg);
				message(MessageChannel.TASK_STATUS, msg);
				return evInputCandidate.getName();
			}
		} else if (compMode != null && getExecutionCounter() == 0) {
			String msg = "Executing phase " + compMode.name() + " calculation";
			message(MessageChannel.DETAILS, "\n" + msg);
			message(MessageChannel.TASK_STATUS, msg);
			return "phase_input_" + compMode.name().toLowerCase() + ".dat";
		}
		// Also reached when settings were broken and compMode is still null.
		return null;
	}

	/**
	 * Searches the directory that holds the CSF file. When several phase*xml or input files are
	 * present, the last one in listing order wins, and Ekcal.set is skipped on purpose.
	 */
	private void createSharedInput() throws Exception {
		File csfFile = getCSFFile();
		if (csfFile == null)
			throw new IOException("ChemicalSampleFile does not exist.");
		File workdir = csfFile.getParentFile();
		File[] files = workdir.listFiles();
		File phaseInput = null;
		File phaseSetFile = null;
		File vrfile = null;

		caltype = "";
		for (int i = 0; i < files.length; i++) {
			String fname = files[i].getName().toLowerCase();
			if (fname.startsWith("phaseev") && fname.endsWith("xml")) {
				caltype = "ev";
			}
			if (fname.startsWith("phasescf") && fname.endsWith("xml")) {
				caltype = "scf";
			} else if (fname.startsWith("phasedos") && fname.endsWith("xml")) {
				caltype = "dos";
			} else if (fname.startsWith("phaseband") && fname.endsWith("xml")) {
				caltype = "band";
			} else if (files[i].getName().equalsIgnoreCase("Phase.set")) {
				phaseSetFile = files[i];
			} else if (files[i].getName().equalsIgnoreCase("Ekcal.set")) {
				continue;
			} else if (files[i].getName().equalsIgnoreCase("phase_input_ev.dat")) {
				phaseInput = files[i];
			} else if (files[i].getName().equalsIgnoreCase("phase_input_scf.dat")) {
				phaseInput = files[i];
			} else if (files[i].getName().equalsIgnoreCase("phase_input_dos.dat")) {
				phaseInput = files[i];
			} else if (files[i].getName().equalsIgnoreCase("phase_input_band.dat")) {
				phaseInput = files[i];
			} else if (files[i].getName().equalsIgnoreCase("volumeratio_ev.dat")) {
				vrfile = files[i];
			}
		}
		if (phaseInput == null) {
			throw new IOException("PHASE input file for " + caltype
					+ " calculation does not exists. Please open the Settings Dialog and edit settings.");
		}
		// Only E/V needs the volume-ratio variants; their ratios are read from volumeratio_ev.dat.
		if (caltype.equals("ev")) {
			if (phaseSetFile == null) {
				throw new IOException("PHASE setting file for " + caltype
						+ " calculation does not exists. Please check for 'Phase.set' file.");
			}
			if (vrfile == null) {
				throw new IOException("Volume ratio file for " + caltype
						+ " calculation does not exist. Please check for 'volumeratio_ev.dat' file.");
			}
			prepareForEVCalculation(phaseInput, vrfile);
		}
		// Runs after the E/V variants are written; it sets runEkcal and compMode, on which
		// createInput and buildCommandLine depend.
		processSettings();
	}

	@Override
	protected List<String> buildCommandLine(final String inputFileName, final Map<String, String> environmentalVariables)
			throws Exception {
		// A pending termination request, like a missing MPI below, gives a null command so that no
		// process is started.
		if (terminateRequest != null)
			return null;
		// PHASE_BIN names a directory that takes the place of the plugin directory; a separator is
		// added when missing, so "bin" becomes "bin/phase" on Unix-like systems or "bin\phase.exe"
		// on Windows.
		String executable = System.getenv("PHASE_BIN");
		if (executable == null) {
			executable = myDirectory.getAbsolutePath();
		}
		if (!executable.endsWith(File.separator)) {
			executable = executable + File.separator;
		}
		executable += runEkcal ? "ekcal" : "phase";
		if (Util.isWindowsPlatform()) {
			executable += ".exe";
		}
		// we just run the engine without parameters
		ArrayList<String> command = new ArrayList<String>();
		// With four requested processes the command is [mpiexec path, "-np", "4", executable];
		// with one or fewer the executable runs alone.
		int np = getNumberOfRequestedProcesses();
		if (np > 1) { // invoke mpiexec
			String mpiexecPath = SCIGRESSPreferences.getMpiExecPath();
			if (mpiexecPath != null) {
				command.add(mpiexecPath);
				command.add("-np");
				command.add(String.valueOf(np));
				command.add(executable);
			} else {
				message(MessageChannel.DETAILS, "Could not locate MPI, have you installed it?");
				setFailReason("blank");
				command = null;
			}
		} else {
			command.add(executable);
		}
		return command;
	}

	@Override
	protected void processPartialResult(final String inputMolName, final int exitValue) throws IOException {
		// For E/V, each run's input and intermediate files are deleted so the next variant does
		// not find them, while nfefn_ev.dat is added to ev_plots.dat, which therefore grows by one
		// run each time.
		if (compMode == ComputationMode.EV) {
			new File(workDir, "phase_input_ev.dat").delete();
			new File(workDir, "continue_ev.dat").delete();
			new File(workDir, "continue_bin_ev.dat").delete();
			new File(workDir, "zaj_ev.dat").delete();
			new File(workDir, "nfchgt.dat").delete();
			File nfefn = new File(workDir, "nfefn_ev.dat");
			if (nfefn.exists()) {
				Util.appendFile(nfefn, new File(workDir, "ev_plots.dat"));
				nfefn.delete();
			}
			new File(workDir, "nfdynm_ev.dat").delete();
			new File(workDir, "nfchgt_ev.dat").delete();

			File currentOutput = new File(workDir, "output000");
			if (currentOutput.exists()) {
				File combinedOutput = new File(workDir, "output_ev");
				FileWriter writer = new FileWriter(combinedOutput, true);
				try {
					// evRunCount has already been advanced by createInput, so the first run gets
					// the header "# output000_1".
					writer.write(String.format("# output000_%d\n", evRunCount));
				} finally {
					writer.close();
				}
				Util.appendFile(currentOutput, combinedOutput);
				currentOutput.delete();
			}
		} else {
			// output000 to output009 are renamed to output###_<mode>, each time searching upward
			// for the lowest free index; targetI keeps its value across files. With none present,
			// output000 and output001 under SCF become output000_scf and output001_scf, and if
			// output000_scf already exists, output000 becomes output001_scf.
			int targetI = 0;
			for (int i = 0; i < 10; ++i) {
				String outputName = String.format("output%03d", i);
				File outputFile = new File(workDir, outputName);
				if (outputFile.exists()) {
					String targetName;
					for (targetName = String.format("output%03d_%s", targetI, compMode.name()
							.toLowerCase()); new File(workDir, targetName).exists(); targetName = String.format(
							"output%03d_%s", ++targetI, compMode.name().toLowerCase())){
						;}
					outputFile.renameTo(new File(workDir, targetName));
				}
			}
		}
		//check if we have some new result files with .data extension and rename them
		for (String fileName : workDir.list()) {
			if (fileName.endsWith(".data") && !fileName.equals("file_names.data")) {
				String targetName = fileName.substring(0, fileName.length() - 1);
				File targetFile = new File(workDir, targetName);
				if(targetFile.exists())
					targetFile.delete();
				new File(workDir, fileName).renameTo(targetFile);
			}
		}
	}

	@Override
	protected HashMap<File, TransferrableFiles> processOutput(final int exitValue) throws Exception {
		// Every collected file is marked CUSTOM: names ending in .dat or .cub, or starting with
		// "output".
		final HashMap<File, TransferrableFiles> outputFiles = new HashMap<File, TransferrableFiles>();
		for (final File file : workDir.listFiles()) {
			if (file.getName().endsWith(".dat")) {
				outputFiles.put(file, TransferrableFiles.CUSTOM);
			} else if (file.getName().startsWith("output")) {
				outputFiles.put(file, TransferrableFiles.CUSTOM);
			} else if (file.getName().endsWith(".cub")) {
				outputFiles.put(file, TransferrableFiles.CUSTOM);
			}
		}
		Iterator<Map.Entry<File, TransferrableFiles>> it = outputFiles.entrySet().iterator();
		File csfFile = null;
		File outputFile = null;
		File phaseInputFile = null;
		File nfdynm_scfFile = null;
		PhaseInputReader pir = null;
		double[] x = null;
		double[] y = null;
		double[] z = null;
		int natm = 0;
		while (it.hasNext()) {
			Map.Entry<File, TransferrableFiles> entry = it.next();
			File file = entry.getKey();
			log.debug("Processing file " + file.getName());
			if (entry.getValue().equals(TransferrableFiles.CSF)) {
				csfFile = file;
			}
			// Only whether some output file exists matters later; which one is kept depends on map
			// order.
			if (file.getName().startsWith("output"))
				outputFile = file;
			if (file.getName().equals("phase_input_scf.dat"))
				phaseInputFile = file;
			if (file.getName().equals("nfdynm_scf.dat"))
				nfdynm_scfFile = file;
			if (phaseInputFile != null) {
				log.debug("Read Phase input file");
				pir = new PhaseInputReader(phaseInputFile);
				pir.readPhaseInputFile();
			}
			// The condition is checked again for every later entry, so the geometry is read once
			// both files have been seen, whatever order the map gives them in, but only when the
			// input asks for optimization or MD.
			if (nfdynm_scfFile != null && phaseInputFile != null && (pir.isGeometryOptimizationPerformed() || pir.isMDCalculationPerformed())) {
				log.debug("Read Nfdynm_scf");
				PhaseNfdynmScfReader nfdynmReader = new PhaseNfdynmScfReader(nfdynm_scfFile);
				nfdynmReader.readNfdynm_scf();
				natm = nfdynmReader.getNatm();
				x = nfdynmReader.getX();
				y = nfdynmReader.getY();
				z = nfdynmReader.getZ();
			}
		}
		// When no CSF entry was collected, the input CSF is added so the updated sample is
		// returned with the results.
		if (csfFile == null) {
			csfFile = getCSFFile();
			outputFiles.put(csfFile, TransferrableFiles.CSF);
		}
		BufferedReader reader = null;
		try {
			// The sample is opened, given a history entry and saved only when some output* file
			// exists; otherwise the file map is returned without touching the CSF.
			if (outputFile != null) {
				log.debug("Read input csf");
				ChemicalSample chemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
				log.debug("Update computation history");
				updateComputationHistory(chemSamp);
				if (pir != null && (pir.isGeometryOptimizationPerformed() || pir.isMDCalculationPerformed())) {
					log.debug("Update geometry");
					updateGeometry(chemSamp, natm, x, y, z);
				}
				log.debug("Save csf");
				MoleculeIO.save(chemSamp);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}
		return outputFiles;
	}

	private void processSettings() throws IOException {
		// Ekcal.set takes precedence over Phase.set when both exist.
		File ekcalSettingsFile = new File(workDir, "Ekcal.set");
		runEkcal = ekcalSettingsFile.exists();
		File settingsFile = runEkcal ? ekcalSettingsFile : new File(workDir, "Phase.set");
		Map<String, String> settings = SettingsTool.readSettings(settingsFile);
		String modeCode = settings.get(MODE_KEY);
		if (modeCode == null) {
			message(MessageChannel.DETAILS, "Broken settings, missing '" + MODE_KEY + "'");
			setFailReason("blank");
			return;
		}
		// An unknown code stores null in compMode, so after a failed parse createInput returns
		// null.
		compMode = ComputationMode.getMode(modeCode);
		if (compMode == null) {
			message(MessageChannel.DETAILS, "Broken settings, illegal " + MODE_KEY + ": " + modeCode);
			setFailReason("blank");
			return;
		}
		// The raw code as written is used, so "scf" activates file_names_scf; if that file is
		// missing, renameTo simply returns false.
		File fileNamesSource = new File(workDir, "file_names_" + modeCode);
		File fileNamesTarget = new File(workDir, "file_names.data");
		fileNamesSource.renameTo(fileNamesTarget);
		// Lists each work file as "name,seconds-within-day", taken as milliseconds/1000 modulo
		// 86400, so 90061000 ms gives 3661. The PrintWriter creates the file before the listing,
		// so it lists itself too.
		File inputFilesInfo = new File(workDir, ".input_files_info");
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(inputFilesInfo);
			for (File workFile : workDir.listFiles()) {
				long date = workFile.lastModified() / 1000;
				date %= 86400;
				pw.print(workFile.getName() + ",");
				pw.println(date);
			}
		} finally {
			if (pw != null)
				pw.close();
		}
	}

}
