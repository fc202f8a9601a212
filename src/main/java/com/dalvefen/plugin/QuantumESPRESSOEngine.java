/*
 * Runs Quantum ESPRESSO calculation steps as an external engine. It decides whether the engine may
 * be offered, picks the prepared input file for the current step, builds the process command line,
 * and turns the files a run leaves in the work folder into transferable results. createInput
 * records the step's stdout file in the inherited stdoutFile field, which processOutput later
 * reads for phonon peaks and for relaxation and molecular-dynamics conversion. processOutput
 * gathers raw output files, then branches on the calculation type resolved from stepID to build
 * maps, update the .csf sample, merge plot data or zip .save data folders. It also sets
 * validUnfinishedRelaxation, which isCalculationFailed reads, so the failure check reflects a
 * partial relaxation only after processOutput has run. Settings and atomic data are read again
 * from work-folder files each time they are needed and are not kept in fields.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SCIGRESSMap;
import com.dalvefen.dataio.UpdateCoordsUtil;
import com.dalvefen.dataio.qeif.CreateQEInputUtil;
import com.dalvefen.dataio.qeif.QECalcStatus;
import com.dalvefen.dataio.qeif.QEOutputUtil;
import com.dalvefen.iplugin.IComputeEngine;
import com.scigress.CACheFileType;
import com.scigress.KnownProcedures;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.QEAtomicData;
import com.scigress.chemicalsample.QECPSettings;
import com.scigress.chemicalsample.QEMultiSettings;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.bz.BrillouinZonePath;
import com.scigress.chemicalsample.bz.HighSymmetryPoint;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.procedure.SCIGRESSMapMovieType;
import com.scigress.util.ZipfileUtility;
import com.scigress.window.ChemSampSharedContainer;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simplistic implementation of Quantum ESPRESSO plugin.
 */
public class QuantumESPRESSOEngine extends EngineWrapper {

    /**
     * Used for archive, termination and step-lookup messages; licensing and command-line messages
     * go through the inherited log field instead.
     */
    private static final Logger logger = LogManager.getLogger(QuantumESPRESSOEngine.class);

    /**
     * Suffixes of side files named <input name>.<suffix>. processOutput returns each one that
     * exists and is non-empty, so an empty .wfc file, for example, is not returned.
     */
    private static final String[] ASSOC_EXTENSIONS = {"cel", "con", "eig", "evp", "for", "hrs", "ncg",
                                                      "nos", "pol", "pos", "spr", "str", "the", "vel", "wfc"};

    /** Marks a completed ionic step in relaxation output; used to accept an unfinished relaxation */
    private static final String ATOMIC_POSITIONS = "ATOMIC_POSITIONS";

    /** Classes accepted when reading the serialized atomic data file */
    private static final ObjectInputFilter ATOMIC_DATA_FILTER = ObjectInputFilter.Config.createFilter(
            "com.scigress.**;com.dalvefen.**;java.lang.*;java.util.*;!*");

    /**
     * Set to true in processOutput when a relaxation ended with a convergence error but its stdout
     * already holds an ATOMIC_POSITIONS line. isCalculationFailed then ignores the non-zero exit
     * code.
     */
    private boolean validUnfinishedRelaxation;

    @Override
    public boolean editSettings(String fileName, Component parentComponent) {
        return false;
    }

    @Override
    public boolean isLicensed(boolean server) {
        boolean isLicensed = false;
        // A RuntimeException from the licence check is swallowed, which leaves isLicensed false
        // and skips the binary search entirely.
        try {
            // The inherited licence handle is created on the first call and reused by later calls.
            if (interfaceLicense == null) {
                interfaceLicense = PluginLicense.getInstance(License.Feature.QE_IF, false);
            }
            isLicensed = interfaceLicense.isFeatureLicensed(License.Feature.QE_IF);
        } catch (RuntimeException re) {
            // a licensing failure leaves the plugin unlicensed
        }

        boolean present = false;
        if (isLicensed) {
            String qeBinPath = SCIGRESSPreferences.getQuantumESPRESSOBinPath();
            // On Linux a configured header script takes precedence over every other search. A
            // configured bin path is then passed to the script rather than accepted directly.
            if (Util.isLinuxPlatform() && SCIGRESSPreferences.getQuantumESPRESSOHeaderScriptPath() != null) {
                log.info(String.format("Executing a scripted search for QuantumESPRESSO binary: %s",
                                       SCIGRESSPreferences.getQuantumESPRESSOHeaderScriptPath()));
                try {
                    present = isScriptedBinaryPresent(qeBinPath);
                } catch(IOException ioe) {
                    log.error("Scripted search for pw.x failed", ioe);
                }
            } else {
                // Without a header script, a configured bin path counts as present without
                // checking that an executable actually exists there.
                if (qeBinPath != null) {
                    present = true;
                    log.info("QuantumESPRESSO binaries path provided in configuration: " + qeBinPath);
                } else if (Util.isWindowsPlatform() && !SCIGRESSPreferences.isUseWSLQuantumESPRESSO()) {
                    // Native Windows looks for pw.exe on PATH with where.exe.
                    String[] cmd = new String[] {"where.exe", "pw.exe"};
                    present = isExecutablePresent(cmd);
                } else if (Util.isWindowsPlatform() && SCIGRESSPreferences.isUseWSLQuantumESPRESSO()) {
                    // With WSL the lookup runs in a bash login shell so the Linux profile's PATH
                    // applies; this probe passes an explicit timeout of 10000 to
                    // isExecutablePresent.
                    String[] cmd = new String[] {"wsl", "-e", "bash", "-l", "-c", "which pw.x"};
                    present = isExecutablePresent(cmd, 10000);
                } else if (Util.isLinuxPlatform() || Util.isMacOSXPlatform()) {
                    String[] cmd = new String[] {"which", "pw.x"};
                    present = isExecutablePresent(cmd);
                }
            }
        }
        // The two log messages separate server mode, where a missing binary disables the plugin,
        // from client mode, where input creation still works.
        if (server && isLicensed && !present) {
            log.info("Quantum ESPRESSO interface is licensed but QE executables are not present on PATH. Disabling the " +
                    "plugin.");
        }
        else if (!server && isLicensed && !present) {
            log.info("Quantum ESPRESSO interface is licensed but QE executables are not present on PATH. " +
                    "The plugin can be used to create QE input only.");
        }
        return isLicensed && (present || !server);
    }

