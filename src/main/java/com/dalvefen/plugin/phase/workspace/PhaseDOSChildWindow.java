/*
 * Opens a chart window for the file "dos.dat" in the "<base>.io" directory beside the chemical
 * sample's file. The base name is the file name up to its last dot. The constructor checks the io
 * directory first and then the data file. If either is missing, it shows a message and returns.
 * Otherwise it hands the file to DOSChartPanelBuilder and puts the builder's panel in the center.
 */
package com.dalvefen.plugin.phase.workspace;

import com.dalvefen.framework.mdi.View;
import com.scigress.jfreeproxy.phase.DOSChartPanelBuilder;
import com.scigress.workspace.ChemicalSampleDocument;
import com.scigress.workspace.WorkspaceChildWindow;
import com.scigress.workspace.WorkspaceMainFrame;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PhaseDOSChildWindow extends WorkspaceChildWindow {
	private File csfFile;
	private String dataName;
	private DOSChartPanelBuilder m_chartbuilder;

	public PhaseDOSChildWindow(View view, WorkspaceMainFrame mainFrame, ChemicalSampleDocument document) throws Exception {
		super(view, mainFrame);
		setSize(500, 400);
		setResizable(true);
		String name = document.getChemicalSample().getPath();
		this.csfFile = new File(name);
		this.dataName = this.csfFile.getName();
		// Only a dot past index 0 strips an extension: "sample.csf" becomes "sample", while ".csf"
		// stays whole.
		if (0 < this.dataName.lastIndexOf(".")) {
			this.dataName = this.dataName.substring(0, this.dataName.lastIndexOf("."));
		}
		this.csfDir = this.csfFile.getParentFile();
		File iodir = new File(this.csfDir, this.dataName + ".io");
		if (!iodir.exists()) {
			String errorString = "Phase computation reslut does not exist.";
			JOptionPane.showMessageDialog(mainFrame, errorString);
			// Returning here leaves the window without a title, a chart builder or a chart.
			return;
		}
		setTitle("PHASE_DOS - " + this.dataName);
		m_chartbuilder = new DOSChartPanelBuilder();
		File datfile = new File(iodir, "dos.dat");
		if (!datfile.exists()) {
			String errorString = "Phase DOS computation reslut does not exist.";
			JOptionPane.showMessageDialog(mainFrame, errorString);
			// At this point the title and builder are already set, but no panel is added.
			return;
		}
		m_chartbuilder.setData(datfile);
		JPanel chart = m_chartbuilder.getChartPanel();
		getContentPane().add(chart, "Center");
	}

	private File csfDir;
}
