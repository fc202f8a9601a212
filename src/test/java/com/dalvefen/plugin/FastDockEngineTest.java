/*
 * Tests FastDockEngine's settings dialog and its run. Each dialog test copies the resource
 * settings into a fresh temporary folder and starts editSettings on a worker through DialogDriver.
 * It then waits for the FastDockSettingsDialog, reaches its private widgets by reflection, changes
 * them on the Swing event thread and presses buttons by label. The Future from the start call
 * gives true after OK and false after CANCEL, and the file is then read back. The run test goes
 * through EHTEngineTest.run and checks the last two events and the cleaned samples.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.plugin.dialog.FastDockSettingsDialog;
import com.scigress.CACheException;
import com.scigress.chemicalsample.ChemicalSample;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastDockEngineTest {

	/**
	 * A new folder for each test, so the FastDock.set written by settingsFile never carries over
	 * from another test.
	 */
	@TempDir
	Path dir;

	/** The test settings file with some lines ("key value") replaced. */
	private File settingsFile(String... lines) throws Exception {
		// The path is relative, so the tests must run with the project root as the working
		// directory.
		String text = Files.readString(Path.of("src/test/resources/fastdock.set"));
		for (String line : lines) {
			// The key is the text before the first space, and (?m) lets ^ and $ match at every
			// line; for example "calctype score" replaces only the first line that begins with
			// "calctype " with the whole argument, and a key with no matching line leaves the text
			// unchanged.
			text = text.replaceFirst("(?m)^" + line.split(" ")[0] + " .*$", line);
		}
		// Always the same name in the temporary folder, overwritten on each call; the returned
		// File is what editSettings gets.
		return Files.writeString(dir.resolve("FastDock.set"), text).toFile();
	}

	/** Closes a dialog a failed test left open. */
	@AfterEach
	void closeDialogs() throws Exception {
		// Disposes of every window the JVM knows, on the event thread, so a dialog left open
		// cannot be found by the next test's waitFor.
		DialogDriver.onEDT(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@SuppressWarnings("unchecked")
	private static <T> T widget(FastDockSettingsDialog dialog, String name) throws Exception {
		// getDeclaredField sees only fields declared in FastDockSettingsDialog itself, so renaming
		// a widget field makes the tests fail with NoSuchFieldException.
		Field field = FastDockSettingsDialog.class.getDeclaredField(name);
		field.setAccessible(true);
		// The result type comes from the caller's assignment; a wrong type fails with
		// ClassCastException there, not here.
		return (T) field.get(dialog);
	}

	private static FastDockSettingsDialog open(File file, Future<?>[] edit) throws Exception {
		// editSettings does not return until the dialog closes, so it runs off the test thread;
		// the one-element array hands the Future back alongside the dialog.
		edit[0] = DialogDriver.start(() -> new FastDockEngine().editSettings(file.getPath(), null));
		return DialogDriver.waitFor(FastDockSettingsDialog.class);
	}

	@Test
	void okWritesTheValuesReadBackAndCancelLeavesTheFile() throws Exception {
		File file = settingsFile();
		Future<?>[] edit = new Future<?>[1];
		FastDockSettingsDialog dialog = open(file, edit);
		JTabbedPane tabs = widget(dialog, "tabs");
		AbstractButton gaDock = widget(dialog, "gaDock");
		DialogDriver.onEDT(() -> {
			try {
				((AbstractButton) widget(dialog, "score")).doClick();
				// With calctype score, tab 3 and the gaDock button are both disabled.
				assertFalse(tabs.isEnabledAt(3) || gaDock.isEnabled());
				((AbstractButton) widget(dialog, "dock")).doClick();
				// Choosing dock enables tab 3 and gaDock, and gaDock is then selected.
				assertTrue(tabs.isEnabledAt(3) && gaDock.isEnabled() && gaDock.isSelected());
				((JFormattedTextField) widget(dialog, "popSize")).setValue(80);
				((JFormattedTextField) widget(dialog, "crossover")).setValue(0.5);
				((AbstractButton) widget(dialog, "specifyASBox")).doClick();
				((JFormattedTextField) widget(dialog, "boxSizeX")).setValue(30.5);
				((AbstractButton) widget(dialog, "useFixedSeed")).doClick();
				((JFormattedTextField) widget(dialog, "boxFixedSeed")).setValue(4294967295L);
				((JComboBox<?>) widget(dialog, "logging")).setSelectedItem("Debug");
				((JTextField) widget(dialog, "logFileName")).setText("dock.log");
			} catch (Exception e) {
				// Reflection throws checked exceptions, which cannot leave the Runnable, so they
				// are rethrown unchecked.
				throw new AssertionError(e);
			}
		});
		DialogDriver.press(dialog, "OK");
		// get blocks until editSettings returns; true means OK saved the file.
		assertEquals(true, edit[0].get());
		String written = Files.readString(file.toPath());
		// gridspacing 0.375 and returnMap true are not set above; they must still be written. The
		// Debug logging choice becomes two lines, logging true and debuglogging true.
		for (String line : new String[] {"calctype dock", "dockengine gadock", "popsize 80", "crossover 0.5", "gridspacing 0.375",
				"specifyactivesitebox true", "boxx 30.5", "usefixedseed true", "fixedseed 4294967295", "logging true",
				"debuglogging true", "logfilename dock.log", "returnMap true"}) {
			// The trailing newline makes each key match its whole value, so popsize 80 would not
			// pass on popsize 800.
			assertTrue(written.contains(line + "\n"), line + " in\n" + written);
		}

		// The first Future has finished, so its slot is reused for the second dialog.
		FastDockSettingsDialog reopened = open(file, edit);
		JFormattedTextField popSize = widget(reopened, "popSize");
		assertEquals(80, popSize.getValue());
		assertEquals(30.5, ((JFormattedTextField) widget(reopened, "boxSizeX")).getValue());
		// The box field is enabled on reopening because specifyactivesitebox true was saved.
		assertTrue(((JFormattedTextField) widget(reopened, "boxSizeX")).isEnabled());
		assertEquals(4294967295L, ((JFormattedTextField) widget(reopened, "boxFixedSeed")).getValue());
		assertEquals("Debug", ((JComboBox<?>) widget(reopened, "logging")).getSelectedItem());
		// An edit followed by CANCEL must leave the file byte for byte as OK wrote it.
		DialogDriver.onEDT(() -> popSize.setValue(20));
		DialogDriver.press(reopened, "CANCEL");
		assertEquals(false, edit[0].get());
		assertEquals(written, Files.readString(file.toPath()));
	}

	@Test
	void outOfRangeValuesAreRefusedOrClamped() throws Exception {
		File file = settingsFile();
		String before = Files.readString(file.toPath());
		Future<?>[] edit = new Future<?>[1];
		FastDockSettingsDialog dialog = open(file, edit);
		JFormattedTextField crossover = widget(dialog, "crossover");
		JFormattedTextField seed = widget(dialog, "boxFixedSeed");
		// setText leaves the value uncommitted; the range check happens when OK is pressed.
		DialogDriver.onEDT(() -> crossover.setText("1.5"));
		DialogDriver.press(dialog, "OK");
		assertEquals("CROSSOVER_RATE VALUE_MUST_BE_IN_THE_RANGE (0.0 - 1.0)", DialogDriver.takeMessage());
		DialogDriver.onEDT(() -> {
			crossover.setText("1.0");
			// One more than the largest seed accepted.
			seed.setText("4294967296");
		});
		DialogDriver.press(dialog, "OK");
		assertEquals("Fixed seed VALUE_MUST_BE_IN_THE_RANGE (0 - 4294967295)", DialogDriver.takeMessage());
		// After either refusal the dialog stays open and the file is untouched.
		assertTrue(dialog.isShowing());
		assertEquals(before, Files.readString(file.toPath()));

		JFormattedTextField boxX = widget(dialog, "boxSizeX");
		DialogDriver.onEDT(() -> {
			boxX.setText("75");
			// postActionEvent commits the text as Enter would; 75 is above the field's maximum and
			// is clamped to 60.0 rather than refused.
			boxX.postActionEvent();
		});
		assertEquals(60.0, boxX.getValue());
		DialogDriver.press(dialog, "CANCEL");
		assertEquals(false, edit[0].get());
	}

	@Test
	void scoreKeepsGaDockAndAFixedSeedEnablesItsField() throws Exception {
		File file = settingsFile("calctype score", "usefixedseed true", "fixedseed 42");
		Future<?>[] edit = new Future<?>[1];
		FastDockSettingsDialog dialog = open(file, edit);
		JFormattedTextField seed = widget(dialog, "boxFixedSeed");
		// The seed field is enabled on opening because usefixedseed true is read, and it holds 42
		// as a Long.
		assertTrue(seed.isEnabled());
		assertEquals(42L, seed.getValue());
		assertFalse(((JTabbedPane) widget(dialog, "tabs")).isEnabledAt(3));
		DialogDriver.press(dialog, "OK");
		assertEquals(true, edit[0].get());
		String written = Files.readString(file.toPath());
		// dockengine gadock is still written even though calctype is score.
		assertTrue(written.contains("dockengine gadock\n"), written);
		assertTrue(written.contains("fixedseed 42\n"), written);
	}

	@Test
	void shapeDockingCanBeChosenEditedAndSaved() throws Exception {
		File file = settingsFile("calctype score");
		Future<?>[] edit = new Future<?>[1];
		FastDockSettingsDialog dialog = open(file, edit);
		JTabbedPane tabs = widget(dialog, "tabs");
		DialogDriver.press(dialog, "DOCK");
		// Buttons are pressed by label: first the dock calculation, then the shape docking engine,
		// which deselects gaDock.
		DialogDriver.press(dialog, "SHAPEDOCK");
		DialogDriver.onEDT(() -> {
			try {
				assertFalse(((AbstractButton) widget(dialog, "gaDock")).isSelected());
				// indexOfTab returns -1 for a missing title; checking for more than 0 also rules
				// out the first tab.
				int shapeTab = tabs.indexOfTab("SHAPEDOCK");
				assertTrue(shapeTab > 0 && tabs.isEnabledAt(shapeTab));
				((AbstractButton) widget(dialog, "hPrecision")).doClick();
				((JFormattedTextField) widget(dialog, "maxPoses")).setValue(25);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		DialogDriver.press(dialog, "OK");
		assertEquals(true, edit[0].get());
		String written = Files.readString(file.toPath());
		for (String line : new String[] {"calctype dock", "dockengine shapedock", "precision highprecision", "maxposes 25"}) {
			assertTrue(written.contains(line + "\n"), line + " in\n" + written);
		}
	}

	@Test
	void anEmptyFixedSeedIsSavedEmptyAndReloads() throws Exception {
		File file = settingsFile();
		Future<?>[] edit = new Future<?>[1];
		FastDockSettingsDialog dialog = open(file, edit);
		DialogDriver.onEDT(() -> {
			try {
				((AbstractButton) widget(dialog, "useFixedSeed")).doClick();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		DialogDriver.press(dialog, "OK");
		assertEquals(true, edit[0].get());
		String written = Files.readString(file.toPath());
		// The empty seed is written as "fixedseed " with a trailing space, right after
		// usefixedseed true.
		assertTrue(written.contains("usefixedseed true\nfixedseed \n"), written);

		FastDockSettingsDialog reopened = open(file, edit);
		// An empty saved seed still reopens with the field enabled.
		assertTrue(((JFormattedTextField) widget(reopened, "boxFixedSeed")).isEnabled());
		DialogDriver.press(reopened, "CANCEL");
		assertEquals(false, edit[0].get());
	}

	@Test
	void anUnreadableSettingsFileIsReportedAndEndsTheDialog() throws Exception {
		// A one-byte file that the settings reader cannot read.
		File file = Files.write(dir.resolve("FastDock.set"), new byte[] {(byte) 0xff}).toFile();
		Future<Boolean> edit = DialogDriver.start(() -> new FastDockEngine().editSettings(file.getPath(), null));
		// The error is shown to the user before editSettings ends.
		assertTrue(DialogDriver.takeMessage().startsWith("READ_SETTINGS_ERROR: "));
		// editSettings throws CACheException, which the Future wraps in ExecutionException.
		assertInstanceOf(CACheException.class, assertThrows(ExecutionException.class, edit::get).getCause());
	}

	@Test
	void runClearsEverySampleAndStartsTheManager() throws Exception {
		// Only the written FastDock.set is needed; the returned File is not used.
		settingsFile();
		for (String name : new String[] {"target.csf", "ligand.csf"}) {
			// The same sample is copied under both names.
			Files.copy(Path.of("src/test/resources/water.csf"), dir.resolve(name));
		}
		// Arguments: engine, program folder, work folder, then pairs of file name and file type.
		List<PluginEventInfo> events = EHTEngineTest.run(new FastDockEngine(), new File("stubs/bin").getAbsoluteFile(), dir.toFile(),
				"FastDock.set", "SETTINGS", "target.csf", "CSF", "ligand.csf", "CSF");
		// The last event holds the Events list and the one before it holds Output files.
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		HashMap<?, ?> outputs = (HashMap<?, ?>) events.get(events.size() - 2).get("Output files");
		assertEquals(Set.of(dir.resolve("FastDock.out").toFile(), dir.resolve("target.csf").toFile(), dir.resolve("ligand.csf").toFile()), outputs.keySet());
		// The settings line calctype dock is echoed to the status log.
		assertTrue(events.stream().anyMatch(e -> "calctype dock".equals(e.get("StatusLog"))));
		for (String name : new String[] {"target.csf", "ligand.csf"}) {
			ChemicalSample cs = MoleculeIO.createChemicalSample(dir.resolve(name).toString());
			// Cleaning removes calculation_history and the partial charges but keeps the
			// coordinates.
			assertNull(cs.getSamplePart("calculation_history"));
			assertNull(cs.getSamplePart("atoms").getProperty("partial_charge"));
			assertNotNull(cs.getSamplePart("atoms").getProperty("xyz"));
		}
	}

	@Test
	void licenceIsRefused() {
		// Both arguments give false.
		assertFalse(new FastDockEngine().isLicensed(false));
		assertFalse(new FastDockEngine().isLicensed(true));
	}
}
