/*
 * Plugs the MO-S manager executable into the compute-engine framework inherited from
 * AbstractEngine. Settings are edited through a modal dialog and later read back from the input
 * file tagged as the settings transfer file. The command line is just the manager executable
 * inside the plugin directory, with no arguments. Licenses are fetched once and kept in inherited
 * fields, and the input molecule file can be stripped of earlier results depending on the job type
 * chosen in those settings.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.MOSSettingsBean;
import com.dalvefen.plugin.dialog.MOSSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.procsettings.SettingsValue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SCIGRESS plugin for driving the MO-SManager.exe
 * executable manager.
 *
 * @see com.dalvefen.iplugin.IComputeEngine
 */
public class MOSEngine extends AbstractEngine {

    public String getName() {
        return "MO-S"; 
    }

    public String getDescription() {
        return "MO-S - Predicts spectroscopic properties of both open and closed-shell molecules. Extends the " +
        		"capabilities of SCIGRESS beyond those provided by MO-G and ZINDO: Semi-empirical methods: " +
        		"AM1, PM3, PM5, INDO/S, CNDO/S, CNDO/S2, CNDO/S3. RPA/CIS methods. Onsagersolvation model.";
    }

	@Override
	public boolean editSettings(String fileName, Component parentComponent) {
		SettingsDialog settingsDialog = new MOSSettingsDialog(new File(fileName));
		settingsDialog.setModal(true);
		settingsDialog.setLocationRelativeTo(parentComponent);
		settingsDialog.setVisible(true);

		// setVisible on a modal dialog blocks until the dialog closes, so the cancel flag is
		// settled here; true means the settings were accepted.
		return !settingsDialog.wasCancelled();
	}
	
    @Override
    public SettingsBean getSettingsBean() throws IOException {
    	// Returns a bean for the first input whose transfer type is SETTINGS; with several, map
    	// iteration order decides, and with none the result is null.
    	for (File input: inputSet.keySet()) {
    		if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS)
    			return new MOSSettingsBean(input);
    	}

    	return null;
    }

    @Override
    protected List<String> buildCommandLine() {
        List<String> command = new ArrayList<>();

        // The list holds one element, the absolute path of MO-SManager.exe in the plugin directory
        // joined with the platform separator, and no arguments.
        command.add(this.myDirectory.getAbsolutePath() + File.separatorChar + "MO-SManager.exe");

        return command;
    }

	@Override
	public boolean isLicensed(boolean server) {
		try {
			// A failed engine lookup is only fatal for server jobs; on the client the check falls
			// through to the interface license.
			if (engineLicense == null) {
				engineLicense = PluginLicense.getInstance(License.Feature.MO_ENG, false);
			}
		} catch (RuntimeException e) {
			// the engine license is only required for server-side jobs
			if (server) {
				return false;
			}
		}
		try {
			if (interfaceLicense == null) {
				interfaceLicense = PluginLicense.getInstance(License.Feature.MO_IF, false);
			}
		} catch (RuntimeException e) {
			return false;
		}
		// The result rests on the interface feature alone; the engine license only matters through
		// the earlier exception path for server jobs.
		return interfaceLicense.isFeatureLicensed(License.Feature.MO_IF);
	}	
	
    @Override
	public void cleanChemicalSample() throws IOException{
		MOSSettingsBean bean = (MOSSettingsBean) getSettingsBean();
		SettingsValue jobType = bean.getJobType();
		
		// CI, RPA and single-point jobs keep existing results; every other job type clears them.
		if(jobType.equals(MOSSettingsBean.CALCTYPE_CI) || jobType.equals(MOSSettingsBean.CALCTYPE_RPA) || jobType.equals(MOSSettingsBean.CALCTYPE_SP)){
			return;
		}
		
		message("Removing previously calculated data");
		
		String inputFilePath = this.getInputFile().getAbsolutePath();
		ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
		ChemicalSampleUtil.clearCalculationResults(cs);
		// Writes back to the same path, overwriting the input file with the cleared sample.
		MoleculeIO.write(cs, inputFilePath);
	}  
}
