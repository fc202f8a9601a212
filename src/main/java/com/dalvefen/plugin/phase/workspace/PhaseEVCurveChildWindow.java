/*
 * Builds an EV-curve chart window from three files. "volumeratio_ev.dat" comes from the sample's
 * phase data directory, found through PhaseUtil. "ev_plots.dat" and "ev_plots_pres.dat" come from
 * the "<base>.io" directory. Missing data makes the constructor throw an Exception instead of
 * showing a dialog, so callers must handle a failed construction. All three File objects are
 * passed to EVCurveChartPanelBuilder, even when only one of the two plot files exists.
 */
package com.dalvefen.plugin.phase.workspace;

import com.dalvefen.framework.mdi.View;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.workspace.ChemicalSampleDocument;
import com.scigress.workspace.WorkspaceChildWindow;
import com.scigress.workspace.WorkspaceMainFrame;

import java.io.File;

import javax.swing.JPanel;

public class PhaseEVCurveChildWindow extends WorkspaceChildWindow {
	public PhaseEVCurveChildWindow(View view, WorkspaceMainFrame mainFrame, ChemicalSampleDocument document) throws Exception {
		super(view, mainFrame);
		this.chemSamp = document.getChemicalSample();
		this.phaseDataDirectory = PhaseUtil.getPhaseDataDirectory(this.chemSamp);
		this.volumeRatio = new File(this.phaseDataDirectory, "volumeratio_ev.dat");
		// This check runs before sizing and titling, so a missing ratio file aborts construction
		// before anything is set up.
		if (!this.volumeRatio.exists()) {
			throw new Exception("EV data does not exist.");
		}
		setSize(500, 400);
		setResizable(true);
		String name = this.chemSamp.getPath();
		this.csfFile = new File(name);
		this.dataName = this.csfFile.getName();
		if (0 < this.dataName.lastIndexOf(".")) {
			this.dataName = this.dataName.substring(0, this.dataName.lastIndexOf("."));
		}
		this.csfDir = this.csfFile.getParentFile();
		File iodir = new File(this.csfDir, this.dataName + ".io");
		this.nfefnFile = new File(iodir, "ev_plots.dat");
		this.nfefnFilePres = new File(iodir, "ev_plots_pres.dat");
		// The constructor throws only when both plot files are absent; either one is enough to
		// continue.
		if (!this.nfefnFile.exists() && !this.nfefnFilePres.exists()) {
			throw new Exception("EV data does not exist.");
		}
		setTitle("PHASE_EV - " + this.dataName);
		EVCurveChartPanelBuilder evchartbuilder = new EVCurveChartPanelBuilder(this.nfefnFile, this.volumeRatio, this.nfefnFilePres);
		JPanel chart = evchartbuilder.getChartPanel();
		getContentPane().add(chart, "Center");
	}

	private File csfDir;
	private File csfFile;
	private String dataName;
	private ChemicalSample chemSamp;
	private File phaseDataDirectory;
	private File volumeRatio;
	private File nfefnFile;
	private File nfefnFilePres;
}
