// Stand-in for the workbench framework's MDI main frame (host class): a frame whose content is a desktop of internal frames.
package com.dalvefen.framework.mdi;

import com.dalvefen.framework.ui.MDIWindowManager;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

public class MDIMainFrame extends JFrame {

	protected final JDesktopPane desktop = new JDesktopPane();
	private final MDIWindowManager windowManager = new MDIWindowManager(desktop);

	public MDIMainFrame(String title) {
		super(title);
		setContentPane(desktop);
	}

	public MDIWindowManager getWindowManager() {
		return windowManager;
	}
}
