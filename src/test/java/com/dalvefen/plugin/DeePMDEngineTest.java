/*
 * Checks DeePMDEngine's conda mode from start to finish. train writes a DeePMD training config
 * into a temporary folder, forces the engine's private static mode field to CONDA by reflection,
 * sets the conda system properties and runs the engine through EHTEngineTest.run. The cases cover
 * a refused licence that runs no probe, the rewritten data paths and output map, two runs per job,
 * and a stop that ends only the shell's first child. The mode and the properties are JVM-wide, so
 * clear resets them after each test.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.iplugin.IComputeEngine.MessageChannel;
import com.dalvefen.iplugin.IComputeEngine.TerminateMethod;
import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;
import com.dalvefen.iplugin.PluginEventInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the conda mode with the stand-in conda and dp of stubs/bin, put on the shell's PATH by the conda eval setting. */
class DeePMDEngineTest {

	@TempDir
	Path dir;

	@AfterEach
	void clear() throws Exception {
		// System properties outlive a test, so a leftover DeePMDDockerImageName or conda eval
		// would change what isLicensed and train see in the next test.
		System.clearProperty("DeePMDCondaEnvironment");
		System.clearProperty("DeePMDCondaEval");
		System.clearProperty("DeePMDDockerImageName");
		// mode is static, hence the null receiver; resetting it keeps the null check in the
		// licence test from depending on test order.
		mode().set(null, null);
	}

