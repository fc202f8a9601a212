// Stand-in for the workbench's tool action (host class): an action named by resource keys; the icons are the host's, so blank placeholders.
package com.scigress.actions;

import com.scigress.ResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class CACheAction extends AbstractAction {

	private static final Icon PLACEHOLDER = new Icon() {
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.GRAY);
			g.drawRect(x + 2, y + 2, 16, 16);
		}

		public int getIconWidth() {
			return 21;
		}

		public int getIconHeight() {
			return 21;
		}
	};

	public CACheAction(String nameKey, String icon, String selectedIcon, String tooltipKey) {
		super(ResourceManager.getResource(nameKey));
		putValue(SHORT_DESCRIPTION, ResourceManager.getResource(tooltipKey));
	}

	public Icon getUnSelectedIcon() {
		return PLACEHOLDER;
	}

	public abstract void destroy();
}
