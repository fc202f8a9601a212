/*
 * Toolbar action that, when fired, switches the parent window to its translate tool, using
 * Move.png as both its selected and unselected icon.
 */
package com.dalvefen.plugin.phase.workspace;

import com.scigress.actions.CACheAction;

import java.awt.event.ActionEvent;

class TranslateAction extends CACheAction {
	private PhaseChargeChildWindow m_parentWindow = null;

	public TranslateAction(PhaseChargeChildWindow p_parentWindow) {
		super("ACTION_TRANSLATE", "Move.png", "Move.png",
				"ACTION_TRANSLATE_TOOLTIP");
		m_parentWindow = p_parentWindow;
	}

	public void destroy() {
	}

	public void actionPerformed(ActionEvent e) {
		m_parentWindow.setTranslateTool();
	}
}
