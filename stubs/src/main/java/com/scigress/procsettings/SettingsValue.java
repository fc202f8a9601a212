// Stand-in for the workbench's settings value (host class): the text of one setting, read as text, number or flag.
package com.scigress.procsettings;

public class SettingsValue {

	private final StringBuilder text;

	public SettingsValue(String value) {
		text = new StringBuilder(value == null ? "" : value);
	}

	public void replace(String value) {
		text.setLength(0);
		text.append(value);
	}

	public void replace(int start, int end, String value) {
		text.replace(start, end, value);
	}

	public int indexOf(String s, int from) {
		return text.indexOf(s, from);
	}

	/** True for "true" (any case) and "1". */
	public boolean booleanValue() {
		String value = text.toString().trim();
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	public int intValue() {
		return Integer.parseInt(text.toString().trim());
	}

	public double doubleValue() {
		return Double.parseDouble(text.toString().trim());
	}

	/** Case-sensitive comparison with a text. */
	public boolean equals(String value) {
		return text.toString().equals(value);
	}

	public boolean equalsIgnoreCase(String value) {
		return text.toString().equalsIgnoreCase(value);
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
