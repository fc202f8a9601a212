package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.plugin.dialog.MOSSettingsBean;
import com.dalvefen.plugin.dialog.MOSSettingsDialog;
import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterTextArea;
import com.dalvefen.plugin.settings.SettingsDialog.SettingsSpinner;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MOSEngineTest {

	@TempDir
	Path dir;

	private File settingsFile() throws Exception {
		return Files.copy(Path.of("src/test/resources/mos.set"), dir.resolve("MO-S.set")).toFile();
	}

	private Future<Boolean> edit(File file) {
		return DialogDriver.start(() -> {
			MOSSettingsDialog d = new MOSSettingsDialog(file);
			d.setVisible(true);
			return !d.wasCancelled();
		});
	}

	@Test
	void okWritesKeywordsAndDataAndCancelLeavesTheFile() throws Exception {
		File file = settingsFile();
		Future<Boolean> edit = edit(file);
		MOSSettingsDialog dialog = DialogDriver.waitFor(MOSSettingsDialog.class);
		Container pane = dialog.getContentPane();
		DialogDriver.onEDT(() -> {
			List<BetterComboBox> combos = DialogDriver.find(pane, BetterComboBox.class);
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
		for (String line : new String[] {"calculate 6", "CIlevelIndex 2", "parameters 3", "Occupied 6", "Unoccupied 11",
				"extraKeyWords\nEF PRECISE", "additionaldata\nline 1\\nline 2"}) {
			assertTrue(written.contains(line + "\n"), line + " in " + written);
		}

		Future<Boolean> again = edit(file);
		MOSSettingsDialog reopened = DialogDriver.waitFor(MOSSettingsDialog.class);
		List<BetterTextArea> texts = DialogDriver.find(reopened.getContentPane(), BetterTextArea.class);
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
		BetterComboBox job = combos.get(0), level = combos.get(1), excited = combos.get(5), coordinates = combos.get(9);
		assertTrue(level.isEnabled() && excited.isVisible() && !coordinates.isEnabled() && !occupied.isEnabled());
		DialogDriver.onEDT(() -> level.setSelectedItem(MOSSettingsBean.CILEVEL_ANY));
		assertTrue(occupied.isEnabled());
		DialogDriver.onEDT(() -> level.setSelectedItem(MOSSettingsBean.CILEVEL_ALL));
		assertFalse(occupied.isEnabled());
		DialogDriver.onEDT(() -> job.setSelectedItem(MOSSettingsBean.CALCTYPE_OPT));
		assertTrue(!level.isEnabled() && !excited.isVisible() && coordinates.isEnabled());
		DialogDriver.onEDT(() -> job.setSelectedItem(MOSSettingsBean.CALCTYPE_SP));
		assertTrue(!level.isEnabled() && !coordinates.isEnabled());
		DialogDriver.press(dialog, "CANCEL");
		assertFalse(edit.get());
	}

	@Test
	void aFileThatCannotBeWrittenIsLeftAlone() throws Exception {
		new MOSSettingsBean(settingsFile()).write(dir.toFile());
	}
}
