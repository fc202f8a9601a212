/*
 * Action that switches the owning PhaseChargeChildWindow to its rotate tool each time it fires;
 * destroy does nothing.
 */
package com.dalvefen.plugin.phase.workspace;

import com.scigress.actions.CACheAction;

import java.awt.event.ActionEvent;

class RotateAction extends CACheAction {
	private PhaseChargeChildWindow m_parentWindow = null;

	public RotateAction(PhaseChargeChildWindow parent) {
		super("ACTION_ROTATE", "Rotate.png", "Rotate.png", "ACTION_ROTATE_TOOLTIP");
		this.m_parentWindow = parent;
	}

	public void destroy() {
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.m_parentWindow.setRotateTool();
	}
}
