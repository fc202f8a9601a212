// Stand-in for the workbench's menu bar (host interface).
package com.dalvefen.iplugin;

public interface IMenubar {

	IMenus getMenus();
}
