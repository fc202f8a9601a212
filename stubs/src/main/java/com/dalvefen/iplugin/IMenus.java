// Stand-in for the menus of the workbench's menu bar (host interface).
package com.dalvefen.iplugin;

public interface IMenus {

	/** @throws IllegalArgumentException when there is no menu of that name */
	IMenu getMenu(String name);
}
