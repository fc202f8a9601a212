/*
 * Exercises DynamicsEngine's settings editor and its run. editSettings blocks on a modal
 * DynamicsSettingsDialog, so each test starts it through DialogDriver.start, waits for the dialog,
 * changes widgets on the event thread, presses OK or CANCEL, then checks the Future and the copy
 * of dynamics.set. The cases cover writing every tab, leaving the file alone on cancel, keeping
 * movie without adding Verlet, reporting a missing file, rejecting an out-of-range time step, and
 * running the manager in stubs/bin through EHTEngineTest.run.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.plugin.dialog.DynamicsSettingsDialog;
import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.SettingsDialog.SettingsSpinner;
import com.scigress.CACheException;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicsEngineTest {

	@TempDir
	Path dir;

	/**
	 * The copy is named Dynamics.set because the run test passes that input name and expects
	 * Dynamics.out beside it.
	 */
	private File settingsFile() throws Exception {
		return Files.copy(Path.of("src/test/resources/dynamics.set"), dir.resolve("Dynamics.set")).toFile();
	}

	/** The check box or radio button with the text. */
	static AbstractButton button(Container container, String text) {
		// Takes the first match in layout order; if no button has the text, get throws
		// NoSuchElementException.
		return DialogDriver.find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	@Test
	void okWritesEachTabAndCancelLeavesTheFile() throws Exception {
		File file = settingsFile();
		// A pooled thread makes the call, since it returns only once the dialog closes; the Future
		// carries its boolean result.
		Future<Boolean> edit = DialogDriver.start(() -> new DynamicsEngine().editSettings(file.getPath(), null));
		DynamicsSettingsDialog dialog = DialogDriver.waitFor(DynamicsSettingsDialog.class);
		Container pane = dialog.getContentPane();
		DialogDriver.onEDT(() -> {
			// Widgets are picked by layout order. Going by the written lines checked below,
			// spinner 1 feeds finalT, spinner 3 time_step and spinner 7 sample_rate, so reordering
			// the dialog breaks these indexes.
			List<SettingsSpinner> spinners = DialogDriver.find(pane, SettingsSpinner.class);
			spinners.get(1).setValue(350.0);
			spinners.get(3).setValue(0.002);
			spinners.get(7).setValue(10);
			List<BetterComboBox> combos = DialogDriver.find(pane, BetterComboBox.class);
			// The force field combo comes first and the energy units combo second; choosing eV is
			// expected to be written as energy_units 3.
			combos.get(0).setSelectedItem("CACHE_MM2");
			combos.get(1).setSelectedItem("eV");
			button(pane, "HYDROGEN_BOND").setSelected(true);
			button(pane, "PARTIAL_CHARGES").setSelected(true);
			button(pane, "DYNAMICS_LOG").setSelected(false);
			button(pane, "LIST_AUGMENTED_INTERACTIONS").setSelected(true);
		});
		// MM2 has no torsion-stretch or bend-bend terms
		assertFalse(button(pane, "TORSION_STRETCH").isEnabled());
		// OK is clicked later on the event thread, and edit.get waits until the dialog has closed.
		DialogDriver.press(dialog, "OK");
		assertTrue(edit.get());
		String written = Files.readString(file.toPath());
		// Each line must end in a newline, so finalT 350 cannot pass as the start of a longer
		// value such as finalT 3500.
		for (String line : new String[] {"force_field MM2", "finalT 350", "time_step 0.002", "    hydrogen_bond",
				"energy_units 3", "Elec_method 2", "MM_Log 0", "PrintControl 31", "sample_rate 10"}) {
			assertTrue(written.contains(line + "\n"), line);
		}
		// Augmented interactions are not written even though that box was ticked, and the disabled
		// torsion-stretch term is absent too.
		assertFalse(written.contains("augmented") || written.contains("torsion_stretch"), written);

		// Reopening the file shows that the saved values are read back into the widgets.
		Future<Boolean> again = DialogDriver.start(() -> new DynamicsEngine().editSettings(file.getPath(), null));
		DynamicsSettingsDialog reopened = DialogDriver.waitFor(DynamicsSettingsDialog.class);
		List<SettingsSpinner> spinners = DialogDriver.find(reopened.getContentPane(), SettingsSpinner.class);
		// The spinner value is read as a Number, so a Double or any other numeric type compares as
		// 350.0.
		assertEquals(350.0, ((Number) spinners.get(1).getValue()).doubleValue());
		assertEquals("CACHE_MM2", DialogDriver.find(reopened.getContentPane(), BetterComboBox.class).get(0).getSelectedItem());
		assertTrue(button(reopened.getContentPane(), "PARTIAL_CHARGES").isSelected());
		// A change followed by CANCEL makes the call return false and leaves the file exactly as
		// OK wrote it.
		DialogDriver.onEDT(() -> spinners.get(1).setValue(400.0));
		DialogDriver.press(reopened, "CANCEL");
		assertFalse(again.get());
		assertEquals(written, Files.readString(file.toPath()));
	}

	@Test
	void verletAndMovieAreWrittenOnlyWhenTheFileHasThem() throws Exception {
		File file = settingsFile();
		// A movie line is added to the sample file. The saved file keeps it, and Verlet, which is
		// absent from the file, is not added.
		Files.writeString(file.toPath(), "movie\n", StandardOpenOption.APPEND);
		Future<Boolean> edit = DialogDriver.start(() -> new DynamicsEngine().editSettings(file.getPath(), null));
		DialogDriver.press(DialogDriver.waitFor(DynamicsSettingsDialog.class), "OK");
		assertTrue(edit.get());
		String written = Files.readString(file.toPath());
		assertTrue(written.contains("movie\n"), written);
		assertFalse(written.contains("Verlet"), written);
	}

	@Test
	void anUnreadableFileIsReportedAndNoDialogOpens() throws Exception {
		// The file does not exist. A message starting with READ_SETTINGS_ERROR shows, then the
		// call ends with a CACheException, which the Future wraps in an ExecutionException.
		Future<Boolean> edit = DialogDriver.start(() -> new DynamicsEngine().editSettings(dir.resolve("missing.set").toString(), null));
		assertTrue(DialogDriver.takeMessage().startsWith("READ_SETTINGS_ERROR"));
		assertTrue(assertThrows(ExecutionException.class, edit::get).getCause() instanceof CACheException);
	}

	@Test
	void outOfRangeTimeStepKeepsTheDialogOpen() throws Exception {
		File file = settingsFile();
		String before = Files.readString(file.toPath());
		Future<Boolean> edit = DialogDriver.start(() -> new DynamicsEngine().editSettings(file.getPath(), null));
		DynamicsSettingsDialog dialog = DialogDriver.waitFor(DynamicsSettingsDialog.class);
		// Spinner 3 is the time step, and 0.003 is rejected on OK.
		DialogDriver.onEDT(() -> DialogDriver.find(dialog.getContentPane(), SettingsSpinner.class).get(3).setValue(0.003));
		DialogDriver.press(dialog, "OK");
		String message = DialogDriver.takeMessage();
		assertTrue(message.startsWith("SIMULATION_TIMESTEP VALUE_MUST_BE_IN_THE_RANGE"), message);
		// The dialog stays open after the message, and cancelling afterwards leaves the file
		// unchanged.
		assertTrue(dialog.isShowing());
		DialogDriver.press(dialog, "CANCEL");
		assertFalse(edit.get());
		assertEquals(before, Files.readString(file.toPath()));
	}

	@Test
	void runStartsTheManagerInTheWorkFolder() throws Exception {
		// The licence is refused, yet the run below is still expected to finish.
		assertFalse(new DynamicsEngine().isLicensed(false));
		settingsFile();
		Files.writeString(dir.resolve("water.csf"), "sample\n");
		// stubs/bin is the plugin folder that holds the manager to run; the inputs go in name and
		// type pairs.
		List<PluginEventInfo> events = EHTEngineTest.run(new DynamicsEngine(), new File("stubs/bin").getAbsoluteFile(), dir.toFile(),
				"Dynamics.set", "SETTINGS", "water.csf", "CSF");
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		HashMap<?, ?> outputs = (HashMap<?, ?>) events.get(events.size() - 2).get("Output files");
		assertTrue(outputs.containsKey(dir.resolve("Dynamics.out").toFile()));
		// A line the manager prints is expected among the status log events, compared exactly.
		assertTrue(events.stream().anyMatch(e -> "steps 1000, frames 50".equals(e.get("StatusLog"))));
	}
}
