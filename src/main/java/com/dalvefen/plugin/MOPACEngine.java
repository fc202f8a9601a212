/*
 * Connects MOPAC to the compute-engine framework on top of AbstractEngine. It supplies the
 * engine's name and description, a settings dialog, and a settings bean read from the input set.
 * It also builds a command line that runs MOPACManager.exe from myDirectory, checks that the
 * executable and its license are present, and clears earlier calculation results from the input
 * sample before some jobs. The inherited inputSet map, from each input file to its transferrable
 * type, holds the state these methods share. interfaceLicense caches the license between checks.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.MOPACSettingsBean;
import com.dalvefen.plugin.dialog.MOPACSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.procsettings.SettingsValue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MOPACEngine extends AbstractEngine {	
	
	private static final Logger m_log = LogManager.getLogger(MOPACEngine.class);

	public MOPACEngine() {
		super();
	}

	public String getName() {
		return "MOPAC";
	}

	public String getDescription() {
		return "MOPAC is a general-purpose semi-empirical molecular orbital package for the study of solid state, solution and gas phase molecular structures and reactions. "+
		"Quantum methods are used to compute structure and properties such as molecular orbitals, vibrational spectra, " +
		" thermodynamic quantities, isotopic substitution effects, radicals, ions, peptides and polymers. " +
		"MOPAC is also used to generate descriptors for quantitative structure-property (or activity) relationships " +
		"and to predict a wide variety of biological and other properties including carcinogenicity, vapor pressure, water solubility, and reaction rates.";
	}

	/**
	 * Because the dialog is modal, setVisible blocks until the user closes it. The result is true
	 * unless the dialog was cancelled.
	 */
	public boolean editSettings(String fileName, Component parentComponent) {
		SettingsDialog settingsDialog = new MOPACSettingsDialog(new File(fileName));
		settingsDialog.setModal(true);		
		settingsDialog.setLocationRelativeTo(parentComponent);
		settingsDialog.setVisible(true);
		return !settingsDialog.wasCancelled();
	}

	/**
	 * Scans inputSet for a file tagged SETTINGS and wraps it in a bean. Returns null when no such
	 * file has been added.
	 */
	public SettingsBean getSettingsBean() throws IOException {
		for (File input: inputSet.keySet()) {
			if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS) {
				return new MOPACSettingsBean(input);
			}
		}
		return null;
	}
	
	/*
	 * Once a CSF has been submitted to the engine, any further input file
	 * is treated as a parameter file.
	 */
	@Override
	public void addInputFile(String inputFileName,
			IComputeEngine.TransferrableFiles inputType) {
		// The flag is ORed across every stored type. For example, once a CSF is stored, a second
		// file is passed to setParameters instead of being added to inputSet.
		boolean csfAlreadyPresent = false;
		for (IComputeEngine.TransferrableFiles type: inputSet.values()) {
			csfAlreadyPresent |= type == IComputeEngine.TransferrableFiles.CSF;
		}
		if (csfAlreadyPresent) {
			setParameters(inputFileName);
		}
		else {
			super.addInputFile(inputFileName, inputType);
		}
	}
	

	protected List<String> buildCommandLine() {
		ArrayList<String> command = new ArrayList<String>();
		// The command is only the manager executable's absolute path, with no arguments.
		command.add(myDirectory.getAbsolutePath()+File.separatorChar+"MOPACManager.exe");
		return command;
	}

	public boolean isLicensed(boolean server)
	{
		m_log.debug("Verifying MOPAC existence and license");
		// exe presence
		String mopacExePath = SCIGRESSPreferences.getMOPACExePath();                      
		// A null path is only logged here. It stays null, so availability below ends up false.
		if (mopacExePath == null)
		{
			m_log.info("MOPAC executable not specified, disabling MOPAC plug-in");
		}
		else if (!new File(mopacExePath).exists())        
		{
			m_log.warn("MOPAC executable path is invalid, disabling MOPAC plug-in: "+mopacExePath);
			// The path is cleared rather than returning early, so the license lookup still runs
			// and gets cached.
			mopacExePath = null;
		}		
		// license
		try
		{
			// The license is fetched once and reused on later calls.
			if (interfaceLicense == null)
			{
				interfaceLicense = PluginLicense.getInstance(License.Feature.MO_IF, false);
			}
		}	
		catch (RuntimeException e)
		{
			// A failed lookup counts as not licensed.
			m_log.warn(String.format("Cannot verify %s license: %s", getName(), e.getMessage()));
			return false;
		}
		// Both a valid executable path and the MO_IF feature license are required.
		boolean mopacAvailable = 	mopacExePath != null && interfaceLicense.isFeatureLicensed(License.Feature.MO_IF);
		if (mopacAvailable) m_log.info("MOPAC license available");
		return mopacAvailable; 		
	}

	public void cleanChemicalSample() throws IOException {
		// A SETTINGS input must have been added before this call. If several are present, the last
		// one iterated is used.
		MOPACSettingsBean bean = null;
		for (File input: inputSet.keySet()) {
			if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS) {
				bean = new MOPACSettingsBean(input);
			}
		}
		SettingsValue jobType = bean.getJobType();		
		// Results are cleared only for job types outside these six.
		if (!jobType.equals(MOPACSettingsBean.VIBRATIONAL_SPECTRUM) && !jobType.equals(MOPACSettingsBean.SCF_ENERGY) 
				&& !jobType.equals(MOPACSettingsBean.RIGID_SEARCH) && !jobType.equals(MOPACSettingsBean.OPTIMIZED_SEARCH)
				&& !jobType.equals(MOPACSettingsBean.INTRINSIC_REACTION_COORDINATE) && !jobType.equals(MOPACSettingsBean.DYNAMIC_REACTION_COORDINATE))
		{		
			// Keywords are split on whitespace and upper-cased, so "force" or "1scf" also keep the
			// previous results.
			String[] keywordArray = bean.getExtraKeyWords().toString().split("\\s+");
			HashSet<String> keywords = new HashSet<String>();
			for (String keyword: keywordArray) {
				keywords.add(keyword.toUpperCase());
			}
			// previous results are kept when FORCE or 1SCF is requested
			if (keywords.contains("FORCE") || keywords.contains("1SCF")) return;
			message("Removing previously calculated data");
			// Loads the sample from the input file, strips its calculation results, and writes it
			// back over the same path.
			String inputFilePath = getInputFile().getAbsolutePath();
			ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
			ChemicalSampleUtil.clearCalculationResults(cs);
			MoleculeIO.write(cs, inputFilePath);
		}		
	}
}
