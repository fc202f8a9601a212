// Stand-in for the workbench's settings of the VacfFunc analysis (host class).
package com.scigress.workspace.md.analysis;

public class VacfFuncSettings extends AnalysisSettings {
}
