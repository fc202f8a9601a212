// Stand-in for the workbench's settings of the VoroFunc analysis (host class).
package com.scigress.workspace.md.analysis;

public class VoroFuncSettings extends AnalysisSettings {
}
