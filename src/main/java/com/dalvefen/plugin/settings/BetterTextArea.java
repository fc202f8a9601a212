package com.dalvefen.plugin.settings;

import com.scigress.procsettings.SettingsValue;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text area bound to a settings value: it starts with the value's text and every edit is written into the value.
 */
public class BetterTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	public BetterTextArea(SettingsValue value) {
		super(value.toString());
		setLineWrap(true);
		setWrapStyleWord(true);
		getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				// The whole text is written on every edit, so the value always matches the area.
				value.replace(getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				value.replace(getText());
			}

			// Attribute changes leave the text as it is, so nothing is written.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}
}
