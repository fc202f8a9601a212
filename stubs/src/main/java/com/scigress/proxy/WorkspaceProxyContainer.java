// Stand-in for the workbench's access to its workspace (host class): the sample that is active in the workspace.
package com.scigress.proxy;

import com.scigress.chemicalsample.ChemicalSample;

public class WorkspaceProxyContainer {

	private static final WorkspaceProxy PROXY = new WorkspaceProxy();

	public static WorkspaceProxy getWorkspaceProxy() {
		return PROXY;
	}

	/** The workspace as the plug-ins see it. */
	public static class WorkspaceProxy {

		private ChemicalSample activeChemicalSample;

		/** The sample open in the active window, or null. */
		public ChemicalSample getActiveChemicalSample() {
			return activeChemicalSample;
		}

		/** Made active by the host when a sample's window comes to the front. */
		public void setActiveChemicalSample(ChemicalSample sample) {
			activeChemicalSample = sample;
		}
	}
}
