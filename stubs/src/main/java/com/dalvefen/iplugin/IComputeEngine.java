// Stand-in for the workbench's compute-engine contract (host interface): what the plug-ins call or override.
package com.dalvefen.iplugin;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import com.dalvefen.plugin.settings.SettingsBean;

public interface IComputeEngine {

	/** Kinds of files passed between the host and an engine. */
	enum TransferrableFiles { CSF, SETTINGS, CUSTOM, MAPFILE, ISOSURFACE, PB_POTENTAL, EXTERNAL_MD_MAP, MD_ANALYSIS }

	/** Where a message shows in the host's job display. */
	enum MessageChannel { DETAILS, TASK_NAME, TASK_STATUS }

	/** How the host asks a job to stop. */
	enum TerminateMethod { STOP }

	String getName();

	String getDescription();

	boolean isLicensed(boolean server);

	boolean editSettings(String settingsFileName, Component parent);

	SettingsBean getSettingsBean() throws IOException;

	void cleanChemicalSample() throws IOException;

	void setPluginDirectory(File directory);

	void setWorkDirectory(File directory);

	void setStepID(String stepID);

	void setNumberOfProcesses(int processes);

	void setSettings(String fileName);

	void addInputFile(String fileName, TransferrableFiles type);

	void execute(PluginListener listener) throws Exception;

	void sendTerminate(TerminateMethod method);
}
