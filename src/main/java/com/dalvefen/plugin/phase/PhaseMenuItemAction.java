/*
 * Handles one plugin menu command: after a license check it either opens a viewer window
 * (energy/volume, SCF, DOS, band or charge) on the active chemical sample document, or imports a
 * BDL, CIF or Phase input file into a new CSF file and opens it. Each import runs a source
 * chooser, then a target chooser that proposes "<name>.csf", then the conversion, then
 * openChemicalSampleInThread, which needs the CSF already written. BDL and Phase input go through
 * an XSF text file that a new ChemicalSampleDocument reads. CIF is parsed in two passes and built
 * into a ChemicalSample directly. Phase input imports also copy the source into a "<name>.phase"
 * folder beside the CSF.
 */
package com.dalvefen.plugin.phase;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.framework.mdi.Document;
import com.dalvefen.framework.mdi.View;
import com.dalvefen.framework.ui.MDIWindowManager;
import com.dalvefen.iplugin.IMenuItem;
import com.dalvefen.plugin.phase.workspace.PhaseBandChildWindow;
import com.dalvefen.plugin.phase.workspace.PhaseChargeChildWindow;
import com.dalvefen.plugin.phase.workspace.PhaseDOSChildWindow;
import com.dalvefen.plugin.phase.workspace.PhaseEVCurveChildWindow;
import com.dalvefen.plugin.phase.workspace.PhaseSCFChildWindow;
import com.scigress.CACheFileType;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DataType;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SamplePropertyHeader;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.workspace.ChemicalSampleDocument;
import com.scigress.workspace.Workspace;
import com.scigress.workspace.WorkspaceChildWindow;
import com.scigress.workspace.WorkspaceMainFrame;
import com.scigress.workspace.phase.io.PhaseInputBlock;
import com.scigress.workspace.phase.io.PhaseInputData;
import com.scigress.workspace.phase.io.PhaseInputTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;

/**
 * One instance is bound to one command string. The command is fixed at construction, and the
 * chooser folder is shared by every dialog this instance opens.
 */
public class PhaseMenuItemAction implements ActionListener{
	/**
	 * Owner frame passed to ChemicalSampleDocument.open during imports; the message dialogs use
	 * the workspace frame instead.
	 */
	private JFrame frame;
	private PhasePlugin phasePlugin;
	/**
	 * Selects the branch in actionPerformed by exact string match. Any command starting with
	 * "Import" skips the active-document checks, and a command matching no branch does nothing
	 * after the license check.
	 */
	private String command;
	/**
	 * Starting folder for every file chooser. Nothing here reassigns it, so each dialog opens in
	 * the user's home directory.
	 */
	private File currentDir = new File(System.getProperty("user.home"));
	
	public PhaseMenuItemAction(JFrame frame, PhasePlugin phasePlugin, String command){
		this.frame = frame;
		this.phasePlugin = phasePlugin;
		this.command = command;
	}
	
