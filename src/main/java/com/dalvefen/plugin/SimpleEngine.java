package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.iplugin.PluginListener;
import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.install.License;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the engines that do their job in one call of {@link #execute()}: it keeps the inputs the host hands in
 * and reports the job's start, progress and end to the host's listener.
 */
public abstract class SimpleEngine implements IComputeEngine {

	private static final Logger m_log = LogManager.getLogger(SimpleEngine.class);

	/** Inputs handed in by the host, with their kind. */
	protected Map<File, IComputeEngine.TransferrableFiles> inputSet = new HashMap<File, IComputeEngine.TransferrableFiles>();
	/** The job's folder. */
	protected File workDir;
	/** The plug-in's folder. */
	protected File myDirectory;
	/** The procedure step the host runs. */
	protected String stepID;
	/** Number of processes the host asks for. */
	protected int numberOfProcesses = 1;
	protected License engineLicense;
	protected License interfaceLicense;
	/** Set once the host asks the job to stop. */
	protected volatile IComputeEngine.TerminateMethod terminateRequest;

	private PluginListener listener;
	private boolean jobEnded;

	/**
	 * The job itself; it ends with {@link #finished} or {@link #failed}.
	 * @return true on success
	 * @throws Exception - any failure, reported as a failed job
	 */
	protected abstract boolean execute() throws Exception;

	@Override
	public void execute(PluginListener listener) {
		this.listener = listener;
		// Reset on every call so the same instance can run another job.
		jobEnded = false;
		// A terminate request sent before this call is therefore dropped.
		terminateRequest = null;
		listener.jobStarted(new PluginEventInfo(null, null));
		try {
			// jobEnded stops a job that already reported its end through failed or finished from
			// being reported failed a second time when execute() returns false.
			if (!execute() && !jobEnded) {
				failed("The job failed");
			}
		} catch (Exception e) {
			m_log.error("Job failed", e);
			failed(e.toString());
		}
	}

	/** Sends a line to the host's job display. */
	protected void message(IComputeEngine.MessageChannel channel, String text) {
		m_log.info(channel + ": " + text);
		// Until execute(PluginListener) has set a listener, messages are only logged.
		if (listener != null) {
			PluginEventInfo info = new PluginEventInfo("StatusLog", text);
			info.put("Channel", channel);
			listener.jobProgressed(info);
		}
	}

	/** Ends the job as failed. */
	protected void failed(String reason) {
		jobEnded = true;
		m_log.info("Job failed: " + reason);
		if (listener != null) {
			listener.jobFailed(new PluginEventInfo("Reason", reason));
		}
	}

	/** Ends the job with its output files. */
	protected void finished(HashMap<File, IComputeEngine.TransferrableFiles> outputFiles, int exitCode) {
		jobEnded = true;
		if (listener != null) {
			PluginEventInfo info = new PluginEventInfo("Output files", outputFiles);
			info.put("Exit code", exitCode);
			listener.jobFinished(info);
		}
	}

	/** The job's chemical sample: the first input of kind CSF, or null. */
	protected File getInputFile() {
		for (Map.Entry<File, IComputeEngine.TransferrableFiles> input : inputSet.entrySet()) {
			// inputSet is a HashMap, so with several CSF inputs it is not fixed which one comes
			// first.
			if (input.getValue() == IComputeEngine.TransferrableFiles.CSF) {
				return input.getKey();
			}
		}
		return null;
	}

	/** A file name as the host gives it: relative names lie in the work folder. */
	protected File resolve(String fileName) {
		File file = new File(fileName);
		// Resolution uses workDir as it is at this call, so names added before setWorkDirectory
		// stay relative to the process's current folder.
		return (file.isAbsolute() || workDir == null) ? file : new File(workDir, fileName);
	}

	@Override
	public void addInputFile(String fileName, IComputeEngine.TransferrableFiles type) {
		// The map is keyed by file, so adding the same file again replaces its kind.
		inputSet.put(resolve(fileName), type);
	}

	@Override
	public void setSettings(String fileName) {
		inputSet.put(resolve(fileName), IComputeEngine.TransferrableFiles.SETTINGS);
	}

	@Override
	public void setWorkDirectory(File directory) {
		workDir = directory;
	}

	@Override
	public void setPluginDirectory(File directory) {
		myDirectory = directory;
	}

	@Override
	public void setStepID(String stepID) {
		this.stepID = stepID;
	}

	@Override
	public void setNumberOfProcesses(int processes) {
		numberOfProcesses = processes;
	}

	@Override
	public void sendTerminate(IComputeEngine.TerminateMethod method) {
		// volatile lets an execute() running on another thread see the request without locking.
		terminateRequest = method;
	}

	@Override
	public boolean editSettings(String settingsFileName, Component parent) {
		return false;
	}

	@Override
	public SettingsBean getSettingsBean() throws IOException {
		return null;
	}

	@Override
	public void cleanChemicalSample() throws IOException {
	}

	public License getEngineLicense() {
		return engineLicense;
	}

	public License getInterfaceLicense() {
		return interfaceLicense;
	}
}
