// Stand-in for the workbench's contract of a plug-in that adds menus (host interface).
package com.dalvefen.iplugin;

public interface IMenuExtension {

	boolean setup(IApplication app);

	void addMenus(IApplication app);
}
