// Stand-in for the workbench's whole-number setting (host class): parsed from text and written as is.
package com.scigress.procsettings;

import java.text.ParseException;

public class SettingsInteger {

	private final String key;
	private int value;

	public SettingsInteger(String key, int value) {
		this.key = key;
		this.value = value;
	}

	public String getSettingsKey() {
		return key;
	}

	public String getValue() {
		return String.valueOf(value);
	}

	/** @throws ParseException when the text is no whole number */
	public void setValue(String text) throws ParseException {
		try {
			value = Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new ParseException(key + ": not a whole number: " + text, 0);
		}
	}
}
