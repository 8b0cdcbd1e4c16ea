/*
 * Loads a table that pairs RGB device values with Lab measurements and shows the outer surface of
 * that gamut as a coloured triangle mesh in the 3D view. The load button's handler parses the file
 * and works out how many blue, green and red levels the table has from how its values repeat. It
 * then calls populateSide six times, once per face of the RGB cube, to copy into colorData the Lab
 * values of the entries on the first and last level of each channel, while summing triangleCount.
 * getSceneBranch later reads colorData and triangleCount, converts each vertex from Lab into the
 * view's current colour space and applies the style picked in the combo box. initialize must run
 * before a scene is built, because it supplies the Lab space and the view.
 */
package daltazo.modules;

import daltazo.ICC3D;
import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.IconManager;
import daltazo.modules.generic.Module;
import daltazo.parser.Parser2;
import daltazo.utils.ColorSpaceConverter;
import daltazo.view3d.View3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.vecmath.Vector3d;

/** Module to visualize a surface gamut. The gamut is given as a RGB-Lab correspondence table.
 * The RBG table is assumed to be ordered by red, followed by green and then by blue.
 */
public class SurfaceGamutModule extends Module {
// =========================================================================================================================
	private float[][][][] colorData;		// Face Array; [face number] [row] [column] [L a b]
	/**
	 * Must equal the sum of 2*(height-1)*(width-1) over the six faces, since getSceneBranch sizes
	 * its TriangleArray as triangleCount*3 vertices and fills exactly that many.
	 */
	private int triangleCount;				// Total number of triangles in the gamut mesh
	/**
	 * Set only after all six faces are filled; getSceneBranch returns an empty branch while it is
	 * false.
	 */
	private boolean gamutLoaded;			// Indicates if a valid gamut is loaded or not
	private ColorSpace3D labColorSpace3D;	// The Lab colorspace
	private JPanel parameterPanel;			// The parameter panel
	private JComboBox chooseVisualization;	// Choice of visualization
	/**
	 * Supplies the colour space manager whose current space the mesh coordinates are converted
	 * into.
	 */
	private View3D view3D;
	
// =========================================================================================================================
	/** Returns the scene branch for this gamut visualization
	  */
	public BranchGroup[] getSceneBranch() {
	// First, check if we have a gamut loaded
		if (!gamutLoaded) return new BranchGroup[] { new BranchGroup() };
		
		// Holds a single branch; the not-loaded case above also returns a one-element array, so
		// callers get the same shape either way.
		BranchGroup[] newBranch = new BranchGroup[1];
		
	// Second, create the geometry and color for the visualization
		newBranch[0] = new BranchGroup();
		// Each grid cell of each face yields two triangles of three vertices, and every vertex
		// stores both a coordinate and a colour.
		TriangleArray triArray = new TriangleArray(triangleCount * 3, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		int triCount = 0;
		ColorSpace3D colorSpace3D = view3D.getColorSpaceManager().getColorSpace3D();
		
		// Each cell is split along the diagonal from (row, column+1) to (row+1, column): first
		// top-left, top-right, bottom-left, then bottom-right, bottom-left, top-right. Example: a
		// 3x3 face has 2x2 cells and emits 8 triangles, 24 vertices, matching what populateSide
		// added to triangleCount. Positions follow the view's current space, while colours always
		// come from the Lab value via sRGB.
		for (int faceCount=0; faceCount<colorData.length; faceCount++) {
			int height = colorData[faceCount].length;
			int width = colorData[faceCount][0].length;
			// Stops one short in both directions because each cell needs its right and lower
			// neighbours.
			for (int row=0; row<height-1; row++) {
				for (int column=0; column<width-1; column++) {
					triArray.setCoordinate(triCount, ColorSpaceConverter.convert(
										   colorData[faceCount][row][column],
										   labColorSpace3D, colorSpace3D));
					triArray.setColor(triCount++, labColorSpace3D.toSRGB(colorData[faceCount][row][column]));
					triArray.setCoordinate(triCount, ColorSpaceConverter.convert(
										   colorData[faceCount][row][column+1],
										   labColorSpace3D, colorSpace3D));
					triArray.setColor(triCount++, labColorSpace3D.toSRGB(colorData[faceCount][row][column+1]));
					triArray.setCoordinate(triCount, ColorSpaceConverter.convert(
										   colorData[faceCount][row+1][column],
										   labColorSpace3D, colorSpace3D));
					triArray.setColor(triCount++, labColorSpace3D.toSRGB(colorData[faceCount][row+1][column]));
					triArray.setCoordinate(triCount, ColorSpaceConverter.convert(
										   colorData[faceCount][row+1][column+1],
										   labColorSpace3D, colorSpace3D));
					triArray.setColor(triCount++, labColorSpace3D.toSRGB(colorData[faceCount][row+1][column+1]));
					triArray.setCoordinate(triCount, ColorSpaceConverter.convert(
										   colorData[faceCount][row+1][column],
										   labColorSpace3D, colorSpace3D));
					triArray.setColor(triCount++, labColorSpace3D.toSRGB(colorData[faceCount][row+1][column]));
					triArray.setCoordinate(triCount, ColorSpaceConverter.convert(
										   colorData[faceCount][row][column+1],
										   labColorSpace3D, colorSpace3D));
					triArray.setColor(triCount++, labColorSpace3D.toSRGB(colorData[faceCount][row][column+1]));
				}
			}
		}
		
	// Third, the appearance variable
		Appearance app = new Appearance();
		
		// Index 0 draws only triangle edges, 1 fills them; culling is off so every face shows from
		// both sides whatever its winding.
		if (chooseVisualization.getSelectedIndex() == 0) {
			app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0));
		} else if (chooseVisualization.getSelectedIndex() == 1) {
			app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		} else if (chooseVisualization.getSelectedIndex() == 2) {
			app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
			
			// The third style reuses the same geometry in a second shape drawn as lines; ignoring
			// vertex colours lets the black flat ColoringAttributes apply instead of the
			// per-vertex sRGB colours.
			Shape3D frameShape = new Shape3D();
			frameShape.setGeometry(triArray);
			Appearance newApp = new Appearance();
			newApp.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0));
			newApp.setColoringAttributes(new ColoringAttributes(0, 0, 0, ColoringAttributes.SHADE_FLAT));
			// Enables depth buffer reading and writing for the line overlay.
			newApp.setRenderingAttributes(new RenderingAttributes(true,true,1.0f, RenderingAttributes.LESS_OR_EQUAL));
			newApp.getRenderingAttributes().setIgnoreVertexColors(true);
			frameShape.setAppearance(newApp);
			
			// Translating by -0.5, scaling by 1.01 and translating back enlarges the wireframe by
			// 1% about the point (0.5, 0.5, 0.5), so the lines sit slightly off the filled
			// triangles rather than exactly on them; tg acts on the shape first, then scaleGroup,
			// then tg2.
			Transform3D translate = new Transform3D();
			translate.setTranslation(new Vector3d(-0.5, -0.5, -0.5));
			TransformGroup tg = new TransformGroup(translate);
			tg.addChild(frameShape);
			
			Transform3D scale = new Transform3D();
			scale.setScale(1.01);
			TransformGroup scaleGroup = new TransformGroup(scale);
			scaleGroup.addChild(tg);
				
			Transform3D translate2 = new Transform3D();
			translate2.setTranslation(new Vector3d(0.5, 0.5, 0.5));
			TransformGroup tg2 = new TransformGroup(translate2);
			tg2.addChild(scaleGroup);
				
			newBranch[0].addChild(tg2);
		}
		
		// The main shape is added in every style, after any wireframe overlay.
		Shape3D shape3D = new Shape3D();
		shape3D.setGeometry(triArray);
		shape3D.setAppearance(app);
		newBranch[0].addChild(shape3D);
		
		return newBranch;
	}

