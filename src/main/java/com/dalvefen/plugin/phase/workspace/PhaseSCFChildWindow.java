/*
 * Shows SCF results in a tabbed window. One tab plots total energies parsed from "output000_scf"
 * through "output009_scf" in the "<base>.io" directory. The other plots the nfefnEtotal and
 * nfefnForcmx series read from "nfefn_scf.dat". The constructor finds the files and creates a tab
 * only for data that exist. Then it reads them, and the readers push values into the chart
 * builders held in fields. energyData accumulates across the output files in index order, so the
 * plotted iteration count runs on from one file to the next.
 */
package com.dalvefen.plugin.phase.workspace;

import com.dalvefen.framework.mdi.View;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.jfreeproxy.phase.EFNChartPanelBuilder;
import com.scigress.jfreeproxy.phase.SCFConvChartPanelBuilder;
import com.scigress.workspace.ChemicalSampleDocument;
import com.scigress.workspace.WorkspaceChildWindow;
import com.scigress.workspace.WorkspaceMainFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class PhaseSCFChildWindow extends WorkspaceChildWindow {
	public PhaseSCFChildWindow(View view, WorkspaceMainFrame mainFrame, ChemicalSampleDocument document) throws Exception {
		super(view, mainFrame);
		this.mainFrame = mainFrame;
		this.chemSamp = document.getChemicalSample();
		setSize(500, 400);
		setResizable(true);
		this.procTabbedPane = new JTabbedPane();
		String name = this.chemSamp.getPath();
		this.csfFile = new File(name);
		this.dataName = this.csfFile.getName();
		if (0 < this.dataName.lastIndexOf(".")) {
			this.dataName = this.dataName.substring(0, this.dataName.lastIndexOf("."));
		}
		this.csfDir = this.csfFile.getParentFile();
		File iodir = new File(this.csfDir, this.dataName + ".io");
		if (!iodir.exists()) {
			String errorString = "Phase computation reslut does not exist.";
			JOptionPane.showMessageDialog(mainFrame, errorString);
			// A missing io directory only shows a message; having neither kind of result file
			// throws below.
			return;
		}
		setTitle("PHASE_SCF - " + this.dataName);
		ArrayList<File> outputfiles = new ArrayList<>();
		DecimalFormat decformat = new DecimalFormat("000");
		// Indices 0 to 9 are probed, formatted with three digits as in "output003_scf". Gaps are
		// skipped and file order follows the index.
		for (int i = 0; i < 10; i++) {
			File outputfile = new File(iodir, "output" + decformat.format(i) + "_scf");
			if (outputfile.exists()) {
				outputfiles.add(outputfile);
			}
		}
		File efnfile = new File(iodir, "nfefn_scf.dat");
		if ((outputfiles.size() == 0) && (!efnfile.exists())) {
			throw new Exception("SCF calculation result does not exist.");
		}
		// Each tab is added before its data are read; the readers fill the chart through its
		// builder afterwards.
		if (0 < outputfiles.size()) {
			this.m_scfchart = new SCFConvChartPanelBuilder();
			this.procTabbedPane.addTab("SCF iteration - Energy", this.m_scfchart.getChartPanel());
			// m_scfchart is already set, so readOutputFile(File) pushes the growing energyData to
			// the chart after each file, and the next line pushes the final list again.
			readOutputFile(outputfiles);
			this.m_scfchart.setXYData(this.energyData, 1);
		}
		if (efnfile.exists()) {
			this.m_efnchart = new EFNChartPanelBuilder();
			this.procTabbedPane.addTab("MD step - Energy ", this.m_efnchart.getChartPanel());
			displayEfn(efnfile);
		}
		getContentPane().add(this.procTabbedPane, "Center");
	}

	private void readOutputFile(ArrayList<File> files) throws Exception {
		// Clearing first means a second call replaces the series instead of appending to it.
		this.energyData.clear();
		for (int i = 0; i < files.size(); i++) {
			readOutputFile(files.get(i));
		}
	}

	/**
	 * Takes the text between "iter=" and "edel" on each line whose lowercased, trimmed form starts
	 * with "total energy for". For example, "Total energy for 3-th iter= -12.5 edel = 1e-6" yields
	 * "-12.5". Values that fail to parse are dropped without notice, so energyData can hold fewer
	 * points than there are iterations. A matching line without "edel" makes substring(0, -1)
	 * throw, which ends the read.
	 */
	private void readOutputFile(File file) throws Exception {
		BufferedReader reader = null;
		try {
			String line = null;
			boolean infinityExists = false;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			while ((line = reader.readLine()) != null) {
				String str = line.toLowerCase().trim();
				if (str.startsWith("total energy for")) {
					double energy = 0.0D;
					int pos = str.indexOf("-th");
					// Only the "iter=" position is used for the cut; the "-th" lookup above is
					// overwritten.
					pos = str.indexOf("iter=");
					str = str.substring(pos + 5);
					pos = str.indexOf("edel");
					str = str.substring(0, pos).trim();
					if (str.equalsIgnoreCase("infinity")) {
						infinityExists = true;
					}
					try {
						energy = Util.parseDouble(str);
						this.energyData.add(Double.valueOf(energy));
					} catch (Exception e) {
					}
				}
			}
			if (this.m_scfchart != null) {
				this.m_scfchart.setXYData(this.energyData, 1);
			}
			// The warning appears at most once per file, after the whole file is scanned.
			if (infinityExists) {
				String errorString = "This result contains infinity energy value.";
				JOptionPane.showMessageDialog(this.mainFrame, errorString);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads one row per non-blank line, skipping lines that start with "iter_ion". Each row needs
	 * at least four space-separated tokens: two integers, then two numbers. The third goes to
	 * nfefnEtotal and the fourth to nfefnForcmx, so the two lists stay equal in length. A short or
	 * malformed row throws, and the exception escapes through the constructor. The chart is
	 * updated only when at least one row was read.
	 */
	private void displayEfn(File file) throws Exception {
		if (!file.exists()) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			this.nfefnEtotal.clear();
			this.nfefnForcmx.clear();
			String line = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if ((line.startsWith("iter_ion")) || (0 >= line.length())) {
					continue;
				}
				StringTokenizer st = new StringTokenizer(line, " ");
				// the two step counters are only checked to be integers
				Integer.parseInt(st.nextToken());
				Integer.parseInt(st.nextToken());
				double etotal = Util.parseDouble(st.nextToken());
				double forcmx = Util.parseDouble(st.nextToken());
				this.nfefnEtotal.add(Double.valueOf(etotal));
				this.nfefnForcmx.add(Double.valueOf(forcmx));
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		if ((0 < this.nfefnEtotal.size()) && (this.m_efnchart != null)) {
			this.m_efnchart.setXYEtotal(this.nfefnEtotal);
			this.m_efnchart.setXYForcmx(this.nfefnForcmx);
		}
	}

	/**
	 * This stays null when no output files exist; readOutputFile checks it before updating the
	 * chart.
	 */
	private SCFConvChartPanelBuilder m_scfchart = null;
	private EFNChartPanelBuilder m_efnchart = null;
	private File csfFile;
	private String dataName;
	private ArrayList<Double> energyData = new ArrayList<>();
	private ArrayList<Double> nfefnEtotal = new ArrayList<>();
	private ArrayList<Double> nfefnForcmx = new ArrayList<>();
	private ChemicalSample chemSamp;
	private WorkspaceMainFrame mainFrame;
	private JTabbedPane procTabbedPane;
	private File csfDir;
}
