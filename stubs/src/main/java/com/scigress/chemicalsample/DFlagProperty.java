// Stand-in for the workbench's display-flag property (host class): bit 1 = valid, bit 2 = selected.
package com.scigress.chemicalsample;

public class DFlagProperty extends IntProperty {

	private static final int VALID = 1;
	private static final int SELECTED = 2;

	public DFlagProperty(String name) {
		super(name, DataType.DFLAG);
	}

	public void setValid(int index, boolean valid) {
		setBit(index, VALID, valid);
	}

	public void setSelectionFlag(int index, SelFlag flag) {
		setBit(index, SELECTED, flag == SelFlag.SELECT);
	}

	public boolean isSelected(int index) {
		Integer flags = get(index);
		return flags != null && (flags & SELECTED) != 0;
	}

	private void setBit(int index, int bit, boolean on) {
		Integer flags = get(index);
		int value = flags == null ? 0 : flags;
		set(index, on ? value | bit : value & ~bit);
	}
}
