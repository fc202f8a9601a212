package com.dalvefen.plugin.settings;

import java.io.File;
import java.io.IOException;

/**
 * The values of one settings file, read from it and written back to it.
 */
public interface SettingsBean {

	void read(File settingsFile) throws IOException;

	void customize(String customization);

	/**
	 * True when the other bean holds equal values; MDMEAnalysisSettingsBean also requires the
	 * other to be of its own class.
	 */
	boolean matches(SettingsBean other);

	/** Writes the values back to the file they were read from. */
	default void write() {
	}

	/** Writes the values to the given file. */
	default void write(File settingsFile) {
	}
}
