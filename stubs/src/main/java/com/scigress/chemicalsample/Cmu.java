// Stand-in for the workbench's coordinate matrix utilities (host class); points are row vectors [x y z 1] times a 4x4 matrix.
package com.scigress.chemicalsample;

public class Cmu {

	public static void matrixTranspose(double[][] in, double[][] out, int rows, int cols) {
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				out[j][i] = in[i][j];
			}
		}
	}

	/** Gauss-Jordan inverse with partial pivoting; in is left unchanged. */
	public static void invert4by4(double[][] in, double[][] out) {
		double[][] m = new double[4][8];
		for (int i = 0; i < 4; i++) {
			System.arraycopy(in[i], 0, m[i], 0, 4);
			m[i][4 + i] = 1.0;
		}
		for (int col = 0; col < 4; col++) {
			int pivot = col;
			for (int r = col + 1; r < 4; r++) {
				if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) {
					pivot = r;
				}
			}
			double[] t = m[col];
			m[col] = m[pivot];
			m[pivot] = t;
			double p = m[col][col];
			for (int j = 0; j < 8; j++) {
				m[col][j] /= p;
			}
			for (int r = 0; r < 4; r++) {
				if (r != col) {
					double f = m[r][col];
					for (int j = 0; j < 8; j++) {
						m[r][j] -= f * m[col][j];
					}
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			System.arraycopy(m[i], 4, out[i], 0, 4);
		}
	}

	/** out = [in 1] * m4: the rows of m4 are the cell vectors, row 3 the translation. in and out may be the same array. */
	public static void RTSPoint(double[] in, double[][] m4, double[] out) {
		double x = in[0], y = in[1], z = in[2];
		for (int j = 0; j < 3; j++) {
			out[j] = x * m4[0][j] + y * m4[1][j] + z * m4[2][j] + m4[3][j];
		}
	}
}
