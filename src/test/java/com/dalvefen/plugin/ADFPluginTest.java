/*
 * Tests the plugin's menu. The Viewer item's enabled state follows the active sample's .io
 * directory, and a click runs the program set in viewerPath on the file found there. A second test
 * covers a refused licence, both in setup and at start.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.SwingApplication;
import com.scigress.CACheApplication;
import com.scigress.proxy.WorkspaceProxyContainer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ADFPluginTest {

	@TempDir
	Path dir;

	/** Opens the ADF menu as a user would and tells whether Viewer is enabled then. */
	private static boolean viewerEnabled(JMenu adf) throws Exception {
		// Selecting and then deselecting the menu fires its menu listeners the way opening it
		// would, so whatever they set is current when the item is read.
		DialogDriver.onEDT(() -> {
			adf.setSelected(true);
			adf.setSelected(false);
		});
		return adf.getItem(0).isEnabled();
	}

	private static void waitForLines(Path file, int lines) throws Exception {
		// Polls at most 100 times, 50 ms apart, about five seconds in all. On timeout it returns
		// quietly and leaves the failure to the following assertion.
		for (int i = 0; i < 100 && (!Files.exists(file) || Files.readAllLines(file).size() < lines); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void viewerIsEnabledByTheSamplesOutputAndStartsTheViewerOnIt() throws Exception {
		ADFPlugin plugin = new ADFPlugin();
		File viewer = new File("stubs/bin/adfview").getAbsoluteFile();
		// viewerPath is private, so reflection points it at the program in the project's stubs/bin
		// directory.
		Field path = ADFPlugin.class.getDeclaredField("viewerPath");
		path.setAccessible(true);
		path.set(plugin, viewer);
		JFrame frame = CACheApplication.menus(plugin);
		try {
			JMenu analyze = frame.getJMenuBar().getMenu(0);
			JMenu adf = (JMenu) analyze.getMenuComponent(1);
			assertEquals("ADF", adf.getText());
			JMenuItem item = adf.getItem(0);
			assertEquals("Viewer", item.getText());
			plugin.addMenus(new SwingApplication(frame));
			// Adding menus again to the same frame must not duplicate them: the Analyze menu still
			// has two entries and ADF two items.
			assertEquals(2, analyze.getMenuComponentCount());
			assertEquals(2, adf.getItemCount());

			// Viewer stays disabled with no sample, and also with a sample whose water.io is still
			// empty. Only once water.runkf exists does it become enabled.
			WorkspaceProxyContainer.getWorkspaceProxy().setActiveChemicalSample(null);
			assertFalse(viewerEnabled(adf));
			Path csf = dir.resolve("water.csf");
			Files.writeString(csf, "");
			WorkspaceProxyContainer.getWorkspaceProxy().setActiveChemicalSample(MoleculeIO.createChemicalSample(csf.toString()));
			Path io = Files.createDirectory(dir.resolve("water.io"));
			assertFalse(viewerEnabled(adf));
			Files.writeString(io.resolve("water.runkf"), "kf");
			assertTrue(viewerEnabled(adf));

			Path log = io.resolve("adfview.log");
			DialogDriver.onEDT(item::doClick);
			waitForLines(log, 1);
			Files.writeString(io.resolve("TAPE21.t21"), "tape21");
			DialogDriver.onEDT(item::doClick);
			waitForLines(log, 2);
			// Each click appends one line naming a file and its size: kf is 2 bytes and tape21 is
			// 6. So the second click, made after TAPE21.t21 appeared, used that file.
			assertEquals("water.runkf 2 bytes\nTAPE21.t21 6 bytes\n", Files.readString(log));
		} finally {
			WorkspaceProxyContainer.getWorkspaceProxy().setActiveChemicalSample(null);
			DialogDriver.onEDT(frame::dispose);
		}
	}

	@Test
	void licenceIsRefusedSoSetupSkipsTheViewerAndTheStartStops() throws Exception {
		// The property is cleared in finally, so later tests never see it.
		System.setProperty("ADFViewerPath", new File("stubs/bin/adfview").getAbsolutePath());
		try {
			assertFalse(new ADFPlugin().setup(null));
		} finally {
			System.clearProperty("ADFViewerPath");
		}
		String printed = ADFEngineTest.stdout(() -> {
			CACheApplication.main(new String[] {ADFPlugin.class.getName(), "menus"});
			return null;
		});
		// The output is trimmed, so the println newline does not matter.
		assertEquals("ADF: no valid licence, stopped.", printed.trim());
	}
}
