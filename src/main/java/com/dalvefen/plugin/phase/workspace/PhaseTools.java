/*
 * Turns a list of special k-points into a band path of evenly spaced points. Each point is written
 * as three integer numerators over a shared denominator. makeKpointData reads a step length, the
 * three rows of rlvec, and then the special points. It sizes each segment's division count from
 * its length, steps along every segment, and writes each point it reaches. main does nothing.
 */
package com.dalvefen.plugin.phase.workspace;

import com.scigress.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PhaseTools {
	public static void main(String[] args) throws Exception {
	}

	/**
	 * Blank lines are skipped anywhere in the input. The first remaining line is the step, the
	 * next three are rlvec rows, and each later line holds four integers. At least two special
	 * points are needed: with one, v_skp.get(refpos + 1) is out of range, and with none, the
	 * orivec size is negative.
	 */
	public void makeKpointData(File infile, File outfile) throws IOException {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		double distance = 0.0D;
		double[][] rlvec = new double[3][];
		ArrayList<int[]> v_skp = new ArrayList<>();
		ArrayList<double[]> v_skv = new ArrayList<>();
		try {
			String line = null;
			int lineNum = -1;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(infile)));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile)));
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				lineNum++;
				StringTokenizer st;
				if (lineNum == 0) {
					distance = Util.parseDouble(line.trim());
				} else if (lineNum <= 3) {
					st = new StringTokenizer(line, " ");
					rlvec[(lineNum - 1)] = new double[]{Util.parseDouble(st.nextToken()), Util.parseDouble(st.nextToken()), Util.parseDouble(st.nextToken())};
				} else {
					st = new StringTokenizer(line, " ");
					int[] skp = {Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken())};
					// Fractions come from the fourth integer: "1 0 0 2" gives (0.5, 0, 0).
					double[] skv = {(double) skp[0] / skp[3], (double) skp[1] / skp[3], (double) skp[2] / skp[3]};
					v_skp.add(skp);
					v_skv.add(skv);
				}
			}
			int nsk = v_skv.size();
			int[] ndiv = new int[nsk];
			for (int i = 1; i < nsk; i++) {
				double[] skv0 = v_skv.get(i - 1);
				double[] skv1 = v_skv.get(i);
				double[] dkc = { 0.0D, 0.0D, 0.0D };
				for (int j = 0; j < 3; j++) {
					for (int k = 0; k < 3; k++) {
						// Row j of rlvec is dotted with the fractional difference. With rlvec as
						// the identity, a difference of (0.5, 0, 0) gives a length of 0.5.
						dkc[j] += rlvec[j][k] * (skv1[k] - skv0[k]);
					}
				}
				double dst = Math.sqrt(Math.pow(dkc[0], 2.0D) + Math.pow(dkc[1], 2.0D) + Math.pow(dkc[2], 2.0D));
				// The number of divisions is the Cartesian segment length over the step,
				// truncated; a length of 0.95 with a step of 0.1 gives 9. A shorter segment, or
				// two equal points, still gets one, so its end point is written.
				ndiv[(i - 1)] = Math.max(1, (int) (dst / distance));
			}
			double[][] orivec = new double[nsk - 1][];
			for (int i = 0; i < nsk - 1; i++) {
				double[] skv0 = v_skv.get(i);
				double[] skv1 = v_skv.get(i + 1);
				orivec[i] = new double[3];
				for (int j = 0; j < 3; j++) {
					// This is the per-step increment in fractional coordinates, so ndiv steps span
					// the whole segment.
					orivec[i][j] = ((skv1[j] - skv0[j]) / ndiv[i]);
				}
			}
			int nkv = 0;
			ArrayList<int[]> v_numeDeno = new ArrayList<>();
			// Point 0 is written once. Segment i then contributes ndiv[i - 1] points, each written
			// after one increment, so segment starts are not repeated and nkv equals 1 plus the
			// sum of ndiv.
			for (int i = 0; i < nsk; i++) {
				int refpos;
				int cnt;
				if (i == 0) {
					refpos = 0;
					cnt = 1;
				} else {
					refpos = i - 1;
					cnt = ndiv[(i - 1)];
				}
				// kpt is the array stored in v_skv and is advanced in place. A special point's
				// array moves only while it starts its own segment, so the next segment still
				// begins from its exact stored value.
				double[] kpt = v_skv.get(refpos);
				for (int j = 0; j < cnt; j++) {
					int[] numeDeno = new int[4];
					v_numeDeno.add(numeDeno);
					// The denominator is the product of both end denominators and the division
					// count. For denominators 2 and 1 with 4 divisions it is 8, so 0.375 gives the
					// numerator 3.
					numeDeno[3] = (v_skp.get(refpos)[3] * v_skp.get(refpos + 1)[3] * ndiv[refpos]);
					for (int k = 0; k < 3; k++) {
						if (0 < i) {
							kpt[k] += orivec[(i - 1)][k];
						}
						// Rounding is half away from zero: 2.5 becomes 3 and -2.6 becomes -3.
						if (0.0D < kpt[k]) {
							numeDeno[k] = ((int) (kpt[k] * numeDeno[3] + 0.5D));
						} else {
							numeDeno[k] = ((int) (kpt[k] * numeDeno[3] - 0.5D));
						}
					}
					nkv++;
				}
			}
			// The point count is written twice on the header. Each following line holds three
			// numerators, the denominator and a trailing "1".
			writer.write(nkv + " " + nkv);
			writer.newLine();
			for (int i = 0; i < nkv; i++) {
				int[] numeDeno = v_numeDeno.get(i);
				for (int j = 0; j < 4; j++) {
					writer.write(String.valueOf(numeDeno[j]));
					writer.write(" ");
				}
				writer.write("1");
				writer.newLine();
			}
			writer.flush();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
