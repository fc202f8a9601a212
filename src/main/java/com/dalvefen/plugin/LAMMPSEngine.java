/*
 * Wraps the LAMMPS command-line program as a compute engine. isLicensed finds a usable binary for
 * the current operating system and mode (Docker, WSL, native Windows, Linux or macOS) and stores
 * it in the static fields detectedBinary and exeName, which buildCommandLine reads later.
 * createInput picks the input script and, on Linux or macOS, copies a requested potential file
 * into the work directory. buildCommandLine assembles the launch with MPI, OpenMP or GPU options.
 * processOutput gathers log, restart, control and dump files, converts the dump to a sim file and,
 * for minimization, writes the new coordinates back into the CSF.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.LAMMPSbdl2ldt;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SIMMap;
import com.dalvefen.dataio.UpdateCoordsUtil;
import com.scigress.CACheFileType;
import com.scigress.DockerContainer;
import com.scigress.KnownProcedures;
import com.scigress.ResourceManager;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.chemicalsample.LAMMPSPotential;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.util.CommandUtil;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper for calling LAMMPS standalone program.
 * Currently the native command line program is used and not the LAMMPS shared library interface.
 *
 */
public class LAMMPSEngine extends EngineWrapper {
    /**
     * Initialize loggers.
     */
    private final static Logger log = LogManager.getLogger(LAMMPSEngine.class);
    /**
     * processOutput compares the exit code with this value; a match only adds an explanatory
     * message, and output collection goes on as usual.
     */
    private final static int MISSING_MPICH2_EXIT_CODE = -1073741701;
    /**
     * Captures everything before ".restart.<digits>" as group 1. For example "abc.restart.1000"
     * yields "abc", while "abc.restart" and "abc.restart.x" do not match.
     */
    private static final Pattern RESTART_FILENAME_PATTERN = Pattern.compile("^(.+)\\.restart\\.\\d+$");
    /**
     * Used as the deserialization filter for the potential file. It accepts classes under the
     * host's own package tree and classes directly in java.lang and java.util (a single star does
     * not cover subpackages), and the trailing "!*" rejects everything else.
     */
    private static final ObjectInputFilter POTENTIAL_FILTER = ObjectInputFilter.Config.createFilter("com.scigress.**;java.lang.*;java.util.*;!*");

    /** Executable name or path to search for. */
    private static String exeName;
    /**
     * Set by isLicensed and possibly replaced by buildCommandLine on Windows. Being static, it is
     * shared by every instance; null means no binary was found.
     */
    private static LAMMPSBinary detectedBinary;

    @Override
    public boolean editSettings(String fileName, Component parentComponent) {
        // No settings editor is offered, whatever the file or parent component.
        return false;
    }

