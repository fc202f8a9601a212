/*
 * Builds a modal three-tab dialog (General, Details, Output) for editing a CONFLEX settings file,
 * with all values held in a CONFLEXSettingsBean that the constructor loads before any widget is
 * made. Each tab builder creates combo boxes, check boxes, radio buttons and spinners seeded from
 * the bean's getters and arranges them with GridBagLayout, reusing one constraints object per tab.
 * Spinners and a perturbation-mode check are registered as validators along the way. When OK is
 * pressed, the stored onOK handler runs every validator and, only if all pass, writes the bean
 * back and closes the dialog. The General tab can also open a separate Mechanics settings dialog
 * for the file in the same folder.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;
import com.scigress.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Allows user to change values in CONFLEX.set file.
 *
 */
public class CONFLEXSettingsDialog extends SettingsDialog {
    private static final long serialVersionUID = 494485879112728678L;
    /**
     * The one source of the values shown in every tab and the object written on OK; assigned once
     * in the constructor, and the dialog cannot be built without it.
     */
    private CONFLEXSettingsBean settingsBean;

    /**
     * Creates the CONFLEX settings dialog.
     *
     * @param settingsFile settings file
     */
    public CONFLEXSettingsDialog(File settingsFile) {
        // Owner is the main application window, the title is the localized CONFLEX settings
        // string, and true makes the dialog modal from the start.
        super(
            CACheApplication.getApplication(),
            ResourceManager.getResource("CONFLEX_SETTINGS"),
            true
        );

        // Rejected before the superclass state is used any further, so a null file never reaches
        // the bean constructor.
        if (settingsFile == null) {
            throw new CACheException("CONFLEX settings file was null.");
        }

        // create the main settings bean
        try {
            // Reading the file may fail with IOException; on failure the stack trace is printed,
            // an error box is shown, and a CACheException is thrown, so the constructor never
            // finishes with a null bean.
            this.settingsBean = new CONFLEXSettingsBean(settingsFile);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // The localized message embeds the IOException's own text, and the same string is used
            // both in the error box and in the thrown exception.
            String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
            JOptionPane.showMessageDialog(
                CACheApplication.getApplication(), message,
                ResourceManager.getResource("CONFLEX_SETTINGS"), JOptionPane.ERROR_MESSAGE
            );
            throw new CACheException(message);
        }

        // stuff specific to the Dialog
        this.setSize(450, 500);
        // Fixed 450 by 500 size with resizing off; setModal(true) repeats the modality already
        // passed to the superclass constructor.
        this.setResizable(false);
        this.setModal(true);

        // create the custom checker to verify the Dialog state later
        this.onOK = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // If any registered validator reports a problem, the handler returns early, so
                // nothing is written and the dialog stays open for correction.
                if (!checkValidators()) {
                    return;
                }
                // Writing happens before dispose, so the settings file is updated while the dialog
                // still exists; dispose is never reached on a failed validation.
                settingsBean.write();
                CONFLEXSettingsDialog.this.dispose();
            }
        };

        // Called last, after settingsBean and onOK are both assigned, because the tab builders
        // read the bean's getters.
        this.initDialog();
    }

    /**
     * Standalone launcher that opens the dialog on a hard-coded settings path and throws
     * CACheException when that file does not exist.
     */
    public static void main(String[] args) {
        File settingsFile = new File("/Users/someuser/Settings/CONFLEX.set");
        if (settingsFile.exists()) {
            JDialog dialog = new CONFLEXSettingsDialog(settingsFile);
            dialog.setVisible(true);
        } else {
            throw new CACheException(settingsFile + " does not exist.");
        }
    }

    /**
     * Tab order is General, Details, Output; each call builds new panels and registers their
     * validators again through the builder methods.
     */
    @Override
    protected JTabbedPane createTabs() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(ResourceManager.getResource("GENERAL"), this.createGeneralTab());
        tabs.addTab(ResourceManager.getResource("DETAILS"), this.createDetailsTab());
        tabs.addTab(ResourceManager.getResource("OUTPUT"), this.createOutputTab());
        return tabs;
    }

    /**
     * One GridBagConstraints object is reused for every sub-panel, and its fields carry over
     * between add calls, so each section sets gridx, gridy and gridwidth before placing its
     * components.
     */
    private JPanel createGeneralTab() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;

        /*
         * "Procedure argument" panel at the top. Some kind of weird Box.
         * Contains two components, one is a JComboBox and the other a JLabel.
         */
        Box arguments = Box.createHorizontalBox();
        arguments.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)
            )
        );
        // Holds a single fixed entry and is not connected to the bean, so whatever is chosen here
        // is not part of what onOK writes.
        JComboBox samples = new JComboBox(new String[] { "Sample 1" });
        // next line is a bit of spacing between the components
        arguments.add(Box.createRigidArea(new Dimension(15, 0)));
        arguments.add(new JLabel(ResourceManager.getResource("RUN_CONFLEX_ON")));
        arguments.add(Box.createRigidArea(new Dimension(5, 0)));
        arguments.add(samples);

        /*
         * "Geometry optimization" under which a label, combo box and button
         * are to be placed.
         */
        BetterComboBox optimizer = new BetterComboBox(
            CONFLEXSettingsBean.OPTIMIZATION_METHODS, this.settingsBean.getOptimizeMethod()
        );
        JButton optimizerEdit = new JButton(ResourceManager.getResource("EDIT_SETTINGS"));

        // Label, optimizer combo box (seeded from the bean's optimize method) and Edit button
        // share one row of this titled panel.
        JPanel optMethod = new JPanel(new GridBagLayout());
        optMethod.setBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("GEOMETRY_OPTIMIZATION"))
        );
        // gridx RELATIVE with gridy 0 puts each added component to the right of the previous one
        // on row 0.
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        // add label to optMethod
        optMethod.add(
            new JLabel(ResourceManager.getResource("OPTIMIZE_WITH")), c
        );
        optMethod.add(optimizer, c);
        optMethod.add(optimizerEdit, c);

        // Builds the Mechanics.set path from the CONFLEX file's parent folder plus the platform
        // separator, so a settings file in /a/b gives /a/b/Mechanics.set, then opens that editor
        // owned by this dialog.
        optimizerEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                /*
                 * Launch a dialog to edit the Mechanics.set file in the same
                 * folder as the CONFLEX settings file.
                 */
                final String optimizerSettingsFileName = CONFLEXSettingsDialog.this.settingsBean.getSettingsFile().getParent() + Util.FILE_SEPARATOR + "Mechanics.set";
                final File optimizerSettingsFile = new File(optimizerSettingsFileName);
                SettingsDialog optimizerDialog = new MechanicsSettingsDialog(optimizerSettingsFile, CONFLEXSettingsDialog.this);
                optimizerDialog.setVisible(true);
            }
        });

        /*
         * Create two Panels on the same level: one for the perturbation
         * methods and another for the symmetry checks.
         */
        SettingsCheckBox flipEdges = new SettingsCheckBox("FLIP_RING_EDGES", this.settingsBean.getFlip());
        SettingsCheckBox flapCorners = new SettingsCheckBox("FLAP_RING_CORNERS", this.settingsBean.getFlap());
        SettingsCheckBox rotateDihedrals = new SettingsCheckBox("ROTATE_DIHEDRALS", this.settingsBean.getRotation());
        // Three perturbation check boxes, each seeded from its own bean value (flip, flap,
        // rotation).
        JPanel pModes = new JPanel(new GridBagLayout());
        pModes.setBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("PERTURBATION_MODES"))
        );
        // gridx 0 with gridy RELATIVE stacks the following components top to bottom in a single
        // column.
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        pModes.add(flipEdges, c);
        pModes.add(flapCorners, c);
        pModes.add(rotateDihedrals, c);
        // add validator for perturbation method selection
        this.addValidator(
            new SettingsDialog.Validator() {
                @Override
                public String checkError() {
                    // Reads the bean, not the check boxes, when OK is pressed; returns the error
                    // text only when flip, flap and rotation are all false, and null (no error) if
                    // at least one is true.
                    if (
                        !CONFLEXSettingsDialog.this.settingsBean.getFlip().booleanValue()
                        && !CONFLEXSettingsDialog.this.settingsBean.getFlap().booleanValue()
                        && !CONFLEXSettingsDialog.this.settingsBean.getRotation().booleanValue()
                    ) {
                        return ResourceManager.getResource("PERTURBATION_METHOD_NOT_SELECTED");
                    } else {
                        return null;
                    }
                }
            }
        );

        // Symmetry check panel sits beside the perturbation panel and uses the same single-column
        // stacking as set below.
        JPanel symmetryChecks = new JPanel(new GridBagLayout());
        symmetryChecks.setBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("SYMMETRY_CHECKS"))
        );
        SettingsCheckBox permute = new SettingsCheckBox("PERMUTE", this.settingsBean.getPermute());
        SettingsCheckBox reverse = new SettingsCheckBox("REVERSE", this.settingsBean.getReverse());
        SettingsCheckBox reflect = new SettingsCheckBox("REFLECT", this.settingsBean.getReflect());
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        symmetryChecks.add(permute, c);
        symmetryChecks.add(reverse, c);
        symmetryChecks.add(reflect, c);

        // Energy threshold spinner starts at the bean's steric-energy comparison value, accepts 0
        // to 100 in steps of 0.1, and is given the label text alongside it.
        JLabel eLabel = new JLabel(ResourceManager.getResource("RELATIVE_ENERGY_DIFF"), JLabel.TRAILING);
        SettingsDialog.SettingsSpinner eDiff = new SettingsDialog.SettingsSpinner(
            this,
            this.settingsBean.getCompareStericEnergy(),
            0.0,
            100.0,
            0.1,
            eLabel.getText()
        );
        // Registering the spinner means checkValidators on OK also covers this value.
        this.addValidator(eDiff);

        JLabel aLabel = new JLabel(ResourceManager.getResource("DIHEDRAL_RMS_DIFF"), JLabel.TRAILING);
        // Dihedral threshold spinner follows the same pattern with a range of 0 to 180 degrees in
        // steps of 0.1.
        SettingsDialog.SettingsSpinner aDiff = new SettingsDialog.SettingsSpinner(
            this,
            this.settingsBean.getCompareDihedralAngle(),
            0.0,
            180.0,
            0.1,
            aLabel.getText()
        );
        this.addValidator(aDiff);

        JPanel thresholds = new JPanel(new GridBagLayout());
        thresholds.setBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("COMPARISON_THRESHOLDS"))
        );
        // add the first row, which is the "Relative energy difference"
        c.gridx = 0;
        // Thresholds panel is a three-column grid: label in column 0, spinner in column 1, unit
        // text in column 2, one row per threshold.
        c.gridy = 0;
        thresholds.add(eLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        thresholds.add(eDiff, c);
        c.gridx = 2;
        c.gridy = 0;
        thresholds.add(new JLabel(" kcal/mol"), c);
        // second row is "dihedral rms difference"
        c.gridx = 0;
        c.gridy = 1;
        thresholds.add(aLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        thresholds.add(aDiff, c);
        c.gridx = 2;
        c.gridy = 1;
        thresholds.add(new JLabel(" degrees"), c);

        // increase padding for components from here on
        c.insets = new Insets(5, 5, 5, 5);
        // weightx 1.0 lets the outer panels share extra width; these wider insets and the weight
        // stay in effect for every add below.
        c.weightx = 1.0;
        // Rows 0, 1 and 3 span both columns; row 2 puts perturbation modes on the left and
        // symmetry checks on the right.
        JPanel generalTab = new JPanel(new GridBagLayout());
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        generalTab.add(arguments, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        generalTab.add(optMethod, c);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        generalTab.add(pModes, c);
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        generalTab.add(symmetryChecks, c);
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 2;
        generalTab.add(thresholds, c);
        return generalTab;
    }

    /**
     * Same constraints-reuse pattern as the General tab: a calculation-limits grid on top, then
     * miscellaneous options and condense mode side by side below it.
     */
    private JPanel createDetailsTab() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        /*
         * At the top there is a "calculation limits" panel, which has four
         * horizontal rows.
         */
        JLabel searchLimitLabel = new JLabel(ResourceManager.getResource("SEARCH_LIMITS"), JLabel.TRAILING);
        // Search limit spinner: 0 to 100 in steps of 0.1, paired with a units combo box seeded
        // from the bean.
        SettingsDialog.SettingsSpinner searchLimit = new SettingsDialog.SettingsSpinner(
            this,
            this.settingsBean.getSearchLimit(),
            0.0,
            100.0,
            0.1,
            searchLimitLabel.getText()
        );
        this.addValidator(searchLimit);
        BetterComboBox searchLimitUnit = new BetterComboBox(
            CONFLEXSettingsBean.SEARCH_LIMIT_UNITS, this.settingsBean.getSearchLimitUnits()
        );

        JLabel maxConformersLabel = new JLabel(ResourceManager.getResource("STORED_CONFORMERS_LIMIT"), JLabel.TRAILING);
        // Stored-conformer limit takes whole numbers from 1 to 1,000,000 in steps of 1, so zero
        // cannot be entered.
        SettingsDialog.SettingsSpinner maxConformers = new SettingsDialog.SettingsSpinner(
            this,
            this.settingsBean.getMaxNoConformers(),
            1,
            1000000,
            1,
            maxConformersLabel.getText()
        );
        this.addValidator(maxConformers);

        JLabel maxEnergyConformerLabel = new JLabel(ResourceManager.getResource("HIGHEST_ENERGY_CONFORMER"), JLabel.TRAILING);
        // Highest-energy cutoff spans 0 to 1000 kcal/mol in steps of 0.1.
        SettingsDialog.SettingsSpinner maxEnergyConformer = new SettingsDialog.SettingsSpinner(
            this,
            this.settingsBean.getHighestStericEnergy(),
            0.0,
            1000.0,
            0.1,
            maxEnergyConformerLabel.getText()
        );
        this.addValidator(maxEnergyConformer);

        JLabel timeLimitLabel = new JLabel(ResourceManager.getResource("TIME_LIMIT"), JLabel.TRAILING);
        // Time limit runs from 1 up to Integer.MAX_VALUE in steps of 1, with a units combo box for
        // the time scale.
        SettingsDialog.SettingsSpinner timeLimit = new SettingsDialog.SettingsSpinner(
            this,
            this.settingsBean.getTimeLimit(),
            1,
            Integer.MAX_VALUE,
            1,
            timeLimitLabel.getText()
        );
        this.addValidator(timeLimit);
        BetterComboBox timeLimitUnits = new BetterComboBox(
            CONFLEXSettingsBean.TIME_UNITS,
            this.settingsBean.getTimeLimitUnits()
        );

        JPanel calcLimits = new JPanel(new GridBagLayout());
        calcLimits.setBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_LIMITS"))
        );
        // add the first row, which has three components
        c.gridx = 0;
        // Row 0 holds label, spinner and unit combo; row 1 has no third-column entry because the
        // conformer count has no unit.
        c.gridy = 0;
        calcLimits.add(searchLimitLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        calcLimits.add(searchLimit, c);
        c.gridx = 2;
        c.gridy = 0;
        calcLimits.add(searchLimitUnit, c);
        // second row has two components
        c.gridx = 0;
        c.gridy = 1;
        calcLimits.add(maxConformersLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        calcLimits.add(maxConformers, c);
        // third row has three components
        c.gridx = 0;
        c.gridy = 2;
        calcLimits.add(maxEnergyConformerLabel, c);
        c.gridx = 1;
        c.gridy = 2;
        calcLimits.add(maxEnergyConformer, c);
        c.gridx = 2;
        c.gridy = 2;
        calcLimits.add(new JLabel(" kcal/mol"), c);
        // fourth row has three components
        c.gridx = 0;
        c.gridy = 3;
        calcLimits.add(timeLimitLabel, c);
        c.gridx = 1;
        c.gridy = 3;
        calcLimits.add(timeLimit, c);
        c.gridx = 2;
        c.gridy = 3;
        calcLimits.add(timeLimitUnits, c);

        /*
         * "Condense Mode" is at the bottom right.
         */
        JPanel condense = new JPanel(new GridLayout(5, 1));
        // GridLayout(5, 1) gives five equal rows; only four buttons are added, so the fifth row
        // stays empty.
        condense.setBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("CONDENSE_MODE"))
        );
        BetterRadioButton condenseNone = new BetterRadioButton(
            "NONE", this.settingsBean.getCondenseNone()
        );
        BetterRadioButton condenseNew = new BetterRadioButton(
            "NEW_CONFORMERS", this.settingsBean.getCondenseNew()
        );
        BetterRadioButton condenseRecompare = new BetterRadioButton(
            "RECOMPARE", this.settingsBean.getCondenseRecompare()
        );
        BetterRadioButton condenseAll = new BetterRadioButton(
            "ALL", this.settingsBean.getCondenseAll()
        );
        // The ButtonGroup makes the four condense buttons mutually exclusive on screen, while each
        // button is still seeded from its own bean value.
        ButtonGroup bg = new ButtonGroup();
        bg.add(condenseNone);
        bg.add(condenseNew);
        bg.add(condenseRecompare);
        bg.add(condenseAll);
        condense.add(condenseNone);
        condense.add(condenseNew);
        condense.add(condenseRecompare);
        condense.add(condenseAll);

        /*
         * Left of the "Condense mode" is "Miscellaneous options".
         */
        SettingsCheckBox deleteSaddlePts = new SettingsCheckBox(
            "DELETE_SADDLE_POINTS", this.settingsBean.getCharacterize()
        );
        // The delete-saddle-points box above is seeded from the bean's characterize value;
        // precheck uses the bean's pre-check value.
        SettingsCheckBox precheck = new SettingsCheckBox(
            "PRECHECK_CONFORMATIONS", this.settingsBean.getPreCheck()
        );
        JPanel miscOpt = new JPanel(new GridBagLayout());
        // options go from top to bottom
        c.gridx = 0;
        c.gridy = 0;
        // Precheck is placed on row 0 and delete-saddle-points on row 1 of an untitled panel.
        miscOpt.add(precheck, c);
        c.gridx = 0;
        c.gridy = 1;
        miscOpt.add(deleteSaddlePts, c);

        /*
         * Now let's go ahead and assemble all of these into one JPanel.
         */
        JPanel detailsTab = new JPanel(new GridBagLayout());
        // Calculation limits span both columns on row 0; miscellaneous options go left and
        // condense mode right on row 1.
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        detailsTab.add(calcLimits, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        detailsTab.add(miscOpt, c);
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        detailsTab.add(condense, c);
        return(detailsTab);
    }

    /**
     * Output tab stacks a return-format radio group above a grid of returned-file check boxes,
     * using the same constraints-reuse pattern.
     */
    private JPanel createOutputTab() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        /*
         * The top panel contains the radio buttons.
         */
        BetterRadioButton returnCSF = new BetterRadioButton(
            "RETURN_CSF", this.settingsBean.getReturnCSF()
        );
        BetterRadioButton returnMap = new BetterRadioButton(
            "RETURN_MAP", this.settingsBean.getReturnMap()
        );
        BetterRadioButton returnBoth = new BetterRadioButton(
            "RETURN_BOTH", this.settingsBean.getReturnBoth()
        );
        // Grouping makes CSF only, map only and both mutually exclusive choices on screen.
        ButtonGroup bg = new ButtonGroup();
        bg.add(returnCSF);
        bg.add(returnMap);
        bg.add(returnBoth);
        JPanel csfAndMap = new JPanel(new GridBagLayout());
        csfAndMap.setBorder(
            BorderFactory.createTitledBorder(
                ResourceManager.getResource("CHEMICAL_SAMPLE_AND_MAP_FILES")
            )
        );
        // stack the radio buttons vertically
        c.gridx = 0;
        // Column 0 with relative rows stacks the three radio buttons vertically in the order
        // added.
        c.gridy = GridBagConstraints.RELATIVE;
        csfAndMap.add(returnCSF, c);
        csfAndMap.add(returnMap, c);
        csfAndMap.add(returnBoth, c);

        /*
         * Below the previous panel is a panel with the different
         * CONFLEX files returned.
         */
        SettingsCheckBox history = new SettingsCheckBox("CONFLEX_HISTORY", this.settingsBean.getHistory());
        SettingsCheckBox ls1 = new SettingsCheckBox("CONFLEX_LS1", this.settingsBean.getLS1());
        SettingsCheckBox ls2 = new SettingsCheckBox("CONFLEX_LS2", this.settingsBean.getLS2());
        SettingsCheckBox ls3 = new SettingsCheckBox("CONFLEX_LS3", this.settingsBean.getLS3());
        JPanel conflexFiles = new JPanel(new GridBagLayout());
        conflexFiles.setBorder(
            BorderFactory.createTitledBorder(
                ResourceManager.getResource("CONFLEX_FILES_RETURNED")
            )
        );
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        c.gridx = 0;
        c.gridy = 0;
        // Explicit cells make a 2 by 2 grid: history above LS1 in column 0, LS2 above LS3 in
        // column 1.
        conflexFiles.add(history, c);
        c.gridx = 0;
        c.gridy = 1;
        conflexFiles.add(ls1, c);
        c.gridx = 1;
        c.gridy = 0;
        conflexFiles.add(ls2, c);
        c.gridx = 1;
        c.gridy = 1;
        conflexFiles.add(ls3, c);

        /*
         * Assemble the two panels together into one JPanel.
         */
        JPanel outputTab = new JPanel(new GridBagLayout());
        // Wider insets and weightx 1.0 for the outer layout; gridx 0 with relative rows puts the
        // radio panel above the file panel.
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        outputTab.add(csfAndMap, c);
        outputTab.add(conflexFiles, c);
        return(outputTab);
    }
}
