/*
 * Exercises EHTEngine's settings editor and its run, and holds run, the helper the other engine
 * tests use to drive an engine as the host does. editSettings blocks on a modal
 * ExtHuckelSettingsDialog, so the editor tests start it on a pooled thread through DialogDriver,
 * change widgets on the event thread, then check the Future and the copy of eht.set. Other cases
 * check a run with the manager in stubs/bin, a manager that cannot start, and a refused licence
 * that stops CACheApplication.main with a printed message.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.iplugin.PluginListener;
import com.dalvefen.plugin.dialog.ExtHuckelSettingsDialog;
import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog.SettingsSpinner;
import com.scigress.CACheApplication;
import com.scigress.CACheException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EHTEngineTest {

	@TempDir
	Path dir;

	/**
	 * Named EHT.set so that it matches the run test's input name and its expected EHT.out.
	 */
	private File settingsFile() throws Exception {
		Path file = dir.resolve("EHT.set");
		Files.copy(Path.of("src/test/resources/eht.set"), file);
		return file.toFile();
	}

	@Test
	void okWritesChangedValuesAndCancelLeavesTheFile() throws Exception {
		File file = settingsFile();
		Future<Boolean> edit = DialogDriver.start(() -> new EHTEngine().editSettings(file.getPath(), null));
		ExtHuckelSettingsDialog dialog = DialogDriver.waitFor(ExtHuckelSettingsDialog.class);
		// Going by the written lines checked below, spinner 0 is k and spinner 1 is
		// contractionlen. Combo index 0 picks the standard parameters file, the first check box
		// sets calc_dipole, and radio button 1 sets range 1.
		DialogDriver.onEDT(() -> {
			List<SettingsSpinner> spinners = DialogDriver.find(dialog.getContentPane(), SettingsSpinner.class);
			spinners.get(0).setValue(2.1);
			spinners.get(1).setValue(4);
			DialogDriver.find(dialog.getContentPane(), BetterComboBox.class).get(0).setSelectedIndex(0);
			DialogDriver.find(dialog.getContentPane(), SettingsCheckBox.class).get(0).setSelected(false);
			DialogDriver.find(dialog.getContentPane(), BetterRadioButton.class).get(1).setSelected(true);
		});
		DialogDriver.press(dialog, "OK");
		assertTrue(edit.get());
		String written = Files.readString(file.toPath());
		// Each value is checked with its trailing newline, so k 2.1 cannot pass as the start of a
		// longer number such as k 2.15.
		assertTrue(written.contains("k 2.1\n"), written);
		assertTrue(written.contains("contractionlen 4\n"));
		assertTrue(written.contains("ParametersFile: STANDARD_EXTHUCKEL_PARAMETERS"));
		assertTrue(written.contains("calc_dipole 0\n"));
		assertTrue(written.contains("range 1\n"));

		Future<Boolean> again = DialogDriver.start(() -> new EHTEngine().editSettings(file.getPath(), null));
		ExtHuckelSettingsDialog reopened = DialogDriver.waitFor(ExtHuckelSettingsDialog.class);
		List<SettingsSpinner> spinners = DialogDriver.find(reopened.getContentPane(), SettingsSpinner.class);
		assertEquals(2.1, ((Number) spinners.get(0).getValue()).doubleValue());
		// The Integer 4 is compared with equals, so this holds only if the spinner returns an
		// Integer, not 4.0.
		assertEquals(4, spinners.get(1).getValue());
		assertFalse(DialogDriver.find(reopened.getContentPane(), SettingsCheckBox.class).get(0).isSelected());
		// A change followed by CANCEL gives a false result and leaves the file exactly as OK wrote
		// it.
		DialogDriver.onEDT(() -> spinners.get(0).setValue(1.5));
		DialogDriver.press(reopened, "CANCEL");
		assertFalse(again.get());
		assertEquals(written, Files.readString(file.toPath()));
	}

	@Test
	void outOfRangeKKeepsTheDialogOpen() throws Exception {
		File file = settingsFile();
		String before = Files.readString(file.toPath());
		Future<Boolean> edit = DialogDriver.start(() -> new EHTEngine().editSettings(file.getPath(), null));
		ExtHuckelSettingsDialog dialog = DialogDriver.waitFor(ExtHuckelSettingsDialog.class);
		// 3.0 lies above the upper bound of 2.4 quoted in the message.
		DialogDriver.onEDT(() -> DialogDriver.find(dialog.getContentPane(), SettingsSpinner.class).get(0).setValue(3.0));
		DialogDriver.press(dialog, "OK");
		String message = DialogDriver.takeMessage();
		assertTrue(message.startsWith("PARAMETER_K VALUE_MUST_BE_IN_THE_RANGE (1.0 - 2.4)"), message);
		assertTrue(dialog.isShowing());
		// This is checked while the dialog is still open, which shows that a rejected OK writes
		// nothing.
		assertEquals(before, Files.readString(file.toPath()));
		DialogDriver.press(dialog, "CANCEL");
		assertFalse(edit.get());
	}

	@Test
	void anUnreadableFileIsReportedAndNoDialogOpens() throws Exception {
		// The file does not exist, so the call ends with a CACheException wrapped by the Future,
		// after the read error message shows.
		Future<Boolean> edit = DialogDriver.start(() -> new EHTEngine().editSettings(dir.resolve("missing.set").toString(), null));
		assertTrue(DialogDriver.takeMessage().startsWith("READ_SETTINGS_ERROR"));
		assertTrue(assertThrows(ExecutionException.class, edit::get).getCause() instanceof CACheException);
	}

	/** Runs the engine as the host does and returns the events it fired. */
	static List<PluginEventInfo> run(SimpleEngine engine, File pluginDir, File workDir, String... inputs) throws Exception {
		// events collects the progress, finish and failure infos in firing order; kinds holds only
		// the names of the start, finish and failure calls, and the start info itself is dropped.
		List<PluginEventInfo> events = new ArrayList<PluginEventInfo>();
		List<String> kinds = new ArrayList<String>();
		PluginListener listener = new PluginListener() {
			public void jobStarted(PluginEventInfo info) { kinds.add("started"); }
			public void jobProgressed(PluginEventInfo info) { events.add(info); }
			public void jobFinished(PluginEventInfo info) { kinds.add("finished"); events.add(info); }
			public void jobFailed(PluginEventInfo info) { kinds.add("failed"); events.add(info); }
		};
		engine.setPluginDirectory(pluginDir);
		engine.setWorkDirectory(workDir);
		// The inputs come in name and type pairs. An odd count throws
		// ArrayIndexOutOfBoundsException, and an unknown type name makes valueOf throw
		// IllegalArgumentException.
		for (int i = 0; i < inputs.length; i += 2) {
			engine.addInputFile(inputs[i], com.dalvefen.iplugin.IComputeEngine.TransferrableFiles.valueOf(inputs[i + 1]));
		}
		// The lists are read right after execute returns on this thread, so they hold only the
		// events fired by then.
		engine.execute(listener);
		// Appended last, so callers find the kinds at size - 1 and the info fired just before it
		// at size - 2.
		events.add(new PluginEventInfo("Events", kinds));
		return events;
	}

	@Test
	void runStartsTheManagerInTheWorkFolder() throws Exception {
		settingsFile();
		Files.writeString(dir.resolve("water.csf"), "sample\n");
		// stubs/bin is the plugin folder, and the temporary folder holds both the inputs and the
		// outputs.
		List<PluginEventInfo> events = run(new EHTEngine(), new File("stubs/bin").getAbsoluteFile(), dir.toFile(), "EHT.set", "SETTINGS", "water.csf", "CSF");
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		HashMap<?, ?> outputs = (HashMap<?, ?>) events.get(events.size() - 2).get("Output files");
		assertTrue(outputs.containsKey(dir.resolve("EHT.out").toFile()));
		// The input structure file is expected back among the outputs too.
		assertTrue(outputs.containsKey(dir.resolve("water.csf").toFile()));
		// The status log carries a manager line, leading spaces included, which is compared
		// exactly.
		assertTrue(events.stream().anyMatch(e -> "  k 1.75".equals(e.get("StatusLog"))));
	}

	@Test
	void aManagerThatCannotStartFailsTheJob() throws Exception {
		// The plugin folder is the empty temporary folder, so there is no manager to start, and
		// the job is reported as failed rather than thrown.
		List<PluginEventInfo> events = run(new EHTEngine(), dir.toFile(), dir.toFile(), "water.csf", "CSF");
		assertEquals(List.of("started", "failed"), events.get(events.size() - 1).get("Events"));
	}

	@Test
	void licenceIsRefusedAndTheStartStops() throws Exception {
		assertFalse(new EHTEngine().isLicensed(false));
		// Both values of server are refused.
		assertFalse(new EHTEngine().isLicensed(true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// stdout is swapped to capture what main prints, and it is restored in finally so that
		// later tests print normally even if main throws.
		System.setOut(new PrintStream(out));
		try {
			// The arguments are the engine class name, the run command and the work folder.
			CACheApplication.main(new String[] {EHTEngine.class.getName(), "run", dir.toString()});
		} finally {
			System.setOut(stdout);
		}
		// trim drops the line ending, so the check holds whatever the platform's line separator.
		assertEquals("EHT: no valid licence, stopped.", out.toString().trim());
	}
}
