// Stand-in for the workbench's map (trajectory) file (host class): reads and writes frames of atom coordinates in
// one plain text format, which SIMMap shares:
//   atoms N            followed by N lines, the element symbol of each atom
//   frame TIME         one per frame (time in ps), followed by
//   cell A B C         optional: orthorhombic box lengths (Å) of the frame
//   NAME = VALUE       optional, any number: values of the frame (energy, temperature, pressure ...)
//   X Y Z              N lines: the atoms' coordinates (Å) in the order of the atoms
// Blank lines and lines starting with # are skipped.
// A map made on a chemical sample is kept with the sample (MoleculeIO.write writes it to a map file); its frames may
// come as MapFrames holding the values of its MapDependents: coordinates become the frame's atoms, other values
// are named after their property, and the first independent variable gives the frame's time.
package com.dalvefen.dataio;

import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.procedure.SCIGRESSMapMovieType;
import com.scigress.window.ChemSampSharedContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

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
	private ChemicalSample sample;
	private final List<MapIndependentVariable> independents = new ArrayList<MapIndependentVariable>();
	private final Vector<MapDependent> dependents = new Vector<MapDependent>();
	private final List<MapDependent> graphableDependents = new ArrayList<MapDependent>();

	/** An empty map of atoms with these element symbols, to be filled by addFrame. */
	public SCIGRESSMap(String[] elements) {
		this.elements = elements;
	}

	/** An empty map kept with the container's sample, filled by addCACheMapFrame (the movie type is not kept). */
	public SCIGRESSMap(ChemSampSharedContainer container, SCIGRESSMapMovieType movieType) {
		this(container.getChemicalSample(), null);
	}

	/** An empty map of atoms with these element symbols (null: those of the first MapFrame), kept with the sample. */
	public SCIGRESSMap(ChemicalSample sample, String[] elements) {
		this(elements);
		this.sample = sample;
		sourceFile = new File(sample.getPath());
		sample.setMap(this);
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

	/** Adds a frame from a MapFrame's values, which follow the order of the dependents. */
	public void addCACheMapFrame(MapFrame mapFrame) {
		double[] v = mapFrame.getValues();
		Map<String, Double> values = new LinkedHashMap<String, Double>();
		double[][] xyz = new double[0][];
		int n = 0;
		for (MapDependent dependent : dependents) {
			PartRef[] refs = dependent.getRefs();
			if (dependent.getVecLen() == 3) {
				xyz = new double[refs.length][];
				for (int i = 0; i < refs.length; i++, n += 3) {
					xyz[i] = Arrays.copyOfRange(v, n, n + 3);
				}
				if (elements == null) {
					StringProperty symbols = (StringProperty) sample.getAtomsTable().getOrMakeProperty("sym");
					elements = new String[refs.length];
					for (int i = 0; i < refs.length; i++) {
						elements[i] = symbols.get(sample.getAtomsTable().getIDProperty().IDtoIndex(refs[i]));
					}
				}
			} else {
				for (PartRef ref : refs) {
					values.put(dependent.getProperty().getName() + (refs.length > 1 ? "_" + ref.getId() : ""), v[n++]);
				}
			}
		}
		addFrame(independents.isEmpty() ? frames.size() : independents.get(0).getValue(frames.size()), null, values, xyz);
	}

	public List<MapIndependentVariable> getMapIndependentVariables() { return independents; }

	public Vector<MapDependent> getMapDependents() { return dependents; }

	public List<MapDependent> getGraphableDependents() { return graphableDependents; }

	/** The sample the map is kept with, or null for a map read from a file. */
	public ChemicalSample getChemicalSample() { return sample; }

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
