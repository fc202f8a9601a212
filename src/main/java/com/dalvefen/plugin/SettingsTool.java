package com.dalvefen.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the plain settings files of the engines: one setting a line, its key, then its value after blanks, "=" or
 * ":" (e.g. "computation_mode ev", "computation_mode = ev"). Empty lines and lines starting with "#" are skipped;
 * of a repeated key the last value counts.
 */
public class SettingsTool {

	/**
	 * Invalid UTF-8 makes readAllLines throw an IOException.
	 */
	public static Map<String, String> readSettings(File settingsFile) throws IOException {
		Map<String, String> settings = new HashMap<String, String>();
		for (String line : Files.readAllLines(settingsFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// The limit of 2 splits at the first separator only, so "a = b:c d" gives key "a" and
			// value "b:c d".
			String[] keyValue = line.split("\\s*[=:\\s]\\s*", 2);
			// A key on its own maps to the empty string.
			settings.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		return settings;
	}
}
