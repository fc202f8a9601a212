// Stand-in for the workbench's settings of the PairFunc analysis (host class).
package com.scigress.workspace.md.analysis;

public class PairFuncSettings extends AnalysisSettings {
}
