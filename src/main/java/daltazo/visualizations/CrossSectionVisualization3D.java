/*
 * Shows a flat slice through a gamut hull that an embedded ConvexHullVisualization3D builds. The
 * hull's tetrahedra are cut either by a horizontal plane at a height set by the slider or by a
 * vertical plane turned about the central axis. createSceneObject first has the hull build its
 * scene, then hangs the slice under a parent group that stays in place. Each control change calls
 * rebuildChild, which swaps that child for a newly computed slice. The slice is drawn as a filled
 * triangle fan from the plane's center, a closed outline, or both, colored per vertex through the
 * output color space. getParameterPanel must run before createSceneObject, because getChild reads
 * the controls it creates.
 */
package daltazo.visualizations;

import daltazo.ICC3D;
import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ImageModule;
import daltazo.triangulation.Plane;
import daltazo.triangulation.Tetrahedron;
import daltazo.view3d.View3D;
import daltazo.visualizations.appearance.StandardAppearance;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleFanArray;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public class CrossSectionVisualization3D extends Visualization3D {

	@Override
	public BitSet getVoxel(int gridSize) {
		// Before deInitialize clears the hull, the voxel set comes from it. Afterwards an empty
		// set sized for gridSize cubed is returned.
		if (convex == null)
			return new BitSet(gridSize * gridSize * gridSize);

		return convex.getVoxel(gridSize);
	}

	/**
	 * The groups returned by the hull's createSceneObject are ignored; only the state it leaves
	 * behind, read through getTetras, is used here.
	 */
	@Override
	public BranchGroup[] createSceneObject(int numColors, float[][] colors,
			int[] pixelCounts, byte[] srgbColors, int[][] colorToPixelIndex,
			ColorSpace3D[] colorSpaces, ImageModule imageModule, View3D view3D) {
		convex.createSceneObject(numColors, colors, pixelCounts, srgbColors, colorToPixelIndex,
				colorSpaces, imageModule, view3D);
		// Index 1 is the output space; getChild maps slice coordinates to sRGB through it.
		curSpace = colorSpaces[1];

		// parent stays in the scene, and these capabilities let rebuildChild add and remove
		// children after the scene is live.
		parent = new BranchGroup();
		parent.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		parent.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		child = getChild();
		// ALLOW_DETACH lets rebuildChild remove this child later.
		child.setCapability(BranchGroup.ALLOW_DETACH);
		parent.addChild(child);

		// Slot 0 is an empty group and slot 1 carries the slice.
		return new BranchGroup[]{new BranchGroup(), parent};
	}

	/**
	 * Returns an empty group when there is no hull, no color space, no tetrahedra, or a cut with
	 * fewer than three boundary points.
	 */
	private BranchGroup getChild() {
		if (convex == null || curSpace == null)
			return new BranchGroup();

		Tetrahedron[] aTets = convex.getTetras();
		if (aTets == null)
			return new BranchGroup();

		Vector3f p1 = new Vector3f();
		Vector3f p2 = new Vector3f();
		Vector3f p3 = new Vector3f();
		Vector3f center = new Vector3f();

		// L plane: the slider fraction l in 0..1 sets the height, and the three points span the
		// plane y = l. For example, slider 2500 of 10000 gives y = 0.25.
		if (type.getSelectedIndex() == 0){
			float l = ((float)slider.getValue()) / slider.getMaximum();
			p1.x = 0;
			p1.y = l;
			p1.z = 0;
			p2.x = 0;
			p2.y = l;
			p2.z = 1;
			p3.x = 1;
			p3.y = l;
			p3.z = 0;			
			center.x = 0.5f;
			center.y = l;
			center.z = 0.5f;
		} else {
			// Hue plane: a is 2π times the slider fraction. p1 and p2 lie on the vertical axis x =
			// z = 0.5 and p3 is one unit from it at angle a, so the plane holds that axis and
			// turns with the slider. At the default of 5000, a = π and p3 is about (-0.5, 0.5,
			// 0.5).
			double a = 2 * Math.PI * slider.getValue() / slider.getMaximum();
			p1.x = 0.5f;
			p1.y = 0.4f;
			p1.z = 0.5f;
			p2.x = 0.5f;
			p2.y = 0.6f;
			p2.z = 0.5f;
			p3.x = 0.5f + (float) Math.cos(a);
			p3.y = 0.5f;
			p3.z = 0.5f + (float)Math.sin(a);
			center.x = 0.5f;
			center.y = 0.5f;
			center.z = 0.5f;
		}

		Plane aPlane = new Plane(p1, p2, p3);
		ArrayList aList = new ArrayList();
		// findBoundary starts at the first tetrahedron and fills aList with the boundary points of
		// the cut; two or fewer points enclose no area, so nothing is drawn.
		if (!Tetrahedron.findBoundary(aPlane, aTets, aTets[0], aList)
				|| aList.size() <= 2)
			return new BranchGroup();

		BranchGroup result = new BranchGroup();

		// Modes 0 (Solid) and 2 (Solid+Outline) draw the fan.
		if (visualizationMode.getSelectedIndex() == 0 || visualizationMode.getSelectedIndex() == 2){		
			//Triangle fan
			float[] fanPoints = new float[3 * (aList.size() + 2)];
			// Vertex 0 is the plane's center. The boundary follows, and j % n repeats its first
			// point to close the fan, so n boundary points give n + 2 vertices and n triangles.
			// For example, n = 4 gives center, b0, b1, b2, b3, b0.
			fanPoints[0] = center.x;
			fanPoints[1] = center.y;
			fanPoints[2] = center.z;
			Vector3f pi;
			int n = aList.size();
			for (int j = 0; j <= n; j++) {
				pi = (Vector3f) aList.get(j % n);
				fanPoints[(1 + j) * 3] = pi.x;
				fanPoints[(1 + j) * 3 + 1] = pi.y;
				fanPoints[(1 + j) * 3 + 2] = pi.z;
			}

			// Vertex colors come from mapping the fan coordinates themselves to sRGB through the
			// output space.
			byte[] colors = curSpace.toSRGB(fanPoints);
			TriangleFanArray fanArray = new TriangleFanArray(aList.size() + 2,
					GeometryArray.COORDINATES | GeometryArray.COLOR_3, new int[]{
					aList.size() + 2});
			fanArray.setCoordinates(0, fanPoints);
			fanArray.setColors(0, colors);

			// The first argument is true unless the fixed-color box is ticked; the button's
			// background supplies the solid color.
			Shape3D fan = new Shape3D(
					fanArray,
					StandardAppearance.getFilledTriangleAppearance(
							!fixedSolidColor.isSelected(), new Color3f(solidColor.getBackground()), false, 0f));
			result.addChild(fan);
		}
		
		// Modes 1 (Outline) and 2 (Solid+Outline) draw the closed outline.
		if (visualizationMode.getSelectedIndex() == 1 || visualizationMode.getSelectedIndex() == 2){				
			//Line strip
			int[] stripCount = new int[]{aList.size() + 1};
			// One strip of n + 1 vertices: the boundary points, with the first repeated at the end
			// to close the loop, giving n segments.
			int lineCount = aList.size() + 1;		
			int lineFormat = GeometryArray.COORDINATES | GeometryArray.COLOR_3;
			float[] linePoints = new float[3 * (aList.size() + 1)];		
			int n = aList.size();
			for (int j = 0; j <= n; j++) {
				Vector3f pi = (Vector3f) aList.get(j % n);
				linePoints[j * 3] = pi.x;
				linePoints[j * 3 + 1] = pi.y;
				linePoints[j * 3 + 2] = pi.z;
			}
			byte[] colors = curSpace.toSRGB(linePoints);
			
			LineStripArray strip = new LineStripArray(lineCount, lineFormat, stripCount);
			strip.setCoordinates(0, linePoints);
			strip.setColors(0, colors);
			
			// The outline button and checkbox play the same roles here as the solid-color controls
			// do for the fan.
			Shape3D stripShape = new Shape3D(strip, StandardAppearance.
					getLineAppearance(new Color3f(outlineColor.getBackground()), true, !fixedOutlineColor.isSelected()));
			result.addChild(stripShape);
		}

		return result;
	}

	@Override
	public String getName() {
		return "Cross-section";
	}

	@Override
	public int getPriority() {
		return 6;
	}

	@Override
	public Component getParameterPanel() {
		if (parameterPanel == null)
			createParameterPanel();

		return parameterPanel;
	}

	/**
	 * Returns early before createSceneObject or after deInitialize, when parent is null. Detaching
	 * and then adding relies on the capabilities set in createSceneObject. Each new child needs
	 * ALLOW_DETACH again so the next swap can remove it.
	 */
	public void rebuildChild() {
		if (parent == null || child == null)
			return;

		child.detach();
		child = getChild();
		child.setCapability(BranchGroup.ALLOW_DETACH);
		parent.addChild(child);
	}

	/**
	 * Builds the slider (0..10000, default 5000), the plane-type and mode choices and the color
	 * controls, each wired to rebuildChild, and places the hull's panel below them.
	 */
	private void createParameterPanel() {
		parameterPanel = new JPanel(new BorderLayout());

		JPanel panel = new JPanel(new BorderLayout());

		panel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createRaisedBevelBorder(), "Cross-section"));

		slider = new JSlider(JSlider.HORIZONTAL, 0, 10000, 5000);

		String[] str = new String[]{"L plane", "Hue plane"};
		type = new JComboBox(str);
		type.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent aEvent) {
				rebuildChild();
			}
		});

		// Shows the slider fraction, which is 0.5 at the default.
		value = new JLabel("" + (((float) slider.getValue()) / slider.getMaximum()));
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent aEvent) {
				value.setText("" + (((float) slider.getValue()) / slider.getMaximum()));
				rebuildChild();
			}
		});

		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));

		northPanel.add(slider);
		northPanel.add(value);	
		
		JPanel grid = new JPanel(new GridLayout(0, 2));		
		grid.add(new JLabel("Cross-section"));
		grid.add(type);

		String[] mode = new String[]{"Solid", "Outline", "Solid+Outline"};
		visualizationMode = new JComboBox(mode);
		visualizationMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent aEvent) {
				rebuildChild();
			}
		});
		grid.add(new JLabel("Mode"));
		grid.add(visualizationMode);
		
		fixedSolidColor = new JCheckBox();
		fixedSolidColor.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent aEvent) {
				rebuildChild();
			}
		});
		solidColor = new JButton();
		solidColor.setBackground(Color.red);
		solidColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aEvent) {
				Color aColor = JColorChooser.showDialog(ICC3D.getDialogParent(),
						"Choose a color for the solid body",
						solidColor.getBackground());
				// A cancelled chooser returns null, which leaves both the color and the slice
				// unchanged.
				if (aColor != null) {
					solidColor.setBackground(aColor);
					rebuildChild();
				}
			}
		});
		JPanel solidPanel = new JPanel(new BorderLayout());
		solidPanel.add(fixedSolidColor, BorderLayout.WEST);
		solidPanel.add(solidColor, BorderLayout.CENTER);
				
		grid.add(new JLabel("Solid color"));
		grid.add(solidPanel);		
		
		fixedOutlineColor = new JCheckBox();
		fixedOutlineColor.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent aEvent) {
				rebuildChild();
			}
		});
		outlineColor = new JButton();
		outlineColor.setBackground(Color.black);
		outlineColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aEvent) {
				Color aColor = JColorChooser.showDialog(ICC3D.getDialogParent(),
						"Choose a color for the outline",
						outlineColor.getBackground());
				if (aColor != null) {
					outlineColor.setBackground(aColor);
					rebuildChild();
				}
			}
		});
		JPanel outlinePanel = new JPanel(new BorderLayout());
		outlinePanel.add(fixedOutlineColor, BorderLayout.WEST);
		outlinePanel.add(outlineColor, BorderLayout.CENTER);		
		
		grid.add(new JLabel("Outline color"));
		grid.add(outlinePanel);
		
		northPanel.add(grid);
		
		JPanel p = new JPanel(new BorderLayout());
		p.add(northPanel, BorderLayout.NORTH);
		p.add(new JPanel(), BorderLayout.CENTER);
		
		panel.add(p, BorderLayout.NORTH);
		// The hull's own panel, built in the constructor, sits under the slice controls.
		panel.add(convexPanel, BorderLayout.CENTER);

		parameterPanel.add(panel, BorderLayout.NORTH);
		parameterPanel.add(new JPanel(), BorderLayout.CENTER);
	}

	@Override
	public boolean checkParams() {
		return true;
	}

	@Override
	public void clearMemory() {
	}

	/**
	 * The hull is deinitialized before its reference is dropped; afterwards getVoxel returns an
	 * empty set and rebuildChild does nothing.
	 */
	@Override
	public void deInitialize() {
	    parameterPanel = null;
	    convexPanel = null;
	    convex.deInitialize();
	    convex = null;
	    parent = null;
	    child = null;
	    value = null;
	    slider = null;
	    type = null;
	    curSpace = null;
	}

	/**
	 * Stays in the scene; only child is replaced.
	 */
	private BranchGroup parent;
	private BranchGroup child;
	
	private JLabel value; 
	private JSlider slider;
	private JComboBox type;
	private JComboBox visualizationMode;
	private JCheckBox fixedSolidColor;
	private JButton solidColor;
	private JCheckBox fixedOutlineColor;
	private JButton outlineColor;
	
	private JPanel parameterPanel;

	private Component convexPanel;
	/**
	 * The hull the slice is cut from; its tetrahedra and voxels back getChild and getVoxel.
	 */
	private ConvexHullVisualization3D convex = new ConvexHullVisualization3D(true);
	
	private ColorSpace3D curSpace;

	public CrossSectionVisualization3D() {
		super();

		// The hull panel is created here so that createParameterPanel can place it.
		convexPanel = convex.getParameterPanel();
	}
}
