/*
 * Turns a short list of special k-points into the full set of k-points along the path through
 * them. parse reads a spacing, three reciprocal vectors and the special points, splits each
 * segment between neighbouring points into steps according to its Cartesian length and the
 * spacing, and stores every generated point as integer numerators over a common denominator in a
 * KpointData, grouped by the special point that ends its segment. write prints such a result, and
 * main chains parse and write for a command-line run. makeKpointData repeats the same computation
 * in one pass while printing its intermediate values.
 */
package com.dalvefen.plugin.phase.workspace;

import com.scigress.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class BandKpoint {

    public static void main(String args[]) throws Exception {
        // Exactly two arguments are required, the input path then the output path; anything else
        // prints usage and returns without touching any file.
        if (args.length != 2) {
            System.out.println("Usage: java BandKpoint inputfile outputfile");
            return;
        }
        File infile = new File(args[0]);
        File outfile = new File(args[1]);
        // Only the input is checked; the output file is created or overwritten when write opens
        // it.
        if (!infile.exists()) {
            System.out.println("'" + infile + "' does not exist.");
            return;
        }

        BandKpoint obj = new BandKpoint();

        KpointData kpointData = obj.parse(infile);
        obj.write(outfile, kpointData);
    }

    /**
     * Holds the result of the latest parse, which also returns it; write takes its data as an
     * argument instead of reading this field.
     */
    KpointData kpointData = null;

    public KpointData parse(File file) throws Exception {
        // The stream opened here is closed through its reader in the finally block of the other
        // parse.
        return parse(new FileInputStream(file));
    }

    public KpointData parse(InputStream is) throws Exception {

        BufferedReader reader = null;
        double distance = 0.0;
        double rlvec[][] = new double[3][];
        // Three parallel lists indexed by special point: the raw integers (three numerators and a
        // denominator), the fractional coordinates, and the label.
        ArrayList<int[]> v_skp = new ArrayList<int[]>();
        ArrayList<double[]> v_skv = new ArrayList<double[]>();
        ArrayList<String> v_symbol = new ArrayList<String>();

        try {
            reader = new BufferedReader(new InputStreamReader(is));

            // line 0: division spacing, lines 1-3: reciprocal lattice vectors, then special k-points
            String line;
            int lineNum = 0;
            while ((line = reader.readLine()) != null) {
                if (lineNum == 0) {
                    distance = Util.parseDouble(line.trim());
                } else if (lineNum <= 3) {
                    StringTokenizer st = new StringTokenizer(line, " ");
                    rlvec[lineNum - 1] = new double[]{
                            Util.parseDouble(st.nextToken()),
                            Util.parseDouble(st.nextToken()),
                            Util.parseDouble(st.nextToken())};
                } else {
                    StringTokenizer st = new StringTokenizer(line, " ");
                    int nt = st.countTokens();

                    // Lines with fewer than four tokens, such as blank lines, are ignored;
                    // skipping the lineNum increment does no harm because lineNum is already past
                    // the header.
                    if (nt < 4) {
                        continue;
                    }

                    int skp[] = new int[]{
                            Integer.parseInt(st.nextToken()),
                            Integer.parseInt(st.nextToken()),
                            Integer.parseInt(st.nextToken()),
                            Integer.parseInt(st.nextToken())
                    };
                    // Each coordinate is its numerator over the shared denominator, so 1 1 0 2
                    // gives 0.5, 0.5, 0.0.
                    double skv[] = new double[]{
                            ((double) skp[0]) / skp[3],
                            ((double) skp[1]) / skp[3],
                            ((double) skp[2]) / skp[3]
                    };
                    v_skp.add(skp);
                    v_skv.add(skv);

                    // A label needs a '#' after the first character, and the integers still come
                    // from the tokens before it, so 0 0 0 1 # G yields the point (0,0,0) with
                    // label G. A line without '#' gets an empty label, which keeps the three lists
                    // the same length.
                    int pos = line.indexOf("#");
                    String symbol = "";
                    if (0 < pos) {
                        symbol = line.substring(pos + 1).trim();
                    }
                    v_symbol.add(symbol);
                }
                lineNum++;
            }

            int nsk = v_skv.size();
            // Only the first nsk-1 entries are filled; entry i counts the steps from point i to
            // point i+1.
            int ndiv[] = new int[nsk];
            // Converts each fractional step to Cartesian through the reciprocal vectors and
            // divides its length by the spacing. Example: length 0.95 with spacing 0.1 gives 9
            // divisions, since the cast truncates; a shorter segment, or two equal points, still
            // gets one, so its end point is written.
            for (int i = 1; i < nsk; i++) {
                double skv0[] = v_skv.get(i - 1);
                double skv1[] = v_skv.get(i);

                double dkc[] = new double[]{0.0, 0.0, 0.0};
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        dkc[j] += rlvec[j][k] * (skv1[k] - skv0[k]);
                    }
                }
                double dst = Math.sqrt(Math.pow(dkc[0], 2.0) + Math.pow(dkc[1], 2.0) + Math.pow(dkc[2], 2.0));
                ndiv[i - 1] = Math.max(1, (int) (dst / distance));
            }

            // Per-segment fractional increment.
            double orivec[][] = new double[nsk - 1][];
            for (int i = 0; i < nsk - 1; i++) {
                double skv0[] = v_skv.get(i);
                double skv1[] = v_skv.get(i + 1);

                orivec[i] = new double[3];
                for (int j = 0; j < 3; j++) {
                    // Added ndiv[i] times, this increment lands on the next special point up to
                    // rounding.
                    orivec[i][j] = (skv1[j] - skv0[j]) / ndiv[i];

                }
            }

            int nkv = 0;
            // One group is made per special point, and the label list is stored as is, so the
            // result shares it with this method.
            kpointData = new KpointData(nsk, v_symbol);
            for (int i = 0; i < nsk; i++) {
                int refpos;
                int cnt;
                // Group 0 holds only the first special point; group i holds the ndiv[i-1] points
                // after point i-1, ending on special point i, so no point is produced twice.
                if (i == 0) {
                    refpos = 0;
                    cnt = 1;
                } else {
                    refpos = i - 1;
                    cnt = ndiv[i - 1];
                }

                // kpt is the stored start vector itself, advanced in place; all increments were
                // computed beforehand, and point i-1 is the start of segment i only, so later
                // segments still begin from unchanged points.
                double kpt[] = v_skv.get(refpos);

                for (int j = 0; j < cnt; j++) {
                    int numeDeno[] = new int[4];
                    // The denominator is the product of both end points' denominators and the step
                    // count, so each step falls on a whole numerator. Example: from 0 0 0 1 to 1 0
                    // 0 2 with unit reciprocal vectors and spacing 0.2, length 0.5 gives 2 steps,
                    // the denominator is 1*2*2 = 4, and the points come out as 0/4, 1/4 and 2/4
                    // along x.
                    numeDeno[3] = v_skp.get(refpos)[3] * v_skp.get(refpos + 1)[3] * ndiv[refpos];
                    for (int k = 0; k < 3; k++) {
                        if (0 < i) {
                            kpt[k] += orivec[i - 1][k];
                        }

                        // Adding or subtracting 0.5 before the truncating cast rounds to the
                        // nearest integer, halves away from zero, so 0.24999999 times 4 still
                        // gives 1.
                        if (0.0 < kpt[k]) {
                            numeDeno[k] = (int) ((kpt[k] * numeDeno[3]) + 0.5);
                        } else {
                            numeDeno[k] = (int) ((kpt[k] * numeDeno[3]) - 0.5);
                        }
                    }

                    kpointData.addKpoint(i, numeDeno[0], numeDeno[1], numeDeno[2], numeDeno[3]);
                    nkv++;
                }
            }

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
        }
        return kpointData;
    }

    public void write(File file, KpointData kpointData) throws Exception {
        // A null argument raises an exception before the output file is opened, so no empty file
        // is created.
        if (kpointData == null) {
            throw new Exception("Kpoint file parsing is not done yes.");
        }

        BufferedWriter writer = null;
        try {
            int nkv = kpointData.getTotalKpointsNumber();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            // The header gives the total point count twice, separated by a space.
            writer.write(nkv + " " + nkv);
            writer.newLine();

            // Groups are written in special-point order, so the single start point comes first and
            // each segment follows it; labels are not written.
            for (int i = 0; i < kpointData.size(); i++) {
                int num = kpointData.size(i);
                for (int j = 0; j < num; j++) {
                    int data[] = kpointData.get(i, j);
                    // Each line holds the three numerators, the denominator and a trailing 1, as
                    // in 1 0 0 4 1.
                    for (int k = 0; k < 4; k++) {
                        writer.write(String.valueOf(data[k]));
                        writer.write(" ");
                    }
                    writer.write("1");
                    writer.newLine();
                }
            }
            writer.flush();

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Does the same computation as parse followed by write, but prints each segment length, the
     * step counts, the increments and every point as decimals and as fractions to standard output.
     * Unlike parse, it reads four integers from every line after the header, skips no short lines,
     * keeps no labels and collects the points in one flat list.
     */
    private void makeKpointData(File infile, File outfile) throws Exception {

        BufferedReader reader = null;
        BufferedWriter writer = null;
        double distance = 0.0;
        double rlvec[][] = new double[3][];
        ArrayList<int[]> v_skp = new ArrayList<int[]>();
        ArrayList<double[]> v_skv = new ArrayList<double[]>();

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(infile)));
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile)));

            String line;
            int lineNum = 0;
            while ((line = reader.readLine()) != null) {
                if (lineNum == 0) {
                    distance = Util.parseDouble(line.trim());
                } else if (lineNum <= 3) {
                    StringTokenizer st = new StringTokenizer(line, " ");
                    rlvec[lineNum - 1] = new double[]{
                            Util.parseDouble(st.nextToken()),
                            Util.parseDouble(st.nextToken()),
                            Util.parseDouble(st.nextToken())};
                } else {
                    StringTokenizer st = new StringTokenizer(line, " ");
                    // A line with fewer than four tokens makes nextToken throw and ends the
                    // method; the finally block still closes both files.
                    int skp[] = new int[]{
                            Integer.parseInt(st.nextToken()),
                            Integer.parseInt(st.nextToken()),
                            Integer.parseInt(st.nextToken()),
                            Integer.parseInt(st.nextToken())
                    };
                    double skv[] = new double[]{
                            ((double) skp[0]) / skp[3],
                            ((double) skp[1]) / skp[3],
                            ((double) skp[2]) / skp[3]
                    };
                    v_skp.add(skp);
                    v_skv.add(skv);
                }
                lineNum++;
            }

            int nsk = v_skv.size();
            int ndiv[] = new int[nsk];
            for (int i = 1; i < nsk; i++) {
                double skv0[] = v_skv.get(i - 1);
                double skv1[] = v_skv.get(i);

                double dkc[] = new double[]{0.0, 0.0, 0.0};
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        dkc[j] += rlvec[j][k] * (skv1[k] - skv0[k]);
                    }
                }
                double dst = Math.sqrt(Math.pow(dkc[0], 2.0) + Math.pow(dkc[1], 2.0) + Math.pow(dkc[2], 2.0));
                System.out.println("Distance of " + i + " = " + dst);
                ndiv[i - 1] = Math.max(1, (int) (dst / distance));
            }

            System.out.print("division numbers =");
            // The loop stops one short because only nsk-1 step counts are filled.
            for (int i = 0; i < ndiv.length - 1; i++) {
                System.out.print(" " + ndiv[i]);
            }
            System.out.println();

            double orivec[][] = new double[nsk - 1][];
            for (int i = 0; i < nsk - 1; i++) {
                double skv0[] = v_skv.get(i);
                double skv1[] = v_skv.get(i + 1);

                orivec[i] = new double[3];
                for (int j = 0; j < 3; j++) {
                    orivec[i][j] = (skv1[j] - skv0[j]) / ndiv[i];
                }
                System.out.print("i=" + i);
                for (int j = 0; j < 3; j++) {
                    System.out.print(" " + orivec[i][j]);
                }

                System.out.println();
            }

            int nkv = 0;
            ArrayList<int[]> v_numeDeno = new ArrayList<int[]>();
            for (int i = 0; i < nsk; i++) {
                int refpos;
                int cnt;
                if (i == 0) {
                    refpos = 0;
                    cnt = 1;
                } else {
                    refpos = i - 1;
                    cnt = ndiv[i - 1];
                }

                double kpt[] = v_skv.get(refpos);
                for (int j = 0; j < cnt; j++) {
                    int numeDeno[] = new int[4];
                    // The array is added before it is filled; the list holds the same array, so
                    // the values set below are what gets written.
                    v_numeDeno.add(numeDeno);
                    numeDeno[3] = v_skp.get(refpos)[3] * v_skp.get(refpos + 1)[3] * ndiv[refpos];
                    for (int k = 0; k < 3; k++) {
                        if (0 < i) {
                            kpt[k] += orivec[i - 1][k];
                        }
                        if (0.0 < kpt[k]) {
                            numeDeno[k] = (int) ((kpt[k] * numeDeno[3]) + 0.5);
                        } else {
                            numeDeno[k] = (int) ((kpt[k] * numeDeno[3]) - 0.5);
                        }

                    }

                    //---- for check
                    System.out.println((nkv + 1) + " : " + kpt[0] + " " + kpt[1] + " " + kpt[2]);
                    System.out.println("    => " + numeDeno[0] + "/" + numeDeno[3] + " " + numeDeno[1] + "/" + numeDeno[3] + " " + numeDeno[2] + "/" + numeDeno[3]);

                    nkv++;
                }
            }

            // The output has the same layout as write: the count twice in the header, then one
            // line per point ending in 1.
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
                } catch (Exception e2) {
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e2) {
                }
            }
        }

    }


    /**
     * Holds the generated points as one list per special point, each point as four ints (three
     * numerators and the denominator), along with the labels. Being an inner class, an instance
     * needs an enclosing BandKpoint, and its constructor and methods have package access only.
     */
    public class KpointData {

        ArrayList<ArrayList<int[]>> kpoints;
        ArrayList<String> v_symbol;

        KpointData(int nsk, ArrayList<String> v_symbol) {
            this.v_symbol = v_symbol;
            kpoints = new ArrayList<ArrayList<int[]>>();
            for (int i = 0; i < nsk; i++) {
                kpoints.add(new ArrayList<int[]>());
            }
        }

        void addKpoint(int idx, int v0, int v1, int v2, int v3) {
            kpoints.get(idx).add(new int[]{v0, v1, v2, v3});
        }

        int size() {
            return kpoints.size();
        }

        /**
         * Sums the group sizes; for the two-step example above it is 1 + 2 = 3.
         */
        int getTotalKpointsNumber() {
            int num = 0;
            for (int i = 0; i < kpoints.size(); i++) {
                num += size(i);
            }
            return num;
        }

        int size(int idx) {
            return kpoints.get(idx).size();
        }

        int[] get(int idx0, int idx1) {
            // The stored array itself is returned, so a caller that changes it changes the held
            // data.
            return kpoints.get(idx0).get(idx1);
        }

        String getSymbol(int idx) {
            return v_symbol.get(idx);
        }
    }
}
