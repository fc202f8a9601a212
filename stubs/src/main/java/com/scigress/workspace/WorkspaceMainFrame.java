// Stand-in for the workbench's main window (host class): the MDI frame the workspace windows open in.
package com.scigress.workspace;

import com.dalvefen.framework.mdi.MDIMainFrame;

import java.beans.PropertyVetoException;

public class WorkspaceMainFrame extends MDIMainFrame {

	public WorkspaceMainFrame() {
		super("Workspace");
	}

	/** Shows the window on the desktop, selected if asked. */
	public void addChildWindow(WorkspaceChildWindow window, boolean select) {
		desktop.add(window);
		window.setVisible(true);
		try {
			window.setSelected(select);
		} catch (PropertyVetoException e) {
		}
	}
}
