// Stand-in for the workbench's settings of the DiffFunc analysis (host class).
package com.scigress.workspace.md.analysis;

public class DiffFuncSettings extends AnalysisSettings {
}
