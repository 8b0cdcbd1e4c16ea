package daltazo.modules;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.IconManager;
import daltazo.modules.generic.Module;
import daltazo.pickable.MovingObject;
import daltazo.view3d.View3D;
import daltazo.visualizations.StandardVisualization3D;
import daltazo.visualizations.appearance.TriangleAppearance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This module shows a regular grid of the current color space as a set of
 * slice planes along the X, Y and Z directions, limited by user selectable
 * start and stop values.
 *
 */
public class MappingTest extends Module {
	//Largest detail to be accepted in a dimension
	private static final int MAX_DETAIL = 100;

	private JPanel parameterPanel;
	private View3D view3D;
	private MovingObject mObject;
	private TriangleAppearance triangleAppearance;
	private BranchGroup parent;
	private BranchGroup child;

	//Graphical user interface components
	private JCheckBox addX, addY, addZ;
	private JSlider xDetail, yDetail, zDetail;
	//Labels for the sliders (they don't update on their own)
	private JLabel xDetLabel, yDetLabel, zDetLabel;
	private JSlider xStart, yStart, zStart;
	//Labels for the sliders (they don't update on their own)
	private JLabel xStartLabel, yStartLabel, zStartLabel;
	private JSlider xStop, yStop, zStop;
	//Labels for the sliders (they don't update on their own)
	private JLabel xStopLabel, yStopLabel, zStopLabel;

	//Is a new shape needed?
	private boolean newShapeOnUpdate;
	//Prevent getting into update loops
	private boolean disableUpdate;

	/**
	 * This should set up all resources.
	 *
	 * @return Should return true if this module should be added to the list of
	 * modules on program startup.
	 */
	@Override
	public boolean initialize(View3D view3D) {
		this.view3D = view3D;
		newShapeOnUpdate = true;
		return true;
	}

	/**
	 * This will be called to allow the module to clean up.
	 */
	@Override
	public void deInitialize() {
		// Dropping the panel makes the next getParameterPanel build new controls and a new
		// TriangleAppearance.
		this.view3D = null;
		parameterPanel = null;
	}

	/**
	 * @return The scene graph for this module. An array of size 2 is
	 * returned; the shapes are placed in the second one.
	 */
	@Override
	public BranchGroup[] getSceneBranch() {
		// Setting slider maxima below can clamp their values and fire change listeners. This flag
		// keeps those listeners from calling updateDisplay on a half-built shape. The sliders must
		// already exist, so getParameterPanel has to run first.
		disableUpdate = true;
		//Set up to 3D data
		int maxX = xStop.getMaximum();
		int maxY = yStop.getMaximum();
		int maxZ = zStop.getMaximum();
		int detailX = xDetail.getValue();
		int detailY = yDetail.getValue();
		int detailZ = zDetail.getValue();
		// The stop maxima hold the grid size of the last built shape, while the detail sliders
		// hold the requested size. Any difference forces a full rebuild, and so does a shape of
		// another size, left by a rebuild that drew no plane.
		if (newShapeOnUpdate || mObject == null || child == null ||
			parent == null || maxX != detailX || maxY != detailY || maxZ != detailZ ||
			mObject.getGeometryArrays()[0].getVertexCount() != maxX * maxY * maxZ) {
			//A new shape is needed
			newShapeOnUpdate = false;
			// Start may reach detail - 1 and stop may reach detail, so start < stop always has
			// room. These maxima also record the grid size that updateDisplay and the else branch
			// read back.
			xStart.setMaximum(detailX - 1);
			yStart.setMaximum(detailY - 1);
			zStart.setMaximum(detailZ - 1);
			xStop.setMaximum(detailX);
			yStop.setMaximum(detailY);
			zStop.setMaximum(detailZ);
			// Dividing by detail - 1 maps indices 0..detail-1 onto 0..1. With detail 20, index 19
			// gives 1.0. The detail sliders stop at 5, so the divisor is at least 4.
			float fdx = detailX - 1;
			float fdy = detailY - 1;
			float fdz = detailZ - 1;
			// Points are stored with z fastest, then y, then x, three floats each. createChild
			// builds its triangle indices on this same layout.
			float[] grid = new float[detailX * detailY * detailZ * 3];
			//Set up scaled coordinate grid
			for (int ix = 0; ix < detailX; ix++) {
				for (int iy = 0; iy < detailY; iy++) {
					for (int iz = 0; iz < detailZ; iz++) {
						grid[((ix * detailY + iy) * detailZ + iz) * 3 + 0]
							= ix / fdx;
						grid[((ix * detailY + iy) * detailZ + iz) * 3 + 1]
							= iy / fdy;
						grid[((ix * detailY + iy) * detailZ + iz) * 3 + 2]
							= iz / fdz;
					}
				}
			}
			// Only the second group is filled; the first is returned empty.
			BranchGroup[] result = new BranchGroup[2];
			for (int i = 0; i < result.length; i++) result[i] = new BranchGroup();
			parent = new BranchGroup();
			// These let updateDisplay detach the child and add a new one while the parent is live.
			parent.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			parent.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			child = createChild(grid, detailX, detailY, detailZ);
			parent.addChild(child);
			result[1].addChild(parent);
			disableUpdate = false;
			return result;
		} else {
			//A new shape is not needed
			float[] points = new float[maxX * maxY * maxZ * 3];
			// Reuses the current coordinates of the existing shape, so only the chosen slice
			// planes and their colors are rebuilt.
			mObject.getGeometryArrays()[0].getCoordinates(0, points);
			child.detach();
			child = createChild(points, maxX, maxY, maxZ);
			BranchGroup[] result = new BranchGroup[2];
			for (int i = 0; i < result.length; i++) result[i] = new BranchGroup();
			parent = new BranchGroup();
			parent.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			parent.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			parent.addChild(child);
			result[1].addChild(parent);
			disableUpdate = false;
			return result;
		}
	}

