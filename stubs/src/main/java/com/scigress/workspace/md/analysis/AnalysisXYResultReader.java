// Stand-in for the workbench's XY analysis result file reader/writer (host class): writes a curve as text columns.
package com.scigress.workspace.md.analysis;

import com.scigress.jfreeproxy.AnalysisXYResult;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class AnalysisXYResultReader {

	/** Writes "# title (analysis)", "# x label, y label", then one "x y" line per point. */
	public void write(IAnalyzerXY analyzer, AnalysisXYResult result, File file) throws IOException {
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			out.println("# " + result.getTitle() + " (" + analyzer.getClass().getSimpleName() + ")");
			out.println("# " + result.getXLabel() + ", " + result.getYLabel());
			for (int i = 0; i < result.getX().length; i++) {
				out.println(result.getX()[i] + " " + result.getY()[i]);
			}
		}
	}
}
