// Stand-in for the workbench's MD analysis settings (host class): the "key = value" lines of a settings file.
package com.scigress.workspace.md.analysis;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AnalysisSettings {

	private final Map<String, String> values = new HashMap<String, String>();

	/** Reads "key = value" lines into settings; other lines and those starting with # are skipped. */
	static <S extends AnalysisSettings> S read(BufferedReader in, S settings) throws IOException {
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			int equals = line.indexOf('=');
			if (equals > 0 && !line.trim().startsWith("#")) {
				settings.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
			}
		}
		return settings;
	}

	void put(String key, String value) {
		values.put(key, value);
	}

	public String getString(String key, String unset) {
		return values.getOrDefault(key, unset);
	}

	public double getDouble(String key, double unset) {
		return values.containsKey(key) ? Double.parseDouble(values.get(key)) : unset;
	}

	public int getInt(String key, int unset) {
		return values.containsKey(key) ? Integer.parseInt(values.get(key)) : unset;
	}
}
