/*
 * Connects the CONFLEX conformer search to the compute-engine framework. It shows a modal settings
 * dialog, finds the settings file among the inputs, prepares the input chemical sample and
 * launches CONFLEXManager.exe from the plugin directory. preProcess adds dihedral search labels
 * when the step ID ends in "_PL" and the sample has none. cleanChemicalSample strips earlier
 * results when the settings ask for BEST or ALL output. Both methods rewrite the input file in
 * place through MoleculeIO.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.CONFLEXSettingsBean;
import com.dalvefen.plugin.dialog.CONFLEXSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.chemicalsample.DihedralLabel;
import com.scigress.chemicalsample.DihedralLabelSearchParams;
import com.scigress.chemicalsample.SearchParams;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CONFLEXEngine extends AbstractEngine {

	private static final Logger log = LogManager.getLogger(CONFLEXEngine.class);

	@Override
	public String getName() {
		return "CONFLEX";
	}

	@Override
	public String getDescription() {
		return "CONFLEX - Automated global minimum search, systematic and exhaustive generation of low energy conformers of a molecule of any shape, including rings; automatic and full characterization of optimum geometries, eliminating duplicates and stationary structures that are not minima.";
	}

	@Override
	public boolean editSettings(String fileName, Component parentComponent) {
		final SettingsDialog settingsDialog = new CONFLEXSettingsDialog(new File(fileName));
		settingsDialog.setModal(true);
		settingsDialog.setLocationRelativeTo(parentComponent);
		settingsDialog.setVisible(true);
		// setModal(true) makes setVisible block until the dialog closes, so wasCancelled reads its
		// final state; true means the user accepted.
		return !settingsDialog.wasCancelled();
	}

	@Override
	public SettingsBean getSettingsBean() throws IOException {
		// Takes the first inputSet entry tagged SETTINGS and parses it into a new bean on each
		// call; returns null if no entry has that tag.
		for (File input : inputSet.keySet()) {
			if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS) {
				return new CONFLEXSettingsBean(input);
			}
		}
		return null;
	}

	@Override
	protected void preProcess() throws IOException {
		if (stepID.endsWith("_PL")) { // auto-generate dihedral search labels if the sample has none
			// Labels are generated only if no entry in the dihedral table is a search label; a
			// null table counts as having none.
			boolean generateLabels = true;
			String inputFilePath = getInputFile().getAbsolutePath();
			final ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
			DihedralLabel dihedralPart = cs.getDihedralLabelTable();
			if (dihedralPart != null) {
				for (int i = 0; i < dihedralPart.size(); i++) {
					if (dihedralPart.isSearchLabel(dihedralPart.getPartRef(i))) {
						generateLabels = false;
					}
				}
			}
			if (generateLabels) {
				// Covers single, double and weak bond types, so all three kinds of torsion can get
				// search labels.
				SearchParams[] searchParams = {DihedralLabelSearchParams.BondType.SINGLE.getSearchParams(), DihedralLabelSearchParams.BondType.DOUBLE.getSearchParams(), DihedralLabelSearchParams.BondType.WEAK.getSearchParams()};
				log.info(String.format("Auto-generating dihedral labels for CONFLEX in Spreadsheet, sample %s", getInputFile().getName()));
				cs.generateDihedralSearchLabels(searchParams, false);
				// Overwrites the input file so the executable sees the new labels.
				MoleculeIO.write(cs, inputFilePath);
			} else {
				log.info(String.format("No need to auto-generate dihedral labels for CONFLEX in Spreadsheet, sample %s", getInputFile().getName()));
			}
		}
	}

	@Override
	protected List<String> buildCommandLine() {
		final ArrayList<String> command = new ArrayList<>();
		// The command holds only the executable path from myDirectory, with no arguments.
		command.add(myDirectory.getAbsolutePath() + File.separatorChar + "CONFLEXManager.exe");
		return command;
	}

	@Override
	public boolean isLicensed(boolean server) {
		try {
			// The license object is fetched once and cached; a RuntimeException reports unlicensed
			// and leaves the field null, so the next call tries again.
			if (interfaceLicense == null) {
				interfaceLicense = PluginLicense.getInstance(License.Feature.CONFLEX_IF, false);
			}
		} catch (RuntimeException e) {
			return false;
		}
		return interfaceLicense.isFeatureLicensed(License.Feature.CONFLEX_IF);
	}
	
	@Override
	public void cleanChemicalSample() throws IOException {
		CONFLEXSettingsBean bean = (CONFLEXSettingsBean) getSettingsBean();
		// returnCSF and returnBoth come from output format BEST and ALL; with SEQUENCE the earlier
		// results stay in the sample.
		if (bean.getReturnCSF().booleanValue() || bean.getReturnBoth().booleanValue()) { // clear earlier calculation results from the input sample
			message("Removing previously calculated data");
			String inputFilePath = getInputFile().getAbsolutePath();
			final ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
			ChemicalSampleUtil.clearCalculationResults(cs);
			MoleculeIO.write(cs, inputFilePath);
		}
	}

}
