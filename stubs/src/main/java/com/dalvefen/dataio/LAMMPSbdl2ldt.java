// Stand-in for the workbench's LAMMPS dump converter (host class): reads the binary dump that a LAMMPS input writes
// (dump atom or custom to a file ending in .bin, the format with the column names) and writes its frames as a SIM
// map file beside it. The map names each atom by its LAMMPS atom type; coordinates stay in the dump's units, the
// frame time is the dump's time when it has one, else its time step; the cell is given for a periodic box.
package com.dalvefen.dataio;

import com.scigress.CACheFileType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LAMMPSbdl2ldt {

	private String errorMessage;

	/** Converts the dump; returns the SIM file (the dump's name with .sim), which is missing when the conversion failed. */
	public File convertLAMMPSOutput(File dump) {
		String name = dump.getName();
		File sim = new File(dump.getParentFile(), name.substring(0, name.lastIndexOf('.')) + CACheFileType.SIMsuffix);
		errorMessage = null;
		try {
			ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(dump.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			SCIGRESSMap map = null;
			while (in.hasRemaining()) {
				long magicLength = -in.getLong();
				if (magicLength <= 0) {
					throw new IllegalArgumentException("not a LAMMPS binary dump with column names");
				}
				in.position(in.position() + (int) magicLength + 8);
				long step = in.getLong();
				double[][] rows = new double[(int) in.getLong()][];
				boolean triclinic = in.getInt() != 0;
				int[] boundary = {in.getInt(), in.getInt(), in.getInt(), in.getInt(), in.getInt(), in.getInt()};
				double[] box = {in.getDouble(), in.getDouble(), in.getDouble(), in.getDouble(), in.getDouble(), in.getDouble()};
				in.position(in.position() + (triclinic ? 24 : 0));
				int sizeOne = in.getInt();
				int unitStyle = in.getInt();
				in.position(in.position() + unitStyle);
				double time = in.get() != 0 ? in.getDouble() : step;
				byte[] text = new byte[in.getInt()];
				in.get(text);
				List<String> columns = Arrays.asList(new String(text).trim().split("\\s+"));
				for (int chunks = in.getInt(), row = 0; chunks > 0; chunks--) {
					for (int values = in.getInt(); values > 0; values -= sizeOne) {
						rows[row] = new double[sizeOne];
						for (int i = 0; i < sizeOne; i++) {
							rows[row][i] = in.getDouble();
						}
						row++;
					}
				}
				int id = columns.indexOf("id");
				if (id >= 0) {
					Arrays.sort(rows, Comparator.comparingDouble(r -> r[id]));
				}
				if (map == null) {
					int type = columns.indexOf("type");
					String[] elements = new String[rows.length];
					for (int i = 0; i < rows.length; i++) {
						elements[i] = type < 0 ? "X" : String.valueOf((int) rows[i][type]);
					}
					map = new SCIGRESSMap(elements);
				}
				double[][] xyz = new double[rows.length][3];
				for (int axis = 0; axis < 3; axis++) {
					String c = "xyz".substring(axis, axis + 1);
					int plain = Math.max(columns.indexOf(c), columns.indexOf(c + "u"));
					int scaled = columns.indexOf(c + "s");
					if (plain < 0 && scaled < 0) {
						throw new IllegalArgumentException("the dump has no " + c + " coordinate");
					}
					double lo = box[2 * axis], length = box[2 * axis + 1] - lo;
					for (int i = 0; i < rows.length; i++) {
						xyz[i][axis] = plain >= 0 ? rows[i][plain] : lo + rows[i][scaled] * length;
					}
				}
				boolean periodic = boundary[0] == 0 && boundary[2] == 0 && boundary[4] == 0;
				double[] cell = periodic ? new double[] {box[1] - box[0], box[3] - box[2], box[5] - box[4]} : null;
				map.addFrame(time, cell, new HashMap<String, Double>(), xyz);
			}
			if (map == null) {
				throw new IllegalArgumentException("the dump holds no frame");
			}
			map.write(sim);
		} catch (Exception e) {
			errorMessage = dump.getName() + ": " + e.getMessage();
			sim.delete();
		}
		return sim;
	}

	/** Why the last conversion failed, or null. */
	public String getErrorMessage() {
		return errorMessage;
	}
}
