package com.dalvefen.plugin.settings.mdme;

import com.dalvefen.plugin.settings.SettingsBean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the customizable MD-ME analysis (customizable.set): the names of the physical properties to average
 * over the trajectory, one a line; blank lines and lines starting with # are skipped. Any other text file reads
 * without error, each line taken as a name.
 */
public class MDMEAnalysisSettingsBean implements SettingsBean {

	private final List<String> properties = new ArrayList<String>();

	public MDMEAnalysisSettingsBean(File settingsFile) throws IOException {
		read(settingsFile);
	}

	@Override
	public void read(File settingsFile) throws IOException {
		// Cleared first, so reading again replaces the list instead of appending to it.
		properties.clear();
		for (String line : Files.readAllLines(settingsFile.toPath())) {
			// The comment test uses the trimmed line, so indented "#" lines are skipped too; names
			// are stored trimmed.
			if (!line.isBlank() && !line.trim().startsWith("#")) {
				properties.add(line.trim());
			}
		}
	}

	/** Does nothing. */
	@Override
	public void customize(String customization) {
	}

	@Override
	public boolean matches(SettingsBean other) {
		return other instanceof MDMEAnalysisSettingsBean && properties.equals(((MDMEAnalysisSettingsBean) other).properties);
	}

	/** The property names, in the order of the file. */
	public List<String> getProperties() {
		// The field itself is returned, so changes made by a caller alter this bean and what
		// matches compares.
		return properties;
	}
}