    @Override
    public String getName() {
        return "QuantumESPRESSO";
    }

    @Override
    public String getDescription() {
        return "Quantum ESPRESSO is an integrated suite of open-source computer " +
                "codes for electronic-structure calculations and materials modeling at " +
                "the nanoscale. It is based on density-functional theory, plane waves, " +
                "and pseudopotentials.";
    }

    @Override
    protected String createInput() throws Exception {
        // uncompress prebuilt work folders
        if (getExecutionCounter() == 0) {
            for (File inputFile: workDir.listFiles()) {
                if (inputFile.getName().startsWith("folder") && inputFile.getName().endsWith(".zip")) {
                    ZipfileUtility.decompressFile(inputFile);
                    logger.info("Uncompressed " + inputFile.getName());
                }
            }
        }
        String input = null;
        // The step is taken from the calculation type's step list, indexed by the execution
        // counter, so counter 0 selects the first program of a multi-step type.
        KnownProcedures.QE qeProc = getQEStep(getExecutionCounter());
        if (qeProc != null) {
            // Set for every resolved step. processOutput later uses this file as the phonon peak
            // file and as the text parsed for relaxation and molecular-dynamics output.
            stdoutFile = new File(workDir, getInputName() + qeProc.getOutSuffix());
            // Some step inputs have a fixed file name; the others are the shared input name plus
            // the file type's suffix.
            File inputFile = qeProc.getInputFileType().isFixedName() ?
                             new File(workDir, qeProc.getInputFileType().getFixedName()) :
                             new File(workDir, getInputName() + qeProc.getInputFileType().getDotSuffix());
            if (inputFile.exists()) {
                input = inputFile.getName();
            } else {
                message(IComputeEngine.MessageChannel.DETAILS, "Cannot locate an expected input file: " + inputFile);
                setFailReason("blank");
            }
        }
        return input;
    }

    @Override
    protected List<String> buildCommandLine(String inputFileName, Map<String, String> environmentalVariables) throws Exception {
        ArrayList<String> command = new ArrayList<>();
        KnownProcedures.QE qeProc = getQEStep(getExecutionCounter());
        boolean useWSL = Util.isWindowsPlatform() && SCIGRESSPreferences.isUseWSLQuantumESPRESSO();
        boolean useScript = Util.isLinuxPlatform() && SCIGRESSPreferences.getQuantumESPRESSOHeaderScriptPath() != null;
        // The flag is true only on native Windows, so the step can choose its Windows executable
        // name; WSL runs get the Linux name.
        String module = qeProc.getExecName(Util.isWindowsPlatform() && !useWSL);

        if (module != null) {
            // A configured bin path is joined in front of the executable name; otherwise the bare
            // name is resolved from PATH.
            if (SCIGRESSPreferences.getQuantumESPRESSOBinPath() != null) {
                module = new File(SCIGRESSPreferences.getQuantumESPRESSOBinPath(), module).getPath();
            }
            // Under WSL the configured mpiexec path is ignored and the bare name is resolved
            // inside the Linux shell. MPI is used only when more than one process is requested.
            String mpiexecPath = useWSL ? "mpiexec" : SCIGRESSPreferences.getMpiExecPath();
            if (mpiexecPath != null && getNumberOfRequestedProcesses() > 1) {
                if (useWSL) {
                    message(IComputeEngine.MessageChannel.DETAILS, "Using WSL mpiexec that is supposed to be on Linux PATH");
                } else {
                    message(IComputeEngine.MessageChannel.DETAILS, "Using " + mpiexecPath);
                }
                command.add(mpiexecPath);
                command.add("-np");
                command.add(String.valueOf(getNumberOfRequestedProcesses()));
                command.add(module);
                command.add("-i");
                command.add(inputFileName);
                // One OpenMP thread per MPI rank, so ranks times threads equals the requested
                // process count.
                environmentalVariables.put("OMP_NUM_THREADS", "1");
            } else {                
                command.add(module);
                command.add("-i");
                command.add(inputFileName);
                if (getNumberOfRequestedProcesses() > 1) {
                    message(IComputeEngine.MessageChannel.DETAILS, "MPI not found, trying OpenMP.");
                }
                // Without MPI, all requested processes become OpenMP threads of a single process;
                // a one-process request gives OMP_NUM_THREADS=1.
                environmentalVariables.put("OMP_NUM_THREADS", String.valueOf(getNumberOfRequestedProcesses()));
            }
            if (useWSL) {
                // The list is joined with single spaces into one bash -c string, e.g. "mpiexec -np
                // 4 pw.x -i job.in", because wsl receives the whole command as its last argument.
                StringBuffer subCommand = new StringBuffer(512);
                for (String subItem: command) {
                    if (subCommand.length() > 0) {
                        subCommand.append(" ");
                    }
                    subCommand.append(subItem);
                }
                command.clear();
                command.add("wsl");
                command.add("-e");
                command.add("bash");
                command.add("-l");
                command.add("-c");
                command.add(subCommand.toString());
            } else if (useScript) {
                // createExecutionScript receives the header script path, the work folder and the
                // built command. The job then runs only ./<script name>, using its relative name.
                File scriptFile = createExecutionScript(SCIGRESSPreferences.getQuantumESPRESSOHeaderScriptPath(),
                                                        workDir, "exec", command);
                log.info(String.format("Scripted execution of Quantum ESPRESSO: %s", scriptFile.getPath()));
                command.clear();
                command.add("./" + scriptFile.getName());
            }
            message(IComputeEngine.MessageChannel.TASK_NAME, "Running " + module);
        }
        return command;
    }

