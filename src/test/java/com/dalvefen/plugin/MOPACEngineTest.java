/*
 * Tests MOPACEngine's settings dialog, its cleaning of earlier results from a sample, a full run
 * with the programs in stubs/bin, and the ProcedureMaker converter. Settings files are written
 * inline from a calculate code and a keyword block. Samples use the tab-separated text in SAMPLE,
 * so the tests can check whether cleaning changed it. The converter tests copy a resource tree and
 * inspect the XML that is produced.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.plugin.dialog.MOPACSettingsBean;
import com.dalvefen.plugin.dialog.MOPACSettingsDialog;
import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterTextArea;
import com.dalvefen.plugin.tools.ProcedureMaker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MOPACEngineTest {

	/**
	 * A resource tree that the converter tests copy or read.
	 */
	private static final Path TREE = Path.of("src/test/resources/mopac");

	/**
	 * Two atoms with ids, symbols and partial charges, plus a calculation_history part; cleaning
	 * removes the charges and the history and keeps the symbols.
	 */
	private static final String SAMPLE = "part\tatoms\nprop\tid\tid\t1\t2\nprop\tsym\tstring\tO\tH\n"
			+ "prop\tpartial_charge\tfloat\t-0.8\t0.4\npart\tcalculation_history\nprop\tid\tid\t1\n";

	@TempDir
	Path dir;

	private File settingsFile(String calculate, String keywords) throws Exception {
		Path file = dir.resolve("MOPAC.set");
		// The keywords sit between extraKeyWords and endMOPAC; for example settingsFile("1",
		// "PRECISE") puts calculate 1 and one keyword line.
		Files.writeString(file, "startMOPAC\n   calculate " + calculate + "\n   extraKeyWords\n" + keywords + "\nendMOPAC\n");
		return file.toFile();
	}

	@Test
	void okWritesJobTypeAndKeywordsAndCancelLeavesTheFile() throws Exception {
		File file = settingsFile("1", "");
		Future<Boolean> edit = DialogDriver.start(() -> new MOPACEngine().editSettings(file.getPath(), null));
		MOPACSettingsDialog dialog = DialogDriver.waitFor(MOPACSettingsDialog.class);
		DialogDriver.onEDT(() -> {
			// The first combo box is the job type and the first text area holds the extra
			// keywords.
			DialogDriver.find(dialog.getContentPane(), BetterComboBox.class).get(0).setSelectedItem(MOPACSettingsBean.SCF_ENERGY);
			DialogDriver.find(dialog.getContentPane(), BetterTextArea.class).get(0).setText("PRECISE\nforce");
		});
		DialogDriver.press(dialog, "OK");
		assertTrue(edit.get());
		String written = Files.readString(file.toPath());
		// SCF_ENERGY is saved as calculate 3, and the line break between keywords becomes a space.
		assertTrue(written.contains("calculate 3\n   extraKeyWords\nPRECISE force\n"), written);

		Future<Boolean> again = DialogDriver.start(() -> new MOPACEngine().editSettings(file.getPath(), null));
		MOPACSettingsDialog reopened = DialogDriver.waitFor(MOPACSettingsDialog.class);
		BetterComboBox jobType = DialogDriver.find(reopened.getContentPane(), BetterComboBox.class).get(0);
		assertEquals(MOPACSettingsBean.SCF_ENERGY, jobType.getSelectedItem());
		// An edit followed by CANCEL must leave the file as it was.
		DialogDriver.onEDT(() -> jobType.setSelectedIndex(0));
		DialogDriver.press(reopened, "CANCEL");
		assertFalse(again.get());
		assertEquals(written, Files.readString(file.toPath()));
	}

	@Test
	void runClearsOldResultsRunsTheManagerAndReturnsTheOutputs() throws Exception {
		settingsFile("1", "PRECISE");
		Files.writeString(dir.resolve("water.csf"), SAMPLE);
		Files.writeString(dir.resolve("water.par"), "parameters\n");
		// The water.par file is passed as CUSTOM and does not appear among the outputs.
		List<PluginEventInfo> events = EHTEngineTest.run(new MOPACEngine(), new File("stubs/bin").getAbsoluteFile(), dir.toFile(),
				"MOPAC.set", "SETTINGS", "water.csf", "CSF", "water.par", "CUSTOM");
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		HashMap<?, ?> outputs = (HashMap<?, ?>) events.get(events.size() - 2).get("Output files");
		assertEquals(Set.of(dir.resolve("water.csf").toFile(), dir.resolve("MOPAC.out").toFile()), outputs.keySet());
		assertTrue(events.stream().anyMatch(e -> "Removing previously calculated data".equals(e.get("StatusLog"))));
		assertTrue(events.stream().anyMatch(e -> "PRECISE".equals(e.get("StatusLog"))));
		String sample = Files.readString(dir.resolve("water.csf"));
		// The cleaned sample has lost the history and the charges but kept the symbols.
		assertFalse(sample.contains("calculation_history") || sample.contains("partial_charge"), sample);
		assertTrue(sample.contains("prop\tsym\tstring\tO\tH"), sample);
	}

	@Test
	void resultsAreKeptForTheSixJobTypesAndForForceOr1SCF() throws Exception {
		// Cases 0 to 7 must leave the sample untouched: calculate 2 to 7, and calculate 1 with
		// force or 1scf among the keywords. Cases 8 and 9 must clean it: calculate 1 with no
		// keywords, and FORCES.
		String[][] cases = {{"2", ""}, {"3", ""}, {"4", ""}, {"5", ""}, {"6", ""}, {"7", ""}, {"1", "PRECISE force"}, {"1", " 1scf"},
				{"1", ""}, {"1", "FORCES"}};
		for (int i = 0; i < cases.length; i++) {
			File csf = dir.resolve("water.csf").toFile();
			Files.writeString(csf.toPath(), SAMPLE);
			MOPACEngine engine = new MOPACEngine();
			// No work directory is set here; the paths are already absolute.
			engine.addInputFile(settingsFile(cases[i][0], cases[i][1]).getPath(), TransferrableFiles.SETTINGS);
			engine.addInputFile(csf.getPath(), TransferrableFiles.CSF);
			// Cleaning is called directly, without a run.
			engine.cleanChemicalSample();
			// i < 8 is expected to match SAMPLE unchanged; for i = 8, the plain calculate 1 case,
			// the sample must differ.
			assertEquals(i < 8, Files.readString(csf.toPath()).equals(SAMPLE), String.join("/", cases[i]));
		}
	}

	@Test
	void aFileAfterTheSampleIsOnlyAParameterFile() throws Exception {
		settingsFile("1", "");
		MOPACEngine engine = new MOPACEngine();
		engine.setWorkDirectory(dir.toFile());
		// The settings file is added after the sample, so it is kept as a CUSTOM input and no
		// settings bean is built.
		engine.addInputFile("water.csf", TransferrableFiles.CSF);
		engine.addInputFile("MOPAC.set", TransferrableFiles.SETTINGS);
		assertNull(engine.getSettingsBean());
		assertEquals(TransferrableFiles.CUSTOM, engine.inputSet.get(dir.resolve("MOPAC.set").toFile()));
	}

	@Test
	void licenceIsRefusedEvenWithTheProgramPresent() {
		// Cleared in finally; the licence is refused even with the manager program path set.
		System.setProperty("MOPACExePath", "stubs/bin/MOPACManager.exe");
		try {
			assertFalse(new MOPACEngine().isLicensed(false));
		} finally {
			System.clearProperty("MOPACExePath");
		}
	}

	@Test
	void converterWritesTheMOPAC2012ProceduresAndIndices() throws Exception {
		FileUtils.copyDirectory(TREE.toFile(), dir.toFile());
		Files.createDirectories(dir.resolve("plugins/MOPAC2007/Procedures"));
		// Runs ProcedureMaker's main in a separate JVM on the same class path, with the temporary
		// tree as its working directory, where its output is then found.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), ProcedureMaker.class.getName())
				.directory(dir.toFile()).inheritIO().start();
		// Exit code 0 means the conversion succeeded.
		assertEquals(0, run.waitFor());
		Path out = dir.resolve("plugins/MOPAC2007/Procedures");
		String ws = Files.readString(out.resolve("WS_MOPAC2007.xml"));
		assertTrue(ws.contains("<procedure id=\"MOPAC2012_PM6_Opt\" name=\"MOPAC2012 PM6 geometry\" licensedProducts=\"MOPAC2012,CAChe\">"), ws);
		assertTrue(Files.readString(out.resolve("PL_MOPAC2007.xml")).contains("<description>IR with MOPAC2012 RM1</description>"));
		String procedure = Files.readString(out.resolve("MOPAC2012_PM6_Opt/MOPAC2012_PM6_Opt.xml"));
		assertTrue(procedure.contains("<application>MOPAC2012</application>"), procedure);
		assertTrue(Files.exists(out.resolve("MOPAC2012_RM1_IR/MOPAC2012_RM1_IR.set")));
		String both = Files.readString(out.resolve("MOPAC2012_PM6_RM1_Heat/MOPAC2012_PM6_RM1_Heat.xml"));
		// The combined procedure keeps its id and contains no PDDG.
		assertTrue(both.contains("id=\"MOPAC2012_PM6_RM1_Heat\"") && !both.contains("PDDG"), both);
	}

	@Test
	void converterKeepsOnlyWantedMOGProceduresAndRenamesBothMethods() throws Exception {
		// The named property is left out of the stripped index.
		Document index = new ProcedureMaker().readAndStripIndex(
				TREE.resolve("data/ProcedureData/Indices/global/WSIndex.xml").toFile(), new String[] {"UV-visible transitions"});
		// Only the two MO-G procedures and their two properties remain, under a single category.
		assertEquals(List.of("MO-G_PM6_Opt", "MO-G_PM6_RM1_Heat"), values(index, "//procedure/@id"));
		assertEquals(List.of("optimized geometry", "heat of formation"), values(index, "//property/@name"));
		assertEquals(List.of("ChemicalSample"), values(index, "//category/@id"));
		assertEquals("MO-G PM6 RM1 heat", index.valueOf("//property[2]/procedure/@name"));
		assertEquals("MO-G PM6 then RM1", index.valueOf("//property[2]/procedure/description"));
	}

	@SuppressWarnings("unchecked")
	private static List<String> values(Document document, String xPath) {
		// selectNodes returns a raw List, hence the cast; for an attribute node getText gives its
		// value.
		return ((List<Node>) document.selectNodes(xPath)).stream().map(Node::getText).collect(Collectors.toList());
	}
}
