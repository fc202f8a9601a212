// Stand-in for the workbench's map (trajectory) file (host class): reads and writes frames of atom coordinates in
// one plain text format, which SIMMap shares:
//   atoms N            followed by N lines, the element symbol of each atom
//   frame TIME         one per frame (time in ps), followed by
//   cell A B C         optional: orthorhombic box lengths (Å) of the frame
//   NAME = VALUE       optional, any number: values of the frame (energy, temperature, pressure ...)
//   X Y Z              N lines: the atoms' coordinates (Å) in the order of the atoms
// Blank lines and lines starting with # are skipped.
package com.dalvefen.dataio;

import com.scigress.chemicalsample.IMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SCIGRESSMap implements IMap, AutoCloseable {

	private static class Frame {
		double time;
		double[] cell;
		Map<String, Double> values = new LinkedHashMap<String, Double>();
		double[][] xyz;
	}

	private File sourceFile;
	private String[] elements;
	private final List<Frame> frames = new ArrayList<Frame>();

	/** An empty map of atoms with these element symbols, to be filled by addFrame. */
	public SCIGRESSMap(String[] elements) {
		this.elements = elements;
	}

	/** Reads the map file. */
	public SCIGRESSMap(File file) throws IOException {
		sourceFile = file;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			Frame frame = null;
			int atom = 0;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] words = line.split("\\s+");
				if (words[0].equals("atoms")) {
					elements = new String[Integer.parseInt(words[1])];
					for (int i = 0; i < elements.length; i++) {
						elements[i] = in.readLine().trim();
					}
				} else if (words[0].equals("frame")) {
					frame = new Frame();
					frame.time = Double.parseDouble(words[1]);
					frame.xyz = new double[elements.length][];
					frames.add(frame);
					atom = 0;
				} else if (words[0].equals("cell")) {
					frame.cell = numbers(words, 1);
				} else if (line.contains("=")) {
					frame.values.put(line.substring(0, line.indexOf('=')).trim(),
							Double.valueOf(line.substring(line.indexOf('=') + 1).trim()));
				} else {
					frame.xyz[atom++] = numbers(words, 0);
				}
			}
		}
	}

	private static double[] numbers(String[] words, int from) {
		return new double[] {Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2])};
	}

	/** Adds a frame; cell may be null, values may be empty. */
	public void addFrame(double time, double[] cell, Map<String, Double> values, double[][] xyz) {
		Frame frame = new Frame();
		frame.time = time;
		frame.cell = cell;
		frame.values.putAll(values);
		frame.xyz = xyz;
		frames.add(frame);
	}

	/** Writes the frames to a file in the format above. */
	public void write(File file) throws IOException {
		try (PrintWriter out = new PrintWriter(file)) {
			out.println("atoms " + elements.length);
			for (String element : elements) {
				out.println(element);
			}
			for (Frame frame : frames) {
				out.println("frame " + frame.time);
				if (frame.cell != null) {
					out.println("cell " + frame.cell[0] + " " + frame.cell[1] + " " + frame.cell[2]);
				}
				for (Map.Entry<String, Double> value : frame.values.entrySet()) {
					out.println(value.getKey() + " = " + value.getValue());
				}
				for (double[] r : frame.xyz) {
					out.println(r[0] + " " + r[1] + " " + r[2]);
				}
			}
		}
	}

	public File getSourceFile() { return sourceFile; }

	public String getSourceFileExtension() {
		String name = sourceFile.getName();
		return name.substring(name.lastIndexOf('.'));
	}

	public String[] getElements() { return elements; }

	public int getFrameCount() { return frames.size(); }

	public double getTime(int frame) { return frames.get(frame).time; }

	public double[] getCell(int frame) { return frames.get(frame).cell; }

	public double[][] getCoordinates(int frame) { return frames.get(frame).xyz; }

	public Double getValue(int frame, String name) { return frames.get(frame).values.get(name); }

	@Override
	public void close() {
	}
}
