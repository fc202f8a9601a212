/*
 * Reads a volumetric grid file into fields and extracts the triangles of an isosurface from it.
 * The file holds two header lines, an atom count and origin, three lines each giving a voxel count
 * and a step vector, one line per atom, and then the grid values. loadCubeData must run before any
 * getter or getIsoSurfaceData, because it allocates the grid, the atom arrays and the higherIdx
 * mask. getIsoSurfaceData marks each grid point as above the threshold or not, then handles every
 * cell of eight neighbouring points. For each cell, getMarchingCubeId classifies the pattern and
 * records which of 24 corner permutations maps it onto a fixed case, and
 * getIsoSurfaceDataInMarchingCube builds that case's triangles from edge midpoints in the permuted
 * corner order.
 */
package com.dalvefen.plugin.phase.workspace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

///// 体積データを最小限の情報で管理するクラス /////
class VolumetricDataManager {

	//TODO split this data and calculation between VolumetricReader and VolumetricIsoSurfaceTriangleCalculator

	private float[][][] volumetricData;
	/**
	 * Sized in loadCubeData to match volumetricData, and fully rewritten at the start of every
	 * getIsoSurfaceData call, so it only reflects the most recent threshold.
	 */
	private boolean[][][] higherIdx; //等値面を求める時に、ある点が閾値より上(1)か下(0)かを記憶する

	/**
	 * Grid points per axis, stored as absolute values of the header counts; the isosurface loops
	 * visit n-1 cells per axis.
	 */
	private int nVoxelsX, nVoxelsY, nVoxelsZ;

	//マークチューブ法用
	private boolean[][] patterns = new boolean[24][8];
	private boolean[] tmpCubeBoolean = new boolean[8]; //回転用の作業スペース
	private float[] tmpCubeFloat = new float[8]; //回転用の作業スペース
	/**
	 * Holds references to the rows of cubeCoord, not copies of their numbers.
	 */
	private float[][] tmpCubeCoord = new float[8][]; //回転用の作業スペース
	private int[] tmpCubeInt = new int[8]; //回転用の作業スペース
	/**
	 * Index i holds the above-threshold flag of corner i; after a complement in getMarchingCubeId,
	 * true means not above.
	 */
	private boolean[] cubePattern0 = new boolean[8]; //キューブ各頂点の閾値との大小パタン
	private boolean[] cubePattern1 = new boolean[8]; //回転したキューブのパタンを保存
	/**
	 * Recomputed in full for each cell before it is permuted, so the previous cell's row order
	 * never carries over.
	 */
	private float[][] cubeCoord = new float[8][3]; //キューブの座標を保存
	/**
	 * Written by getMarchingCubeId as the loop index of the permutation that matched, and read
	 * back through getRotationMode.
	 */
	private int rotmode; //回転モード

	private int natoms;

	//ボクセル全体の情報
	private float[] origin = new float[3]; //単位ベクトルの原点
	/**
	 * Step vectors between neighbouring grid points along each index axis; they need not be
	 * orthogonal, since corner positions are built as linear combinations of them.
	 */
	private float[] axisVectorX, axisVectorY, axisVectorZ; //単位ベクトル

	//キューブ内の等値面3角形
	private float[][][] triangles = new float[4][][];

