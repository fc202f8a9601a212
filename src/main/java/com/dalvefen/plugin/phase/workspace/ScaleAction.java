/*
 * Action that switches the owning PhaseChargeChildWindow to its scale tool when fired; destroy
 * does nothing.
 */
package com.dalvefen.plugin.phase.workspace;

import com.scigress.actions.CACheAction;

import java.awt.event.ActionEvent;

class ScaleAction extends CACheAction {
	private PhaseChargeChildWindow m_parentWindow = null;

	public ScaleAction(PhaseChargeChildWindow parent) {
		super("ACTION_SCALE", "Magnify.png", "Magnify.png", "ACTION_SCALE_TOOLTIP");
		this.m_parentWindow = parent;
	}

	public void destroy() {
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.m_parentWindow.setScaleTool();
	}
}
