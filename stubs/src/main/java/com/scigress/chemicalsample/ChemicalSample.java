// Stand-in for the workbench's chemical sample (host class): named parts, each a table of rows with typed properties.
package com.scigress.chemicalsample;

import com.scigress.CACheFileType;
import com.scigress.chemicalsample.datadictionary.DataDictionary;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;

public class ChemicalSample {

	private final String path;
	private final CACheFileType fileType;
	private final LinkedHashMap<String, SamplePart> parts = new LinkedHashMap<String, SamplePart>();
	private IMap map;

	public ChemicalSample(String path, CACheFileType fileType) {
		this.path = path;
		this.fileType = fileType;
	}

	public String getPath() {
		return path;
	}

	public CACheFileType getFileType() {
		return fileType;
	}

	/** File name without its extension. */
	public String getCSFName() {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public String getDirectoryPath() {
		return new File(path).getAbsoluteFile().getParent();
	}

	/** The map kept with the sample, or null; MoleculeIO writes it when the sample is written to a map file. */
	public IMap getMap() {
		return map;
	}

	public void setMap(IMap map) {
		this.map = map;
	}

	public void destroy() {
		parts.clear();
	}

	public SamplePart getSamplePart(String name) {
		return parts.get(name);
	}

	public SamplePart getOrMakeSamplePart(String name) {
		return parts.computeIfAbsent(name, ChemicalSample::makePart);
	}

	public void removeSamplePart(String name) {
		parts.remove(name);
	}

	public Collection<SamplePart> getSampleParts() {
		return parts.values();
	}

	public Atoms getAtomsTable() {
		return (Atoms) getOrMakeSamplePart(DataDictionary.ATOMID);
	}

	public Crystals getCrystalTable() {
		return (Crystals) getOrMakeSamplePart(DataDictionary.CRYSTALID);
	}

	public Connectors getConnectorsTable() {
		return (Connectors) getOrMakeSamplePart(DataDictionary.CONNECTORID);
	}

	/** The dihedral labels, null when the sample has none. */
	public DihedralLabel getDihedralLabelTable() {
		return (DihedralLabel) getSamplePart(DihedralLabel.DIHEDRALLABELID);
	}

	/** Adds search labels for the torsions about the bonds that the parameters name; the flag changes nothing here. */
	public void generateDihedralSearchLabels(SearchParams[] params, boolean flag) {
		Connectors bonds = (Connectors) getSamplePart(DataDictionary.CONNECTORID);
		if (bonds != null) {
			((DihedralLabel) getOrMakeSamplePart(DihedralLabel.DIHEDRALLABELID)).addSearchLabels(bonds, params);
		}
	}

	/** The class of a part goes by its name; a part with its own class is added here. */
	static SamplePart makePart(String name) {
		switch (name) {
		case DataDictionary.ATOMID:
			return new Atoms();
		case DataDictionary.CRYSTALID:
			return new Crystals();
		case DataDictionary.CONNECTORID:
			return new Connectors();
		case DataDictionary.CALCULATIONID:
			return new CalculationHistory();
		case DihedralLabel.DIHEDRALLABELID:
			return new DihedralLabel();
		default:
			return new SamplePart(name);
		}
	}
}
