// Stand-in for the workbench's settings of the DensityDistributionFunc analysis (host class).
package com.scigress.workspace.md.analysis;

public class DensityDistributionSettings extends AnalysisSettings {
}
