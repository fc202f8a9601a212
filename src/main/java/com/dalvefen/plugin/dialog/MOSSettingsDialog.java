/*
 * A modal Swing dialog that loads MO-S settings from a file into an MOSSettingsBean, lets the user
 * edit them on three tabs, and writes them back when OK is pressed. The constructor reads the bean
 * and installs the OK action, then calls initDialog from the SettingsDialog base class. createTabs
 * builds the General, Details and Output tabs from the bean's current values. Combo boxes and
 * spinners that must be switched on or off after construction are kept in fields. JobTypeListener
 * calls enableCalcOptions whenever the job type or CI/RPA level changes, so dependent controls
 * follow the selection.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterTextArea;
import com.dalvefen.plugin.settings.SelectableBorder;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;

/**
 * MO-S settings dialog.
 */
public class MOSSettingsDialog extends SettingsDialog {

    private static final long serialVersionUID = 2505535667884601602L;

    /** MO-S settings bean containing the settings edited by this dialog. */
    private MOSSettingsBean settingsBean;

    /**
     * Kept as a field, not a local, so enableCalcOptions can hide it together with excitedState
     * for job types that have no excited-state step.
     */
    private JLabel excitedStateLabel;

    /**
     * Its selected item is the single input to enableCalcOptions' job-type tests; it holds one of
     * the six CALCTYPE strings.
     */
    private BetterComboBox jobType;

    /**
     * Disabled by enableCalcOptions for single-point and optimisation-only jobs; a change here
     * also triggers JobTypeListener.
     */
    private BetterComboBox cisRpaLevel;

    /**
     * Shown or hidden, not disabled, by enableCalcOptions depending on whether the job runs
     * CI/RPA.
     */
    private BetterComboBox excitedState;

    /**
     * One of four geometry-optimisation controls enabled only for job types that optimise.
     */
    private BetterComboBox coordinateSystem;

    private BetterComboBox minimizeEnergy;

    private BetterComboBox criteria;

    /**
     * Enabled only when the job is CI/RPA and the level is CILEVEL_ANY; its value range is
     * enforced as a registered validator.
     */
    private SettingsSpinner occupiedLevel;

    private SettingsSpinner unoccupiedLevel;

    /**
     * Fourth geometry-optimisation control, enabled and disabled together with coordinateSystem,
     * minimizeEnergy and criteria.
     */
    private SettingsCheckBox useMC;