    @Override
    public boolean isLicensed(boolean server) {
        // The license object is looked up once and kept in the inherited field. A RuntimeException
        // from the lookup makes the plugin report unlicensed before any binary search is done.
        try {
            if (interfaceLicense == null) {
                interfaceLicense = PluginLicense.getInstance(License.Feature.LAMMPS_IF, false);
            }
        } catch (RuntimeException re) {
            return false;
        }
        if (Util.isWindowsPlatform()) {
            if (SCIGRESSPreferences.isLAMMPSinDocker()) {
                // A temporary container is created only to search for the binary inside the image;
                // it is then stopped and removed. Failures of the stop or removal are only logged
                // and do not affect the result.
                DockerContainer dockerContainer = new DockerContainer(Procedure.createProcedureID());
                String[] cmd = dockerContainer.getCreateContainerCommand(SCIGRESSPreferences.getLAMMPSDockerImageName(), null);
                CommandUtil util = new CommandUtil(null, cmd);
                util.execute();
                // The search runs only when container creation finished with exit code 0.
                // Otherwise detectedBinary is not assigned here and keeps the value from any
                // earlier call, or null on the first call.
                if (util.getState() == CommandUtil.State.FINISHED && util.getExitValue() == 0) {
                    detectedBinary = getWindowsBinary(dockerContainer);
                    cmd = dockerContainer.getStopContainerCommand();
                    util = new CommandUtil(null, cmd);
                    // The stop command gets a bounded execute with argument 20000. Removal is
                    // attempted only after the stop reports FINISHED.
                    util.execute(20000);
                    if (util.getState() != CommandUtil.State.FINISHED) {
                        log.info(String.format("Failed to stop the container used for LAMMPS querying. Exit code %d, command state: %s", util.getExitValue(), util.getState()));
                    } else {
                        cmd = dockerContainer.getRemoveContainerCommand();
                        util = new CommandUtil(null, cmd);
                        util.execute();
                        if (util.getState() != CommandUtil.State.FINISHED) {
                            log.info(String.format("Failed to remove the container used for LAMMPS querying. Exit code %d, command state: %s", util.getExitValue(), util.getState()));
                        } else {
                            log.info(String.format("Removed a container that was used for LAMMPS querying: %s", dockerContainer.getContainerName()));
                        }
                    }
                } else {
                    // The failure report joins stderr lines and then stdout lines, each on its own
                    // line, into a single log entry.
                    String message = String.format("Failed to create a container for LAMMPS querying with %s. Exit code %d, command state: %s", SCIGRESSPreferences.getLAMMPSDockerImageName(), util.getExitValue(), util.getState());
                    for (String line : util.getStderr()) {
                        message += "\n" + line;
                    }
                    for (String line : util.getStdout()) {
                        message += "\n" + line;
                    }
                    log.info(message);
                }
            } else {
                detectedBinary = getWindowsBinary(null);
            }
        } else if (Util.isLinuxPlatform()) {
            // On Linux an executable path configured in preferences is used as given, with type
            // LMP. Only when no path is configured is the LAMMPS home path searched.
            exeName = SCIGRESSPreferences.getLAMMPSExePath();
            if (exeName == null) {
                detectedBinary = LAMMPSBinary.search(Platform.LINUX, SCIGRESSPreferences.getLAMMPSHomePath());
                if (detectedBinary != null && detectedBinary.getType() == LAMMPSBinary.Type.LMP_GPP) {
                    log.info("Old-fashioned LAMMPS executable lmp_g++ located on PATH");
                }
            } else {
                log.info("LAMMPS executable path provided in configuration: " + exeName);
                detectedBinary = new LAMMPSBinary(exeName, LAMMPSBinary.Type.LMP, Platform.LINUX);
            }
        } else if (Util.isMacOSXPlatform()) {
            // On macOS the search uses only the configured home path.
            detectedBinary = LAMMPSBinary.search(Platform.MAC, SCIGRESSPreferences.getLAMMPSHomePath());
        }
        // Keeps exeName in step with the detected binary. When nothing is found, exeName is not
        // changed here.
        if (detectedBinary != null) {
            exeName = detectedBinary.getPath();
        }

        // The plugin counts as enabled only when both the feature license and a binary are
        // present; the licensed-but-missing case is the only one logged.
        if (interfaceLicense.isFeatureLicensed(License.Feature.LAMMPS_IF) && detectedBinary == null) {
            log.info("LAMMPS interface is licensed but LAMMPS executable cannot be located. Disabling LAMMPS plugin.");
        }
        return interfaceLicense.isFeatureLicensed(License.Feature.LAMMPS_IF) && detectedBinary != null;
    }

    /**
     * Picks the search target from the mode preferences: Docker first (this needs the container
     * passed by the caller), then WSL, then native Windows.
     */
    private LAMMPSBinary getWindowsBinary(DockerContainer dockerContainer) {
        LAMMPSBinary binary = null;
        if (SCIGRESSPreferences.isLAMMPSinDocker()) {
            binary = LAMMPSBinary.search(Platform.DOCKER, dockerContainer, null);
            if (binary == null) {
                log.info("Failed to locate LAMMPS in Docker");
            }
        } else if (SCIGRESSPreferences.isLAMMPSonWSL()) {
            binary = LAMMPSBinary.search(Platform.WSL, null);
            if (binary == null) {
                log.info("Searched LAMMPS in WSL but neither 'lmp' nor 'lmp_serial' could be found.");
            }
        } else {
            // Unlike the other two modes, a failed native Windows search logs nothing here.
            binary = LAMMPSBinary.search(Platform.WINDOWS, null);
        }
        return binary;
    }

    @Override
    public String getName() {
        return "LAMMPS";
    }

    @Override
    public String getDescription() {
        return "Interface to LAMMPS molecular dynamics program";
    }

