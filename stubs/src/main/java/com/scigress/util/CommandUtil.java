// Stand-in for the workbench's command runner (host class): runs a command, with an optional time limit, and keeps
// its state, exit value and output lines.
package com.scigress.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CommandUtil {

	public enum State { NOT_STARTED, FAILED_TO_START, TIMED_OUT, FINISHED }

	private final File directory;
	private final List<String> command;
	private State state = State.NOT_STARTED;
	private int exitValue = -1;
	private List<String> stdout = new ArrayList<String>();
	private List<String> stderr = new ArrayList<String>();

	/** A command run in directory (null: the current one). */
	public CommandUtil(File directory, String[] command) {
		this(directory, Arrays.asList(command));
	}

	public CommandUtil(File directory, List<String> command) {
		this.directory = directory;
		this.command = command;
	}

	public void execute() {
		execute(0);
	}

	/** Runs the command; with a limit (ms) above 0 a command still running then is stopped and TIMED_OUT. */
	public void execute(int maxExecTime) {
		try {
			File out = File.createTempFile("command", ".out");
			File err = File.createTempFile("command", ".err");
			try {
				Process process = new ProcessBuilder(command).directory(directory)
						.redirectOutput(out).redirectError(err).start();
				if (maxExecTime > 0 && !process.waitFor(maxExecTime, TimeUnit.MILLISECONDS)) {
					process.descendants().forEach(ProcessHandle::destroy);
					process.destroy();
					state = State.TIMED_OUT;
					return;
				}
				exitValue = process.waitFor();
				state = State.FINISHED;
				stdout = Files.readAllLines(out.toPath());
				stderr = Files.readAllLines(err.toPath());
			} finally {
				out.delete();
				err.delete();
			}
		} catch (IOException | InterruptedException e) {
			state = State.FAILED_TO_START;
		}
	}

	public State getState() {
		return state;
	}

	public int getExitValue() {
		return exitValue;
	}

	public List<String> getStdout() {
		return stdout;
	}

	public List<String> getStderr() {
		return stderr;
	}
}
