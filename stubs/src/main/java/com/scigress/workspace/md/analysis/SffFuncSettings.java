// Stand-in for the workbench's settings of the SffFunc analysis (host class).
package com.scigress.workspace.md.analysis;

public class SffFuncSettings extends AnalysisSettings {
}
