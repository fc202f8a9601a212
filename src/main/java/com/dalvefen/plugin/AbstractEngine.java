package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the engines that run one outside program: pre-processing, cleaning the sample, the command of
 * {@link #buildCommandLine()} started in the work folder, then the outputs through {@link #postProcess}.
 */
public abstract class AbstractEngine extends SimpleEngine {

	/**
	 * Written by execute and read by sendTerminate; volatile makes the started process visible to
	 * the thread that stops it.
	 */
	private volatile Process process;

	public AbstractEngine() {
	}

	/** The command that runs the job, started in the work folder. */
	protected abstract List<String> buildCommandLine();

	/** Hook run first. */
	protected void preProcess() throws IOException {
	}

	/** Hook run after the program with the outputs that go back to the host. */
	protected void postProcess(HashMap<File, IComputeEngine.TransferrableFiles> outputFiles, boolean failed) throws Exception {
	}

	/** Sends a line to the host's job log. */
	protected void message(String text) {
		message(IComputeEngine.MessageChannel.DETAILS, text);
	}

	/** Registers a parameter file for the program. */
	public void setParameters(String fileName) {
		inputSet.put(resolve(fileName), IComputeEngine.TransferrableFiles.CUSTOM);
	}

	@Override
	protected boolean execute() throws Exception {
		preProcess();
		cleanChemicalSample();
		// Snapshot of modification times: a file with the same time after the run is skipped
		// below, while a new file maps to null and is always returned.
		Map<File, Long> before = new HashMap<File, Long>();
		for (File file : workDir.listFiles()) {
			before.put(file, file.lastModified());
		}
		message(IComputeEngine.MessageChannel.TASK_STATUS, "Running " + getName());
		// Errors are merged into the output so one reader drains both; reading to the end before
		// waitFor keeps the program from blocking on a full pipe.
		process = new ProcessBuilder(buildCommandLine()).directory(workDir).redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line = out.readLine(); line != null; line = out.readLine()) {
				message(line);
			}
		}
		int exitCode = process.waitFor();
		HashMap<File, IComputeEngine.TransferrableFiles> outputFiles = new HashMap<File, IComputeEngine.TransferrableFiles>();
		for (Map.Entry<File, IComputeEngine.TransferrableFiles> input : inputSet.entrySet()) {
			if (input.getValue() == IComputeEngine.TransferrableFiles.CSF) {
				outputFiles.put(input.getKey(), IComputeEngine.TransferrableFiles.CSF);
			}
		}
		// Files the run created or changed go back to the host too.
		for (File file : workDir.listFiles()) {
			if (!outputFiles.containsKey(file) && !Long.valueOf(file.lastModified()).equals(before.get(file))) {
				outputFiles.put(file, IComputeEngine.TransferrableFiles.CUSTOM);
			}
		}
		// A stop request counts as failure even when the exit code is 0.
		boolean failed = exitCode != 0 || terminateRequest != null;
		// postProcess also runs for a failed run, with failed set, before the failure is reported.
		postProcess(outputFiles, failed);
		if (failed) {
			failed(terminateRequest != null ? "Stopped by user" : getName() + " ended with exit code " + exitCode);
			return false;
		}
		finished(outputFiles, exitCode);
		return true;
	}

	@Override
	public void sendTerminate(IComputeEngine.TerminateMethod method) {
		super.sendTerminate(method);
		if (process != null) {
			process.destroy();
		}
	}
}