	//24通りの回転ごとの、キューブ頂点の並べ替え表
	private int[][] rotmatrix = {{0, 1, 2, 3, 4, 5, 6, 7}, {3, 0, 1, 2, 7, 4, 5, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {1, 2, 3, 0, 5, 6, 7, 4}, {7, 6, 5, 4, 3, 2, 1, 0}, {4, 7, 6, 5, 0, 3, 2, 1}, {5, 4, 7, 6, 1, 0, 3, 2}, {6, 5, 4, 7, 2, 1, 0, 3}, {1, 5, 6, 2, 0, 4, 7, 3}, {2, 1, 5, 6, 3, 0, 4, 7}, {6, 2, 1, 5, 7, 3, 0, 4}, {5, 6, 2, 1, 4, 7, 3, 0}, {4, 0, 3, 7, 5, 1, 2, 6}, {7, 4, 0, 3, 6, 5, 1, 2}, {3, 7, 4, 0, 2, 6, 5, 1}, {0, 3, 7, 4, 1, 2, 6, 5}, {4, 5, 1, 0, 7, 6, 2, 3}, {0, 4, 5, 1, 3, 7, 6, 2}, {1, 0, 4, 5, 2, 3, 7, 6}, {5, 1, 0, 4, 6, 2, 3, 7}, {3, 2, 6, 7, 0, 1, 5, 4}, {7, 3, 2, 6, 4, 0, 1, 5}, {6, 7, 3, 2, 5, 4, 0, 1}, {2, 6, 7, 3, 1, 5, 4, 0}};

	/**
	 * First header line of the loaded file, kept verbatim.
	 */
	String comment0 = "";

	/**
	 * Second header line of the loaded file, kept verbatim.
	 */
	String comment1 = "";

	/**
	 * One three-element position per atom, in file order.
	 */
	private float[][] atomCoordinates;

	/**
	 * First token of each atom line, in file order.
	 */
	private int[] atomNumbers;

	/**
	 * Smallest and largest grid values seen while filling volumetricData.
	 */
	private float minval, maxval;

	//constructor
	VolumetricDataManager() {
	}


	//データ獲得系
	float[] getOrigin() {
		// Returns the internal array itself, so a caller that writes to it moves the origin used
		// by every later isosurface call.
		return origin;
	}

	int[] getNumberOfVoxels() {
		// A new array on each call, ordered X, Y, Z.
		return new int[]{nVoxelsX, nVoxelsY, nVoxelsZ};
	}

	/**
	 * Index 0 gives X and 1 gives Y; every other value, including negatives, gives Z.
	 */
	float[] getAxisVector(int idx) {
		if (idx == 0) {
			return axisVectorX;
		} else if (idx == 1) {
			return axisVectorY;
		} else {
			return axisVectorZ;
		}
	}

	/**
	 * Fills every data field from the file in one pass and closes the reader on any outcome. A
	 * parse failure surfaces as NumberFormatException, and a missing line as a
	 * NullPointerException on the tokenizer.
	 */
	void loadCubeData(File file) throws Exception {

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {

			StringTokenizer st;

			//1,2行目(コメント)
			comment0 = reader.readLine();
			comment1 = reader.readLine();

			//3行目(原子数、原点座標)
			String line = reader.readLine(); // 3 -3.659000 -3.659000 -0.739300
			// Origin line example: "3 -3.659000 -3.659000 -0.739300" gives natoms 3 and origin
			// (-3.659, -3.659, -0.7393).
			st = new StringTokenizer(line);
			natoms = Integer.parseInt(st.nextToken());
			origin[0] = Float.parseFloat(st.nextToken());
			origin[1] = Float.parseFloat(st.nextToken());
			origin[2] = Float.parseFloat(st.nextToken());


			//4～6行目(単位ベクトルと各軸の分割数)
			st = new StringTokenizer(reader.readLine()); //60 0.121900 0.000000 0.000000
			// A count of -60 is stored as 60, and the three following tokens become the step
			// vector for this axis.
			nVoxelsX = Integer.parseInt(st.nextToken());
			if (nVoxelsX < 0) {
				nVoxelsX = -nVoxelsX; // 単位が長さの場合、負の値になる
			}
			axisVectorX = new float[]{Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken())};

			st = new StringTokenizer(reader.readLine()); //60 0.000000 0.121900 0.000000
			nVoxelsY = Integer.parseInt(st.nextToken());
			if (nVoxelsY < 0) {
				nVoxelsY = -nVoxelsY; // 単位が長さの場合、負の値になる
			}
			axisVectorY = new float[]{Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken())};

			st = new StringTokenizer(reader.readLine()); //60 0.000000 0.000000 0.121900
			nVoxelsZ = Integer.parseInt(st.nextToken());
			if (nVoxelsZ < 0) {
				nVoxelsZ = -nVoxelsZ; // 単位が長さの場合、負の値になる
			}

			axisVectorZ = new float[]{Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken())};

