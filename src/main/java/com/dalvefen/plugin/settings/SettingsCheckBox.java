package com.dalvefen.plugin.settings;

import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

/**
 * A check box bound to a settings value: every change, programmatic ones included, is written into the value
 * in the form the value already has ("1"/"0" or "true"/"false").
 */
public class SettingsCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	public SettingsCheckBox(String resourceKey, SettingsValue value) {
		// An empty key gives an unlabelled box and skips the resource lookup.
		super(resourceKey.isEmpty() ? "" : ResourceManager.getResource(resourceKey), value.booleanValue());
		bind(this, value);
	}

	/** Writes the state of a button into the value whenever it changes. */
	static void bind(javax.swing.AbstractButton button, SettingsValue value) {
		// The form is fixed once, from the value at bind time: a value holding "1" or "0" keeps
		// digits, anything else is written as "true" or "false".
		final boolean digits = value.equals("1") || value.equals("0");
		button.addItemListener(e -> {
			boolean selected = e.getStateChange() == ItemEvent.SELECTED;
			value.replace(digits ? (selected ? "1" : "0") : String.valueOf(selected));
		});
	}
}
