// Stand-in for the workbench's Voronoi analysis (host class): the Voronoi volume of each atom, counted on a grid.
package com.scigress.workspace.md.analysis;

import com.scigress.ProgressListener;
import com.scigress.Util;
import com.scigress.chemicalsample.IMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

public class VoroFunc implements IAnalyzer {

	private final IMap map;
	private final VoroFuncSettings settings;
	private File resultFile;

	public VoroFunc(IMap map, VoroFuncSettings settings) {
		this.map = map;
		this.settings = settings;
	}

	/** Settings are the attributes of the root element: grid (points along each edge of the box, 10). */
	public static VoroFuncSettings extractSettings(Document document) {
		VoroFuncSettings settings = new VoroFuncSettings();
		NamedNodeMap attributes = document.getDocumentElement().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			settings.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return settings;
	}

	/**
	 * Each grid point of a frame's cell (or of the box around its atoms) adds its share of the volume to its nearest
	 * atom; the volumes, averaged over the frames, go to MAPNAME.vor beside the map.
	 */
	public void calc(ProgressListener listener) throws IOException {
		int grid = settings.getInt("grid", 10);
		String[] elements = map.getElements();
		double[] volume = new double[elements.length];
		int frames = map.getFrameCount();
		for (int f = 0; f < frames; f++) {
			if (!listener.calcProgressed(f + 1, frames, "VOR")) {
				return;
			}
			double[][] box = XYAnalyzer.box(map, f);
			double share = XYAnalyzer.volume(map, f) / (grid * grid * grid) / frames;
			for (int a = 0; a < grid; a++) {
				for (int b = 0; b < grid; b++) {
					for (int c = 0; c < grid; c++) {
						double[] p = new double[3];
						int[] index = {a, b, c};
						for (int k = 0; k < 3; k++) {
							p[k] = box[0][k] + (index[k] + 0.5) * (box[1][k] - box[0][k]) / grid;
						}
						int nearest = 0;
						for (int i = 1; i < elements.length; i++) {
							if (XYAnalyzer.length(XYAnalyzer.delta(p, map.getCoordinates(f)[i], map.getCell(f)))
									< XYAnalyzer.length(XYAnalyzer.delta(p, map.getCoordinates(f)[nearest], map.getCell(f)))) {
								nearest = i;
							}
						}
						volume[nearest] += share;
					}
				}
			}
		}
		resultFile = Util.createUniqueFile(map.getSourceFile(), "vor");
		try (PrintWriter out = new PrintWriter(resultFile, "UTF-8")) {
			out.println("# atom element volume (Å^3)");
			for (int i = 0; i < elements.length; i++) {
				out.println((i + 1) + " " + elements[i] + " " + volume[i]);
			}
		}
	}

	public File getResultFile() {
		return resultFile;
	}
}
