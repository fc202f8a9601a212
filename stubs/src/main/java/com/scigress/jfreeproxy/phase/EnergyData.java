// Stand-in for the workbench's band energy data (host class): the k-point path and the band energies a band chart draws.
package com.scigress.jfreeproxy.phase;

import java.util.ArrayList;

public abstract class EnergyData {

	/** A special point of the path, in reciprocal lattice units, with its label. */
	public static class Vertex {
		public double x, y, z;
		public String sym;

		public Vertex(EnergyData data, double x, double y, double z, String sym) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.sym = sym;
		}
	}

	/** A straight piece of the path between two vertices, with the k-points computed on it. */
	public static class Edge {
		private final Vertex from, to;
		private ArrayList<KPoint> kpoints = new ArrayList<KPoint>();

		public Edge(EnergyData data, Vertex from, Vertex to, int interval, String sym) {
			this.from = from;
			this.to = to;
		}

		public Vertex getFrom() {
			return from;
		}

		public Vertex getTo() {
			return to;
		}

		public ArrayList<KPoint> getKpoints() {
			return kpoints;
		}

		public void setKpoints(ArrayList<KPoint> kpoints) {
			this.kpoints = kpoints;
		}
	}

	/** A computed k-point: its index in the energy file and its position. */
	public static class KPoint {
		public int idx;
		public double x, y, z;

		public KPoint(EnergyData data, int idx, double x, double y, double z) {
			this.idx = idx;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	/** The edges, each with its k-points. */
	public abstract ArrayList<Edge> getEdges();

	/** Distance between each k-point and the next (one fewer than the k-points). */
	public abstract double[] computeAdjacentKpointsDistance();

	public abstract int getNspin();

	/** Energies [k-point][band] of spin 1 or 2. */
	public abstract double[][] getInputEVDatas(int spin);
}
