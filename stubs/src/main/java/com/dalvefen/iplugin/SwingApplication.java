// Stand-in for the workbench's own menu bar (host class): IApplication and the menu interfaces on a JFrame's Swing
// menus. Update listeners run when the item's menu opens; actions reach listeners with the IMenuItem as source.
package com.dalvefen.iplugin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class SwingApplication implements IApplication, IMenubar, IMenus {

	private final JFrame frame;

	public SwingApplication(JFrame frame) {
		this.frame = frame;
	}

	@Override
	public JFrame getFrame() {
		return frame;
	}

	@Override
	public IMenubar getMenubar() {
		return this;
	}

	@Override
	public IMenus getMenus() {
		return this;
	}

	@Override
	public IMenu getMenu(String name) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = frame.getJMenuBar().getMenu(i);
			if (menu != null && name.equals(menu.getText())) {
				return new Menu(menu);
			}
		}
		throw new IllegalArgumentException("No menu " + name);
	}

	private static class Menu implements IMenu, IMenuItems {

		private final JMenu menu;

		Menu(JMenu menu) {
			this.menu = menu;
		}

		@Override
		public IMenuItems getMenuItems() {
			return this;
		}

		@Override
		public IMenuItem getItem(String text) {
			for (Component child : menu.getMenuComponents()) {
				if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText())) {
					return new Item((JMenuItem) child, menu);
				}
			}
			throw new IllegalArgumentException("No item " + text);
		}

		@Override
		public void addSepartor() {
			menu.addSeparator();
		}

		@Override
		public IMenuItem addItem(String text, String command, int pos, IMenuItem.Type type) {
			JMenuItem item = type == IMenuItem.Type.POPUP ? new JMenu(text) : new JMenuItem(text);
			item.setActionCommand(command);
			if (pos < 0) {
				menu.add(item);
			} else {
				menu.insert(item, pos);
			}
			return new Item(item, menu);
		}
	}

	private static class Item implements IMenuItem {

		private final JMenuItem item;
		private final JMenu parent;

		Item(JMenuItem item, JMenu parent) {
			this.item = item;
			this.parent = parent;
		}

		@Override
		public IMenu getMenu() {
			return item instanceof JMenu ? new Menu((JMenu) item) : null;
		}

		@Override
		public void addActionListener(ActionListener listener) {
			item.addActionListener(e -> listener.actionPerformed(
					new ActionEvent(this, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers())));
		}

		@Override
		public void addUpdateListener(MenuItemUpdateListener listener) {
			parent.addMenuListener(new MenuListener() {
				public void menuSelected(MenuEvent e) { listener.updateRequired(Item.this); }
				public void menuDeselected(MenuEvent e) { }
				public void menuCanceled(MenuEvent e) { }
			});
		}

		@Override
		public void setEnabled(boolean enabled) {
			item.setEnabled(enabled);
		}
	}
}
