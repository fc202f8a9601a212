/*
 * Builds a modal, three-tab editor for a dynamics settings file. The constructor loads the file
 * into a DynamicsSettingsBean and installs an OK action that runs the registered validators,
 * writes the bean and closes the dialog. createTabs assembles the General, Details and Output
 * tabs, and each seeds its controls from the bean's getters and registers every spinner with
 * addValidator. Two checkbox fields are the only state shared between tabs. The force-field combo
 * on the General tab drives them, and the Details tab creates them, so the General tab's listener
 * depends on both tabs being built before the user changes the force field.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

public class DynamicsSettingsDialog extends SettingsDialog {

	private static final long serialVersionUID = -5237630614263780513L;
	
	private DynamicsSettingsBean settingsBean;
	private SettingsCheckBox torsion_stretch;
	private SettingsCheckBox bend_bend;
	
	public DynamicsSettingsDialog(File settingsFile) {
		
		// The final true argument asks the superclass for a modal dialog owned by the application
		// window.
		super(CACheApplication.getApplication(), ResourceManager.getResource("DYNAMICS_SETTINGS"), true);
				
		// A null file is rejected before any window setup. A file that fails to read instead shows
		// an error dialog and then ends the construction: there is nothing to edit.
		if (settingsFile == null) {
			throw new CACheException("Dynamics settings file was null.");
		} else {
			
			try {
				settingsBean = new DynamicsSettingsBean(settingsFile);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// The same localized message is shown to the user and carried by the thrown
				// exception, so the caller and the user see the same text.
				String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
				JOptionPane.showMessageDialog(CACheApplication.getApplication(), message, 
						ResourceManager.getResource("DYNAMICS_SETTINGS"), JOptionPane.ERROR_MESSAGE);
				throw new CACheException(message);
			}
			
		}
		
		// The window has a fixed 450 by 550 size and cannot be resized, so the tab layouts below
		// must fit inside it.
		setSize(450,550);
		setResizable(false);
		setModal(true);
		
		// If checkValidators returns false, the handler returns at once: nothing is written and
		// the dialog stays open. Only after every validator passes is the bean written and the
		// window disposed.
		onOK = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				
				if (!checkValidators()) return;
				settingsBean.write();
				DynamicsSettingsDialog.this.dispose();
			}
			
		};
		
		
		// Called last, once settingsBean and onOK are both set; each tab builder below reads
		// settingsBean.
		initDialog();
		
	}
	
	/**
	 * A manual launcher that opens the dialog on one fixed settings file, or throws if that file
	 * does not exist.
	 */
	public static void main(String[] args) {
		
		File settingsFile = new File("/Users/sampleuser/Settings/MD-MM3_Std.set");
		
		if (settingsFile.exists()) {
			
			JDialog dialog = new DynamicsSettingsDialog(settingsFile);
			dialog.setVisible(true);
			
		} else {
			
			throw new CACheException(settingsFile + " does not exist."); 
			
		}
		
	}
	
	/**
	 * The General tab is built before the Details tab. Its force-field listener reads
	 * torsion_stretch and bend_bend only when an item event fires, and by then createDetailsTab
	 * has assigned them.
	 */
	protected JTabbedPane createTabs() {
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
		tabs.addTab(ResourceManager.getResource("DETAILS"), createDetailsTab());
		tabs.addTab(ResourceManager.getResource("OUTPUT"), createOutputTab());
		
		return tabs;
	}
	
	private JPanel createGeneralTab() {
				
		Box arguments = Box.createHorizontalBox();
		arguments.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)
		));
		
		// This combo holds one fixed entry and is neither read from nor written to the bean.
		JComboBox samples = new JComboBox(new String[]{"Sample 1"});
		
		arguments.add(Box.createRigidArea(new Dimension(15, 0)));
		arguments.add(new JLabel(ResourceManager.getResource("RUN_DYNAMICS_ON")));
		arguments.add(Box.createRigidArea(new Dimension(5, 0)));
		arguments.add(samples);
		
		JLabel ff = new JLabel(ResourceManager.getResource("FORCE_FIELD"), JLabel.TRAILING);
		JLabel ps = new JLabel(ResourceManager.getResource("PARAMETER_SET"), JLabel.TRAILING);
		String[] f = new String[] {
				DynamicsSettingsBean.CACHE_MM2, 
				DynamicsSettingsBean.CACHE_MM2_AUGMENTED, 
				DynamicsSettingsBean.CACHE_MM3, 
				DynamicsSettingsBean.CACHE_MM3_AUGMENTED
		};
		
		// Offers the four force-field names, with the bean's current force field passed as the
		// initial selection.
		BetterComboBox forceField = new BetterComboBox(f, settingsBean.getForceField());
		
		// The parameter-set combo has a single entry and is not tied to the bean.
		JComboBox paramSet = new JComboBox(new String[] {ResourceManager.getResource("STANDARD")});
		
		JPanel calcType = new JPanel(new GridBagLayout());
		calcType.setBorder(new TitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
		// One constraints object is reused for every panel on this tab, so insets and fill set
		// here also apply to the later panels unless they are overwritten.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		calcType.add(ff, c);
		c.gridx = 0;
		c.gridy = 1;
		calcType.add(ps, c);
		c.gridx = 1;
		c.gridy = 0;
		calcType.add(forceField, c);
		c.gridx = 1;
		c.gridy = 1;
		calcType.add(paramSet, c);
		
		JLabel eq = new JLabel(ResourceManager.getResource("EQUILIBRATION_PERIOD"), JLabel.TRAILING);
		// Besides the bean's value and the label text, the spinner receives 0.0, 10.0 and 0.1.
		// Registering it with addValidator makes it part of the check that runs when OK is
		// pressed.
		SettingsSpinner eql_time = new SettingsSpinner(this, settingsBean.getEql_time(), 0.0d, 10.0d, 0.1d, eq.getText());
		addValidator(eql_time);
		
		JLabel temp = new JLabel(ResourceManager.getResource("SIMULATION_TEMPERATURE"), JLabel.TRAILING);
		SettingsSpinner finalT = new SettingsSpinner(this, settingsBean.getFinalT(), 0.000001d, 1000000d, 0.1d, temp.getText());
		addValidator(finalT);
		
		JLabel tlen = new JLabel(ResourceManager.getResource("SIMULATION_DURATION"), JLabel.TRAILING);
		SettingsSpinner sim_time = new SettingsSpinner(this, settingsBean.getSim_time(), 0.000001d, 1000000d, 0.1d, tlen.getText());
		addValidator(sim_time);
		
		JLabel tstep = new JLabel(ResourceManager.getResource("SIMULATION_TIMESTEP"), JLabel.TRAILING);
		// The timestep spinner gets the narrowest numbers on this tab: 0.00025, 0.002 and 0.001.
		SettingsSpinner time_step = new SettingsSpinner(this, settingsBean.getTime_step(), 0.00025d, 0.002, 0.001d, tstep.getText());
		addValidator(time_step);
		
		// Each row is a label in column 0, its spinner in column 1 and a unit label in column 2.
		JPanel simControls = new JPanel(new GridBagLayout());
		simControls.setBorder(new TitledBorder(ResourceManager.getResource("SIMULATION_CONTROLS")));
		c.gridx = 0;
		c.gridy = 0;
		simControls.add(eq, c);
		c.gridx = 1;
		c.gridy = 0;
		simControls.add(eql_time, c);
		c.gridx = 2;
		c.gridy = 0;
		simControls.add(new JLabel(" ps"), c);
		c.gridx = 0;
		c.gridy = 1;
		simControls.add(temp, c);
		c.gridx = 1;
		c.gridy = 1;
		simControls.add(finalT, c);
		c.gridx = 2;
		c.gridy = 1;
		simControls.add(new JLabel(" K"), c);
		c.gridx = 0;
		c.gridy = 2;
		simControls.add(tlen, c);
		c.gridx = 1;
		c.gridy = 2;
		simControls.add(sim_time, c);
		c.gridx = 2;
		c.gridy = 2;
		simControls.add(new JLabel(" ps"), c);
		c.gridx = 0;
		c.gridy = 3;
		simControls.add(tstep, c);
		c.gridx = 1;
		c.gridy = 3;
		simControls.add(time_step, c);
		c.gridx = 2;
		c.gridy = 3;
		simControls.add(new JLabel(" ps"), c);
		
		JPanel generalTab = new JPanel(new GridBagLayout());
		
		// These changes persist on the shared constraints and add to the HORIZONTAL fill set
		// earlier, so each of the three sections stretches across the tab's width.
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		generalTab.add(arguments, c);
		c.gridx = 0;
		c.gridy = 1;
		generalTab.add(calcType, c);
		c.gridx = 0;
		c.gridy = 2;
		generalTab.add(simControls, c);
				
		
		// Ties the two MM3-only energy terms to the force field. For example, choosing CACHE_MM3
		// or CACHE_MM3_AUGMENTED checks and enables both boxes, while choosing CACHE_MM2 unchecks
		// and disables them.
		forceField.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				
				String ff = (String)e.getItem();
				boolean test = (ff.equals(DynamicsSettingsBean.CACHE_MM3) || 
								ff.equals(DynamicsSettingsBean.CACHE_MM3_AUGMENTED));
				torsion_stretch.setSelected(test);
				bend_bend.setSelected(test);
				torsion_stretch.setEnabled(test);
				bend_bend.setEnabled(test);
			}
			
		});
		
		return generalTab;
		
	}
	
	private JPanel createDetailsTab() {
		
		SettingsCheckBox bond_stretch = new SettingsCheckBox("BOND_STRETCH",  settingsBean.getBond_stretch());
		SettingsCheckBox bond_angle = new SettingsCheckBox("BOND_ANGLE", settingsBean.getBond_angle());
		SettingsCheckBox dihedral_angle = new SettingsCheckBox("DIHEDRAL_ANGLE", settingsBean.getDihedral_angle());
		SettingsCheckBox improper_torsion = new SettingsCheckBox("IMPROPER_TORSION", settingsBean.getImproper_torsion());
		// These two boxes go into fields rather than locals because the General tab's force-field
		// listener must reach them.
		torsion_stretch = new SettingsCheckBox("TORSION_STRETCH", settingsBean.getTorsion_stretch());
		bend_bend = new SettingsCheckBox("BEND_BEND", settingsBean.getBend_bend());
		SettingsCheckBox van_der_Waals = new SettingsCheckBox("VAN_DER_WAALS", settingsBean.getVan_der_Waals());
		SettingsCheckBox hydrogen_bond = new SettingsCheckBox("HYDROGEN_BOND", settingsBean.getHydrogen_bond());
		SettingsCheckBox electrostatics = new SettingsCheckBox("ELECTROSTATICS", settingsBean.getElectrostatics());
		
		// Runs the same MM3 test as the General tab's listener, but against the bean's loaded
		// force field. For the two affected boxes, this replaces the checked state read from the
		// bean's getters.
		String ff = settingsBean.getForceField().toString();
		boolean test = (ff.equals(DynamicsSettingsBean.CACHE_MM3) || 
						ff.equals(DynamicsSettingsBean.CACHE_MM3_AUGMENTED));
		torsion_stretch.setSelected(test);
		bend_bend.setSelected(test);
		torsion_stretch.setEnabled(test);
		bend_bend.setEnabled(test);
		
		
		// The ButtonGroup added below makes these two choices mutually exclusive.
		BetterRadioButton bondDipoles = new BetterRadioButton("BOND_DIPOLES", settingsBean.getBondDipoles());
		BetterRadioButton pCharges = new BetterRadioButton("PARTIAL_CHARGES", settingsBean.getPCharges());
		
		ButtonGroup Elec_methodButtons = new ButtonGroup();
		Elec_methodButtons.add(bondDipoles);
		Elec_methodButtons.add(pCharges);
		
		Box Elec_method = Box.createVerticalBox();
		Elec_method.setBorder(BorderFactory.createEmptyBorder(2, 20, 0, 0));
		Elec_method.add(bondDipoles);
		Elec_method.add(pCharges);
		
		// The radio buttons start enabled only if electrostatics is checked. The listener below
		// then keeps them in step on every click, so unchecking electrostatics disables both
		// methods.
		test = electrostatics.isSelected();
		bondDipoles.setEnabled(test);
		pCharges.setEnabled(test);
		
		electrostatics.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				boolean test = electrostatics.isSelected();
				bondDipoles.setEnabled(test);
				pCharges.setEnabled(test);
				
			}
			
		});
		
		// Column 0 lists six terms in rows 0 to 5. Column 1 holds van der Waals and hydrogen bond
		// in rows 0 and 1, leaves row 2 empty, and puts electrostatics in row 3 with its method
		// box below it.
		JPanel energyTerms = new JPanel(new GridBagLayout());
		energyTerms.setBorder(new TitledBorder(ResourceManager.getResource("ENERGY_TERMS")));
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		energyTerms.add(bond_stretch, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridheight = 1;
		energyTerms.add(bond_angle, c);
		c.gridx = 0;
		c.gridy = 2;
		c.gridheight = 1;
		energyTerms.add(dihedral_angle, c);
		c.gridx = 0;
		c.gridy = 3;
		c.gridheight = 1;
		energyTerms.add(improper_torsion, c);
		c.gridx = 0;
		c.gridy = 4;
		c.gridheight = 1;
		energyTerms.add(torsion_stretch, c);
		c.gridx = 0;
		c.gridy = 5;
		c.gridheight = 1;
		energyTerms.add(bend_bend, c);
		c.gridx = 1;
		c.gridy = 0;
		c.gridheight = 1;
		energyTerms.add(van_der_Waals, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridheight = 1;
		energyTerms.add(hydrogen_bond, c);
		c.gridx = 1;
		c.gridy = 3;
		c.gridheight = 1;
		energyTerms.add(electrostatics, c);
		c.gridx = 1;
		c.gridy = 4;
		// The method box spans rows 4 and 5 so its two stacked radio buttons line up beside the
		// torsion-stretch and bend-bend boxes.
		c.gridheight = 2;

		energyTerms.add(Elec_method, c);
		// Reset so that the calculation-options cells below each take a single row.
		c.gridheight = 1;
		
		JLabel diel = new JLabel(ResourceManager.getResource("DIELECTRIC_MM"), JLabel.TRAILING);
		JLabel cut = new JLabel(ResourceManager.getResource("VDW_CUTOFF"), JLabel.TRAILING);
		JLabel upd = new JLabel(ResourceManager.getResource("VDW_UPDATE_RATE"), JLabel.TRAILING);
		JLabel units = new JLabel(ResourceManager.getResource("ENERGY_UNITS"), JLabel.TRAILING);
		
		SettingsSpinner Dielectric = new SettingsSpinner(this, settingsBean.getDielectric(), 0.0d, 1000000d, 0.1d, diel.getText());
		SettingsSpinner vdW_cutoff = new SettingsSpinner(this, settingsBean.getVdW_cutoff(), 0.000001d, 1000000000d, 0.1d, cut.getText());
		// Unlike the other spinners on this tab, the update spinner receives whole-number
		// arguments: 1, 100 and 1.
		SettingsSpinner vdW_update = new SettingsSpinner(this, settingsBean.getVdW_update(), 1, 100, 1, upd.getText());
		
		addValidator(Dielectric);
		addValidator(vdW_cutoff);
		addValidator(vdW_update);
		
		String[] energyUnitChoices = new String[] {
				DynamicsSettingsBean.KCAL_PER_MOLE,
				DynamicsSettingsBean.KJ_PER_MOLE,
				DynamicsSettingsBean.EV
		};
		// The combo's choices are the bean's three unit names. The bean's current value is
		// passed as the initial selection.
		BetterComboBox energyUnits = new BetterComboBox(energyUnitChoices, settingsBean.getEnergyUnits());
		
		SettingsCheckBox embed_Hydrogens = new SettingsCheckBox("EMBED_HYDROGENS", settingsBean.getEmbed_Hydrogens());
		SettingsCheckBox Same_initial_velocities = new SettingsCheckBox("SAME_INITIAL_VELOCITIES", 
				settingsBean.getSame_initial_velocities());
		
		JPanel calcOptions = new JPanel(new GridBagLayout());
		calcOptions.setBorder(new TitledBorder(ResourceManager.getResource("CALCULATION_OPTIONS")));
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		calcOptions.add(diel, c);
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		calcOptions.add(Dielectric, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		calcOptions.add(cut, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		calcOptions.add(vdW_cutoff, c);
		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 1;
		calcOptions.add(new JLabel(" \u00C5"), c);
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		calcOptions.add(upd, c);
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		calcOptions.add(vdW_update, c);
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		calcOptions.add(units, c);
		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 1;
		calcOptions.add(energyUnits, c);
		c.gridx = 0;
		c.gridy = 4;
		// The two checkboxes span both the label and the field columns, so they sit under the rows
		// above as full-width entries.
		c.gridwidth = 2;
		calcOptions.add(embed_Hydrogens, c);
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 2;
		calcOptions.add(Same_initial_velocities, c);
		// Reset so the later reuse of c for the tab itself does not span two columns.
		c.gridwidth = 1;
		
		JPanel detailsTab = new JPanel(new GridBagLayout());
		
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.gridx = 0;
		// Placement starts at row 1. GridBagLayout gives a row with no components no height, so
		// the empty row 0 takes no space.
		c.gridy = 1;
		detailsTab.add(energyTerms, c);
		c.gridx = 0;
		c.gridy = 2;
		detailsTab.add(calcOptions, c);
		
		return detailsTab;
		
	}
	
	private JPanel createOutputTab() {
		
		JPanel saveOutput = new JPanel(new GridBagLayout());
		saveOutput.setBorder(new TitledBorder(ResourceManager.getResource("SAVE_OUTPUT_FILES")));
		
		SettingsCheckBox MM_Details = new SettingsCheckBox("DYNAMICS_DETAILS", settingsBean.getMM_Details());
		SettingsCheckBox MM_Log = new SettingsCheckBox("DYNAMICS_LOG", settingsBean.getMM_Log());
		 
		GridBagConstraints a = new GridBagConstraints();
		// The 40-pixel right inset keeps the two side-by-side checkboxes apart.
		a.insets = new Insets(2, 2, 2, 40);
		a.gridx = 0; a.gridy = 0; saveOutput.add(MM_Details, a);
		a.gridx = 1; a.gridy = 0; saveOutput.add(MM_Log, a);
		
		JPanel logFile = new JPanel(new GridBagLayout());
		logFile.setBorder(new TitledBorder(ResourceManager.getResource("TRAJECTORY_FILE")));
		
		Box sampleRate = Box.createHorizontalBox();
		JLabel lblOutputFreq = new JLabel(ResourceManager.getResource("OUTPUT_FREQUENCY"));
		SettingsSpinner spnOutputFreq = new SettingsSpinner(this, settingsBean.getSample_rate(), 1, 1000, 1, lblOutputFreq.getText());
		addValidator(spnOutputFreq);
		sampleRate.add(lblOutputFreq);
		sampleRate.add(Box.createRigidArea(new Dimension(5, 0)));
		sampleRate.add(spnOutputFreq);
		sampleRate.add(Box.createRigidArea(new Dimension(5, 0)));
		sampleRate.add(new JLabel(ResourceManager.getResource("STEPS")));
		// The trailing 60-pixel rigid area leaves a fixed gap after the units label inside the
		// box.
		sampleRate.add(Box.createRigidArea(new Dimension(60, 0)));
		
		GridBagConstraints b = new GridBagConstraints();
		b.insets = new Insets(2, 2, 2, 2);
		// With weightx at 1, the extra horizontal space goes to the cell, and LINE_END pushes the
		// row box to the trailing edge of the panel. The constraints object b is reused for the
		// status window row.
		b.anchor = GridBagConstraints.LINE_END;
		b.weightx = 1.0d;
		b.gridx = 0;
		b.gridy = 0;
		logFile.add(sampleRate, b);
		
		JPanel statusWindow = new JPanel(new GridBagLayout());
		statusWindow.setBorder(new TitledBorder(ResourceManager.getResource("STATUS_WINDOW")));
		
		Box RefreshStatus = Box.createHorizontalBox();
		JLabel lblRefreshRate = new JLabel(ResourceManager.getResource("REFRESH_RATE"));
		// The upper number passed here is Short.MAX_VALUE, which is 32767.
		SettingsSpinner spnRefreshRate = new SettingsSpinner(this, settingsBean.getUpdate(), 1, Short.MAX_VALUE, 1, lblRefreshRate.getText());
		addValidator(spnRefreshRate);
		RefreshStatus.add(lblRefreshRate);
		RefreshStatus.add(Box.createRigidArea(new Dimension(5, 0)));
		RefreshStatus.add(spnRefreshRate);
		RefreshStatus.add(Box.createRigidArea(new Dimension(5, 0)));
		RefreshStatus.add(new JLabel(ResourceManager.getResource("STEPS")));
		RefreshStatus.add(Box.createRigidArea(new Dimension(60, 0)));
		
		b.gridx = 0;
		b.gridy = 0;
		statusWindow.add(RefreshStatus, b);
		
		JPanel detailsFile = new JPanel(new GridBagLayout());
		detailsFile.setBorder(new TitledBorder(ResourceManager.getResource("DETAILS_FILE")));
		
		SettingsCheckBox detail01 = new SettingsCheckBox("LIST_AUGMENTED_INTERACTIONS", settingsBean.getDetail01());
		SettingsCheckBox detail02 = new SettingsCheckBox("FORCE_FIELD_PARAMETERS", settingsBean.getDetail02());
		SettingsCheckBox detail04 = new SettingsCheckBox("STRAIN_ENERGY_PER_INTERACTION", settingsBean.getDetail04());
		SettingsCheckBox detail08 = new SettingsCheckBox("INTERNAL_COORDINATES", settingsBean.getDetail08());
		SettingsCheckBox detail16 = new SettingsCheckBox("ENERGY_BREAKDOWN", settingsBean.getDetail16());
		
		// The five detail options use a fresh constraints object: three go in column 0 and two in
		// column 1.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;
		detailsFile.add(detail01, c);
		c.gridx = 0;
		c.gridy = 1;
		detailsFile.add(detail02, c);
		c.gridx = 0;
		c.gridy = 2;
		detailsFile.add(detail04, c);
		c.gridx = 1;
		c.gridy = 0;
		detailsFile.add(detail08, c);
		c.gridx = 1;
		c.gridy = 1;
		detailsFile.add(detail16, c);
		
		JPanel outputTab = new JPanel(new GridBagLayout());
		// Horizontal fill with a weightx of 1 stretches each of the four sections to the full
		// width of the tab, stacked in rows 0 to 3.
		GridBagConstraints e = new GridBagConstraints();
		
		e.insets = new Insets(5, 5, 5, 5);
		e.fill = GridBagConstraints.HORIZONTAL;
		e.weightx = 1.0d;
		
		e.gridx = 0;
		e.gridy = 0;
		outputTab.add(saveOutput, e);
		e.gridx = 0;
		e.gridy = 1;
		outputTab.add(logFile, e);
		e.gridx = 0;
		e.gridy = 2;
		outputTab.add(statusWindow, e);
		e.gridx = 0;
		e.gridy = 3;
		outputTab.add(detailsFile, e);
				
		return outputTab;
		
	}

}
