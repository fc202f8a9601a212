package com.dalvefen.plugin.phase.workspace;

import com.scigress.actions.CACheAction;

import java.awt.event.ActionEvent;

class FitinAction extends CACheAction {

    private PhaseChargeChildWindow m_parentWindow = null;

    /**
     * Constructor
     *
     * @param p The parent
     */
    public FitinAction(PhaseChargeChildWindow p) {
        // Resource key, icon and tooltip key for the fit-in-window action.
        super("ACTION_FITIN", "FitinWindow.png", "FitinWindow.png", "VIEW_FITINWINDOW_TOOLTIP");
        m_parentWindow = p;
    }

    /**
     * The destroy method of <code>Action</code> is not used.
     */
    public void destroy() {
    }

    /**
     * Set the dimension and position to show the entire graph into the viewer
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        m_parentWindow.fitInWindow();

        // Resets the palette's action button after fitting, so no tool is left in an active state.
        m_parentWindow.getToolPalette().resetActionButton();

        return;
    }
}
