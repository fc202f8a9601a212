// Stand-in for the workbench's choice setting (host class): one of a fixed list of items, kept by its code.
package com.scigress.procsettings;

public class SettingsChoice {

	private final String key;
	private final SettingsItem[] items;
	private int selected;

	public SettingsChoice(String key, int defaultIndex, SettingsItem[] items) {
		this.key = key;
		this.items = items;
		this.selected = defaultIndex;
	}

	public String getSettingsKey() {
		return key;
	}

	public SettingsItem[] getOptions() {
		return items;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public String getSelectedCode() {
		return items[selected].getCode();
	}

	/** Selects the item with the code; an unknown code leaves the selection as it was. */
	public void selectByCode(String code) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getCode().equals(code)) {
				selected = i;
			}
		}
	}

	public void selectByItem(SettingsItem item) {
		selectByCode(item.getCode());
	}
}