	@Override
	public void actionPerformed(ActionEvent e){
		
		
	    // The license check comes first, so a missing or invalid license shows its own dialog and
	    // stops every command, imports included.
	    if(!checkoutIFLicense()){
	    	return;
	    }
	    	    
		IMenuItem menuItem = (IMenuItem)e.getSource();
	    
	    WorkspaceChildWindow window = getSelectedWindow();
	    View view = Workspace.getInstance().getActiveView();
		
	    // An active view holding a ChemicalSampleDocument is required, except for the import
	    // commands, which do not use it.
	    boolean importing = command.startsWith("Import");
	    if(view == null && !importing){
	    	JOptionPane.showMessageDialog(Workspace.getInstance().getFrame(), 
					"No chemical sample is selectd.","PHASE", JOptionPane.ERROR_MESSAGE);		
	    	return;
	    }
	    

	   	// With no view, which gets past the check above only when importing, document stays null
	   	// rather than calling getDocument on null.
	   	Document document = view == null ? null : view.getDocument();
	   	
		if(document == null && !importing){
			JOptionPane.showMessageDialog(Workspace.getInstance().getFrame(),
						"No window is selected", "Phase Graph", JOptionPane.ERROR_MESSAGE);
			return;
		}				
		
		// instanceof is false for null, so this check also rejects a null document; imports bypass
		// it.
		if(!(document instanceof ChemicalSampleDocument) && !importing){
			JOptionPane.showMessageDialog(Workspace.getInstance().getFrame(), 
					"This window does not contain ChemicalSampleDoclument","Phase", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Import branches get null here and never use it, while the five viewer branches receive a
		// document already checked to be a ChemicalSampleDocument.
		ChemicalSampleDocument csdocument = importing ? null : (ChemicalSampleDocument)document;		
		
		// Any exception from the branches below, including I/O and parse errors during conversion,
		// reaches the catch at the end, which prints it and shows it in an error dialog titled
		// with the command.
		try{
			if(command.equals("Energy/Volume")){
				openPhaseEVCurveChildWindow(csdocument);
			}
			else if(command.equals("SCF")){
				openSCFChildWindow(csdocument);
			}
			else if(command.equals("DOS")){
				openDOSChildWindow(csdocument);
			}
			else if(command.equals("Band")){
				openBandChildWindow(csdocument);
			}
			else if(command.equals("Charge")){
				openChargeChildWindow(csdocument);
			}
			else if(command.equals("Import bdl")){
		    	// BDL import: choose the source, confirm or change the CSF target, convert, then
		    	// open. Cancelling either dialog returns before any file is written.
		    	JFileChooser chooser = makeFileChooser("bdl", "BDL File");		
				int returnVal = chooser.showOpenDialog(null);				
				if(returnVal == JFileChooser.APPROVE_OPTION){
					File file = chooser.getSelectedFile();
					
					String fname = file.getName();
					// pos must be above 0, so a leading dot is not taken as an extension:
					// "NaCl.bdl" gives "NaCl.csf", while ".bdl" gives ".bdl.csf".
					int pos = fname.lastIndexOf(".");
					String fnameCsf;
					if(0 < pos){
						fnameCsf = fname.substring(0, pos) + ".csf";
					}
					else{
						fnameCsf = fname + ".csf";
					}
					
					File newCsfFile = new File(file.getParentFile(), fnameCsf);
					
					// The three-argument chooser preselects the proposed file, so the user can
					// accept it or pick another path.
					JFileChooser chooserCsf = makeFileChooser("csf", "CSF File", newCsfFile);
					returnVal = chooserCsf.showOpenDialog(null);
					if (returnVal != JFileChooser.APPROVE_OPTION) {
					    return;
					}	
					
					newCsfFile = chooserCsf.getSelectedFile();
					// importBdlFile leaves an .xsf beside the source and writes the CSF. That file
					// must exist before openChemicalSampleInThread loads it by path on the next
					// line.
					importBdlFile(file, newCsfFile);
					
					Workspace.getInstance().openChemicalSampleInThread(newCsfFile.getPath());
				}
			}
			else if(command.equals("Import cif")){
		    	// CIF import repeats the BDL steps; only the converter differs, as importCifFile
		    	// builds the chemical sample directly instead of going through XSF.
		    	JFileChooser chooser = makeFileChooser("cif", "CIF File");		
				int returnVal = chooser.showOpenDialog(null);				
				if(returnVal == JFileChooser.APPROVE_OPTION){
					File file = chooser.getSelectedFile();
					
					String fname = file.getName();
					int pos = fname.lastIndexOf(".");
					String fnameCsf;
					if(0 < pos){
						fnameCsf = fname.substring(0, pos) + ".csf";
					}
					else{
						fnameCsf = fname + ".csf";
					}
					
					File newCsfFile = new File(file.getParentFile(), fnameCsf);
					
					JFileChooser chooserCsf = makeFileChooser("csf", "CSF File", newCsfFile);
					returnVal = chooserCsf.showOpenDialog(null);
					if (returnVal != JFileChooser.APPROVE_OPTION) {
					    return;
					}
					
					newCsfFile = chooserCsf.getSelectedFile();
					importCifFile(file, newCsfFile);
					
					Workspace.getInstance().openChemicalSampleInThread(newCsfFile.getPath());
				}
			}
			else if(command.equals("Import Phase input")){
		    	// An empty type makes the filter accept every file, so Phase input files can have
		    	// any extension.
		    	JFileChooser chooser = makeFileChooser("", "Phase Input File");		
				int returnVal = chooser.showOpenDialog(null);				
				if(returnVal == JFileChooser.APPROVE_OPTION){
					File file = chooser.getSelectedFile();
					
					String fname = file.getName();
					int pos = fname.lastIndexOf(".");
					String fnameCsf;
					if(0 < pos){
						fnameCsf = fname.substring(0, pos) + ".csf";
					}
					else{
						fnameCsf = fname + ".csf";
					}
					
					File newCsfFile = new File(file.getParentFile(), fnameCsf);
					
					JFileChooser chooserCsf = makeFileChooser("csf", "CSF File", newCsfFile);
					returnVal = chooserCsf.showOpenDialog(null);
					if (returnVal != JFileChooser.APPROVE_OPTION) {
					    return;
					}
					
					// The path chosen in the dialog replaces the proposed one. It then names
					// both the CSF and its "<name>.phase" folder.
					newCsfFile = chooserCsf.getSelectedFile();
					System.out.println("csf: " + newCsfFile);
					
					// Order matters: the CSF is written first, getPhaseDataDirectory then creates
					// "<name>.phase" beside it, and the source is copied in as phase_input.dat.
					// FileUtils.copyFile overwrites an earlier copy.
					importPhaseFile(file, newCsfFile);
					File phaseDir = getPhaseDataDirectory(newCsfFile);
					File phaseFile = new File(phaseDir, "phase_input.dat");
					FileUtils.copyFile(file, phaseFile);
					
					Workspace.getInstance().openChemicalSampleInThread(newCsfFile.getPath());
				}
			}
		}
		catch(Exception ex){
			// The stack trace goes to standard error, and the dialog shows only the exception's
			// toString text.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(Workspace.getInstance().getFrame(), ex.toString(), 
					command, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Returns the text before the last dot, e.g. "Si.csf" gives "Si". A file that does not exist,
	 * or whose only dot is at index 0 or absent, yields "", so the folders below would then be
	 * named ".ev" or ".io".
	 */
	private String getBodyName(File csfFile){
		if(csfFile.exists()){
			String name = csfFile.getName();
			int pos = name.lastIndexOf(".");
			if(0 < pos){
				return name.substring(0, pos);
			}
		}
		return "";
	}
	
	/**
	 * Builds the path "<body>.ev" beside the CSF; the folder is not created.
	 */
	private File getEvDir(File csfFile){		
		String bodyName = getBodyName(csfFile);
		File evDir = new File(csfFile.getParentFile(), bodyName + ".ev");
		return evDir;
	}
	
	/**
	 * Same as getEvDir but with the ".io" suffix; only the path is built.
	 */
	private File getIODir(File csfFile){		
		String bodyName = getBodyName(csfFile);
		File ioDir = new File(csfFile.getParentFile(), bodyName + ".io");
		return ioDir;
	}
	
	/**
	 * Works on the parsed structure/unit_cell block and returns 0.0 if it is missing. Lengths a,
	 * b, c are used when all three are positive; otherwise all three vectors must be present.
	 * Either way the result is the product of three lengths, and the angles are not read.
	 */
	private double readLatticeVolume(File file) throws Exception{
		double a = 0, b = 0, c = 0;
		double[] a_vector = null, b_vector = null, c_vector = null;
		
		PhaseInputData data = PhaseInputData.read(file);
		
		PhaseInputBlock block = data.getBlock("structure/unit_cell");
		if(block == null){
			return 0.0;
		}
		
		String value = block.getProperty("a");
		if(value != null){
			a = Util.parseDouble(value);
		}
		value = block.getProperty("b");
		if(value != null){
			b = Util.parseDouble(value);
		}
		value = block.getProperty("c");
		if(value != null){
			c = Util.parseDouble(value);
		}
		
		value = block.getProperty("a_vector");
		if(value != null){
			// Vector values are space-separated triples. Any other token count leaves that vector
			// null, which blocks the vector fallback below.
			StringTokenizer st = new StringTokenizer(value, " ");
			if(st.countTokens() == 3){
				a_vector = new double[]{Util.parseDouble(st.nextToken()), Util.parseDouble(st.nextToken()),
						Util.parseDouble(st.nextToken())};
			}
		}
		
		value = block.getProperty("b_vector");
		if(value != null){
			StringTokenizer st = new StringTokenizer(value, " ");
			if(st.countTokens() == 3){
				b_vector = new double[]{Util.parseDouble(st.nextToken()), Util.parseDouble(st.nextToken()),
						Util.parseDouble(st.nextToken())};
			}
		}
		value = block.getProperty("c_vector");
		if(value != null){
			StringTokenizer st = new StringTokenizer(value, " ");
			if(st.countTokens() == 3){
				c_vector = new double[]{Util.parseDouble(st.nextToken()), Util.parseDouble(st.nextToken()),
						Util.parseDouble(st.nextToken())};
			}
		}
		
		// Example: a=2, b=3, c=4 returns 24. A zero or missing length skips this branch.
		if(0 < a && 0 < b && 0 < c){
			return a*b*c;
		}		
		else if(a_vector != null && b_vector != null && c_vector != null){
			// Each length is the Euclidean norm, e.g. a_vector "3 4 0" gives 5. With b and c also
			// of length 5 the result is 125.
			a = Math.pow(Math.pow(a_vector[0], 2) + Math.pow(a_vector[1], 2) + Math.pow(a_vector[2], 2), .5);
			b = Math.pow(Math.pow(b_vector[0], 2) + Math.pow(b_vector[1], 2) + Math.pow(b_vector[2], 2), .5);
			c = Math.pow(Math.pow(c_vector[0], 2) + Math.pow(c_vector[1], 2) + Math.pow(c_vector[2], 2), .5);
			return a*b*c;
		}
		return 0.0;
	}
		
	
	// read lattice vexter		
	private double readLatticeVolume2(File file) throws Exception{
		// Scans raw text instead of PhaseInputData. It finds the first line starting with
		// unit_cell (case-insensitive), then reads until a line starting with "}", skipping "!"
		// lines and splitting each line on commas into "key = value" tokens.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		StringTokenizer st;
		String line;
		
		double a = 0, b = 0, c = 0;
		double[] a_vector = null, b_vector = null, c_vector = null;
				
		while((line = reader.readLine()) != null){
			if( line.trim().toLowerCase().startsWith("unit_cell")){
				while( (line = reader.readLine()) != null && !line.trim().startsWith("}")){
					if(line.trim().startsWith("!")){
						continue;
					}
					st = new StringTokenizer(line, ",");
					while(st.hasMoreTokens()){
						String token = st.nextToken().toLowerCase().trim();
						// The *_vector tests come before the bare "a", "b" and "c" prefixes,
						// because "a_vector" also starts with "a". Tokens are lowercased first, so
						// "A = 5.4" is matched.
						if(token.startsWith("a_vector")){
							int pos = token.indexOf("=");
							if(0 < pos){
								st = new StringTokenizer(token.substring(pos + 1), " ");
								if(st.countTokens() == 3){
									a_vector = new double[]{Util.parseDouble(st.nextToken()), Util.parseDouble(st.nextToken()),
											Util.parseDouble(st.nextToken())};
								}
							}
						}
						else if(token.startsWith("b_vector")){
							int pos = token.indexOf("=");
							if(0 < pos){
								st = new StringTokenizer(token.substring(pos + 1), " ");
								if(st.countTokens() == 3){
									b_vector = new double[]{Util.parseDouble(st.nextToken()), Util.parseDouble(st.nextToken()),
											Util.parseDouble(st.nextToken())};
								}
							}
						}
						else if(token.startsWith("c_vector")){
							int pos = token.indexOf("=");
							if(0 < pos){
								st = new StringTokenizer(token.substring(pos + 1), " ");
								if(st.countTokens() == 3){
									c_vector = new double[]{Util.parseDouble(st.nextToken()), Util.parseDouble(st.nextToken()),
											Util.parseDouble(st.nextToken())};
								}
							}
						}
						else if(token.startsWith("a")){
							int pos = token.indexOf("=");
							if(0 < pos){
								a = Util.parseDouble(token.substring(pos + 1));
							}
						}
						else if(token.startsWith("b")){
							int pos = token.indexOf("=");
							if(0 < pos){
								b = Util.parseDouble(token.substring(pos + 1));
							}
						}
						else if(token.startsWith("c")){
							int pos = token.indexOf("=");
							if(0 < pos){
								c = Util.parseDouble(token.substring(pos + 1));
							}
						}
					}
				}
				// Only the first unit_cell block is read; the outer loop stops after its closing
				// brace or end of file.
				break;
			}
		}
		reader.close();
		
		// Same choice as in readLatticeVolume: positive lengths first, then vector norms, else
		// 0.0.
		if(0 < a && 0 < b && 0 < c){
			return a*b*c;
		}		
		else if(a_vector != null && b_vector != null && c_vector != null){
			a = Math.pow(Math.pow(a_vector[0], 2) + Math.pow(a_vector[1], 2) + Math.pow(a_vector[2], 2), .5);
			b = Math.pow(Math.pow(b_vector[0], 2) + Math.pow(b_vector[1], 2) + Math.pow(b_vector[2], 2), .5);
			c = Math.pow(Math.pow(c_vector[0], 2) + Math.pow(c_vector[1], 2) + Math.pow(c_vector[2], 2), .5);
			return a*b*c;
		}
		return 0.0;
	}
	
	
	private JFileChooser makeFileChooser(final String type, final String description){
		// The dialog opens in currentDir.
		JFileChooser chooser = new JFileChooser(currentDir);
			
		FileFilter fileFilter =  new FileFilter() {
	        public boolean accept(File file) {
	            // Folders always pass so the user can navigate into them.
	            if (file.isDirectory()) {
	                return true;
	            }

	            // With a non-empty type, file names must end with it, case-sensitively and with no
	            // dot required: "x.cif" passes for "cif", "X.CIF" does not.
	            if(type != null && !type.equals("") == true){
		            if(!file.getName().endsWith(type)) {
		                return false;
		            }
	            }
	            return true;
	        }
	        public String getDescription() {
	            return description;
	        }
	    };
	    
	    // addChoosableFileFilter adds this filter and selects it, but the accept-all filter stays
	    // available in the dialog.
	    chooser.addChoosableFileFilter(fileFilter);
		return chooser;
	}
	
	private JFileChooser makeFileChooser(final String type, final String description, File file){
		// Same filter as the two-argument overload, plus a preselected file, so the proposed CSF
		// name is filled in when the dialog opens.
		JFileChooser chooser = new JFileChooser(currentDir);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setSelectedFile(file);
		FileFilter fileFilter =  new FileFilter() {
	        public boolean accept(File file) {
	            if (file.isDirectory()) {
	                return true;
	            }

	            if(type != null && !type.equals("") == true){
		            if(!file.getName().endsWith(type)) {
		                return false;
		            }
	            }
	            return true;
	        }
	        public String getDescription() {
	            return description;
	        }
	    };
	    
	    chooser.addChoosableFileFilter(fileFilter);
		return chooser;
	}
	
	private WorkspaceChildWindow getSelectedWindow(){
		// Takes the selected window from the main frame's MDI window manager and casts it to the
		// workspace child window type.
		MDIWindowManager windowManager = Workspace.getInstance().getMainFrame().getWindowManager();
		return (WorkspaceChildWindow)windowManager.getSelectedWindow();
	}
	
	/**
	 * The viewer windows each get a new View on the same document.
	 */
	private void openPhaseEVCurveChildWindow(ChemicalSampleDocument document) throws Exception{
		// A fresh View on the same document lets the new window render it without taking over the
		// caller's view; toFront then raises the added window.
		View view = new View(document);
		WorkspaceMainFrame mainFrame = Workspace.getInstance().getMainFrame();
		PhaseEVCurveChildWindow window = new PhaseEVCurveChildWindow(view, mainFrame, document);
		mainFrame.addChildWindow(window, true);
		window.toFront();
	}
	
	private void openSCFChildWindow(ChemicalSampleDocument document) throws Exception{
		// Same steps as openPhaseEVCurveChildWindow, with the SCF window.
		View view = new View(document);
		WorkspaceMainFrame mainFrame = Workspace.getInstance().getMainFrame();
		PhaseSCFChildWindow window = new PhaseSCFChildWindow(view, mainFrame, document);
		mainFrame.addChildWindow(window, true);
		window.toFront();
	}
	
	private void openDOSChildWindow(ChemicalSampleDocument document) throws Exception{
		// Same steps, with the DOS window.
		View view = new View(document);
		WorkspaceMainFrame mainFrame = Workspace.getInstance().getMainFrame();
		PhaseDOSChildWindow window = new PhaseDOSChildWindow(view, mainFrame, document);
		mainFrame.addChildWindow(window, true);
		window.toFront();
	}
	
	private void openBandChildWindow(ChemicalSampleDocument document) throws Exception{
		// Same steps, with the band window.
		View view = new View(document);
		WorkspaceMainFrame mainFrame = Workspace.getInstance().getMainFrame();
		PhaseBandChildWindow window = new PhaseBandChildWindow(view, mainFrame, document);
		mainFrame.addChildWindow(window, true);
		window.toFront();
	}
	
	private void openChargeChildWindow(ChemicalSampleDocument document) throws Exception{
		// Same steps, with the charge window.
		View view = new View(document);
		WorkspaceMainFrame mainFrame = Workspace.getInstance().getMainFrame();
		PhaseChargeChildWindow window = new PhaseChargeChildWindow(view, mainFrame, document);
		mainFrame.addChildWindow(window, true);
		window.toFront();
	}
	
	private void importPhaseFile(File file, File csfFile) throws Exception{
		System.out.println("phaesfile: " + file);
		// The source is parsed once, and makeXsfFile converts the parsed data to a temporary XSF
		// file.
		PhaseInputData data = PhaseInputData.read(file);
		
		File xsfFile = makeXsfFile(data);
		
		// A new document from the workspace template reads the XSF through its normal open path.
		// It is not added to any window here and serves only to produce a ChemicalSample for
		// MoleculeIO to write.
		ChemicalSampleDocument document = (ChemicalSampleDocument)Workspace.getWorkspaceWindowTemplate().createDocument();
		document.open(frame, xsfFile.getPath(), null, null);
		ChemicalSample chemSamp = document.getChemicalSample();
		MoleculeIO.write(chemSamp, csfFile.getAbsolutePath());
	}
	
	private void importBdlFile(File file, File csfFile) throws Exception{
		// Same round trip as importPhaseFile, but the XSF is written beside the BDL file rather
		// than to a temp file, and it stays there after the CSF is written.
		File xsfFile = makeXsfFile(file);
		ChemicalSampleDocument document = (ChemicalSampleDocument)Workspace.getWorkspaceWindowTemplate().createDocument();
		document.open(frame, xsfFile.getPath(), null, null);
		ChemicalSample chemSamp = document.getChemicalSample();
		MoleculeIO.write(chemSamp, csfFile.getAbsolutePath());
	}

	private void importCsfFile(File file, File csfFile) throws Exception{
		// Reads a CIF through makeXsfFromCifFile into an XSF beside it, then follows the same
		// document round trip into csfFile.
		File xsfFile = makeXsfFromCifFile(file);
		ChemicalSampleDocument document = (ChemicalSampleDocument)Workspace.getWorkspaceWindowTemplate().createDocument();
		document.open(frame, xsfFile.getPath(), null, null);
		ChemicalSample chemSamp = document.getChemicalSample();
		MoleculeIO.write(chemSamp, csfFile.getAbsolutePath());
	}
	
	private void importCifFile2(File file, File csfFile) throws Exception{
		// Same steps as importCsfFile.
		File xsfFile = makeXsfFromCifFile(file);
		ChemicalSampleDocument document = (ChemicalSampleDocument)Workspace.getWorkspaceWindowTemplate().createDocument();
		document.open(frame, xsfFile.getPath(), null, null);
		ChemicalSample chemSamp = document.getChemicalSample();
		MoleculeIO.write(chemSamp, csfFile.getAbsolutePath());
	}
	
	private void importCifFile(File file, File csfFile) throws Exception{		
		String path = csfFile.getPath();		
		// The sample is built in memory for the target path, using the file type derived from that
		// path. It is written only at the end, so a parse error leaves no CSF.
		ChemicalSample chemSamp = new ChemicalSample(path, CACheFileType.getFileType(path));
		BufferedReader reader = null;
		
		String spaceGroup = "";
		double[] cellLen = new double[3];
		double[] cellAng = new double[3];
		// Parallel lists filled one entry per atom row. Index i in each must refer to the same
		// atom, which the write loop below relies on.
		ArrayList<String> symbol = new ArrayList<String>();
		ArrayList<Double> fractX = new ArrayList<Double>();
		ArrayList<Double> fractY = new ArrayList<Double>();
		ArrayList<Double> fractZ = new ArrayList<Double>();	
		ArrayList<Integer> charge = new ArrayList<Integer>();			
		
		try{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			StringTokenizer st;
			String line;
			String key;
			String value;
			String value2;
			int idx;
			
			// First pass: only single-line "_key value" tags for cell lengths, angles and space
			// group are read. Keys are lowercased, so they are matched in lowercase. A trailing
			// "(n)" uncertainty such as "5.431(2)" is cut to "5.431". "_pm" lengths are divided by
			// 100, so 543.1 becomes 5.431.
			while((line = reader.readLine()) != null){				
				line = line.trim();				
				if(line.startsWith("_")){
					st = new StringTokenizer(line);
					key = st.nextToken().toLowerCase();
					value = "";	
					value2 = "";
					if(st.hasMoreTokens()){
						value = st.nextToken();
					}					
					idx = value.indexOf("(");		
					if(0 < idx){
						value2 = value.substring(0, idx);
					}
					else{
						value2 = value;
					}
					if(key.equals("_cell_length_a") == true){
						cellLen[0] = Util.parseDouble(value2);
					}
					else if(key.equals("_cell_length_b") == true){
						cellLen[1] = Util.parseDouble(value2);
					}
					else if(key.equals("_cell_length_c") == true){
						cellLen[2] = Util.parseDouble(value2);
					}
					
					else if(key.equals("_cell_length_a_pm") == true){
						cellLen[0] = Util.parseDouble(value2)/100;
					}
					else if(key.equals("_cell_length_b_pm") == true){
						cellLen[1] = Util.parseDouble(value2)/100;
					}
					else if(key.equals("_cell_length_c_pm") == true){
						cellLen[2] = Util.parseDouble(value2)/100;
					}
					
					else if(key.equals("_cell_angle_alpha") == true){
						cellAng[0] = Util.parseDouble(value2);
					}
					else if(key.equals("_cell_angle_beta") == true){
						cellAng[1] = Util.parseDouble(value2);
					}
					else if(key.equals("_cell_angle_gamma") == true){
						cellAng[2] = Util.parseDouble(value2);
					}
					else if(key.equals("_symmetry_space_group_name_h-m") == true){
						// The rest of the line, so a quoted "'P 1 21/c 1'" yields "P121/c1" once the
						// quotes and blanks are removed.
						spaceGroup = line.substring(key.length()).trim().replaceAll("['\"]", "");
						spaceGroup = spaceGroup.replaceAll(" ", "");						
					}
				}
			}
			reader.close();
			
			// The second pass reopens the file and starts again at the top to find loop_ blocks,
			// because the first reader was closed.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String token;
			
			while((line = reader.readLine()) != null){
				line = line.trim().toLowerCase();
				if(line.startsWith("loop_") == true){
					// Column positions count the "_" tag lines after loop_: tags label,
					// type_symbol, fract_x, fract_y, fract_z give positions 0 to 4. A tag line is
					// matched whole after trimming and lowercasing.
					int labelPos = -1;
					int typeSymPos = -1;
					int fractXPos = -1;
					int fractYPos = -1;
					int fractZPos = -1;
					int pos = 0;
					
					while(true){
						// The read-ahead limit covers one line (a CIF line holds at most 2048
						// characters), so reset() rewinds to the start of the first non-tag line.
						reader.mark(8192);
						line = reader.readLine();
						if(line == null){
							break;
						}
						line = line.trim().toLowerCase();
						if(line.startsWith("_") == true){
							if(line.equals("_atom_site_label") == true){
								labelPos = pos;
							}
							else if(line.equals("_atom_site_type_symbol") == true){
								typeSymPos = pos;
							}
							else if(line.equals("_atom_site_fract_x") == true){
								fractXPos = pos;
							}
							else if(line.equals("_atom_site_fract_y") == true){
								fractYPos = pos;
							}
							else if(line.equals("_atom_site_fract_z") == true){
								fractZPos = pos;
							}
							pos++;
						}
						else{
							// The first non-tag line is pushed back so the row loop reads it as
							// its first data row.
							reader.reset();
							break;
						}
					}
					
					// A loop without a label or without any one of the three fractional columns is
					// passed over. typeSymPos is recorded but not used to select data.
					if(0 <= labelPos && 0 <= fractXPos && 0 <= fractYPos && 0 <= fractZPos){
						while(true){
							reader.mark(8192);
							line = reader.readLine();
							if(line == null){
								break;
							}
							line = line.trim();
							// An empty line ends the data rows, as does a new "_" tag or "loop_",
							// which is pushed back for the next loop. A "#" comment is skipped.
							if(line.length() == 0){
								break;
							}
							if(line.startsWith("#") == true){
								continue;
							}
							if(line.startsWith("_") == true || line.toLowerCase().startsWith("loop_") == true){
								reader.reset();
								break;
							}
							// Tokens are split on whitespace and matched to columns by position.
							// An uncertainty suffix is cut first, e.g. "0.1250(3)" becomes
							// "0.1250".
							st = new StringTokenizer(line);
							pos = 0;
							
							// Every row records charge 0. Charge signs in labels are stripped by
							// getAtomLabelSubstring, not parsed.
							Integer thisCharge = 0;
							
							while(st.hasMoreTokens()){
								token = st.nextToken();
								idx = token.indexOf("(");
								if(0 < idx){
									token = token.substring(0, idx).trim();
								}
								if(pos == labelPos){
									// "O2-" becomes "O" and "Fe1" becomes "Fe"; the trimmed label
									// then serves as the element name for the periodic-table
									// lookup.
									token = getAtomLabelSubstring(token);									
									symbol.add(token);
								}
								else if(pos == fractXPos){
									fractX.add(Double.parseDouble(token));
								}
								else if(pos == fractYPos){
									fractY.add(Double.parseDouble(token));
								}
								else if(pos == fractZPos){
									fractZ.add(Double.parseDouble(token));
								}
								pos++;
							}
							charge.add(thisCharge);
						}
					}
				}
			}
					
			// L and Tc hold the lattice vectors as rows with a along x and b in the xy plane:
			// (a,0,0), (b·cosγ, b·sinγ, 0), (c·cosβ, c(cosα−cosβ·cosγ)/sinγ, c·W/sinγ). Tc also
			// gets an identity translation row and column. Example: a cubic cell of 5 Å gives a
			// diagonal of 5 and W=1.
			double[][] L = new double[3][3];
			double[][] Lt = new double[3][3];
			double[][] Tc = new double[4][4];
			double[][] Tf = new double[4][4];
			
			double a = cellLen[0];
			double b = cellLen[1];
			double c = cellLen[2];
			// Multiplying by π/180 converts the CIF's degrees to radians for the trigonometric
			// functions.
			double alpha = cellAng[0]*0.017453292519943295;
			double sinalp = Math.sin(alpha);
			double cosalp = Math.cos(alpha);		
			double beta = cellAng[1]*0.017453292519943295;
			double sinbet = Math.sin(beta);
			double cosbet = Math.cos(beta);
			double gamma = cellAng[2]*0.017453292519943295;
			double singam = Math.sin(gamma);
			double cosgam = Math.cos(gamma);		
			// W² = 1 − cos²α − cos²β − cos²γ + 2·cosα·cosβ·cosγ, and a·b·c·W is the cell volume.
			// abs keeps the square root defined if the expression comes out negative. All angles
			// at 90° give W=1.
			double W = 1.0 - cosalp*cosalp - cosbet*cosbet - cosgam*cosgam + 2.0*cosalp*cosbet*cosgam;
			W = Math.sqrt(Math.abs(W));
		
			Tc[0][1] = Tc[0][2] = Tc[0][3] = 0.0;
			Tc[1][2] = Tc[1][3] = 0.0;
			Tc[2][3] = 0.0;
			Tc[3][0] = Tc[3][1] = Tc[3][2] = 0.0;
			Tc[3][3] = 1.0;
			
			L[0][1] = L[0][2] = L[1][2] = 0.0;
			L[0][0] = Tc[0][0] = a;
			L[1][0] = Tc[1][0] = b * cosgam;
			L[1][1] = Tc[1][1] = b * singam;
			L[2][0] = Tc[2][0] = c * cosbet;
			L[2][1] = Tc[2][1] = (c * (cosalp - cosbet * cosgam))/ singam;
			L[2][2] = Tc[2][2] = (c * W) /singam;
			
			Cmu.matrixTranspose(L,Lt,3,3);
			
			// Reciprocal cell values: a cubic cell of 5 gives V=125, ar=br=cr=25/125=0.2, and all
			// three reciprocal cosines 0.
			double V = a * b * c * W;
			double ar = b * c * sinalp / V;
			double br = a * c * sinbet / V;
			double cr = a * b * singam / V;
			double cos_alphar = (cosbet * cosgam - cosalp)/(sinbet * singam);
			double cos_betar = (cosalp * cosgam - cosbet)/(sinalp * singam);
			double cos_gammar = (cosalp * cosbet - cosgam)/(sinalp * sinbet);
			
			// Tf receives the inverse of Tc, the map from Cartesian back to fractional
			// coordinates.
			Cmu.invert4by4(Tc, Tf);
			
			// The crystal part stores the cell as read from the CIF, in angstroms and degrees, not
			// the radians used above.
			SamplePart crystal = chemSamp.getOrMakeSamplePart(DataDictionary.CRYSTALID);			
			DoubleProperty aProperty = (DoubleProperty)crystal.getOrMakeProperty("a");
			DoubleProperty bProperty = (DoubleProperty)crystal.getOrMakeProperty("b");
			DoubleProperty cProperty = (DoubleProperty)crystal.getOrMakeProperty("c");
			DoubleProperty alphaProperty = (DoubleProperty)crystal.getOrMakeProperty("alpha");
			DoubleProperty betaProperty = (DoubleProperty)crystal.getOrMakeProperty("beta");
			DoubleProperty gammaProperty = (DoubleProperty)crystal.getOrMakeProperty("gamma");
			StringProperty spaceGroupProperty = (StringProperty)crystal.getOrMakeProperty("Space-Group");
			
			// One crystal row is added, and every atom is connected to it in the loop below.
			PartRef crystalPartRef = crystal.addNewPart();
			aProperty.set(crystalPartRef, cellLen[0]);
			bProperty.set(crystalPartRef, cellLen[1]);
			cProperty.set(crystalPartRef, cellLen[2]);
			alphaProperty.set(crystalPartRef, cellAng[0]);
			betaProperty.set(crystalPartRef, cellAng[1]);
			gammaProperty.set(crystalPartRef, cellAng[2]);
			spaceGroupProperty.set(crystalPartRef, spaceGroup);
			
			Atoms atoms = chemSamp.getAtomsTable();
			StringProperty sym = (StringProperty)atoms.getOrMakeProperty("sym");
			StringProperty atomNameProperty = (StringProperty)atoms.getOrMakeProperty("name");
			IntProperty anum = (IntProperty)atoms.getOrMakeProperty("anum");
			IntProperty chrg = (IntProperty)atoms.getOrMakeProperty("chrg");
			XYZProperty xyz = atoms.getXYZProperty();
			DoubleProperty xProperty = (DoubleProperty)atoms.getOrMakeProperty("fractional_X");
			DoubleProperty yProperty = (DoubleProperty)atoms.getOrMakeProperty("fractional_Y");
			DoubleProperty zProperty = (DoubleProperty)atoms.getOrMakeProperty("fractional_Z");
			IDSampleProperty idProperty = atoms.getIDProperty();
			DFlagProperty  dFlagProperty = atoms.getOrMakeDFlagProperty();
			HexProperty rflagProperty = (HexProperty)atoms.getOrMakeProperty("rflag");
			String name;
			double[] coords = new double[3];
			int atomicNumber;
			int atomIndex;
			
			Connectors connectors = chemSamp.getConnectorsTable();
			
			// If the table reports no fractional_X property, headers for all three axes are
			// registered in the DataDictionary instance, which is shared rather than per sample.
			if(atoms.getProperty("fractional_X") == null){
				SamplePropertyHeader fracX = 
						new SamplePropertyHeader("fractional_X", "angstrom", 6, 1, DataType.FLOAT, true, true);
				SamplePropertyHeader fracY = 
						new SamplePropertyHeader("fractional_Y", "angstrom", 6, 1, DataType.FLOAT, true, true);
				SamplePropertyHeader fracZ = 
						new SamplePropertyHeader("fractional_Z", "angstrom", 6, 1, DataType.FLOAT, true, true);
			
				DataDictionary.getInstance().addProperty(fracX);
				DataDictionary.getInstance().addProperty(fracY);
				DataDictionary.getInstance().addProperty(fracZ);
			}
			
			SampleProperty fractionalX = atoms.getOrMakeProperty("fractional_X");
			SampleProperty fractionalY = atoms.getOrMakeProperty("fractional_Y");
			SampleProperty fractionalZ = atoms.getOrMakeProperty("fractional_Z");
			
			// get(i) is read from every parallel list, so a data row lacking a fractional column
			// leaves that list shorter and makes get(i) throw for a later atom.
			for(int i=0;i<symbol.size();i++){
				name = symbol.get(i);
				
				coords[0] = fractX.get(i).doubleValue();
				coords[1] = fractY.get(i).doubleValue();
				coords[2] = fractZ.get(i).doubleValue();
			
				// fractional to cartesian coordinates
				Cmu.RTSPoint(coords, Tc, coords);	
				
				// Both the element lookup and the "name" property use the trimmed label. The
				// stored symbol is taken back from the atomic number.
				atomicNumber = PeriodicTable.getAtomicNumber(name);
				
				// addNewPart(1) adds one atom row, and its ID is turned into the row index used by
				// every per-atom setter below.
				PartRef atomPartRef = atoms.addNewPart(1);
				atomIndex = idProperty.IDtoIndex(atomPartRef);
				
				sym.put(atomIndex, PeriodicTable.getElementSymbol(atomicNumber));
				anum.set(atomIndex, atomicNumber);
				chrg.set(atomIndex, charge.get(i).intValue());
				xyz.setXYZ(atomIndex, coords);
				atomNameProperty.put(atomIndex, name);	
				dFlagProperty.setValid(atomIndex, true);
				dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
				// display style flags
				rflagProperty.set(atomIndex, 20496);
				// Each atom is linked to the single crystal row created above.
				connectors.connect(atomPartRef, crystalPartRef, 0);
				
				fractionalX.put(i, fractX.get(i));
				fractionalY.put(i, fractY.get(i));
				fractionalZ.put(i, fractZ.get(i));
			}
			
			// The CSF is written only after all atoms and cell values are set.
			MoleculeIO.write(chemSamp, csfFile.getAbsolutePath());
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			if(reader != null){
				try{
					reader.close();
				}
				catch(Exception exx){
				}
			}
		}
	}
	
	private File getPhaseDataDirectory(File csfFile) throws Exception{
		// A directory path is rejected before any name is derived.
		if(csfFile.isDirectory() == true){
			throw new Exception("Directory !");
		}
		
		File dir = csfFile.getParentFile();
		String phaseDirName;
		
		String fname = csfFile.getName();
		int pos = fname.lastIndexOf(".");
		// "Si.csf" gives "Si.phase". A name without a dot past index 0 is kept whole, so ".csf"
		// gives ".csf.phase".
		if(0 < pos){
			phaseDirName = fname.substring(0, pos) + ".phase";
		}
		else{
			phaseDirName = fname + ".phase";
		}
		
		File phaseDir = new File(dir, phaseDirName);
		// mkdir creates only the last level, so the CSF's parent folder must already exist.
		if(phaseDir.exists() == false){
			phaseDir.mkdir();
		}
		return phaseDir;
	}
	
	private File exportBdlToPhaseInputFile(File file, File dir) throws Exception{
		BufferedReader reader = null;
		File phaseInputFile;
		String line;
		StringTokenizer st;
		PhaseInputData data;
		
		String fname = file.getName();
		String phaseDirName;
		int pos = fname.lastIndexOf(".");
		
		if(0 < pos){
			phaseDirName = fname.substring(0, pos) + ".phase";
		}
		else{
			phaseDirName = fname + ".phase";
		}
		
		// Folder naming matches getPhaseDataDirectory but is rooted at dir, not at the file's own
		// folder.
		File phaseDir = new File(dir, phaseDirName);
		if(phaseDir.exists() == false){
			phaseDir.mkdir();
		}
		
		phaseInputFile = new File(phaseDir, "phase_input.dat");
		
		try{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));		
   	
			line = reader.readLine();
			st = new StringTokenizer(line);
			st.nextToken();
   	
			data = new PhaseInputData();
   	
			PhaseInputBlock structureBlock = new PhaseInputBlock("structure", null);
			PhaseInputBlock unitCellBlock = new PhaseInputBlock("unit_cell", null);
			PhaseInputBlock atomListBlock = new PhaseInputBlock("atom_list", null);
			String[] colNamesAtomsTable = new String[]{"rx", "ry", "rz", "weight", "element", "mobile"};
			PhaseInputTable atomsTable = new PhaseInputTable("atoms", colNamesAtomsTable, null, null);
			String[] colNamesElementListTable = 
					new String[]{"element", "atomic_number", "mass", "zeta", "deviation"};
			PhaseInputTable elementListTable = 
					new PhaseInputTable("element_list", colNamesElementListTable, null, null);
   	
			data.addBlock(structureBlock);
			structureBlock.addBlock(unitCellBlock);
			structureBlock.addBlock(atomListBlock);
			structureBlock.addTable(elementListTable);
			
			atomListBlock.addTable(atomsTable);
   	
			// The cell is always declared primitive, and a, b, c and the angles are copied as the
			// raw text from the file.
			unitCellBlock.setProperty("unit_cell_type", "primitive");
   	
			String latticeA = st.nextToken();
			String latticeB = st.nextToken();
			String latticeC = st.nextToken();
   	
			unitCellBlock.setProperty("a", latticeA);
			unitCellBlock.setProperty("b", latticeB);
			unitCellBlock.setProperty("c", latticeC);
   	
			line = reader.readLine();
			st = new StringTokenizer(line);
			st.nextToken();
   	
			String latticeAlpha = st.nextToken();
			String latticeBeta = st.nextToken();
			String latticeGamma = st.nextToken();
   	
			unitCellBlock.setProperty("alpha", latticeAlpha);
			unitCellBlock.setProperty("beta", latticeBeta);
			unitCellBlock.setProperty("gamma", latticeGamma);
		
			line = reader.readLine();
			st = new StringTokenizer(line);
			st.nextToken();
   	
			String atomType;
			int atomicNumber;
			double atomicWeight;
			int numAtomType = Integer.parseInt(st.nextToken());
			int numBonds = Integer.parseInt(st.nextToken());
   	
			// Atom rows are declared Cartesian, and the x, y, z text is copied as read.
			atomListBlock.setProperty("coordinate_system", "cartesian");
			
			for(int i=0;i<numAtomType;i++){
				line = reader.readLine();
				st = new StringTokenizer(line);
				st.nextToken();
				atomType = st.nextToken();
				numBonds = Integer.parseInt(st.nextToken());
				int numAtoms = Integer.parseInt(st.nextToken());
				numBonds = Integer.parseInt(st.nextToken());
				
				atomicNumber = PeriodicTable.getAtomicNumber(atomType);
				atomicWeight = PeriodicTable.getAtomicWeight(atomicNumber);
				
				for(int j=0;j<numAtoms;j++){
					line = reader.readLine();
					st = new StringTokenizer(line);
					st.nextToken();
					st.nextToken();
					st.nextToken();
					String coordX = st.nextToken();
					String coordY = st.nextToken();
					String coordZ = st.nextToken();
					
					// A missing 7th token makes nextToken throw, which is caught so the weight is
					// unchanged. The element row gets the last weight given among the type's
					// atoms, or the periodic-table weight if none is given.
					try{
						String weightText = st.nextToken();
						if(weightText != null){
							atomicWeight = Util.parseDouble(weightText);
						}
					}
					catch(Exception ex){
					}
						
					// Each atom row gets "1" in both its weight and mobile columns; the atomic
					// weight goes only to the element list.
					atomsTable.addRow(new String[]{coordX, coordY, coordZ, "1", atomType, "1"});
				}
				// zeta "0.00" and deviation "3.5" are the same for every element.
				elementListTable.addRow(new String[]{atomType, String.valueOf(atomicNumber), String.valueOf(atomicWeight),
						"0.00", "3.5"});
			}
			data.write(phaseInputFile);
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			if(reader != null){
				try{
					reader.close();
				}
				catch(Exception exx){	
				}
			}
		}
		return phaseInputFile;
	}
	
	private File makeXsfFile(File file) throws Exception{
		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		
		String fname = file.getName();
		
		// The name's last three characters are replaced, so "NaCl.bdl" becomes "NaCl.xsf"; a
		// three-letter extension is expected.
		String fnameXsf = fname.substring(0, fname.length() - 3) + "xsf";
		
		File fileXsf = new File(file.getParentFile(), fnameXsf);
		
		try{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileXsf)));
			
			StringTokenizer st;
			String line;
			
			// Header: a keyword line and three placeholder comment lines, then cell lengths and
			// angles and fixed settings. The space group is always P-1 for BDL input.
			writer.write("CrystalStructure");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			
			line = reader.readLine();
			StringTokenizer st2 = new StringTokenizer(line);
			st2.nextToken();
			// Lengths are parsed and printed as doubles, so "5" is written as "5.0".
			double latticeA = Util.parseDouble(st2.nextToken());
			double latticeB = Util.parseDouble(st2.nextToken());
			double latticeC = Util.parseDouble(st2.nextToken());
			
			writer.write("a = " + latticeA);
			writer.newLine();				
			writer.write("b = " + latticeB);
			writer.newLine();
			writer.write("c = " + latticeC);
			writer.newLine();
   	
			line = reader.readLine();
			st2 = new StringTokenizer(line);
			st2.nextToken();
   	
			double latticeAlpha = Util.parseDouble(st2.nextToken());
			double latticeBeta = Util.parseDouble(st2.nextToken());
			double latticeGamma = Util.parseDouble(st2.nextToken());
   	
			writer.write("alpha = " + latticeAlpha);
			writer.newLine();
			writer.write("beta = " + latticeBeta);
			writer.newLine();
			writer.write("gamma = " + latticeGamma);
			writer.newLine();
			writer.write("scale = 1");
			writer.newLine();
			writer.write("Repeat cell = 1 1 1");
			writer.newLine();
			writer.write("Space Group = P-1");
			writer.newLine();
			writer.write("Descriptor = none");
			writer.newLine();
			writer.write("Temperature Factor = UIJ");
			writer.newLine();
   	
			line = reader.readLine();
			st2 = new StringTokenizer(line);
			st2.nextToken();
   	
			String atomType;
			int numAtomType = Integer.parseInt(st2.nextToken());
			int numBonds = Integer.parseInt(st2.nextToken());
			
			int numAtoms;
			int atomicNumber;
			for(int i=0;i<numAtomType;i++){
				line = reader.readLine();
				st = new StringTokenizer(line);
				st.nextToken();
				atomType = st.nextToken();
				// The header's 5th token, the last value assigned to numBonds, sets how many lines
				// are skipped after this type's atoms.
				numBonds = Integer.parseInt(st.nextToken());
				numAtoms = Integer.parseInt(st.nextToken());
				numBonds = Integer.parseInt(st.nextToken());
				
				for(int j=0;j<numAtoms;j++){
					line = reader.readLine();
					st = new StringTokenizer(line);
					st.nextToken();
					st.nextToken();
					// The 3rd token must be an integer atomic number, or Integer.parseInt throws
					// and the import fails.
					atomicNumber = Integer.parseInt(st.nextToken());
					double coordX = Util.parseDouble(st.nextToken());
					double coordY = Util.parseDouble(st.nextToken());
					double coordZ = Util.parseDouble(st.nextToken());
					// The weight column is optional, as in exportBdlToPhaseInputFile; it is not written.
					double weight = st.hasMoreTokens() ? Util.parseDouble(st.nextToken()) : PeriodicTable.getAtomicWeight(atomicNumber);
					
					// Names count from 1 within each type, so the second Na atom is "Na2". Fields
					// are tab-separated (char 9), and six "0.0" fields follow the coordinates.
					writer.write(atomType + (j+1));
					writer.write(9);
					writer.write("" + coordX);
					writer.write(9);
					writer.write("" + coordY);
					writer.write(9);					
					writer.write("" + coordZ);
					writer.write(9);
					writer.write("" + "0.0");
					writer.write(9);					
					writer.write("" + "0.0");
					writer.write(9);					
					writer.write("" + "0.0");	
					writer.write(9);					
					writer.write("" + "0.0");	
					writer.write(9);					
					writer.write("" + "0.0");
					writer.write(9);					
					writer.write("" + "0.0");
					writer.newLine();
				}
				// bond lines are read and skipped
				for(int j=0;j<numBonds;j++){
					line = reader.readLine();
					st = new StringTokenizer(line);
					st.nextToken();
					// Each skipped line still needs at least four tokens, with integers in the 2nd
					// and 3rd, or parsing throws.
					atomicNumber = Integer.parseInt(st.nextToken());
					numAtoms = Integer.parseInt(st.nextToken());
					String atomName = st.nextToken();
				}
			}
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			if(reader != null){
				try{
					reader.close();
				}
				catch(Exception exx){
				}
			}
			// Closing the writer flushes the buffered text, so the XSF is complete before
			// importBdlFile opens it.
			if(writer != null){
				try{
					writer.close();
				}
				catch(Exception exx){
				}
			}
		}
		return fileXsf;
	}

	private File makeXsfFromCifFile(File file) throws Exception{
		
		BufferedReader reader = null;
		
		String fname = file.getName();
		// Same name rule as the BDL converter: "quartz.cif" becomes "quartz.xsf".
		String fnameXsf = fname.substring(0, fname.length() - 3) + "xsf";
		
		File fileXsf = new File(file.getParentFile(), fnameXsf);
		
		double[] cellLen = new double[3];
		double[] cellAng = new double[3];
		StringTokenizer st;
		String line;
		String key;
		String value;
		String value2;
		
		ArrayList<String> symbol = new ArrayList<String>();
		ArrayList<String> fractX = new ArrayList<String>();
		ArrayList<String> fractY = new ArrayList<String>();
		ArrayList<String> fractZ = new ArrayList<String>();
		ArrayList<Integer> charge = new ArrayList<Integer>();		
		
		String spaceGroup = "";
		
		try{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));			
			
			// First pass, same tag handling as importCifFile: cell lengths, "_pm" lengths divided
			// by 100, angles and the H-M space group.
			while((line = reader.readLine()) != null){
				
				line = line.trim();				
				if(line.startsWith("_")){
					st = new StringTokenizer(line);
					key = st.nextToken().toLowerCase();
					value = "";	
					value2 = "";
					
					if(st.hasMoreTokens()){
						value = st.nextToken();
					}
					
					int idx = value.indexOf("(");					
					if(0 < idx){
						value2 = value.substring(0, idx);
					}
					else{
						value2 = value;
					}
					
					if(key.equals("_cell_length_a") == true){
						cellLen[0] = Util.parseDouble(value2);
					}
					else if(key.equals("_cell_length_b") == true){
						cellLen[1] = Util.parseDouble(value2);
					}
					else if(key.equals("_cell_length_c") == true){
						cellLen[2] = Util.parseDouble(value2);
					}
					else if(key.equals("_cell_length_a_pm") == true){
						cellLen[0] = Util.parseDouble(value2)/100;
					}
					else if(key.equals("_cell_length_b_pm") == true){
						cellLen[1] = Util.parseDouble(value2)/100;
					}
					else if(key.equals("_cell_length_c_pm") == true){
						cellLen[2] = Util.parseDouble(value2)/100;
					}
					else if(key.equals("_cell_angle_alpha") == true){
						cellAng[0] = Util.parseDouble(value);
					}
					else if(key.equals("_cell_angle_beta") == true){
						cellAng[1] = Util.parseDouble(value);
					}
					else if(key.equals("_cell_angle_gamma") == true){
						cellAng[2] = Util.parseDouble(value);
					}
					else if(key.equals("_symmetry_space_group_name_h-m") == true){
						spaceGroup = line.substring(key.length()).trim().replaceAll("['\"]", "");
						spaceGroup = spaceGroup.replaceAll(" ", "");						
					}
				}
			}
			reader.close();
					
			String token;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));			
			
			// Second pass finds loop_ blocks with the same column-position and mark/reset rules as
			// importCifFile.
			while((line = reader.readLine()) != null){
				line = line.trim().toLowerCase();
				if(line.startsWith("loop_") == true){
					int labelPos = -1;
					int typeSymPos = -1;
					int fractXPos = -1;
					int fractYPos = -1;
					int fractZPos = -1;
					int pos = 0;
					
					while(true){
						reader.mark(8192);
						line = reader.readLine();
						if(line == null){
							break;
						}
						line = line.trim().toLowerCase();
						if(line.startsWith("_") == true){
							if(line.equals("_atom_site_label") == true){
								labelPos = pos;
							}
							else if(line.equals("_atom_site_type_symbol") == true){
								typeSymPos = pos;
							}
							else if(line.equals("_atom_site_fract_x") == true){
								fractXPos = pos;
							}
							else if(line.equals("_atom_site_fract_y") == true){
								fractYPos = pos;
							}
							else if(line.equals("_atom_site_fract_z") == true){
								fractZPos = pos;
							}
							pos++;
						}
						else{
							reader.reset();
							break;
						}
					}
					
					if(0 <= labelPos && 0 <= fractXPos && 0 <= fractYPos && 0 <= fractZPos){
						while(true){
							reader.mark(8192);
							line = reader.readLine();
							if(line == null){
								break;
							}
							line = line.trim();
							if(line.length() == 0){
								break;
							}
							if(line.startsWith("#") == true){
								continue;
							}
							if(line.startsWith("_") == true || line.toLowerCase().startsWith("loop_") == true){
								reader.reset();
								break;
							}
							st = new StringTokenizer(line);
							pos = 0;
							
							Integer thisCharge = 0;
							
							while(st.hasMoreTokens()){
								token = st.nextToken();
								int idx = token.indexOf("(");
								
								if(0 < idx){
									token = token.substring(0, idx).trim();
								}
								if(pos == labelPos){  
									
									//suppress charge symbol (e.g., O2-, Mn3+, Ca2+)									
									token = getAtomLabelSubstring(token);
									
									symbol.add(token);
									
								}
								else if(pos == fractXPos){
									// Coordinates stay text and are written verbatim after the
									// "(n)" cut, e.g. "0.4697(1)" is written as "0.4697".
									fractX.add(token);
								}
								else if(pos == fractYPos){
									fractY.add(token);
								}
								else if(pos == fractZPos){
									fractZ.add(token);
								}
								pos++;
							}
							charge.add(thisCharge);
						}
					}
				}
			}
			
			// With no atom rows the overload returns without creating fileXsf, but its path is
			// still returned.
			makeXsfFile(fileXsf, spaceGroup, cellLen, cellAng, symbol, fractX, fractY, fractZ, charge);
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			if(reader != null){
				try{
					reader.close();
				}
				catch(Exception exx){
				}
			}
		}
		return fileXsf;
	}
	
	//if charge symbol (e.g., O2-, Mn3+, Ca2+) exist,  acquire substring
	private String getAtomLabelSubstring(String label){
		// Each delimiter in turn cuts the label at its first occurrence past index 0, so "Mn3+" is
		// cut at "+" to "Mn3" and then at "3" to "Mn". A character at index 0 never cuts, and a
		// label without delimiters is returned as is.
		String[] delimiters = new String[]{"+", "-", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		int idx;
		
		for(int i=0;i<delimiters.length;i++){
			idx = label.indexOf(delimiters[i]);
			if(0 < idx){
				label = label.substring(0, idx).trim();
			}
		}	
		return label;
	}

	private Integer getCharge(String label){
		int charge = 0;		
		// Digits are tried in the order 0 to 9, not in string order, and only one character is
		// read: "Mn3+" gives 3, "O2-" gives -2 and "Fe21+" gives 1.
		String[] numbers = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		int posPlus = label.indexOf("+");
		int posMinus = label.indexOf("-");
		int posNumber = -1;
		String numStr = "";
		
		for(int i=0;i<numbers.length;i++){
			posNumber = label.indexOf(numbers[i]);
			if(0 < posNumber){
				charge = Integer.parseInt(label.substring(posNumber, posNumber + 1));
				break;
			}
		}
		
		// A sign without a digit means ±1, e.g. "Na+" gives 1 and "Cl-" gives -1. When both signs
		// occur, "+" is checked first and wins.
		if(0 < posPlus){
			if(charge == 0){
				charge = 1;
			}
		}
		else if(0 < posMinus){
			if(charge == 0){
				charge = -1;
			}
			else{
				charge  = charge*(-1);
			}
		}
		return charge;
	}
	
	private void makeXsfFile(File file, String spaceGroup,
			double[] unitlen, double[] angle, 
			ArrayList<String> atoms, 
			ArrayList<String> coordX, ArrayList<String> coordY, ArrayList<String> coordZ, ArrayList<Integer> charge) 
				throws Exception{
		
		// An empty atom list returns before the file is opened, so no file is created.
		if(atoms.size() == 0) return;
		
		BufferedWriter writer = null;
		
		try{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			
			writer.write("CrystalStructure");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			writer.write("a = " + unitlen[0]);
			writer.newLine();				
			writer.write("b = " + unitlen[1]);
			writer.newLine();
			writer.write("c = " + unitlen[2]);
			writer.newLine();
   	
			writer.write("alpha = " + angle[0]);
			writer.newLine();
			writer.write("beta = " + angle[1]);
			writer.newLine();
			writer.write("gamma = " + angle[2]);
			writer.newLine();
			writer.write("scale = 1");
			writer.newLine();
			writer.write("Repeat cell = 1 1 1");
			writer.newLine();
			// An empty space group, as when the CIF has no H-M tag, falls back to P-1.
			if(0 < spaceGroup.length()){
				writer.write("Space Group = " + spaceGroup);
			}
			else{
				writer.write("Space Group = P-1");
			}
			writer.newLine();
			writer.write("Descriptor = none");
			writer.newLine();
			writer.write("Temperature Factor = UIJ");
			writer.newLine();
			
			// Atoms are grouped by label, so each label's atoms are numbered 1, 2, … in input
			// order. HashMap iteration leaves the order of the groups unspecified, e.g. Si1 O1 O2
			// or O1 O2 Si1.
			HashMap<String, ArrayList<Integer>> hmAtoms = new HashMap<String, ArrayList<Integer>>();
			ArrayList<Integer> alIdx;
			
			for(int i=0;i<atoms.size();i++){
				alIdx = hmAtoms.get(atoms.get(i));
				if(alIdx == null){
					alIdx = new ArrayList<Integer>();
					hmAtoms.put(atoms.get(i), alIdx);			
				}
				alIdx.add(i);
			}
			
			String name;
			String symbol;
			int idx;
			Iterator<Map.Entry<String, ArrayList<Integer>>> it = hmAtoms.entrySet().iterator();
			while(it.hasNext()){		
				Map.Entry<String, ArrayList<Integer>> entry = it.next();
				symbol = entry.getKey();
				alIdx = entry.getValue();
				for(int i=0;i<alIdx.size();i++){
					idx = alIdx.get(i);
					name = symbol + (i+1);
					
					writer.write(name);
					writer.write(9);
					writer.write("" + coordX.get(idx));
					writer.write(9);
					writer.write("" + coordY.get(idx));
					writer.write(9);					
					writer.write("" + coordZ.get(idx));
					writer.write(9);
					writer.write("" + "0.0");
					writer.write(9);					
					writer.write("" + "0.0");
					writer.write(9);					
					writer.write("" + "0.0");	
					writer.write(9);					
					writer.write("" + "0.0");	
					writer.write(9);					
					writer.write("" + "0.0");
					writer.write(9);					
					writer.write("" + "0.0");
					writer.newLine();					
				}
			}
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			if(writer != null){
				try{
					writer.close();
				}
				catch(Exception exx){
				}
			}
		}
		return;
	}
	
	/**
	 * Writes to a temp file named "phase....xsf". If there is no unit_cell
	 * block, or it has neither "a" nor "a_vector", lengths of 0 and 90-degree angles are written.
	 */
	private File makeXsfFile(PhaseInputData data) throws Exception{
		
		BufferedWriter writer = null;
		// createTempFile picks a unique name in the system temp folder; nothing here deletes it.
		File fileXsf = File.createTempFile("phase", ".xsf");
		
		try{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileXsf)));
			
			String latticeA = null;
			String latticeB = null;
			String latticeC = null;
			String latticeAlpha = null;
			String latticeBeta = null;
			String latticeGamma = null;
			
			writer.write("CrystalStructure");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			writer.write("Comment");
			writer.newLine();
			
			PhaseInputBlock unitCellBlock = data.getBlock("structure/unit_cell");
			if(unitCellBlock != null){
				latticeA = unitCellBlock.getProperty("a");
				latticeB = unitCellBlock.getProperty("b");
				latticeC = unitCellBlock.getProperty("c");
				
				latticeAlpha = unitCellBlock.getProperty("alpha");
				latticeBeta = unitCellBlock.getProperty("beta");
				latticeGamma = unitCellBlock.getProperty("gamma");
				
				// A cell given by its vectors alone: their lengths and the angles between them.
				if(latticeA == null && unitCellBlock.getProperty("a_vector") != null){
					double[][] v = new double[3][3];
					double[] cell = new double[6];
					for(int i=0;i<3;i++){
						// The key is built from "abc".charAt(i), giving a_vector, b_vector and
						// c_vector, so all three must be present, each with three numbers.
						StringTokenizer st = new StringTokenizer(unitCellBlock.getProperty("abc".charAt(i) + "_vector"));
						for(int j=0;j<3;j++){
							v[i][j] = Util.parseDouble(st.nextToken());
						}
						cell[i] = Math.sqrt(v[i][0]*v[i][0] + v[i][1]*v[i][1] + v[i][2]*v[i][2]);
					}
					for(int i=0;i<3;i++){
						// Angle i lies between the other two vectors, j=(i+1)%3 and k=(i+2)%3:
						// alpha from b and c, beta from c and a, gamma from a and b. Vectors
						// (5,0,0), (0,5,0), (0,0,5) give lengths 5 and angles acos(0)=90°.
						int j = (i + 1)%3, k = (i + 2)%3;
						cell[3 + i] = Math.toDegrees(Math.acos((v[j][0]*v[k][0] + v[j][1]*v[k][1] + v[j][2]*v[k][2])/(cell[j]*cell[k])));
					}
					latticeA = "" + cell[0];
					latticeB = "" + cell[1];
					latticeC = "" + cell[2];
					latticeAlpha = "" + cell[3];
					latticeBeta = "" + cell[4];
					latticeGamma = "" + cell[5];
				}
			}
			
			// Only a decides this branch; b, c and the angles are written as whatever text they
			// hold.
			if(latticeA != null){
				writer.write("a = " + latticeA);
				writer.newLine();
				writer.write("b = " + latticeB);
				writer.newLine();
				writer.write("c = " + latticeC);
				writer.newLine();
				writer.write("alpha = " + latticeAlpha);
				writer.newLine();
				writer.write("beta = " + latticeBeta);
				writer.newLine();
				writer.write("gamma = " + latticeGamma);
				writer.newLine();				
			}
			else{
				writer.write("a = " + 0);
				writer.newLine();
				writer.write("b = " + 0);
				writer.newLine();
				writer.write("c = " + 0);
				writer.newLine();
				writer.write("alpha = " + 90.0);
				writer.newLine();
				writer.write("beta = " + 90.0);
				writer.newLine();
				writer.write("gamma = " + 90.0);
				writer.newLine();				
			}
						
			writer.write("scale = 1");
			writer.newLine();
			writer.write("Repeat cell = 1 1 1");
			writer.newLine();
			writer.write("Space Group = P-1");
			writer.newLine();
			writer.write("Descriptor = none");
			writer.newLine();
			writer.write("Temperature Factor = UIJ");
			writer.newLine();
			
			// Numbering per element starts at 0 here: the first Si row is written as "Si0", the
			// next as "Si1", and rows keep table order.
			HashMap<String, Integer> atomCounts = new HashMap<String, Integer>();

			PhaseInputBlock atomListBlock = data.getBlock("structure/atom_list");
			if(atomListBlock != null){
				PhaseInputTable atomsTable = atomListBlock.getTable("atoms");
				if(atomsTable != null){
					int nRows = atomsTable.getNumberOfRows();
					String element;
					String rx;
					String ry;
					String rz;
					Integer atomCount; 
					
					for(int i=0;i<nRows;i++){
						// Coordinates are copied as text without conversion; the input's
						// coordinate_system property is not read here.
						element = atomsTable.getValue(i, "element");
						rx = atomsTable.getValue(i, "rx");
						ry = atomsTable.getValue(i, "ry");
						rz = atomsTable.getValue(i, "rz");		
						
						atomCount = atomCounts.get(element);
						if(atomCount == null){
							atomCount = 0;
						}
						else{
							atomCount++;
						}
						atomCounts.put(element, atomCount);
						writeXsfAtomLine(writer, element, atomCount, rx, ry, rz);
					}
				}
			}
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			if(writer != null){
				try{
					writer.close();
				}
				catch(Exception exx){
				}
			}
		}
		return fileXsf;
	}
	
	private void writeXsfAtomLine(BufferedWriter writer, String atomType, int num, String coordX, String coordY, String coordZ) throws Exception{
		// One atom line: name, x, y, z, then six "0.0" fields, all separated by tabs (char 9), the
		// same layout the other writers build inline.
		writer.write(atomType + num);
		writer.write(9);
		writer.write("" + coordX);
		writer.write(9);
		writer.write("" + coordY);
		writer.write(9);					
		writer.write("" + coordZ);
		writer.write(9);
		writer.write("" + "0.0");
		writer.write(9);					
		writer.write("" + "0.0");
		writer.write(9);					
		writer.write("" + "0.0");	
		writer.write(9);					
		writer.write("" + "0.0");	
		writer.write(9);					
		writer.write("" + "0.0");
		writer.write(9);					
		writer.write("" + "0.0");
		writer.newLine();
	}

	private boolean saveChemicalSample(ChemicalSampleDocument document){
		JFrame frame = Workspace.getInstance().getFrame();
		// The dialog's message is the literal text "CHEMSAMP_NOT_SAVED". OK_OPTION equals
		// YES_OPTION, so Yes saves. True is returned only after a successful save; No, Cancel,
		// closing the dialog or an IOException all give false.
		int choice = JOptionPane.showConfirmDialog(frame, "CHEMSAMP_NOT_SAVED");
		if(choice == JOptionPane.OK_OPTION){
			try{
				document.save();
				return true;
			}
			catch(IOException ioe){
				JOptionPane.showMessageDialog(frame, "");
				return false;
			}
		}
		return false;
	}
	
	private static void isIFCheckout() {
	    // Runs the license check and drops its result, so any dialog it shows is the only effect.
	    checkoutIFLicense();
	}
	
	private static boolean checkoutIFLicense() {
	    // Returns true only when getInstance returns a non-null license; a null return gives false
	    // with no dialog.
	    License license = null;
	    String errMessage = null;
	    try {
	      license = PluginLicense.getInstance(License.Feature.PHASE_IF, true);
	    }
	    catch (RuntimeException e)
	    {
	      // license is assigned only when getInstance returns, so after a throw it is still null
	      // and the message built from the feature name is shown.
	      if (license == null) {
	        e.printStackTrace();
	        errMessage = "Cannot use " + License.Feature.PHASE_IF + ".  " + 
	          License.Feature.PHASE_IF + " license is invalid.";
	      } else {
	        e.printStackTrace();
	        errMessage = license.getInValidLicenseErrMsg();
	      }

	      // Message type 0 is JOptionPane.ERROR_MESSAGE; the null parent centers the dialog on the
	      // screen.
	      JOptionPane.showMessageDialog(null, errMessage, 
	        "Invalid license", 0);
	      return false;
	    }
	    return license != null;
	  }
}
