/*
 * Keeps the location of the Pubchem engine's settings file; the constructor passes it to read,
 * which, like customize, changes nothing, so the bean holds no values beyond that file.
 */
package com.dalvefen.plugin.pubchem;

import com.dalvefen.plugin.settings.SettingsBean;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PubchemSettingsBean implements SettingsBean {
	
	/** Used for logging */
	private static final Logger log = LogManager.getLogger(PubchemSettingsBean.class);
	/** Settings file location */
	private File settingsFile;

	public PubchemSettingsBean(File settingsFile) {
		this.settingsFile = settingsFile;
		read(settingsFile);
	}

	@Override
	public void read(File settingsFile) {
		
	}

	@Override
	public void customize(String customization) {
		
	}

	@Override
	public boolean matches(SettingsBean other) {
		// Any comparison, even with this same bean, reports no match.
		return false;
	}

}
