/*
 * Shows a charge-density result from a Phase computation as a rotatable 3D scene in a workspace
 * child window. The constructor finds a volumetric data file in the "<name>.io" directory beside
 * the sample's file, loads it into a VolumetricDataManager, and builds an isosurface at the middle
 * of the data range. A slider picks a new iso value and three spinners pick how many copies of the
 * cell to tile along each axis. stateChanged then rebuilds the triangle list through setSurfaces,
 * which tiles it with addLayers and recenters and rescales it. The GLJPanel callbacks draw atoms,
 * axis arrows and wireframe triangles using the shared scaling and shift fields, and mouse drags
 * change rotation or translation before each repaint.
 */
package com.dalvefen.plugin.phase.workspace;

import com.dalvefen.framework.mdi.View;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.gl2.GLUT;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.workspace.ChemicalSampleDocument;
import com.scigress.workspace.WorkspaceChildWindow;
import com.scigress.workspace.WorkspaceMainFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registered as the GL listener of its panel and as the change listener of the slider and all
 * three spinners, so each of those controls leads into stateChanged.
 */
public class PhaseChargeChildWindow extends WorkspaceChildWindow 
implements GLEventListener, ChangeListener {
	private static Logger m_log = LogManager.getLogger(PhaseChargeChildWindow.class);

	/**
	 * Used as the parent component of the constructor's error dialogs.
	 */
	@SuppressWarnings("unused")
	private PhaseChargeChildWindow m_thiswin = this;
	private File csfDir; // csf file directory
	private File csfFile; // csf full file name
	private File phaseInputFile; // Phase input file
	@SuppressWarnings("unused")
	private File chgtFile = null; // Phase charge density file
	private String dataName; // Phase result data name
	private ChemicalSample chemSamp; // the chemical sample
	@SuppressWarnings("unused")
	private WorkspaceMainFrame mainFrame;
	@SuppressWarnings("unused")
	private ChemicalSampleDocument document;
	private File phaseDataDirectory = null; // Phase data root directory

	/**
	 * Supplies the grid origin, axis vectors, voxel counts, atoms and isosurfaces; every drawing
	 * method reads it, so it must be loaded before the panel first paints.
	 */
	private VolumetricDataManager dataManager;

	// OpenGL related variables
	private GL2 gl;
	private GLUT glut;
	private int prevMouseX;
	private int prevMouseY;
	/**
	 * Rotation in degrees about X and Y, accumulated from mouse drags and reset by fitInWindow.
	 */
	private float angleX = 0;
	private float angleY = 0;
	/**
	 * Translation in scaled scene units; distanceZ moves the scene toward or away from the camera
	 * and is what the scale tool changes.
	 */
	private float distanceX = 0;
	private float distanceY = 0;
	private float distanceZ = 0;
	private float CAMERA = -10;

	/**
	 * Set by setSurfaces to half the tiled extent measured from the grid origin, in data units;
	 * displayAtoms and displayAxis subtract the same values so atoms, arrows and triangles stay
	 * aligned.
	 */
	private float xshift; // shift along X axis to make (0,0,0) centered
	private float yshift; // shift along Y axis to make (0,0,0) centered
	private float zshift; // shift along Z axis to make (0,0,0) centered

	// Declare Light properties
	private float LPOSITION[] = {-10f, 10f, 10f, 0.0f};
	/**
	 * Light 0 is white in all three terms; LPOSITION ends in 0, which makes it a directional light
	 * from the upper left front.
	 */
	private float LSPECULAR[] = {1.0f, 1.0f, 1.0f, 1.0f};
	private float LDIFFUSE[] = {1.0f, 1.0f, 1.0f, 1.0f};
	private float LAMBIENT[] = {1.0f, 1.0f, 1.0f, 1.0f};

	// Declare Material properties
	private float MSPECULAR[] = {0.0f, 0.0f, 0.0f, 1.0f};
	private float MDIFFUSE[] = {0.0f, 0.0f, 0.0f, 1.0f};
	private float MAMBIENT[] = {1.0f, 0.0f, 0.0f, 1.0f};
	/**
	 * Only the shininess is applied, in displayAtoms; arrows and triangles set their own
	 * materials.
	 */
	private float MSHININESS = 10.f;

	private float vertices[][] = new float[0][];
	/**
	 * Isosurface triangles of three x, y, z points each, already tiled, shifted and scaled into
	 * scene units by setSurfaces; display draws them as stored.
	 */
	private ArrayList<float[][]> triangles; 

	private float maxVal;
	private float minVal;
	private float currVal;
	/**
	 * Scene units per data unit, chosen so one cell's x extent spans 2 units.
	 */
	private float scaling;

	private JSlider slider;
	private JSpinner layerSpinnerX;
	private JSpinner layerSpinnerY;
	private JSpinner layerSpinnerZ;	
	private JLabel valueLabel;

	private int atomNumbers[];
	private float atomCoordinates[][];

	/**
	 * Cell copies along x, y and z from the spinners; starts at 1 to match the spinners' first
	 * entry.
	 */
	private int layers[] = {1,1,1};

	private ToolPalette m_toolPalette;

	/**
	 * Values of actionMode, chosen through the set...Tool methods and read by the drag handler.
	 */
	static int ACTION_ROTATE = 1;
	static int ACTION_TRANSLATE = 2;
	static int ACTION_SCALE = 3;
	private int actionMode = ACTION_ROTATE;

	private GLJPanel glJPanel;

	/**
	 * Any exception is printed and rethrown. When the .io directory or every candidate data file
	 * is missing, a message is shown and the constructor returns without loading data or adding
	 * components.
	 */
	public PhaseChargeChildWindow(View view, WorkspaceMainFrame mainFrame, ChemicalSampleDocument document)
			throws Exception {
		super(view, mainFrame);

		try {
			this.mainFrame = mainFrame;
			this.document = document;
			chemSamp = document.getChemicalSample();
			phaseDataDirectory = PhaseUtil.getPhaseDataDirectory(chemSamp);
			setSize(500, 400);
			this.setResizable(true);

			// check if the *.io directory exists
			String name = chemSamp.getPath();
			csfFile = new File(name);
			dataName = csfFile.getName();
			// Strips the extension only when the last dot is past the first character: "water.csf"
			// gives "water", while ".csf" stays whole.
			if (0 < dataName.lastIndexOf(".")) {
				dataName = dataName.substring(0, dataName.lastIndexOf("."));
			}

			csfDir = csfFile.getParentFile();
			// Results are looked up next to the sample's file, e.g. "water.io" for
			// ".../water.csf".
			File iodir = new File(csfDir, dataName + ".io");
			if (!iodir.exists()) {
				String errorString = "Phase computation reslut does not exist. "
						+ iodir.getAbsolutePath();
				JOptionPane.showMessageDialog(m_thiswin, errorString);
				return;
			}

			// Candidates are tried in the order nfchr.cube, nfchr.cub, nfchr.data, nfchr.dat; the
			// first that exists is loaded.
			File datfile = new File(iodir, "nfchr.cube");
			if (!datfile.exists()) {
				datfile = new File(iodir, "nfchr.cub");
			}
			if (!datfile.exists()) {
				datfile = new File(iodir, "nfchr.data");
			}
			if (!datfile.exists()) {
				datfile = new File(iodir, "nfchr.dat");
			}
			if (!datfile.exists()) {
				String errorString = "Phase charge computation reslut does not exist.";
				JOptionPane.showMessageDialog(m_thiswin, errorString);
				return;
			}

			setTitle("PHASE_CHARGE_DENSITY" + " - " + dataName);

			dataManager = new VolumetricDataManager();
			dataManager.loadCubeData(datfile);

			maxVal = dataManager.getMaximumValue();
			minVal = dataManager.getMinimumValue();
			// The first surface uses the middle of the data range, e.g. 1.0 for a range of 0 to 2,
			// which matches the slider's initial value of 50 out of 100.
			currVal = (minVal + maxVal)/2f;
			int natoms = dataManager.getNumberOfAtoms();
			atomNumbers = new int[natoms];
			atomCoordinates = new float[natoms][];
			// Atom numbers and coordinates are copied once here; displayAtoms redraws from these
			// arrays every frame.
			for(int i=0; i<natoms; i++) {
				atomNumbers[i] = dataManager.getAtomNumber(i);
				atomCoordinates[i] = dataManager.getAtomCoordinate(i);
			}

			// Must run before the panel is shown, since display reads the triangles, scaling and
			// shifts this call sets.
			setSurfaces(dataManager.getIsoSurfaceData(currVal));

			System.out.println("** 0");
			JFrame frame = new JFrame();
			frame.setLayout(new BorderLayout());

			// 0. Components
			glJPanel = new GLJPanel();
			JPanel pSlider = makeSliderPanel(currVal, minVal, maxVal);
			m_toolPalette = new ToolPalette(this);
			m_toolPalette.setSize(23, 200);
			m_toolPalette.setBorder(null);
			m_toolPalette.resetActionButton();

			// 1. Add GL event listener
			glJPanel.addGLEventListener(this);
			System.out.println("** 1");

			// 2. Add listeners
			// 2.1. Add mouse listeners
			// 2.1.1. Mouse pressed
			glJPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) { 
					// Remembers the press point so the first drag step is measured from it.
					prevMouseX = e.getX();
					prevMouseY = e.getY();
				}
			});

			// 2.1.2. Mouse dragged
			glJPanel.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					int x = e.getX();
					int y = e.getY();

					// Pan: 40 pixels of drag move the scene one unit; the y difference is reversed
					// because screen y grows downward, so dragging up moves the scene up.
					if(actionMode==ACTION_TRANSLATE) {
						float diffX = (x-prevMouseX)/40f;
						float diffY = (prevMouseY-y)/40f;
						distanceX += diffX;
						distanceY += diffY;
					}
					else if(actionMode==ACTION_SCALE) {
						// Zoom by moving along z: dragging up 40 pixels brings the scene one unit
						// nearer. With the scene 15 units away and the near plane at 10, its
						// center is clipped once distanceZ exceeds 5.
						float diffY = (prevMouseY-y)/40f;
						distanceZ += diffY;
					}
					else {
						// A drag across the full panel width turns the scene 360 degrees about Y;
						// 125 pixels in a 500 pixel wide panel gives 90 degrees. Vertical drags
						// turn it about X the same way.
						Dimension size = e.getComponent().getSize();
						float thetaY = 360.0f*((float)(x-prevMouseX) / size.width);
						float thetaX = 360.0f*((float)(prevMouseY-y) / size.height);
						angleX -= thetaX;
						angleY += thetaY;
					}

					glJPanel.repaint();

					// Updating the previous point after each event makes every step incremental
					// rather than measured from the press.
					prevMouseX = x;
					prevMouseY = y;  
				}
			});    

			// 3 Add components to frame
			this.getContentPane().add(glJPanel, java.awt.BorderLayout.CENTER);
			this.getContentPane().add(m_toolPalette, java.awt.BorderLayout.WEST);
			this.getContentPane().add(pSlider, java.awt.BorderLayout.SOUTH);

			return;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw ex;
		}
	}

	public void doDefaultCloseAction() {
		super.doDefaultCloseAction();
	}

	public ToolPalette getToolPalette() {
		return m_toolPalette;
	}

	void setRotateTool() {
		actionMode = ACTION_ROTATE;
	}

	void setTranslateTool() {
		actionMode = ACTION_TRANSLATE;
	}

	void setScaleTool() {
		actionMode = ACTION_SCALE;
	}

	int getSelectedTool() {
		return actionMode;
	}

	/**
	 * Resets rotation and translation only; the scaling and shifts set by setSurfaces are kept.
	 */
	void fitInWindow() { 
		angleX = 0;
		angleY = 0;
		distanceX = 0;
		distanceY = 0;
		distanceZ = 0;

		glJPanel.repaint();
	}

	/**
	 * Builds two rows: the slider between min and max labels, then the three layer spinners
	 * followed by the current charge label. The slider runs 0 to 100 and stateChanged maps it
	 * linearly onto the data range.
	 */
	private JPanel makeSliderPanel(float dispVal, float minVal, float maxVal) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel pSlider = new JPanel();
		slider = new JSlider(0, 100);
		slider.setMajorTickSpacing(10);
		slider.setMinorTickSpacing(5);
		slider.setPaintTicks(true);		
		slider.addChangeListener(this);
		pSlider.add(new JLabel("" +minVal));
		pSlider.add(slider);
		pSlider.add(new JLabel("" + maxVal));

		// The spinners hold strings, so stateChanged casts and parses their values; each axis
		// allows 1, 2 or 3 copies.
		String layers[] = {"1", "2", "3"};
		JPanel pSpinner = new JPanel();
		SpinnerListModel modelx = new SpinnerListModel(layers);
		SpinnerListModel modely = new SpinnerListModel(layers);
		SpinnerListModel modelz = new SpinnerListModel(layers);
		layerSpinnerX = new JSpinner(modelx);
		layerSpinnerY = new JSpinner(modely);
		layerSpinnerZ = new JSpinner(modelz);
		layerSpinnerX.addChangeListener(this);
		layerSpinnerY.addChangeListener(this);
		layerSpinnerZ.addChangeListener(this);
		pSpinner.add(new JLabel("Layers: "));
		pSpinner.add(new JLabel("X"));
		pSpinner.add(layerSpinnerX);
		pSpinner.add(new JLabel("Y"));
		pSpinner.add(layerSpinnerY);
		pSpinner.add(new JLabel("Z"));
		pSpinner.add(layerSpinnerZ);
		panel.add(pSlider);

		JPanel pDispVal = new JPanel();
		pDispVal.add(new JLabel("  Charge"));
		valueLabel = new JLabel("" +dispVal);
		pDispVal.add(valueLabel);
		panel.add(pSpinner);
		pSpinner.add(pDispVal);

		return panel;
	}

	/**
	 * Numbers other than 1, 8, 15 and 16 fall back to the same gray as 14.
	 */
	private float[] getColor(int atomNumber) {
		float red[] = {1f, 0f, 0f};			
		float blue[] = {0f, 0f, 1f};
		float white[] = {1f, 1f, 1f};
		float green[] = {0f, 1f, 0f};
		float yellow[] = {1f, 1f, 0f};
		float gray[] = {0.7f, 0.7f, 0.7f};

		switch (atomNumber) {
		case 1: // H
			return white;
		case 8: // O
			return red;
		case 14: // Si
			return gray;
		case 15: // P
			return blue;
		case 16: // S
			return yellow;
		default:
			return gray;
		}
	}

	/**
	 * Fires for the slider and for any spinner, so it re-reads all four controls and rebuilds the
	 * surface each time. For min -0.5, max 1.5 and slider 25 the iso value is -0.5 + 2 * 25 / 100
	 * = 0.
	 */
	public void stateChanged(ChangeEvent e) {
		String nLayersX = (String) layerSpinnerX.getValue();
		String nLayersY = (String) layerSpinnerY.getValue();
		String nLayersZ = (String) layerSpinnerZ.getValue();
		try {
			// A value that fails to parse stops the updates there, leaving it and any later axis
			// at their previous counts.
			layers[0] = Integer.parseInt(nLayersX);
			layers[1] = Integer.parseInt(nLayersY);
			layers[2] = Integer.parseInt(nLayersZ);
		} catch (Exception e1) {}

		int selectedVal = slider.getValue();
		currVal = minVal + (maxVal-minVal)*selectedVal/100f;
		valueLabel.setText("" + currVal);

		setSurfaces(dataManager.getIsoSurfaceData(currVal));

		glJPanel.repaint();
	}

	/**
	 * With no triangles it returns at once, keeping the triangles, scaling and shifts from the
	 * previous call. Otherwise it tiles, scales and centers the list in place and stores it for
	 * display.
	 */
	private void setSurfaces(ArrayList<float[][]> triangles) {
		if(triangles.size()==0) {
			return;
		}

		float origin[] = dataManager.getOrigin();
		int nVoxels[] = dataManager.getNumberOfVoxels();
		float[] axisVecX = dataManager.getAxisVector(0);
		float[] axisVecY = dataManager.getAxisVector(1);
		float[] axisVecZ = dataManager.getAxisVector(2);

		// Far corner of one cell: origin plus each axis step times the step count, one less than
		// the voxel count; 11 voxels at 0.5 spacing span 5 units.
		float xMax = origin[0]+axisVecX[0]*(nVoxels[0]-1)+axisVecY[0]*(nVoxels[1]-1)+axisVecZ[0]*(nVoxels[2]-1);
		float yMax = origin[1]+axisVecX[1]*(nVoxels[0]-1)+axisVecY[1]*(nVoxels[1]-1)+axisVecZ[1]*(nVoxels[2]-1);
		float zMax = origin[2]+axisVecX[2]*(nVoxels[0]-1)+axisVecY[2]*(nVoxels[1]-1)+axisVecZ[2]*(nVoxels[2]-1);

		// Tiling runs before the transform so copies are offset in data units, like the original
		// triangles.
		addLayers(triangles, origin);

		// Based on a single cell's x extent, so a 10 unit cell gives 0.2 and spans 2 scene units
		// whatever the layer counts.
		scaling = 2/(xMax-origin[0]);

		// The extent is then widened by the layer counts so the shifts center the whole tiled
		// block; 3 layers of a 10 unit cell give xshift 15.
		xMax = origin[0]+(xMax-origin[0])*layers[0];
		yMax = origin[1]+(yMax-origin[1])*layers[1]; 
		zMax = origin[2]+(zMax-origin[2])*layers[2]; 

		xshift = (xMax-origin[0])/2f; // shift along X axis to make (0,0,0) centered
		yshift = (yMax-origin[1])/2f; // shift along Y axis to make (0,0,0) centered
		zshift = (zMax-origin[2])/2f; // shift along Z axis to make (0,0,0) centered

		// Each point is shifted and then scaled in place; displayAtoms applies the same formula to
		// atom positions.
		for(int i=0; i<triangles.size(); i++) {
			float[][] triangle = triangles.get(i);
			for(int j=0; j<3; j++) {
				triangle[j][0] = (triangle[j][0]-xshift)*scaling;
				triangle[j][1] = (triangle[j][1]-yshift)*scaling;
				triangle[j][2] = (triangle[j][2]-zshift)*scaling;
			}
		}

		this.triangles = triangles;
	}

	/**
	 * Appends one copy of every triangle for each cell offset except (0,0,0), which the input
	 * already covers, so the list grows to its size times layers[0]*layers[1]*layers[2]; 100
	 * triangles with 2x1x3 layers become 600. Copies collect in a separate list so the inner loop
	 * never visits triangles added in this call.
	 */
	private void addLayers(ArrayList<float[][]> triangles, float[] origin) {
		ArrayList<float[][]> addedTriangles = new ArrayList<float[][]>();
		int nVoxels[] = dataManager.getNumberOfVoxels();
		float[] axisVecX = dataManager.getAxisVector(0);
		float[] axisVecY = dataManager.getAxisVector(1);
		float[] axisVecZ = dataManager.getAxisVector(2);

		for(int ix=0; ix<layers[0]; ix++) {
			for(int iy=0; iy<layers[1]; iy++) {
				for(int iz=0; iz<layers[2]; iz++) {
					if(ix==0 && iy==0 && iz==0) {
						continue;
					}
					// Offset of cell (ix, iy, iz): each axis vector times its step count times
					// that axis' cell index, summed.
					float originX = axisVecX[0]*(nVoxels[0]-1)*ix+axisVecY[0]*(nVoxels[1]-1)*iy+axisVecZ[0]*(nVoxels[2]-1)*iz;
					float originY = axisVecX[1]*(nVoxels[0]-1)*ix+axisVecY[1]*(nVoxels[1]-1)*iy+axisVecZ[1]*(nVoxels[2]-1)*iz;
					float originZ = axisVecX[2]*(nVoxels[0]-1)*ix+axisVecY[2]*(nVoxels[1]-1)*iy+axisVecZ[2]*(nVoxels[2]-1)*iz;

					for(int j=0; j<triangles.size(); j++) {
						float[][] triangle = triangles.get(j);
						float[][] newTriangle = new float[3][];
						for(int k=0; k<triangle.length; k++) {
							float[] point = triangle[k];
							// Fresh point arrays keep each copy independent when setSurfaces later
							// transforms points in place.
							newTriangle[k] = new float[] {point[0]+originX, point[1]+originY, point[2]+originZ};
						}
						addedTriangles.add(newTriangle);
					}
				}
			}
		}	

		triangles.addAll(addedTriangles);
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		gl = drawable.getGL().getGL2();
		glut = new GLUT();

		// Defining the background color
		gl.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);

		// Enabling certain characteristics
		gl.glEnable(GL2.GL_DEPTH_TEST);
		// Depth test and back-face culling hide hidden surfaces; normalize keeps lighting correct
		// on the scaled spheres.
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_LIGHT0);
		gl.glEnable(GL2.GL_NORMALIZE);

		// Defining the light source
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION,  LPOSITION, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR,  LSPECULAR, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE,  LDIFFUSE, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT,  LAMBIENT, 0);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		// The frustum's half-height follows the panel's aspect against a fixed half-width of 1.5;
		// a 500 by 400 panel gives 1.2.
		float ratio = (float) height / width * 1.5f;

		// Defining the view port
		gl.glViewport(0,0,width,height);

		// Defining the perspective
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustum(-1.5, 1.5, -ratio, ratio, 10, 40);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Puts the scene origin 15 units in front of the eye, inside the 10 to 40 depth range;
		// display pushes and pops around its own transforms so this base stays between frames.
		gl.glTranslatef( 0, 0, -15 );
	}

	@Override
	public void display(GLAutoDrawable drawable) { 
		float[] color = {1F, 0.7F, 0F, 1F}; 
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
		gl.glPushMatrix();
		// Translating before rotating makes the scene turn about its own center, the point
		// setSurfaces moved to the origin, wherever it has been panned.
		gl.glTranslatef(distanceX, distanceY, distanceZ);
		gl.glRotatef(angleX, 1, 0, 0);
		gl.glRotatef(angleY, 0, 1, 0);
		displayAtoms();
		displayAxis();

		// Orange material for the wireframe, set after the atoms and axes, which leave their own
		// materials current.
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, color, 0);
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_DIFFUSE, color, 0);
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_AMBIENT, color, 0);

		int nTriangles = triangles.size();
		for(int i=0; i<nTriangles; i++) { 
			float [][] triangle = triangles.get(i); 
			// Each triangle is outlined as a closed loop of three lines.
			gl.glBegin(GL2.GL_LINE_LOOP);
			gl.glVertex3fv(triangle[0], 0);
			gl.glVertex3fv(triangle[1], 0);
			gl.glVertex3fv(triangle[2], 0);
			gl.glEnd();
		}
		gl.glPopMatrix();
	}

	private void displayAtoms() {
		// 0.7 data units in scene units, so spheres keep their size relative to the cell.
		float atomRadius = 0.7f*scaling;
		float origin[] = dataManager.getOrigin();
		int nVoxels[] = dataManager.getNumberOfVoxels();
		float[] axisVecX = dataManager.getAxisVector(0);
		float[] axisVecY = dataManager.getAxisVector(1);
		float[] axisVecZ = dataManager.getAxisVector(2);

		gl.glMaterialf(GL2.GL_FRONT, GL2.GL_SHININESS, MSHININESS);

		for(int ix=0; ix<layers[0]; ix++) {
			for(int iy=0; iy<layers[1]; iy++) {
				for(int iz=0; iz<layers[2]; iz++) {
					// Same cell offsets as addLayers, so each atom copy lines up with its surface
					// copy.
					float originX = axisVecX[0]*(nVoxels[0]-1)*ix+axisVecY[0]*(nVoxels[1]-1)*iy+axisVecZ[0]*(nVoxels[2]-1)*iz;
					float originY = axisVecX[1]*(nVoxels[0]-1)*ix+axisVecY[1]*(nVoxels[1]-1)*iy+axisVecZ[1]*(nVoxels[2]-1)*iz;
					float originZ = axisVecX[2]*(nVoxels[0]-1)*ix+axisVecY[2]*(nVoxels[1]-1)*iy+axisVecZ[2]*(nVoxels[2]-1)*iz;

					for(int j=0; j<atomNumbers.length; j++) { 			
						float[] color = getColor(atomNumbers[j]);
						float colorA[] = { 0f, 0f, 0f, 1f };
						gl.glPushMatrix(); 
						// Specular, diffuse and ambient are the base color at 70, 50 and 30
						// percent.
						for(int i=0; i<3; i++) {
							colorA[i] = color[i]*0.7f;
						}
						gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, colorA, 0); 
						for(int i=0; i<3; i++) {
							colorA[i] = color[i]*0.5f;
						}
						gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_DIFFUSE, colorA, 0); 
						for(int i=0; i<3; i++) {
							colorA[i] = color[i]*0.3f;
						}
						gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_AMBIENT, colorA, 0);

						float xcoord = atomCoordinates[j][0]+originX;
						float ycoord = atomCoordinates[j][1]+originY;
						float zcoord = atomCoordinates[j][2]+originZ;
						// Same shift and scaling setSurfaces applies to triangle points; push and
						// pop keep the translation from carrying into the next atom.
						gl.glTranslatef ((xcoord-xshift)*scaling, (ycoord-yshift)*scaling, (zcoord-zshift)*scaling);
						glut.glutSolidSphere(atomRadius, 20, 20); 
						gl.glPopMatrix(); 
					}
				}
			}
		}
	}

	private void displayAxis() { 
		int nVoxels[] = dataManager.getNumberOfVoxels();
		float[] axisVecX = dataManager.getAxisVector(0);
		// Arrow length is three quarters of the cell's x span in scene units; with an x-aligned
		// cell and scaling 2/span that is 1.5, and the base radius is 5 percent of it.
		float height = axisVecX[0]*(nVoxels[0]-1)*0.75F*scaling;
		float base = height * 0.05F; 

		float[] mspecular = { 1f, 0f, 0f, 1f };
		float[] mdiffuse = { 0.5f, 0f, 0f, 1f };
		float[] mambient = { 0.2f, 0f, 0f, 1f }; 
		float mshininess = 10.f;
		int font = GLUT.BITMAP_HELVETICA_18;

		gl.glPushMatrix();
		// Moves to where data coordinate zero lands after shifting and scaling, so the arrows
		// start there.
		gl.glTranslatef(-xshift*scaling, -yshift*scaling, -zshift*scaling);

		gl.glPushMatrix();
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, mspecular, 0); 
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_DIFFUSE, mdiffuse, 0); 
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_AMBIENT, mambient, 0);
        gl.glMaterialf( GL2.GL_FRONT, GL2.GL_SHININESS, mshininess ); 
        // GLUT cones point along +z; 90 degrees about y turns this one to +x.
        gl.glRotatef(90f, 0, 1, 0);
		glut.glutSolidCone(base, height, 10, 10); 
		gl.glPopMatrix();

		gl.glPushMatrix(); 
		// Each label sits just past its arrow tip, nudged slightly to one side.
		gl.glRasterPos3d(height*1.1F, height*0.1F, 0d);
		glut.glutBitmapString(font, "X");
		gl.glPopMatrix();

		gl.glPushMatrix();  
		mspecular = new float[] { 0f, 1f, 0f, 1f };
		mdiffuse = new float[] { 0.0f, 0.5f, 0f, 1f };
		mambient = new float[] { 0.0f, 0.2f, 0f, 1f };
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, mspecular, 0); 
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_DIFFUSE, mdiffuse, 0); 
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_AMBIENT, mambient, 0);
        gl.glMaterialf( GL2.GL_FRONT, GL2.GL_SHININESS, mshininess ); 
        // 90 degrees about -x turns the cone from +z to +y.
        gl.glRotatef(90f, -1f, 0, 0);
		glut.glutSolidCone(base, height, 10, 10); 
		gl.glPopMatrix();

		gl.glPushMatrix(); 
		gl.glRasterPos3d(height*-0.1F, height*1.1F, 0d);
		glut.glutBitmapString(font, "Y");
		gl.glPopMatrix();

		gl.glPushMatrix(); 
		mspecular = new float[] { 0f, 0f, 1f, 1f };
		mdiffuse = new float[] { 0.0f, 0.0f, 0.5f, 1f };
		mambient = new float[] { 0.0f, 0.0f, 0.2f, 1f };
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, mspecular, 0); 
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_DIFFUSE, mdiffuse, 0); 
		gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_AMBIENT, mambient, 0);
        gl.glMaterialf( GL2.GL_FRONT, GL2.GL_SHININESS, mshininess ); 
        // A turn about z leaves this cone pointing along +z.
        gl.glRotatef(90f, 0f, 0f, 1f);
		glut.glutSolidCone(base, height, 10, 10); 
		gl.glPopMatrix();

		gl.glPushMatrix(); 
		gl.glRasterPos3d(0d, height*-0.1F, height*1.1F);
		glut.glutBitmapString(font, "Z");
		gl.glPopMatrix(); 

		// Restores the matrix saved on entry so display's later drawing keeps the scene transform.
		gl.glPopMatrix();
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {}
}
