// Stand-in for the workbench's choice entry (host class): the code written to the settings file and the label shown.
package com.scigress.procsettings;

public class SettingsItem {

	private final String code;
	private final String label;

	public SettingsItem(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	/** The label, as combo boxes show it. */
	@Override
	public String toString() {
		return label;
	}
}