    /**
     * Create the MO-S settings dialog.
     *
     * @param settingsFile - MO-S settings file (contains settings from previous use).
     */
    public MOSSettingsDialog(final File settingsFile) {
        // The application frame is the owner and the dialog is modal, so showing it blocks input
        // to the main window until it is closed.
        super(CACheApplication.getApplication(), ResourceManager.getResource("MOS_SETTINGS"), true);

        // A null file is rejected before any reading or widget construction happens, so the rest
        // of the constructor can assume a readable path.
        if (settingsFile == null) {
            throw new CACheException("MO-S settings file was null.");
        }

        // A read failure is reported to the user in a dialog, then ends the construction: there is
        // nothing to edit.
        try {
            // All initial widget values come from this bean, so construction cannot continue
            // without it.
            settingsBean = new MOSSettingsBean(settingsFile);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            final String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
            JOptionPane.showMessageDialog(CACheApplication.getApplication(), message, ResourceManager.getResource("MOS_SETTINGS"), JOptionPane.ERROR_MESSAGE);
            // Rethrown as CACheException with the same localized text, so the caller also sees the
            // failure and no half-built dialog is used.
            throw new CACheException(message);
        }

        // Fixed 350 by 640 size with resizing off; the tab layouts rely on this width, for example
        // the 2x2 option grids share it evenly between their columns.
        setSize(350, 640);
        setResizable(false);
        // Repeats the modal flag already passed to the superclass constructor.
        setModal(true);

        // The OK action runs in order: field validators registered through addValidator, then the
        // cross-field consistency check, then the bean is written and the dialog disposed; if
        // either check fails it returns early and the dialog stays open with the user's edits.
        onOK = new ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                if (!checkValidators()) {
                    return;
                }
                if (checkSettingsConsistency()) {
                    settingsBean.write();
                    dispose();
                }
            }
        };

        // Called last, after settingsBean and onOK are assigned, so anything it builds or wires
        // from them sees the loaded settings and the OK handler.
        initDialog();
    }

    /**
     * Test main method.
     *
     * @param args - command-line arguments: none
     */
    public static void main(String args[]) {

        // Settings test file.
        File settingsFile = new File("data/ProcedureLibrary/Procedures/UV_MO-S_CIS_AM1_Tab/CIS_AM1.set");

        // Test if the settings test file exists.
        if (settingsFile.exists()) {

            // Use the Windows look and feel if available.
            try {
                // If this look and feel class is unavailable the exception is swallowed and
                // Swing's default look and feel is used instead.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException lfe) {
                // Ignore exception.  We'll just use the default L&F.
            }

            // Construction reads the test file; a read error is shown and rethrown before the
            // dialog exists.
            JDialog dialog = new MOSSettingsDialog(settingsFile);
            // Because the dialog is modal, this call blocks until the user closes it.
            dialog.setVisible(true);
        } else {
            // A missing test file ends the run with an exception instead of opening an empty
            // dialog.
            throw new CACheException(settingsFile + " does not exist.");
        }
    }

    /**
     * Create tabs for the MO-S settings dialog.
     *
     * @return tabs The JTabbedPane for the MO-S settings dialog.
     */
    @Override
    protected JTabbedPane createTabs() {
        // Tabs are added in the order General, Details, Output, which is their left-to-right order
        // in the pane.
        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
        tabs.addTab(ResourceManager.getResource("DETAILS"), createDetailsTab());
        tabs.addTab(ResourceManager.getResource("OUTPUT"), createOutputTab());
        // Must run after all three tab builders, because it touches fields created in both the
        // General tab (jobType, cisRpaLevel, spinners, excitedState) and the Details tab
        // (coordinateSystem, minimizeEnergy, criteria, useMC); called earlier, those fields would
        // still be null.
        enableCalcOptions();
        // At this point the enabled and visible state already matches the job type and level
        // loaded from the settings file.
        return tabs;
    }

    /**
     * Create the general settings tab for the MO-S settings dialog.
     *
     * @return panel The general settings panel for the MO-S settings dialog.
     */
    private JPanel createGeneralTab() {

        // One constraints object is reused for every GridBag add in this method; GridBagLayout
        // copies the constraints on each add, so changing c afterwards does not affect components
        // already placed.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Arguments Panel -------------------------------------------------------------------------
        final javax.swing.Box arguments = Box.createHorizontalBox();
        // Compound border: a titled outer frame plus 5 px of padding inside it.
        arguments.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Holds one fixed entry and is not stored in a field or the bean, so its selection is not
        // saved.
        JComboBox samples = new JComboBox(new String[] {"Sample 1"});
        arguments.add(Box.createRigidArea(new Dimension(15, 0)));
        arguments.add(new JLabel(ResourceManager.getResource("RUN_MOS_ON")));
        arguments.add(Box.createRigidArea(new Dimension(5, 0)));
        arguments.add(samples);

        // Job Type Panel --------------------------------------------------------------------------
        final JLabel jobTypeLabel = new JLabel(ResourceManager.getResource("JOB"),JLabel.TRAILING);
        // The order of this array is the order of entries in the job type combo.
        final String[] jobTypes = {
            MOSSettingsBean.CALCTYPE_CI,
            MOSSettingsBean.CALCTYPE_RPA,
            MOSSettingsBean.CALCTYPE_SP,
            MOSSettingsBean.CALCTYPE_OPT,
            MOSSettingsBean.CALCTYPE_OPTCI,
            MOSSettingsBean.CALCTYPE_OPTRPA
         };
        // The bean's stored job type becomes the initial selection, so enableCalcOptions starts
        // from the saved choice.
        jobType = new BetterComboBox(jobTypes, settingsBean.getJobType());
        // Any change of job type re-runs enableCalcOptions to update CI/RPA and optimisation
        // controls.
        jobType.addItemListener(new JobTypeListener());
        
        final JPanel calcType = new JPanel(new GridBagLayout());
        calcType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
        // Label in column 0 and combo in column 1 of the same row; the shared fill is HORIZONTAL.
        c.gridx = 0; c.gridy = 0;
        calcType.add(jobTypeLabel, c);
        c.gridx = 1; c.gridy = 0;
        calcType.add(jobType, c);

         
        // Calculation Options Panel ---------------------------------------------------------------
        final JLabel cisLevelLabel = new JLabel(ResourceManager.getResource("MOS_CIS_RPA_LEVEL"),JLabel.LEADING);
        final String[] cisRpaLevels = {
            MOSSettingsBean.CILEVEL_10,
            MOSSettingsBean.CILEVEL_ANY,
            MOSSettingsBean.CILEVEL_ALL,
            MOSSettingsBean.CILEVEL_READ
        };
        // Initial selection is the level stored in the bean, one of the four CILEVEL strings.
        cisRpaLevel = new BetterComboBox(cisRpaLevels, settingsBean.getCISRPALevel());
        // The job type listener class is reused here so a level change also re-runs
        // enableCalcOptions, which gates the occupied and unoccupied spinners.
        cisRpaLevel.addItemListener(new JobTypeListener());

        final JLabel occupiedLabel = new JLabel(ResourceManager.getResource("MOS_OCCUPIED"),JLabel.LEADING);
        // Integer spinner from 1 up to Integer.MAX_VALUE in steps of 1; the label text is passed
        // in along with the dialog reference.
        occupiedLevel = new SettingsSpinner(this, settingsBean.getOccupied(), 1, Integer.MAX_VALUE, 1, occupiedLabel.getText());
        // Registering it puts this spinner in the checkValidators pass that the OK action runs
        // first.
        addValidator(occupiedLevel);

        final JLabel unoccupiedLabel = new JLabel(ResourceManager.getResource("MOS_UNOCCUPIED"),JLabel.LEADING);
        unoccupiedLevel = new SettingsSpinner(this, settingsBean.getUnoccupied(), 1, Integer.MAX_VALUE, 1, unoccupiedLabel.getText());
        addValidator(unoccupiedLevel);

        // The 2x2 grid fills row by row: CI/RPA level top-left, occupied top-right, blank
        // placeholder bottom-left, unoccupied bottom-right, so the two orbital spinners line up in
        // the right column.
        final JPanel calcOpt = new JPanel (new GridLayout(2,2));
        calcOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("MOS_CALCULATION_OPTIONS")));

        final JPanel cisLevelPanel = new JPanel(new BorderLayout());
        cisLevelPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        cisLevelPanel.add(cisLevelLabel, BorderLayout.PAGE_START);
        cisLevelPanel.add(cisRpaLevel, BorderLayout.CENTER);
        calcOpt.add(cisLevelPanel);

        final JPanel occupiedPanel = new JPanel(new BorderLayout());
        occupiedPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        occupiedPanel.add(occupiedLabel, BorderLayout.PAGE_START);
        occupiedPanel.add(occupiedLevel, BorderLayout.CENTER);
        calcOpt.add(occupiedPanel);

        // Occupies the bottom-left cell so that unoccupiedPanel falls into the bottom-right cell
        // below occupiedPanel.
        calcOpt.add(new JLabel("")); // Empty place holder,
        
        final JPanel unoccupiedPanel = new JPanel(new BorderLayout());
        unoccupiedPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        unoccupiedPanel.add(unoccupiedLabel, BorderLayout.PAGE_START);
        unoccupiedPanel.add(unoccupiedLevel, BorderLayout.CENTER);
        calcOpt.add(unoccupiedPanel);


        // Semiempirical Method Panel --------------------------------------------------------------        
        final JLabel parametersLabel = new JLabel(ResourceManager.getResource("PARAMETERS"), JLabel.LEADING);
        final JLabel scfMethodLabel = new JLabel(ResourceManager.getResource("MOS_SCF_TYPE"), JLabel.LEADING);
        // Parameter set and SCF type combos stay local because no code path enables or disables
        // them later.
        final BetterComboBox parameters = new BetterComboBox(MOSSettingsBean.PARAMETER_SETS, settingsBean.getMethod());
        final BetterComboBox scfMethod = new BetterComboBox(MOSSettingsBean.SCF_TYPES, settingsBean.getScfMethod());
        final JPanel methodType = new JPanel (new GridLayout(1,2));
        methodType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("SEMIEMPIRICAL_METHOD")));

        final JPanel paramPanel = new JPanel(new BorderLayout());
        paramPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        paramPanel.add(parametersLabel, BorderLayout.PAGE_START);
        paramPanel.add(parameters, BorderLayout.CENTER);
        methodType.add(paramPanel);

        final JPanel scfMethodPanel = new JPanel(new BorderLayout());
        scfMethodPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        scfMethodPanel.add(scfMethodLabel, BorderLayout.PAGE_START);
        scfMethodPanel.add(scfMethod, BorderLayout.CENTER);
        methodType.add(scfMethodPanel);


        // Multiplicity Panel ----------------------------------------------------------------------
        final JLabel groundStateLabel = new JLabel(ResourceManager.getResource("MOS_GROUND_STATE"),JLabel.LEADING);
        // Both spin combos draw from the same SPIN_STATES list; only the excited-state one is kept
        // in a field.
        final BetterComboBox groundState = new BetterComboBox(MOSSettingsBean.SPIN_STATES, settingsBean.getGroundState());
        excitedStateLabel = new JLabel(ResourceManager.getResource("MOS_EXCITED_STATE"),JLabel.LEADING);
        // The field is needed because enableCalcOptions shows or hides it together with
        // excitedStateLabel.
        excitedState = new BetterComboBox(MOSSettingsBean.SPIN_STATES, settingsBean.getExcitedState());

        final JPanel multiplicity = new JPanel(new GridLayout(1,2));
        multiplicity.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("MULTIPLICITY")));

        final JPanel groundStatePanel = new JPanel(new BorderLayout());
        groundStatePanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        groundStatePanel.add(groundStateLabel, BorderLayout.PAGE_START);
        groundStatePanel.add(groundState, BorderLayout.CENTER);
        multiplicity.add(groundStatePanel);

        final JPanel excStatePanel = new JPanel(new BorderLayout());
        excStatePanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        excStatePanel.add(excitedStateLabel, BorderLayout.PAGE_START);
        excStatePanel.add(excitedState, BorderLayout.CENTER);
        multiplicity.add(excStatePanel);


        // Solvation Model Panel -------------------------------------------------------------------
        final SettingsCheckBox useSCRF = new SettingsCheckBox("SIMULATE_SOLVENT", settingsBean.getDetailsSCRxnF());
        
        // Create the components
        final JLabel refactiveIndexLabel = new JLabel(ResourceManager.getResource("REFRACTIVE_INDEX"), JLabel.LEADING);
        final JLabel dielectricLabel = new JLabel(ResourceManager.getResource("DIELECTRIC_CONST"), JLabel.LEADING);
        final JLabel cavityRadiusLabel = new JLabel(ResourceManager.getResource("CAVITY_RADIUS"), JLabel.LEADING);
        // Refractive index ranges 0.1 to 9.9 in steps of 0.1, seeded from the bean.
        final SettingsSpinner refactiveIndex = new SettingsSpinner(this, settingsBean.getRefractiveIndex(), 0.1, 9.9, 0.1, refactiveIndexLabel.getText());
        // Dielectric lower bound is 1E-9, not zero, with an upper bound of 999.9 and a step of
        // 0.1.
        final SettingsSpinner dielectric = new SettingsSpinner(this, settingsBean.getDielectric(), 1E-9, 999.9, 0.1, dielectricLabel.getText());
        // Cavity radius ranges 0.01 to 9999.9 in steps of 0.1.
        final SettingsSpinner cavityRadius = new SettingsSpinner(this, settingsBean.getCavityRadius(), .01, 9999.9, 0.1, cavityRadiusLabel.getText());

        // Register validators
        addValidator (refactiveIndex);
        // All three solvent spinners are validated on OK, including when they are disabled.
        addValidator (dielectric);
        addValidator (cavityRadius);

        // The middle panel contains the other components
        final JPanel SCRFOptions = new JPanel(new GridLayout(1,3));
        
        final JPanel refrPanel = new JPanel(new BorderLayout());
        refrPanel.setBorder(BorderFactory.createEmptyBorder(5,5,10,5));
        refrPanel.add(refactiveIndexLabel, BorderLayout.PAGE_START);
        refrPanel.add(refactiveIndex, BorderLayout.CENTER);
        SCRFOptions.add(refrPanel);
        
        final JPanel dielectricPanel = new JPanel(new BorderLayout());
        dielectricPanel.setBorder(BorderFactory.createEmptyBorder(5,5,10,5));
        dielectricPanel.add(dielectricLabel, BorderLayout.PAGE_START);
        dielectricPanel.add(dielectric, BorderLayout.CENTER);
        SCRFOptions.add(dielectricPanel);

        final JPanel cavityPanel = new JPanel(new BorderLayout());
        cavityPanel.setBorder(BorderFactory.createEmptyBorder(5,5,10,5));
        cavityPanel.add(cavityRadiusLabel, BorderLayout.PAGE_START);
        cavityPanel.add(cavityRadius, BorderLayout.CENTER);
        SCRFOptions.add(cavityPanel);
        
        final javax.swing.Box SCRF = Box.createVerticalBox();
        // The solvent checkbox is passed to SelectableBorder along with being added as the first
        // child of the box.
        SCRF.setBorder(new SelectableBorder(useSCRF));
        // In a vertical Box each child's alignmentX sets its horizontal position, so the options
        // row is left-aligned on that axis.
        SCRFOptions.setAlignmentX(Component.LEFT_ALIGNMENT);
        SCRF.add(Box.createRigidArea(new Dimension(0, 3)));
        SCRF.add(useSCRF);
        SCRF.add(SCRFOptions);
        
        // Sets the initial enabled state from the loaded checkbox value; the listener below only
        // reacts to later clicks, so without this the fields would start enabled even when solvent
        // simulation is off.
        boolean selected = useSCRF.isSelected();
        refactiveIndexLabel.setEnabled(selected);
        refactiveIndex.setEnabled(selected);
        dielectricLabel.setEnabled(selected);
        dielectric.setEnabled(selected);
        cavityRadiusLabel.setEnabled(selected);
        cavityRadius.setEnabled(selected);
        
        // Each click re-applies the checkbox state to all six label and spinner components,
        // keeping them in step with the same rule used at start-up.
        useSCRF.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean selected = useSCRF.isSelected();
                refactiveIndexLabel.setEnabled(selected);
                refactiveIndex.setEnabled(selected);
                dielectricLabel.setEnabled(selected);
                dielectric.setEnabled(selected);
                cavityRadiusLabel.setEnabled(selected);
                cavityRadius.setEnabled(selected);
            }
        });
        
        
        // Final Assembly of Panels ----------------------------------------------------------------
        final JPanel generalTab = new JPanel(new GridBagLayout());
        // The shared constraints are retuned for assembling the tab; earlier adds are unaffected
        // because each add copied the old values.
        c.insets = new Insets(5,5,5,5);
        // weightx 1.0 with HORIZONTAL fill stretches every section to the full tab width.
        c.weightx = 1.0;
        // RELATIVE gridy places each following add in the next row of column 0, so the add order
        // below is the top-to-bottom order.
        c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
        
        generalTab.add(arguments,c);
        generalTab.add(calcType,c);
        generalTab.add(calcOpt,c);
        generalTab.add(methodType,c);
        generalTab.add(multiplicity,c);
        generalTab.add(SCRF,c);
        

        return generalTab;
    }


    /**
     * Create the details tab for the MO-S settings dialog.
     *
     * @return A panel containing all the details tab for the MO-S settings dialog.
     */
    private JPanel createDetailsTab() {

        // A fresh constraints object for this tab, starting with the same 2 px insets and
        // horizontal fill as the General tab.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Input File Geometry Panel ---------------------------------------------------------------
        final BetterComboBox inputGeometry = new BetterComboBox(MOSSettingsBean.INPUT_TYPES, settingsBean.getInputFileGeometry());

        final JPanel inputGeomPanel = new JPanel(new GridBagLayout());
        inputGeomPanel.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("MOS_INPUT_FILE_GEOMETRY")));
        // ipadx 100 widens the geometry combo by 100 px beyond its preferred width.
        c.gridx = 0; c.gridy = 0; c.ipadx = 100;
        inputGeomPanel.add(inputGeometry,c);
        // Reset so the padding does not carry over to the later adds that reuse c.
        c.ipadx = 0;


        // SCF Optimization Panel ------------------------------------------------------------------
        final JLabel scfConvergenceMethodLabel = new JLabel(ResourceManager.getResource("MOS_CONVERGENCE_METHOD"), JLabel.LEADING);
        final BetterComboBox scfConvergenceMethod = new BetterComboBox(MOSSettingsBean.SCF_CONVERGENCE_METHODS, settingsBean.getScfConvergenceMethod());

        final JLabel scfConvergenceTresholdLabel = new JLabel(ResourceManager.getResource("CONVERGENCE_THRESHOLD"), JLabel.LEADING);
        final BetterComboBox scfConvergenceTreshold = new BetterComboBox(MOSSettingsBean.SCF_CONVERGENCE_THRESHOLDS, settingsBean.getScfConvergenceThreshold());

        final JLabel maxCyclesLabel = new JLabel(ResourceManager.getResource("MAX_CYCLES"), JLabel.LEADING);
        // SCF iteration limit from 1 to 999 in steps of 1, registered for the OK validation pass.
        final SettingsSpinner maxCycles = new SettingsSpinner(this, settingsBean.getMaxScfIterations(), 1, 999, 1, maxCyclesLabel.getText());
        addValidator (maxCycles);

        // Filled row by row: convergence method top-left, blank top-right, threshold bottom-left,
        // max cycles bottom-right.
        final JPanel scfOpt = new JPanel(new GridLayout(2,2));
        scfOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("SCF_OPTIMIZATION")));

        final JPanel convMethodPanel = new JPanel(new BorderLayout());
        convMethodPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        convMethodPanel.add(scfConvergenceMethodLabel, BorderLayout.PAGE_START);
        convMethodPanel.add(scfConvergenceMethod, BorderLayout.CENTER);
        scfOpt.add(convMethodPanel);

        // Placeholder cell that keeps the convergence method alone on the first row.
        scfOpt.add(new JLabel(""));

        final JPanel convTreshPanel = new JPanel(new BorderLayout());
        convTreshPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        convTreshPanel.add(scfConvergenceTresholdLabel, BorderLayout.PAGE_START);
        convTreshPanel.add(scfConvergenceTreshold, BorderLayout.CENTER);
        scfOpt.add(convTreshPanel);

        final JPanel maxCyclesPanel = new JPanel(new BorderLayout());
        maxCyclesPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        maxCyclesPanel.add(maxCyclesLabel, BorderLayout.PAGE_START);
        maxCyclesPanel.add(maxCycles, BorderLayout.CENTER);
        scfOpt.add(maxCyclesPanel);

        
        // Geometry Optimization Panel -------------------------------------------------------------
        final JLabel coordinateSystemLabel = new JLabel(ResourceManager.getResource("MOS_COORDINATE_SYSTEM"), JLabel.LEADING);
        // The four optimisation controls are fields because enableCalcOptions enables them only
        // for OPT, OPTCI and OPTRPA jobs.
        coordinateSystem = new BetterComboBox(MOSSettingsBean.COORDINATE_SYSTEMS, settingsBean.getOptCoordinateSystem());

        final JLabel minimizeEnergyLabel = new JLabel(ResourceManager.getResource("MOS_MINIMIZE_ENERGY"), JLabel.LEADING);
        minimizeEnergy = new BetterComboBox(MOSSettingsBean.MINIMIZE_ENERGY_METHODS, settingsBean.getOptMinimizeEnergyMethod());

        final JLabel criteriaLabel = new JLabel(ResourceManager.getResource("MOS_CRITERIA"),JLabel.LEADING);
        criteria = new BetterComboBox(MOSSettingsBean.OPT_CRITERIA, settingsBean.getOptCriteria());

        useMC = new SettingsCheckBox("MOS_USE_MECH_CORR", settingsBean.getUseMechanicsCorrection());

        final JPanel geoOpt = new JPanel(new BorderLayout());
        geoOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("GEOMETRY_OPTIMIZATION")));

        // Filled row by row: coordinate system top-left, blank top-right, minimisation method
        // bottom-left, criteria bottom-right.
        final JPanel geoOptGridPanel = new JPanel(new GridLayout(2,2));

        final JPanel coordSysPanel = new JPanel(new BorderLayout());
        coordSysPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        coordSysPanel.add(coordinateSystemLabel, BorderLayout.PAGE_START);
        coordSysPanel.add(coordinateSystem, BorderLayout.CENTER);
        geoOptGridPanel.add(coordSysPanel);        

        geoOptGridPanel.add(new JLabel(""));

        final JPanel minimEnergyPanel = new JPanel(new BorderLayout());
        minimEnergyPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        minimEnergyPanel.add(minimizeEnergyLabel, BorderLayout.PAGE_START);
        minimEnergyPanel.add(minimizeEnergy, BorderLayout.CENTER);
        geoOptGridPanel.add(minimEnergyPanel);

        final JPanel criteriaPanel = new JPanel(new BorderLayout());
        criteriaPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        criteriaPanel.add(criteriaLabel, BorderLayout.PAGE_START);
        criteriaPanel.add(criteria, BorderLayout.CENTER);
        geoOptGridPanel.add(criteriaPanel);        

        geoOpt.add(geoOptGridPanel, BorderLayout.CENTER);
        // The mechanics-correction checkbox sits below the grid at the bottom of the optimisation
        // panel.
        geoOpt.add(useMC, BorderLayout.PAGE_END);


        // Extra Keywords Panel --------------------------------------------------------------------
        final javax.swing.Box extraKeywords = Box.createHorizontalBox();
        extraKeywords.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("MOS_EXTRA_KEYWORDS")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Minimum height of 80 px reserves room for the keywords text area.
        extraKeywords.setMinimumSize(new Dimension(0,80));
        // The text area starts with the bean's extra keywords text.
        extraKeywords.add(new BetterTextArea(settingsBean.getExtraKeyWords()));


        // Additional Data Panel -------------------------------------------------------------------
        final javax.swing.Box additionalData = Box.createHorizontalBox();
        additionalData.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(ResourceManager.getResource("MOS_ADDITIONAL_DATA")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        additionalData.setMinimumSize(new Dimension(0,80));
        // Same layout as the extra keywords box, seeded from the bean's additional data.
        additionalData.add(new BetterTextArea(settingsBean.getAdditionalData()));


        // Final Assembly of Panels ----------------------------------------------------------------
        final JPanel detailsTab = new JPanel(new GridBagLayout());
        c.insets = new Insets(5,5,5,5);
        c.weightx = 1.0;
        c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
        
        // Sections are stacked top to bottom in this add order by the RELATIVE gridy set above.
        detailsTab.add(inputGeomPanel, c);
        detailsTab.add(scfOpt,c);
        detailsTab.add(geoOpt,c);
        detailsTab.add(extraKeywords,c);
        detailsTab.add(additionalData,c);

        return detailsTab;
    }


    /**
     * Create the output tab for the MO-S dialog.
     *
     * @return output The output tab panel for the MO-S dialog.
     */
    private JPanel createOutputTab() {

        // One checkbox per returned file type, each seeded from the bean.
        final SettingsCheckBox input = new SettingsCheckBox("MOS_INPUT", settingsBean.getSaveInput());
        final SettingsCheckBox log = new SettingsCheckBox("MOS_LOG", settingsBean.getSaveLog());
        final SettingsCheckBox output = new SettingsCheckBox("MOS_OUTPUT", settingsBean.getSaveOutput());

        final JPanel files = new JPanel();
        final Border emptyBorder = BorderFactory.createEmptyBorder(20, 8, 8, 8);
        final Border titledBorder = BorderFactory.createTitledBorder(ResourceManager.getResource("MOS_FILES_RETURNED"));
        // The outer empty border adds 20 px above the titled frame and 8 px on the other sides.
        files.setBorder(BorderFactory.createCompoundBorder(emptyBorder, titledBorder));
        files.setLayout(new BoxLayout(files, BoxLayout.PAGE_AXIS));

        // Display order is input, output, log, which differs from the order the boxes were created
        // in.
        files.add(input);
        files.add(Box.createRigidArea(new Dimension(0, 5)));
        files.add(output);
        files.add(Box.createRigidArea(new Dimension(0, 5)));
        files.add(log);

        final JPanel borderPanel = new JPanel(new java.awt.BorderLayout());
        // PAGE_START keeps the checkbox panel at its natural height at the top.
        borderPanel.add(files, java.awt.BorderLayout.PAGE_START);
        // An empty panel fills the CENTER region and takes up the remaining height, so the
        // checkboxes do not stretch down the tab.
        borderPanel.add(new JPanel(),BorderLayout.CENTER);

        return borderPanel;
    }

    /**
     * Check the consistency of various MO-S settings.
     *
     * @return isOK True if settings are consistent, false if not.
     */
    private boolean checkSettingsConsistency() {
        // Starts as true and is cleared only by a detected conflict; onOK writes and closes the
        // dialog only when this returns true.
        boolean isOK = true;
        // Job type and ground state are read from the bean via toString, not from the combo boxes.
        final String job = settingsBean.getJobType().toString();
        final String spin = settingsBean.getGroundState().toString();
        // CI covers both the plain CI job and the optimise-then-CI job.
        final boolean isCI = job.equals(MOSSettingsBean.CALCTYPE_CI) || job.equals(MOSSettingsBean.CALCTYPE_OPTCI);
        final boolean isDoublet = spin.equals(MOSSettingsBean.DOUBLET);
        final boolean isUHF = false;
        if (isCI && isDoublet && isUHF) {
            // The error is shown with this dialog as its parent; returning false keeps the dialog
            // open so the user can change the settings.
            JOptionPane.showMessageDialog(this, ResourceManager.getResource("MOS_NO_CI_DOUBLET_UHF"),
                                          ResourceManager.getResource("MOS_SETTINGS_ERROR"),
                                          JOptionPane.ERROR_MESSAGE);
            isOK = false;
        }

        return isOK;
    }


    /**
     * Enable and disable CI/RPA and OPTIMIZATION options depending on job types selected.
     * Enable and disable the number of occupied and unoccupied orbitals depending on the CI/RPA level selected.
     */
    private void enableCalcOptions() {

        // The cast holds because the combo is built from the jobTypes String array.
        final String job = (String) jobType.getSelectedItem();

        // True for every job type except single point and optimisation-only; for example
        // CALCTYPE_OPTRPA gives true and CALCTYPE_SP gives false.
        final boolean isCISRPA = !job.equals(MOSSettingsBean.CALCTYPE_OPT) && !job.equals(MOSSettingsBean.CALCTYPE_SP);
        cisRpaLevel.setEnabled(isCISRPA);
        // The excited-state controls are hidden rather than greyed out when no CI/RPA step runs.
        excitedState.setVisible(isCISRPA);
        excitedStateLabel.setVisible(isCISRPA);

        // The level is read from the bean, while the job type above is read from the combo box.
        final String level = settingsBean.getCISRPALevel().toString();
        final boolean isLevelAny = level.equals(MOSSettingsBean.CILEVEL_ANY);
        // Both spinners need a CI/RPA job and level CILEVEL_ANY; for example a CI job with
        // CILEVEL_10 leaves them disabled, and an SP job disables them whatever the level is.
        occupiedLevel.setEnabled(isCISRPA && isLevelAny);
        unoccupiedLevel.setEnabled(isCISRPA && isLevelAny);

        // The three job types whose names include an optimisation step turn the
        // geometry-optimisation controls on; CI, RPA and SP turn them off.
        final boolean isOpt = job.equals(MOSSettingsBean.CALCTYPE_OPT) || job.equals(MOSSettingsBean.CALCTYPE_OPTCI) || job.equals(MOSSettingsBean.CALCTYPE_OPTRPA);
        coordinateSystem.setEnabled(isOpt);
        minimizeEnergy.setEnabled(isOpt);
        criteria.setEnabled(isOpt);
        useMC.setEnabled(isOpt);
    }


    /**
     * Refreshes the enabled options when the job type or CI/RPA level changes.
     */
    private class JobTypeListener implements ItemListener {
        /**
         * A shared listener for both combos; it ignores the event details and re-runs the full
         * enable/disable pass, so any extra events only repeat the same result.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            enableCalcOptions();
        }
    }

}