// =========================================================================================================================
	/** Creates the parameter panel for the module
	  */
	private void createParameterPanel() {
		parameterPanel = new JPanel();
		parameterPanel.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel(new FlowLayout());
		chooseVisualization = new JComboBox(new String[] { "Wireframe", "Solid", "Solid+Wireframe" });
		
		// Each BorderLayout panel holds one control in NORTH and the next panel in SOUTH, stacking
		// the load button, file label, a blank button, the visualization label and the combo box
		// from top to bottom.
		JPanel selection2 = new JPanel(new BorderLayout());
		final JLabel fileName = new JLabel("No gamut loaded");
		final JButton loadButton = new JButton("Load gamut");
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser(".");
				int result = fileChooser.showOpenDialog(ICC3D.getDialogParent());
				// Any result other than cancel goes on to parse; if no file was chosen or parsing
				// fails, the exception lands in the catch below.
				if (result != JFileChooser.CANCEL_OPTION) {
					try {
					// Get the file name
						fileName.setText(fileChooser.getSelectedFile().getName());
						
					// Parse the file
						Parser2 parser = new Parser2(fileChooser.getSelectedFile().getAbsolutePath());
						// Both arrays are flat triples, entry i at indices 3i to 3i+2; labData
						// holds L, a, b and rgbData red, green, blue in the same entry order.
						float[] labData = parser.getLabData();
						int[] rgbData = parser.getRGBData();
						
					// Get the height and the width of the arrays
						int stepWidth = 1;
						// Counts how many leading entries share the first green value, which is
						// the number of blue levels because blue varies fastest. Example with 3
						// levels per channel: (0,0,0), (0,0,1), (0,0,2) share green and the fourth
						// entry changes it, so stepWidth is 3.
						while (stepWidth < rgbData.length / 3) {
							if (rgbData[(stepWidth * 3) + 1] != rgbData[((stepWidth - 1) * 3) + 1]) break;
							stepWidth++;
						}
						
						int stepHeight = 1;
						// Counts leading entries with the first red value (9 in the example),
						// which is green levels times blue levels; dividing by stepWidth leaves
						// the green level count (3), and total entries over one red block gives
						// the red level count (27 / 9 = 3).
						while (stepHeight < rgbData.length / 3) {
							if (rgbData[stepHeight * 3] != rgbData[(stepHeight - 1) * 3]) break;
							stepHeight++;
						}
						stepHeight /= stepWidth;
						int stepDepth = (rgbData.length / 3) / (stepHeight * stepWidth);
						
					// Get the different slice values
						int[] sliceRed = new int[stepDepth];
						int[] sliceGreen = new int[stepHeight];
						int[] sliceBlue = new int[stepWidth];
						
						int counterRed = 0;
						int counterGreen = 0;
						int counterBlue = 0;
						sliceRed[counterRed++] = rgbData[0];
						sliceGreen[counterGreen++] = rgbData[1];
						sliceBlue[counterBlue++] = rgbData[2];
						
						// Each scan records a channel's value whenever it differs from the
						// previous entry and stops once the expected count is reached; for green
						// and blue this happens within the first red block, so the arrays hold the
						// levels in table order. Only the first and last value of each are used
						// below.
						int counterRGB = 1;
						while (counterRed < stepDepth) {
							if (rgbData[counterRGB * 3] != rgbData[((counterRGB-1) * 3)])
								sliceRed[counterRed++] = rgbData[counterRGB * 3];
							counterRGB++;
						}
						counterRGB = 1;
						while (counterGreen < stepHeight) {
							if (rgbData[(counterRGB * 3) + 1] != rgbData[(((counterRGB-1) * 3) + 1)])
								sliceGreen[counterGreen++] = rgbData[(counterRGB * 3) + 1];
							counterRGB++;
						}
						counterRGB = 1;
						while (counterBlue < stepWidth) {
							if (rgbData[(counterRGB * 3) + 2] != rgbData[(((counterRGB-1) * 3) + 2)])
								sliceBlue[counterBlue++] = rgbData[(counterRGB * 3) + 2];
							counterRGB++;
						}
	
					// Populate the sides of the cubes
						colorData = new float[6][][][];
						triangleCount = 0;
						populateSide(colorData, 0, 0, sliceRed[0], labData, rgbData, stepHeight, stepWidth);
						populateSide(colorData, 1, 0, sliceRed[stepDepth-1], labData, rgbData, stepHeight, stepWidth);
						populateSide(colorData, 2, 1, sliceGreen[0], labData, rgbData, stepDepth, stepWidth);
						populateSide(colorData, 3, 1, sliceGreen[stepHeight-1], labData, rgbData, stepDepth, stepWidth);
						populateSide(colorData, 4, 2, sliceBlue[0], labData, rgbData, stepDepth, stepHeight);
						populateSide(colorData, 5, 2, sliceBlue[stepWidth-1], labData, rgbData, stepDepth, stepHeight);
						
						// Set last, so a failure in any earlier step leaves it false through the
						// catch.
						gamutLoaded = true;
					} catch (Exception exc) {
					// Something went wrong when loading the gamut
						fileName.setText("No gamut loaded");
						// Clearing the data and flag makes getSceneBranch return an empty branch
						// until a later load succeeds.
						colorData = null;
						gamutLoaded = false;
					}
				}
			}
		});
		selection2.add(loadButton, BorderLayout.NORTH);
		fileName.setHorizontalAlignment(JLabel.CENTER);
		fileName.setBorder(BorderFactory.createEtchedBorder());
		fileName.setPreferredSize(new Dimension(150,25));
		
		JPanel selection3 = new JPanel(new BorderLayout());
		selection2.add(selection3, BorderLayout.SOUTH);
		selection3.add(fileName, BorderLayout.NORTH);

		JPanel selection4 = new JPanel(new BorderLayout());
		selection3.add(selection4, BorderLayout.SOUTH);
		JButton rightUpButton = new JButton("");
		JButton saveButton = new JButton("Save SM");
		rightUpButton.setEnabled(false);
		// The disabled blank button takes its height from the preferred height of the "Save SM"
		// button.
		rightUpButton.setPreferredSize(new Dimension((int)rightUpButton.getPreferredSize().getWidth(), (int)saveButton.getPreferredSize().getHeight()));
		selection4.add(rightUpButton, BorderLayout.NORTH);
		
		JLabel chooserLabel = new JLabel("Gamut visualization");
		chooserLabel.setHorizontalAlignment(JLabel.CENTER);
		chooserLabel.setBorder(BorderFactory.createEtchedBorder());
		chooserLabel.setPreferredSize(new Dimension(150,25));
		
		JPanel selection5 = new JPanel(new BorderLayout());
		selection4.add(selection5, BorderLayout.SOUTH);
		selection5.add(chooserLabel, BorderLayout.NORTH);
		
		JPanel selection6 = new JPanel(new BorderLayout());
		selection5.add(selection6, BorderLayout.SOUTH);
		selection6.add(chooseVisualization, BorderLayout.NORTH);

		topPanel.add(selection2);
		// The controls sit in the top part of a vertical split with an empty panel below.
		JSplitPane topSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		topSplitPane.setBorder(BorderFactory.createEmptyBorder());
		topSplitPane.setTopComponent(topPanel);
		topSplitPane.setBottomComponent(new JPanel());
		parameterPanel.add(topSplitPane, BorderLayout.CENTER);
	}

