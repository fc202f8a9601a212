/*
 * These tests run QuantumESPRESSOEngine jobs with the programs under stubs/bin, which a JVM-wide
 * property selects for the whole class. Each job folder is built from the si.csf sample and the
 * si.scf.in template. The job runs through EHTEngineTest.run, and the test checks the last two
 * events it returns. The band tests chain an SCF job into a BAND job folder, and the relax tests
 * add a serialized atom order. The stop test terminates the job from a second thread.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine.MessageChannel;
import com.dalvefen.iplugin.IComputeEngine.TerminateMethod;
import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;
import com.dalvefen.iplugin.PluginEventInfo;
import com.scigress.KnownProcedures.QECalcType;
import com.scigress.chemicalsample.QEAtomicData;
import com.scigress.chemicalsample.QEMultiSettings;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.bz.BrillouinZonePath;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the Quantum ESPRESSO stand-in programs of stubs/bin on two silicon atoms. */
class QuantumESPRESSOEngineTest {

	/**
	 * JUnit gives each test its own empty folder, so the fixed names that run copies and writes
	 * never clash between tests.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void programs() {
		// A system property is shared by the whole JVM, so it is set once before all tests and
		// cleared after them.
		System.setProperty("QuantumESPRESSOBinPath", new File("stubs/bin").getAbsolutePath());
	}

	@AfterAll
	static void noPrograms() {
		System.clearProperty("QuantumESPRESSOBinPath");
	}

	private List<PluginEventInfo> run(Path folder, String stepID, String... inputs) throws Exception {
		// Makes a new engine for each job; only the stop test keeps its own engine so another
		// thread can call sendTerminate on it.
		return run(folder, new QuantumESPRESSOEngine(), stepID, inputs);
	}

	/** Copies si.csf, writes the inputs (name, text; a text starting with ' replaces 'scf' in si.scf.in), runs the job. */
	private List<PluginEventInfo> run(Path folder, QuantumESPRESSOEngine engine, String stepID, String... inputs) throws Exception {
		Files.createDirectories(folder);
		Files.copy(Path.of("src/test/resources/qe/si.csf"), folder.resolve("si.csf"));
		String scf = Files.readString(Path.of("src/test/resources/qe/si.scf.in"));
		// Inputs come as name and text pairs, so an odd count fails at inputs[i + 1]. For example,
		// ("si.md.in", "'md', nstep = 100000000") writes the SCF template with 'scf' replaced by
		// that text.
		for (int i = 0; i < inputs.length; i += 2) {
			Files.writeString(folder.resolve(inputs[i]), inputs[i + 1].startsWith("'") ? scf.replace("'scf'", inputs[i + 1]) : inputs[i + 1]);
		}
		// detection answers false under the refusing licence, client or server; the job runs behind the check
		assertFalse(engine.isLicensed(false));
		assertFalse(engine.isLicensed(true));
		// The step ID is set before the run and picks the calculation, such as QE_SCF, QE_BAND or
		// QE_MD.
		engine.setStepID(stepID);
		return EHTEngineTest.run(engine, folder.toFile(), folder.toFile(), "si.csf", "CSF");
	}

	private static Object end(List<PluginEventInfo> events, String key) {
		// The event list is read from the last event and every other key from the one before it:
		// with 5 events, "Events" is read at index 4 and "Output files" or "Reason" at index 3.
		return events.get(events.size() - (key.equals("Events") ? 1 : 2)).get(key);
	}

