// Stand-in for a workbench menu item (host interface): a plain item or a submenu. It is the source of its actions.
package com.dalvefen.iplugin;

import java.awt.event.ActionListener;

public interface IMenuItem {

	enum Type { POPUP, TEXT }

	/** The submenu of a POPUP item, null for a TEXT item. */
	IMenu getMenu();

	void addActionListener(ActionListener listener);

	void addUpdateListener(MenuItemUpdateListener listener);

	void setEnabled(boolean enabled);
}