    /**
     * Copies required potential file used in this LAMMPS run, when applicable, to the working area.
     * Normally, files are located with folder named <code>COMMONCHEM.LAMMPS_HOME/../share/lammps/potentials</code>.
     * @see com.dalvefen.iplugin.IComputeEngine#createInput()
     */
	@Override
    protected String createInput() throws Exception {
        // Stays null unless the script file exists. The name returned is the bare file name inside
        // workDir, not a full path.
        String input = null;

        // Only the first execution (counter 0) looks for the script and copies a potential; later
        // executions return null.
        if (getExecutionCounter() == 0) {
            // The script name is the input name plus the full suffix that the calc type gives for
            // the LAMMPS_LIN file type.
            File inputFile = new File(workDir, getInputName() + getCalcType().getFullSuffix(CACheFileType.LAMMPS_LIN));
            if (inputFile.exists()) {
                input = inputFile.getName();
            }
            if (Util.isLinuxPlatform() || Util.isMacOSXPlatform()) {
                File potentialFile = new File(workDir, getInputName() + CACheFileType.LAMMPS_LPO.getDotSuffix());
                if (potentialFile.exists()) {
                    LAMMPSPotential potential = null;
                    // Reads one serialized LAMMPSPotential object through POTENTIAL_FILTER. A
                    // class rejected by the filter makes readObject throw, and that exception
                    // leaves createInput. The stream is closed before the object is used.
                    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(potentialFile))) {
                        ois.setObjectInputFilter(POTENTIAL_FILTER);
                        potential = (LAMMPSPotential) ois.readObject();
                    }

                    if (potential.getSelectedLAMMPSPotential() != null) {
                        // The base directory is chosen in this order: the configured home path,
                        // then the parent of the configured executable, then the parent of what
                        // "which" reports for exeName, then /usr/local/bin.
                        String lammpsDirectory = SCIGRESSPreferences.getLAMMPSHomePath();
                        if (lammpsDirectory == null) {
                            String lammpsExePath = SCIGRESSPreferences.getLAMMPSExePath();
                            if (lammpsExePath != null) {
                                lammpsDirectory = new File(lammpsExePath).getParent();
                            } else {
                                String lammpsExecutable = getExecutableLocation("which", exeName);
                                if (lammpsExecutable != null)
                                    lammpsDirectory = new File(lammpsExecutable).getParent();
                                else
                                    lammpsDirectory = "/usr/local/bin";
                            }
                        }
                        // For example, the directory /opt/lammps/bin gives
                        // /opt/lammps/bin/../share/lammps/potentials/<selected name>.
                        File potDir = new File(lammpsDirectory, "../share/lammps/potentials");
                        File lammpsPotentialFile = new File(potDir, potential.getSelectedLAMMPSPotential());
                        if (lammpsPotentialFile != null && lammpsPotentialFile.exists()) {
                            log.info("Requested potential file located as: " + lammpsPotentialFile.getPath());
                            // The file is copied into workDir under its own name. A missing file
                            // is only logged as an error and the run still goes ahead.
                            FileUtils.copyFileToDirectory(lammpsPotentialFile, workDir);
                        }
                        else {
                            log.error("Failed to locate the requested potential file. Tried " + lammpsPotentialFile.getPath());
                        }
                    }
                }
            }
        }
        return input;
    }

    /**
     * Builds command line.
     * @see com.dalvefen.iplugin.IComputeEngine#buildCommandLine(java.lang.String, java.util.Map)
     */
	@Override
    protected List<String> buildCommandLine( String inputFileName, Map<String,String> environmentalVariables ) throws Exception  {
        // Each list element is one process argument. On WSL the whole LAMMPS invocation becomes a
        // single argument for "bash -c".
        ArrayList<String> command = new ArrayList<String>();
        if (Util.isWindowsPlatform()) {
            // Preferences may change after isLicensed ran, for example Docker being switched on
            // while the stored binary came from a native search. A binary whose platform does not
            // match the current mode triggers a new search.
            boolean invalidWindowsBinary;
            invalidWindowsBinary = SCIGRESSPreferences.isLAMMPSinDocker() && detectedBinary.getPlatform() != Platform.DOCKER;
            invalidWindowsBinary |= SCIGRESSPreferences.isLAMMPSonWSL() && detectedBinary.getPlatform() != Platform.WSL;
            invalidWindowsBinary |= !SCIGRESSPreferences.isLAMMPSonWSL() && !SCIGRESSPreferences.isLAMMPSinDocker() && detectedBinary.getPlatform() != Platform.WINDOWS;
            if (invalidWindowsBinary) {
                // The new search uses the inherited dockerContainer field for the Docker case.
                detectedBinary = getWindowsBinary(dockerContainer);
                if (detectedBinary != null) {
                    exeName = detectedBinary.getPath();
                } else {
                    // No binary for the new mode: no command is built, so the job stops as failed.
                    message(MessageChannel.DETAILS, "Unexpected error due to the changed LAMMPS platform.");
                    return command;
                }
            }

            if (SCIGRESSPreferences.isLAMMPSinDocker()) {
                // The container helper builds the whole Docker invocation from the executable, the
                // input file, the process count and the GPU count.
                command.addAll(dockerContainer.getExecuteLAMMPSCommand(exeName, inputFileName, getNumberOfRequestedProcesses(), SCIGRESSPreferences.getLAMMPSGPUCount()));
            } else if (SCIGRESSPreferences.isLAMMPSonWSL()) {
                // The form is "wsl -e bash -l -c <sub-command>". The -l flag starts bash as a
                // login shell, so the profile is read before the sub-command runs.
                command.add("wsl");
                command.add("-e");
                command.add("bash");
                command.add("-l");
                command.add("-c");
                ArrayList<String> subCommandItems = new ArrayList<>();
                // With more than one process, lmp_serial gets OpenMP threads through
                // OMP_NUM_THREADS, and WSLENV lists that variable so it is passed into WSL. The
                // lmp type is launched with "mpirun -np N". Other types get neither.
                if (getNumberOfRequestedProcesses() > 1) {
                    if (detectedBinary.getType() == LAMMPSBinary.Type.LMP_SERIAL) {
                        environmentalVariables.put("OMP_NUM_THREADS", String.valueOf(getNumberOfRequestedProcesses()));
                        environmentalVariables.put("WSLENV", "OMP_NUM_THREADS");
                    } else if (detectedBinary.getType() == LAMMPSBinary.Type.LMP) {
                        subCommandItems.add("mpirun");
                        subCommandItems.add("-np");
                        subCommandItems.add(String.valueOf(getNumberOfRequestedProcesses()));
                    }
                    subCommandItems.add(exeName);
                    // lmp_serial always gets "-sf omp". Any other type gets GPU flags when the GPU
                    // count is positive. For example, lmp with 4 processes and 2 GPUs gives
                    // "mpirun -np 4 lmp -sf gpu -pk gpu 2 -in <input>".
                    if (detectedBinary.getType() == LAMMPSBinary.Type.LMP_SERIAL) {
                        subCommandItems.add("-sf");
                        subCommandItems.add("omp");
                    } else if (SCIGRESSPreferences.getLAMMPSGPUCount() > 0) {
                        subCommandItems.add("-sf");
                        subCommandItems.add("gpu");
                        subCommandItems.add("-pk");
                        subCommandItems.add("gpu");
                        subCommandItems.add(String.valueOf(SCIGRESSPreferences.getLAMMPSGPUCount()));
                    }
                    subCommandItems.add("-in");
                    subCommandItems.add(inputFileName);
                } else {
                    // With a single process, GPU flags are added only for the LMP type, and
                    // lmp_serial runs without the omp suffix.
                    subCommandItems.add(exeName);
                    if (SCIGRESSPreferences.getLAMMPSGPUCount() > 0 && detectedBinary.getType() == LAMMPSBinary.Type.LMP) {
                        subCommandItems.add("-sf");
                        subCommandItems.add("gpu");
                        subCommandItems.add("-pk");
                        subCommandItems.add("gpu");
                        subCommandItems.add(String.valueOf(SCIGRESSPreferences.getLAMMPSGPUCount()));
                    }
                    subCommandItems.add("-in");
                    subCommandItems.add(inputFileName);
                }
                // getSubCommand joins the items with single spaces so the result can be the one
                // argument after -c.
                command.add(getSubCommand(subCommandItems));
            } else if (getNumberOfRequestedProcesses() > 1) {
                // For native Windows with several processes, MPICH-typed builds use the MPICH2
                // launcher and the MS-MPI build uses mpiexec, each only when its path is
                // configured. Everything else falls back to OpenMP.
                String mpich2Path = SCIGRESSPreferences.getMPICH2ExecutablePath();
                String mpiexecPath = SCIGRESSPreferences.getMpiExecPath();
                if (mpich2Path != null && (detectedBinary.getType() == LAMMPSBinary.Type.LMP_EXE_MPICH || detectedBinary.getType() == LAMMPSBinary.Type.LMP_MPI_EXE)) {
                    message(MessageChannel.DETAILS, "Using MPICH2 in " + mpich2Path);
                    command.add(mpich2Path);
                    command.add("-localonly");
                    command.add(String.valueOf(getNumberOfRequestedProcesses()));
                    command.add(exeName);
                    command.add("-in");
                    command.add(inputFileName);
                } else if (mpiexecPath != null && detectedBinary.getType() == LAMMPSBinary.Type.LMP_EXE_MSMPI) {
                    message(MessageChannel.DETAILS, "Using " + mpiexecPath);
                    command.add(mpiexecPath);
                    command.add("-np");
                    command.add(String.valueOf(getNumberOfRequestedProcesses()));
                    command.add(exeName);
                    if( SCIGRESSPreferences.getLAMMPSGPUCount() > 0 ) {
                    	command.add("-sf");
                    	command.add("gpu");
                    	command.add("-pk");
                    	command.add("gpu");
                    	command.add(String.valueOf(SCIGRESSPreferences.getLAMMPSGPUCount()));
                    }
                    command.add("-in");
                    command.add(inputFileName);
                } else {
                    //Human-readable MPI/OpenMP error messages for MSMPI
                    if (detectedBinary.getType().isMPI()) {
                        if (detectedBinary.getType() == LAMMPSBinary.Type.LMP_EXE_MSMPI)
                            message(MessageChannel.DETAILS, "MS-MPI not found, falling back to OpenMP");
                        else
                            message(MessageChannel.DETAILS, "MPICH2 not found, falling back to OpenMP");
                    }else {
                        message(MessageChannel.DETAILS, "Non-MPI LAMMPS detected, using OpenMP");
                    }
                    // The fallback runs one process with the omp suffix and sets the thread count
                    // to the requested process count; for example, 8 requested processes give
                    // OMP_NUM_THREADS=8.
                    command.add(exeName);
                    command.add("-in");
                    command.add(inputFileName);
                    command.add("-sf");
                    command.add("omp");
                    environmentalVariables.put("OMP_NUM_THREADS", String.valueOf(getNumberOfRequestedProcesses()));
                }
            } else {
                // For a single native process, GPU flags are added only for the MS-MPI build type.
                command.add(exeName);
                if( SCIGRESSPreferences.getLAMMPSGPUCount() > 0 && detectedBinary.getType() == LAMMPSBinary.Type.LMP_EXE_MSMPI ) {
                	command.add("-sf");
                	command.add("gpu");
                	command.add("-pk");
                	command.add("gpu");
                	command.add(String.valueOf(SCIGRESSPreferences.getLAMMPSGPUCount()));
                }

                command.add("-in");
                command.add(inputFileName);
            }
        } else if (Util.isMacOSXPlatform()) {
            // macOS does not use detectedBinary. The executable is taken from the home path, or
            // from /usr/local/bin when the home path is not set, and all default notices are sent
            // as one message after the command is built.
            String pathMessage = "";
            String lammpsDirectory = SCIGRESSPreferences.getLAMMPSHomePath();
            if (lammpsDirectory == null) {
                lammpsDirectory = "/usr/local/bin";
                pathMessage += ResourceManager.getString("LAMMPS_DIR_IS_NOT_SET");
            }
            // For more than one process the command starts with "mpiexec -n N", using
            // /usr/local/bin/mpiexec when no launcher path is configured.
            if (getNumberOfRequestedProcesses() > 1) {
                String mpiExePath = SCIGRESSPreferences.getMPICH2ExecutablePath();
                if (mpiExePath == null) {
                    mpiExePath = "/usr/local/bin/mpiexec";
                    pathMessage += ResourceManager.getString("MPI_EXE_IS_NOT_SET");
                }
                command.add(mpiExePath);
                command.add("-n");
                command.add(String.valueOf(getNumberOfRequestedProcesses()));
            }

            // Exactly one process selects lmp_serial. Any other count selects lmp_mpi, including a
            // count below 1, which also gets no launcher prefix.
            if (getNumberOfRequestedProcesses() == 1) {
                command.add(lammpsDirectory + File.separatorChar + "lmp_serial");
            } else {
                command.add(lammpsDirectory + File.separatorChar + "lmp_mpi");
            }
            command.add("-in");
            command.add(inputFileName);
            if (pathMessage.length() > 0) {
                message(MessageChannel.DETAILS, pathMessage);
            }
        } else {
            // On Linux and other systems, more than one process adds an "mpirun -np N" prefix
            // before exeName.
            if (getNumberOfRequestedProcesses() > 1) {
                command.add("mpirun");
                command.add("-np");
                command.add(String.valueOf(getNumberOfRequestedProcesses()));
            }
            command.add(exeName);
            command.add("-in");
            command.add(inputFileName);
            // When a header script is configured, the assembled command is passed to
            // createExecutionScript together with that path. The launch is then replaced by
            // "./<script name>", which is resolved against the started process's working
            // directory.
            if (SCIGRESSPreferences.getLAMMPSHeaderScriptPath() != null) {
                File scriptFile = createExecutionScript(SCIGRESSPreferences.getLAMMPSHeaderScriptPath(), workDir, "exec", command);
                log.info(String.format("Scripted execution of LAMMPS: %s", scriptFile.getPath()));
                command.clear();
                command.add("./" + scriptFile.getName());
            }
        }
        return command;
    }

    /**
     * Joins the items with single spaces and adds no quoting. The capacity of 512 is only an
     * initial sizing hint.
     */
    private String getSubCommand(ArrayList<String> subCommandItems) {
        StringBuffer sbSubCommand = new StringBuffer(512);
        for (String item : subCommandItems) {
            if (sbSubCommand.length() > 0) {
                sbSubCommand.append(' ');
            }
            sbSubCommand.append(item);
        }
        return sbSubCommand.toString();
    }

    @Override
    protected HashMap<File, TransferrableFiles> processOutput(int exitCode) throws Exception {
        // This is only an informative note; the exit code does not stop the files below from being
        // collected.
        if (exitCode == MISSING_MPICH2_EXIT_CODE) {
            message(MessageChannel.DETAILS, "This error code is known to occur when LAMMPS MPI binary is used without MPICH2 installed. See LAMMPS I/F manual for furter details.");
        }
        HashMap<File, TransferrableFiles> output = new HashMap<File, TransferrableFiles>();
        // Files tagged CUSTOM are handed back as they are. The map is keyed by File, so adding the
        // same file twice keeps a single entry.
        File logFile = new File(workDir, getInputName() + getCalcType().getFullSuffix(CACheFileType.LAMMPS_LOG_OUTPUT));
        if (logFile.exists()) {
            output.put(logFile, TransferrableFiles.CUSTOM);
        }

        // These are the restart files whose base name matches this run, as found by
        // getRestartFiles.
        for (File restartFile : getRestartFiles()) {
            output.put(restartFile, TransferrableFiles.CUSTOM);
        }

        // The control file has a fixed name and is collected only when it exists.
        File controlFile = new File(workDir, "lmp_control_sg");
        if (controlFile.exists()) {
            output.put(controlFile, TransferrableFiles.CUSTOM);
        }

        ArrayList<String> processingMessages = new ArrayList<String>();
        File outputFile = new File(workDir, getInputName() + getCalcType().getFullSuffix(CACheFileType.LAMMPS_BINARY_OUTPUT));
        // Conversion needs all three: the dump file exists, no termination was requested, and the
        // exit code is 0. Otherwise the dump is not collected at all.
        if (outputFile.exists() && terminateRequest == null) {
            if (exitCode == 0) {
                message(MessageChannel.DETAILS, "Converting LAMMPS dump file to SCIGRESS sim file.");
                message(MessageChannel.TASK_STATUS, "Converting dmp to sim");
                LAMMPSbdl2ldt bdl2ldt = new LAMMPSbdl2ldt();
                // The sim file is tagged MAPFILE only for runs other than minimization;
                // minimization uses it to update the CSF instead.
                File simFile = bdl2ldt.convertLAMMPSOutput(outputFile);
                if (simFile.exists() && !isMinimize()) {
                    output.put(simFile, TransferrableFiles.MAPFILE);
                }

                // A conversion error sets the fail reason, but the dump is still collected and the
                // CSF update below may still run.
                if (bdl2ldt.getErrorMessage() != null) {
                    setFailReason("Conversion failed: " + bdl2ldt.getErrorMessage());
                }
                output.put(outputFile, TransferrableFiles.CUSTOM);

                // For minimization, coordinates are read from the sim map and written into
                // "<input>.csf" in workDir. The map is closed by try-with-resources, and updater
                // notes go into processingMessages.
                if (simFile != null && simFile.exists() && isMinimize()) {
                    File inputFile = new File(workDir, getInputName() + ".csf");
                    message(MessageChannel.DETAILS, "Updating CSF with minimized structure.");
                    message(MessageChannel.TASK_STATUS, "Updating CSF with minimized structure.");
                    try (SIMMap map = new SIMMap(simFile)) {
                        UpdateCoordsUtil.updateCSF(map, inputFile, new UpdateCoordsUtil.LAMMPSCoordProcessor(), processingMessages);
                    }
                    output.put(inputFile, TransferrableFiles.CSF);
                }
            }
        }

        // A blank DETAILS line separates the updater notes from earlier output.
        if (processingMessages.size() > 0) {
            message(MessageChannel.DETAILS, "");
        }
        for (String message : processingMessages) {
            message(MessageChannel.DETAILS, message);
        }
        return output;
    }

    @Override
    public void cleanChemicalSample() throws IOException {
        // Only minimization clears stored results; other calc types leave their inputs untouched.
        if (getCalcType() != KnownProcedures.LAMMPS.MINIMIZE) {
            return;
        }


    	message( MessageChannel.DETAILS, "Removing previously calculated data" );
    	// Each input tagged CSF is loaded, stripped of its calculation results and written back to
    	// the same path.
    	for( File file : inputSet.keySet() ) {
    		if( inputSet.get(file) != TransferrableFiles.CSF ) {
    			continue;
    		}
	    	String inputFilePath = file.getAbsolutePath();
	    	ChemicalSample cs = MoleculeIO.createChemicalSample( inputFilePath );
	    	ChemicalSampleUtil.clearCalculationResults( cs );
	    	MoleculeIO.write( cs, inputFilePath );
    	}
    }

    @Override
    public void sendTerminate(TerminateMethod method) {
        // A non-null container selects the Docker stop style; any other run is stopped the regular
        // way.
        if (dockerContainer != null) {
            super.sendTerminate(method, TerminateStyle.DOCKER_STOP);
        } else {
            super.sendTerminate(method, TerminateStyle.REGULAR);
        }
    }

    private ArrayList<File> getRestartFiles() {
        ArrayList<File> restartFiles = new ArrayList<>();
        // The expected base name is the input name plus the calc-type suffix. If that is "m_x",
        // then "m_x.restart.500" matches, while "m_x.restart" and "other.restart.500" do not.
        String inputName = getInputName() + getCalcType().getCalcTypeSuffix();
        for (File candidate : workDir.listFiles()) {
            Matcher nameMatcher = RESTART_FILENAME_PATTERN.matcher(candidate.getName());
            if (nameMatcher.matches()) {
                if (nameMatcher.group(1).equals(inputName)) {
                    restartFiles.add(candidate);
                }
            }
        }
        return restartFiles;
    }

    private KnownProcedures.LAMMPS getCalcType() {
        // Maps the step ID to a LAMMPS procedure. For an unknown ID it logs a warning and returns
        // null.
        KnownProcedures.LAMMPS calcType = KnownProcedures.LAMMPS.forProcID(stepID);
        if (calcType == null) {
            log.warn("Could not identify procedure or step for " + (stepID != null ? stepID : "null"));
        }
        return calcType;
    }

    private boolean isMinimize() throws IOException {
        KnownProcedures.LAMMPS proc = getCalcType();
        // The null check lets an unidentified step count as not being a minimization.
        return proc != null && proc == KnownProcedures.LAMMPS.MINIMIZE;
    }
}
