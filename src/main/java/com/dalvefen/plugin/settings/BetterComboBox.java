package com.dalvefen.plugin.settings;

import com.scigress.procsettings.SettingsValue;

import java.awt.event.ItemEvent;

import javax.swing.JComboBox;

/**
 * A combo box bound to a settings value: the chosen item is written into the value before any other listener
 * hears of the change.
 */
public class BetterComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	private final SettingsValue value;

	public BetterComboBox(String[] items, SettingsValue value) {
		super(items);
		this.value = value;
		// Setting the selection writes the value's text back into it. If that text is not among
		// the items, the first item stays selected.
		setSelectedItem(value.toString());
	}

	@Override
	protected void fireItemStateChanged(ItemEvent e) {
		// This null check covers any event fired from the super constructor before value is set.
		// DESELECTED events are not written.
		if (value != null && e.getStateChange() == ItemEvent.SELECTED) {
			value.replace((String) e.getItem());
		}
		super.fireItemStateChanged(e);
	}
}
