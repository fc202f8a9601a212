/*
 * Builds a vertical toolbar of icon-only toggle buttons that switch the parent
 * PhaseChargeChildWindow between rotate, translate and scale tools, plus a fit-in action. The
 * constructor wires each action through addActionToToolBar and puts every button in one
 * ButtonGroup so only one stays selected. resetActionButton later re-syncs that selection from the
 * window's current tool.
 */
package com.dalvefen.plugin.phase.workspace;

import com.scigress.actions.CACheAction;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToolPalette extends JToolBar {
  private PhaseChargeChildWindow m_parentWindow;
  private ButtonGroup m_buttonGroup;
  private JToggleButton buttonTranslate;
  private JToggleButton buttonRotate;
  private JToggleButton buttonScale;

  public ToolPalette(PhaseChargeChildWindow p_parentWindow) {
    super("Map Tool Palette", JToolBar.VERTICAL);
    // The 23-pixel width keeps the palette a narrow column of icons, and the height is effectively
    // unbounded.
    this.setMaximumSize(new Dimension(23, 2000));
    m_parentWindow = p_parentWindow;

    Box verticalBox = Box.createVerticalBox();
    m_buttonGroup = new ButtonGroup();
    buttonRotate = addActionToToolBar(this, new RotateAction(m_parentWindow));
    m_buttonGroup.add(buttonRotate);
    // Rotate becomes the window's starting tool, but the button is only marked selected by
    // resetActionButton or a click.
    m_parentWindow.setRotateTool();
    buttonTranslate = addActionToToolBar(this, new TranslateAction(m_parentWindow));
    m_buttonGroup.add(buttonTranslate);
    buttonScale = addActionToToolBar(this, new ScaleAction(m_parentWindow));

    m_buttonGroup.add(buttonScale);
    m_buttonGroup.add(addActionToToolBar(this, new FitinAction(m_parentWindow)));

    this.add(verticalBox, "North");
  }

  void resetActionButton() {
    int actionMode = m_parentWindow.getSelectedTool();
    // Any mode other than rotate or translate selects the scale button, so the fit-in button is
    // never selected here.
    if (actionMode == PhaseChargeChildWindow.ACTION_ROTATE)
      this.buttonRotate.setSelected(true);
    else if (actionMode == PhaseChargeChildWindow.ACTION_TRANSLATE)
      this.buttonTranslate.setSelected(true);
    else
      this.buttonScale.setSelected(true);
  }

  private JToggleButton addActionToToolBar(JToolBar tools, Action action) {
    final JToggleButton button = new JToggleButton(action);
    button.addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent event) {
        if (!button.isSelected())
          button.setBorderPainted(true);
      }

      public void mouseExited(MouseEvent event) {
        if (!button.isSelected()) {
          button.setBorderPainted(false);
        }
      }

    });
    button.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent event) {
        button.setSelected(true);
        // The group is enumerated at press time, so it includes buttons grouped after this
        // listener was attached. The ButtonGroup deselects the others itself; this loop only
        // clears their hover outlines.
        for (Enumeration e = m_buttonGroup.getElements(); e.hasMoreElements();) {
          JToggleButton nextButton = (JToggleButton) e.nextElement();
          if (!nextButton.equals(button))
            nextButton.setBorderPainted(false);
        }
      }
    });
    // Every action passed in must be a CACheAction, or this cast throws ClassCastException.
    final CACheAction caCheAction = (CACheAction) (action);
    button.setIcon(caCheAction.getUnSelectedIcon());
    button.setBorder(null);
    button.setBorderPainted(false);
    button.putClientProperty("hideActionText", Boolean.TRUE);
    button.setText(null);
    tools.add(button);
    return button;
  }
}
