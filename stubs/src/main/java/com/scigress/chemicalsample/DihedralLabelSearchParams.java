// Stand-in for the workbench's dihedral label search parameters (host class): the bond kinds whose torsions are searched.
package com.scigress.chemicalsample;

public class DihedralLabelSearchParams {

	/** Bond kinds by their bond_order in the connectors part; a weak bond has order 0. */
	public enum BondType {
		SINGLE(1), DOUBLE(2), WEAK(0);

		private final int bondOrder;

		BondType(int bondOrder) {
			this.bondOrder = bondOrder;
		}

		public SearchParams getSearchParams() {
			return new SearchParams(bondOrder);
		}
	}
}
