/*
 * Edits a docking procedure's settings file through a modal dialog with five tabs. The constructor
 * loads the file into a FastDockSettingsBean, builds the tabs, whose widgets are kept in fields,
 * and then copies the bean's values into those widgets. The OK action runs the registered
 * validators, copies the widget values back into the bean and writes it. Listeners on the
 * calculation-type and algorithm buttons enable or disable the Genetic and Shape Dock tabs through
 * stored tab indices. The populate methods use doClick so that those listeners also run while the
 * file is loading. Values travel as strings: flags as true/false, numbers as the String.valueOf of
 * each field's value.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;
import com.scigress.Util;
import com.scigress.procsettings.FastDockSettingsBean;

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
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class FastDockSettingsDialog extends SettingsDialog {
	
	private static final long serialVersionUID = 5176532898750223931L;
	
	/**
	 * Loaded once in the constructor and written only from the OK action; every populate method
	 * reads it and populateBean writes into it.
	 */
	private FastDockSettingsBean settingsBean;
	
	private JTabbedPane tabs;
	
	private JPanel generalTab;
	private JPanel gaDockTab;
	private JPanel shapeDockTab;
	private JPanel detailsTab;
	private JPanel outputTab;
	
	/**
	 * Positions of the Genetic and Shape Dock tabs, read in createTabs after all tabs are added;
	 * with the current add order they are 3 and 4.
	 */
	private int gaDockTabIndex;
	private int shapeDockTabIndex;
	
	private JRadioButton score;
	private JRadioButton opt;
	private JRadioButton dock;
	
	private JCheckBox useGrids;
	private JFormattedTextField gridSpacing;
	
	/**
	 * Docking algorithm; selecting either enables its own tab, and Score or Optimize disables both
	 * buttons and both tabs.
	 */
	private JRadioButton gaDock;
	private JRadioButton shapeDock;
	
	private JRadioButton rLigand;
	private JRadioButton fLigand;
	
	private JRadioButton rTarget;
	private JRadioButton fTarget;
	
	private JCheckBox unitedAtom;
	private JCheckBox amberVDW;
	
	// Genetic Algorithm
	
	private JFormattedTextField localMaxIter;
	private JFormattedTextField localRate;
	private JFormattedTextField popSize;
	private JFormattedTextField elitism;
	private JFormattedTextField maxGen;
	private JFormattedTextField crossover;
	private JFormattedTextField mutation;
	private JFormattedTextField convergence;
	
	// Shape Dock
	
	private JRadioButton rPrecision;
	private JRadioButton hPrecision;
	private JFormattedTextField maxPoses;
	
	//DockBox
	
	private JCheckBox specifyASBox;
	private JFormattedTextField boxSizeX;
	private JFormattedTextField boxSizeY;
	private JFormattedTextField boxSizeZ;
	
	// Random seed
	
	private JCheckBox useFixedSeed;
	private JFormattedTextField boxFixedSeed;
	
	// Logging
	
	private JComboBox<String> logging;
	/**
	 * OFF also drives the file-name enablement and the file-name validator, while ON and DEBUG map
	 * to the two logging flags in populateBean.
	 */
	final private String ON = "On";
	final private String OFF = "Off";
	final private String DEBUG = "Debug";
	/**
	 * Array order is the combo order, so On is the initial selection until populateOutputTab sets
	 * one.
	 */
	final private String[] LOGLEVELS = {ON, OFF, DEBUG};
	private JTextField logFileName;
	
	/**
	 * Calctype written back when Dock is selected; populateGeneralTab replaces it with "dock"
	 * unless the file said dockcurrent.
	 */
	private String dockOrDockCurrent = "dockcurrent";
	
	/**
	 * The bean is loaded before any widget is built, because createOutputTab reads its return
	 * flags. A null file, or a read failure, throws the application's exception. On a read failure
	 * the trace is printed and an error box is shown first, so no dialog object is returned.
	 */
	public FastDockSettingsDialog(File settingsFile) {
		super(CACheApplication.getApplication(), ResourceManager.getResource("FASTDOCK_SETTINGS"), true);
		
		if (settingsFile == null) {
			throw new CACheException("FastDock settings file was null.");
		}
		
		try {
			settingsBean = new FastDockSettingsBean(settingsFile);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
			JOptionPane.showMessageDialog(CACheApplication.getApplication(), message, ResourceManager.getResource("FASTDOCK_SETTINGS"), JOptionPane.ERROR_MESSAGE);
			throw new CACheException(message);
		}
		
		// A 450 by 500 pixel, non-resizable, modal window.
		setSize(450, 500);
		setResizable(false);
		setModal(true);
		
		// If any validator fails, the handler returns and the dialog stays open. Otherwise the
		// widgets are copied into the bean before write, so the file receives the edited values,
		// and then the window is disposed.
		onOK = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (!checkValidators()) {
					return;
				}
				
				populateBean();
				
				settingsBean.write();
				dispose();
			}
		};
		
		// populateDialog dereferences the widgets that the create*Tab methods assign, so those
		// methods must have run before this call; its doClick calls then fire the listeners wired
		// there.
		initDialog();
		populateDialog();
	}
	
	/**
	 * Standalone launcher that opens the dialog on a settings file named in the code if it exists,
	 * and otherwise throws with that file's path.
	 */
	public static void main(String args[]) {
		File settingsFile = new File("c:\\SVN\\SCIGRESS_trunk\\src\\data\\ProcedureLibrary\\Procedures\\FastDock_Grid_RT\\FastDock_Grid_RT.set ");
		if (settingsFile.exists()) {
			JDialog dialog = new FastDockSettingsDialog(settingsFile);
			dialog.setVisible(true);
		} else {
			throw new CACheException(settingsFile + " does not exist.");
		}
	}

	/**
	 * Builds the five tabs and adds them in the order General, Details, Output, Genetic, Shape
	 * Dock, then wires the calculation-type and algorithm buttons. createGeneralTab must run
	 * before the listener code below, because it creates score, opt, dock, gaDock and shapeDock.
	 */
	@Override
	protected JTabbedPane createTabs() {
		// create tabbed pane
		tabs = new JTabbedPane();
		
		// create the forms
		generalTab = createGeneralTab();
		gaDockTab = createGADockTab();
		shapeDockTab = createShapeDockTab();
		detailsTab = createDetailsTab();
		outputTab = createOutputTab();
		
		// add them to the tabs
		tabs.addTab(ResourceManager.getResource("GENERAL"), generalTab);
		tabs.addTab(ResourceManager.getResource("DETAILS"), detailsTab);
		tabs.addTab(ResourceManager.getResource("OUTPUT"), outputTab);
		
		tabs.addTab(ResourceManager.getResource("GENETIC"), gaDockTab); 
		tabs.addTab(ResourceManager.getResource("SHAPEDOCK"), shapeDockTab);
		
		// The indexes are read after the tabs are added, and the score, opt, gaDock and shapeDock
		// listeners rely on them to enable or disable those tabs.
		gaDockTabIndex = tabs.indexOfComponent(gaDockTab);
		shapeDockTabIndex = tabs.indexOfComponent(shapeDockTab);
		
		// Add listeners for specific items
		
		score.addActionListener(new ActionListener() {
			// Score and Optimize share this body: both algorithm tabs and both algorithm buttons
			// are disabled, and the target-mobility buttons are enabled.
			@Override
			public void actionPerformed(ActionEvent evt) {
				tabs.setEnabledAt(gaDockTabIndex, false);
				tabs.setEnabledAt(shapeDockTabIndex, false);
				gaDock.setEnabled(false);
				shapeDock.setEnabled(false);
				rTarget.setEnabled(true);
				fTarget.setEnabled(true);
			}
		});
		
		// Same effect as the Score listener.
		opt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				tabs.setEnabledAt(gaDockTabIndex, false);
				tabs.setEnabledAt(shapeDockTabIndex, false);
				gaDock.setEnabled(false);
				shapeDock.setEnabled(false);
				rTarget.setEnabled(true);
				fTarget.setEnabled(true);
			}
		});
		
		dock.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Dock re-enables the algorithm buttons and the Output tab, then clicks the
				// selected algorithm so that its listener enables its tab.
				gaDock.setEnabled(true);
				shapeDock.setEnabled(true);
				tabs.setEnabledAt(tabs.indexOfComponent(outputTab), true);
				// With neither algorithm selected, the else branch clicks Shape Dock. Example: on
				// load nothing is selected yet, so clicking Dock makes Shape Dock the choice and
				// enables tab 4.
				if (gaDock.isSelected()) {
					gaDock.doClick();
				} else {
					shapeDock.doClick();
				}
			}
		});
		
		// Enables only the Genetic tab; the Shape Dock tab keeps whatever enabled state it had.
		gaDock.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				tabs.setEnabledAt(gaDockTabIndex, true);
				rTarget.setEnabled(true);
				fTarget.setEnabled(true);
			}
		});
		
		// Enables only the Shape Dock tab and leaves the target buttons unchanged.
		shapeDock.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				tabs.setEnabledAt(shapeDockTabIndex, true);
			}
		});
		
		return tabs;
	}
	
	/**
	 * Lays out a top row that spans both columns, a left column with scoring function, calculation
	 * type and grids, and a right column with algorithm, ligand mobility and active-site mobility.
	 * One GridBagConstraints object is reused throughout, so fill, insets and anchor set earlier
	 * carry into later add calls.
	 */
	private JPanel createGeneralTab()  {
	
	    GridBagConstraints c = new GridBagConstraints();
	    c.insets = new Insets(2, 2, 2, 2);
	    
	    /* Parameters */
	    
	    Box arguments = Box.createHorizontalBox();
		arguments.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		JComboBox<String> samples = new JComboBox<String>(new String[] {"Sample 1", "Sample 2"});
		
		arguments.add(Box.createRigidArea(new Dimension(15, 0)));
		arguments.add(new JLabel(ResourceManager.getResource("RUN_FASTDOCK_ON")));
		arguments.add(Box.createRigidArea(new Dimension(5, 0)));
		arguments.add(samples);
		
	    /* Calculation Type */
		
		Box calcTypes = Box.createVerticalBox();
		calcTypes.setBorder(new TitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
		
		score = new JRadioButton(ResourceManager.getResource("SCORE_POSE"));
		opt = new JRadioButton(ResourceManager.getResource("OPTIMIZE_POSE"));
		dock = new JRadioButton(ResourceManager.getResource("DOCK"));
		
		// The group makes the three buttons mutually exclusive; none is selected until
		// populateGeneralTab clicks one.
		ButtonGroup calcTypeButtons = new ButtonGroup();
		calcTypeButtons.add(score);
		calcTypeButtons.add(opt);
		calcTypeButtons.add(dock);
		
		calcTypes.add(score);
		calcTypes.add(opt);
		calcTypes.add(dock);
		
	    /* Energy Grid Settings */
		
		useGrids = new JCheckBox(ResourceManager.getResource("USE_GRIDS"));
		Box gridBox = Box.createHorizontalBox();
		gridBox.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// #0.0# shows one or two decimals and at least one integer digit, e.g. 3 shows as 3.0 and
		// 0.25 as 0.25.
		gridSpacing = new JFormattedTextField(new DecimalFormat("#0.0#"));
		gridSpacing.setColumns(5);
		gridSpacing.setHorizontalAlignment(JTextField.RIGHT);
		// Starts disabled because useGrids starts unchecked; the useGrids listener keeps the two
		// in step from then on.
		gridSpacing.setEnabled(useGrids.isSelected());
		gridBox.add(Box.createRigidArea(new Dimension(25, 0)));
		gridBox.add(new JLabel(ResourceManager.getResource("GRID_SPACING")));
		gridBox.add(Box.createRigidArea(new Dimension(5, 0)));
		gridBox.add(gridSpacing);
		gridBox.add(new JLabel( " \u00C5"));

		Box gridOptions = Box.createVerticalBox();
		gridOptions.setBorder(new TitledBorder(ResourceManager.getResource("SCORING_GRIDS")));
		useGrids.setAlignmentX(Box.LEFT_ALIGNMENT);
		gridBox.setAlignmentX(Box.LEFT_ALIGNMENT);
		gridOptions.add(useGrids);
		gridOptions.add(gridBox);
		
		/* Scoring Function */
		
		Box scoring = Box.createHorizontalBox();
		JComboBox<String> functions = new JComboBox<String>(new String[] {"PMF"});
		scoring.add(new JLabel(ResourceManager.getResource("SCORING_FUNCTION")));
		scoring.add(Box.createRigidArea(new Dimension(5, 0)));
		scoring.add(functions);
		
		/* Docking Algorithm */
		
		Box dockingAlgorithm = Box.createVerticalBox();
		dockingAlgorithm.setBorder(new TitledBorder(ResourceManager.getResource("DOCKING_ALGORITHM")));
		
		gaDock = new JRadioButton(ResourceManager.getResource("GENETIC"));
		shapeDock = new JRadioButton(ResourceManager.getResource("SHAPEDOCK"));
		
		ButtonGroup algorithmButtons = new ButtonGroup();
		algorithmButtons.add(gaDock);
		algorithmButtons.add(shapeDock);
		
		dockingAlgorithm.add(gaDock);
		dockingAlgorithm.add(shapeDock);
		
		/* Ligand Mobility */
		
		Box ligandTypes = Box.createVerticalBox();
		ligandTypes.setBorder(new TitledBorder(ResourceManager.getResource("LIGAND")));
		
		rLigand = new JRadioButton(ResourceManager.getResource("RIGID"));
		fLigand = new JRadioButton(ResourceManager.getResource("FLEXIBLE"));
		
		ButtonGroup ligandTypeButtons = new ButtonGroup();
		ligandTypeButtons.add(rLigand);
		ligandTypeButtons.add(fLigand);
		
		ligandTypes.add(rLigand);
		ligandTypes.add(fLigand);
		
		/* Target Mobility */
		
		Box targetTypes = Box.createVerticalBox();
		targetTypes.setBorder(new TitledBorder(ResourceManager.getResource("ACTIVE_SITE")));
		
		rTarget = new JRadioButton(ResourceManager.getResource("RIGID"));
		fTarget = new JRadioButton(ResourceManager.getResource("FLEXIBLE_SIDE_CHAINS"));
		
		ButtonGroup targetTypeButtons = new ButtonGroup();
		targetTypeButtons.add(rTarget);
		targetTypeButtons.add(fTarget);
		
		targetTypes.add(rTarget);
		targetTypes.add(fTarget);
		
		JPanel bottomLeft = new JPanel(new GridBagLayout());
		
		// The HORIZONTAL fill set here stays in c for every later add in this method.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		bottomLeft.add(scoring, c);
		c.gridx = 0;
		c.gridy = 1;
		bottomLeft.add(calcTypes, c);
		c.gridx = 0;
		c.gridy = 2;
		bottomLeft.add(gridOptions, c);
		
		JPanel bottomRight = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		bottomRight.add(dockingAlgorithm, c);
		c.gridx = 0;
		c.gridy = 1;
		bottomRight.add(ligandTypes, c);
		c.gridx = 0;
		c.gridy = 2;
		bottomRight.add(targetTypes, c);
		
		/* Master Panel */
		
		JPanel generalTab = new JPanel(new GridBagLayout());
		
		// Wider insets and a top-left anchor apply to the three master-panel adds below.
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		
		c.weightx = 1;
		
		// Row 0 spans two columns; row 1 holds the left and right groups side by side.
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		generalTab.add(arguments, c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		generalTab.add(bottomLeft, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		generalTab.add(bottomRight, c);
		
		/* Dialog Logic */
		
		useGrids.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				// Runs on a user click and on the doClick in populateGeneralTab, so the spacing
				// field is editable only while grids are used.
				gridSpacing.setEnabled(useGrids.isSelected());
			}
		});
		
		gridSpacing.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Fires when Enter is pressed in the field and passes the range 0.01 to 10.00 Å to
				// clampValues; a NumberFormatException from it is printed rather than thrown out
				// of the event handler.
				try {
					clampValues(gridSpacing, 0.01, 10.00);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
		
			}
			
		});
		
		return generalTab;
	}
	
	/**
	 * Builds a genetic-algorithm panel with six label/value rows and a local-search panel with
	 * two. Integer settings use JSpinners whose editor text fields are stored, so populating and
	 * saving go through setValue and getValue on those fields. Decimal settings use formatted
	 * fields with the range handling below.
	 */
	private JPanel createGADockTab() {
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
	
		JLabel populationLabel = new JLabel(ResourceManager.getResource("POP_SIZE"));
		JLabel crossoverLabel = new JLabel(ResourceManager.getResource("CROSSOVER_RATE"));
		JLabel elitismLabel = new JLabel(ResourceManager.getResource("ELITISM"));
		JLabel generationsLabel = new JLabel(ResourceManager.getResource("MAX_GEN"));
		JLabel mutationLabel = new JLabel(ResourceManager.getResource("MUTATION_RATE"));
		JLabel convergenceLabel = new JLabel(ResourceManager.getResource("CONVERGENCE"));
		
		// Spinner model: start 1, minimum 1, maximum Integer.MAX_VALUE, step 1. Elitism,
		// generations, local iterations and max poses use the same model shape.
		JSpinner pSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
		// The editor's formatted field is stored instead of the spinner, and its getValue is what
		// populateBean writes for the population size.
		popSize = ((JSpinner.DefaultEditor)pSpinner.getEditor()).getTextField();
		popSize.setColumns(5);
		
		JSpinner eSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
		elitism = ((JSpinner.DefaultEditor)eSpinner.getEditor()).getTextField();
		elitism.setColumns(5);
		
		JSpinner gSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
		maxGen = ((JSpinner.DefaultEditor)gSpinner.getEditor()).getTextField();
		maxGen.setColumns(5);
		
		crossover = new JFormattedTextField(new DecimalFormat("#0.0#"));
		crossover.setColumns(5);
		crossover.setHorizontalAlignment(JTextField.RIGHT);
		// Crossover is checked against 0.0 to 1.0 both by the validator added here and by
		// clampValues when Enter is pressed.
		addValidator(new MinMaxTextFieldValidator(crossover,
		        crossoverLabel.getText(), 0.0, 1.0));
		
		mutation = new JFormattedTextField(new DecimalFormat("#0.0#"));
		mutation.setColumns(5);
		mutation.setHorizontalAlignment(JTextField.RIGHT);
		/* TODO: Add validation */
		
		convergence = new JFormattedTextField(new DecimalFormat("#0.0#"));
		convergence.setColumns(5);
		convergence.setHorizontalAlignment(JTextField.RIGHT);
		// Convergence is limited to 0.0 to 5.0 kcal/mol, the same range its Enter-key listener
		// clamps to.
		addValidator(new MinMaxTextFieldValidator(convergence,
				convergenceLabel.getText(), 0.0, 5.0));
		
		JPanel geneticAlgorithm = new JPanel(new GridBagLayout());
		geneticAlgorithm.setBorder(new TitledBorder(ResourceManager.getResource("GENETIC_ALGORITHM")));
		
		// Labels go right-aligned in column 0 and values left-aligned in column 1; the row number
		// pairs each label with its field, e.g. row 2 is elitism with eSpinner.
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0;
		c.gridy = 0;
		geneticAlgorithm.add(populationLabel, c);
		c.gridx = 0;
		c.gridy = 1;
		geneticAlgorithm.add(crossoverLabel, c);
		c.gridx = 0;
		c.gridy = 2;
		geneticAlgorithm.add(elitismLabel, c);
		c.gridx = 0;
		c.gridy = 3;
		geneticAlgorithm.add(generationsLabel, c);
		c.gridx = 0;
		c.gridy = 4;
		geneticAlgorithm.add(mutationLabel, c);
		c.gridx = 0;
		c.gridy = 5;
		geneticAlgorithm.add(convergenceLabel, c);
				
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 1;
		c.gridy = 0;
		geneticAlgorithm.add(pSpinner, c);
		c.gridx = 1;
		c.gridy = 1;
		geneticAlgorithm.add(crossover, c);
		c.gridx = 1;
		c.gridy = 2;
		geneticAlgorithm.add(eSpinner, c);
		c.gridx = 1;
		c.gridy = 3;
		geneticAlgorithm.add(gSpinner, c);
		c.gridx = 1;
		c.gridy = 4;
		geneticAlgorithm.add(mutation, c);
		c.gridx = 1;
		c.gridy = 5;
		geneticAlgorithm.add(convergence, c);
		c.gridx = 2;
		c.gridy = 5;
		geneticAlgorithm.add(new JLabel("kcal/mol"), c);
		c.anchor = GridBagConstraints.CENTER;
		
		JLabel iterationsLabel = new JLabel(ResourceManager.getResource("MAX_ITERATIONS"));
		
		JSpinner iSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
		localMaxIter = ((JSpinner.DefaultEditor)iSpinner.getEditor()).getTextField();
		localMaxIter.setColumns(5);
		
		JLabel rateLabel = new JLabel(ResourceManager.getResource("RATE"));
		localRate = new JFormattedTextField(new DecimalFormat("#0.0#"));
		localRate.setColumns(5);
		localRate.setHorizontalAlignment(JTextField.RIGHT);
		
		JPanel localSearch = new JPanel(new GridBagLayout());
		localSearch.setBorder(new TitledBorder(ResourceManager.getResource("LOCALSEARCH")));
		
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0;
		c.gridy = 0;
		localSearch.add(iterationsLabel, c);
		c.gridx = 0;
		c.gridy = 1;
		localSearch.add(rateLabel, c);
		
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 1;
		c.gridy = 0;
		localSearch.add(iSpinner, c);
		c.gridx = 1;
		c.gridy = 1;
		localSearch.add(localRate, c);
		
		c.anchor = GridBagConstraints.CENTER;

		// The two panels are stacked with horizontal fill so that they share the tab's width.
		JPanel gaDockTab = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.gridx = 0;
		c.gridy = 0;
		gaDockTab.add(geneticAlgorithm, c);
		c.gridx = 0;
		c.gridy = 1;
		gaDockTab.add(localSearch, c);
		
		/* Dialog Logic */

		crossover.addActionListener(new ActionListener() {

			// Each of the four listeners below clamps its field when Enter is pressed and prints
			// any NumberFormatException: crossover to 0 to 1, mutation to 0 to 1, convergence to 0
			// to 5, and localRate to 0 to 1.
			@Override
			public void actionPerformed(ActionEvent e) {
				try
				{
				clampValues(crossover, 0.00, 1.00);
				}
				catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		
		mutation.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try
				{
				clampValues(mutation, 0.00, 1.00);
				}
				catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		
		convergence.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try
				{
				clampValues(convergence, 0.00, 5.00);
				}
				catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		
		localRate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try
				{
				clampValues(localRate, 0.00, 1.00);
				}
				catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		
		return gaDockTab;
	}
	
	/**
	 * Builds a choice between regular and high precision above a max-poses spinner that uses the
	 * same minimum-1 model as the Genetic tab.
	 */
	private JPanel createShapeDockTab() {
		
		GridBagConstraints c = new GridBagConstraints();
		
		Box pBox = Box.createVerticalBox();
		pBox.setBorder(new TitledBorder(ResourceManager.getResource("DOCKING_PRECISION")));
		
		rPrecision = new JRadioButton(ResourceManager.getResource("REGULAR_PRECISION"));
		hPrecision = new JRadioButton(ResourceManager.getResource("HIGH_PRECISION"));
		
		// Grouped so that the doClick in populateShapeDockTab leaves exactly one precision
		// selected.
		ButtonGroup pButtons = new ButtonGroup();
		pButtons.add(rPrecision);
		pButtons.add(hPrecision);
		
		pBox.add(rPrecision);
		pBox.add(hPrecision);
		
		JLabel pLabel = new JLabel(ResourceManager.getResource("MAX_POSES"));
		JSpinner pSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
		maxPoses = ((JSpinner.DefaultEditor)pSpinner.getEditor()).getTextField();
		maxPoses.setColumns(5);
		
		JPanel shapeDockTab = new JPanel(new GridBagLayout());
		shapeDockTab.add(pBox, c);
		c.insets = new Insets(15, 5, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		shapeDockTab.add(pBox, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		shapeDockTab.add(pLabel, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		shapeDockTab.add(pSpinner, c);		
		
		return shapeDockTab;
	}
	
	/**
	 * Builds three stacked panels: force-field check boxes, the active-site box size, and the
	 * random seed. The three size fields and the seed field start disabled, and the listener on
	 * the matching check box enables them.
	 */
	private JPanel createDetailsTab() {
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		
		Box misc = Box.createVerticalBox();
		
		unitedAtom = new JCheckBox(ResourceManager.getResource("UNITED_ATOM"));
		amberVDW = new JCheckBox(ResourceManager.getResource("AMBER_VDW"));
		
		unitedAtom.setAlignmentX(Box.LEFT_ALIGNMENT);
		amberVDW.setAlignmentX(Box.LEFT_ALIGNMENT);
		
		misc.add(unitedAtom);
		misc.add(amberVDW);
		
		specifyASBox = new JCheckBox(ResourceManager.getResource("SPECIFY_SIZE"));
		
		Box x = Box.createHorizontalBox();
		// ###0.0# shows up to four integer digits without grouping; the validator below holds each
		// size to 5 to 60 Å.
		boxSizeX = new JFormattedTextField(new DecimalFormat("###0.0#"));
		boxSizeX.setColumns(5);
		boxSizeX.setHorizontalAlignment(JTextField.RIGHT);
		// Disabled until specifyASBox is checked; populateDetailsTab clicks the box when the file
		// asks for one.
		boxSizeX.setEnabled(specifyASBox.isSelected());
		addValidator(new MinMaxTextFieldValidator(boxSizeX,
				ResourceManager.getResource("X_DIR"), 5.0, 60.0));
		x.add(Box.createRigidArea(new Dimension(25, 0)));
		x.add(new JLabel(ResourceManager.getResource("X_DIR")));
		x.add(Box.createRigidArea(new Dimension(5, 0)));
		x.add(boxSizeX);
		x.add(new JLabel( " \u00C5"));
		
		Box y = Box.createHorizontalBox();
		boxSizeY = new JFormattedTextField(new DecimalFormat("###0.0#"));
		boxSizeY.setColumns(5);
		boxSizeY.setHorizontalAlignment(JTextField.RIGHT);
		boxSizeY.setEnabled(specifyASBox.isSelected());
		addValidator(new MinMaxTextFieldValidator(boxSizeY,
				ResourceManager.getResource("Y_DIR"), 5.0, 60.0));
		y.add(Box.createRigidArea(new Dimension(25, 0)));
		y.add(new JLabel(ResourceManager.getResource("Y_DIR")));
		y.add(Box.createRigidArea(new Dimension(5, 0)));
		y.add(boxSizeY);
		y.add(new JLabel( " \u00C5"));
		
		Box z = Box.createHorizontalBox();
		boxSizeZ = new JFormattedTextField(new DecimalFormat("###0.0#"));
		boxSizeZ.setColumns(5);
		boxSizeZ.setHorizontalAlignment(JTextField.RIGHT);
		boxSizeZ.setEnabled(specifyASBox.isSelected());
		addValidator(new MinMaxTextFieldValidator(boxSizeZ,
				ResourceManager.getResource("Z_DIR"), 5.0, 60.0));
		z.add(Box.createRigidArea(new Dimension(25, 0)));
		z.add(new JLabel(ResourceManager.getResource("Z_DIR")));
		z.add(Box.createRigidArea(new Dimension(5, 0)));
		z.add(boxSizeZ);
		z.add(new JLabel( " \u00C5"));
		
		JPanel boundingBox = new JPanel(new GridBagLayout());
		boundingBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("ACTIVE_SITE_BOX")), BorderFactory.createEmptyBorder(5, 25, 5, 25)));
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0;
		// RELATIVE puts each following add on the next row of column 0, which stacks the check box
		// and the three size rows.
		c.gridy = GridBagConstraints.RELATIVE;
		boundingBox.add(specifyASBox, c);
		boundingBox.add(x, c);
		boundingBox.add(y, c);
		boundingBox.add(z, c);
		
		useFixedSeed = new JCheckBox("Use fixed seed");
		// The locale's default DecimalFormat shows a loaded Long seed with grouping separators,
		// e.g. 1234567 as 1,234,567 in an English locale, and parses it back through the same
		// format.
		boxFixedSeed = new JFormattedTextField(new DecimalFormat());
		useFixedSeed.setAlignmentX(Box.LEFT_ALIGNMENT);
		boxFixedSeed.setAlignmentX(Box.RIGHT_ALIGNMENT);
		boxFixedSeed.setColumns(8);
		boxFixedSeed.setHorizontalAlignment(JTextField.RIGHT);
		boxFixedSeed.setEnabled(useFixedSeed.isSelected());
		
		
		// Replaces the generic range check so that the seed must also be a whole number from 0 to
		// 4294967295.
		addValidator(new MinMaxTextFieldValidator(
			boxFixedSeed, "Fixed seed", 0, 4294967295L)
		{
			// Returns null when the entry is accepted and a range message otherwise.
			public String checkError()
			{
				JFormattedTextField.AbstractFormatter formatter 
					= ftf.getFormatter();
				if (formatter != null)
				{
					String text = ftf.getText();
					try
					{
						// This parse only raises ParseException for text the format rejects; its
						// result is discarded.
						formatter.stringToValue(text);

						// The text is parsed through the formatter and then again as a Long. A
						// fractional entry that the formatter accepts but Long.parseLong rejects
						// is refused with the range message below.
						Long numberToValidate = Long.parseLong(
								formatter.stringToValue(text).toString());
						// Worked cases: 42 passes; -3 is below 0 and 5000000000 is above
						// 4294967295, so both return the range message.
						if(numberToValidate >= (int)minValue 
								&& numberToValidate <= (Long)maxValue)
							return null;
						return propertyName + " "
								+ ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE") 
								+ " (" + String.valueOf(minValue) + " - " 
								+ String.valueOf(maxValue) + ")";
					}
					catch (ParseException pe)
					{	
						// Text that cannot be parsed (e.g. empty) is accepted.
						return null;
					}
					catch (NumberFormatException nfe)
					{
						return propertyName + " " + ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE") + " (" + minValue + " - " + maxValue + ")";
					}
				}
				// A field without a formatter is not checked at all.
				return null;
			}
		});
		
		JPanel seedBox = new JPanel(new GridBagLayout());
		seedBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
			"Random number generator"), BorderFactory.createEmptyBorder(5, 25, 5, 25)));
		
		seedBox.add(useFixedSeed, c);
		// A left inset of 24 indents the seed field under its check box; c.gridy is still
		// RELATIVE, so the field lands on the next row.
		c.insets = new Insets(2, 24, 2, 2);	
		seedBox.add(boxFixedSeed, c);

		JPanel detailsTab = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.gridx = 0;
		// Stacks the three panels in one column with horizontal fill.
		c.gridy = GridBagConstraints.RELATIVE;
		detailsTab.add(misc, c);
		detailsTab.add(boundingBox, c);
		detailsTab.add(seedBox, c);
		
		
		/* Dialog Logic */
		
		specifyASBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				// One check box controls all three sizes. Unchecking it disables the fields but
				// keeps their values, which populateBean still writes.
				boxSizeX.setEnabled(specifyASBox.isSelected());
				boxSizeY.setEnabled(specifyASBox.isSelected());
				boxSizeZ.setEnabled(specifyASBox.isSelected());
			}
		});
		
		// Clamps to 5.00 to 60.00 Å when Enter is pressed, the same range as the validators; the Y
		// and Z listeners below do the same.
		boxSizeX.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try
				{
				clampValues(boxSizeX, 5.00, 60.00);
				}
				catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		
		boxSizeY.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
				clampValues(boxSizeY, 5.00, 60.00);
				}
				catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		
		boxSizeZ.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
				clampValues(boxSizeZ, 5.00, 60.00);
				}
				catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		
		useFixedSeed.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Enables the seed field only while a fixed seed is used; populateBean writes the
				// seed only in that state.
				boxFixedSeed.setEnabled(useFixedSeed.isSelected());
			}
		});
		return detailsTab;
	}
	
	/**
	 * Builds three return check boxes from the bean's current flags, which is why settingsBean
	 * must already be loaded, and a logging panel with a level combo and a file name.
	 */
	private JPanel createOutputTab() {
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
				
		SettingsCheckBox returnLigand = new SettingsCheckBox("FASTDOCK_RETURN_LIGAND", settingsBean.getReturnLigand());
		SettingsCheckBox returnTarget = new SettingsCheckBox("FASTDOCK_RETURN_TARGET", settingsBean.getReturnTarget());
		SettingsCheckBox returnMap = new SettingsCheckBox("FASTDOCK_RETURN_MAP", settingsBean.getReturnMap());

		JPanel csfAndMap = new JPanel(new GridBagLayout());
		csfAndMap.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CHEMICAL_SAMPLE_AND_MAP_FILES")));
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		csfAndMap.add(returnLigand, c);
		csfAndMap.add(returnTarget, c);
		csfAndMap.add(returnMap, c);
		
		JPanel log = new JPanel(new GridBagLayout());
		log.setBorder(new TitledBorder(ResourceManager.getResource("LOGGING")));
		
		logging = new JComboBox<String>(LOGLEVELS);
		JLabel filename = new JLabel(ResourceManager.getResource("FILENAME"));
		logFileName = new JTextField();
		logFileName.setColumns(12);
		
		// The level combo sits at row 0; the file label and its field sit side by side in row 1.
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0;
		c.gridy = 0;
		log.add(logging, c);
		c.gridx = 0;
		c.gridy = 1;
		log.add(filename, c);
		c.gridx = 1;
		c.gridy = 1;
		log.add(logFileName, c);
		
		JPanel outputTab = new JPanel(new GridBagLayout());
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		outputTab.add(csfAndMap, c);
		c.gridx = 0;
		c.gridy = 1;
		outputTab.add(log, c);
		
		/* Listeners */

		logging.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt)
			{
				// A selection change fires a DESELECTED event for the old item and then a SELECTED
				// event for the new one. The last call therefore leaves the field enabled for On
				// or Debug and disabled for Off.
				String level = (String)evt.getItem();
				logFileName.setEnabled(!level.equals(OFF));
			}
		});
		
		return outputTab;
	}
	
	@Override
	protected void populateDialog() {
		// Copies the bean into each tab's widgets, one helper per tab.
		populateGeneralTab();
		populateGADockTab();
		populateShapeDockTab();
		populateDetailsTab();
		populateOutputTab();
	}
	
	/**
	 * Uses doClick on most buttons so that their action listeners run, which sets tab and field
	 * enablement as if the user had clicked.
	 */
	private void populateGeneralTab() {
		
		String calcType = settingsBean.getCalctype();
		
		// Example: calctype "DockCurrent" keeps dockcurrent, while "dock", "score" or any other
		// value switches the saved Dock value to dock.
		if (calcType.compareToIgnoreCase("dockcurrent") != 0) {
			dockOrDockCurrent = "dock";
		}
		
		// Matching ignores case, and any value other than score or optimize selects Dock.
		if (calcType.equalsIgnoreCase("score")) {
			score.doClick();
		} else if (calcType.equalsIgnoreCase("optimize")) {
			opt.doClick();
		} else {
			dock.doClick();
		}
		
		// Clicked only when the check box differs from the file, so the click toggles it and its
		// listener updates gridSpacing; a matching value needs no click.
		if (useGrids.isSelected() != settingsBean.getUsegrids().equalsIgnoreCase("true")) {
			useGrids.doClick();
		}
		
		gridSpacing.setValue(Util.parseDouble(settingsBean.getGridspacing()));
		
		if (settingsBean.getDockengine().equalsIgnoreCase("gadock")){
			// setSelected fires no action listener, so selecting GA here changes no tab state.
			// When Dock was clicked above, its listener found nothing selected and had already
			// clicked Shape Dock; this line only moves the selection to GA.
			gaDock.setSelected(true);
		}
		else {
			shapeDock.doClick();
		}
		
		// Any value other than "true" selects the flexible ligand; the active-site buttons below
		// follow the same rule.
		if (settingsBean.getRigidligand().equalsIgnoreCase("true")) {
			rLigand.doClick();
		} else {
			fLigand.doClick();
		}
		
		if (settingsBean.getRigidactivesite().equalsIgnoreCase("true")) {
			rTarget.doClick();
		} else {
			fTarget.doClick();
		}
	}
	
	/**
	 * Integer settings go through Integer.valueOf, so stored text such as 50.0 for popsize throws
	 * NumberFormatException out of the constructor; decimal settings go through Util.parseDouble.
	 */
	private void populateGADockTab() {
		popSize.setValue(Integer.valueOf(settingsBean.getPopsize()));
		elitism.setValue(Integer.valueOf(settingsBean.getElitism()));
		maxGen.setValue(Integer.valueOf(settingsBean.getMaxgen()));
		crossover.setValue(Util.parseDouble(settingsBean.getCrossover()));
		mutation.setValue(Util.parseDouble(settingsBean.getMutation()));
		convergence.setValue(Util.parseDouble(settingsBean.getConvdock()));
		localMaxIter.setValue(Integer.valueOf(settingsBean.getMaxiterlocalsrch()));
		localRate.setValue(Util.parseDouble(settingsBean.getLocalsearch()));
	}
	
	private void populateShapeDockTab() {
		// Any precision other than highprecision, in any case, selects regular precision.
		if (settingsBean.getPrecision().equalsIgnoreCase("highprecision")) {
			hPrecision.doClick();
		} else {
			rPrecision.doClick();
		}
		maxPoses.setValue(Integer.valueOf(settingsBean.getMaxposes()));
	}
	
	private void populateDetailsTab() {
		unitedAtom.setSelected(settingsBean.getUnitedatom().equalsIgnoreCase("true"));
		// amberVDW is the inverse of pairpotentialvwd: "false" in the file checks it, and
		// populateBean writes its negation back.
		amberVDW.setSelected(settingsBean.getPairpotentialvwd().equalsIgnoreCase("false"));
		
		// Clicked only on a difference, as with useGrids, so the enablement of the size fields
		// follows the file.
		if (specifyASBox.isSelected() != settingsBean.getSpecifyactivesitebox().equalsIgnoreCase("true"))
		{
			specifyASBox.doClick();
		}
		
		boxSizeX.setValue(Util.parseDouble(settingsBean.getBoxx()));
		boxSizeY.setValue(Util.parseDouble(settingsBean.getBoxy()));
		boxSizeZ.setValue(Util.parseDouble(settingsBean.getBoxz()));
		
		if (useFixedSeed.isSelected() != settingsBean.getUsefixedseed().equalsIgnoreCase("true")) useFixedSeed.doClick();
		// The seed is loaded only when fixed seeds are on and the stored text is non-empty;
		// otherwise the field holds no value. Long.valueOf throws NumberFormatException for text
		// such as 1,000.
		if (useFixedSeed.isSelected())
		{
			String seedStringValue = settingsBean.getFixedseed();
			if (!seedStringValue.isEmpty())
			{
				boxFixedSeed.setValue(Long.valueOf(seedStringValue));
			}
		}
	}
	
	/**
	 * Debug takes precedence over On: debuglogging true selects Debug whatever the logging flag
	 * says, logging true alone selects On, and anything else selects Off. Each call also adds the
	 * file-name validator.
	 */
	private void populateOutputTab() {
		
		if (settingsBean.getDebuglogging().equalsIgnoreCase("true")) {
			logging.setSelectedItem(DEBUG);
		} else if (settingsBean.getLogging().equalsIgnoreCase("true")) {
			logging.setSelectedItem(ON);
		} else {
			logging.setSelectedItem(OFF);
		}
		logFileName.setText(settingsBean.getLogfilename());
		// An empty log file name blocks OK, unless logging is Off.
		addValidator(new Validator() {
			
			@Override
			public String checkError() {
				if (!OFF.equals(logging.getSelectedItem()) && logFileName.getText().length() == 0) {
					return ResourceManager.getResource("FILENAME") + " " + ResourceManager.getResource("SPECIFY_NAME");
				
				}
				return null;
			}
		});
		
	}
	
	@Override
	protected void populateBean() {
		
		// Writes every widget back as a string, e.g. a crossover Double 0.8 as 0.8 and a spinner
		// Integer 50 as 50.
		if (score.isSelected()) {
			settingsBean.setCalctype("score");
		} else if (opt.isSelected()) {
			settingsBean.setCalctype("optimize");
		} else {
			// Dock writes dock or dockcurrent, as decided when the file was loaded.
			settingsBean.setCalctype(dockOrDockCurrent);
		}
		
		settingsBean.setUsegrids(String.valueOf(useGrids.isSelected()));
		settingsBean.setGridspacing(String.valueOf(gridSpacing.getValue()));
		
		if (gaDock.isSelected()) {
			settingsBean.setDockengine("gadock");
		} else {
			settingsBean.setDockengine("shapedock");
		}
		settingsBean.setRigidligand(String.valueOf(rLigand.isSelected()));
		settingsBean.setRigidactivesite(String.valueOf(rTarget.isSelected()));
		
		settingsBean.setPopsize(String.valueOf(popSize.getValue()));
		settingsBean.setElitism(String.valueOf(elitism.getValue()));
		settingsBean.setMaxgen(String.valueOf(maxGen.getValue()));
		settingsBean.setCrossover(String.valueOf(crossover.getValue()));
		settingsBean.setMutation(String.valueOf(mutation.getValue()));
		settingsBean.setConvdock(String.valueOf(convergence.getValue()));
		settingsBean.setMaxiterlocalsrch(String.valueOf(localMaxIter.getValue()));
		settingsBean.setLocalsearch(String.valueOf(localRate.getValue()));
		
		if (hPrecision.isSelected()) {
			settingsBean.setPrecision("highprecision");
		} else {
			settingsBean.setPrecision("regularprecision");
		}
		settingsBean.setMaxposes(String.valueOf(maxPoses.getValue()));
		
		settingsBean.setUnitedatom(String.valueOf(unitedAtom.isSelected()));
		settingsBean.setPairpotentialvwd(String.valueOf(!amberVDW.isSelected()));
		
		settingsBean.setMaxposes(String.valueOf(maxPoses.getValue()));
		settingsBean.setSpecifyactivesitebox(String.valueOf(specifyASBox.isSelected()));
		settingsBean.setBoxx(String.valueOf(boxSizeX.getValue()));
		settingsBean.setBoxy(String.valueOf(boxSizeY.getValue()));
		settingsBean.setBoxz(String.valueOf(boxSizeZ.getValue()));
		settingsBean.setUsefixedseed(String.valueOf(useFixedSeed.isSelected()));
		if (useFixedSeed.isSelected()) {
			// With fixed seeds off, the stored seed is left unchanged; an empty seed field is
			// written as an empty string.
			settingsBean.setFixedseed(boxFixedSeed.getValue() == null ? "" : String.valueOf(boxFixedSeed.getValue()));
		}

		// On writes logging=true and debuglogging=false; Debug writes both as true; Off writes
		// both as false. populateOutputTab maps these three pairs back to the same levels.
		String level = String.valueOf(logging.getSelectedItem());
		settingsBean.setLogging(String.valueOf(level.equals(ON) || level.equals(DEBUG)));
		settingsBean.setDebuglogging(String.valueOf(level.equals(DEBUG)));
		// The file name is written even when logging is Off.
		settingsBean.setLogfilename(logFileName.getText());
	
	}
}
