// Stand-in for the workbench's on/off setting (host class): written as "true" or "false".
package com.scigress.procsettings;

public class SettingsCheck {

	private final String key;
	private boolean checked;

	public SettingsCheck(String key, boolean checked) {
		this.key = key;
		this.checked = checked;
	}

	public String getSettingsKey() {
		return key;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/** "true" (any case) or "1" checks it, anything else clears it. */
	public void fromString(String text) {
		checked = text.equalsIgnoreCase("true") || text.equals("1");
	}

	@Override
	public String toString() {
		return String.valueOf(checked);
	}
}