	/** The mode only a licensed isLicensed sets. */
	private static Field mode() throws Exception {
		// The field is looked up by name at run time, so renaming it in DeePMDEngine fails these
		// tests with NoSuchFieldException rather than at compile time.
		Field mode = DeePMDEngine.class.getDeclaredField("mode");
		mode.setAccessible(true);
		return mode;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private List<PluginEventInfo> train(DeePMDEngine engine, String eval) throws Exception {
		Files.createDirectories(dir.resolve("training"));
		Files.createDirectories(dir.resolve("validation"));
		// The training test expects these absolute systems paths to become the names of the
		// training and validation folders made above. It also expects five lcurve rows after the
		// header, one for each display step 0, 50, 100, 150 and 200, since numb_steps is 200 and
		// disp_freq is 50.
		Files.writeString(dir.resolve("training_config.json"), "{\"learning_rate\": {\"decay_steps\": 50, \"start_lr\": 0.001, \"stop_lr\": 1e-8},"
				+ " \"training\": {\"training_data\": {\"systems\": [\"/home/u/data_0\"]}, \"validation_data\": {\"systems\": \"/home/u/data_3\"},"
				+ " \"numb_steps\": 200, \"disp_freq\": 50}}");
		// The raw Class lets Enum.valueOf use the field's own enum type without naming it; if
		// there is no CONSTANT named CONDA, it throws IllegalArgumentException.
		mode().set(null, Enum.valueOf((Class) mode().getType(), "CONDA"));
		System.setProperty("DeePMDCondaEnvironment", "deepmd");
		// The eval text goes in front of the export, so callers pass either an empty string or
		// commands that end in a separator, like the sleep in the stop test. The path is made
		// absolute against the JVM's working folder, so it stays valid whatever folder the shell
		// runs in.
		System.setProperty("DeePMDCondaEval", eval + "export PATH=" + new File("stubs/bin").getAbsolutePath() + ":$PATH");
		// The temporary folder serves as both the plugin folder and the work folder.
		return EHTEngineTest.run(engine, dir.toFile(), dir.toFile());
	}

	/**
	 * With back 1 this reads the Events entry that run appends last; with back 2 it reads the info
	 * fired just before it.
	 */
	private static Object last(List<PluginEventInfo> events, int back, String key) {
		return events.get(events.size() - back).get(key);
	}

	@Test
	void detectionProbesNothingUnderTheRefusingLicence() throws Exception {
		System.setProperty("DeePMDCondaEnvironment", "deepmd");
		// The eval only touches a file, so if that file is absent at the end, no probe ran.
		System.setProperty("DeePMDCondaEval", "touch " + dir.resolve("probed"));
		assertFalse(new DeePMDEngine().isLicensed(false));
		System.setProperty("DeePMDDockerImageName", "deepmd-kit");
		// Setting a docker image name does not get a licence either.
		assertFalse(new DeePMDEngine().isLicensed(true));
		assertFalse(Files.exists(dir.resolve("probed")));
		assertNull(mode().get(null));
	}

	@Test
	void trainingRewritesTheDataPathsTrainsAndFreezes() throws Exception {
		DeePMDEngine engine = new DeePMDEngine();
		// The status log is expected to show the two processes as two threads, one inter-op thread
		// and OMP_NUM_THREADS 2.
		engine.setNumberOfProcesses(2);
		List<PluginEventInfo> events = train(engine, "");
		assertEquals(List.of("started", "finished"), last(events, 1, "Events"));
		// The frozen model goes back as PB_POTENTAL, while lcurve.out and out.json go back as
		// CUSTOM, and the map holds no other files.
		assertEquals(Map.of(dir.resolve("frozen_model.pb").toFile(), TransferrableFiles.PB_POTENTAL, dir.resolve("lcurve.out").toFile(),
				TransferrableFiles.CUSTOM, dir.resolve("out.json").toFile(), TransferrableFiles.CUSTOM), last(events, 2, "Output files"));
		// The config is rewritten in place, so the data paths are read back from the file itself.
		JsonObject training = JsonParser.parseString(Files.readString(dir.resolve("training_config.json"))).getAsJsonObject().getAsJsonObject("training");
		assertEquals("training", training.getAsJsonObject("training_data").get("systems").getAsString());
		assertEquals("validation", training.getAsJsonObject("validation_data").get("systems").getAsString());
		assertTrue(events.stream().anyMatch(e -> String.valueOf(e.get("StatusLog")).endsWith("threads: 2, inter_op: 1, OMP_NUM_THREADS: 2")));
		// Minus one for the header line.
		assertEquals(5, Files.readAllLines(dir.resolve("lcurve.out")).size() - 1);
	}

	@Test
	void everyJobRunsTrainingThenFreezingOnly() throws Exception {
		DeePMDEngine engine = new DeePMDEngine();
		// Running two jobs on the same engine shows that per-job state starts over.
		for (int job = 0; job < 2; job++) {
			Files.deleteIfExists(dir.resolve("training_config.json"));
			List<PluginEventInfo> events = train(engine, "");
			assertEquals(List.of("Training a model", "Converting the trained model", "Processing output"), events.stream()
					.filter(e -> e.get("Channel") == MessageChannel.TASK_STATUS).map(e -> e.get("StatusLog")).collect(Collectors.toList()));
			// Each job has two runs, training and freezing; the count is still 2 on the second
			// job, so it does not carry over to 4.
			assertEquals(2, engine.getExecutionCounter());
			// After both runs, no third input is made.
			assertNull(engine.createInput());
		}
	}

	/**
	 * The eval sleeps 30 seconds, so the timeout fails the test if the stop never lands instead of
	 * letting it hang.
	 */
	@Test
	@Timeout(20)
	void stopEndsOnlyTheShellsFirstChild() throws Exception {
		DeePMDEngine engine = new DeePMDEngine();
		// The eval's sleep is the shell's first child; once it is stopped, the shell goes on to train, then the job ends.
		Thread stop = new Thread(() -> {
			// Spins until the shell's sleep shows up among this JVM's descendants; command() can
			// be empty, hence the empty default.
			while (ProcessHandle.current().descendants().noneMatch(p -> p.info().command().orElse("").endsWith("/sleep"))) {
				Thread.onSpinWait();
			}
			try {
				Thread.sleep(500); // until the engine holds the shell it started
			} catch (InterruptedException e) {
				return;
			}
			engine.sendTerminate(TerminateMethod.STOP);
		});
		stop.start();
		// sleep 30 runs before the PATH export, so it is the shell's first child.
		List<PluginEventInfo> events = train(engine, "sleep 30; ");
		// The stop fails the job with Stopped by user. lcurve.out shows that training still ran
		// after the sleep ended, and the missing frozen model shows that freezing did not.
		assertEquals(List.of("started", "failed"), last(events, 1, "Events"));
		assertEquals("Stopped by user", last(events, 2, "Reason"));
		assertTrue(Files.exists(dir.resolve("lcurve.out")));
		assertFalse(Files.exists(dir.resolve("frozen_model.pb")));
	}
}
