// Stand-in for the workbench's settings of the RacfFunc analysis (host class).
package com.scigress.workspace.md.analysis;

public class RacfFuncSettings extends AnalysisSettings {
}