    @Override
    protected HashMap<File, IComputeEngine.TransferrableFiles> processOutput(int exitCode) throws Exception {
        // The status derived from the exit code decides below whether a relaxation finished or
        // stopped on a convergence error.
        QECalcStatus qeCalcStatus = QECalcStatus.forExitCode(exitCode);
        File[] outFiles = workDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return CACheFileType.QE_ANY_OUT.matches(name);
            }
        });

        HashMap<File, IComputeEngine.TransferrableFiles> output = new HashMap<>();
        for (File outFile: outFiles) {
            output.put(outFile, IComputeEngine.TransferrableFiles.CUSTOM);
        }
        String inputName = getInputName();
        for (String extension: ASSOC_EXTENSIONS) {
            File assocFile = new File(workDir, inputName + "." + extension);
            if (assocFile.exists() && assocFile.length() > 0) {
                output.put(assocFile, IComputeEngine.TransferrableFiles.CUSTOM);
            }
        }
        KnownProcedures.QECalcType calcType = getCalcType();
        // A CRASH file in the work folder means a program aborted. Lines from it that do not
        // appear in the last step's output are echoed, framed by empty detail lines.
        File crashFile = new File(workDir, "CRASH");
        if (crashFile.exists()) {
            KnownProcedures.QE qeProc = calcType.getLastStep();
            File outFile = new File(workDir, getInputName() + qeProc.getOutSuffix());
            ArrayList<String> crashMessage = QEOutputUtil.getMissedCrashMessage(outFile, crashFile);
            if (crashMessage.size() > 0) {
                message(IComputeEngine.MessageChannel.DETAILS, "");
                for (String crashLine: crashMessage) {
                    message(IComputeEngine.MessageChannel.DETAILS, crashLine);
                }
                message(IComputeEngine.MessageChannel.DETAILS, "");
            }
        }
        ArrayList<String> processingMessages = new ArrayList<>();
        // SCF packs its .save data folder only when no .xml file in the work folder is named after
        // a known multi-step procedure.
        if (calcType == KnownProcedures.QECalcType.SCF) {
            if (getMultiStepProcedure() == null) { // the folder is the result
                returnDataFolder(output, "");
            }
        } else if (calcType == KnownProcedures.QECalcType.BAND) {                        
            // The Fermi energy is optional. It stays null when there is no SCF output, and the
            // plot header then leaves that line out.
            Double fermiEnergy = null;
            File scfOutFile = new File(workDir, getInputName() + KnownProcedures.QE.SCF.getOutSuffix());
            if (scfOutFile.exists()) {
                fermiEnergy = QEOutputUtil.extractFermiEnergy(scfOutFile);
            }
            File bandPlotFile = new File(workDir, getInputName() + CACheFileType.QE_BAND_GNU.getDotSuffix());
            if (bandPlotFile.exists()) {
                File bandOutFile = new File(workDir, getInputName() + KnownProcedures.QE.BAND_BAND.getOutSuffix());
                ArrayList<QEOutputUtil.HighSymmetryPointCoord> hsp = QEOutputUtil.extractHighSymmetryPointData(bandOutFile);
                // Labels are prepended only when the band output lists high-symmetry points. The
                // plot file is returned either way, even when prepending set a fail reason.
                if (hsp.size() > 0) {
                    prependBANDDataWithPoints(bandPlotFile, hsp, fermiEnergy, calcType);
                }
                output.put(bandPlotFile, IComputeEngine.TransferrableFiles.CUSTOM);
            }
        } else if (calcType == KnownProcedures.QECalcType.DOS) {
            File dosPlotFile = new File(workDir, getInputName() + CACheFileType.QE_DOS.getDotSuffix());
            if (dosPlotFile.exists()) {
                output.put(dosPlotFile, IComputeEngine.TransferrableFiles.CUSTOM);
            }
        } else if (calcType == KnownProcedures.QECalcType.PHONON) {
            // All three files must exist. The vibration data and stdout are parsed into phonon
            // points and written into the .csf sample, which is saved before it is returned as
            // CSF.
            File vibrationFile = new File(workDir, CACheFileType.QE_DYNMAT_MOLD.getFixedName());
            File peakFile = stdoutFile;
            File csfFile = new File(workDir, getInputName() + CACheFileType.CSF.getDotSuffix());
            if (vibrationFile.exists() && peakFile.exists() && csfFile.exists()) {                
                String csfPath = csfFile.getPath();
                ChemicalSample cs = MoleculeIO.createChemicalSample(csfPath);
                message(IComputeEngine.MessageChannel.DETAILS, "Extracting Quantum Espresso Phonon Data and updating csf File");
                message(IComputeEngine.MessageChannel.TASK_NAME, "Extracting Quantum Espresso Phonon Data and updating csf File");

                QEOutputUtil.QEPhononDataPoint[] phononDataPoints = QEOutputUtil.extractPhononData(peakFile, vibrationFile);
                QEOutputUtil.updatePhononCsf(cs, phononDataPoints);
                MoleculeIO.save(cs);
                output.put(vibrationFile, IComputeEngine.TransferrableFiles.CUSTOM);
                output.put(csfFile, IComputeEngine.TransferrableFiles.CSF);
            } else {
                message(IComputeEngine.MessageChannel.DETAILS, "vibrationFile or peakFile does not exist.");
                setFailReason("blank");
            }
        } else if (calcType == KnownProcedures.QECalcType.NEB) {
            File nebImageFile = new File(workDir, getInputName() + CACheFileType.QE_PATH.getDotSuffix());
            File csfFile = new File(workDir, getInputName() + CACheFileType.CSF.getDotSuffix());
            // The path file is parsed into one image per NEB point, and the images are turned into
            // a map whose frames step through them.
            if (nebImageFile.exists()) {
                message(IComputeEngine.MessageChannel.DETAILS, "Creating SCIGRESS map for NEB path.");
                message(IComputeEngine.MessageChannel.TASK_NAME, "Extracting Quantum Espresso NEB Data and updating csf File");
                QEOutputUtil.QENEBImage[] imageData = QEOutputUtil.extractNEBImageData(nebImageFile);
                for (QEOutputUtil.QENEBImage qenebImage: imageData) {
                    qenebImage.setAtomPositions(qenebImage.getAtomPositions());
                    qenebImage.setAtomGradients(qenebImage.getAtomGradients());
                }
                File mapFile = makeNEBMap(csfFile, imageData);
                message(IComputeEngine.MessageChannel.TASK_NAME, "Done");
                output.put(mapFile, IComputeEngine.TransferrableFiles.MAPFILE);
            } else {
                message(IComputeEngine.MessageChannel.DETAILS, "NEB output file does not exist.");
                setFailReason("blank");
            }
        } else if (calcType == KnownProcedures.QECalcType.REFRACTION) {
            // The real and imaginary dielectric parts arrive in separate epsr_ and epsi_ files
            // built around the input name. They are merged into a single QE_EPS_OUT file before it
            // is returned.
            File epsrFile = new File(workDir, "epsr_" + getInputName() + ".dat");
            File epsiFile = new File(workDir, "epsi_" + getInputName() + ".dat");
            File epsFile = new File(workDir, getInputName() + CACheFileType.QE_EPS_OUT.getDotSuffix());
            if (epsrFile.exists() && epsiFile.exists()) {
                QEOutputUtil.mergeEpsilonData(epsrFile, epsiFile, epsFile);
                output.put(epsFile, IComputeEngine.TransferrableFiles.CUSTOM);
            } else {
                message(IComputeEngine.MessageChannel.DETAILS, "Epsilon output files do not exist.");
                setFailReason("blank");
            }
        } else if (calcType.isCP() && exitCode == 0) {
            KnownProcedures.QE qeProc = calcType.getOnlyStep();
            QEMultiSettings qeSettings = getQESettings(calcType);
            // Ground-state and CP relaxation runs read the CP output here only to report whether
            // the system relaxation converged.
            if (calcType == KnownProcedures.QECalcType.CP_GS || calcType == KnownProcedures.QECalcType.CP_RELAX) {
                File outFile = new File(workDir, getInputName() + qeProc.getOutSuffix());
                QEOutputUtil.CPOutData outData = QEOutputUtil.readCPOutData(outFile);
                if (outData.isConvergenceAchievedForSystemRelaxation()) {
                    message(IComputeEngine.MessageChannel.TASK_NAME, "Convergence achieved for system relaxation");
                }
            }
            // Every CP type except ground state converts its trajectory. The .pos, .vel, .evp and
            // .cel files are read into the same frame list in that order, and the cell data also
            // needs alat from stdout.
            if (calcType != KnownProcedures.QECalcType.CP_GS) {
                File outFile = new File(workDir, getInputName() + qeProc.getOutSuffix());
                QEOutputUtil.CPOutData outData = QEOutputUtil.readCPOutData(outFile);
                File atomPosFile = new File(workDir, getInputName() + ".pos");
                File velFile = new File(workDir, getInputName() + ".vel");
                File evpFile = new File(workDir, getInputName() + ".evp");
                File celFile = new File(workDir, getInputName() + ".cel");
                // Without the lattice index from stdout the cell data cannot be interpreted, so
                // processing stops here with a fail reason.
                if (outData.getIBrav() == null) {
                    message(IComputeEngine.MessageChannel.DETAILS, "Basic cell data cannot be located in the output file, results cannot be processed.");
                    setFailReason("blank");
                } else if (atomPosFile.exists() && velFile.exists() && evpFile.exists() && celFile.exists()) {
                    message(IComputeEngine.MessageChannel.DETAILS, "Converting Quantum ESPRESSO output file to SCIGRESS map file.");
                    message(IComputeEngine.MessageChannel.TASK_NAME, "Converting out to map");
                    File csfFile = new File(workDir, getInputName() + CACheFileType.CSF.getDotSuffix());
                    File mapFile = new File(workDir, getInputName() + CACheFileType.MAP.getDotSuffix());
                    ArrayList<QEOutputUtil.CPMDFrame> frameData = QEOutputUtil.readAtomicPositions(atomPosFile);
                    QEOutputUtil.readAtomicVelocities(velFile, frameData);
                    QEOutputUtil.readMDEnergies(evpFile, frameData);
                    QEOutputUtil.readCellData(celFile, frameData, outData.getAlat());
                    QEAtomicData atomicData = getAtomicData(calcType);
                    // The restart mode comes from the saved settings. convertCPMDOutput receives
                    // its negation, and its last flag is false only for CP relaxation.
                    boolean restarted = qeSettings.getSettings(calcType).getCP().
                                                   getRestartMode() == QECPSettings.RestartMode.RESTART;
                    SCIGRESSMap createdMap = QEOutputUtil.convertCPMDOutput(csfFile, mapFile,
                                                                            atomicData.getQEInputAtomOrder(
                                                                                QEAtomicData.Order.CP), outData,
                                                                            frameData, !restarted,
                                                                            calcType != KnownProcedures.QECalcType.CP_RELAX);
                    // For CP relaxation the map is used only to write the final coordinates into
                    // the .csf, which is returned in place of the map.
                    if (calcType == KnownProcedures.QECalcType.CP_RELAX) {
                        UpdateCoordsUtil.QECoordProcessor coordProcessor = new UpdateCoordsUtil.QECoordProcessor();
                        UpdateCoordsUtil.updateCSF(createdMap, csfFile, coordProcessor, processingMessages);
                        output.put(csfFile, IComputeEngine.TransferrableFiles.CSF);
                    } else {
                        output.put(mapFile, IComputeEngine.TransferrableFiles.MAPFILE);
                    }
                } else {
                    message(IComputeEngine.MessageChannel.DETAILS, "Atomic position or atomic velocity or cell data or " +
                            "physical properties file cannot be located. Map cannot be generated.");
                    setFailReason("blank");
                }
            }
            // Each CP type, ground state included, returns the data folder chosen by the step's
            // ndw index; ndw 50 gives <input>_50.save zipped into a folder*.zip. This runs even
            // when the conversion above set a fail reason.
            returnDataFolder(output, String.format("_%d", qeSettings.getSettings(calcType).getCP().getNdw(qeProc)));
        }

        if (calcType.isRelaxation() && stdoutFile.exists()) {
            // The scan stops at the first line starting with ATOMIC_POSITIONS. If no such line
            // exists the flag is not set, and the convergence error counts as a failure.
            if (qeCalcStatus.isConvergenceError()) {
                // we want to make sure at least one ionic step is complete
                try (BufferedReader br = new BufferedReader(new FileReader(stdoutFile))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith(ATOMIC_POSITIONS)) {
                            validUnfinishedRelaxation = true;
                            break;
                        }
                    }
                }
            }
            // Conversion runs only for a full success or a partial relaxation, and it is skipped
            // once termination has been requested.
            if ((qeCalcStatus == QECalcStatus.SUCCESS || validUnfinishedRelaxation) && terminateRequest == null) {
                message(IComputeEngine.MessageChannel.DETAILS, "Converting Quantum ESPRESSO output file to SCIGRESS map file.");
                message(IComputeEngine.MessageChannel.TASK_NAME, "Converting out to map");
                File csfFile = new File(workDir, getInputName() + CACheFileType.CSF.getDotSuffix());
                ChemicalSample cs = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
                // convertOutput parses stdout against the sample read from the .csf and returns a
                // map of the ionic steps.
                SCIGRESSMap relaxMap = QEOutputUtil.convertOutput(cs, stdoutFile, calcType);
                String relaxMsg = validUnfinishedRelaxation ? "Updating CSF with a PARTIALLY relaxed structure." :
                                                              "Updating CSF with the relaxed structure.";
                message(IComputeEngine.MessageChannel.DETAILS, relaxMsg);
                message(IComputeEngine.MessageChannel.TASK_NAME, relaxMsg);
                QEAtomicData atomicData = getAtomicData(calcType);
                // updateCSF writes the map's coordinates back into the .csf, matching atoms
                // through the PW input atom order stored in the atomic data file.
                UpdateCoordsUtil.QECoordProcessor coordProcessor = new UpdateCoordsUtil.QECoordProcessor(atomicData.getQEInputAtomOrder(QEAtomicData.Order.PW));
                UpdateCoordsUtil.updateCSF(relaxMap, csfFile, coordProcessor, processingMessages);
                output.put(csfFile, IComputeEngine.TransferrableFiles.CSF);
                message(IComputeEngine.MessageChannel.TASK_NAME, "");
            }
        }
        // MD output becomes a map only on exit code 0 with no termination request; unlike
        // relaxation, the .csf itself is not updated.
        if (calcType.isMD() && stdoutFile.exists() && terminateRequest == null && exitCode == 0) {
            message(IComputeEngine.MessageChannel.DETAILS, "Converting Quantum ESPRESSO output file to SCIGRESS map file.");
            message(IComputeEngine.MessageChannel.TASK_NAME, "Converting out to map");
            File csfFile = new File(workDir, getInputName() + CACheFileType.CSF.getDotSuffix());
            ChemicalSample cs = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
            SCIGRESSMap mdMap = QEOutputUtil.convertOutput(cs, stdoutFile, calcType);
            File mapFile = new File(workDir, getInputName() + CACheFileType.MAP.getDotSuffix());
            MoleculeIO.write(mdMap.getChemicalSample(), mapFile.getAbsolutePath());
            output.put(mapFile, IComputeEngine.TransferrableFiles.MAPFILE);
        }

        // An empty line separates the processing messages from earlier details, and it is added
        // only when there is at least one message.
        if (processingMessages.size() > 0) {
            message(IComputeEngine.MessageChannel.DETAILS, "");
        }
        for (String message: processingMessages) {
            message(IComputeEngine.MessageChannel.DETAILS, message);
        }
        return output;
    }

    @Override
    protected boolean isCalculationFailed(int exitValue) {
        return exitValue != 0 && !validUnfinishedRelaxation || getFailReason() != null;
    }
    
    /**
     * Packs <input><suffix>.save into a new, uniquely named folder*.zip in the work folder and
     * adds it as CUSTOM; an empty suffix selects <input>.save. If the folder is absent, nothing is
     * added.
     */
    private void returnDataFolder(HashMap<File, IComputeEngine.TransferrableFiles> output, String suffix) throws IOException {
        File scfDataFolder = new File(workDir, getInputName() + suffix + ".save");
        if (scfDataFolder.exists()) {
            File folderAsFile = Util.createUniqueFile(workDir, "folder", "zip");
            ZipfileUtility.compressFolder(scfDataFolder.getAbsolutePath(), folderAsFile.getAbsolutePath(), false, true);
            output.put(folderAsFile, IComputeEngine.TransferrableFiles.CUSTOM);
        }
    }

    @Override
    public void sendTerminate(IComputeEngine.TerminateMethod method) {
        super.sendTerminate(method);
        File exitFile = new File(workDir, getInputName() + ".EXIT");
        try {
            exitFile.createNewFile();
        } catch(IOException ioe) {
            logger.error("Failed to create EXIT file", ioe);
        }
    }

    /**
     * Rewrites the band plot so it starts with one "<QE code> <x>" line per high-symmetry point,
     * then an optional Fermi energy line, then the original content. Input path point i is paired
     * with output point i, so the counts must match. With 3 points and a Fermi energy of 6.5, the
     * header is three label lines followed by "Fermi energy 6.500000 ev".
     */
    private void prependBANDDataWithPoints(File bandPlotFile, ArrayList<QEOutputUtil.HighSymmetryPointCoord> points,
                                           Double fermiEnergy, KnownProcedures.QECalcType calcType)
                                           throws IOException {
        QEMultiSettings settings = getQESettings(calcType);
        // The k-path from the saved settings supplies the point labels; the band output supplies
        // only their x positions along the plot.
        BrillouinZonePath bzPath = settings.getSettings(calcType).getKPath().bzPath;
        boolean proceed = true;
        if (bzPath.getPointCount() != points.size()) {
            message(IComputeEngine.MessageChannel.DETAILS, String.format("Input k-path length %d does not match output k-path length %d",
                                                          bzPath.getPointCount(), points.size()));
            setFailReason("blank");
            proceed = false;
        }
        // The original data is moved to a unique sibling name and copied back below the new
        // header. That renamed copy stays in the work folder afterwards.
        File origPlotFile = Util.createUniqueFile(bandPlotFile);
        if (proceed) {
            boolean success = bandPlotFile.renameTo(origPlotFile);
            if (!success) {
                message(IComputeEngine.MessageChannel.DETAILS, "Internal error: band plot file cannot be renamed");
                setFailReason("blank");
                proceed = false;
            }
        }
        if (proceed) {
            // Encoded as US-ASCII, so any non-ASCII character in a label or a copied line is
            // written as a replacement character.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(bandPlotFile), "US-ASCII"))) {
                for (int i = 0; i < points.size(); ++i) {
                    HighSymmetryPoint inputPoint = bzPath.getPoint(i);
                    QEOutputUtil.HighSymmetryPointCoord outputPoint = points.get(i);
                    // %f prints six decimals, e.g. an x of 1.5 becomes "1.500000".
                    String line = String.format("%s %f", inputPoint.getQECode(), outputPoint.getXCoord());
                    pw.println(line);
                }
                if (fermiEnergy != null) {
                    pw.println(String.format("Fermi energy %f ev", fermiEnergy));
                }
                try (BufferedReader br = new BufferedReader(new FileReader(origPlotFile))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        pw.println(line);
                    }
                }
            }
        }
    }

    private KnownProcedures.QECalcType getCalcType() {
        // Resolves the calculation type from the inherited stepID. An unknown or null id is logged
        // as a warning and gives null, which getQEStep turns into a null step.
        KnownProcedures.QECalcType calcType = KnownProcedures.QECalcType.forProcID(stepID);
        if (calcType == null) {
            logger.warn("Could not identify procedure or step for " +
                        (stepID != null ? stepID : "null"));
        }
        return calcType;
    }

    private KnownProcedures.QE getQEStep(int index) {
        KnownProcedures.QECalcType calcType = getCalcType();
        return calcType != null ? calcType.getStep(index) : null;
    }

    private KnownProcedures.MultiStepQE getMultiStepProcedure() {
        // Returns the procedure named by the first .xml file whose base name is a known multi-step
        // procedure id, e.g. foo.xml is checked as "foo". listFiles has no defined order, so when
        // several files match, any of them may be the one found. Returns null when none matches.
        KnownProcedures.MultiStepQE proc = null;
        File[] xmlFiles = workDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });
        for (File xmlFile: xmlFiles) {
            String procName = xmlFile.getName().substring(0, xmlFile.getName().lastIndexOf('.'));
            proc = KnownProcedures.MultiStepQE.forProcID(procName);
            if (proc != null) {
                break;
            }
        }
        return proc;
    }

    private File makeNEBMap(File csfFile, QEOutputUtil.QENEBImage[] nebImages) {
        // Builds a map with one frame per NEB image on a sample read from the .csf. The map has an
        // image variable, an energy dependent held in a new calculation-history entry, and the xyz
        // coordinates of the selected atoms. Each frame holds the energy followed by x, y, z for
        // each image atom, so the image's atom order and count must match the selected atoms.
        ChemicalSample  mapChemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
        ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(mapChemSamp);

        SCIGRESSMap map = new SCIGRESSMap(mapChemSampSharedContainer, SCIGRESSMapMovieType.FIXED_CONTENT);
        // Create an independent variable for image
        MapIndependentVariable independentVariable = new
                MapIndependentVariable(MapIndependentVariable.WellKnownIndependents.NEB_IMAGE.getName(),
                                       DataDictionary.getInstance().getNoUnit().toString(),
                                       1.0, nebImages.length, nebImages.length, false);
        // The image variable is sized by the number of images, which matches the number of frames
        // added below.
        map.getMapIndependentVariables().add(independentVariable);

        // Add a dependent for energy
        CalculationHistory calcHistories = (CalculationHistory)mapChemSamp.
                                            getOrMakeSamplePart(DataDictionary.CALCULATIONID);
        // Get a reference to the newly created calculation and add energy to it.
        PartRef newEntry = calcHistories.addNewPart();
        calcHistories.getOrMakeProperty("calc_source");
        PartRef[] calcEnergyPartRefs = new PartRef[] { newEntry };
        // The energy dependent refers to the single new calculation entry, so each frame carries
        // one energy value. It is also registered as graphable.
        DoubleProperty calcEnergyProp = (DoubleProperty) calcHistories.getOrMakeProperty("calc_energy");
        MapDependent energyDependent = new MapDependent(DataDictionary.CALCULATIONID, calcEnergyProp, calcEnergyPartRefs);
        map.getMapDependents().add(energyDependent);
        map.getGraphableDependents().add(energyDependent);

        // Add the xyz positions
        Atoms atomTable = mapChemSamp.getAtomsTable();
        XYZProperty coordProp = atomTable.getXYZProperty();
        // Coordinates are bound to the atoms currently selected in the sample, in their
        // part-reference order.
        MapDependent coordDependent = new MapDependent(DataDictionary.ATOMID, coordProp, atomTable.getSelectedPartRefs());
        map.getMapDependents().add(coordDependent);

        // Frame capacity is the sum of count times vector length over all dependents. For example,
        // an energy term of 1 plus three atoms at 3 components each gives 10 slots.
        int totalDependentCount = 0;
        for (int i = 0; i < map.getMapDependents().size(); i++) {
            MapDependent dep = (MapDependent) map.getMapDependents().elementAt(i);
            totalDependentCount += dep.getDependentCount() * dep.getVecLen();
        }

        for (int i = 0; i < nebImages.length; i++) {
            MapFrame frame = new MapFrame(totalDependentCount);
            List<double[]> atomPositionsList = nebImages[i].getAtomPositions();
            Double calcEnergy = nebImages[i].getEnergy();
            // Energy goes in first, scaled by 627.51, so an image energy of -2.0 is stored as
            // -1255.02.
            frame.addValue(calcEnergy * 627.51); // units are Hartree  in qe out
            // convert atom coordinates to Angstroms
            for (int j = 0; j < atomPositionsList.size(); j++) {
                double[] coords = atomPositionsList.get(j);
                // Each coordinate is scaled by 0.5291719, so 2.0 becomes 1.0583438.
                frame.addValue(coords[0] * 0.5291719);
                frame.addValue(coords[1] * 0.5291719);
                frame.addValue(coords[2] * 0.5291719);
            }
            map.addCACheMapFrame(frame);
        }
        // The file is named <input> plus the map suffix and written from the sample held by the
        // shared container.
        File nebFile = new File(workDir, getInputName() + CACheFileType.MAPsuffix);
        MoleculeIO.write(mapChemSampSharedContainer.getChemicalSample(), nebFile.getAbsolutePath());
        return nebFile;
    }
    
    /**
     * Loads the saved settings for the given type from the <input> file with the QE_SET suffix.
     * When that file is absent, it posts a details message and returns null.
     */
    private QEMultiSettings getQESettings(KnownProcedures.QECalcType qeCalcType) throws IOException {
        QEMultiSettings settings = null;
        File settingsFile = new File(workDir, getInputName() + CACheFileType.QE_SET.getDotSuffix());
        if (settingsFile.exists()) {
            settings = CreateQEInputUtil.loadSettings(settingsFile, qeCalcType);            
        } else {
            message(IComputeEngine.MessageChannel.DETAILS, "Internal error: Settings file does not exist in temporary folder");
        }
        return settings;
    }

    /**
     * Reads the serialized atomic data file from the work folder. When the file is absent, it
     * posts a details message and returns null.
     */
    private QEAtomicData getAtomicData(KnownProcedures.QECalcType qeCalcType) throws IOException {
        QEAtomicData atomicData = null;
        File atomicDataFile = new File(workDir, getInputName() + CACheFileType.QE_ATDAT.getDotSuffix());
        if (atomicDataFile.exists()) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(atomicDataFile))) {
                // The filter admits classes from the two application package trees plus java.lang
                // and java.util and rejects all others; a rejected class makes readObject throw
                // InvalidClassException.
                ois.setObjectInputFilter(ATOMIC_DATA_FILTER);
                atomicData = (QEAtomicData) ois.readObject();
                // For CP types the data is replaced by getCorrectlyOrdered, which is given the
                // work folder; other types use the data as read.
                if (qeCalcType.isCP()) {
                    atomicData = atomicData.getCorrectlyOrdered(workDir);
                }
            } catch(ClassNotFoundException cnfe) {
                // ignored, should never occur
            }
        } else {
            message(IComputeEngine.MessageChannel.DETAILS, "Internal error: Atomic data file does not exist in temporary folder");
        }
        return atomicData;
    }

    private boolean isScriptedBinaryPresent(String binPath) throws IOException {
        // Copies the header script into a temp file under the relative tmp folder, appends a which
        // line for pw.x, runs it through isExecutablePresent and then deletes it. If tmp does not
        // exist, createTempFile throws an IOException, which isLicensed logs.
        File scriptFile = File.createTempFile("checkQE", ".sh", new File("tmp"));
        FileUtils.copyFile(new File(SCIGRESSPreferences.getQuantumESPRESSOHeaderScriptPath()), scriptFile);
        // Sets the execute permission for the owner only, so the copy can be run directly.
        scriptFile.setExecutable(true, true);
        try(PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(scriptFile, true)))) {
            // The leading newline keeps the appended command off the script's last line when that
            // line has no trailing newline.
            pw.println();
            pw.print("which ");
            if (binPath != null) {
                pw.print(binPath);
                // A separator is added only when it is not already there. /opt/qe/bin and
                // /opt/qe/bin/ both give "which /opt/qe/bin/pw.x", and a null path gives "which
                // pw.x".
                if (!binPath.endsWith(File.separator)) {
                    pw.print(File.separator);
                }
            }
            pw.print("pw.x");
            pw.println();
        }
        boolean present = isExecutablePresent(new String[] {scriptFile.getAbsolutePath()});
        scriptFile.delete();
        return present;
    }

    // Manual test of relaxation output conversion
    public static void main(String[] args) throws IOException {
        File csfFile = new File("j:\\SCIGRESS Projects\\SCIG-279 QuantumESPRESSO unfinished relaxation should not be an error\\Si finished vc relax.csf");
        ChemicalSample cs = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
        File outFile = new File("j:\\SCIGRESS Projects\\SCIG-279 QuantumESPRESSO unfinished relaxation should not be an error\\Si finished vc relax.io\\Si finished vc relax.relax.6.7.out");
        QEOutputUtil.convertOutput(cs, outFile, KnownProcedures.QECalcType.VC_RELAX);
    }

}
