/*
 * Plugs a molecular dynamics engine into the compute framework: a modal dialog edits its settings
 * file, the input marked SETTINGS becomes a settings bean, the command line is one executable in
 * the engine directory, and the license checks cache their lookups in inherited fields.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.DynamicsSettingsBean;
import com.dalvefen.plugin.dialog.DynamicsSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DynamicsEngine extends AbstractEngine {

    @Override
    public String getName() {
	return "Dynamics";
    }

    @Override
    public String getDescription() {
	return "Molecular Dynamics - All elements; organics and inorganics; MM2, MM3, and AMBER; adjustable "
		+ "mechanics parameters; conformational searching; energy maps; molecular dynamics calculations.";
    }

    /**
     * The dialog is modal, so setVisible returns only after it closes, and true means the user did
     * not cancel.
     */
    @Override
    public boolean editSettings(String fileName, Component parentComponent) {
	SettingsDialog settingsDialog = new DynamicsSettingsDialog(new File(fileName));
	settingsDialog.setModal(true);
	settingsDialog.setLocationRelativeTo(parentComponent);
	settingsDialog.setVisible(true);

	return !settingsDialog.wasCancelled();
    }

    /**
     * Takes the first input marked SETTINGS in the map's iteration order, or returns null when
     * there is none; the bean reads the file at once, so a read failure surfaces here as
     * IOException.
     */
    @Override
    public SettingsBean getSettingsBean() throws IOException {
	for (File input : inputSet.keySet()) {
	    if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS) {
		return new DynamicsSettingsBean(input);
	    }
	}
	return null;
    }

    @Override
    protected List<String> buildCommandLine() {
	ArrayList<String> command = new ArrayList<>();
	// The executable's absolute path is the only element, with no arguments.
	command.add(myDirectory.getAbsolutePath() + File.separatorChar + "DynamicsManager.exe");

	return command;
    }

    /**
     * A failed engine-license lookup denies only when server is true, while a client goes on; any
     * failure to get the interface license denies, and the result rests on the interface feature
     * alone.
     */
    @Override
    public boolean isLicensed(boolean server) {

	try {
	    if (engineLicense == null) {
		engineLicense = PluginLicense.getInstance(License.Feature.DYNAMICS_ENG, false);
	    }
	} catch (RuntimeException exc) {
	    if (server) {
		return false;
	    }
	}

	try {
	    if (interfaceLicense == null) {
		interfaceLicense = PluginLicense.getInstance(License.Feature.DYNAMICS_IF, false);
	    }
	} catch (RuntimeException exc) {
	    return false;
	}

	return interfaceLicense.isFeatureLicensed(License.Feature.DYNAMICS_IF);
    }

    @Override
    public void cleanChemicalSample() throws IOException {
    }
}
