package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.scigress.DockerContainer;
import com.scigress.util.CommandUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the engines that wrap an outside program run once or several times in the work folder. After
 * {@link #cleanChemicalSample()}, the run loop:
 * {@link #createInput()} names the next run's input (null ends the loop), {@link #buildCommandLine} gives its
 * command (null or empty stops the job as failed), the program runs with its output as messages (or in
 * {@link #stdoutFile}) while a described log file is followed, then {@link #processPartialResult}; after the last
 * run {@link #processOutput} gives the outputs once and {@link #isCalculationFailed} decides the end.
 */
public abstract class EngineWrapper extends SimpleEngine {

	/** Where a binary runs. */
	public enum Platform { WINDOWS, WSL, DOCKER, LINUX, MAC }

	/** How a run is stopped. */
	protected enum TerminateStyle { REGULAR, FIRST_CHILD, DOCKER_STOP }

	/** A log file the program writes, followed during the run. */
	public interface LogFileDescriptor {
		File getLogFile();

		boolean isLogLineInteresting(String line);

		boolean isLastInterestingLine(String line);

		boolean isContentOK();

		Integer getExitCode();
	}

	protected static final Logger log = LogManager.getLogger(EngineWrapper.class);

	/** When set, the program's standard output goes into this file. */
	protected File stdoutFile;
	/** The container of the current run. */
	protected DockerContainer dockerContainer;

	private int executionCounter;
	/**
	 * Cleared at the start of each job; the value "blank" fails the job but reports the exit-code
	 * message instead of itself.
	 */
	private String failReason;
	private LogFileDescriptor logFileDescriptor;
	private volatile Process process;

	/** The input of the next run, or null when there is none. */
	protected abstract String createInput() throws Exception;

	/** The command of the run on the input; variables put into the map are added to its environment. */
	protected abstract List<String> buildCommandLine(String inputFileName, Map<String, String> environmentalVariables) throws Exception;

	/** The outputs of the job, after the last run. */
	protected abstract HashMap<File, IComputeEngine.TransferrableFiles> processOutput(int exitCode) throws Exception;

	/** Hook after each run. */
	protected void processPartialResult(String inputMolName, int exitValue) throws IOException {
	}

	/**
	 * A recorded fail reason fails the job even when the exit code is 0.
	 */
	protected boolean isCalculationFailed(int exitValue) {
		return exitValue != 0 || getFailReason() != null;
	}

	@Override
	protected boolean execute() throws Exception {
		executionCounter = 0;
		failReason = null;
		cleanChemicalSample();
		int exitCode = 0;
		// createInput is asked again after each run; if it returns null at once, nothing runs and
		// processOutput gets exit code 0.
		for (String input = createInput(); input != null; input = createInput()) {
			Map<String, String> environment = new HashMap<String, String>();
			List<String> command = buildCommandLine(input, environment);
			if (command == null || command.isEmpty()) {
				// An earlier reason is kept, and none is added when the user stopped the job.
				if (terminateRequest == null && failReason == null) {
					setFailReason("No command to run " + input);
				}
				break;
			}
			exitCode = run(command, environment);
			// Runs before the counter is raised, so for the first run getExecutionCounter returns
			// 0 here; it also runs after a failed run.
			processPartialResult(input, exitCode);
			executionCounter++;
			// The first failed or stopped run ends the loop; no further input is created.
			if (exitCode != 0 || terminateRequest != null || failReason != null) {
				break;
			}
		}
		// Called for failed and stopped jobs too, before the end is decided.
		HashMap<File, IComputeEngine.TransferrableFiles> outputFiles = processOutput(exitCode);
		if (isCalculationFailed(exitCode) || terminateRequest != null) {
			// With no reason, name "X" and exit code 3, the message is "X ended with exit code 3".
			failed(terminateRequest != null ? "Stopped by user"
					: (failReason == null || failReason.equals("blank")) ? getName() + " ended with exit code " + exitCode : failReason);
			return false;
		}
		finished(outputFiles, exitCode);
		return true;
	}

	/** Runs one command in the work folder and follows its output and log; returns its exit code. */
	private int run(List<String> command, Map<String, String> environment) throws Exception {
		log.info("Running " + command);
		ProcessBuilder builder = new ProcessBuilder(command).directory(workDir);
		// These variables are added to the inherited environment, replacing any with the same
		// name.
		builder.environment().putAll(environment);
		if (stdoutFile != null) {
			// The file is truncated at each run, so it holds only the last run's output.
			builder.redirectOutput(stdoutFile);
		} else {
			builder.redirectErrorStream(true);
		}
		// A follower is made per run with position 0, so each run's log is read from its start.
		LogFileDescriptor descriptor = logFileDescriptor;
		LogFollower follower = descriptor == null ? null : new LogFollower(descriptor);
		process = builder.start();
		// The program's output, or its errors when the output goes into a file, arrive as messages.
		final InputStream stream = stdoutFile != null ? process.getErrorStream() : process.getInputStream();
		// A separate thread drains the output while this thread polls the log every 100 ms.
		Thread output = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					message(IComputeEngine.MessageChannel.DETAILS, line);
				}
			} catch (IOException e) {
				log.error("Reading the output failed", e);
			}
		});
		output.start();
		while (process.isAlive()) {
			if (follower != null) {
				follower.follow();
			}
			Thread.sleep(100);
		}
		// Joined before the exit code is used, so every output line has been sent first.
		output.join();
		int exitCode = process.waitFor();
		if (follower != null) {
			// One more pass picks up lines written after the last poll.
			follower.follow();
			if (!descriptor.isContentOK() && terminateRequest == null) {
				setFailReason("The log " + descriptor.getLogFile().getName() + " is not complete");
			}
			if (descriptor.getExitCode() != null) {
				// The log's exit code wins: a process ending with 0 whose log reports 2 returns 2.
				exitCode = descriptor.getExitCode();
			}
		}
		return exitCode;
	}

	/** Reads the lines a log file gained since the last look and sends the interesting ones as messages. */
	private class LogFollower {
		private final LogFileDescriptor descriptor;
		private long position;
		private boolean done;

		LogFollower(LogFileDescriptor descriptor) {
			this.descriptor = descriptor;
		}

		void follow() throws IOException {
			File file = descriptor.getLogFile();
			if (done || !file.exists()) {
				return;
			}
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				// A file shorter than the last position was rewritten, so it is read again from
				// the start.
				if (in.length() < position) {
					position = 0;
				}
				byte[] bytes = new byte[(int) (in.length() - position)];
				in.seek(position);
				in.readFully(bytes);
				String text = new String(bytes, StandardCharsets.UTF_8);
				// Only complete lines are consumed: for new text "a\nb", end is 2, position
				// advances 2 bytes, and "b" is read again next time.
				int end = text.lastIndexOf('\n') + 1;
				// Advanced by the UTF-8 byte length, not the character count, so position stays a
				// byte offset with multi-byte characters.
				position += text.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
				// With no complete line the text is empty, and split still yields one empty string
				// that is checked.
				for (String line : text.substring(0, end).split("\n")) {
					if (!done && descriptor.isLogLineInteresting(line)) {
						message(IComputeEngine.MessageChannel.DETAILS, line);
					}
					// Once the last interesting line is seen, later lines are not sent and later
					// calls return at once.
					done |= descriptor.isLastInterestingLine(line);
				}
			}
		}
	}

	@Override
	public void sendTerminate(IComputeEngine.TerminateMethod method) {
		sendTerminate(method, TerminateStyle.REGULAR);
	}

	/** Stops the current run: the program and its children, its first child only, or its container. */
	protected void sendTerminate(IComputeEngine.TerminateMethod method, TerminateStyle style) {
		super.sendTerminate(method);
		Process running = process;
		if (style == TerminateStyle.DOCKER_STOP) {
			if (dockerContainer != null) {
				// Waits up to 20000 ms for the stop command; the local process is not destroyed on
				// this path.
				new CommandUtil(null, dockerContainer.getStopContainerCommand()).execute(20000);
			}
		} else if (running != null && style == TerminateStyle.FIRST_CHILD) {
			// Only the first child is destroyed; the started process itself is left to end on its
			// own.
			running.children().findFirst().ifPresent(ProcessHandle::destroy);
		} else if (running != null) {
			// Descendants are destroyed before the process itself.
			running.descendants().forEach(ProcessHandle::destroy);
			running.toHandle().destroy();
		}
	}

	/** The 0-based number of runs finished in this job. */
	protected int getExecutionCounter() {
		return executionCounter;
	}

	protected int getNumberOfRequestedProcesses() {
		return numberOfProcesses;
	}

	/** The name of the job's sample without its extension. */
	protected String getInputName() {
		File input = getInputFile();
		if (input == null) {
			return null;
		}
		String name = input.getName();
		// "mol.v2.csf" gives "mol.v2"; a name like ".csf" gives an empty string.
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	protected void setFailReason(String reason) {
		failReason = reason;
	}

	protected String getFailReason() {
		return failReason;
	}

	protected void setLogFileDescriptor(LogFileDescriptor descriptor) {
		logFileDescriptor = descriptor;
	}

	protected File getPluginDirectory() {
		return myDirectory;
	}

	public String getVersion() {
		String version = getClass().getPackage().getImplementationVersion();
		// Read from the jar manifest; without an entry, "development" is returned.
		return version == null ? "development" : version;
	}

	/** True when the platform finds the executable on its PATH. */
	public static boolean isExecutablePresentOnPATH(Platform platform, DockerContainer container, String exe) {
		switch (platform) {
		case WINDOWS:
			return isExecutablePresent(new String[] {"where.exe", exe});
		case WSL:
			return isExecutablePresent(new String[] {"wsl", "-e", "bash", "-l", "-c", "which " + exe});
		case DOCKER:
			return container != null && isExecutablePresent(new String[] {"docker", "exec", container.getContainerName(), "which", exe});
		default:
			return isExecutablePresent(new String[] {"which", exe});
		}
	}

	/** True when the command finishes with exit code 0. */
	public static boolean isExecutablePresent(String[] command) {
		return isExecutablePresent(command, 0);
	}

	/** True when the command finishes with exit code 0 within the time (ms; 0 for no limit). */
	public static boolean isExecutablePresent(String[] command, int timeout) {
		CommandUtil util = new CommandUtil(null, command);
		util.execute(timeout);
		return util.getState() == CommandUtil.State.FINISHED && util.getExitValue() == 0;
	}

	/** The path that "locator exe" prints, or null. */
	public static String getExecutableLocation(String locator, String exe) {
		CommandUtil util = new CommandUtil(null, new String[] {locator, exe});
		util.execute(10000);
		boolean found = util.getState() == CommandUtil.State.FINISHED && util.getExitValue() == 0 && !util.getStdout().isEmpty();
		// Only the first output line is used, e.g. the first of several matches that where.exe
		// prints.
		return found ? util.getStdout().get(0).trim() : null;
	}

	public static List<String> listOf(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	/** Writes an executable script in dir: the header script's text, then the command. */
	public static File createExecutionScript(String headerScriptPath, File dir, String namePrefix, List<String> command) throws IOException {
		dir.mkdirs();
		// namePrefix needs at least three characters, or createTempFile throws
		// IllegalArgumentException.
		File script = File.createTempFile(namePrefix, ".sh", dir);
		StringBuilder text = new StringBuilder("#!/bin/bash\n");
		if (headerScriptPath != null) {
			text.append(Files.readString(new File(headerScriptPath).toPath())).append('\n');
		}
		for (String item : command) {
			// Each item is single-quoted and an inner quote becomes '\'' so it's becomes
			// 'it'\''s'.
			text.append('\'').append(item.replace("'", "'\\''")).append("' ");
		}
		Files.writeString(script.toPath(), text.append('\n').toString());
		script.setExecutable(true);
		return script;
	}
}