			// A negative atom count is rejected here, before any array is sized by it.
			if (natoms < 0) {
				throw new IOException("Invalid number of atoms: " + natoms);
			}
			if (nVoxelsX < 0 || nVoxelsY < 0 || nVoxelsZ < 0) {
				throw new IOException("Invalid number of voxels: " + nVoxelsX + " " + nVoxelsY + " " + nVoxelsZ);
			}
			int nItems;
			try {
				// multiplyExact turns an overflowing product into an IOException rather than a
				// wrapped size; 60*60*60 gives 216000.
				nItems = Math.multiplyExact(Math.multiplyExact(nVoxelsX, nVoxelsY), nVoxelsZ);
			} catch (ArithmeticException e) {
				throw new IOException("Too many voxels: " + nVoxelsX + " " + nVoxelsY + " " + nVoxelsZ, e);
			}

			//7～原子数の行(原子座標)
			//6 6.000000 0.000000 0.000000 0.000000（原子番号 読み飛ばす値 XYZ座標）
			//atomの数だけ繰り返す
			atomNumbers = new int[natoms];
			atomCoordinates = new float[natoms][];
			for (int i = 0; i < natoms; i++) {
				// Each atom line reads atomic number, one skipped value, then x y z, e.g. "6
				// 6.000000 0.000000 0.000000 0.000000" gives number 6 at (0,0,0).
				st = new StringTokenizer(reader.readLine());
				atomNumbers[i] = Integer.parseInt(st.nextToken());
				st.nextToken();
				atomCoordinates[i] = new float[]{Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken())};
			}

			// Both grids are reallocated on every load, so a second load discards the first file's
			// data.
			volumetricData = new float[nVoxelsX][nVoxelsY][nVoxelsZ];
			higherIdx = new boolean[nVoxelsX][nVoxelsY][nVoxelsZ];
			// Flat buffer in file order; slots never filled by the file stay 0.0f.
			float[] volumetricItems = new float[nItems];

			int idx = 0;
			//最初の素の値を入れる
			while ((line = reader.readLine()) != null) {
				// Values are read as whitespace-separated tokens until end of stream, so how many
				// appear on each line does not matter.
				st = new StringTokenizer(line);
				while (st.hasMoreTokens()) {
					// Extra values beyond nX*nY*nZ abort the load instead of overrunning the
					// buffer.
					if (idx >= nItems) {
						throw new IOException("Too many volumetric values: expected " + nItems);
					}
					volumetricItems[idx++] = Float.parseFloat(st.nextToken());
				}
			}

			// Both extremes are seeded from the first value before the scan.
			minval = volumetricItems[0];
			maxval = volumetricItems[0];
			idx = 0;
			//値を3次元配列に入れる
			for (int ix = 0; ix < nVoxelsX; ix++) {
				for (int iy = 0; iy < nVoxelsY; iy++) {
					for (int iz = 0; iz < nVoxelsZ; iz++) {
						//最大値と最小値を同時に設定
						if (volumetricItems[idx] < minval) {
							minval = volumetricItems[idx];
						} else if (maxval < volumetricItems[idx]) {
							maxval = volumetricItems[idx];
						}
						// The flat index runs with z fastest, then y, then x: for 60 points per
						// axis, (ix,iy,iz) = (1,2,3) reads item (1*60+2)*60+3 = 3723.
						volumetricData[ix][iy][iz] = volumetricItems[idx++];
					}
				}
			}
		}
	}

	float getMinimumValue() {
		// Meaningful only after loadCubeData has run.
		return minval;
	}

	float getMaximumValue() {
		return maxval;
	}

	int getNumberOfAtoms() {
		return natoms;
	}

	int getAtomNumber(int idx) {
		// Index follows the order of the atom lines in the file.
		return atomNumbers[idx];
	}

	float[] getAtomCoordinate(int idx) {
		// Returns the stored array, not a copy.
		return atomCoordinates[idx];
	}

	//指定された値の等値面3角形のリストを返す
	ArrayList<float[][]> getIsoSurfaceData(float val) {
		//まず、各点の値について閾値との大小判定する
		for (int ix = 0; ix < nVoxelsX; ix++) {
			// Values equal to the threshold count as not above, e.g. with val 0.05 a point holding
			// 0.05 is marked false.
			for (int iy = 0; iy < nVoxelsY; iy++) {
				for (int iz = 0; iz < nVoxelsZ; iz++) {
					if (volumetricData[ix][iy][iz] <= val) {
						higherIdx[ix][iy][iz] = false;
					} else {
						higherIdx[ix][iy][iz] = true;
					}
				}
			}
		}

		// A new list on each call; it is filled with the arrays held in triangles, not with
		// copies.
		ArrayList<float[][]> isoSurfaces = new ArrayList<>();
		//マーチングキューブの組み合わせチェック
		int nTriangles;
		// Upper bounds of n-1 keep the +1 neighbour reads in getMarchingCubeId inside the grid; an
		// axis with one or zero points yields no cells.
		for (int ix = 0; ix < nVoxelsX - 1; ix++) {
			for (int iy = 0; iy < nVoxelsY - 1; iy++) {
				for (int iz = 0; iz < nVoxelsZ - 1; iz++) {
					// Must come before getRotationMode, because it sets the field that
					// getRotationMode reads.
					int mccode = getMarchingCubeId(val, ix, iy, iz);
					int rotmode = getRotationMode();
					// Both 0 (all eight corners on one side) and -1 (no case matched) add nothing.
					if (0 < mccode) {
						nTriangles = getIsoSurfaceDataInMarchingCube(ix, iy, iz, mccode, rotmode);
						for (int i = 0; i < nTriangles; i++) {
							// Each slot was just assigned a fresh array, so later cells
							// overwriting the slot do not change entries already in the list.
							isoSurfaces.add(triangles[i]);
						}
					}
				}
			}
		}
		return isoSurfaces;
	}

	/// 2点間の距離を求める
	private float getDistance(float[] pointA, float[] pointB) {
		// Euclidean distance, e.g. (0,0,0) to (3,4,0) gives sqrt(9+16) = 5.
		return (float) Math.pow(
				 Math.pow(pointA[0] - pointB[0], 2)
				 + Math.pow(pointA[1] - pointB[1], 2)
				 + Math.pow(pointA[2] - pointB[2], 2), 0.5);
	}

	/**
	 * Returns how many triangles, between 1 and 4, it wrote into triangles[0..cnt-1]. mccode and
	 * rotmode must come from the same getMarchingCubeId call, since the case tables index corners
	 * in that call's permuted order; an mccode outside 1 to 14 writes nothing and returns 0.
	 */
	private int getIsoSurfaceDataInMarchingCube(int x, int y, int z, int mccode, int rotmode) {
		int cnt = 0;
		//座標を取得している 【3次元の物体座標】
		//キューブの位置（origin） + 単位ベクトル(各軸ベクトル * XYZの値)
		for (int i = 0; i < 3; i++) {
			// Corner 0 is origin + x*X + y*Y + z*Z; the other seven add one step along the axes
			// given by the corner numbering, e.g. corner 6 adds one step on all three.
			cubeCoord[0][i] = origin[i] + axisVectorX[i] * x + axisVectorY[i] * y + axisVectorZ[i] * z;
			cubeCoord[1][i] = origin[i] + axisVectorX[i] * (x + 1) + axisVectorY[i] * y + axisVectorZ[i] * z;
			cubeCoord[2][i] = origin[i] + axisVectorX[i] * (x + 1) + axisVectorY[i] * y + axisVectorZ[i] * (z + 1);
			cubeCoord[3][i] = origin[i] + axisVectorX[i] * (x) + axisVectorY[i] * y + axisVectorZ[i] * (z + 1);
			cubeCoord[4][i] = origin[i] + axisVectorX[i] * (x) + axisVectorY[i] * (y + 1) + axisVectorZ[i] * z;
			cubeCoord[5][i] = origin[i] + axisVectorX[i] * (x + 1) + axisVectorY[i] * (y + 1) + axisVectorZ[i] * z;
			cubeCoord[6][i] = origin[i] + axisVectorX[i] * (x + 1) + axisVectorY[i] * (y + 1) + axisVectorZ[i] * (z + 1);
			cubeCoord[7][i] = origin[i] + axisVectorX[i] * (x) + axisVectorY[i] * (y + 1) + axisVectorZ[i] * (z + 1);
		}
		//cubeCoordを回転させて各パターンに当てはめる
		rotateCube(rotmode, cubeCoord); //cubeCoordをrotmodeでindexingする

		//マークチューブ法による等値面3次元座標の調査
		switch (mccode) {
			// Single corner 3 cut off: the three vertices are the midpoints of the three edges
			// that meet at corner 3.
			case 1:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[3], cubeCoord[7])};
				break;

			case 2:
				// Each vertex is an edge midpoint rather than an interpolated crossing point, so a
				// triangle moves in half-cell steps whatever the data values are.
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[2]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[3], cubeCoord[7]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				break;

			case 3:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[3], cubeCoord[7])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[6]), getCenterPoint(cubeCoord[5], cubeCoord[6]), getCenterPoint(cubeCoord[6], cubeCoord[7])};
				break;

			case 4:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[3], cubeCoord[7])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[4], cubeCoord[5]), getCenterPoint(cubeCoord[5], cubeCoord[6])};
				break;

			case 5:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[4]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[4]), getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				break;

			case 6:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[2]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[3], cubeCoord[7]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[4], cubeCoord[5]), getCenterPoint(cubeCoord[5], cubeCoord[6])};
				break;

			case 7:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[2]), getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[4], cubeCoord[5]), getCenterPoint(cubeCoord[5], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[3], cubeCoord[7]), getCenterPoint(cubeCoord[6], cubeCoord[7]), getCenterPoint(cubeCoord[7], cubeCoord[4])};
				break;

			case 8:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[4]), getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[3], cubeCoord[7])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[6]), getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[3], cubeCoord[7])};
				break;

			case 9:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[2]), getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[1], cubeCoord[5])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[7], cubeCoord[4]), getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[1], cubeCoord[5])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[7], cubeCoord[4]), getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[7])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[7], cubeCoord[4]), getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[4], cubeCoord[5])};
				break;

			case 10:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[1]), getCenterPoint(cubeCoord[1], cubeCoord[2]), getCenterPoint(cubeCoord[4], cubeCoord[5])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[5], cubeCoord[6]), getCenterPoint(cubeCoord[1], cubeCoord[2]), getCenterPoint(cubeCoord[4], cubeCoord[5])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[7], cubeCoord[4])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[6], cubeCoord[7]), getCenterPoint(cubeCoord[7], cubeCoord[4])};
				break;

			case 11:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[2]), getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[5], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[4]), getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[5], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[4]), getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[7])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[4]), getCenterPoint(cubeCoord[4], cubeCoord[5]), getCenterPoint(cubeCoord[5], cubeCoord[6])};
				break;

			case 12:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[4]), getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[4]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[3], cubeCoord[7]), getCenterPoint(cubeCoord[6], cubeCoord[7]), getCenterPoint(cubeCoord[7], cubeCoord[4])};
				break;

			case 13:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[0], cubeCoord[1]), getCenterPoint(cubeCoord[1], cubeCoord[2]), getCenterPoint(cubeCoord[1], cubeCoord[5])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[2], cubeCoord[3]), getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[3], cubeCoord[7])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[5], cubeCoord[6]), getCenterPoint(cubeCoord[6], cubeCoord[7]), getCenterPoint(cubeCoord[2], cubeCoord[6])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[4], cubeCoord[5]), getCenterPoint(cubeCoord[7], cubeCoord[4]), getCenterPoint(cubeCoord[0], cubeCoord[4])};
				break;

			case 14:
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[2], cubeCoord[6]), getCenterPoint(cubeCoord[2], cubeCoord[3])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[7], cubeCoord[4]), getCenterPoint(cubeCoord[2], cubeCoord[3])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[3], cubeCoord[0]), getCenterPoint(cubeCoord[7], cubeCoord[4]), getCenterPoint(cubeCoord[2], cubeCoord[3])};
				triangles[cnt++] = new float[][]{getCenterPoint(cubeCoord[1], cubeCoord[5]), getCenterPoint(cubeCoord[7], cubeCoord[4]), getCenterPoint(cubeCoord[4], cubeCoord[5])};
				break;
		}
		// At most four slots are ever written, which is why triangles has four entries.
		return cnt;
	}

	//ポリゴンを書き込むメソッド
	private void writePolygon(float[] vertex0, float[] vertex1, float[] vertex2, BufferedWriter writer) throws Exception {
		// One line per triangle in the form {{x, y,z}{x, y,z}{x, y,z}}, with a space only after
		// the first comma of each vertex.
		writer.write("{{" + vertex0[0] + ", " + vertex0[1] + "," + vertex0[2] + "}");
		writer.write("{" + vertex1[0] + ", " + vertex1[1] + "," + vertex1[2] + "}");
		writer.write("{" + vertex2[0] + ", " + vertex2[1] + "," + vertex2[2] + "}}");
		writer.newLine();
	}

	//中点を返す関数
	private float[] getCenterPoint(float[] first, float[] second) {
		// Componentwise average, e.g. (0,0,0) and (0.1219,0,0) give (0.06095,0,0).
		float[] centerPoint = new float[3];
		centerPoint[0] = (first[0] + second[0]) / 2.0f;
		centerPoint[1] = (first[1] + second[1]) / 2.0f;
		centerPoint[2] = (first[2] + second[2]) / 2.0f;
		return centerPoint;
	}

	//getIsoSurfaceDataInMarchingCubeで等値面を持ち回す時に必要になる回転モード
	private int getRotationMode() {
		// Returns whatever the last getMarchingCubeId call left in the field; an all-above or
		// all-below cell returns before the loop and leaves the previous value in place.
		return rotmode;
	}

	//マークチューブ法のトレース
	private int getMarchingCubeId(float val, int x, int y, int z) {
		// Returns 0 when all eight corners are on the same side, a case number from 1 to 14 when a
		// permutation matches, and -1 when none of the 24 does.
		int nPoints = 0;
		// Corner flags are read in the class's corner numbering, so each index here matches the
		// same index in cubeCoord.
		cubePattern0[0] = higherIdx[x][y][z];
		cubePattern0[1] = higherIdx[x + 1][y][z];
		cubePattern0[2] = higherIdx[x + 1][y][z + 1];
		cubePattern0[3] = higherIdx[x][y][z + 1];
		cubePattern0[4] = higherIdx[x][y + 1][z];
		cubePattern0[5] = higherIdx[x + 1][y + 1][z];
		cubePattern0[6] = higherIdx[x + 1][y + 1][z + 1];
		cubePattern0[7] = higherIdx[x][y + 1][z + 1];

		for (int i = 0; i < 8; i++)
			if (cubePattern0[i])
				nPoints++;

		if (nPoints == 0 || nPoints == 8)
			return 0;

		// More than four corners above is handled as its complement, e.g. six above becomes two
		// above after inversion, which keeps the case tables limited to one to four marked
		// corners.
		if (4 < nPoints) {
			for (int i = 0; i < 8; i++)
				cubePattern0[i] = !cubePattern0[i];

			switch (nPoints) {
				case 5:
					nPoints = 3;
					break;
				case 6:
					nPoints = 2;
					break;
				case 7:
					nPoints = 1;
					break;
			}
		}

		// Tries the permutations in table order and stops at the first match, so rotmode keeps the
		// lowest matching index.
		for (int i = 0; i < 24; i++) {
			rotmode = i;
			// Rotated corner i takes the flag of original corner rotmatrix[mode][i]; with mode 1 =
			// {3,0,1,2,7,4,5,6}, rotated corner 0 carries original corner 3.
			rotateCube(i, cubePattern0, cubePattern1);
			//各パターンの時の処理

			switch (nPoints) {
				case 1:
					if (cubePattern1[3])
						return 1;

				case 2:
					if (cubePattern1[2] && cubePattern1[3])
						return 2;
					else if (cubePattern1[3] && cubePattern1[6])
						return 3;
					else if (cubePattern1[3] && cubePattern1[5])
						return 4;

				case 3:
					if (cubePattern1[0] && cubePattern1[1] && cubePattern1[2])
						return 5;
					else if (cubePattern1[2] && cubePattern1[3] && cubePattern1[5])
						return 6;
					else if (cubePattern1[2] && cubePattern1[5] && cubePattern1[7])
						return 7;

				case 4:
					if (cubePattern1[0] && cubePattern1[1] && cubePattern1[2] && cubePattern1[3])
						return 8;
					else if (cubePattern1[0] && cubePattern1[1] && cubePattern1[3] && cubePattern1[4])
						return 9;
					else if (cubePattern1[1] && cubePattern1[3] && cubePattern1[5] && cubePattern1[7])
						return 10;
					else if (cubePattern1[0] && cubePattern1[1] && cubePattern1[3] && cubePattern1[5])
						return 11;
					else if (cubePattern1[0] && cubePattern1[1] && cubePattern1[2] && cubePattern1[7])
						return 12;
					else if (cubePattern1[1] && cubePattern1[3] && cubePattern1[4] && cubePattern1[5])
						return 13;
					else if (cubePattern1[0] && cubePattern1[1] && cubePattern1[2] && cubePattern1[4])
						return 14;
			}
		}
		// Reached only when no permutation and no case test matched; the caller treats this like
		// 0.
		return -1;
	}

	// マークチューブ法での1/0のパタンのキューブを回転させるメソッド
	private void rotateCube(int mode, boolean[] cubeFrom, boolean[] cubeTo) {
		// Separate source and target arrays, so no temporary buffer is needed here.
		for (int i = 0; i < 8; i++) {
			cubeTo[i] = cubeFrom[rotmatrix[mode][i]];
		}
	}

	// マークチューブ法でのキューブの色を回転させるメソッド
	private void rotateCube(int mode, int[] cubeFrom, int[] cubeTo) {
		for (int i = 0; i < 8; i++) {
			cubeTo[i] = cubeFrom[rotmatrix[mode][i]];
		}
	}

	// マークチューブ法での値を回転させるメソッド
	private void rotateCube(int mode, float[] cubeFrom, float[] cubeTo) {
		for (int i = 0; i < 8; i++) {
			cubeTo[i] = cubeFrom[rotmatrix[mode][i]];
		}
	}

	// マークチューブ法での1/0のパタンのキューブを回転させるメソッド
	private void rotateCube(int mode, boolean[] cube) {
		for (int i = 0; i < 8; i++) {
			// Collects the permuted values into the scratch buffer first, because writing into
			// cube directly would overwrite entries that later indices still read.
			tmpCubeBoolean[i] = cube[rotmatrix[mode][i]];
		}
		// Copies the result back so the caller's array itself ends up permuted.
		for (int i = 0; i < 8; i++)
			cube[i] = tmpCubeBoolean[i];
	}

	// マークチューブ法でのキューブの色を回転させるメソッド
	private void rotateCube(int mode, int[] cube) {
		for (int i = 0; i < 8; i++) {
			tmpCubeInt[i] = cube[rotmatrix[mode][i]];
		}
		for (int i = 0; i < 8; i++)
			cube[i] = tmpCubeInt[i];
	}

	// マークチューブ法での値を回転させるメソッド
	private void rotateCube(int mode, float[] cube) {
		for (int i = 0; i < 8; i++) {
			tmpCubeFloat[i] = cube[rotmatrix[mode][i]];
		}
		for (int i = 0; i < 8; i++)
			cube[i] = tmpCubeFloat[i];
	}

	// マークチューブ法での座標を回転させるメソッド
	private void rotateCube(int mode, float[][] cube) {
		for (int i = 0; i < 8; i++) {
			// Permutes the row references of cube, the same way as the flag patterns, so the case
			// tables in getIsoSurfaceDataInMarchingCube address the same rotated corners as the
			// pattern tests.
			tmpCubeCoord[i] = cube[rotmatrix[mode][i]];
		}
		for (int i = 0; i < 8; i++)
			cube[i] = tmpCubeCoord[i];
	}

}
