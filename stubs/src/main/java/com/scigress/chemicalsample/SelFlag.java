// Stand-in for the workbench's selection flag (host enum).
package com.scigress.chemicalsample;

public enum SelFlag {
	SELECT, USELECT
}