	//This creates the triangle surfaces of the selected slice planes and
	//registers them as an image gamut
	private BranchGroup createChild(float[] points, int maxX, int maxY, int maxZ) {
		// Every returned group has ALLOW_DETACH, because getSceneBranch and updateDisplay detach
		// it before replacing it.
		boolean gx = addX.isSelected();
		boolean gy = addY.isSelected();
		boolean gz = addZ.isSelected();
		if (!gx && !gy && !gz) {
			BranchGroup child = new BranchGroup();
			child.setCapability(BranchGroup.ALLOW_DETACH);
			return child;
		}
		int xst = xStart.getValue();
		int yst = yStart.getValue();
		int zst = zStart.getValue();
		int xsp = xStop.getValue();
		int ysp = yStop.getValue();
		int zsp = zStop.getValue();
		int count = 0;
		int posIdx = 0;
		int allCount = 0;
		// Each direction gives (stop - start) planes. Each plane has (span - 1) by (span - 1)
		// cells in the other two directions, with two triangles of three indices per cell. With
		// all ranges 0..20 that is 20 * 19 * 19 * 6 = 43320 indices per direction.
		if (gx) allCount += (xsp - xst) * (ysp - yst - 1) * (zsp - zst - 1) * 6;
		if (gy) allCount += (ysp - yst) * (xsp - xst - 1) * (zsp - zst - 1) * 6;
		if (gz) allCount += (zsp - zst) * (xsp - xst - 1) * (ysp - yst - 1) * 6;
		// Fewer than 3 indices cannot form a triangle. The empty group leaves mObject and the
		// image gamut list as they were.
		if (allCount < 3) {
			//There is no side to be generated
			BranchGroup child = new BranchGroup();
			child.setCapability(BranchGroup.ALLOW_DETACH);
			return child;
		}
		int[] iPoints = new int[allCount];
		// The loops run over the whole MAX_DETAIL cube, 1,000,000 passes, and the range tests pick
		// the cells. The number of indices written equals allCount because the tests match its
		// factors.
		for (int x = 0; x < MAX_DETAIL; x++) {
			for (int y = 0; y < MAX_DETAIL; y++) {
				for (int z = 0; z < MAX_DETAIL; z++) {
					if (gx && x >= xst && x < xsp && y >= yst && y < ysp - 1 &&
						z >= zst && z < zsp - 1) {
						// Cell on an X plane: x is fixed and the cell is split along the diagonal
						// from (y, z) to (y + 1, z + 1).
						count = (x * maxY + y) * maxZ + z;
						iPoints[posIdx++] = count;
						count = (x * maxY + y + 1) * maxZ + z;
						iPoints[posIdx++] = count;
						count = (x * maxY + y + 1) * maxZ + z + 1;
						iPoints[posIdx++] = count;
						count = (x * maxY + y) * maxZ + z;
						iPoints[posIdx++] = count;
						count = (x * maxY + y + 1) * maxZ + z + 1;
						iPoints[posIdx++] = count;
						count = (x * maxY + y) * maxZ + z + 1;
						iPoints[posIdx++] = count;
					}
					// For Y planes the loop variables change roles: x is the Y plane, y steps
					// along X and z along Z. (y * maxY + x) puts them back in grid order.
					if (gy && x >= yst && x < ysp && y >= xst && y < xsp - 1 &&
						z >= zst && z < zsp - 1) {
						count = (y * maxY + x) * maxZ + z;
						iPoints[posIdx++] = count;
						count = ((y + 1) * maxY + x) * maxZ + z;
						iPoints[posIdx++] = count;
						count = ((y + 1) * maxY + x) * maxZ + z + 1;
						iPoints[posIdx++] = count;
						count = (y * maxY + x) * maxZ + z;
						iPoints[posIdx++] = count;
						count = ((y + 1) * maxY + x) * maxZ + z + 1;
						iPoints[posIdx++] = count;
						count = (y * maxY + x) * maxZ + z + 1;
						iPoints[posIdx++] = count;
					}
					// For Z planes, x is the Z plane, y steps along X and z steps along Y.
					if (gz && x >= zst && x < zsp && y >= xst && y < xsp - 1 &&
						z >= yst && z < ysp - 1) {
						count = (y * maxY + z) * maxZ + x;
						iPoints[posIdx++] = count;
						count = ((y + 1) * maxY + z) * maxZ + x;
						iPoints[posIdx++] = count;
						count = ((y + 1) * maxY + z + 1) * maxZ + x;
						iPoints[posIdx++] = count;
						count = (y * maxY + z) * maxZ + x;
						iPoints[posIdx++] = count;
						count = ((y + 1) * maxY + z + 1) * maxZ + x;
						iPoints[posIdx++] = count;
						count = (y * maxY + z + 1) * maxZ + x;
						iPoints[posIdx++] = count;
					}
				}
			}
		}
		// All grid points are passed as vertices, and the indices select the ones in use.
		int plength = points.length / 3;
		IndexedTriangleArray ita = new IndexedTriangleArray(plength,
			GeometryArray.COORDINATES | GeometryArray.COLOR_3, iPoints.length);
		ita.setCoordinates(0, points);
		ColorSpace3D colorSpace3D = view3D.getColorSpaceManager().getColorSpace3D();
		ita.setColors(0, colorSpace3D.toSRGB(points));
		ita.setCoordinateIndices(0, iPoints);
		// Colors use the same indices, so each vertex takes the sRGB color of its own coordinate.
		ita.setColorIndices(0, iPoints);
		GeometryArray[] geometryArrays = new GeometryArray[] { ita };
		// The same MovingObject is kept across rebuilds. Its other data is cleared so it holds
		// only the new triangle array.
		if (mObject == null) mObject = new MovingObject();
		mObject.setColors(null);
		mObject.setColorSpace(colorSpace3D);
		mObject.setImage2D(null);
		mObject.setObjects(null);
		mObject.setTetrahedrons(null);
		mObject.setStart(0);
		mObject.setGeometryArrays(geometryArrays);
		StandardVisualization3D.setCapability(ita);
		//Make sure the shape has correct capabilities
		mObject.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		// Checked so that repeated rebuilds do not add the object to the image gamut list twice.
		if (view3D.getImageGamuts().indexOf(mObject) < 0)
			view3D.getImageGamuts().add(mObject);
		//Use the appearance to set up the Shape3Ds
		Shape3D[] shapes = triangleAppearance.getShapes(ita);
		// This also replaces the child field; the callers assign the result to it as well.
		child = new BranchGroup();
		child.setCapability(BranchGroup.ALLOW_DETACH);
		for (int i = 0; i < shapes.length; i++) child.addChild(shapes[i]);
		return child;
	}

