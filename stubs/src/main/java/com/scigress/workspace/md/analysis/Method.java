// Stand-in for the workbench's list of MD analysis methods (host enum).
package com.scigress.workspace.md.analysis;

public enum Method {
	PAR_RIN, VSC, MSD, DD, XIN, NIN, RCF_RSD, SFF, VCF_VSD, VOR, PHYS_PROP
}
