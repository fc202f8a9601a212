// Stand-in for the workbench's coordinate property (host class): x, y, z in angstrom per row.
package com.scigress.chemicalsample;

public class XYZProperty extends SampleProperty {

	public XYZProperty(String name) {
		super(name, DataType.XYZ);
	}

	public double[] getXYZ(int index) {
		double[] xyz = (double[]) getValue(index);
		return xyz == null ? null : xyz.clone();
	}

	public void setXYZ(int index, double[] xyz) {
		put(index, new double[] { xyz[0], xyz[1], xyz[2] });
	}

	@Override
	public String format(Object value) {
		double[] xyz = (double[]) value;
		return xyz[0] + " " + xyz[1] + " " + xyz[2];
	}

	@Override
	public Object parse(String text) {
		String[] f = text.trim().split(" +");
		return new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]) };
	}
}
