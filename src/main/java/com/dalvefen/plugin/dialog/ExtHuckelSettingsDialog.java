/*
 * Shows a modal, fixed-size dialog for editing an extended Hückel settings file. The constructor
 * loads the file into an ExtHuckelSettingsBean, installs an OK action that validates and saves,
 * and then builds the UI. The single General tab binds spinners, a combo box, radio buttons and a
 * check box to the bean's SettingsValue objects, so confirming only has to call write. Spinners
 * are registered as validators, and the HOMO and LUMO window spinners are enabled only while the
 * "set of" radio button is selected.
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
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ExtHuckelSettingsDialog extends SettingsDialog {
	
	private static final long serialVersionUID = -3221314655191478875L;

    /*fields*/
	private ExtHuckelSettingsBean settingsBean;
	
	/*constructor*/
	public ExtHuckelSettingsDialog(File settingsFile) {
		super(CACheApplication.getApplication(), ResourceManager.getResource("EXTHUCKEL_SETTINGS"), true);
		
		/*create a bean*/
		if (settingsFile == null) {
            // A null file is rejected before any reading with an unchecked CACheException, so the
            // caller gets no dialog.
            throw new CACheException("ExtHuckel settings file was null.");
        }  
        try {
            // On a read error the message is shown and the construction ends: there is nothing to edit.
            settingsBean = new ExtHuckelSettingsBean(settingsFile);
        } catch (IOException ioe) {
                ioe.printStackTrace();
                String message = ResourceManager.getMessage(
                		"READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
                JOptionPane.showMessageDialog(CACheApplication.getApplication(), 
                		message, ResourceManager.getResource("EXTHUCKEL_SETTINGS"),
                		JOptionPane.ERROR_MESSAGE);         
                throw new CACheException(message);
        }
        
        setSize(450, 500);
        
        
        this.setResizable(false);
        this.setModal(true);	
                
        this.onOK = new ActionListener() {
			
                @Override
			public void actionPerformed(ActionEvent e) {
        			// Invalid input in any registered spinner keeps the dialog open and leaves the
        			// file untouched; only a full pass writes the bean back to the file it came
        			// from and closes the dialog.
        			if (!checkValidators()) {
        				return;
        			}

        			/*save new settings into the file*/
        			settingsBean.write();
        			dispose();
			}
		};
        
        
        // Runs last, once settingsBean and onOK are both set.
        initDialog();
	}
	
	
	
	/**
	 * Creates a tab that contains frame to choose execution parameters
	 * for this procedure. 
	 */

	@Override
	protected JTabbedPane createTabs() {
		/*create Tab*/
    	JTabbedPane tabs = new JTabbedPane();	
    	tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
		return tabs;
	}
    
    private JPanel createGeneralTab() {
        
        // One constraints object is reused for every panel, so each placement sets gridx and gridy
        // explicitly, and the later insets and gridheight changes are undone after use.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        
        /*Procedure argument box*/
        Box arguments = Box.createHorizontalBox();
        arguments.setBorder(BorderFactory.createCompoundBorder(
        	BorderFactory.createTitledBorder(
				ResourceManager.getResource("PROCEDURE_ARGUMENT")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
        JComboBox samples = new JComboBox(new String[] {"Sample 1"});
        
        arguments.add(Box.createRigidArea(new Dimension(15, 0)));
        arguments.add(new JLabel(ResourceManager.getResource("RUN_EXTHUCKEL_ON")));
        arguments.add(Box.createRigidArea(new Dimension(5, 0)));
        arguments.add(samples);
        
        /*Method Options Box*/
        JLabel parameterKLabel = new JLabel(
                ResourceManager.getResource("PARAMETER_K"), JLabel.TRAILING);
        // Bound to the bean's k value, 1.0 to 2.4 in steps of 0.1; registering it as a validator
        // makes the OK action check it.
        SettingsSpinner parameterK = new SettingsSpinner(
            this, settingsBean.getK(), 1.0, 2.4, .1, parameterKLabel.getText());
        addValidator(parameterK);
        
        JLabel gaussiansLabel = new JLabel(
            ResourceManager.getResource("GAUSSIANS_PER_STO"), JLabel.TRAILING);
        // Whole numbers from 3 to 6, bound to the bean's contraction length.
        SettingsSpinner gaussians = new SettingsSpinner(
            this, settingsBean.getContractionlen(), 3, 6, 1, gaussiansLabel.getText());
        addValidator(gaussians);
        
        JLabel parameterSetLabel = new JLabel(
                ResourceManager.getResource("PARAMETER_SET"), JLabel.TRAILING);
        // Choices come from PARAMETER_SETS and the current selection from the bean's parameter
        // set.
        BetterComboBox parameterSet = new BetterComboBox(
                ExtHuckelSettingsBean.PARAMETER_SETS, settingsBean.getParameterSet());
        
        
        JPanel controls = new JPanel(new GridBagLayout());
        controls.setBorder(BorderFactory.createTitledBorder(
            ResourceManager.getResource("METHOD_OPTIONS")));
        
        c.gridx = 0;
        c.gridy = 0;
        controls.add(parameterKLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        controls.add(parameterK, c);
        c.gridx = 0;
        c.gridy = 1;
        controls.add(gaussiansLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        controls.add(gaussians, c);
        c.gridx = 0;
        c.gridy = 2;
        controls.add(parameterSetLabel, c);
        c.gridx = 1;
        c.gridy = 2;
        controls.add(parameterSet, c);
        
        
        /*MO from CSF Box*/
        BetterRadioButton saveNone = new BetterRadioButton(
                "NONE", settingsBean.getMO_saveNone());
        
        BetterRadioButton saveHnL= new BetterRadioButton(
                "HOMO_AND_LUMO", settingsBean.getMO_saveHOMOnLUMO());
        
        // This button has no label of its own; the from-HOMO and to-LUMO labels beside it in
        // saveRange describe it.
        BetterRadioButton saveSet = new BetterRadioButton(
                "", settingsBean.getMO_saveSetOf());
        
        BetterRadioButton saveAll = new BetterRadioButton(
                "ALL_ORBITALS", settingsBean.getMO_saveAll());
        
        // The group keeps at most one of the four buttons selected, matching the single choice
        // that setRange turns into a range code.
        ButtonGroup moButtons = new ButtonGroup();
        moButtons.add(saveNone);
        moButtons.add(saveHnL);
        moButtons.add(saveSet);
        moButtons.add(saveAll);

        JLabel fromHOMOLabel = new JLabel(
                ResourceManager.getResource("FROM_HOMO"), JLabel.TRAILING);
        JLabel toLUMOLabel = new JLabel(
                ResourceManager.getResource("TO_LUMO"), JLabel.TRAILING);
        // Both window spinners accept 0 to 9999 and edit the bean's homominus and lumoplus values.
        SettingsSpinner fromHOMO = new SettingsSpinner(
                this, settingsBean.getMO_homominus(), 0, 9999, 1, fromHOMOLabel.getText());
        SettingsSpinner toLUMO = new SettingsSpinner(
                this, settingsBean.getMO_lumoplus(), 0, 9999, 1, toLUMOLabel.getText());
        addValidator(fromHOMO);
        addValidator(toLUMO);
        
        
        JPanel saveRange = new JPanel(new GridBagLayout());	
        // Zero horizontal insets keep the button and its two label and spinner rows close
        // together; the standard insets are restored once this panel is filled.
        c.insets = new Insets(2, 0, 2, 0);
        c.gridx = 0;
        c.gridy = 0;
        saveRange.add(saveSet, c);
        c.gridx = 1;
        c.gridy = 0;
        saveRange.add(fromHOMOLabel, c);
        c.gridx = 2;
        c.gridy = 0;
        saveRange.add(fromHOMO, c);
        c.gridx = 1;
        c.gridy = 1;
        saveRange.add(toLUMOLabel, c);
        c.gridx = 2;
        c.gridy = 1;
        saveRange.add(toLUMO, c);
        c.insets = new Insets(2, 2, 2, 2);	
        
        // The initial enabled state follows the bean's saveSetOf flag.
        fromHOMO.setEnabled(saveSet.isSelected());
        toLUMO.setEnabled(saveSet.isSelected());
        
        // All four buttons need this listener because Swing fires an action only on the clicked
        // button, not on the one the group deselects; without the other three listeners, picking
        // them would leave the spinners enabled.
        saveNone.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                fromHOMO.setEnabled(saveSet.isSelected());
                toLUMO.setEnabled(saveSet.isSelected());
        	}
        });
        saveHnL.addActionListener(new ActionListener() {
            @Override
        	public void actionPerformed(ActionEvent e) {
        		fromHOMO.setEnabled(saveSet.isSelected());
                toLUMO.setEnabled(saveSet.isSelected());
        	}
        });
        
        saveSet.addActionListener(new ActionListener() {
            @Override
	        public void actionPerformed(ActionEvent e) {
	        	fromHOMO.setEnabled(saveSet.isSelected());
                toLUMO.setEnabled(saveSet.isSelected());
	        }
        });
        
        saveAll.addActionListener(new ActionListener() {
            @Override
	        public void actionPerformed(ActionEvent e) {
	        	fromHOMO.setEnabled(saveSet.isSelected());
                toLUMO.setEnabled(saveSet.isSelected());
	        }
        });
        
        JPanel saveMOs = new JPanel(new GridBagLayout());
        saveMOs.setBorder(BorderFactory.createTitledBorder(
                ResourceManager.getResource("MOS_ADDED_TO_CSF")));
        // Column 0 holds None above HOMO-and-LUMO; column 1 holds All above the set-of panel,
        // which spans two rows before gridheight is reset to 1.
        c.gridx = 0;
        c.gridy = 0;   
        c.gridheight = 1;
        saveMOs.add(saveNone, c);
        c.gridx = 0;
        c.gridy = 1; 
        c.gridheight = 1;
        saveMOs.add(saveHnL, c);
        c.gridx = 1;
        c.gridy = 0;   
        c.gridheight = 1;
        saveMOs.add(saveAll, c);
        c.gridx = 1;
        c.gridy = 1;   
        c.gridheight = 2;
        saveMOs.add(saveRange, c);
        c.gridheight = 1;
        
        /*dipole checkbox*/
        SettingsCheckBox calcDipole = new SettingsCheckBox(
                "CALCULATE_DIPOLE_MOMENT", settingsBean.getCalc_dipole());
        
        /*the general Tab*/
        JPanel generalTab = new JPanel(new GridBagLayout());

        // weightx is set only for the outer panel, so its single column takes the extra width and,
        // with horizontal fill, each of the four stacked sections stretches to it.
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        generalTab.add(arguments, c);
        c.gridx = 0;
        c.gridy = 1;
        generalTab.add(controls, c);
        c.gridx = 0;
        c.gridy = 2;
        generalTab.add(calcDipole, c);
        c.gridx = 0;
        c.gridy = 3;
        generalTab.add(saveMOs, c);

        return (generalTab);

    }
	
}
