// Stand-in for the workbench's MD analyses with XY curves as results (host interface).
package com.scigress.workspace.md.analysis;

import com.scigress.jfreeproxy.AnalysisXYResult;

public interface IAnalyzerXY extends IAnalyzer {

	Iterable<AnalysisXYResult> getResults();
}
