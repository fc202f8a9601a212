/*
 * Tests CONFLEXEngine's settings dialogs and its runs on butane.csf in a JUnit temporary
 * directory. Resources are copied over any earlier copy, so helpers may be called repeatedly
 * within one test. Dialog tests find widgets through DialogDriver.find, either by class in
 * component order or as buttons by text such as FLAP_RING_CORNERS. They change the widgets on the
 * event thread, press a button, and then compare the file and the future's result. Run tests call
 * preProcess, cleanChemicalSample or a full run, then re-read butane.csf to see what changed.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.plugin.dialog.CONFLEXSettingsDialog;
import com.dalvefen.plugin.dialog.MechanicsSettingsDialog;
import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.SettingsDialog.SettingsSpinner;
import com.scigress.CACheException;
import com.scigress.chemicalsample.DihedralLabel;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CONFLEXEngineTest {

	@TempDir
	Path dir;

	private Path copy(String name) throws Exception {
		// REPLACE_EXISTING lets engine() run several times in one test, as the loop and label
		// tests below do.
		return Files.copy(Path.of("src/test/resources", name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
	}

	/** An engine on butane.csf and conflex.set with the output format given. */
	private CONFLEXEngine engine(String stepID, String outputFormat) throws Exception {
		Path settings = copy("conflex.set");
		// If conflex.set lacked the exact text outputFormat ALL, the replace would change nothing
		// and the file's own format would stay.
		Files.writeString(settings, Files.readString(settings).replace("outputFormat ALL", "outputFormat " + outputFormat));
		copy("butane.csf");
		CONFLEXEngine engine = new CONFLEXEngine();
		// The step ID decides labelling: the label test shows only CONFLEX_PL adds search labels.
		engine.setStepID(stepID);
		engine.setWorkDirectory(dir.toFile());
		engine.setSettings("conflex.set");
		engine.addInputFile("butane.csf", TransferrableFiles.CSF);
		return engine;
	}

	private Future<Boolean> edit(Path file) {
		// Returns the future at once; get() yields true for OK and false for Cancel.
		return DialogDriver.start(() -> new CONFLEXEngine().editSettings(file.toString(), null));
	}

	private static void set(Container dialog, String text, boolean selected) {
		// Takes the first button in the tree with that text; get() throws NoSuchElementException
		// when none matches, which fails the test.
		DialogDriver.find(dialog, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().setSelected(selected);
	}

	@Test
	void settingsOkWritesWhatReadsBackAndCancelLeavesTheFile() throws Exception {
		Path file = copy("conflex.set");
		Future<Boolean> edit = edit(file);
		CONFLEXSettingsDialog dialog = DialogDriver.waitFor(CONFLEXSettingsDialog.class);
		// FLIP_RING_EDGES is not touched here, yet the reopened dialog shows it selected, so it
		// must already be on in conflex.set.
		DialogDriver.onEDT(() -> {
			set(dialog, "FLAP_RING_CORNERS", true);
			set(dialog, "ROTATE_DIHEDRALS", true);
			set(dialog, "NEW_CONFORMERS", true);
			set(dialog, "RETURN_CSF", true);
			// Spinners and combos are picked by their position in component order. The expected
			// lines below tie them to keys: spinner 2 is searchLimit, 3 is maxNoConformers, 5 is
			// timeLimit, and combo 2 is timeLimitUnits.
			List<SettingsSpinner> spinners = DialogDriver.find(dialog.getContentPane(), SettingsSpinner.class);
			spinners.get(2).setValue(2.5);
			spinners.get(3).setValue(200);
			spinners.get(5).setValue(3);
			DialogDriver.find(dialog.getContentPane(), BetterComboBox.class).get(2).setSelectedItem("HOURS");
		});
		DialogDriver.press(dialog, "OK");
		assertTrue(edit.get());
		String written = Files.readString(file);
		// Selected methods appear between startMethods and endMethods in the order flip, flap,
		// rotation, with searchLimit directly after. NEW_CONFORMERS writes condense NEW, and
		// RETURN_CSF writes outputFormat BEST.
		assertTrue(written.contains("startMethods\n    flip\n    flap\n    rotation\n  endMethods\n  searchLimit 2.5\n"), written);
		assertTrue(written.contains("maxNoConformers 200\n"));
		assertTrue(written.contains("condense NEW\n"));
		assertTrue(written.contains("outputFormat BEST\n"));
		assertTrue(written.contains("timeLimit 3\n  timeLimitUnits HOURS\n"));

		Future<Boolean> again = edit(file);
		CONFLEXSettingsDialog reopened = DialogDriver.waitFor(CONFLEXSettingsDialog.class);
		List<AbstractButton> buttons = DialogDriver.find(reopened.getContentPane(), AbstractButton.class);
		for (String text : List.of("FLIP_RING_EDGES", "FLAP_RING_CORNERS", "ROTATE_DIHEDRALS", "NEW_CONFORMERS", "RETURN_CSF")) {
			assertTrue(buttons.stream().anyMatch(b -> text.equals(b.getText()) && b.isSelected()), text);
		}
		List<SettingsSpinner> spinners = DialogDriver.find(reopened.getContentPane(), SettingsSpinner.class);
		// The boxed literals compare the types too: the double spinner holds a Double 2.5, the int
		// spinner an Integer 3.
		assertEquals(2.5, spinners.get(2).getValue());
		assertEquals(3, spinners.get(5).getValue());
		assertEquals("HOURS", DialogDriver.find(reopened.getContentPane(), BetterComboBox.class).get(2).getSelectedItem());
		// This change only exists so that Cancel can discard it; the file must stay exactly as OK
		// wrote it.
		DialogDriver.onEDT(() -> set(reopened, "RETURN_MAP", true));
		DialogDriver.press(reopened, "CANCEL");
		assertFalse(again.get());
		assertEquals(written, Files.readString(file));
	}

	@Test
	void noPerturbationModeShowsTheMessageAndWritesNothing() throws Exception {
		Path file = copy("conflex.set");
		String before = Files.readString(file);
		Future<Boolean> edit = edit(file);
		CONFLEXSettingsDialog dialog = DialogDriver.waitFor(CONFLEXSettingsDialog.class);
		// Unchecking FLIP_RING_EDGES leaves no perturbation method on, as the message confirms. OK
		// then refuses, and both the dialog and the file are left as they were.
		DialogDriver.onEDT(() -> set(dialog, "FLIP_RING_EDGES", false));
		DialogDriver.press(dialog, "OK");
		assertEquals("PERTURBATION_METHOD_NOT_SELECTED", DialogDriver.takeMessage());
		assertTrue(dialog.isShowing());
		assertEquals(before, Files.readString(file));
		DialogDriver.press(dialog, "CANCEL");
		assertFalse(edit.get());
	}

	@Test
	void editSettingsOpensTheOptimizerDialogOnMechanicsSet() throws Exception {
		Path file = copy("conflex.set");
		Path mechanics = copy("Mechanics.set");
		Future<Boolean> edit = edit(file);
		CONFLEXSettingsDialog dialog = DialogDriver.waitFor(CONFLEXSettingsDialog.class);
		// EDIT_SETTINGS opens the optimizer dialog on Mechanics.set, owned by the CONFLEX dialog.
		DialogDriver.press(dialog, "EDIT_SETTINGS");
		MechanicsSettingsDialog optimizer = DialogDriver.waitFor(MechanicsSettingsDialog.class);
		assertEquals(dialog, optimizer.getOwner());
		DialogDriver.onEDT(() -> {
			// Per the lines checked below, CACHE_MM2 is written as force_field MM2, and spinners
			// 0, 1 and 2 set convergence, iterLimit and relaxation.
			DialogDriver.find(optimizer.getContentPane(), BetterComboBox.class).get(0).setSelectedItem("CACHE_MM2");
			List<SettingsSpinner> spinners = DialogDriver.find(optimizer.getContentPane(), SettingsSpinner.class);
			spinners.get(0).setValue(0.0001);
			spinners.get(1).setValue(500);
			spinners.get(2).setValue(0.5);
		});
		DialogDriver.press(optimizer, "OK");
		// Running an empty task on the event thread lets the events queued by OK finish first, so
		// the file is read only after it has been written.
		DialogDriver.onEDT(() -> { });
		String written = Files.readString(mechanics);
		assertTrue(written.contains("force_field MM2\n"), written);
		assertFalse(written.contains("augmented"));
		assertTrue(written.contains("van_der_Waals\n"));
		assertTrue(written.contains("relaxation 0.5\n"));
		assertTrue(written.contains("convergence 0.0001\n"));
		assertTrue(written.contains("iterLimit 500\n"));
		// The CONFLEX dialog is still open after the optimizer's OK, and leaving it with Cancel
		// yields false.
		DialogDriver.press(dialog, "CANCEL");
		assertFalse(edit.get());
	}

	@Test
	void anUnreadableFileIsReportedAndNoDialogOpens() throws Exception {
		// A missing file shows a READ_SETTINGS_ERROR message and opens no dialog. The future then
		// fails with a CACheException as its cause.
		Future<Boolean> edit = edit(dir.resolve("missing.set"));
		assertTrue(DialogDriver.takeMessage().startsWith("READ_SETTINGS_ERROR"));
		assertTrue(assertThrows(ExecutionException.class, edit::get).getCause() instanceof CACheException);
	}

	@Test
	void plRunLabelsAndCleansTheSampleThenRunsTheManager() throws Exception {
		CONFLEXEngine engine = engine("CONFLEX_PL", "ALL");
		// The engine reports itself unlicensed, yet the run below still goes through to its
		// finished event.
		assertFalse(engine.isLicensed(false));
		List<PluginEventInfo> events = EHTEngineTest.run(engine, new File("stubs/bin").getAbsoluteFile(), dir.toFile());
		// The last event carries the list of event names, and the one before it carries the output
		// files keyed by File.
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		HashMap<?, ?> outputs = (HashMap<?, ?>) events.get(events.size() - 2).get("Output files");
		assertTrue(outputs.containsKey(dir.resolve("butane.csf").toFile()));
		assertTrue(outputs.containsKey(dir.resolve("CONFLEX.out").toFile()));
		assertEquals("CONFLEX stand-in ran on butane.csf with 1 search torsions", Files.readString(dir.resolve("CONFLEX.out")).trim());
		assertTrue(events.stream().anyMatch(e -> "Removing previously calculated data".equals(e.get("StatusLog"))));
		// The status log and the missing calculation_history both show that the earlier results
		// were cleared before the run.
		assertNull(MoleculeIO.createChemicalSample(dir.resolve("butane.csf").toString()).getSamplePart("calculation_history"));
	}

	@Test
	void labelsAreAddedOnlyForPLStepsToASampleWithoutSearchLabels() throws Exception {
		String csf = dir.resolve("butane.csf").toString();
		engine("CONFLEX", "ALL").preProcess();
		// A step other than CONFLEX_PL adds no dihedral label table at all.
		assertNull(MoleculeIO.createChemicalSample(csf).getDihedralLabelTable());

		CONFLEXEngine engine = engine("CONFLEX_PL", "ALL");
		// Appends one label whose search flag is 0, so the sample has labels but none for search.
		// The PL step then adds a search label, giving two, with the old one still not for search.
		Files.writeString(Path.of(csf), "part\tdihedral_label\nprop\tid\tid\t1\nprop\tsearch\tint\t0\n", StandardOpenOption.APPEND);
		engine.preProcess();
		DihedralLabel labels = MoleculeIO.createChemicalSample(csf).getDihedralLabelTable();
		assertEquals(2, labels.size());
		assertFalse(labels.isSearchLabel(labels.getPartRef(0)));
		assertTrue(labels.isSearchLabel(labels.getPartRef(1)));

		String labelled = Files.readString(Path.of(csf));
		// A sample that already has a search label must come out of a second preProcess unchanged,
		// byte for byte.
		engine.preProcess();
		assertEquals(labelled, Files.readString(Path.of(csf)));
	}

	@Test
	void onlyBestAndAllClearEarlierResults() throws Exception {
		for (String format : List.of("BEST", "SEQUENCE", "ALL")) {
			// engine() recopies butane.csf on each pass, so every format starts from the resource
			// sample.
			engine("CONFLEX", format).cleanChemicalSample();
			boolean cleared = MoleculeIO.createChemicalSample(dir.resolve("butane.csf").toString()).getSamplePart("calculation_history") == null;
			// Only SEQUENCE keeps calculation_history; BEST and ALL clear it.
			assertEquals(!format.equals("SEQUENCE"), cleared, format);
		}
	}
}
