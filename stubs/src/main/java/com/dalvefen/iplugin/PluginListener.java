// Stand-in for the workbench's listener of a running job (host interface).
package com.dalvefen.iplugin;

public interface PluginListener {

	void jobStarted(PluginEventInfo info);

	void jobProgressed(PluginEventInfo info);

	void jobFinished(PluginEventInfo info);

	void jobFailed(PluginEventInfo info);
}
