/*
 * Parses two text inputs for a band-structure plot and keeps the results for the chart code
 * inherited through EnergyData. readINFile reads a k-point path template into reciprocal vectors,
 * vertices and edges. readEnergy reads header keys and then hands the rest of the stream to
 * readEnergyData, which fills the per-spin energy tables and the k-point list. getEdges matches
 * those k-points to the path vertices, and computeAdjacentKpointsDistance turns them into step
 * lengths, so both give full results only after both reads. divideEVDatas and getXYDatas reshape
 * an energy table into path segments or per-band series.
 */
package com.dalvefen.plugin.phase.workspace;

import com.scigress.Util;
import com.scigress.jfreeproxy.phase.EnergyData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class NfenergyData extends EnergyData {

	private ArrayList<Double> kpointCode = new ArrayList<Double>();
	private HashMap<ArrayList<Double>, String[]> mapKpointCodeToBandSymbol = new HashMap<ArrayList<Double>, String[]>();

	private int num_kpoints = 0;
	private int nspin = 0;
	private int num_bands = 0;
	/**
	 * Set from a header line starting with valence or fermi. readEnergyData subtracts it from
	 * every energy, so that line must come before the first === line.
	 */
	private double valenceBandMax = 0;
	/**
	 * Energy table of [k-point][band] for the first spin, or the only spin when nspin is 1.
	 * inputEVDatas2 holds the second spin and stays null otherwise.
	 */
	private double inputEVDatas1[][] = null;
	private double inputEVDatas2[][] = null;
	/**
	 * Row indices where divideEVDatas cuts a table; they are expected in ascending order and
	 * inside the table.
	 */
	private ArrayList<Integer> divisionPoints = new ArrayList<Integer>();
	/**
	 * Rows are filled by readINFile, one vector per line, and are used as a matrix by
	 * computeAdjacentKpointsDistance.
	 */
	private double reciprocalVectors[][] = new double[3][];

	public void NfenergyData(){

	}

	
	/**
	 * One entry per first-spin k-point block, in file order, with the coordinates from the block
	 * header.
	 */
	private ArrayList<KPoint> v_kpoint = new ArrayList<KPoint>();
	private boolean[] vertexFlag = null;
	private ArrayList<Vertex> vertices = new ArrayList<Vertex>();
	private ArrayList<Edge> edges = new ArrayList<Edge>();

	/**
	 * Reads the band k-point template: the interval rate, the three reciprocal
	 * vectors and the path vertices. It doesn't set the valenceBandMax variable.
	 * 
	 * @param file
	 */
	void readINFile(File file) throws Exception {
		String line = null;
		double x = 0.0;
		double y = 0.0;
		double z = 0.0;
		double h = 0.0;
		
		double intervalRate=0.0;

		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			
			// An empty file leaves all path data unset, and a file that ends early returns with
			// only what was read so far.
			line = br.readLine();if (line == null) return;
			intervalRate = Util.parseDouble(line.trim());
			// Each of the next three lines must hold at least three numbers, or nextToken throws
			// and the whole read stops with that error.
			for (int i = 0; i < 3; i++) {
				line = br.readLine();
				if (line == null) return ;
				StringTokenizer st = new StringTokenizer(line);
				reciprocalVectors[i] = new double[] {  Util.parseDouble(st.nextToken())
													, Util.parseDouble(st.nextToken())
													, Util.parseDouble(st.nextToken()) };
				
			}
			

			// Skips blank lines after the vectors; reset then rewinds to the start of the first
			// non-blank line so the main loop reads it as a vertex.
			do {
				br.mark(80);
				line = br.readLine();
			} while (0 >= line.trim().length());
			br.reset();

			vertices = new ArrayList<Vertex>();
			edges = new ArrayList<Edge>();
			int interval = 0;
			String lastEdgeSymbol = "";
			Vertex lastVertex = null;
			
			// Each blank line raises interval, which becomes the interval of the edge ending at
			// the next vertex. Lines without exactly four numbers before a # are skipped and do
			// not reset it.
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0){
					interval++;
					continue;
				}
				int pos = line.indexOf("#");
				StringTokenizer st;
				if (0 < pos) {
					st = new StringTokenizer(line.substring(0, pos));
				} else {
					st = new StringTokenizer(line);
				}
				if (st.countTokens() != 4)
					continue;
				x = Util.parseDouble(st.nextToken());
				y = Util.parseDouble(st.nextToken());
				z = Util.parseDouble(st.nextToken());
				// The fourth number divides the other three, so 1 2 0 4 gives the vertex (0.25,
				// 0.5, 0).
				h = Util.parseDouble(st.nextToken());
				
				// The text after # is split at commas: the first part names this vertex and the
				// second names the edge leaving it, which is applied when the next vertex arrives.
				// Example: a line ending # G, D, one blank line, then a line ending # X gives edge
				// G to X with interval 1 and symbol D. Without a #, pos+1 is 0 and the whole line
				// becomes the vertex symbol.
				String substring = line.substring(pos+1);
				String vertexSymbol, edgeSymbol;
				if( substring.indexOf(",") < 0 ){
					vertexSymbol = substring.trim();
					edgeSymbol = "";
				}else{
					String bandSymbols[] = substring.split(",", -1);
					vertexSymbol = bandSymbols[0].trim();
					edgeSymbol = bandSymbols[1].trim();
				}
				
				Vertex vertex =new EnergyData.Vertex(this, x / h, y / h, z / h, vertexSymbol);
				if( lastVertex != null ){
					Edge edge = new EnergyData.Edge(this, lastVertex, vertex, interval, lastEdgeSymbol);
					edges.add(edge);
				}
				vertices.add(vertex);
				lastVertex = vertex;
				lastEdgeSymbol = edgeSymbol;
				interval = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	

	void readEnergy(File file) throws Exception {
		String line = null;

		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			while ((line = br.readLine()) != null) {
				// Lines are trimmed and lowercased before matching, so keys match in any case.
				line = line.trim().toLowerCase();
				if (line.startsWith("num_kpoints")) {
					int pos = line.indexOf("=");
					num_kpoints = Integer.parseInt(line.substring(pos + 1).trim());
				} else if (line.startsWith("num_bands")) {
					int pos = line.indexOf("=");
					num_bands = Integer.parseInt(line.substring(pos + 1).trim());
				} else if (line.startsWith("nspin")) {
					int pos = line.indexOf("=");
					// A bad nspin value keeps the earlier value, 0 by default, and readEnergyData
					// then reads no energies.
					try{
						nspin = Integer.parseInt(line.substring(pos + 1).trim());
					}catch(Exception ignore){
						System.err.println("Nspin is not specified in '" + file + "'.");
					}
				} else if (line.startsWith("valence") || line.startsWith("fermi")) {
					int pos = line.indexOf("=");
					try{
						valenceBandMax = Util.parseDouble(line.substring(pos + 1).trim());
					}catch(Exception ignore){
						System.err.println("Fermi energy level is not specified in '" + file + "'.");
					}
				} else if (line.trim().startsWith("===")) {
					readEnergyData(br);
				} else if (line.startsWith(" ik =")) {

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @return the edges
	 */
	public ArrayList<Edge> getEdges() {
		
		// Without k-points, the edges are returned as the template built them.
		if( v_kpoint.size() == 0 ){
			return edges;
		}
		int from, to;
		from = 0;to=0;
		// Walks the k-points once, in order. Each edge takes the run from where the previous edge
		// stopped through the first k-point within 0.01 of its end vertex. Example: with points G,
		// a, X, b, M and edges G-X and X-M, the first edge gets G, a, X and the second gets b, M.
		// An edge whose end is never matched gets no k-points, and the next edge rescans from the
		// same start.
		for(int i=0;i<edges.size();i++){
			Edge edge = edges.get(i);
			
			Vertex v0 = edge.getFrom();
			Vertex v1 = edge.getTo();
			ArrayList<KPoint> kpointsOfEdge = new ArrayList<KPoint>();
			for(int j=from;j<v_kpoint.size();j++){
				to = j;
				KPoint kpoint = v_kpoint.get(j);
				kpointsOfEdge.add(kpoint);
				double dist = Math.sqrt(Math.pow(v1.x -kpoint.x,2)+Math.pow(v1.y -kpoint.y,2)+Math.pow(v1.z -kpoint.z,2));
				if( dist < 0.01 ){
					edge.setKpoints(kpointsOfEdge);
					from = to+1;
					break;
				}
			}
		}
		return edges;
	}

	public double[] computeAdjacentKpointsDistance(){
		// Each k-point is mapped to kx by the reciprocalVectors matrix, with row i dotted with (x,
		// y, z). The result holds one distance per adjacent pair, so n k-points give n-1 entries;
		// with identity rows, (0,0,0) to (0.5,0,0) gives 0.5.
		double dist[] = new double[v_kpoint.size()-1];
		for(int i=1;i<v_kpoint.size();i++){
			KPoint kpoint0 = v_kpoint.get(i-1);
			KPoint kpoint1 = v_kpoint.get(i);
			
			double[] kx0 = new double[] {
					reciprocalVectors[0][0]*kpoint0.x + reciprocalVectors[0][1]*kpoint0.y + reciprocalVectors[0][2]*kpoint0.z
				,	reciprocalVectors[1][0]*kpoint0.x + reciprocalVectors[1][1]*kpoint0.y + reciprocalVectors[1][2]*kpoint0.z
				,	reciprocalVectors[2][0]*kpoint0.x + reciprocalVectors[2][1]*kpoint0.y + reciprocalVectors[2][2]*kpoint0.z };
			

			double[] kx1 = new double[] {
					reciprocalVectors[0][0]*kpoint1.x + reciprocalVectors[0][1]*kpoint1.y + reciprocalVectors[0][2]*kpoint1.z
				,	reciprocalVectors[1][0]*kpoint1.x + reciprocalVectors[1][1]*kpoint1.y + reciprocalVectors[1][2]*kpoint1.z
				,	reciprocalVectors[2][0]*kpoint1.x + reciprocalVectors[2][1]*kpoint1.y + reciprocalVectors[2][2]*kpoint1.z };

			dist[i-1] = Math.sqrt(Math.pow(kx1[0]-kx0[0],2)+Math.pow(kx1[1]-kx0[1],2)+Math.pow(kx1[2]-kx0[2],2));
		}
		
		return dist;
	}
	
	private void readEnergyData(BufferedReader reader) throws Exception {

		// With nspin 2 the num_kpoints header counts both spins, so each table gets half the rows;
		// for example, 40 gives two tables of 20 rows.
		if( nspin == 1 ) {
			inputEVDatas1 = new double[num_kpoints][num_bands];
		}else if( nspin == 2 ) {
			inputEVDatas1 = new double[num_kpoints/2][num_bands];
			inputEVDatas2 = new double[num_kpoints/2][num_bands];
		}else {
			return;
		}
		int kpoints = -1;
		String line;
		// This local shadows the field: it is the column index within the current block, while the
		// field gives the table width.
		int num_bands = 0;
		
		int nline = 0;
		while ((line = reader.readLine()) != null) {
			if (line.trim().startsWith("===")) {
				continue;
			}else if (line.startsWith(" ik =")) {
				nline++;
				num_bands = 0;
				
				// With nspin 2 the blocks alternate. Odd-numbered ik blocks are spin 1 and open a
				// new row, even ones are spin 2 and write to that same row, and only spin-1
				// headers add a k-point.
				if( nspin == 1 || (nspin == 2 && (nline%2==1)) ) {
					kpoints++;
					int posS = line.indexOf("(");
					int posE = line.indexOf(")");
					// A header without parentheses still opens a row but adds no k-point.
					if (0 < posS && 0 < posE) {
						StringTokenizer st = new StringTokenizer(line.substring(posS + 1, posE).trim());
						double x = Util.parseDouble(st.nextToken());
						double y = Util.parseDouble(st.nextToken());
						double z = Util.parseDouble(st.nextToken());
						v_kpoint.add(new KPoint(this, kpoints, x, y, z));
					}
				}
			} else if (0 < line.trim().length()) {

				StringTokenizer st = new StringTokenizer(line);

				// The values of one block may span several lines, since the column index keeps
				// counting until the next ik header.
				while (st.hasMoreTokens()) {
					// Each value is shifted by valenceBandMax and scaled by 27.211; 0.5 with a
					// maximum of 0.2 becomes 0.3 times 27.211, about 8.163.
					double val = Util.parseDouble(st.nextToken()) - getValenceBandMax();
					val *= 27.211;
					
					if( nspin == 1 || (nspin == 2 && (nline%2==1)) ) {
						inputEVDatas1[kpoints][num_bands] = val;
					}else {
						inputEVDatas2[kpoints][num_bands] = val;
					}
					num_bands++;
				}
			}
		}
	}



	/**
	 * Returns one 2-by-N array per band: row 0 holds the k-point index 0..N-1 and row 1 holds that
	 * band's values. The band count comes from the field num_bands.
	 */
	public ArrayList<double[][]> getXYDatas(double inputEVDatas[][]) {

		ArrayList<double[][]> eVDatas = new ArrayList<double[][]>();
		double[][] xyData = null;
		for (int i = 0; i < num_bands; i++) {
			xyData = new double[2][inputEVDatas.length];
			for (int j = 0; j < inputEVDatas.length; j++) {
				xyData[0][j] = j;
				xyData[1][j] = inputEVDatas[j][i];
			}
			eVDatas.add(xyData);
		}
		return eVDatas;
	}

	ArrayList<double[][]> divideEVDatas(double inputEVDatas[][]) {

		ArrayList<double[]> eVData = new ArrayList<double[]>();
		ArrayList<double[][]> eVDatas = new ArrayList<double[][]>();
		int divisionPoint;
		divisionPoints.trimToSize();
		// Segments are: rows 0 through the first point, each point through the next, and the
		// last point through the end; a row at a point ends one segment and starts the next.
		for (int i = 0; i <= divisionPoints.size(); i++) {
			eVData = new ArrayList<double[]>();
			// With no points, the input table itself is the single segment.
			if (divisionPoints.size() == 0) {
				eVDatas.add(inputEVDatas);
				break;
			}

			// Example: for 10 rows and points [3, 6] the segments are rows 0-3, 3-6 and 6-9.
			if (i == 0) {
				divisionPoint = divisionPoints.get(i);
				for (int j = 0; j <= divisionPoint; j++) {
					eVData.add(inputEVDatas[j]);
				}
				eVDatas.add(changeArrayListToDouble(eVData));
			} else if (i > 0 && i != divisionPoints.size()) {
				int divisionPoint1 = divisionPoints.get(i - 1);
				int divisionPoint2 = divisionPoints.get(i);
				for (int j = divisionPoint1; j <= divisionPoint2; j++) {
					eVData.add(inputEVDatas[j]);
				}
				eVDatas.add(changeArrayListToDouble(eVData));
			} else if (i == divisionPoints.size()) {
				divisionPoint = divisionPoints.get(i - 1);
				for (int j = divisionPoint; j < inputEVDatas.length; j++) {
					eVData.add(inputEVDatas[j]);
				}
				eVDatas.add(changeArrayListToDouble(eVData));
			}

		}

		eVDatas.trimToSize();
		return eVDatas;
	}

	public double[][] changeArrayListToDouble(ArrayList<double[]> eVDatas) {

		eVDatas.trimToSize();
		// Each preallocated row is replaced by the list's own row array, so the result shares rows
		// with the source and takes their width.
		double[][] datas = new double[eVDatas.size()][num_bands];

		for (int k = 0; k < eVDatas.size(); k++) {
			datas[k] = eVDatas.get(k);
		}

		return datas;
	}

	public void addDivisionPoints(int divisionPoint) {
		divisionPoints.add(divisionPoint);
	}

	public int getNum_kpoints() {
		return num_kpoints;
	}

	public int getNspin() {
		return nspin;
	}

	public int getNum_bands() {
		return num_bands;
	}

	public double getValenceBandMax() {
		return valenceBandMax;
	}

	public double[][] getInputEVDatas(int idx) {
		// Index 2 selects the second-spin table and any other index gives the first; both are null
		// until readEnergyData fills them.
		if( idx == 2 ) {
			return inputEVDatas2;
		}else {
			return inputEVDatas1;
		}
	}

	public double[][] getInputEVDatas() {
		return inputEVDatas1;
	}

	public ArrayList<Integer> getDivisionPoints() {
		return divisionPoints;
	}
}
