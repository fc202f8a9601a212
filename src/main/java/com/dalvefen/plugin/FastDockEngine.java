/*
 * Hooks a docking engine into the shared engine framework: it gives a name and description, opens
 * a modal settings dialog on a settings file, and builds a command that launches
 * FastDockManager.exe from the engine directory. License objects are cached in inherited fields,
 * so later checks reuse them. Before a run, calculation results are stripped from CSF input files.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.FastDockSettingsDialog;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FastDockEngine extends AbstractEngine {


	public String getName() {
		return "FastDock";
	}

	public String getDescription() {
		return "FastDock - docking of ligands into active sites by using a genetic algorithm with a fast, simplified potential of mean force (PMF).";
	}

	@Override
	public boolean editSettings(String settingsFileName, Component parentComponent) {
		SettingsDialog dialog = new FastDockSettingsDialog(new File(settingsFileName));
		dialog.setModal(true);
        dialog.setLocationRelativeTo(parentComponent);
        dialog.setVisible(true);
        // setModal(true) makes setVisible block until the dialog closes, so the result is read
        // only after the user is done; it is true unless the dialog was cancelled.
        return !dialog.wasCancelled();
	}

	@Override
	protected List<String> buildCommandLine() {
        List<String> command = new ArrayList<String>();
        // The command holds only the executable path, with no arguments.
        command.add(myDirectory.getAbsolutePath() + File.separatorChar + "FastDockManager.exe");
        return command;
	}
	
	public boolean isLicensed(boolean safeMode) {
        try {
			if(engineLicense == null) {
				engineLicense = PluginLicense.getInstance(License.Feature.FASTDOCK_ENG,false);
			}
        } catch(RuntimeException exc) {
        	// A failure to get the engine license is ignored unless safeMode is set.
        	if(safeMode) {
        		return false;
        	}
        }
        try {
	        if(interfaceLicense==null) {
				interfaceLicense = PluginLicense.getInstance(License.Feature.FASTDOCK_IF,false);
			}
        } catch(RuntimeException exc) {
        	return false;
        }
        // Only the interface license decides the result.
        return interfaceLicense.isFeatureLicensed(License.Feature.FASTDOCK_IF);
    }
	
	@Override
    public void cleanChemicalSample() throws IOException {
    	message("Removing previously calculated data");
    	for(File file : inputSet.keySet()) {
    		// Files of any other transfer type are left untouched.
    		if(inputSet.get(file) != IComputeEngine.TransferrableFiles.CSF)
    			continue;
			String filePath = file.getAbsolutePath();
			ChemicalSample chemicalSample  = MoleculeIO.createChemicalSample(filePath);
			ChemicalSampleUtil.clearCalculationResults(chemicalSample);
			// Each sample is written back to the path it was read from, overwriting that file.
			MoleculeIO.write(chemicalSample, filePath);
    	}
    }

}
