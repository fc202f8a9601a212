/*
 * Shows a modal, tabbed Swing dialog for editing ADF calculation settings held in an
 * ADFSettingsBean loaded from a settings file. The constructor builds the bean, keeping any read
 * error to report once the window opens. initComponents then seeds every control from the bean.
 * Two listeners keep dependent controls in step: the calculation type switches the options card
 * and the geometry-optimization fields, and the solvent check box enables its two fields. On OK,
 * validateAndUpdateBean parses the text fields and keyword lines into the bean, updateBean copies
 * the combo and check box selections, and the bean is written before the dialog closes.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SelectableBorder;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;
import com.scigress.dialog.SpringUtilities;
import com.scigress.procsettings.SettingsItem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

/**
 * Every bean setting has a control kept as a field, because initComponents builds and seeds them
 * while validateAndUpdateBean and updateBean read them back later. The labels and sub-panels are
 * fields too, but only initComponents touches them.
 */
public class ADFSettingsDialog extends SettingsDialog {
    private static final long serialVersionUID = -8890289440073442488L;
    /**
     * The model behind the dialog, assigned in the constructor on both the success and the failure
     * path before initComponents runs. initComponents reads it to seed every control, and the OK
     * listener updates and writes it.
     */
    private ADFSettingsBean settingsBean;
    /**
     * Non-null only from a failed read in the constructor until the first windowOpened event. The
     * listener then shows it and sets it back to null.
     */
    private IOException startupException;
    /**
     * Maximum width in pixels for the text fields and combos placed in the SpringLayout grids, so
     * they do not stretch across the panel. Text fields pair it with a height of 20 and combos
     * with 22.
     */
    private static final int MAX_FIELD_WIDTH = 80;
    /**
     * Card names for optionsPanel's CardLayout. The same constants are used when adding the two
     * cards and when calcTypeActionPerformed shows one, so a card is only reachable under the name
     * it was added with.
     */
    private static final String NONE_OPTIONS_HANDLE = "NONE";
    private static final String THERMODYNAMICS_OPTIONS_HANDLE = "THERMODYNAMICS";
    private JCheckBox analyticalFreq;
    private JLabel basisSetLabel;
    private JComboBox basisSets;
    private JPanel beckeGridPanel;
    private JComboBox beckeGridCombo;
    private JLabel beckeGridLabel;
    private JCheckBox calcRotaryStrength;
    private JPanel calculationPanel;
    private JPanel convergencePanel;
    private JLabel coreTypeLabel;
    private JComboBox coreTypes;
    private JCheckBox createInputFileOnly;
    private JCheckBox calcOrbitals;
    private JPanel detailsPanel;
    private JPanel detailsTab;
    private JLabel diagMethodLabel;
    private JComboBox diagonalizationMethod;
    private JComboBox calcTypes;
    private JLabel energyConvLabel;
    private JTextField energyConvergence;
    private JTextField epsilon;
    private JLabel epsilonLabel;
    private JPanel epsilonPanel;
    private JLabel excNumberLabel;
    private JPanel excSubSubPanel1;
    private JLabel excTypeLabel;
    private JPanel excitationsPanel;
    private JPanel excitationsSubPanel;
    private JPanel excitationsTab;
    private JTextArea extraKeywords;
    private JPanel extraKeywordsPanel;
    private JLabel finalConvLabel;
    private JTextField finalSCFConvergence;
    private JComboBox formalism;
    private JLabel formalismLabel;
    private JPanel formalismPanel;
    private JPanel generalPanel;
    private JPanel generalTab;
    private JLabel geomIterationsLabel;
    private JTextField geometryIterations;
    private JLabel gradientConvLabel;
    private JTextField gradientConvergence;
    private JLabel hessianSchemeLabel;
    private JComboBox hessianUpdateScheme;
    private JPanel integrSubPanel;
    private JPanel integrationPanel;
    private JPanel excSubSubPanel2;
    private JTabbedPane allTabs;
    private JScrollPane keywordsScrollPane;
    private JLabel maxCyclesLabel;
    private JTextField maxSCFCycles;
    private JPanel methodPanel;
    private JPanel methodSubPanel1;
    private JPanel methodSubPanel2;
    private JLabel minConvLabel;
    private JTextField minSCFConvergence;
    private JPanel modelOptionsPanel;
    private JPanel modelOptionsSubPanel1;
    private JPanel modelOptionsSubPanel2;
    private JPanel modelOptionsSubPanel3;
    private JPanel modelPanel;
    private JLabel noneOptionsLabel;
    private JPanel noneOptionsPanel;
    private JTextField numberOfExcitations;
    private JPanel optimizationPanel;
    private JPanel optionsPanel;
    /**
     * Kept as a field because CardLayout.show must be called on the layout instance itself, with
     * optionsPanel as its container.
     */
    private CardLayout optionsLayout;
    private JTextField pressure;
    private JLabel pressureLabel;
    private JPanel procedurePanel;
    private JTextField radius;
    private JLabel radiusLabel;
    private JPanel radiusPanel;
    private JPanel relatOptionsPanel;
    private JComboBox relativity;
    private JLabel relativityLabel;
    private JPanel relativityPanel;
    private JLabel runADFOnLabel;
    private JComboBox samples;
    private JCheckBox simulateSolvent;
    private JPanel solventPanel;
    private JPanel solventOptionsPanel;
    private JPanel spinDetailsPanel;
    private JCheckBox spinFlipExcitations;
    private JLabel spinLabel;
    private JTextField spinPolarization;
    private JLabel spinSpinLabel;
    private JPanel spinSpinPanel;
    private JComboBox spinSpinPolarizationAxis;
    private JTextField temperatureFrom;
    private JLabel temperatureFromLabel;
    private JTextField temperatureSteps;
    private JLabel temperatureStepsLabel;
    private JTextField temperatureTo;
    private JLabel temperatureToLabel;
    private JPanel thermoPanel;
    private JPanel thermoSubPanel;
    private JPanel thermoSubPanel1;
    private JPanel thermoSubPanel2;
    private JPanel thermoSubPanel3;
    private JPanel thermoSubPanel4;
    private JComboBox typeOfExcitations;
    private JCheckBox unrestricted;
    private JLabel unrestrictedLabel;
    private JComboBox unrestrictedOptions;
    private JPanel unrestrictedPanel;
    private JCheckBox useALDA;
    private JCheckBox useFinalConv;
    private JCheckBox velocityRepresentation;
    private JComboBox xcEnergies;
    private JLabel xcEnergyLabel;
    private JLabel xcPotentialLabel;
    private JComboBox xcPotentials;

