// Stand-in for the items of a workbench menu (host interface).
package com.dalvefen.iplugin;

public interface IMenuItems {

	/** @throws IllegalArgumentException when the menu has no item with that text */
	IMenuItem getItem(String text);

	void addSepartor();

	/** Adds an item showing the text, with the command, at pos (-1: at the end). */
	IMenuItem addItem(String text, String command, int pos, IMenuItem.Type type);
}
