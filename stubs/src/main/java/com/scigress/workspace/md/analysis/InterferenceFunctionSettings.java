// Stand-in for the workbench's settings of the InterferenceFunction analysis (host class).
package com.scigress.workspace.md.analysis;

public class InterferenceFunctionSettings extends AnalysisSettings {
}
