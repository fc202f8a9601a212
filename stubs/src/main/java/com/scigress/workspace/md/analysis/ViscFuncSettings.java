// Stand-in for the workbench's settings of the ViscFunc analysis (host class).
package com.scigress.workspace.md.analysis;

public class ViscFuncSettings extends AnalysisSettings {
}
