// Stand-in for the workbench's menu refresh callback (host interface): called when the item's menu opens.
package com.dalvefen.iplugin;

public interface MenuItemUpdateListener {

	void updateRequired(IMenuItem item);
}
