/*
 * Edits the geometry-optimizer settings of a mechanics settings file: the force field (one of four
 * mechanics options), the convergence, the iteration limit and the relaxation factor. The file is
 * loaded into a DynamicsSettingsBean when the dialog is built, and each widget gets the bean's
 * value for its setting. The three spinners are registered as validators, so OK saves the bean and
 * closes only when every check passes. A null file or a read error ends construction with a
 * CACheException.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Allows user to change the molecular mechanics optimizer settings (Mechanics.set) that CONFLEX
 * uses. The file has the molecular mechanics keyword family of the dynamics settings, so it is
 * read and written by DynamicsSettingsBean; the dialog shows only what the optimizer uses.
 */
public class MechanicsSettingsDialog extends SettingsDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Read once in the constructor; OK only calls write(), so what is saved is whatever this bean
     * holds at that moment.
     */
    private DynamicsSettingsBean settingsBean;

    /**
     * Creates the mechanics settings dialog.
     *
     * @param settingsFile Mechanics.set file
     * @param owner the dialog it is opened from
     */
    public MechanicsSettingsDialog(File settingsFile, Dialog owner) {
        super(owner, ResourceManager.getResource("MECHANICS_SETTINGS"), true);

        // Fails before any reading or layout, so a null file never reaches the bean.
        if (settingsFile == null) {
            throw new CACheException("Mechanics settings file was null.");
        }

        // On a read error the user sees the message with the owner as parent, and then the
        // exception is thrown, so the caller never gets a dialog to show.
        try {
            this.settingsBean = new DynamicsSettingsBean(settingsFile);
        } catch (IOException ioe) {
            String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
            JOptionPane.showMessageDialog(
                owner, message,
                ResourceManager.getResource("MECHANICS_SETTINGS"), JOptionPane.ERROR_MESSAGE
            );
            throw new CACheException(message);
        }

        this.setSize(400, 250);
        this.setResizable(false);

        this.onOK = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // A failed check returns without writing or disposing, so the dialog stays open
                // for the user to correct the value.
                if (!checkValidators()) {
                    return;
                }
                settingsBean.write();
                MechanicsSettingsDialog.this.dispose();
            }
        };

        // createTabs reads settingsBean, so building the tabs has to come after the bean is loaded
        // above.
        this.initDialog();
        this.setLocationRelativeTo(owner);
    }

    @Override
    protected JTabbedPane createTabs() {
        JLabel forceFieldLabel = new JLabel(ResourceManager.getResource("FORCE_FIELD"), JLabel.TRAILING);
        // Only these four force fields are offered, whatever else the bean can hold; the combo box
        // is given the bean's current force field.
        BetterComboBox forceField = new BetterComboBox(
            new String[] {
                DynamicsSettingsBean.CACHE_MM2,
                DynamicsSettingsBean.CACHE_MM2_AUGMENTED,
                DynamicsSettingsBean.CACHE_MM3,
                DynamicsSettingsBean.CACHE_MM3_AUGMENTED
            },
            this.settingsBean.getForceField()
        );

        JLabel convergenceLabel = new JLabel(ResourceManager.getResource("CONVERGENCE"), JLabel.TRAILING);
        SettingsDialog.SettingsSpinner convergence = new SettingsDialog.SettingsSpinner(
            this, this.settingsBean.getConvergence(), 1E-9, 1.0, 0.0001, convergenceLabel.getText()
        );
        // Each registered spinner is covered by the checkValidators call in onOK.
        this.addValidator(convergence);

        JLabel iterLimitLabel = new JLabel(ResourceManager.getResource("ITERATION_LIMIT"), JLabel.TRAILING);
        SettingsDialog.SettingsSpinner iterLimit = new SettingsDialog.SettingsSpinner(
            this, this.settingsBean.getIterLimit(), 1, Integer.MAX_VALUE, 1, iterLimitLabel.getText()
        );
        this.addValidator(iterLimit);

        JLabel relaxationLabel = new JLabel(ResourceManager.getResource("RELAXATION_FACTOR"), JLabel.TRAILING);
        SettingsDialog.SettingsSpinner relaxation = new SettingsDialog.SettingsSpinner(
            this, this.settingsBean.getRelaxation(), 0.01, 10.0, 0.1, relaxationLabel.getText()
        );
        this.addValidator(relaxation);

        // one row per setting: label left, widget right
        JPanel optimizer = new JPanel(new GridBagLayout());
        optimizer.setBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("GEOMETRY_OPTIMIZATION"))
        );
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        // Each inner pair is a label and its widget; the loop puts row i at gridy i, with the
        // label at gridx 0 and the widget at gridx 1. For example, the iteration limit (i = 2)
        // goes to (0,2) and (1,2). The shared constraints keep the same insets and horizontal fill
        // for every cell.
        JComponent[][] rows = {
            {forceFieldLabel, forceField},
            {convergenceLabel, convergence},
            {iterLimitLabel, iterLimit},
            {relaxationLabel, relaxation}
        };
        for (int row = 0; row < rows.length; row++) {
            c.gridy = row;
            c.gridx = 0;
            optimizer.add(rows[row][0], c);
            c.gridx = 1;
            optimizer.add(rows[row][1], c);
        }

        // All settings sit on a single General tab.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(ResourceManager.getResource("GENERAL"), optimizer);
        return tabs;
    }
}