	/**
	 * @return The small image that should appear in the menu when selecting
	 * which module to run.
	 */
	@Override
	public Icon getIcon() {
		return IconManager.getIcon("gamuttest");
	}

	/**
	 * @return The parameter panel for this module.
	 */
	@Override
	public Component getParameterPanel() {
		// Built on first request. getSceneBranch and createChild depend on the sliders created
		// here.
		if (parameterPanel == null) createParameterPanel();
		return parameterPanel;
	}

	private void createParameterPanel() {
		//Set up user controls
		triangleAppearance = new TriangleAppearance();
		// Detail sliders range 5 to 100 and start at 20. Their changes call no updateDisplay; they
		// take effect at the next getSceneBranch call.
		xDetail = new JSlider(JSlider.HORIZONTAL, 5, MAX_DETAIL, MAX_DETAIL/5);
		xDetail.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				// Keeps stop at or below the detail value.
				if (xDetail.getValue() < xStop.getValue())
					xStop.setValue(xDetail.getValue());
				xDetLabel.setText(Integer.toString(xDetail.getValue()));
			}
		});
		yDetail = new JSlider(5, MAX_DETAIL, MAX_DETAIL/5);
		yDetail.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				if (yDetail.getValue() < yStop.getValue())
					yStop.setValue(yDetail.getValue());
				yDetLabel.setText(Integer.toString(yDetail.getValue()));
			}
		});
		zDetail = new JSlider(5, MAX_DETAIL, MAX_DETAIL/5);
		zDetail.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				if (zDetail.getValue() < zStop.getValue())
					zStop.setValue(zDetail.getValue());
				zDetLabel.setText(Integer.toString(zDetail.getValue()));
			}
		});
		//Note how this one considers whether it is currently being adjusted
		xStart = new JSlider(0, MAX_DETAIL - 1, 0);
		xStart.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				// Keeps start below stop by pushing stop up; the stop slider's own listener then
				// runs as well.
				if (xStart.getValue() >= xStop.getValue())
					xStop.setValue(xStart.getValue() + 1);
				xStartLabel.setText(Integer.toString(xStart.getValue()));
				// Rebuilds only when the drag ends, not on every intermediate value.
				if (!((JSlider)evt.getSource()).getValueIsAdjusting())
					updateDisplay();
			}
		});
		//Note how this one considers whether it is currently being adjusted
		yStart = new JSlider(0, MAX_DETAIL - 1, 0);
		yStart.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				if (yStart.getValue() >= yStop.getValue())
					yStop.setValue(yStart.getValue() + 1);
				yStartLabel.setText(Integer.toString(yStart.getValue()));
				if (!((JSlider)evt.getSource()).getValueIsAdjusting())
					updateDisplay();
			}
		});
		//Note how this one considers whether it is currently being adjusted
		zStart = new JSlider(0, MAX_DETAIL - 1, 0);
		zStart.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				if (zStart.getValue() >= zStop.getValue())
					zStop.setValue(zStart.getValue() + 1);
				zStartLabel.setText(Integer.toString(zStart.getValue()));
				if (!((JSlider)evt.getSource()).getValueIsAdjusting())
					updateDisplay();
			}
		});
		//Note how this one considers whether it is currently being adjusted
		xStop = new JSlider(1, MAX_DETAIL, MAX_DETAIL/5);
		xStop.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				// Keeps start below stop, and raises detail when stop goes past it.
				if (xStop.getValue() <= xStart.getValue())
					xStart.setValue(xStop.getValue() - 1);
				if (xStop.getValue() > xDetail.getValue())
					xDetail.setValue(xStop.getValue());
				xStopLabel.setText(Integer.toString(xStop.getValue()));
				if (!((JSlider)evt.getSource()).getValueIsAdjusting())
					updateDisplay();
			}
		});
		//Note how this one considers whether it is currently being adjusted
		yStop = new JSlider(1, MAX_DETAIL, MAX_DETAIL/5);
		yStop.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				if (yStop.getValue() <= yStart.getValue())
					yStart.setValue(yStop.getValue() - 1);
				if (yStop.getValue() > yDetail.getValue())
					yDetail.setValue(yStop.getValue());
				yStopLabel.setText(Integer.toString(yStop.getValue()));
				if (!((JSlider)evt.getSource()).getValueIsAdjusting())
					updateDisplay();
			}
		});
		//Note how this one considers whether it is currently being adjusted
		zStop = new JSlider(1, MAX_DETAIL, MAX_DETAIL/5);
		zStop.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				if (zStop.getValue() <= zStart.getValue())
					zStart.setValue(zStop.getValue() - 1);
				if (zStop.getValue() > zDetail.getValue())
					zDetail.setValue(zStop.getValue());
				zStopLabel.setText(Integer.toString(zStop.getValue()));
				if (!((JSlider)evt.getSource()).getValueIsAdjusting())
					updateDisplay();
			}
		});
		//The labels need to be set up manually (they don't update nicely on
		//their own)
		xDetLabel = new JLabel(Integer.toString(xDetail.getValue()));
		yDetLabel = new JLabel(Integer.toString(yDetail.getValue()));
		zDetLabel = new JLabel(Integer.toString(zDetail.getValue()));
		xStartLabel = new JLabel(Integer.toString(xStart.getValue()));
		yStartLabel = new JLabel(Integer.toString(yStart.getValue()));
		zStartLabel = new JLabel(Integer.toString(zStart.getValue()));
		xStopLabel = new JLabel(Integer.toString(xStop.getValue()));
		yStopLabel = new JLabel(Integer.toString(yStop.getValue()));
		zStopLabel = new JLabel(Integer.toString(zStop.getValue()));
		//Set up panel containing all the user controls
		JPanel panel = new JPanel(new GridLayout(0, 2));
		//X detail
		//The first panel will contain a label with the detail (the label is
		//updated by the slider change listener above)
		JPanel p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("X detail"), BorderLayout.WEST);
		//The label is stored as an attribute to be updated by the change
		//listener of the slider
		p0.add(xDetLabel, BorderLayout.EAST);
		//The option to add a polygon in this direction
		addX = new JCheckBox("", true);
		addX.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updateDisplay();
			}
		});
		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(addX, BorderLayout.EAST);
		p1.add(new JPanel(), BorderLayout.CENTER);
		p0.add(p1, BorderLayout.CENTER);
		panel.add(p0);
		panel.add(xDetail);
		//Y detail
		//The first panel will contain a label with the detail (the label is
		//updated by the slider change listener above)
		p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("Y detail"), BorderLayout.WEST);
		//The label is stored as an attribute to be updated by the change
		//listener of the slider
		p0.add(yDetLabel, BorderLayout.EAST);
		//The option to add a polygon in this direction
		addY = new JCheckBox("", true);
		addY.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updateDisplay();
			}
		});
		p1 = new JPanel(new BorderLayout());
		p1.add(addY, BorderLayout.EAST);
		p1.add(new JPanel(), BorderLayout.CENTER);
		p0.add(p1, BorderLayout.CENTER);
		panel.add(p0);
		panel.add(yDetail);
		//Z detail
		//The first panel will contain a label with the detail (the label is
		//updated by the slider change listener above)
		p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("Z detail"), BorderLayout.WEST);
		//The label is stored as an attribute to be updated by the change
		//listener of the slider
		p0.add(zDetLabel, BorderLayout.EAST);
		//The option to add a polygon in this direction
		addZ = new JCheckBox("", true);
		addZ.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updateDisplay();
			}
		});
		p1 = new JPanel(new BorderLayout());
		p1.add(addZ, BorderLayout.EAST);
		p1.add(new JPanel(), BorderLayout.CENTER);
		p0.add(p1, BorderLayout.CENTER);
		panel.add(p0);
		panel.add(zDetail);
		//X start
		//The first panel will contain a label with the start (the label is
		//updated by the slider change listener above)
		p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("X start"), BorderLayout.WEST);
		p0.add(xStartLabel, BorderLayout.EAST);
		p0.add(new JPanel(), BorderLayout.CENTER);
		panel.add(p0);
		panel.add(xStart);
		//Y start
		//The first panel will contain a label with the start (the label is
		//updated by the slider change listener above)
		p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("Y start"), BorderLayout.WEST);
		p0.add(yStartLabel, BorderLayout.EAST);
		p0.add(new JPanel(), BorderLayout.CENTER);
		panel.add(p0);
		panel.add(yStart);
		//Z start
		//The first panel will contain a label with the start (the label is
		//updated by the slider change listener above)
		p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("Z start"), BorderLayout.WEST);
		p0.add(zStartLabel, BorderLayout.EAST);
		p0.add(new JPanel(), BorderLayout.CENTER);
		panel.add(p0);
		panel.add(zStart);
		//X stop
		//The first panel will contain a label with the stop (the label is
		//updated by the slider change listener above)
		p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("X stop"), BorderLayout.WEST);
		p0.add(xStopLabel, BorderLayout.EAST);
		p0.add(new JPanel(), BorderLayout.CENTER);
		panel.add(p0);
		panel.add(xStop);
		//Y stop
		//The first panel will contain a label with the stop (the label is
		//updated by the slider change listener above)
		p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("Y stop"), BorderLayout.WEST);
		p0.add(yStopLabel, BorderLayout.EAST);
		p0.add(new JPanel(), BorderLayout.CENTER);
		panel.add(p0);
		panel.add(yStop);
		//Z stop
		//The first panel will contain a label with the stop (the label is
		//updated by the slider change listener above)
		p0 = new JPanel(new BorderLayout());
		p0.add(new JLabel("Z stop"), BorderLayout.WEST);
		p0.add(zStopLabel, BorderLayout.EAST);
		p0.add(new JPanel(), BorderLayout.CENTER);
		panel.add(p0);
		panel.add(zStop);
		JButton newShape = new JButton("New shape");
		newShape.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Only sets the flag; the new grid appears at the next getSceneBranch call.
				newShapeOnUpdate = true;
			}
		});
		panel.add(new JPanel());
		panel.add(newShape);
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(panel);
		p.add(triangleAppearance);
		//The user controls will be placed at the top of the parameter panel
		parameterPanel = new JPanel(new BorderLayout());
		parameterPanel.add(p, BorderLayout.NORTH);
		parameterPanel.add(new JPanel(), BorderLayout.CENTER);
	}

	//Re-display current values
	private void updateDisplay() {
		// Skipped while getSceneBranch is resetting the slider ranges.
		if (disableUpdate) return;
		if (mObject == null || child == null || parent == null)
			//There is no shape to display
			return;
		// The stop maxima match the grid size of the current shape, whatever the detail sliders
		// show.
		int maxX = xStop.getMaximum();
		int maxY = yStop.getMaximum();
		int maxZ = zStop.getMaximum();
		// A rebuild that drew no plane left the last shape, of another size; the next update
		// builds the new one.
		if (mObject.getGeometryArrays()[0].getVertexCount() != maxX * maxY * maxZ)
			return;
		float[] points = new float[maxX * maxY * maxZ * 3];
		mObject.getGeometryArrays()[0].getCoordinates(0, points);
		child.detach();
		child = createChild(points, maxX, maxY, maxZ);
		// Adding to the live parent relies on the ALLOW_CHILDREN_EXTEND capability set in
		// getSceneBranch.
		parent.addChild(child);
	}

	@Override
	public boolean userAdd() {
		return true;
	}

	@Override
	public boolean userRemove() {
		return true;
	}

	/**
	 * @return A value of true should be returned if the module should be
	 * included as a default module, and false, otherwise.
	 */
	@Override
	public boolean existsAsDefault() {
		return false;
	}

	/**
	 * @return The name shown in the menu for selecting modules.
	 */
	@Override
	public String getName() {
		return "Mapping test";
	}

	/**
	 * @return An integer indicating the position of the entry for this module
	 * in the menu of selectable modules.
	 */
	@Override
	public int getPriority() {
		return 5000;
	}

	/**
	 * @return Whether the view may be updated by adding or removing this
	 * module right now.
	 */
	@Override
	public boolean readyForUpdate() {
		return true;
	}
}
