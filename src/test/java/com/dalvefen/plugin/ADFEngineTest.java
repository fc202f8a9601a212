/*
 * Tests ADFEngine's settings dialog and its runs inside a JUnit temporary directory. Every
 * settings file is a copy of src/test/resources/adf.set, so writes never reach the resource.
 * Dialog tests start editSettings as a future through DialogDriver, wait for the
 * ADFSettingsDialog, reach its private widgets by reflection, change them on the event thread,
 * press a button, and then check the future's Boolean and the file. Run tests first write a bean
 * to ADF.set, then run the engine through CACheApplication on a copied water.csf while capturing
 * standard output, and finally re-read the sample to see what the run imported or cleared.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.ADFSettingsBean;
import com.dalvefen.plugin.dialog.ADFSettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ADFEngineTest {

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards; every helper resolves its
	 * files here.
	 */
	@TempDir
	Path dir;

	private File settingsFile() throws Exception {
		// The name ADF.set matches the name runOnWater and
		// onlySinglePointAndFrequenciesKeepEarlierResults pass to the engine.
		Path file = dir.resolve("ADF.set");
		// Files.copy without REPLACE_EXISTING throws if ADF.set already exists, so each test calls
		// this once.
		Files.copy(Path.of("src/test/resources/adf.set"), file);
		return file.toFile();
	}

	/** A private field of an object, e.g. a widget of a dialog. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField sees only fields declared in the runtime class itself, not
			// inherited ones, so the widget must be declared directly in the dialog class.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure, such as a misspelt name, becomes an AssertionError and fails
			// the test instead of surfacing as a checked exception.
			throw new AssertionError(e);
		}
	}

	/**
	 * These typed wrappers fix T at each call, so a field of another type fails with
	 * ClassCastException right at the helper.
	 */
	private static JComboBox<?> combo(Object dialog, String name) {
		return field(dialog, name);
	}

	private static JTextField text(Object dialog, String name) {
		return field(dialog, name);
	}

	private static JCheckBox check(Object dialog, String name) {
		return field(dialog, name);
	}

	private static ADFSettingsDialog open(File file, Future<?>[] edit) throws Exception {
		// The future goes into edit[0], so the caller gets both the dialog and, after OK or
		// Cancel, the Boolean that editSettings returns.
		edit[0] = DialogDriver.start(() -> new ADFEngine().editSettings(file.getPath(), null));
		return DialogDriver.waitFor(ADFSettingsDialog.class);
	}

	@Test
	void okWritesEveryTabAndReadsBackAndCancelLeavesTheFile() throws Exception {
		File file = settingsFile();
		Future<?>[] edit = new Future<?>[1];
		ADFSettingsDialog dialog = open(file, edit);
		assertEquals("GGA:PBE", combo(dialog, "xcPotentials").getSelectedItem().toString());
		assertEquals("0.000001", text(dialog, "finalSCFConvergence").getText());
		// Index choices and their written codes follow the expected lines below: calcTypes 3
		// writes CalcType Freq, beckeGridCombo 3 writes BeckeGrid verygood, and typeOfExcitations
		// 2 writes ExcitType SingletOnly.
		DialogDriver.onEDT(() -> {
			combo(dialog, "calcTypes").setSelectedIndex(3);
			combo(dialog, "beckeGridCombo").setSelectedIndex(3);
			combo(dialog, "typeOfExcitations").setSelectedIndex(2);
			check(dialog, "unrestricted").setSelected(true);
			check(dialog, "calcOrbitals").setSelected(false);
			check(dialog, "useALDA").setSelected(true);
			text(dialog, "pressure").setText("2.5");
			text(dialog, "maxSCFCycles").setText("75");
			text(dialog, "numberOfExcitations").setText("20");
			((JTextArea) field(dialog, "extraKeywords")).setText("Symmetry NOSYM\n  NoPrint SFO\n");
		});
		DialogDriver.press(dialog, "OK");
		// get() blocks until the dialog closes; true means it was left with OK.
		assertEquals(true, edit[0].get());
		String written = Files.readString(file.toPath());
		for (String line : new String[] {"  CalcType Freq", "  XCpotential GGA:PBE", "  BeckeGrid verygood",
				"  ExcitType SingletOnly", "  Unrestricted true", "  CalcOrbitals false", "  ExcitUseALDA true",
				"  ThermoPressure 2.5", "  SCFMaxNumSCFCycl 75", "  ExcitNumberOf 20", "  SCFFinalSCFConv 0.000001",
				"startExtraKeywords\nSymmetry NOSYM\n  NoPrint SFO\nendExtraKeywords"}) {
			// Each line is matched together with its newline, so a longer value such as
			// SCFMaxNumSCFCycl 750 could not pass as a prefix. The extra keywords keep their own
			// indentation between the start and end markers.
			assertTrue(written.contains(line + "\n"), line + " in\n" + written);
		}

		ADFSettingsDialog reopened = open(file, edit);
		// The combo shows the text very good for the code verygood that the file holds.
		assertEquals("very good", combo(reopened, "beckeGridCombo").getSelectedItem().toString());
		assertTrue(check(reopened, "unrestricted").isSelected());
		assertEquals("2.5", text(reopened, "pressure").getText());
		assertEquals("Symmetry NOSYM\n  NoPrint SFO\n", ((JTextArea) field(reopened, "extraKeywords")).getText());
		// This change is made only to check that Cancel discards it: the future then yields false,
		// and the file must equal, byte for byte, what OK wrote.
		DialogDriver.onEDT(() -> check(reopened, "unrestricted").setSelected(false));
		DialogDriver.press(reopened, "CANCEL");
		assertEquals(false, edit[0].get());
		assertEquals(written, Files.readString(file.toPath()));
	}

	@Test
	void aNumberThatDoesNotParseKeepsTheDialogOpen() throws Exception {
		File file = settingsFile();
		String before = Files.readString(file.toPath());
		Future<?>[] edit = new Future<?>[1];
		ADFSettingsDialog dialog = open(file, edit);
		// 3O ends in the letter O, so the text is no whole number.
		DialogDriver.onEDT(() -> text(dialog, "geometryIterations").setText("3O"));
		DialogDriver.press(dialog, "OK");
		// The message names the settings key OptNumGeoIter rather than the widget. The dialog must
		// stay open and the file unchanged.
		assertEquals("OptNumGeoIter: not a whole number: 3O", DialogDriver.takeMessage());
		assertTrue(dialog.isShowing());
		assertEquals(before, Files.readString(file.toPath()));
		DialogDriver.press(dialog, "CANCEL");
		assertEquals(false, edit[0].get());
	}

	/** What a call prints. */
	static String stdout(Callable<?> call) throws Exception {
		// Swaps System.out for a buffer for the length of the call. The finally block restores the
		// old stream even when the call throws. Anything other threads print meanwhile also lands
		// in the buffer.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			call.call();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	private ChemicalSample runOnWater(String calcType, boolean orbitals, String[] printed) throws Exception {
		// The run reads its settings from ADF.set by name, so the calc type and orbitals flag are
		// written there first.
		ADFSettingsBean bean = new ADFSettingsBean(settingsFile());
		bean.calcTypes.selectByCode(calcType);
		bean.calcOrbitals.setChecked(orbitals);
		bean.write();
		Path csf = Files.copy(Path.of("src/test/resources/water.csf"), dir.resolve("water.csf"));
		// printed[0] hands the captured output back beside the returned sample.
		printed[0] = stdout(() -> {
			CACheApplication.run(new ADFEngine(), dir.toFile(), "ADF.set", "SETTINGS", "water.csf", "CSF");
			return null;
		});
		// The sample is re-read from water.csf to see what the run wrote into it.
		return MoleculeIO.createChemicalSample(csf.toString());
	}

	@Test
	void runImportsTheOrbitalsIntoTheSampleAndReturnsTheIsosurface() throws Exception {
		String[] printed = new String[1];
		ChemicalSample water = runOnWater("Opt", true, printed);
		// 5 orbitals holding 10 electrons is 2 per orbital, which matches an occupation of 2.0 for
		// the last orbital, index 4.
		assertTrue(printed[0].contains("\nINFO Read 5 orbitals for 10 electrons\n"), printed[0]);
		assertTrue(printed[0].contains(dir.resolve("adf_homo.iso") + "=ISOSURFACE"), printed[0]);
		assertTrue(printed[0].contains(dir.resolve("water.csf") + "=CSF"), printed[0]);
		// An Opt run leaves no calculation_history, while the SP run below leaves exactly one
		// entry.
		assertNull(water.getSamplePart("calculation_history"));
		DoubleProperty occupation = (DoubleProperty) water.getSamplePart("orbitals").getProperty("occupation");
		assertEquals(5, occupation.size());
		assertEquals(2.0, occupation.get(4).getAsDouble());
	}

	@Test
	void withoutOrbitalsTheRunImportsNothing() throws Exception {
		String[] printed = new String[1];
		ChemicalSample water = runOnWater("SP", false, printed);
		assertTrue(printed[0].contains("Job finished"), printed[0]);
		assertFalse(printed[0].contains("ISOSURFACE"), printed[0]);
		assertNull(water.getSamplePart("orbitals"));
		assertEquals(1, water.getSamplePart("calculation_history").size());
	}

	@Test
	void anUnreadableFileOpensOnTheDefaultsAndAFileThatCannotBeWrittenIsReported() throws Exception {
		// No file exists here. The dialog still opens on the defaults after the error message, and
		// OK creates the file with calc type SP.
		File file = dir.resolve("missing.set").toFile();
		Future<?>[] edit = new Future<?>[1];
		ADFSettingsDialog dialog = open(file, edit);
		assertTrue(DialogDriver.takeMessage().startsWith("Error in settings file:"));
		DialogDriver.press(dialog, "OK");
		assertEquals(true, edit[0].get());
		assertEquals("SP", new ADFSettingsBean(file).calcTypes.getSelectedCode());
		// write is given a directory as its target, which cannot be written as a file, so an
		// UncheckedIOException is expected.
		assertThrows(UncheckedIOException.class, () -> new ADFSettingsBean(file).write(dir.toFile()));
	}

	@Test
	void onlySinglePointAndFrequenciesKeepEarlierResults() throws Exception {
		// One engine serves all four calc types. For each type, the settings are rewritten and
		// water.csf is recopied, so every cleanChemicalSample starts from the same resource
		// sample.
		ADFEngine engine = new ADFEngine();
		engine.setWorkDirectory(dir.toFile());
		engine.setSettings("ADF.set");
		engine.addInputFile("water.csf", IComputeEngine.TransferrableFiles.CSF);
		ADFSettingsBean bean = new ADFSettingsBean(settingsFile());
		for (String calcType : new String[] {"SP", "Freq", "Opt", "TSOpt"}) {
			bean.calcTypes.selectByCode(calcType);
			bean.write();
			// REPLACE_EXISTING is needed because water.csf already exists from the previous pass.
			Path csf = Files.copy(Path.of("src/test/resources/water.csf"), dir.resolve("water.csf"), StandardCopyOption.REPLACE_EXISTING);
			engine.cleanChemicalSample();
			ChemicalSample water = MoleculeIO.createChemicalSample(csf.toString());
			boolean kept = calcType.equals("SP") || calcType.equals("Freq");
			// Only SP and Freq keep both calculation_history and the atoms' partial_charge.
			assertEquals(kept, water.getSamplePart("calculation_history") != null, calcType);
			assertEquals(kept, water.getAtomsTable().getProperty("partial_charge") != null, calcType);
		}
	}
}