	private static void serialize(Path file, Object object) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
			out.writeObject(object);
		}
	}

	@Test
	void scfReturnsItsSaveFolderZipped() throws Exception {
		List<PluginEventInfo> events = run(dir, "QE_SCF", "si.scf.in", "'scf'");
		assertEquals(List.of("started", "finished"), end(events, "Events"));
		assertEquals(Map.of(dir.resolve("si.scf.out").toFile(), TransferrableFiles.CUSTOM, dir.resolve("folder1.zip").toFile(),
				TransferrableFiles.CUSTOM), end(events, "Output files"));
		try (ZipFile zip = new ZipFile(dir.resolve("folder1.zip").toFile())) {
			assertTrue(zip.getEntry("si.save/data-file-schema.xml") != null);
		}
	}

	/** The SCF job's zipped folder and output go into the folder of a BAND job of two steps, pw.x and bands.x. */
	private List<PluginEventInfo> band(String... bandsInput) throws Exception {
		// The SCF job runs in its own subfolder, so that only its zip and output file are copied
		// into the band folder.
		run(dir.resolve("scf"), "QE_SCF", "si.scf.in", "'scf'");
		Path band = Files.createDirectories(dir.resolve("band"));
		for (String name : new String[] {"folder1.zip", "si.scf.out"}) {
			Files.copy(dir.resolve("scf").resolve(name), band.resolve(name));
		}
		QEMultiSettings settings = new QEMultiSettings();
		// The k-path settings are serialized as si.qeset beside the inputs for the engine to read.
		settings.setSettings(QECalcType.BAND, new QEMultiSettings.Settings(new QEMultiSettings.KPath(new BrillouinZonePath("L", "gG", "X")), null));
		serialize(band.resolve("si.qeset"), settings);
		// Swaps the automatic 4 4 4 grid for a tpiba_b path of three points, weighted 10, 12 and
		// 1.
		Files.writeString(band.resolve("si.bands.in"), Files.readString(Path.of("src/test/resources/qe/si.scf.in")).replace("'scf'", "'bands'")
				.replace("automatic\n4 4 4 0 0 0", "tpiba_b\n3\n0.5 0.5 0.5 10\n0 0 0 12\n1 0 0 1"));
		// An empty bandsInput writes no bands.x input, which the missing-step test relies on.
		return run(band, "QE_BAND", bandsInput);
	}

	@Test
	void bandRunsBothStepsAndLabelsThePlotWithThePointsAndTheFermiEnergy() throws Exception {
		List<PluginEventInfo> events = band("si.bandsx.in", "&BANDS prefix='si', outdir='./', filband='si.band' /");
		assertEquals(List.of("started", "finished"), end(events, "Events"));
		// Each of the two steps reports one task-name message starting with "Running".
		assertEquals(2, events.stream().filter(e -> e.get("Channel") == MessageChannel.TASK_NAME && ((String) e.get("StatusLog")).startsWith("Running")).count());
		Path band = dir.resolve("band");
		assertEquals(TransferrableFiles.CUSTOM, ((Map<?, ?>) end(events, "Output files")).get(band.resolve("si.band.gnu").toFile()));
		List<String> plot = Files.readAllLines(band.resolve("si.band.gnu"));
		// Distances add up along the path: L (0.5,0.5,0.5) to gG (0,0,0) is √0.75 ≈ 0.866, and gG
		// to X (1,0,0) adds 1, giving 1.866.
		assertEquals(List.of("L 0.000000", "gG 0.866000", "X 1.866000", "Fermi energy 4.946900 ev", "    0.0000     7.6520"), plot.subList(0, 5));
	}

	@Test
	void aMissingStepInputFailsTheJobBeforeThatStep() throws Exception {
		List<PluginEventInfo> events = band();
		assertEquals(List.of("started", "failed"), end(events, "Events"));
		assertTrue(events.stream().anyMatch(e -> String.valueOf(e.get("StatusLog")).startsWith("Cannot locate an expected input file")));
		// The pw.x step ran and left si.bands.out, but the job failed before bands.x could write
		// si.band.out.
		assertTrue(Files.exists(dir.resolve("band/si.bands.out")));
		assertFalse(Files.exists(dir.resolve("band/si.band.out")));
	}

	/** A vc-relax job whose pw.x input lists the sample's atoms the other way round. */
	private List<PluginEventInfo> relax(String calculation) throws Exception {
		// The order {1, 0} maps the pw.x atoms back to the sample's atoms in reverse.
		serialize(dir.resolve("si.atdat"), new QEAtomicData(new int[] {1, 0}, new String[] {"Si", "Si"}));
		return run(dir, "QE_VC_RELAX", "si.vc-relax.in", calculation);
	}

	@Test
	void relaxationWritesTheRelaxedAtomsIntoTheSampleInItsOrder() throws Exception {
		List<PluginEventInfo> events = relax("'vc-relax'");
		assertEquals(List.of("started", "finished"), end(events, "Events"));
		assertEquals(TransferrableFiles.CSF, ((Map<?, ?>) end(events, "Output files")).get(dir.resolve("si.csf").toFile()));
		XYZProperty xyz = MoleculeIO.createChemicalSample(dir.resolve("si.csf").toString()).getAtomsTable().getXYZProperty();
		// The x separation of the two atoms must be 2^(7/6) ≈ 2.245, within 0.01.
		assertEquals(Math.pow(2, 7 / 6.0), xyz.getXYZ(0)[0] - xyz.getXYZ(1)[0], 0.01);
	}

	@Test
	void anUnfinishedRelaxationStillUpdatesTheSample() throws Exception {
		List<PluginEventInfo> events = relax("'vc-relax', nstep = 2");
		assertEquals(List.of("started", "finished"), end(events, "Events"));
		assertTrue(events.stream().anyMatch(e -> "Updating CSF with a PARTIALLY relaxed structure.".equals(e.get("StatusLog"))));
		double x = MoleculeIO.createChemicalSample(dir.resolve("si.csf").toString()).getAtomsTable().getXYZProperty().getXYZ(0)[0];
		// Two steps are too few to converge, so the first atom's x ends between 2.3 and 2.8.
		assertTrue(x < 2.8 && x > 2.3);
	}

	@Test
	@Timeout(60)
	void stopEndsTheRunAndDropsTheExitFile() throws Exception {
		QuantumESPRESSOEngine engine = new QuantumESPRESSOEngine();
		Path out = dir.resolve("si.md.out");
		// Sends STOP only once si.md.out has content, so the program is already running. The
		// 60-second timeout ends the test if that never happens.
		new Thread(() -> {
			try {
				while (!Files.exists(out) || Files.size(out) == 0) {
					Thread.sleep(10);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			engine.sendTerminate(TerminateMethod.STOP);
		}).start();
		// An nstep this large keeps the run going until it is stopped.
		List<PluginEventInfo> events = run(dir, engine, "QE_MD", "si.md.in", "'md', nstep = 100000000");
		assertEquals(List.of("started", "failed"), end(events, "Events"));
		assertEquals("Stopped by user", end(events, "Reason"));
		assertTrue(Files.exists(dir.resolve("si.EXIT")));
		// After the stop, the si.EXIT file stays in the folder and no si.map file is produced.
		assertFalse(Files.exists(dir.resolve("si.map")));
	}
}
