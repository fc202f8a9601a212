/*
 * Plugs the extended Hückel calculation into the compute-engine framework. It supplies the
 * engine's name and description, a modal settings editor, and a settings bean built from the input
 * file tagged as settings. It also builds the command line that launches the external manager
 * program and checks the license. Input files come from the inherited inputSet map and the launch
 * directory from myDirectory. License objects are kept in inherited fields after the first
 * successful lookup.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.ExtHuckelSettingsBean;
import com.dalvefen.plugin.dialog.ExtHuckelSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extended Huckel Plug-in.
 * 
 */
public class EHTEngine extends AbstractEngine {

	@Override
	public String getName() {
		return "EHT";
	}

	@Override
	public String getDescription() {
		return "EHT (Extended H\u00fcckel) - provides an all-valence-electron empirical approximation " 
                    + "for solving the electronic Schr\u00f6dinger equation. The computation treats all "
                    + "valence electrons and calculates the electronic wavefunction of the structures "
                    + "in the chemical sample file. Double-zeta basis sets are used for d- and f- functions.";
	}
	
	@Override
	public boolean editSettings(final String fileName, final Component component) {
        // Constructing the dialog reads the settings file; if that fails, the dialog constructor
        // throws and the exception leaves this method.
        SettingsDialog dialog = new ExtHuckelSettingsDialog(new File(fileName));
        dialog.setModal(true);
		dialog.setLocationRelativeTo(component);
		// Because the dialog is modal, setVisible blocks until it closes, so the cancel flag read
		// next reflects the user's final choice: true unless they cancelled.
		dialog.setVisible(true);
        return (!(dialog.wasCancelled()));
	}

	@Override
    public SettingsBean getSettingsBean() throws IOException {
        SettingsBean result = null;
		// Returns a bean for the first file tagged SETTINGS in inputSet's key iteration, or null
		// when no input has that tag; the bean constructor reads the file, so an unreadable file
		// raises IOException.
		for (File file : inputSet.keySet()) {
			if (inputSet.get(file) == IComputeEngine.TransferrableFiles.SETTINGS) {
                result = new ExtHuckelSettingsBean(file);
                break;
            }
        }
        return (result);
    }

	@Override
	protected List<String> buildCommandLine() {
		List<String> list = new ArrayList<>();
		// The list holds only the executable's absolute path in the plugin directory; no arguments
		// are passed.
		list.add(myDirectory.getAbsolutePath() + File.separatorChar 
				+ "EHTManager.exe");
		
		return (list);
	}
    
	
	@Override
    public boolean isLicensed(final boolean server) {
        // A missing engine license fails the check only on a server; elsewhere the failure is
        // swallowed and engineLicense stays null, so it is looked up again on the next call.
        if ((engineLicense == null)) {
            try {
                engineLicense = PluginLicense.getInstance(License.Feature.EHT_ENG, false);
            } catch (RuntimeException ifNotLicensedException) {
                if (server) { return (false); }
            }
        }
        // Failing to obtain the interface license fails the check on server and client alike.
        if ((interfaceLicense == null)) {
            try {
                interfaceLicense = PluginLicense.getInstance(License.Feature.EHT_IF, false);
            } catch (RuntimeException ifNotLicensedException) {
                return (false);
            }
        }
        // Once both lookups are done, the answer depends only on the interface license's feature
        // flag.
        return (interfaceLicense.isFeatureLicensed(License.Feature.EHT_IF));
    }
	
}
