/*
 * Tests MOSEngine's cleaning of sample results, a run with the programs in stubs/bin, and its
 * settings dialog. Each test copies the resource settings and sample into a fresh temporary
 * folder. The dialog tests start editSettings on a worker through DialogDriver and find widgets by
 * type and position. They set values on the event thread, press OK or CANCEL, and read the file
 * back. The last test covers reading a missing file and writing to a folder path.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.plugin.dialog.MOSSettingsBean;
import com.dalvefen.plugin.dialog.MOSSettingsDialog;
import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterTextArea;
import com.dalvefen.plugin.settings.SettingsDialog.SettingsSpinner;
import com.scigress.CACheException;
import com.scigress.chemicalsample.ChemicalSample;

import java.awt.Container;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MOSEngineTest {

	@TempDir
	Path dir;

	private File settingsFile() throws Exception {
		// REPLACE_EXISTING is needed because a test can call this more than once in the same
		// folder, as the job loop does.
		return Files.copy(Path.of("src/test/resources/mos.set"), dir.resolve("MO-S.set"), StandardCopyOption.REPLACE_EXISTING).toFile();
	}

	private Future<Boolean> edit(File file) {
		// editSettings does not return until the dialog closes, so it runs off the test thread.
		return DialogDriver.start(() -> new MOSEngine().editSettings(file.getPath(), null));
	}

	/** A job folder with the settings for the job code and the sample; the engine gets both as inputs. */
	private MOSEngine job(int calculate) throws Exception {
		Path set = settingsFile().toPath();
		// For example job(5) turns calculate 1 in the copied settings into calculate 5.
		Files.writeString(set, Files.readString(set).replace("calculate 1", "calculate " + calculate));
		Files.copy(Path.of("src/test/resources/water.csf"), dir.resolve("water.csf"), StandardCopyOption.REPLACE_EXISTING);
		MOSEngine engine = new MOSEngine();
		engine.setWorkDirectory(dir.toFile());
		engine.setSettings("MO-S.set");
		engine.addInputFile("water.csf", IComputeEngine.TransferrableFiles.CSF);
		return engine;
	}

	@Test
	void runClearsEarlierResultsThenStartsTheManager() throws Exception {
		assertFalse(new MOSEngine().isLicensed(false));
		// Job 5 is run with stubs/bin as the program folder.
		List<PluginEventInfo> events = EHTEngineTest.run(job(5), new File("stubs/bin").getAbsoluteFile(), dir.toFile());
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		HashMap<?, ?> outputs = (HashMap<?, ?>) events.get(events.size() - 2).get("Output files");
		assertTrue(outputs.containsKey(dir.resolve("MO-S.out").toFile()) && outputs.containsKey(dir.resolve("water.csf").toFile()));
		// The output file names the job code and the sample it was given.
		assertEquals("MO-S stand-in ran job 5 on water.csf\n", Files.readString(dir.resolve("MO-S.out")));
		ChemicalSample cs = MoleculeIO.createChemicalSample(dir.resolve("water.csf").toString());
		// Job 5 is cleaned, so the charges are gone while the coordinates remain.
		assertNull(cs.getSamplePart("atoms").getProperty("partial_charge"));
		assertNotNull(cs.getSamplePart("atoms").getProperty("xyz"));
	}

	@Test
	void onlyCiRpaAndSinglePointJobsKeepTheResults() throws Exception {
		for (int calculate : new int[] {1, 2, 4, 5, 6, 7}) {
			job(calculate).cleanChemicalSample();
			ChemicalSample cs = MoleculeIO.createChemicalSample(dir.resolve("water.csf").toString());
			// Codes 1, 2 and 4 keep calculation_history and 5, 6 and 7 lose it; code 3 is not
			// tested.
			assertEquals(calculate <= 4, cs.getSamplePart("calculation_history") != null, "job " + calculate);
		}
	}

	@Test
	void okWritesKeywordsAndDataAndCancelLeavesTheFile() throws Exception {
		File file = settingsFile();
		Future<Boolean> edit = edit(file);
		MOSSettingsDialog dialog = DialogDriver.waitFor(MOSSettingsDialog.class);
		Container pane = dialog.getContentPane();
		DialogDriver.onEDT(() -> {
			List<BetterComboBox> combos = DialogDriver.find(pane, BetterComboBox.class);
			// Combo 0 is the job type, 1 the CI level and 2 the parameters; spinner 0 is the
			// occupied count.
			combos.get(0).setSelectedItem(MOSSettingsBean.CALCTYPE_OPTCI);
			combos.get(1).setSelectedItem(MOSSettingsBean.CILEVEL_ANY);
			combos.get(2).setSelectedItem(MOSSettingsBean.PARAMTYPE_PM3);
			DialogDriver.find(pane, SettingsSpinner.class).get(0).setValue(5);
			List<BetterTextArea> texts = DialogDriver.find(pane, BetterTextArea.class);
			texts.get(0).setText("EF\nPRECISE");
			texts.get(1).setText("line 1\nline 2");
		});
		DialogDriver.press(dialog, "OK");
		assertTrue(edit.get());
		String written = Files.readString(file.toPath());
		// The choices are saved as calculate 6, CIlevelIndex 2 and parameters 3. The spinner's 5
		// is saved as Occupied 6. Keyword lines are joined with a space, while additional data
		// keeps its line break as a literal backslash-n.
		for (String line : new String[] {"calculate 6", "CIlevelIndex 2", "parameters 3", "Occupied 6", "Unoccupied 11",
				"extraKeyWords\nEF PRECISE", "additionaldata\nline 1\\nline 2"}) {
			assertTrue(written.contains(line + "\n"), line + " in " + written);
		}

		Future<Boolean> again = edit(file);
		MOSSettingsDialog reopened = DialogDriver.waitFor(MOSSettingsDialog.class);
		List<BetterTextArea> texts = DialogDriver.find(reopened.getContentPane(), BetterTextArea.class);
		// The keywords come back space-joined, while the additional data gets its real line break
		// back and the spinner shows 5 again.
		assertEquals("EF PRECISE", texts.get(0).getText());
		assertEquals("line 1\nline 2", texts.get(1).getText());
		assertEquals(5, DialogDriver.find(reopened.getContentPane(), SettingsSpinner.class).get(0).getValue());
		DialogDriver.onEDT(() -> texts.get(0).setText("XYZ"));
		DialogDriver.press(reopened, "CANCEL");
		assertFalse(again.get());
		assertEquals(written, Files.readString(file.toPath()));
	}

	@Test
	void jobTypeAndLevelEnableTheDependentControls() throws Exception {
		Future<Boolean> edit = edit(settingsFile());
		MOSSettingsDialog dialog = DialogDriver.waitFor(MOSSettingsDialog.class);
		List<BetterComboBox> combos = DialogDriver.find(dialog.getContentPane(), BetterComboBox.class);
		SettingsSpinner occupied = DialogDriver.find(dialog.getContentPane(), SettingsSpinner.class).get(0);
		// Positions in the content pane: combo 5 is the excited-state choice and combo 9 the
		// coordinates.
		BetterComboBox job = combos.get(0), level = combos.get(1), excited = combos.get(5), coordinates = combos.get(9);
		// The resource settings open with the level enabled, the excited choice visible, and both
		// the coordinates and the occupied spinner disabled.
		assertTrue(level.isEnabled() && excited.isVisible() && !coordinates.isEnabled() && !occupied.isEnabled());
		DialogDriver.onEDT(() -> level.setSelectedItem(MOSSettingsBean.CILEVEL_ANY));
		// CILEVEL_ANY enables the occupied spinner and CILEVEL_ALL disables it again.
		assertTrue(occupied.isEnabled());
		DialogDriver.onEDT(() -> level.setSelectedItem(MOSSettingsBean.CILEVEL_ALL));
		assertFalse(occupied.isEnabled());
		DialogDriver.onEDT(() -> job.setSelectedItem(MOSSettingsBean.CALCTYPE_OPT));
		// An optimisation job disables the level, hides the excited choice and enables the
		// coordinates; a single point disables both.
		assertTrue(!level.isEnabled() && !excited.isVisible() && coordinates.isEnabled());
		DialogDriver.onEDT(() -> job.setSelectedItem(MOSSettingsBean.CALCTYPE_SP));
		assertTrue(!level.isEnabled() && !coordinates.isEnabled());
		DialogDriver.press(dialog, "CANCEL");
		assertFalse(edit.get());
	}

	@Test
	void aFileThatCannotBeReadOrWrittenIsReported() throws Exception {
		// A missing file is reported as READ_SETTINGS_ERROR, and editSettings then fails with
		// CACheException.
		Future<Boolean> edit = edit(dir.resolve("missing.set").toFile());
		assertTrue(DialogDriver.takeMessage().startsWith("READ_SETTINGS_ERROR"));
		assertTrue(assertThrows(ExecutionException.class, edit::get).getCause() instanceof CACheException);
		// Writing with a folder path as the target fails with UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> new MOSSettingsBean(settingsFile()).write(dir.toFile()));
	}
}
