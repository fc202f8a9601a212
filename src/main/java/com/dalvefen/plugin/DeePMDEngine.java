/*
 * Runs DeePMD model training as a compute engine, either inside a Docker container or in a conda
 * environment. isLicensed checks the plugin license and probes for the dp executable, and records
 * the working mode in a static field that every later method reads. During a job the execution
 * counter drives the steps: run 0 trains on training_config.json, run 1 freezes the trained model,
 * and from run 2 on createInput returns null. processOutput collects whatever result files exist
 * and removes the container, and sendTerminate picks its stop style from the same mode.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.deepmd.DeePMDTrainingConfig;
import com.dalvefen.iplugin.IComputeEngine;
import com.scigress.DockerContainer;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.util.CommandUtil;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeePMDEngine extends EngineWrapper {
private static final Logger m_log = LogManager.getLogger(DeePMDEngine.class);
    
    /**
     * The mode is static, so it is shared by all instances and stays null until some isLicensed
     * call finds dp. While it is null, buildCommandLine returns an empty list and sendTerminate
     * does nothing.
     */
    private enum Mode { DOCKER, CONDA };
    private static Mode mode;
    
    /**
     * Plugins do not have their own settings.
     */
    @Override
    public boolean editSettings(String fileName, Component parentComponent) {
        return false;
    }

    /**
     * A valid license must be present and 'dp' executable must be found within
     * a Docker container or a conda environment per user specification.
     */
    @Override
    public boolean isLicensed(boolean server ) {
        // The license is looked up once and cached in interfaceLicense. A RuntimeException from
        // the lookup is only logged and leaves the field null, which makes this method return
        // false.
        try { 
            if (interfaceLicense == null ) {
                interfaceLicense = PluginLicense.getInstance( 
                        License.Feature.DEEPMD_IF, false );
            }
        } catch ( RuntimeException e ) {
            m_log.warn( String.format("Cannot verify %s license: %s", getName(), e.getMessage()));
        }
        boolean dpExecutablePresent = false;
        if ((interfaceLicense != null) && interfaceLicense.isLicenseValid()) {
            // A configured Docker image takes precedence, so when both preferences are set the
            // conda environment is never probed.
            if (SCIGRESSPreferences.getDeePMDDockerImageName() != null) {
                // This container is created without a work directory only to probe PATH, and it is
                // dropped whether or not dp was found.
                DockerContainer dockerContainer = createContainer(InfoOutput.LOG, null);
                if (dockerContainer != null) {
                    dpExecutablePresent = EngineWrapper.isExecutablePresentOnPATH(Platform.DOCKER,
                            dockerContainer, "dp");
                    if (dpExecutablePresent) {
                        mode = Mode.DOCKER;
                    }
                    dropContainer(dockerContainer, InfoOutput.LOG);
                }
                if ((interfaceLicense != null) && interfaceLicense.isLicenseValid()) {
                    if (!dpExecutablePresent) {
                        log.info("DeePMD is licensed but 'dp' executable is not available.");
                    }
                }
            } else if (SCIGRESSPreferences.getDeePMDCondaEnvironment() != null) {
                // Runs `which dp` inside the activated environment with a 30 s limit and without
                // logging the command; exit code 0 counts as present.
                dpExecutablePresent = executeConda(getCondaCommand(null, "which dp", false), 30000);
                if (dpExecutablePresent) {
                    mode = Mode.CONDA;
                }
            } else {
                log.info("DeePMD is licensed but neither Docker image nor conda environment have been specified.");
            }
        }
        // The mode is never reset here, so a mode found by an earlier call is still reported even
        // when this call finds no dp.
        if (mode != null) {
            log.info(String.format("DeePMD detected in %s", mode));
        }
        return ((interfaceLicense != null) && interfaceLicense.isLicenseValid() && dpExecutablePresent);
    }
    
    @Override
    public String getName()
    {
        return "DeePMD";
    }

    @Override
    public String getDescription() {
        return "Interface to DeePMD model training.";
    }
    
    /**
     * @return Name of the training configuration file. Returns null when both
     *     jobs (training and conversion) have been executed.
     */
    @Override
    protected String createInput() throws Exception {
        // The container is created once per job, in workDir, and later executions reuse it because
        // the field is already set.
        if ((mode == Mode.DOCKER) && (dockerContainer == null)) {
            message(IComputeEngine.MessageChannel.DETAILS, "Creating a Docker container that will be used for the training.");
            dockerContainer = createContainer(InfoOutput.MESSAGE, workDir);
            if (dockerContainer == null) {
                throw new IOException("Failed to create the container.");
            }
        } else {
            // The paths are rewritten only before the first execution; the freeze step then reuses
            // the already rewritten file.
            if ((mode == Mode.CONDA) && (getExecutionCounter() == 0)) {
                // Replace absolute file paths with the relative ones.
                fixPaths("training_config.json");
            }
        }
        // Counters 0 and 1 both return the training config name; returning null from counter 2 on
        // is what ends the sequence.
        if (getExecutionCounter() < 2) {
            return "training_config.json";
        }
        return null;
    }

    /**
     * The first execution trains the model, the second one runs `dp freeze`
     * converting the trained model into frozen_model.pb.
     */
    @Override
    protected List<String> buildCommandLine(String inputFileName, Map<String, String> environmentalVariables) throws Exception {
        ArrayList<String> command = new ArrayList<>();
        // Any counter value above 1 leaves the command empty.
        if (getExecutionCounter() == 0) {
            message(IComputeEngine.MessageChannel.TASK_STATUS, "Training a model");
            if (mode == Mode.DOCKER) {
                command.addAll(dockerContainer.getExecuteDPTrainingCommand(inputFileName,
                        getNumberOfRequestedProcesses()));
            } else if (mode == Mode.CONDA) {
                // With 4 requested processes the bash string starts with OMP_NUM_THREADS=4,
                // DP_INTRA_OP_PARALLELISM_THREADS=4 and DP_INTER_OP_PARALLELISM_THREADS=1 before
                // activating the environment.
                command.addAll(getCondaCommand(getNumberOfRequestedProcesses(),
                        String.format("dp train %s", inputFileName), true));
            }
        } else if (getExecutionCounter() == 1) {
            message(IComputeEngine.MessageChannel.TASK_STATUS, "Converting the trained model");
            if (mode == Mode.DOCKER) {
                command.addAll(dockerContainer.getExecuteDPFreezeCommand("frozen_model.pb",
                        getNumberOfRequestedProcesses()));
            } else if (mode == Mode.CONDA) {
                command.addAll(getCondaCommand(getNumberOfRequestedProcesses(),
                        String.format("dp freeze -o %s", "frozen_model.pb"), true));
            }
        }
        return command;
    }
    
    /**
     * Returns the frozen model, the learning curve and out.json, whichever
     * have been created, and removes the Docker container if one is used.
     */
    @Override
    protected HashMap<File, IComputeEngine.TransferrableFiles> processOutput(int exitCode) throws Exception {
        message(IComputeEngine.MessageChannel.TASK_STATUS, "Processing output");
        final HashMap<File, IComputeEngine.TransferrableFiles> output = new HashMap<>();
        // Each file is checked on its own and the exit code is not consulted, so a failed run can
        // return only lcurve.out or an empty map.
        final File modelFile = new File(workDir, "frozen_model.pb");
        if (modelFile.exists()) {
            output.put(modelFile, IComputeEngine.TransferrableFiles.PB_POTENTAL);
        }
        File lcurveFile = new File(workDir, "lcurve.out");
        if (lcurveFile.exists()) {
            output.put(lcurveFile, IComputeEngine.TransferrableFiles.CUSTOM);
        }
        File outFile = new File(workDir, "out.json");
        if (outFile.exists()) {
            output.put(outFile, IComputeEngine.TransferrableFiles.CUSTOM);
        }
        if (dockerContainer != null) {
            message(IComputeEngine.MessageChannel.DETAILS, "Removing the container that has been used for training. It can take over 10s.");
            dropContainer(dockerContainer, InfoOutput.MESSAGE);
        }
        return output;
    }
    
    /**
     * Stops the Docker container or terminates the first child process,
     * depending on the mode.
     */
    @Override
    public void sendTerminate(final IComputeEngine.TerminateMethod method) {
        // With no detected mode no termination is sent at all.
        if (mode == Mode.DOCKER) {
            super.sendTerminate(method, TerminateStyle.DOCKER_STOP);
        } else if (mode == Mode.CONDA) {
            super.sendTerminate(method, TerminateStyle.FIRST_CHILD);
        }
    }
    
    private enum InfoOutput { LOG, MESSAGE }
    /**
     * Builds a container named from a fresh procedure ID and runs its create command with no time
     * limit. It returns null when the command did not finish or exited non-zero. In that case the
     * failure text, followed by the stderr lines and then the stdout lines, goes to the log or the
     * details channel.
     */
    private DockerContainer createContainer(InfoOutput infoOutput, File workDir) {
        // Create the container.
        DockerContainer dockerContainer = new DockerContainer(Procedure.createProcedureID(),
            Util.isWindowsPlatform());
        final String [] cmd = dockerContainer.getCreateContainerCommand(SCIGRESSPreferences.getDeePMDDockerImageName(), workDir);
        final CommandUtil util = new CommandUtil(null, cmd);
        util.execute();
        if (util.getState() != CommandUtil.State.FINISHED
                || util.getExitValue() != 0){
            dockerContainer = null;
            String message = String.format("Failed to create a container for %s. Exit code %d, command state: %s",
                SCIGRESSPreferences.getDeePMDDockerImageName(),
                util.getExitValue(),
                util.getState());
            for (String line : util.getStderr()) {
                message += "\n" + line;
            }
            for (String line : util.getStdout()) {
                message += "\n" + line;
            }
            if (infoOutput == InfoOutput.LOG) {
                log.info(message);
            } else if (infoOutput == InfoOutput.MESSAGE) {
                message(IComputeEngine.MessageChannel.DETAILS, message);
            }
        }
        return dockerContainer;
    }
    /**
     * Wraps the work in one `bash -c` string: optional thread exports, then the optional eval
     * string, then `conda activate`, then the subcommand. For example, with no eval, environment
     * dp, parallelization null and subcommand "which dp", the argument is "conda activate dp &&
     * which dp". The && chain means the subcommand runs only if the earlier steps succeed.
     */
    private ArrayList<String> getCondaCommand(Integer parallelization, String subCommand, boolean logCommand) {
        final String eval = SCIGRESSPreferences.getDeePMDCondaEval();
        final String environment = SCIGRESSPreferences.getDeePMDCondaEnvironment();
        final ArrayList<String> bashCmd = new ArrayList<>();
        bashCmd.add("bash");
        bashCmd.add("-c");
        final StringBuffer bashArg = new StringBuffer();
        // A null parallelization (as in the probe) omits all thread exports.
        if (parallelization != null) {
            bashArg.append(String.format("export OMP_NUM_THREADS=%d; export DP_INTRA_OP_PARALLELISM_THREADS=%d; export DP_INTER_OP_PARALLELISM_THREADS=1; ",
                parallelization, parallelization));
        }
        if (eval != null) {
            bashArg.append(eval);
            bashArg.append(" && ");
        }
        bashArg.append("conda activate ");
        bashArg.append(environment);
        bashArg.append(" && ");
        bashArg.append(subCommand);
        bashCmd.add(bashArg.toString());
        // The logged line joins bash, -c and the whole argument with single spaces.
        if (logCommand) {
            final StringBuffer sb = new StringBuffer("About to execute:");
            for (String item : bashCmd) {
                sb.append(' ').append(item);
            }
            log.info(sb.toString());
        }
        return bashCmd;
    }
    /**
     * @return TRUE on success.
     */
    private boolean executeConda(ArrayList<String> command, int maxExecTime ) {
        // Returns false when the command does not finish within maxExecTime, and only logs that
        // case. When the command finishes, success means exit code 0 and a non-zero exit is not
        // logged.
        boolean available = false;
        final CommandUtil util = new CommandUtil(null, command );
        util.execute(maxExecTime);
        if (util.getState() != CommandUtil.State.FINISHED ) {
            log.info(String.format("Failed to execute conda. Exit code %d, command state: %s",
                util.getExitValue(), 
                util.getState() ));
        } else {
            available = (util.getExitValue() == 0);
        }
        return available;
    }
    /**
     * Stops the container with a 20 s limit and issues the remove command only if the stop
     * finished. Only the command state is checked, not the exit code, and the outcome text goes to
     * the log or the details channel.
     */
    private void dropContainer(DockerContainer dockerContainer, InfoOutput infoOutput) {
        String message = null;
        String [] cmd = dockerContainer.getStopContainerCommand();
        CommandUtil util = new CommandUtil(null, cmd);
        util.execute(20000);
        if (util.getState() != CommandUtil.State.FINISHED ){
            message = String.format( "Failed to stop the container. Exit code %d, command state: %s",
                        util.getExitValue(), 
                        util.getState());
        } else {
            cmd = dockerContainer.getRemoveContainerCommand();
            util = new CommandUtil(null, cmd);
            util.execute();
            if ( util.getState() != CommandUtil.State.FINISHED ) {
                message = String.format( "Failed to remove the container. Exit code %d, command state: %s",
                        util.getExitValue(), 
                        util.getState());
            } else {
                message = String.format("Container removed: %s", dockerContainer.getContainerName());
            }
        }
        if (message != null) {
            if (infoOutput == InfoOutput.LOG) {
                log.info(message);
            } else if (infoOutput == InfoOutput.MESSAGE) {
                message(IComputeEngine.MessageChannel.DETAILS, message);
            }
        }
    }
    /**
     * Updates paths in the training configuration file to reflect the updated
     * working directory. Replaces absolute paths with the relative ones.
     */
    private void fixPaths(String fileName) throws IOException {
        // Loads the configuration from workDir, points its training and validation data at the
        // relative directories "training" and "validation", and saves it back into workDir.
        final DeePMDTrainingConfig config = DeePMDTrainingConfig.load(new File(workDir, fileName));
        config.setTrainingData("training");
        config.setValidationData("validation");
        config.save(workDir);
    }
}