// =========================================================================================================================
	@Override
	public Component getParameterPanel() {
		// Built lazily on first request, and built again after deInitialize clears it.
		if (parameterPanel == null) createParameterPanel();
		return parameterPanel;
	}
	
// =========================================================================================================================
	/** Populates one side of the cubic-shaped gamut. Adds the triangles of this side
	  * to triangleCount
	  * cd - 4 dimensional array containing the colordata for all faces
	  * faceNumber - the current faceNumber in that array
	  * slice 0-2 for Red, Green and Blue respectively
	  * sliceValue the value that makes up the slice
	  * lab - the array containing the Lab-data
	  * rgb - the array containing the RGB-data
	  * height - the height of the cube-face
	  * width - the width of the cube-face
	  */
	private void populateSide(float[][][][] cd, int faceNumber, int slice, int sliceValue, float[] lab, int[] rgb, int height, int width) {
		// Adds two triangles per grid cell of this face; getSceneBranch relies on the running
		// total to size its vertex array.
		triangleCount += 2 * (height - 1) * (width - 1);
		cd[faceNumber] = new float[height][width][3];
		
		int cdHIndex = 0;
		int cdWIndex = 0;
		
		// Scans every entry in table order and keeps those whose chosen channel equals sliceValue,
		// filling the grid row by row; because entries are ordered red, green, blue, the kept
		// entries arrive with the slower-varying remaining channel as rows and the faster one as
		// columns.
		for (int labCount=0; labCount<lab.length/3; labCount++) {
			if (rgb[labCount*3 + slice] == sliceValue) {
				// Stores [0.5 + b/256, L/100, 0.5 + a/256], mapping L 0..100 and a, b -128..128
				// into 0..1. Example: L=50, a=-64, b=32 gives (0.625, 0.5, 0.25).
				cd[faceNumber][cdHIndex][cdWIndex][0] = 0.5f + lab[labCount*3 + 2] / 256;	// + and - 128, so b
				cd[faceNumber][cdHIndex][cdWIndex][1] = lab[labCount*3] / 100;
				cd[faceNumber][cdHIndex][cdWIndex][2] = 0.5f + lab[labCount*3 + 1] / 256;	// + and - 128, so a
				cdWIndex++;
				// Wraps to the next row after width kept entries; more than height*width matches
				// would index past the grid and throw, which the load handler catches.
				if (cdWIndex >= width) {
					cdWIndex = 0;
					cdHIndex++;
				}
			}
		}
	}

// =========================================================================================================================
	public float[] getData() {
		// Returns an empty array, so this module provides no data through this call.
		return new float[0];
	}

	public int getPriority() {
		return 100;
	}

	public String getName() {
		return "Surface device gamut";
	}

// =========================================================================================================================
	@Override
	public boolean existsAsDefault() {
		// Not created automatically; the user can add and remove it.
		return false;
	}

	public boolean userAdd() {
		return true;
	}

	public boolean userRemove() {
		return true;
	}
	
// =========================================================================================================================
	public Icon getIcon() {
		return IconManager.getIcon("gamut_vis");
	}
	
// =========================================================================================================================
	public void deInitialize() {
		// Drops the references to the controls, gamut data, Lab space and view.
		chooseVisualization = null;
		colorData = null;
		labColorSpace3D = null;
		parameterPanel = null;
		view3D = null;
	}

	public boolean initialize(View3D view3D) {
		// Fetches the Lab space once; getSceneBranch uses it as the source space for both
		// coordinate conversion and sRGB colours.
		labColorSpace3D = ColorSpaceManager.getColorSpace("Lab");
		this.view3D = view3D;
		return true;
	}
	
	public boolean readyForUpdate() {
		// Always reports that it is ready.
		return true;
	}
}
