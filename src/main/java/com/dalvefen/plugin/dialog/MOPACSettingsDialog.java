package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterTextArea;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * MOPAC settings dialog: the job type and the extra keywords.
 */
public class MOPACSettingsDialog extends SettingsDialog {

    private static final long serialVersionUID = 1L;

    /** MOPAC settings bean containing the settings edited by this dialog. */
    private MOPACSettingsBean settingsBean;

    /**
     * Create the MOPAC settings dialog.
     *
     * @param settingsFile - MOPAC settings file (contains settings from previous use).
     */
    public MOPACSettingsDialog(final File settingsFile) {
        super(CACheApplication.getApplication(), ResourceManager.getResource("MOPAC_SETTINGS"), true);

        // Checked before the bean is created, so a null file is reported with this message instead
        // of failing inside the file read.
        if (settingsFile == null) {
            throw new CACheException("MOPAC settings file was null.");
        }

        // A read failure is reported to the user, then ends the construction: there is nothing to edit.
        try {
            settingsBean = new MOPACSettingsBean(settingsFile);
        } catch (final IOException ioe) {
            final String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
            JOptionPane.showMessageDialog(CACheApplication.getApplication(), message, ResourceManager.getResource("MOPAC_SETTINGS"), JOptionPane.ERROR_MESSAGE);
            // The message is shown first, so the user sees the failure even though the exception
            // ends construction.
            throw new CACheException(message);
        }

        // With resizing turned off, this 350 by 300 size is the size the user always sees.
        setSize(350, 300);
        setResizable(false);
        setModal(true);

        // The widgets write into the bean as they change, so OK only saves it.
        onOK = new ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                // Saves to the file given to the constructor. If that file cannot be opened,
                // write() throws UncheckedIOException, dispose() is not reached and the dialog
                // stays open.
                settingsBean.write();
                dispose();
            }
        };

        // Comes after settingsBean and onOK are assigned. createTabs reads settingsBean, so tabs
        // must not be built before the bean exists.
        initDialog();
    }

    /**
     * Create tabs for the MOPAC settings dialog.
     *
     * @return tabs The JTabbedPane for the MOPAC settings dialog.
     */
    @Override
    protected JTabbedPane createTabs() {
        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
        return tabs;
    }

    /**
     * Create the general settings tab: the job type and the extra keywords.
     *
     * @return panel The general settings panel for the MOPAC settings dialog.
     */
    private JPanel createGeneralTab() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Job Type Panel --------------------------------------------------------------------------
        final JLabel jobTypeLabel = new JLabel(ResourceManager.getResource("JOB"),JLabel.TRAILING);
        // The combo box gets the bean's jobType value, which setCalculate turns into the file code
        // when OK saves.
        final BetterComboBox jobType = new BetterComboBox(MOPACSettingsBean.JOB_TYPES, settingsBean.getJobType());
        final JPanel calcType = new JPanel(new GridBagLayout());
        calcType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
        c.gridx = 0; c.gridy = 0;
        calcType.add(jobTypeLabel, c);
        c.gridx = 1; c.gridy = 0;
        calcType.add(jobType, c);

        // Extra Keywords Panel --------------------------------------------------------------------
        final Box extraKeywords = Box.createHorizontalBox();
        extraKeywords.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("MOPAC_EXTRA_KEYWORDS")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // A minimum height of 80 keeps the keywords area visible when the layout is short of
        // space.
        extraKeywords.setMinimumSize(new Dimension(0,80));
        extraKeywords.add(new BetterTextArea(settingsBean.getExtraKeyWords()));

        // Final Assembly of Panels ----------------------------------------------------------------
        final JPanel generalTab = new JPanel(new GridBagLayout());
        // GridBagLayout copies the constraints on each add, so changing c here leaves the label
        // and combo box already placed in calcType as they were.
        c.insets = new Insets(5,5,5,5);
        c.weightx = 1.0;
        // RELATIVE places each added panel below the previous one in column 0.
        c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
        generalTab.add(calcType, c);
        // Only the keywords box gets vertical weight and BOTH fill, so it takes the spare height
        // while the job type panel keeps its own height.
        c.fill = GridBagConstraints.BOTH; c.weighty = 1.0;
        generalTab.add(extraKeywords, c);
        return generalTab;
    }
}
