// Stand-in for the workbench application as the plug-ins see it (host interface): its menu bar and main frame.
package com.dalvefen.iplugin;

import javax.swing.JFrame;

public interface IApplication {

	IMenubar getMenubar();

	JFrame getFrame();
}
