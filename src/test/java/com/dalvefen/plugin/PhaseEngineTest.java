/*
 * Runs PhaseEngine with the programs in BIN inside a temporary job folder, and checks the modes
 * that the settings files pick. folder() first lays out the Si input, the per-mode input and the
 * file_names list. Each test then either drives a whole job through EHTEngineTest.run, or calls
 * createInput and buildCommandLine on an engine set up by engine(). After a job, the last event
 * holds the started/finished or started/failed sequence, and the event before it holds the output
 * files or the failure reason. The ev cases check that each volume_ratio line gets its own input
 * and run, and that the logs and energies of all runs are gathered.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.plugin.phase.PhaseEngine;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.workspace.phase.io.PhaseInputBlock;
import com.scigress.workspace.phase.io.PhaseInputData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhaseEngineTest {

	/**
	 * Made absolute so that it does not depend on the process working directory when it is passed
	 * as the plugin directory.
	 */
	private static final File BIN = new File("stubs/bin").getAbsoluteFile();
	/**
	 * Cell volume that the program logs for the unscaled cell. The ev test multiplies it by each
	 * ratio cubed (0.9³ = 0.729, 1.05³ = 1.157625), because volume_ratio scales every lattice
	 * length.
	 */
	private static final double V0 = 2 * Math.pow(5.13, 3);

	@TempDir
	Path dir;

	/** The job folder the PHASE settings leave for a mode, with the Si input, plus files given as name, text. */
	private void folder(String mode, String... files) throws Exception {
		Files.copy(Path.of("src/test/resources/si.csf"), dir.resolve("si.csf"));
		Files.copy(Path.of("src/test/resources/phase_input.dat"), dir.resolve("phase_input_" + mode + ".dat"));
		Files.writeString(dir.resolve("phase" + mode + ".xml"), "");
		// The ev list names its energy and dynamics files with .dat, and every other mode uses
		// .data.
		String ext = mode.equals("ev") ? ".dat'\n" : ".data'\n";
		Files.writeString(dir.resolve("file_names_" + mode), "&fnames\n F_INP = './phase_input_" + mode + ".dat'\n"
				+ " F_ENF = './nfefn_" + mode + ext + " F_DYNM = './nfdynm_" + mode + ext + "&end\n");
		// The extra arguments alternate name, text. An odd count would throw
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(dir.resolve(files[i]), files[i + 1]);
		}
	}

	/**
	 * Sets an engine up as a job would before createInput: plugin directory, the temporary folder
	 * as work directory, and si.csf registered as CSF input. Used where engine methods are called
	 * directly rather than through EHTEngineTest.run.
	 */
	private PhaseEngine engine() {
		PhaseEngine engine = new PhaseEngine();
		engine.setPluginDirectory(BIN);
		engine.setWorkDirectory(dir.toFile());
		engine.addInputFile("si.csf", TransferrableFiles.CSF);
		return engine;
	}

	private static boolean logged(List<PluginEventInfo> events, String text) {
		// String.valueOf turns an event without a StatusLog into "null", so such events just fail
		// the match instead of throwing.
		return events.stream().anyMatch(e -> String.valueOf(e.get("StatusLog")).contains(text));
	}

	@Test
	void scfRunPutsTheFinalAtomsIntoTheSample() throws Exception {
		// A plain scf job, where Phase.set alone selects the mode.
		folder("scf", "Phase.set", "computation_mode scf\n");
		List<PluginEventInfo> events = EHTEngineTest.run(new PhaseEngine(), BIN, dir.toFile(), "si.csf", "CSF");
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		// The map keys are absolute Files in the job folder and the values are their transfer
		// types, so lookups must resolve against dir.
		Map<?, ?> outputs = (HashMap<?, ?>) events.get(events.size() - 2).get("Output files");
		for (String name : List.of("si.csf", "output000_scf", "nfefn_scf.dat", "nfdynm_scf.dat")) {
			assertEquals(name.endsWith("csf") ? TransferrableFiles.CSF : TransferrableFiles.CUSTOM, outputs.get(dir.resolve(name).toFile()));
		}
		// The total energy line of the final iteration is relayed from the program output to the
		// status log.
		assertTrue(logged(events, " TOTAL ENERGY FOR     5 -TH ITER=      -7.7999899996"));
		ChemicalSample cs = MoleculeIO.createChemicalSample(dir.resolve("si.csf").toString());
		// Expected Cartesian coordinate of atom 1 after the run. The fractional_Z check divides
		// the same value by 5.43, so both the coordinates and the fractional property of the
		// sample must be rewritten.
		double x = -0.125 * 2 * 5.13 * 0.529177210903;
		assertArrayEquals(new double[] {x, x, x}, cs.getAtomsTable().getXYZProperty().getXYZ(1), 1e-6);
		assertEquals(x / 5.43, ((DoubleProperty) cs.getAtomsTable().getProperty("fractional_Z")).get(1).getAsDouble(), 1e-6);
		// The run is recorded in calculation_history under PHASE_SCF.
		assertEquals("PHASE_SCF", cs.getSamplePart("calculation_history").getProperty("calc_comment").getValue(0));
	}

	@Test
	void evRunsOncePerRatioAndGathersEnergiesAndLogs() throws Exception {
		// Two ratios mean two runs, and the log counts them as i / 2.
		folder("ev", "Phase.set", "computation_mode ev\n", "volumeratio_ev.dat", "volume_ratio 0.9\nvolume_ratio 1.05\n");
		List<PluginEventInfo> events = EHTEngineTest.run(new PhaseEngine(), BIN, dir.toFile(), "si.csf", "CSF");
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		assertTrue(logged(events, "Executing phase e/v calculation: 2 / 2."));
		// output_ev joins each run's output000 under a "# output000_N" header, with N counting
		// from 1.
		String log = Files.readString(dir.resolve("output_ev"));
		assertTrue(log.startsWith("# output000_1\nprogram start"), log);
		// Run 1 with ratio 0.9 logs V0 × 0.729, and run 2 with ratio 1.05 logs V0 × 1.157625.
		assertTrue(log.contains(String.format("volume %.3f bohr^3\n", V0 * 0.729)), log);
		assertTrue(log.contains(String.format("# output000_2\nprogram start (phase stand-in): 2 atoms, cell volume %.3f", V0 * 1.157625)), log);
		// For each run, in run order, ev_plots.dat keeps the column header and the last energy row
		// of that run.
		List<String> energies = Files.readAllLines(dir.resolve("ev_plots.dat"));
		assertEquals(List.of(" iter_ion, iter_total, etotal, forcmx", "        1        5       -7.7799950636    0.000000",
				" iter_ion, iter_total, etotal, forcmx", "        1        5       -7.7949870456    0.000000"), energies);
		assertFalse(Files.exists(dir.resolve("phase_input_ev.dat")));
	}

	@Test
	void evVariantsScaleLatticeLengthsButNotAngles() throws Exception {
		// The ratio keys are matched despite mixed case and leading blanks. The lengths line of
		// the input ends in a "// bohr" comment.
		folder("ev", "Phase.set", "computation_mode ev\n", "volumeratio_ev.dat", "volume_ratio 1.1\n  Volume_Ratio 0.5\n",
				"phase_input_ev.dat", "structure{ unit_cell{\n a = 4, b = 5, c = 6  // bohr\n alpha = 90, beta = 90, gamma = 120 } }\n");
		// createInput reports the first per-ratio input, which has the suffix 0.
		assertEquals("phase_input_ev.dat0", ((EngineWrapper) engine()).createInput());
		// The base input ends up with the first ratio applied: a, b and c times 1.1 give 4.4, 5.5
		// and 6.6, while gamma stays at 120.
		PhaseInputBlock cell = PhaseInputData.read(dir.resolve("phase_input_ev.dat").toFile()).getBlock("structure/unit_cell");
		for (String[] expected : new String[][] {{"a", "4.4"}, {"b", "5.5"}, {"c", "6.6"}, {"gamma", "120"}}) {
			assertEquals(Double.parseDouble(expected[1]), Double.parseDouble(cell.getProperty(expected[0])), 1e-9);
		}
		// The second ratio is in the file with suffix 1: a = 4 × 0.5, written as "2.0".
		assertEquals("2.0", PhaseInputData.read(dir.resolve("phase_input_ev.dat1").toFile()).getBlock("structure/unit_cell").getProperty("a"));
	}

	@Test
	void ekcalSettingsChooseTheProgramAndABadModeOrNoInputFails() throws Exception {
		// The band mode in Ekcal.set wins over the scf mode in Phase.set. Its "#" line is a
		// comment, and "=" may separate key and value.
		folder("band", "Phase.set", "computation_mode scf\n", "Ekcal.set", "# band structure\ncomputation_mode = band\n");
		EngineWrapper engine = engine();
		assertEquals("phase_input_band.dat", engine.createInput());
		// Band mode runs the ekcal program with no arguments, and createInput writes
		// file_names.data for it.
		assertEquals(List.of(new File(BIN, "ekcal").getPath()), engine.buildCommandLine("phase_input_band.dat", new HashMap<String, String>()));
		assertTrue(Files.exists(dir.resolve("file_names.data")));

		// A mode that Ekcal.set cannot take fails the job with a readable log line and a reason
		// that carries no exception text.
		Files.writeString(dir.resolve("Ekcal.set"), "computation_mode relax\n");
		List<PluginEventInfo> events = EHTEngineTest.run(new PhaseEngine(), BIN, dir.toFile(), "si.csf", "CSF");
		assertEquals(List.of("started", "failed"), events.get(events.size() - 1).get("Events"));
		assertTrue(logged(events, "Broken settings, illegal computation_mode: relax"));
		assertFalse(String.valueOf(events.get(events.size() - 2).get("Reason")).contains("Exception"));

		// Once the band input is deleted, the failure reason says that the input for the band
		// calculation does not exist.
		Files.delete(dir.resolve("phase_input_band.dat"));
		events = EHTEngineTest.run(new PhaseEngine(), BIN, dir.toFile(), "si.csf", "CSF");
		assertTrue(String.valueOf(events.get(events.size() - 2).get("Reason")).contains("PHASE input file for band calculation does not exists"));
	}

	@Test
	void evRunWithoutTheVolumeRatioFileFailsNamingIt() throws Exception {
		// An ev job with no volumeratio_ev.dat fails, and the reason names the file to check.
		folder("ev", "Phase.set", "computation_mode ev\n");
		List<PluginEventInfo> events = EHTEngineTest.run(new PhaseEngine(), BIN, dir.toFile(), "si.csf", "CSF");
		assertEquals(List.of("started", "failed"), events.get(events.size() - 1).get("Events"));
		assertTrue(String.valueOf(events.get(events.size() - 2).get("Reason")).contains("Please check for 'volumeratio_ev.dat' file."));
	}
}
