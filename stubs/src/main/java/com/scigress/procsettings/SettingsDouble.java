// Stand-in for the workbench's decimal setting (host class): parsed from text, written with at most its digits.
package com.scigress.procsettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

public class SettingsDouble {

	private final String key;
	private final DecimalFormat format;
	private double value;

	public SettingsDouble(String key, double value, int digits) {
		this.key = key;
		this.value = value;
		format = new DecimalFormat("0." + "#".repeat(digits), DecimalFormatSymbols.getInstance(Locale.US));
	}

	public String getSettingsKey() {
		return key;
	}

	public String getValue() {
		return format.format(value);
	}

	/** @throws ParseException when the text is no number */
	public void setValue(String text) throws ParseException {
		try {
			value = Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			throw new ParseException(key + ": not a number: " + text, 0);
		}
	}
}
