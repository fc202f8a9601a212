/*
 * Exercises the Swing side of the PHASE plugin: which menu items are enabled and the licence
 * refusal, the chart and charge-density windows built from result files, the CIF, BDL and
 * PHASE-input importers, and the k-point path writers. Most tests write si.csf, with result files
 * in the si.io and si.phase folders beside it, and open it as a ChemicalSampleDocument. Private
 * window openers, importers and fields are reached through reflection. Swing work runs on the
 * event thread through onEDT or DialogDriver.onEDT. The workspace's active sample is shared, so it
 * is reset after the menu test.
 */
package com.dalvefen.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.plugin.phase.PhaseMenuItemAction;
import com.dalvefen.plugin.phase.PhasePlugin;
import com.dalvefen.plugin.phase.workspace.BandKpoint;
import com.dalvefen.plugin.phase.workspace.PhaseChargeChildWindow;
import com.dalvefen.plugin.phase.workspace.PhaseTools;
import com.jogamp.opengl.awt.GLJPanel;
import com.scigress.CACheApplication;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.proxy.WorkspaceProxyContainer;
import com.scigress.workspace.ChemicalSampleDocument;
import com.scigress.workspace.Workspace;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhasePluginTest {

	@TempDir
	Path dir;

	private static <T> T onEDT(Callable<T> call) throws Exception {
		// FutureTask captures the result or the exception of call. get rethrows a failure wrapped
		// in ExecutionException, so the test fails with it.
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private static Object call(Object target, String method, Object... args) throws Exception {
		// Invokes the first declared method with this name on the runtime class, private ones
		// included. Inherited methods are not searched, and overloads are not told apart.
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		// An unknown method name fails as an AssertionError that names it.
		throw new AssertionError(method);
	}

	private static Object field(Object target, String name) throws Exception {
		// Only fields declared on the runtime class itself are found, private or not.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** si.csf with files (relative path, text) beside it. */
	private ChemicalSampleDocument sample(String... files) throws Exception {
		Files.copy(Path.of("src/test/resources/si.csf"), dir.resolve("si.csf"));
		for (int i = 0; i < files.length; i += 2) {
			// Parent folders such as si.io are created for each file, so any relative path may be
			// given.
			Files.createDirectories(dir.resolve(files[i]).getParent());
			Files.writeString(dir.resolve(files[i]), files[i + 1]);
		}
		ChemicalSampleDocument document = new ChemicalSampleDocument();
		document.open(null, dir.resolve("si.csf").toString(), null, null);
		return document;
	}

	/** Opens a result window as the menu action does past the licence check. */
	private static JInternalFrame window(String kind, ChemicalSampleDocument document) throws Exception {
		return onEDT(() -> {
			// open<kind>ChildWindow is private on the action, so the kind string builds the method
			// name. The new window is then taken as the selected one.
			call(new PhaseMenuItemAction(null, null, kind), "open" + kind + "ChildWindow", document);
			return Workspace.getInstance().getMainFrame().getWindowManager().getSelectedWindow();
		});
	}

	private static XYDataset data(Container window, int chart) {
		// The chart index counts ChartPanels found in the window, and only dataset 0 of that plot
		// is returned.
		return DialogDriver.find(window, ChartPanel.class).get(chart).getChart().getXYPlot().getDataset();
	}

	private static List<Boolean> enabled(JMenu phase) throws Exception {
		return onEDT(() -> {
			// Selecting and then deselecting the menu fires its MenuListener callbacks, so any
			// item-state refresh tied to selection runs before the first five items are read.
			phase.setSelected(true);
			phase.setSelected(false);
			List<Boolean> on = new ArrayList<Boolean>();
			for (int i = 0; i < 5; i++) {
				on.add(phase.getItem(i).isEnabled());
			}
			return on;
		});
	}

	@Test
	void menuItemsAreEnabledByTheirResultFilesAndStopAtTheLicence() throws Exception {
		// Builds a frame holding the plugin's menus. The second component of menu 0 is the PHASE
		// submenu, whose text is its key.
		JFrame frame = CACheApplication.menus(new PhasePlugin());
		try {
			JMenu phase = (JMenu) frame.getJMenuBar().getMenu(0).getMenuComponent(1);
			assertEquals("PROCEDURE_PHASE_MENU", phase.getText());
			assertEquals("Import Phase input", phase.getItem(7).getText());
			// A sample with no file behind it has no result folders, so all five result items are
			// off.
			WorkspaceProxyContainer.getWorkspaceProxy().setActiveChemicalSample(new ChemicalSample(null, null));
			assertEquals(List.of(false, false, false, false, false), enabled(phase));
			// Empty files are enough. These four files in si.io turn on the first, second and
			// fifth items.
			WorkspaceProxyContainer.getWorkspaceProxy().setActiveChemicalSample(sample("si.io/ev_plots_pres.dat", "",
					"si.io/nfefn_scf.dat", "", "si.io/nfenergy_band.dat", "", "si.io/nfchr.dat", "").getChemicalSample());
			assertEquals(List.of(true, true, false, false, true), enabled(phase));
			// Adding the band k-point template in si.phase and si.io/dos.dat turns on the third
			// and fourth items, and deleting nfchr.dat turns the fifth off.
			Files.writeString(Files.createDirectory(dir.resolve("si.phase")).resolve("kpoint_template_band.dat"), "");
			Files.writeString(dir.resolve("si.io/dos.dat"), "");
			Files.delete(dir.resolve("si.io/nfchr.dat"));
			assertEquals(List.of(true, true, true, true, false), enabled(phase));

			// The action stops at the licence check and shows this message instead of opening a
			// window.
			DialogDriver.press(phase.getPopupMenu(), "Show SCF Convergence");
			assertEquals("Cannot use PHASE_IF.  PHASE_IF license is invalid.", DialogDriver.takeMessage());
		} finally {
			// The active sample lives in the shared workspace proxy, so it is cleared even when an
			// assertion fails.
			WorkspaceProxyContainer.getWorkspaceProxy().setActiveChemicalSample(null);
			DialogDriver.onEDT(frame::dispose);
		}
	}

	@Test
	void chartWindowsDrawTheSamplesResults() throws Exception {
		// Each block in these energy files starts with this header line.
		String block = " iter_ion, iter_total, etotal, forcmx\n";
		ChemicalSampleDocument document = sample("si.phase/volumeratio_ev.dat", "volume_ratio 0.9\nvolume_ratio 1.1\n",
				"si.io/ev_plots.dat", block + " 1 1 -7.0 0\n 1 2 -7.5 0\n" + block + " 1 1 -7.2 0\n",
				"si.io/output000_scf", " TOTAL ENERGY FOR 1 -TH ITER= -7.7 edel = 1e-1\n TOTAL ENERGY FOR 2 -TH ITER= -7.8 edel = 1e-2\n",
				"si.io/nfefn_scf.dat", block + " 1 5 -7.79 0.01\n 2 5 -7.81 0.002\n", "si.io/dos.dat", "# E dos sum\n-1.0 0.5 0.1\n0.0 0.7 0.2\n",
				"si.phase/kpoint_template_band.dat", "0.5\n1 0 0\n0 1 0\n0 0 1\n0 0 0 1 # G\n1 0 0 2 # X\n",
				"si.io/nfenergy_band.dat", " num_kpoints = 2\n num_bands = 2\n nspin = 1\n Fermi energy level = 0.1\n ===\n"
						+ " ik = 1 ( 0 0 0 )\n 0.0 0.2\n ik = 2 ( 0.5 0 0 )\n 0.1 0.3\n");
		// On the EV curve, x is each volume_ratio cubed (0.9 → 0.729, 1.1 → 1.331), and y is the
		// last etotal of the matching ev_plots block: -7.5 from the first block, -7.2 from the
		// second.
		XYDataset ev = data(window("PhaseEVCurve", document), 0);
		assertArrayEquals(new double[] {0.729, -7.5, 1.331, -7.2}, new double[] {ev.getXValue(0, 0), ev.getYValue(0, 0), ev.getXValue(0, 1), ev.getYValue(0, 1)}, 1e-9);

		JInternalFrame scf = window("SCF", document);
		assertEquals("PHASE_SCF - si", scf.getTitle());
		// The SCF chart plots each TOTAL ENERGY line against its iteration, so item 1 is iteration
		// 2 at -7.8.
		assertEquals(List.of(-7.8, 2.0), List.of(data(scf, 0).getYValue(0, 1), data(scf, 0).getXValue(0, 1)));
		// The second dataset of the second chart is forcmx from nfefn_scf.dat, which is 0.002 on
		// its second row.
		assertEquals(0.002, ((ChartPanel) DialogDriver.find(scf, ChartPanel.class).get(1)).getChart().getXYPlot().getDataset(1).getYValue(0, 1));

		// The DOS reader skips the "#" header. Item 1 is the dos column of the second row, 0.7.
		assertEquals(0.7, data(window("DOS", document), 0).getYValue(0, 1));

		JInternalFrame band = window("Band", document);
		// Series 1, item 1 is the second band at the second k-point: (0.3 − Fermi level 0.1) ×
		// 27.211. It sits at path distance 0.5, since the template puts X at (1, 0, 0)/2.
		assertArrayEquals(new double[] {0.5, 0.2 * 27.211}, new double[] {data(band, 0).getXValue(1, 1), data(band, 0).getYValue(1, 1)}, 1e-9);
		List<String> marks = new ArrayList<String>();
		// The special-point labels from the template become foreground domain markers at their
		// path distances.
		for (Object marker : DialogDriver.find(band, ChartPanel.class).get(0).getChart().getXYPlot().getDomainMarkers(org.jfree.chart.ui.Layer.FOREGROUND)) {
			marks.add(((ValueMarker) marker).getLabel() + " " + ((ValueMarker) marker).getValue());
		}
		assertEquals(List.of("G 0.0", "X 0.5"), marks);
	}

	@Test
	void chargeWindowRepeatsLayersAlongTheCellAxesAndMovesByTheTools() throws Exception {
		// A cube-format grid with one atom and axes of 4, 3 and 3 points, so 36 values follow the
		// atom line, with a single 1.0 at index 13.
		StringBuilder cube = new StringBuilder("charge\n\n1 1.0 0.5 0.0\n4 1.0 0.0 0.0\n3 0.5 1.0 0.0\n3 0.0 0.0 1.0\n8 8.0 2.5 1.5 1.0\n");
		for (int i = 0; i < 36; i++) {
			cube.append(i == 13 ? "1.0\n" : "0.0\n");
		}
		JInternalFrame charge = window("Charge", sample("si.io/nfchr.cub", cube.toString()));
		assertEquals("PHASE_CHARGE_DENSITY - si", charge.getTitle());
		List<JSpinner> layers = DialogDriver.find(charge, JSpinner.class);
		// Setting the second layer count to 2 doubles the triangle list. The copy starts half way
		// through and is shifted by (1, 2, 0) times scaling from the original.
		DialogDriver.onEDT(() -> layers.get(1).setValue("2"));
		@SuppressWarnings("unchecked")
		List<float[][]> triangles = (List<float[][]>) field(charge, "triangles");
		float scaling = (Float) field(charge, "scaling");
		float[] copy = triangles.get(triangles.size() / 2)[0], first = triangles.get(0)[0];
		assertArrayEquals(new float[] {1 * scaling, 2 * scaling, 0}, new float[] {copy[0] - first[0], copy[1] - first[1], copy[2] - first[2]}, 1e-5f);

		GLJPanel gl = DialogDriver.find(charge, GLJPanel.class).get(0);
		List<AbstractButton> tools = DialogDriver.find(((PhaseChargeChildWindow) charge).getToolPalette(), AbstractButton.class);
		DialogDriver.onEDT(() -> {
			tools.get(1).doClick();
			// A 60-pixel drag to the right with tool 1 selected moves distanceX by 1.5.
			gl.dispatchEvent(new MouseEvent(gl, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
			gl.dispatchEvent(new MouseEvent(gl, MouseEvent.MOUSE_DRAGGED, 0, 0, 70, 10, 1, false));
		});
		assertEquals(1.5f, field(charge, "distanceX"));
		// The fourth tool resets distanceX to 0 and leaves tool 1 selected.
		DialogDriver.onEDT(tools.get(3)::doClick);
		assertEquals(0f, field(charge, "distanceX"));
		assertTrue(tools.get(1).isSelected());
	}

	@Test
	void importsWriteTheSampleAndOpenItInTheWorkspace() throws Exception {
		PhaseMenuItemAction action = new PhaseMenuItemAction(null, null, "Import cif");
		Path cif = dir.resolve("mno.cif");
		// The values carry bracketed uncertainties, b is given in pm, and the labels carry charge
		// or number suffixes.
		Files.writeString(cif, "data_x\n_cell_length_a 4.0(1)\n_cell_length_b_pm 500\n_cell_length_c 6.0\n_cell_angle_alpha 90\n"
				+ "_cell_angle_beta 90\n_cell_angle_gamma 120.0(2)\nloop_\n_atom_site_label\n_atom_site_fract_x\n"
				+ "_atom_site_fract_y\n_atom_site_fract_z\nMn3+ 0.5 0.5 0.0\nO1 0.0 0.25(1) 0.5\n");
		call(action, "importCifFile", cif.toFile(), dir.resolve("mno.csf").toFile());
		ChemicalSample cs = MoleculeIO.createChemicalSample(dir.resolve("mno.csf").toString());
		// Bracketed uncertainties are dropped, and 500 pm becomes 5.0.
		for (String[] cell : new String[][] {{"a", "4.0"}, {"b", "5.0"}, {"c", "6.0"}, {"gamma", "120.0"}}) {
			assertEquals(cell[1], String.valueOf(cs.getCrystalTable().getProperty(cell[0]).getValue(0)));
		}
		// Mn3+ yields the name Mn with atomic number 25, and O1 yields the symbol O with atomic
		// number 8.
		assertEquals(List.of("Mn", 25, "O", 8), List.of(cs.getAtomsTable().getProperty("name").getValue(0),
				cs.getAtomsTable().getProperty("anum").getValue(0), cs.getAtomsTable().getProperty("sym").getValue(1),
				cs.getAtomsTable().getProperty("anum").getValue(1)));
		// With a along x and b at gamma 120° in the xy plane, a = (4, 0, 0) and b = (−2.5, √18.75,
		// 0). Atom 0 at (0.5, 0.5, 0) gives (0.75, √4.6875, 0), and atom 1 at (0, 0.25, 0.5) gives
		// (−0.625, √4.6875/2, 3).
		assertArrayEquals(new double[] {0.75, Math.sqrt(4.6875), 0}, cs.getAtomsTable().getXYZProperty().getXYZ(0), 1e-9);
		assertArrayEquals(new double[] {-0.625, Math.sqrt(4.6875) / 2, 3}, cs.getAtomsTable().getXYZProperty().getXYZ(1), 1e-9);

		Path bdl = dir.resolve("si.bdl");
		Files.writeString(bdl, "cell 5.0 5.0 5.0\nangles 90 90 90\ntypes 1 1\ntype Si 14 2 1\natom Si1 14 0.0 0.0 0.0 28.1\n"
				+ "atom Si2 14 0.25 0.25 0.25 28.1\nbond 1 2 single\n");
		// BDL fractions are scaled by the 5.0 cell, so 0.25 becomes 1.25.
		call(action, "importBdlFile", bdl.toFile(), dir.resolve("si.csf").toFile());
		assertArrayEquals(new double[] {1.25, 1.25, 1.25}, MoleculeIO.createChemicalSample(dir.resolve("si.csf").toString())
				.getAtomsTable().getXYZProperty().getXYZ(1), 1e-9);

		Path input = dir.resolve("ge_input.dat");
		Files.writeString(input, "structure{ unit_cell{ a = 5.6, b = 5.6, c = 5.6, alpha = 90, beta = 90, gamma = 90 }\n"
				+ " atom_list{ atoms{\n #tag element rx ry rz\n Ge 0.5 0.0 0.0\n } } }\n");
		// PHASE input fractions are scaled by a = 5.6, so 0.5 gives 2.8.
		call(action, "importPhaseFile", input.toFile(), dir.resolve("ge.csf").toFile());
		assertArrayEquals(new double[] {2.8, 0, 0}, MoleculeIO.createChemicalSample(dir.resolve("ge.csf").toString())
				.getAtomsTable().getXYZProperty().getXYZ(0), 1e-9);

		// The sample opens on another thread, so the selected window title is polled every 50 ms,
		// at most 100 times, before the active document is checked.
		Workspace.getInstance().openChemicalSampleInThread(dir.resolve("ge.csf").toString());
		String title = null;
		for (int i = 0; i < 100 && !"ge.csf".equals(title); i++) {
			Thread.sleep(50);
			title = onEDT(() -> Workspace.getInstance().getMainFrame().getWindowManager().getSelectedWindow().getTitle());
		}
		assertEquals(dir.resolve("ge.csf").toString(), Workspace.getInstance().getActiveView().getDocument().getName());
	}

	@Test
	void bandKpointWritesThePathBetweenTheSpecialPoints() throws Exception {
		// The template holds the step 0.1, three reciprocal vectors, then points given as
		// numerators, denominator and label, so X is (0.5, 0, 0).
		Files.writeString(dir.resolve("t.dat"), "0.1\n1 0 0\n0 1 0\n0 0 1\n0 0 0 1 # G\n1 0 0 2 # X\n");
		BandKpoint.main(new String[] {dir.resolve("t.dat").toString(), dir.resolve("k.dat").toString()});
		List<String> lines = Files.readAllLines(dir.resolve("k.dat"));
		// The 0.5 path at step 0.1 gives 5 steps and so 6 points, each written as numerators over
		// 10. The last point is 5/10.
		assertEquals(List.of("6 6", "0 0 0 10 1", "5 0 0 10 1"), List.of(lines.get(0), lines.get(1), lines.get(6)));
	}

	@Test
	void kpointPathsGiveAShortSegmentOrARepeatedPointOneDivision() throws Exception {
		// A sits at (1, 0, 0)/20 = 0.05, which is shorter than the 0.1 step, and A is then
		// repeated.
		Files.writeString(dir.resolve("t.dat"), "0.1\n1 0 0\n0 1 0\n0 0 1\n0 0 0 1 # G\n1 0 0 20 # A\n1 0 0 20 # A\n");
		BandKpoint.main(new String[] {dir.resolve("t.dat").toString(), dir.resolve("k.dat").toString()});
		new PhaseTools().makeKpointData(dir.resolve("t.dat").toFile(), dir.resolve("k2.dat").toFile());
		// Each segment gets a single division: G, then A as 1/20, then the repeat of A written as
		// 20/400, so three points. Both writers must produce the same lines.
		List<String> path = List.of("3 3", "0 0 0 20 1", "1 0 0 20 1", "20 0 0 400 1");
		assertEquals(path, Files.readAllLines(dir.resolve("k.dat")));
		assertEquals(path, Files.readAllLines(dir.resolve("k2.dat")));
	}

	@Test
	void cifImportKeepsTheQuotedSpaceGroupAndEndsTheAtomRowsAtTheNextLoop() throws Exception {
		Path cif = dir.resolve("nacl.cif");
		// The space group is quoted and contains spaces, and a comment and a second loop_ follow
		// the atom rows.
		Files.writeString(cif, "data_x\n_cell_length_a 5.0\n_cell_length_b 5.0\n_cell_length_c 5.0\n_cell_angle_alpha 90\n"
				+ "_cell_angle_beta 90\n_cell_angle_gamma 90\n_symmetry_space_group_name_H-M 'P 1 21/c 1'\nloop_\n_atom_site_label\n"
				+ "_atom_site_fract_x\n_atom_site_fract_y\n_atom_site_fract_z\nNa1 0.0 0.0 0.0\nCl1 0.5 0.5 0.5\n# symmetry\nloop_\n"
				+ "_symmetry_equiv_pos_as_xyz\n'x, y, z'\n");
		call(new PhaseMenuItemAction(null, null, "Import cif"), "importCifFile", cif.toFile(), dir.resolve("nacl.csf").toFile());
		ChemicalSample cs = MoleculeIO.createChemicalSample(dir.resolve("nacl.csf").toString());
		// Spaces are removed from the space group, and only Na1 and Cl1 become atoms.
		assertEquals(List.of("P121/c1", 2), List.of(cs.getCrystalTable().getProperty("Space-Group").getValue(0), cs.getAtomsTable().size()));
	}

	@Test
	void bdlAtomsNeedNoWeightAndPhaseCellsMayBeGivenByVectors() throws Exception {
		PhaseMenuItemAction action = new PhaseMenuItemAction(null, null, "Import bdl");
		Path bdl = dir.resolve("si.bdl");
		// This atom line has no weight column, unlike the earlier BDL case with 28.1.
		Files.writeString(bdl, "cell 5.0 5.0 5.0\nangles 90 90 90\ntypes 1 0\ntype Si 14 1 0\natom Si1 14 0.5 0.0 0.0\n");
		call(action, "importBdlFile", bdl.toFile(), dir.resolve("si.csf").toFile());
		assertArrayEquals(new double[] {2.5, 0, 0}, MoleculeIO.createChemicalSample(dir.resolve("si.csf").toString())
				.getAtomsTable().getXYZProperty().getXYZ(0), 1e-9);

		Path input = dir.resolve("ge_input.dat");
		// The cell is given by a_vector, b_vector and c_vector instead of lengths and angles.
		Files.writeString(input, "structure{ unit_cell{ a_vector = 0 2.8 2.8, b_vector = 2.8 0 2.8, c_vector = 2.8 2.8 0 }\n"
				+ " atom_list{ atoms{\n #tag element rx ry rz\n Ge 0.0 0.0 0.0\n Ge 0.25 0.25 0.25\n } } }\n");
		call(action, "importPhaseFile", input.toFile(), dir.resolve("ge.csf").toFile());
		double[] xyz = MoleculeIO.createChemicalSample(dir.resolve("ge.csf").toString()).getAtomsTable().getXYZProperty().getXYZ(1);
		// At (0.25, 0.25, 0.25), the three vectors sum to 0.25 × (5.6, 5.6, 5.6), whose length is
		// 0.25 × 5.6 × √3. Only the length is checked.
		assertEquals(0.25 * 5.6 * Math.sqrt(3), Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]), 1e-9);
	}
}