    /**
     * The true passed to the superclass requests a modal dialog. A null file is rejected with
     * CACheException before any bean or component is created.
     */
    public ADFSettingsDialog(File settingsFile) {
        super(CACheApplication.getApplication(), ResourceManager.getResource("ADF_SETTINGS"), true);

        if (settingsFile == null) {
            throw new CACheException("ADF settings file was null.");
        }

        // A read failure does not abort construction. The catch builds the bean from the file
        // together with the error instead, so settingsBean is set on both paths and initComponents
        // can rely on it.
        try {
            settingsBean = new ADFSettingsBean(settingsFile);
        } catch (IOException readError) {
            // The dialog opens on the defaults and shows the error once it is up.
            settingsBean = new ADFSettingsBean(settingsFile, readError);
            startupException = readError;
            // The message is deferred to windowOpened because the dialog is not on screen yet
            // during construction. Setting startupException to null after the first display means
            // a later windowOpened on the same dialog shows nothing.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    if (startupException != null) {
                        JOptionPane.showMessageDialog(ADFSettingsDialog.this,
                                "Error in settings file:\n" + startupException.getLocalizedMessage(),
                                "Parse settings file",
                                JOptionPane.ERROR_MESSAGE);
                        startupException = null;
                    }
                }
            });
        }

        setResizable(true);
        this.setModal(true);

        // Assigned to the inherited onOK field. validateAndUpdateBean runs first because it is the
        // only step declared to throw ParseException. When it throws, updateBean, write and
        // dispose are all skipped, and the dialog stays open with the user's edits in its
        // controls.
        onOK = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    validateAndUpdateBean();
                    updateBean();
                    settingsBean.write();
                    ADFSettingsDialog.this.dispose();
                } catch (ParseException pe) {
                    JOptionPane.showMessageDialog(ADFSettingsDialog.this,
                            pe.getLocalizedMessage(),
                            "Data validation",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        // initComponents needs settingsBean, since every control is seeded from it. It is also the
        // only place allTabs is set, and createTabs returns that field, so initComponents runs
        // before initDialog.
        initComponents();
        initDialog();

        // Sizes the dialog to the preferred sizes of the tabs built above. setResizable(true)
        // earlier still lets the user enlarge it afterwards.
        this.pack();
    }

    /**
     * Ensure that numbers are valid
     */
    private void validateAndUpdateBean() throws ParseException {
        // Each text is passed unparsed to the bean's setValue, which declares ParseException. The
        // first field that fails stops the method, so the fields after it and the keyword list are
        // not passed on. Fields are read whether or not they are enabled or on the visible card: a
        // disabled epsilon, or a pressure hidden behind the None card, still has to be accepted.
        settingsBean.pressure.setValue(pressure.getText());
        settingsBean.temperatureFrom.setValue(temperatureFrom.getText());
        settingsBean.temperatureTo.setValue(temperatureTo.getText());
        settingsBean.temperatureSteps.setValue(temperatureSteps.getText());
        settingsBean.solventEpsilon.setValue(epsilon.getText());
        settingsBean.solventRadius.setValue(radius.getText());
        settingsBean.spinPolarization.setValue(spinPolarization.getText());
        settingsBean.maxSCFCycles.setValue(maxSCFCycles.getText());
        settingsBean.finalSCFConvergence.setValue(finalSCFConvergence.getText());
        settingsBean.minSCFConvergence.setValue(minSCFConvergence.getText());
        settingsBean.geometryIterations.setValue(geometryIterations.getText());
        settingsBean.energyConvergence.setValue(energyConvergence.getText());
        settingsBean.gradientConvergence.setValue(gradientConvergence.getText());
        settingsBean.numberOfExcitations.setValue(numberOfExcitations.getText());

        // Splits only on "\n". StringTokenizer treats consecutive delimiters as one and returns no
        // empty tokens, so blank lines vanish: "A\n\nB\n" yields "A" and "B". A "\r" is not a
        // delimiter and stays at the end of its token.
        StringTokenizer st = new StringTokenizer(extraKeywords.getText(), "\n");
        // Cleared before refilling, so after this loop the list holds exactly the current
        // non-blank lines, and a second OK attempt does not append them again.
        settingsBean.extraKeywords.clear();
        while (st.hasMoreTokens()) {
            settingsBean.extraKeywords.add(st.nextToken());
        }
    }

    /**
     * Copies every combo selection and check box into the bean. None of these calls is declared to
     * throw ParseException, which is why this runs after validation. The casts rely on each combo
     * model having been built from the bean's SettingsItem options in initComponents. The samples
     * combo holds a plain string and is not copied.
     */
    private void updateBean() {
        settingsBean.calcTypes.selectByItem((SettingsItem) calcTypes.getSelectedItem());
        settingsBean.analyticalFrequencies.setChecked(analyticalFreq.isSelected());
        settingsBean.xcPotentials.selectByItem((SettingsItem) xcPotentials.getSelectedItem());
        settingsBean.xcEnergies.selectByItem((SettingsItem) xcEnergies.getSelectedItem());
        settingsBean.basisSets.selectByItem((SettingsItem) basisSets.getSelectedItem());
        settingsBean.coreTypes.selectByItem((SettingsItem) coreTypes.getSelectedItem());
        settingsBean.unrestricted.setChecked(unrestricted.isSelected());
        settingsBean.simulateSolvent.setChecked(simulateSolvent.isSelected());
        settingsBean.beckeGrid.selectByItem((SettingsItem) beckeGridCombo.getSelectedItem());
        settingsBean.relativities.selectByItem((SettingsItem) relativity.getSelectedItem());
        settingsBean.formalisms.selectByItem((SettingsItem) formalism.getSelectedItem());
        settingsBean.unrestrictedOptions.selectByItem((SettingsItem) unrestrictedOptions.getSelectedItem());
        settingsBean.spinSpinPolarizationAxes.selectByItem((SettingsItem) spinSpinPolarizationAxis.getSelectedItem());
        settingsBean.useFinalConv.setChecked(useFinalConv.isSelected());
        settingsBean.hessianUpdateSchemes.selectByItem((SettingsItem) hessianUpdateScheme.getSelectedItem());
        settingsBean.inputOnly.setChecked(createInputFileOnly.isSelected());
        settingsBean.typesOfExcitation.selectByItem((SettingsItem) typeOfExcitations.getSelectedItem());
        settingsBean.diagonalizationMethods.selectByItem((SettingsItem) diagonalizationMethod.getSelectedItem());
        settingsBean.velocityRepresentation.setChecked(velocityRepresentation.isSelected());
        settingsBean.calcRotaryStrength.setChecked(calcRotaryStrength.isSelected());
        settingsBean.spinFlipExcitations.setChecked(spinFlipExcitations.isSelected());
        settingsBean.useALDA.setChecked(useALDA.isSelected());
        settingsBean.calcOrbitals.setChecked(calcOrbitals.isSelected());
    }

    /**
     * Creates every component up front, then configures and nests them tab by tab: General,
     * Details, Excitations and Extra Keywords. Each control takes its starting value from the
     * matching bean setting, and the two dependency handlers run once at the end.
     */
    private void initComponents() {

        allTabs = new JTabbedPane();
        generalTab = new JPanel();
        generalPanel = new JPanel();
        procedurePanel = new JPanel();
        runADFOnLabel = new JLabel();
        samples = new JComboBox<>();
        calculationPanel = new JPanel();
        calcTypes = new JComboBox<>();
        optionsPanel = new JPanel();
        optionsLayout = new CardLayout();
        noneOptionsPanel = new JPanel();
        noneOptionsLabel = new JLabel();
        thermoPanel = new JPanel();
        thermoSubPanel = new JPanel();
        thermoSubPanel1 = new JPanel();
        pressureLabel = new JLabel();
        pressure = new JTextField();
        thermoSubPanel2 = new JPanel();
        temperatureFromLabel = new JLabel();
        temperatureFrom = new JTextField();
        thermoSubPanel3 = new JPanel();
        temperatureStepsLabel = new JLabel();
        temperatureSteps = new JTextField();
        thermoSubPanel4 = new JPanel();
        temperatureToLabel = new JLabel();
        temperatureTo = new JTextField();
        analyticalFreq = new JCheckBox();
        modelPanel = new JPanel();
        methodPanel = new JPanel();
        methodSubPanel1 = new JPanel();
        methodSubPanel2 = new JPanel();
        xcPotentialLabel = new JLabel();
        xcPotentials = new JComboBox<>();
        xcEnergyLabel = new JLabel();
        xcEnergies = new JComboBox<>();
        modelOptionsPanel = new JPanel();
        modelOptionsSubPanel1 = new JPanel();
        modelOptionsSubPanel2 = new JPanel();
        modelOptionsSubPanel3 = new JPanel();
        basisSetLabel = new JLabel();
        basisSets = new JComboBox<>();
        coreTypeLabel = new JLabel();
        coreTypes = new JComboBox<>();
        spinLabel = new JLabel();
        spinPolarization = new JTextField();
        unrestricted = new JCheckBox();
        simulateSolvent = new JCheckBox();
        solventPanel = new JPanel();
        solventOptionsPanel = new JPanel();
        epsilonPanel = new JPanel();
        epsilonLabel = new JLabel();
        epsilon = new JTextField();
        radiusPanel = new JPanel();
        radiusLabel = new JLabel();
        radius = new JTextField();
        detailsTab = new JPanel();
        detailsPanel = new JPanel();
        integrationPanel = new JPanel();
        beckeGridPanel = new JPanel();
        beckeGridLabel = new JLabel();
        beckeGridCombo = new JComboBox<>();
        relatOptionsPanel = new JPanel();
        relativityPanel = new JPanel();
        relativityLabel = new JLabel();
        relativity = new JComboBox<>();
        formalismPanel = new JPanel();
        formalismLabel = new JLabel();
        formalism = new JComboBox<>();
        spinDetailsPanel = new JPanel();
        unrestrictedPanel = new JPanel();
        unrestrictedLabel = new JLabel();
        unrestrictedOptions = new JComboBox<>();
        spinSpinPanel = new JPanel();
        spinSpinLabel = new JLabel();
        spinSpinPolarizationAxis = new JComboBox<>();
        convergencePanel = new JPanel();
        maxCyclesLabel = new JLabel();
        maxSCFCycles = new JTextField();
        finalConvLabel = new JLabel();
        finalSCFConvergence = new JTextField();
        minConvLabel = new JLabel();
        minSCFConvergence = new JTextField();
        useFinalConv = new JCheckBox();
        optimizationPanel = new JPanel();
        geomIterationsLabel = new JLabel();
        geometryIterations = new JTextField();
        hessianSchemeLabel = new JLabel();
        hessianUpdateScheme = new JComboBox<>();
        energyConvLabel = new JLabel();
        energyConvergence = new JTextField();
        gradientConvLabel = new JLabel();
        gradientConvergence = new JTextField();
        createInputFileOnly = new JCheckBox();
        calcOrbitals = new JCheckBox();
        excitationsTab = new JPanel();
        excitationsPanel = new JPanel();
        excitationsSubPanel = new JPanel();
        excSubSubPanel1 = new JPanel();
        excTypeLabel = new JLabel();
        typeOfExcitations = new JComboBox<>();
        diagMethodLabel = new JLabel();
        diagonalizationMethod = new JComboBox<>();
        excNumberLabel = new JLabel();
        numberOfExcitations = new JTextField();
        excSubSubPanel2 = new JPanel();
        velocityRepresentation = new JCheckBox();
        calcRotaryStrength = new JCheckBox();
        spinFlipExcitations = new JCheckBox();
        useALDA = new JCheckBox();
        extraKeywordsPanel = new JPanel();
        keywordsScrollPane = new JScrollPane();
        extraKeywords = new JTextArea();

        // Closing the window disposes it without running onOK, so nothing is written back to the
        // bean or the file on that path.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        generalTab.setLayout(new BorderLayout());

        generalPanel.setLayout(new BoxLayout(generalPanel, BoxLayout.PAGE_AXIS));

        procedurePanel.setBorder(BorderFactory.createTitledBorder("Procedure Argument"));
        procedurePanel.setLayout(new BoxLayout(procedurePanel, BoxLayout.LINE_AXIS));

        runADFOnLabel.setText("Run ADF on:");
        runADFOnLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 10));
        procedurePanel.add(runADFOnLabel);

        // A single fixed entry. Its selection is never read back into the bean.
        samples.setModel(new DefaultComboBoxModel<>(new String[]{ "Sample 1" }));
        procedurePanel.add(samples);

        generalPanel.add(procedurePanel);

        calculationPanel.setBorder(BorderFactory.createTitledBorder("Calculation Type"));
        calculationPanel.setLayout(new BorderLayout());

        // The selection is seeded before the listener is attached, so it does not trigger
        // calcTypeActionPerformed here. That method runs once at the end of initComponents, after
        // both cards and the geometry fields exist. JComboBox.setSelectedIndex throws
        // IllegalArgumentException for an index below -1 or at or past the item count, so the
        // bean's selected index must fit its own option list; the same holds for every combo
        // seeded below.
        calcTypes.setModel(new DefaultComboBoxModel<>(settingsBean.calcTypes.getOptions()));
        calcTypes.setSelectedIndex(settingsBean.calcTypes.getSelectedIndex());
        calcTypes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                calcTypeActionPerformed();
            }
        });
        calculationPanel.add(calcTypes, BorderLayout.PAGE_START);

        optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
        // A CardLayout shows the first card added, here the None card, until
        // calcTypeActionPerformed picks one.
        optionsPanel.setLayout(optionsLayout);

        noneOptionsPanel.setLayout(new BorderLayout());

        noneOptionsLabel.setText("None");
        noneOptionsLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 1));
        noneOptionsPanel.add(noneOptionsLabel, BorderLayout.CENTER);

        optionsPanel.add(noneOptionsPanel, NONE_OPTIONS_HANDLE);

        thermoPanel.setLayout(new BorderLayout());

        // GridLayout fills cells row by row in add order. Pressure and temperature-from sit on the
        // top row; steps and temperature-to sit below.
        thermoSubPanel.setLayout(new GridLayout(2, 2, 5, 5));

        thermoSubPanel1.setLayout(new BorderLayout());

        pressureLabel.setText("Pressure");
        thermoSubPanel1.add(pressureLabel, BorderLayout.PAGE_START);

        pressure.setText(settingsBean.pressure.getValue());
        thermoSubPanel1.add(pressure, BorderLayout.CENTER);

        thermoSubPanel.add(thermoSubPanel1);

        thermoSubPanel2.setLayout(new BorderLayout());

        temperatureFromLabel.setText("Temperature From:");
        thermoSubPanel2.add(temperatureFromLabel, BorderLayout.PAGE_START);

        temperatureFrom.setText(settingsBean.temperatureFrom.getValue());
        thermoSubPanel2.add(temperatureFrom, BorderLayout.CENTER);

        thermoSubPanel.add(thermoSubPanel2);

        thermoSubPanel3.setLayout(new BorderLayout());

        temperatureStepsLabel.setText("Temperature Steps:");
        thermoSubPanel3.add(temperatureStepsLabel, BorderLayout.PAGE_START);

        temperatureSteps.setText(settingsBean.temperatureSteps.getValue());
        thermoSubPanel3.add(temperatureSteps, BorderLayout.CENTER);

        thermoSubPanel.add(thermoSubPanel3);

        thermoSubPanel4.setLayout(new BorderLayout());

        temperatureToLabel.setText("Temperature To:");
        thermoSubPanel4.add(temperatureToLabel, BorderLayout.PAGE_START);

        temperatureTo.setText(settingsBean.temperatureTo.getValue());
        thermoSubPanel4.add(temperatureTo, BorderLayout.CENTER);

        thermoSubPanel.add(thermoSubPanel4);

        thermoPanel.add(thermoSubPanel, BorderLayout.CENTER);

        analyticalFreq.setText("Analytical Frequencies");
        analyticalFreq.setSelected(settingsBean.analyticalFrequencies.isChecked());
        thermoPanel.add(analyticalFreq, BorderLayout.PAGE_END);

        optionsPanel.add(thermoPanel, THERMODYNAMICS_OPTIONS_HANDLE);

        calculationPanel.add(optionsPanel, BorderLayout.CENTER);

        generalPanel.add(calculationPanel);

        modelPanel.setBorder(BorderFactory.createTitledBorder("Model"));
        modelPanel.setLayout(new BoxLayout(modelPanel, BoxLayout.PAGE_AXIS));

        methodPanel.setBorder(BorderFactory.createTitledBorder("Method"));
        // Two rows, one column, 5 px vertical gap. The potential combo sits above the energy
        // combo.
        methodPanel.setLayout(new GridLayout(2, 1, 0, 5));

        methodSubPanel1.setLayout(new BorderLayout());

        xcPotentialLabel.setText("XC potential in SCF:");
        methodSubPanel1.add(xcPotentialLabel, BorderLayout.PAGE_START);

        xcPotentials.setModel(new DefaultComboBoxModel<>(settingsBean.xcPotentials.getOptions()));
        xcPotentials.setSelectedIndex(settingsBean.xcPotentials.getSelectedIndex());
        methodSubPanel1.add(xcPotentials, BorderLayout.CENTER);

        methodPanel.add(methodSubPanel1);

        methodSubPanel2.setLayout(new BorderLayout());

        xcEnergyLabel.setText("XC energy after SCF:");
        methodSubPanel2.add(xcEnergyLabel, BorderLayout.PAGE_START);

        xcEnergies.setModel(new DefaultComboBoxModel<>(settingsBean.xcEnergies.getOptions()));
        xcEnergies.setSelectedIndex(settingsBean.xcEnergies.getSelectedIndex());
        methodSubPanel2.add(xcEnergies, BorderLayout.CENTER);

        methodPanel.add(methodSubPanel2);

        modelPanel.add(methodPanel);

        // Four cells in add order: basis set and core type on the top row, spin polarization and
        // the Unrestricted check box on the bottom row.
        modelOptionsPanel.setLayout(new GridLayout(2, 2, 5, 5));
        modelOptionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        modelOptionsSubPanel1.setLayout(new BorderLayout());

        basisSetLabel.setText("Basis Set:");
        modelOptionsSubPanel1.add(basisSetLabel, BorderLayout.PAGE_START);

        basisSets.setModel(new DefaultComboBoxModel<>(settingsBean.basisSets.getOptions()));
        basisSets.setSelectedIndex(settingsBean.basisSets.getSelectedIndex());
        modelOptionsSubPanel1.add(basisSets, BorderLayout.CENTER);

        modelOptionsPanel.add(modelOptionsSubPanel1);

        modelOptionsSubPanel2.setLayout(new BorderLayout());

        coreTypeLabel.setText("Core Type:");
        modelOptionsSubPanel2.add(coreTypeLabel, BorderLayout.PAGE_START);

        coreTypes.setModel(new DefaultComboBoxModel<>(settingsBean.coreTypes.getOptions()));
        coreTypes.setSelectedIndex(settingsBean.coreTypes.getSelectedIndex());
        modelOptionsSubPanel2.add(coreTypes, BorderLayout.CENTER);

        modelOptionsPanel.add(modelOptionsSubPanel2);

        modelOptionsSubPanel3.setLayout(new BorderLayout());

        spinLabel.setText("Spin Polarization:");
        modelOptionsSubPanel3.add(spinLabel, BorderLayout.PAGE_START);

        spinPolarization.setText(settingsBean.spinPolarization.getValue());
        modelOptionsSubPanel3.add(spinPolarization, BorderLayout.CENTER);

        modelOptionsPanel.add(modelOptionsSubPanel3);

        unrestricted.setText("Unrestricted");
        unrestricted.setSelected(settingsBean.unrestricted.isChecked());

        modelOptionsPanel.add(unrestricted);

        modelPanel.add(modelOptionsPanel);

        simulateSolvent.setText("Simulate solvent");
        // The listener is attached before setSelected, but setting a check box's state in code
        // fires no ActionEvent. The initial enabled state of epsilon and radius therefore comes
        // from the explicit call at the end of initComponents.
        simulateSolvent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                simulateSolventActionPerformed();
            }
        });
        simulateSolvent.setSelected(settingsBean.simulateSolvent.isChecked());

        solventPanel.setLayout(new BorderLayout());
        // The same simulateSolvent check box is passed to the border and also added as the panel's
        // top component.
        solventPanel.setBorder(new SelectableBorder(simulateSolvent));

        solventOptionsPanel.setLayout(new GridLayout(1, 2, 5, 0));

        epsilonPanel.setLayout(new BorderLayout());

        epsilonLabel.setText("Epsilon:");
        epsilonPanel.add(epsilonLabel, BorderLayout.PAGE_START);

        epsilon.setText(settingsBean.solventEpsilon.getValue());
        epsilonPanel.add(epsilon, BorderLayout.CENTER);

        solventOptionsPanel.add(epsilonPanel);

        radiusPanel.setLayout(new BorderLayout());

        radiusLabel.setText("Radius:");
        radiusPanel.add(radiusLabel, BorderLayout.PAGE_START);

        radius.setText(settingsBean.solventRadius.getValue());
        radiusPanel.add(radius, BorderLayout.CENTER);

        solventOptionsPanel.add(radiusPanel);

        solventPanel.add(simulateSolvent, BorderLayout.PAGE_START);
        solventPanel.add(solventOptionsPanel, BorderLayout.CENTER);

        modelPanel.add(solventPanel);

        generalPanel.add(modelPanel);

        generalTab.add(generalPanel, BorderLayout.PAGE_START);

        allTabs.addTab("General", generalTab);

        detailsTab.setLayout(new BorderLayout());

        detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.PAGE_AXIS));

        integrationPanel.setBorder(BorderFactory.createTitledBorder("Integration"));
        integrationPanel.setLayout(new GridLayout(1, 2, 5, 0));
        // BoxLayout places each child by its alignmentX. Every child of detailsPanel gets
        // LEFT_ALIGNMENT so they line up on one left edge instead of shifting against each other.
        integrationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        beckeGridPanel.setLayout(new BorderLayout());

        beckeGridLabel.setText("Becke Grid:");
        beckeGridPanel.add(beckeGridLabel, BorderLayout.PAGE_START);

        beckeGridCombo.setModel(new DefaultComboBoxModel<>(settingsBean.beckeGrid.getOptions()));
        beckeGridCombo.setSelectedIndex(settingsBean.beckeGrid.getSelectedIndex());
        beckeGridPanel.add(beckeGridCombo, BorderLayout.CENTER);

        integrationPanel.add(beckeGridPanel);
        // The empty panel takes the second cell of the 1 x 2 grid, so the Becke combo gets half
        // the row width, matching the two-column rows below.
        integrationPanel.add(new JPanel());

        detailsPanel.add(integrationPanel);

        relatOptionsPanel.setBorder(BorderFactory.createTitledBorder("Relativity"));
        relatOptionsPanel.setLayout(new GridLayout(1, 2, 5, 0));
        relatOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        relativityPanel.setLayout(new BorderLayout());

        relativityLabel.setText("Relativity:");
        relativityPanel.add(relativityLabel, BorderLayout.PAGE_START);

        relativity.setModel(new DefaultComboBoxModel<>(settingsBean.relativities.getOptions()));
        relativity.setSelectedIndex(settingsBean.relativities.getSelectedIndex());
        relativityPanel.add(relativity, BorderLayout.CENTER);

        relatOptionsPanel.add(relativityPanel);

        formalismPanel.setLayout(new BorderLayout());

        formalismLabel.setText("Formalism:");
        formalismPanel.add(formalismLabel, BorderLayout.PAGE_START);

        formalism.setModel(new DefaultComboBoxModel<>(settingsBean.formalisms.getOptions()));
        formalism.setSelectedIndex(settingsBean.formalisms.getSelectedIndex());
        formalismPanel.add(formalism, BorderLayout.CENTER);

        relatOptionsPanel.add(formalismPanel);

        detailsPanel.add(relatOptionsPanel);

        spinDetailsPanel.setBorder(BorderFactory.createTitledBorder("Spin-Orbit details"));
        spinDetailsPanel.setLayout(new GridLayout(1, 2, 5, 0));
        spinDetailsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        unrestrictedPanel.setLayout(new BorderLayout());

        unrestrictedLabel.setText("Unrestricted Options:");
        unrestrictedPanel.add(unrestrictedLabel, BorderLayout.PAGE_START);

        unrestrictedOptions.setModel(new DefaultComboBoxModel<>(settingsBean.unrestrictedOptions.getOptions()));
        unrestrictedOptions.setSelectedIndex(settingsBean.unrestrictedOptions.getSelectedIndex());
        unrestrictedPanel.add(unrestrictedOptions, BorderLayout.CENTER);

        spinDetailsPanel.add(unrestrictedPanel);

        spinSpinPanel.setLayout(new BorderLayout());

        spinSpinLabel.setText("Spin-spin polarization axis:");
        spinSpinPanel.add(spinSpinLabel, BorderLayout.PAGE_START);

        spinSpinPolarizationAxis.setModel(new DefaultComboBoxModel<>(settingsBean.spinSpinPolarizationAxes.getOptions()));
        spinSpinPolarizationAxis.setSelectedIndex(settingsBean.spinSpinPolarizationAxes.getSelectedIndex());
        spinSpinPanel.add(spinSpinPolarizationAxis, BorderLayout.CENTER);

        spinDetailsPanel.add(spinSpinPanel);

        detailsPanel.add(spinDetailsPanel);

        convergencePanel.setBorder(BorderFactory.createTitledBorder("SCF convergence criteria:"));
        // Under SpringLayout, makeCompactGrid places the children row by row in add order. Labels
        // and fields are therefore added in alternating pairs.
        convergencePanel.setLayout(new SpringLayout());
        convergencePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        maxCyclesLabel.setText("Maximum number of SCF cycles:");
        convergencePanel.add(maxCyclesLabel);

        maxSCFCycles.setText(settingsBean.maxSCFCycles.getValue());
        maxSCFCycles.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 20));
        convergencePanel.add(maxSCFCycles);

        finalConvLabel.setText("Final SCF convergence [F,P]:");
        convergencePanel.add(finalConvLabel);

        finalSCFConvergence.setText(settingsBean.finalSCFConvergence.getValue());
        finalSCFConvergence.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 20));
        convergencePanel.add(finalSCFConvergence);

        minConvLabel.setText("Minimum SCF convergence [F,P]:");
        convergencePanel.add(minConvLabel);

        minSCFConvergence.setText(settingsBean.minSCFConvergence.getValue());
        minSCFConvergence.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 20));
        convergencePanel.add(minSCFConvergence);

        useFinalConv.setText("Always use final convergence criterium");
        useFinalConv.setSelected(settingsBean.useFinalConv.isChecked());
        convergencePanel.add(useFinalConv);
        // The filler brings the child count to 8, filling the 4 x 2 grid given to makeCompactGrid.
        // The check box sits in the first column of the last row, and the filler takes the second.
        convergencePanel.add(new JLabel("  ")); // dummy filler component

        /** Compact grid layout for the form components */
        SpringUtilities.makeCompactGrid(convergencePanel,
                4, 2, // rows, cols
                5, 5,
                10, 5);

        detailsPanel.add(convergencePanel);

        optimizationPanel.setBorder(BorderFactory.createTitledBorder("Geometry Optimization"));
        // Four label-and-control pairs give exactly the 8 children for this 4 x 2 grid, so no
        // filler is needed. calcTypeActionPerformed toggles the enabled state of the four
        // controls.
        optimizationPanel.setLayout(new SpringLayout());
        optimizationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        geomIterationsLabel.setText("Number of geometry iterations:");
        optimizationPanel.add(geomIterationsLabel);

        geometryIterations.setText(settingsBean.geometryIterations.getValue());
        geometryIterations.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 20));
        optimizationPanel.add(geometryIterations);

        hessianSchemeLabel.setText("Hessian update scheme:");
        optimizationPanel.add(hessianSchemeLabel);

        hessianUpdateScheme.setModel(new DefaultComboBoxModel<>(settingsBean.hessianUpdateSchemes.getOptions()));
        hessianUpdateScheme.setSelectedIndex(settingsBean.hessianUpdateSchemes.getSelectedIndex());
        // Combos are capped at 22 px high, while text fields are capped at 20 px.
        hessianUpdateScheme.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 22));
        optimizationPanel.add(hessianUpdateScheme);

        energyConvLabel.setText("Energy convergence:");
        optimizationPanel.add(energyConvLabel);

        energyConvergence.setText(settingsBean.energyConvergence.getValue());
        energyConvergence.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 20));
        optimizationPanel.add(energyConvergence);

        gradientConvLabel.setText("Gradient convergence:");
        optimizationPanel.add(gradientConvLabel);

        gradientConvergence.setText(settingsBean.gradientConvergence.getValue());
        gradientConvergence.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 20));
        optimizationPanel.add(gradientConvergence);

        /** Compact grid layout for the form components */
        SpringUtilities.makeCompactGrid(optimizationPanel,
                4, 2, // rows, cols
                5, 5,
                60, 5);

        detailsPanel.add(optimizationPanel);

        createInputFileOnly.setText("Create input file only");
        createInputFileOnly.setSelected(settingsBean.inputOnly.isChecked());
        // Added straight to the BoxLayout panel rather than to a grid, so this check box and
        // calcOrbitals need the same LEFT_ALIGNMENT as the titled panels above.
        createInputFileOnly.setAlignmentX(Component.LEFT_ALIGNMENT);

        detailsPanel.add(createInputFileOnly);

        calcOrbitals.setText("Calculate orbitals");
        calcOrbitals.setSelected(settingsBean.calcOrbitals.isChecked());
        calcOrbitals.setAlignmentX(Component.LEFT_ALIGNMENT);

        detailsPanel.add(calcOrbitals);

        detailsTab.add(detailsPanel, BorderLayout.PAGE_START);

        allTabs.addTab("Details", detailsTab);

        excitationsTab.setLayout(new BorderLayout());

        excitationsPanel.setLayout(new BoxLayout(excitationsPanel, BoxLayout.PAGE_AXIS));

        excitationsSubPanel.setBorder(BorderFactory.createTitledBorder("Excitations"));
        excitationsSubPanel.setLayout(new BoxLayout(excitationsSubPanel, BoxLayout.PAGE_AXIS));

        // Three label-and-control pairs fill the 3 x 2 grid passed to makeCompactGrid.
        excSubSubPanel1.setLayout(new SpringLayout());
        excSubSubPanel1.setAlignmentX(Component.LEFT_ALIGNMENT);

        excTypeLabel.setText("Type of excitations:");
        excSubSubPanel1.add(excTypeLabel);

        typeOfExcitations.setModel(new DefaultComboBoxModel<>(settingsBean.typesOfExcitation.getOptions()));
        typeOfExcitations.setSelectedIndex(settingsBean.typesOfExcitation.getSelectedIndex());
        typeOfExcitations.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 22));
        excSubSubPanel1.add(typeOfExcitations);

        diagMethodLabel.setText("Diagonalization method:");
        excSubSubPanel1.add(diagMethodLabel);

        diagonalizationMethod.setModel(new DefaultComboBoxModel<>(settingsBean.diagonalizationMethods.getOptions()));
        diagonalizationMethod.setSelectedIndex(settingsBean.diagonalizationMethods.getSelectedIndex());
        diagonalizationMethod.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 22));
        excSubSubPanel1.add(diagonalizationMethod);

        excNumberLabel.setText("Number of excitations:");
        excSubSubPanel1.add(excNumberLabel);

        numberOfExcitations.setText(settingsBean.numberOfExcitations.getValue());
        numberOfExcitations.setMaximumSize(new Dimension(MAX_FIELD_WIDTH, 20));
        excSubSubPanel1.add(numberOfExcitations);

        /** Compact grid layout for the form components */
        SpringUtilities.makeCompactGrid(excSubSubPanel1,
                3, 2, // rows, cols
                5, 5,
                25, 5);

        excitationsSubPanel.add(excSubSubPanel1);
        // A fixed 15 px vertical gap between the two grids in the Excitations box.
        excitationsSubPanel.add(Box.createVerticalStrut(15));

        // Four check boxes fill a 2 x 2 grid in add order: velocity and rotary strength on the
        // first row, spin-flip and ALDA on the second.
        excSubSubPanel2.setLayout(new SpringLayout());
        excSubSubPanel2.setAlignmentX(Component.LEFT_ALIGNMENT);

        velocityRepresentation.setText("Velocity representation");
        velocityRepresentation.setSelected(settingsBean.velocityRepresentation.isChecked());
        excSubSubPanel2.add(velocityRepresentation);

        calcRotaryStrength.setText("Calculate rotary strength");
        calcRotaryStrength.setSelected(settingsBean.calcRotaryStrength.isChecked());
        excSubSubPanel2.add(calcRotaryStrength);

        spinFlipExcitations.setText("Spin-Flip excitations");
        spinFlipExcitations.setSelected(settingsBean.spinFlipExcitations.isChecked());
        excSubSubPanel2.add(spinFlipExcitations);

        useALDA.setText("Use ALDA");
        useALDA.setSelected(settingsBean.useALDA.isChecked());
        excSubSubPanel2.add(useALDA);

        /** Compact grid layout for the form components */
        SpringUtilities.makeCompactGrid(excSubSubPanel2,
                2, 2, // rows, cols
                5, 5,
                5, 5);

        excitationsSubPanel.add(excSubSubPanel2);

        excitationsPanel.add(excitationsSubPanel);

        excitationsTab.add(excitationsPanel, BorderLayout.PAGE_START);

        allTabs.addTab("Excitations", excitationsTab);

        extraKeywordsPanel.setLayout(new BorderLayout());

        // Twenty columns and five rows set the text area's preferred size, which the scroll pane
        // passes on when pack sizes the dialog.
        extraKeywords.setColumns(20);
        extraKeywords.setRows(5);

        /**
         * add extra keywords entries
         */
        String keywords = "";
        // Every keyword is followed by "\n", so the list "A", "B" becomes "A\nB\n".
        // validateAndUpdateBean splits that text back into the same two entries; any blank entries
        // are dropped on the way back.
        for (int i = 0; i < settingsBean.extraKeywords.size(); i++) {
            keywords = keywords + settingsBean.extraKeywords.get(i) + "\n";
        }

        extraKeywords.setText(keywords);

        keywordsScrollPane.setViewportView(extraKeywords);

        extraKeywordsPanel.add(keywordsScrollPane, BorderLayout.CENTER);

        allTabs.addTab("Extra Keywords", extraKeywordsPanel);

        // The tabs fill the center of the content pane; pack later sizes the dialog around them.
        getContentPane().add(allTabs, BorderLayout.CENTER);

        // Neither listener ran while the controls were seeded. Both are applied once here, after
        // every control they touch exists, so the visible card and the enabled states match the
        // loaded settings.
        calcTypeActionPerformed();
        simulateSolventActionPerformed();
    }


    /**
     * Standalone entry point that builds and shows the dialog on the event dispatch thread for a
     * fixed sample settings file.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // If the Windows look and feel cannot be loaded, the exception is ignored and
                    // the default look and feel stays in effect.
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException |
                        IllegalAccessException e) {
                }

                // A relative path, resolved against the JVM's working directory.
                File settingsFile = new File("data/ProcedureLibrary/Procedures/UV_ADF_SAOP_TZP/UV_SAOP_TZP.set");
                if (settingsFile.exists()) {
                    ADFSettingsDialog dialog = new ADFSettingsDialog(settingsFile);
                    // Closing the window ends the JVM, so the program does not keep running after
                    // the dialog is closed.
                    dialog.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            System.exit(0);
                        }
                    });
                    // The dialog is modal, so this call blocks inside the Runnable until the
                    // dialog is closed.
                    dialog.setVisible(true);
                } else {
                    // Thrown inside the Runnable, so it surfaces on the event dispatch thread, not
                    // in the caller of main.
                    throw new CACheException(settingsFile + " does not exist.");
                }
            }
        });
    }

    /**
     * Returns the pane built by initComponents. It is null if called before initComponents has
     * run.
     */
    protected JTabbedPane createTabs() {
        return allTabs;
    }

    /**
     * Decides from the selected item's code, compared case-sensitively. "SP" shows the None card
     * with the geometry controls disabled. "Freq" shows the thermodynamics card with them
     * disabled. Any other code shows the None card with them enabled.
     */
    private void calcTypeActionPerformed() {
        String calcTypeCode = ((SettingsItem) calcTypes.getSelectedItem()).getCode();

        if (calcTypeCode.equals("Freq")) {
            optionsLayout.show(optionsPanel, THERMODYNAMICS_OPTIONS_HANDLE);
        } else {
            optionsLayout.show(optionsPanel, NONE_OPTIONS_HANDLE);
        }

        boolean geomOptActive = !calcTypeCode.equals("Freq") && !calcTypeCode.equals("SP");

        // Disabling leaves the text in place, and validateAndUpdateBean still parses these fields
        // and passes them to the bean.
        geometryIterations.setEnabled(geomOptActive);
        hessianUpdateScheme.setEnabled(geomOptActive);
        energyConvergence.setEnabled(geomOptActive);
        gradientConvergence.setEnabled(geomOptActive);
    }

    /**
     * Epsilon and radius follow the check box. This runs from its action listener and once at the
     * end of initComponents; the text in disabled fields is still validated on OK.
     */
    private void simulateSolventActionPerformed() {
        epsilon.setEnabled(simulateSolvent.isSelected());
        radius.setEnabled(simulateSolvent.isSelected());
    }

}
