package com.dalvefen.plugin.settings;

import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import javax.swing.JRadioButton;

/**
 * A radio button bound to a settings value: true when chosen, false when another button of its group is chosen.
 */
public class BetterRadioButton extends JRadioButton {

	private static final long serialVersionUID = 1L;

	public BetterRadioButton(String resourceKey, SettingsValue value) {
		// An empty resource key gives a button with no text instead of a resource lookup.
		super(resourceKey.isEmpty() ? "" : ResourceManager.getResource(resourceKey), value.booleanValue());
		SettingsCheckBox.bind(this, value);
	}
}
