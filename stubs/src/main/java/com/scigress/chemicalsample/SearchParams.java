// Stand-in for the workbench's label search parameters (host class): the bond order a label search looks at.
package com.scigress.chemicalsample;

public class SearchParams {

	private final int bondOrder;

	public SearchParams(int bondOrder) {
		this.bondOrder = bondOrder;
	}

	public int getBondOrder() {
		return bondOrder;
	}
}
