package com.dalvefen.plugin.settings;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A titled group border whose heading is a check box. The panel holds the check box itself as its first child; the
 * border runs its top line through the middle of the check box and leaves a gap behind the box's text.
 */
public class SelectableBorder implements Border {

	private static final int GAP = 2;

	private final JCheckBox checkBox;
	private final Border line = BorderFactory.createEtchedBorder();

	public SelectableBorder(JCheckBox checkBox) {
		this.checkBox = checkBox;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Rectangle box = new Rectangle(x, y, 0, 0);
		// The check box is located only when it lies inside the bordered component. Otherwise an
		// empty box at the corner leaves the top line unbroken.
		if (checkBox.getParent() != null && SwingUtilities.isDescendingFrom(checkBox, c)) {
			box = SwingUtilities.convertRectangle(checkBox.getParent(), checkBox.getBounds(), c);
			// The width is capped at the preferred width, so a stretched check box does not widen
			// the gap past its text.
			box.width = Math.min(box.width, checkBox.getPreferredSize().width);
		}
		// The top line runs through the vertical middle of the box, but never above y.
		int top = Math.max(y, box.y + box.height / 2);
		Area area = new Area(new Rectangle(x, y, width, height));
		// The cut-out is GAP pixels wider than the box on each side and reaches from y down to the
		// box's bottom edge.
		area.subtract(new Area(new Rectangle(box.x - GAP, y, box.width + 2 * GAP, box.y + box.height - y)));
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(area);
		line.paintBorder(c, g2, x, top, width, height - (top - y));
		g2.dispose();
	}

	/** No room above: the check box on the top line takes the place of a title. */
	@Override
	public Insets getBorderInsets(Component c) {
		Insets insets = line.getBorderInsets(c);
		// With etched insets of 2 on every side this gives 0 top, 8 left, 6 bottom and 6 right.
		return new Insets(0, insets.left + 3 * GAP, insets.bottom + 2 * GAP, insets.right + 2 * GAP);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
}
