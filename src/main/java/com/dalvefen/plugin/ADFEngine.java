/*
 * Connects an external manager executable to the host's compute-engine flow: it reports its name,
 * checks that the configured executable and its license feature are available, opens a modal
 * settings dialog and builds the command line. After a successful run, postProcess reads the
 * settings file whose name setSettings recorded, so setSettings must be called first. When
 * orbitals were requested, it loads TAPE41.txt from the working directory into the first CSF
 * output's chemical sample, registers matching .iso files as isosurface outputs and writes the
 * sample back. cleanChemicalSample clears earlier results from the input file unless the chosen
 * calculation type is SP or Freq.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.ADFSettingsBean;
import com.dalvefen.plugin.dialog.ADFSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ADFReader;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ADFEngine extends AbstractEngine {
	private static final Logger m_log = LogManager.getLogger(ADFEngine.class);

    /**
     * Name of the settings file.
     */
    private String settingsFileName;

    public String getName() {
        return "ADF";
    }

    public String getDescription() {
        return "Interface to the Amsterdam Density Functional (ADF) package";
    }

    /**
     * Because setModal(true) comes before setVisible(true), this call blocks until the dialog
     * closes; it returns true unless the user cancelled.
     */
    public boolean editSettings(String fileName, Component parentComponent) {
        SettingsDialog settingsDialog = new ADFSettingsDialog(new File(fileName));
        settingsDialog.setModal(true);
        settingsDialog.setLocationRelativeTo(parentComponent);
        settingsDialog.setVisible(true);

        return !settingsDialog.wasCancelled();
    }


    /**
     * Returns a bean for the first input tagged SETTINGS in inputSet's iteration order, or null
     * when no input carries that tag.
     */
    public SettingsBean getSettingsBean() throws IOException {
        for (File input : inputSet.keySet()) {
            if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS) {
                return new ADFSettingsBean(input);
            }
        }
        return null;
    }

    /**
     * The command is the absolute path of ADFManager.exe in the plugin's own directory, with no
     * arguments.
     */
    protected List<String> buildCommandLine() {
        ArrayList<String> command = new ArrayList<String>();

        command.add(myDirectory.getAbsolutePath() + File.separatorChar + "ADFManager.exe");

        return command;
    }


    /**
     * The executable check and the license check are independent. A missing or nonexistent path
     * only logs and nulls adfExePath, yet the license interface is still created and cached for
     * later calls. The result is true only when both pass: a path that is set but points to no
     * file gives false even if the feature is licensed.
     */
    public boolean isLicensed(boolean server) {
        m_log.debug("Verifying ADF existence and license");

        String adfExePath = SCIGRESSPreferences.getADFExePath();

        if (adfExePath == null) {
            m_log.info("ADF executable not specified, disabling ADF plug-in");
        }
        else if (!new File(adfExePath).exists()) {
            m_log.warn("ADF executable path is invalid, disabling ADF plug-in: " + adfExePath);
            adfExePath = null;
        }

        try {
            // The license interface is created lazily on the first call and reused afterwards; a
            // RuntimeException while obtaining it makes the whole check return false.
            if (interfaceLicense == null) {
                m_log.debug("License interface for ADF not found. Creating new.");
                interfaceLicense = PluginLicense.getInstance(License.Feature.ADF_IF, false);
            }
            else {
                m_log.debug("License interface for ADF found");
            }
        }
        catch (RuntimeException e) {
            m_log.warn(String.format("Cannot verify %s license: %s", getName(), e.getMessage()));

            return false;
        }

        boolean adfAvailable = adfExePath != null && interfaceLicense.isFeatureLicensed(License.Feature.ADF_IF);

        if (adfAvailable) {
            m_log.info("ADF license available");
        }

        return adfAvailable;
    }

    protected void postProcess(HashMap<File, IComputeEngine.TransferrableFiles> outputFiles, boolean failed) throws Exception {
        // A failed run leaves the output files untouched.
        if (failed) {
            return;
        }

        // The settings file is resolved in the working directory under the name stored by
        // setSettings.
        ADFSettingsBean settingsBean = new ADFSettingsBean(new File(workDir + File.separator + settingsFileName));

        boolean calcOrbitals = false;

        if (settingsBean != null && settingsBean.calcOrbitals != null) {
            calcOrbitals = settingsBean.calcOrbitals.isChecked();
        }

        if (calcOrbitals) {
            // orbitals were requested: load the ADF output into the first CSF output file.
            Iterator<Map.Entry<File, IComputeEngine.TransferrableFiles>> iterator = outputFiles.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<File, IComputeEngine.TransferrableFiles> fileEntry = iterator.next();

                if (fileEntry.getValue() == IComputeEngine.TransferrableFiles.CSF) {
                    File csfFile = fileEntry.getKey();
                    String csfPath = csfFile.getAbsolutePath();
                    ChemicalSample chemicalSample = MoleculeIO.createChemicalSample(csfPath);

                    // Throws with the file name so a CSF file that cannot be read is reported at
                    // this point.
                    if (chemicalSample == null) {
                        throw new NullPointerException("Failed to read ChemicalSample: " + csfFile.getName());
                    }

                    File adfFile = new File(workDir, "TAPE41.txt");
                    // The finally block closes the reader even when conversion into the sample
                    // throws.
                    BufferedReader tape41 = new BufferedReader(new FileReader(adfFile));
                    ADFReader adfReader = new ADFReader(tape41);
                    // Reader messages go to this engine's message channel, each prefixed with its
                    // message type code.
                    adfReader.setProcessingMonitor(new ADFReader.DataProcessingMonitor() {
                        @Override
                        public void message(String text, MessageType type) {
                            ADFEngine.this.message(type.getCode() + " " + text);
                        }
                    });
                    try {
                        adfReader.adfToCAChe(chemicalSample);
                    } finally {
                        tape41.close();
                    }

                    // add .iso file to output list
                    FilenameFilter isoFilesFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith("adf") && name.endsWith(".iso");
                        }
                    };

                    // Only working-directory files whose names start with "adf" and end with
                    // ".iso" are registered; for example, adf1.iso is added but orb.iso is not.
                    for (File isoFile : workDir.listFiles(isoFilesFilter)) {
                        outputFiles.put(isoFile, IComputeEngine.TransferrableFiles.ISOSURFACE);
                    }

                    // The sample is written back to the same CSF path, so that output file carries
                    // the loaded results. Returning right after the map has changed means the
                    // iterator is never advanced again, and only the first CSF entry is processed.
                    MoleculeIO.write(chemicalSample, csfPath);
                    chemicalSample.destroy();
                    return;
                }
            }
        }
    }

    /**
     * The name is kept as well as passed to the base class, because postProcess later opens this
     * file from the working directory.
     */
    @Override
    public void setSettings(String fileName) {
        super.setSettings(fileName);
        settingsFileName = fileName;
    }

    /**
     * Reads the calculation type from the settings input. For any type other than SP or Freq, it
     * clears stored calculation results from the input file and rewrites that file in place. The
     * codes are compared case-sensitively.
     */
    public void cleanChemicalSample() throws IOException {
        ADFSettingsBean bean = (ADFSettingsBean) getSettingsBean();
        String calcTypeCode = bean.calcTypes.getSelectedCode();

        if (calcTypeCode.equals("SP") || calcTypeCode.equals("Freq")) {
            return;
        }

        message("Removing previously calculated data");

        String inputFilePath = getInputFile().getAbsolutePath();
        ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
        ChemicalSampleUtil.clearCalculationResults(cs);
        MoleculeIO.write(cs, inputFilePath);
        cs.destroy();
    }
}
