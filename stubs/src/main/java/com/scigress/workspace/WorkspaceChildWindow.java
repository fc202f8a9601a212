// Stand-in for the workbench's workspace window (host class): an internal frame showing a view.
package com.scigress.workspace;

import com.dalvefen.framework.mdi.View;

import javax.swing.JInternalFrame;

public class WorkspaceChildWindow extends JInternalFrame {

	private final View view;

	public WorkspaceChildWindow(View view, WorkspaceMainFrame mainFrame) {
		super("", true, true, true, true);
		this.view = view;
	}

	public View getView() {
		return view;
	}
}
