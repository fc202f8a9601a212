// Stand-in for the workbench framework's MDI window manager (host class): the internal frames of a desktop.
package com.dalvefen.framework.ui;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

public class MDIWindowManager {

	private final JDesktopPane desktop;

	public MDIWindowManager(JDesktopPane desktop) {
		this.desktop = desktop;
	}

	/** The selected internal frame, null when none is. */
	public JInternalFrame getSelectedWindow() {
		return desktop.getSelectedFrame();
	}
}
