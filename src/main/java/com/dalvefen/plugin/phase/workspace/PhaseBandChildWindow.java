/*
 * Builds a workspace window that charts the band structure computed for a chemical sample. The
 * constructor finds the sample's result folder and the band k-point template, and shows a message
 * and stops if a file is missing. Otherwise getData parses both files into an NfenergyData, which
 * a BandChartPanelBuilder turns into the chart panel.
 */
package com.dalvefen.plugin.phase.workspace;

import com.dalvefen.framework.mdi.View;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.jfreeproxy.phase.BandChartPanelBuilder;
import com.scigress.jfreeproxy.phase.EnergyData;
import com.scigress.workspace.ChemicalSampleDocument;
import com.scigress.workspace.WorkspaceChildWindow;
import com.scigress.workspace.WorkspaceMainFrame;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PhaseBandChildWindow extends WorkspaceChildWindow{

	private PhaseBandChildWindow m_thiswin = this;

	private File csfDir;
	private File csfFile;
	private String dataName;

	private ChemicalSample chemSamp;
	
	private BandChartPanelBuilder m_chartbuilder;
			
	public PhaseBandChildWindow(View view, WorkspaceMainFrame mainFrame, ChemicalSampleDocument document)	throws Exception {
		super(view, mainFrame);
		
		chemSamp = document.getChemicalSample();
		File phaseDataDirectory = PhaseUtil.getPhaseDataDirectory(chemSamp);

		setSize(500, 400);
		setResizable(true);

		String name = chemSamp.getPath();
		csfFile = new File(name);
		dataName = csfFile.getName();

		// Only a dot after the first character ends the base name, so a.b.csf becomes a.b while
		// .csf stays whole.
		if (0 < dataName.lastIndexOf(".")) {
			dataName = dataName.substring(0, dataName.lastIndexOf("."));
		}

		csfDir = csfFile.getParentFile();
		
		// Results are expected in a folder named after the base name plus .io, next to the sample
		// file.
		File iodir = new File(csfDir, dataName+".io");
		if (!iodir.exists()) {
			String errorString = "Phase computation reslut does not exist.";
			JOptionPane.showMessageDialog(m_thiswin, errorString);
			// Each failed check returns early, leaving the window with no title and no chart.
			return;
		}

		/*
		 * load Band kpoint template
		 */
		File kpointTemplate = new File(phaseDataDirectory, "kpoint_template_band.dat");
		if (!kpointTemplate.exists()) {
			String errorString = "Phase kpoint template file for band computation does not exist.";
			JOptionPane.showMessageDialog(m_thiswin, errorString);
			return;
		}

		/*
		 * load phase band computation result
		 */
		File datfile = new File(iodir, "nfenergy_band.dat");
		if (!datfile.exists()) {
			String errorString = "Phase band computation reslut does not exist.";
			JOptionPane.showMessageDialog(m_thiswin, errorString);
			return;
		}


		setTitle("PHASE_BAND - " + dataName);
		m_chartbuilder = new BandChartPanelBuilder();
		
		EnergyData data = getData(phaseDataDirectory, datfile, kpointTemplate);
		m_chartbuilder.setData(data);
		
		JPanel chart = m_chartbuilder.getChartPanel();
		
		getContentPane().add(chart, BorderLayout.CENTER);
		

	}
	
	private EnergyData getData(File phasedir, File nfenergyFile, File kpointTemplate) throws Exception {

		NfenergyData data = new NfenergyData();

		// Reads the path template, then the energies; a parse error from either propagates out of
		// the constructor.
		data.readINFile(kpointTemplate);
		data.readEnergy(nfenergyFile);
		
		return(data);
		
	}

}
