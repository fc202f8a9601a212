// Stand-in for one of the workbench's menus (host interface).
package com.dalvefen.iplugin;

public interface IMenu {

	IMenuItems getMenuItems();
}
