/*
 * Checks EngineWrapper's run loop with Echo, a small engine that turns each listed word into one
 * shell run. The tests show the loop asking createInput for the next input, building its command,
 * running it and passing the exit value to processPartialResult until the input is null.
 * processOutput runs once at the end in both tests. A null command ends the job as failed and
 * skips the later inputs.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.PluginEventInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineWrapperTest {

	@TempDir
	Path dir;

	/** One run per input, printing the input through an environment variable; the input "none" has no command. */
	static class Echo extends EngineWrapper {
		final List<String> inputs;
		final List<String> runs = new ArrayList<String>();
		int outputs;

		Echo(String... inputs) {
			this.inputs = Arrays.asList(inputs);
		}

		protected String createInput() {
			// The execution counter serves as the index. With a and b, counts 0 and 1 give the
			// words, and count 2 gives null, which ends the loop.
			return getExecutionCounter() < inputs.size() ? inputs.get(getExecutionCounter()) : null;
		}

		protected List<String> buildCommandLine(String input, Map<String, String> environment) {
			// The word travels in the environment and the shell expands $WORD, so input b prints
			// run b.
			environment.put("WORD", input);
			return input.equals("none") ? null : List.of("sh", "-c", "echo run $WORD");
		}

		protected void processPartialResult(String input, int exitValue) {
			runs.add(input + " " + exitValue);
		}

		protected HashMap<File, IComputeEngine.TransferrableFiles> processOutput(int exitCode) {
			outputs++;
			return new HashMap<File, IComputeEngine.TransferrableFiles>();
		}

		public String getName() { return "Echo"; }

		public String getDescription() { return "echo"; }

		public boolean isLicensed(boolean server) { return false; }
	}

	@Test
	void theLoopRunsUntilTheInputIsNull() throws Exception {
		Echo engine = new Echo("a", "b");
		List<PluginEventInfo> events = EHTEngineTest.run(engine, dir.toFile(), dir.toFile());
		assertEquals(List.of("a 0", "b 0"), engine.runs);
		// processOutput is called once, after both runs.
		assertEquals(1, engine.outputs);
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		assertTrue(events.stream().anyMatch(e -> "run b".equals(e.get("StatusLog"))));
	}

	@Test
	void aNullCommandStopsTheJob() throws Exception {
		Echo engine = new Echo("a", "none", "b");
		List<PluginEventInfo> events = EHTEngineTest.run(engine, dir.toFile(), dir.toFile());
		// b never runs after the null command, yet processOutput is still called once and the job
		// fails.
		assertEquals(List.of("a 0"), engine.runs);
		assertEquals(1, engine.outputs);
		assertEquals(List.of("started", "failed"), events.get(events.size() - 1).get("Events"));
	}
}
