// Stand-in for the workbench's plug-in contract (host interface): setup and release, optional interfaces, an about panel.
package com.dalvefen.iplugin;

import javax.swing.JPanel;

public interface IPlugin {

	/** The optional interfaces a plug-in may support; none is asked for here. */
	enum Interface { }

	boolean setup(IApplication app);

	void release();

	boolean supportsInterface(Interface i);

	JPanel getAboutPanel();
}
