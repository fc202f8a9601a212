/*
 * Tests MDMEAnalysis through EHTEngineTest.run on a small water trajectory. The settings file's
 * name picks the analysis and its text carries the options. The trajectory is found in the work
 * folder unless an external map is passed. The tests check the files listed under Output files and
 * their contents, a stop request, and the failure reasons.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.plugin.mdmeanalysis.MDMEAnalysis;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDMEAnalysisTest {

	@TempDir
	Path dir;

	/** A water molecule moving 0.1 Å along x per frame of 0.01 ps in a 10 Å box. */
	private File trajectory(Path folder, String name) throws Exception {
		// A header with the atom count and elements, then for each frame a time line, a cell line,
		// a temperature line and one coordinate line for each atom.
		StringBuilder text = new StringBuilder("atoms 3\nO\nH\nH\n");
		for (int f = 0; f < 4; f++) {
			// The oxygen x coordinate is 1.0, 1.1, 1.2 and 1.3 over frames 0 to 3, and the
			// temperature is 300 to 303.
			double x = 1 + 0.1 * f;
			text.append("frame " + 0.01 * f + "\ncell 10 10 10\ntemperature = " + (300 + f) + "\n")
					.append(x + " 1 1\n" + (x + 0.96) + " 1 1\n" + (x - 0.24) + " 1.93 1\n");
		}
		Files.createDirectories(folder);
		return Files.writeString(folder.resolve(name), text).toFile();
	}

	private List<PluginEventInfo> run(MDMEAnalysis engine, String settings, String text, String... inputs) throws Exception {
		Files.writeString(dir.resolve(settings), text);
		// The settings file comes first with the SETTINGS type, followed by any extra name and
		// type pairs.
		String[] all = new String[inputs.length + 2];
		all[0] = settings;
		all[1] = "SETTINGS";
		System.arraycopy(inputs, 0, all, 2, inputs.length);
		return EHTEngineTest.run(engine, dir.toFile(), dir.toFile(), all);
	}

	private static Object end(List<PluginEventInfo> events, String key) {
		// Always the event before the last one.
		return events.get(events.size() - 2).get(key);
	}

	@Test
	void analysesOfATrajectoryInTheWorkFolder() throws Exception {
		trajectory(dir, "water.map");
		List<PluginEventInfo> events = run(new MDMEAnalysis(), "MSD.set", "element = O\n");
		// Progress counts the four frames.
		assertTrue(events.stream().anyMatch(e -> "Calculated 1 out of 4".equals(e.get("StatusLog"))));
		assertEquals(Map.of(dir.resolve("MSD.xy").toFile(), IComputeEngine.TransferrableFiles.MD_ANALYSIS,
				dir.resolve("D.xy").toFile(), IComputeEngine.TransferrableFiles.MD_ANALYSIS), end(events, "Output files"));
		// 0.01 is (0.1 Å)², the squared shift of the oxygen after one frame.
		assertEquals(0.01, Double.parseDouble(Files.readAllLines(dir.resolve("MSD.xy")).get(3).split(" ")[1]), 1e-9);

		assertTrue(end(run(new MDMEAnalysis(), "customizable.set", "temperature\nvolume\n"), "Output files") instanceof Map);
		String yaml = Files.readString(dir.resolve("result.yaml"));
		// The mean temperature is (300 + 301 + 302 + 303) / 4 = 301.5, and the volume of the 10 Å
		// cube is 1000.
		assertTrue(yaml.contains("temperature: 301.5") && yaml.contains("volume: 1000.0"), yaml);

		// the VOR settings name their DTD, found in the CAChePath folder
		Files.writeString(Files.createDirectories(dir.resolve("cache")).resolve("vor.dtd"), "<!ELEMENT VOR EMPTY><!ATTLIST VOR grid CDATA #IMPLIED>");
		// Cleared in finally so later tests do not inherit the folder.
		System.setProperty("CAChePath", dir.resolve("cache").toString());
		Map<?, ?> voronoi;
		try {
			voronoi = (Map<?, ?>) end(run(new MDMEAnalysis(), "VOR.xml", "<!DOCTYPE VOR SYSTEM \"vor.dtd\"><VOR grid=\"5\"/>"), "Output files");
		} finally {
			System.clearProperty("CAChePath");
		}
		assertEquals(Map.of(dir.resolve("water.vor").toFile(), IComputeEngine.TransferrableFiles.MD_ANALYSIS), voronoi);
		// Skips the header line and sums the third column: the cell volumes must add up to the
		// 1000 Å³ box.
		double total = Files.readAllLines(dir.resolve("water.vor")).stream().skip(1).mapToDouble(l -> Double.parseDouble(l.split(" ")[2])).sum();
		assertEquals(1000, total, 1e-6);
	}

	@Test
	void aStopRequestEndsTheRunWithNoOutputs() throws Exception {
		trajectory(dir, "water.map");
		MDMEAnalysis engine = new MDMEAnalysis() {
			@Override
			public boolean calcProgressed(int step, int total, String note) {
				// Asks to stop at every progress report; the run still ends as finished, but with
				// no outputs.
				sendTerminate(IComputeEngine.TerminateMethod.STOP);
				return super.calcProgressed(step, total, note);
			}
		};
		List<PluginEventInfo> events = run(engine, "PAR_RIN.set", "rmax = 3\n");
		assertEquals(List.of("started", "finished"), events.get(events.size() - 1).get("Events"));
		assertEquals(Map.of(), end(events, "Output files"));
		assertFalse(Files.exists(dir.resolve("PAR.xy")));
	}

	@Test
	void theExternalMapIsTakenBeforeTheWorkFolder() throws Exception {
		trajectory(dir, "water.map");
		File external = trajectory(dir.resolve("elsewhere"), "water.sim");
		// The external map is passed with the EXTERNAL_MD_MAP type; the result is written next to
		// it, not in the work folder, even though the work folder holds water.map.
		Map<?, ?> outputs = (Map<?, ?>) end(run(new MDMEAnalysis(), "XIN.set", "bins = 4\n", external.getPath(), "EXTERNAL_MD_MAP"), "Output files");
		assertEquals(Map.of(new File(external.getParentFile(), "XIN.xy"), IComputeEngine.TransferrableFiles.MD_ANALYSIS), outputs);

		// An external map that does not exist fails with its path in the reason.
		List<PluginEventInfo> missing = run(new MDMEAnalysis(), "XIN.set", "", dir.resolve("gone.sim").toString(), "EXTERNAL_MD_MAP");
		assertEquals("Specified map file does not exist: " + dir.resolve("gone.sim"), end(missing, "Reason"));
	}

	@Test
	void aNameThatIsNoMethodOrNoTrajectoryFails() throws Exception {
		List<PluginEventInfo> events = run(new MDMEAnalysis(), "DIFF.set", "");
		// DIFF names no analysis; MSD with no trajectory in the folder fails on the missing map.
		assertEquals("Analysis settings file name does not indicate a valid analysis method: DIFF", end(events, "Reason"));
		events = run(new MDMEAnalysis(), "MSD.set", "");
		assertEquals("Input map file not specified and cannot be located", end(events, "Reason"));
	}

	@Test
	void aSettingsBeanForAnySettingsFileAndNoLicence() throws Exception {
		MDMEAnalysis engine = new MDMEAnalysis();
		engine.setWorkDirectory(dir.toFile());
		// This VOR settings file has no DOCTYPE, and a bean is still returned.
		Files.writeString(dir.resolve("VOR.xml"), "<VOR grid=\"5\"/>");
		engine.addInputFile("VOR.xml", IComputeEngine.TransferrableFiles.SETTINGS);
		assertNotNull(engine.getSettingsBean());
		assertFalse(engine.isLicensed(false));
		assertFalse(engine.isLicensed(true));
	}
}
