// Stand-in for the workbench's coordinate updater (host class): writes the coordinates of a map's frame into the atoms
// of a chemical sample file.
package com.dalvefen.dataio;

import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.XYZProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateCoordsUtil {

	/** Takes the coordinates for the sample's atoms from a map. */
	public interface CoordProcessor {
		/** Coordinates [atom][x, y, z] in the sample's atom order, or null (with the reason in messages). */
		double[][] getCoordinates(IMap map, ChemicalSample cs, List<String> messages);
	}

	/** LAMMPS keeps the sample's atom order: atom i of the map's last frame is the sample's atom i. */
	public static class LAMMPSCoordProcessor implements CoordProcessor {
		@Override
		public double[][] getCoordinates(IMap map, ChemicalSample cs, List<String> messages) {
			if (map.getFrameCount() == 0 || map.getElements().length != cs.getAtomsTable().size()) {
				messages.add("The map's atoms do not match the " + cs.getAtomsTable().size() + " atoms of the sample.");
				return null;
			}
			return map.getCoordinates(map.getFrameCount() - 1);
		}
	}

	/** Quantum ESPRESSO lists the atoms in its input's order: atom i of the map's last frame is the sample's atom order[i]. */
	public static class QECoordProcessor implements CoordProcessor {
		private final int[] order;

		/** The map is in the sample's atom order. */
		public QECoordProcessor() {
			this(null);
		}

		public QECoordProcessor(int[] order) {
			this.order = order;
		}

		@Override
		public double[][] getCoordinates(IMap map, ChemicalSample cs, List<String> messages) {
			double[][] xyz = new LAMMPSCoordProcessor().getCoordinates(map, cs, messages);
			if (xyz == null || order == null) {
				return xyz;
			}
			double[][] ordered = new double[xyz.length][];
			for (int i = 0; i < xyz.length; i++) {
				ordered[order[i]] = xyz[i];
			}
			return ordered;
		}
	}

	/** Gives the atoms of the sample file the coordinates the processor takes from the map, and saves it. */
	public static void updateCSF(IMap map, File csf, CoordProcessor processor, ArrayList<String> messages) {
		ChemicalSample cs = MoleculeIO.createChemicalSample(csf.getPath());
		double[][] xyz = processor.getCoordinates(map, cs, messages);
		if (xyz == null) {
			return;
		}
		XYZProperty property = cs.getAtomsTable().getXYZProperty();
		for (int i = 0; i < xyz.length; i++) {
			property.setXYZ(i, xyz[i]);
		}
		MoleculeIO.write(cs, csf.getPath());
		messages.add("Updated the coordinates of " + xyz.length + " atoms from frame " + map.getFrameCount() + " of "
				+ map.getSourceFile().getName() + ".");
	}
}
