package daltazo.colorspaces;

import com.sun.j3d.utils.geometry.Text2D;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;
import daltazo.visualizations.appearance.StandardAppearance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * The 3D Lab color space.
 */

/**
 * Internal structure
 * 		L: L * (1/100) -> L
 * 		a: (a + 128) * (1/256) -> a
 * 		b: (b + 128) * (1/256) -> b
 */

public class LabColorSpace3D extends ColorSpace3D {
	/**
	 * Presentation order is L, a, b, but converted arrays store b, L, a, each scaled to 0..1. That
	 * order matches the x, y, z axes drawn by createColorAxis: b along x, L up y, a along z.
	 */
	private	  char[] 			colorLabels = {'L', 'a', 'b'};	// The labels for the individual components of this color space.
	private   float				wpXn, wpYn, wpZn;				// The white point.
	private   JPanel			parameterPanel;					// The parameter panel for changing the Lab parameter.
	private   JComboBox         circleSize;
	private   JCheckBox  		showCircle, showLabAxis;		// The check boxes to specify whether the Lab circle or the axis should be shown.
	private   BranchGroup  		labBranch,						// The BranchGroup containing the standard branch, the Lab circle and the Lab axis.
								circleBranch, 					// The BranchGroup containing the Lab circle.
								axisBranch; 					// The BranchGroup containing the Lab axis (the lines and the letters L+, a+, a-, b+ and b-).
	private	  ColorSpace3D		rgbSpace;
	private   TransformGroup[] 	translateLetter;				// The TransformGroups containing the letters for the Lab axis.
	
	
	/**
	 * Create a new Lab color space.
	 */
	public LabColorSpace3D() {
		// The check boxes and combo box must exist before getAxis runs, because getAxis reads
		// their state.
		createParameterPanel();

		//Referenz White D50
		wpXn = 0.9642f;
		wpYn = 1.0f;
		wpZn = 0.8249f;
		
		// toSRGB converts through this space, so it depends on a space registered as "sRGB".
		rgbSpace = ColorSpaceManager.getColorSpace("sRGB");
	}
	
	public int getNumberOfComponents() {
		return 3;
	}
	
	/**
	 * Maps presentation L*, a*, b* to the internal b, L, a order. Example: L=50, a=0, b=-128 gives
	 * {0.0, 0.5, 0.5}. Only whole triples are converted; any trailing element stays 0.
	 */
	public float[] fromPresentation(float[] data) {
		float[] convertedData = new float[data.length];
		
		int n = data.length / 3;
		for (int i=0; i<n; i++) {
			convertedData[i*3+1] = data[i*3  ] / 100.0f;	// L*
			convertedData[i*3+2] = (data[i*3+1] + 128.0f) * (1.0f/256.0f);  // a*
			convertedData[i*3  ] = (data[i*3+2] + 128.0f) * (1.0f/256.0f);  // b*
		}
		
		return convertedData;
	}
	
	
	
	/**
	 * Exact inverse of fromPresentation. Example: internal {0.5, 0.5, 0.75} gives L=50, a=64, b=0.
	 */
	public float[] toPresentation(float[] data) {
		float[] convertedData = new float[data.length];
		
		int n = data.length / 3;
		for (int i=0; i<n; i++) {
			convertedData[i*3  ] = data[i*3+1]*100.0f;			// L*
			convertedData[i*3+1] = (data[i*3+2] - 0.5f)*256.0f;  // a*
			convertedData[i*3+2] = (data[i*3  ] - 0.5f)*256.0f;  // b*
		}
		
		return convertedData;
	}
	
	
	
	public char[] getColorLabels() {
		return colorLabels;
	}
	
	
	
	/**
	 * Updates coordsXYZ in place, only for triples whose changed flag is set, and returns the same
	 * array. changed needs at least data.length/3 entries.
	 */
	public float[] toCIEXYZ(float[] data, float[] coordsXYZ, boolean[] changed) {
		int n = data.length / 3;
		
		for (int i=0; i<n; i++) {
			if (changed[i]) {
				// fy = (L*+16)/116 with L* = 100·data[1], so the factor is 100/116 and the offset
				// is 16/116.
				float y = data[i*3+1]*0.86206895f + 0.13793103f;
				float x = data[i*3+2]*0.512f - 0.256f + y;
				float z = y - data[i*3  ]*1.28f + 0.64f;
		
				// x and z must be derived from fy before y is overwritten here; reordering these
				// steps would feed the already inverted y into them.
				y = thirdFuncReverse(y);
				x = thirdFuncReverse(x);
				z = thirdFuncReverse(z);
		
				coordsXYZ[i*3  ] = wpXn*x;
				coordsXYZ[i*3+1] = wpYn*y;
				coordsXYZ[i*3+2] = wpZn*z;
			}
		}
		
		return coordsXYZ;
	}
	
	/**
	 * Allocating variant of the method above. It converts every whole triple into a new array of
	 * n*3 values.
	 */
	public float[] toCIEXYZ(float[] data) {
		int n = data.length / 3;
		
		float[] coordsXYZ = new float[n*3];
		
		for (int i=0; i<n; i++) {
			float y = data[i*3+1]*0.86206895f + 0.13793103f;
			float x = data[i*3+2]*0.512f - 0.256f + y;
			float z = y - data[i*3  ]*1.28f + 0.64f;
	
			y = thirdFuncReverse(y);
			x = thirdFuncReverse(x);
			z = thirdFuncReverse(z);
	
			coordsXYZ[i*3  ] = wpXn*x;
			coordsXYZ[i*3+1] = wpYn*y;
			coordsXYZ[i*3+2] = wpZn*z;
		}
		
		return coordsXYZ;
	}
	
	
	
	public static final float firstFunc(float x) {
		return (float)Math.pow(x, 1.0/3.0);
	}
	
	
	
	public static final float firstFuncReverse(float x) {
		return (float)Math.pow(x, 3.0);
	}
	
	
	
	public static final float secondFunc(float x) {
		return 7.787f*x + 0.13793103f;	// 16/116
	}
	
	
	
	public static final float secondFuncReverse(float x) {
		return (x - 0.13793103f)/7.787f;	// 16/116
	}
	
	
	
	public static final float thirdFunc(float x) {
		// Above the threshold the cube root is used; below it, the linear segment is used.
		if (x > 0.008856f) {
			return firstFunc(x);
		}
		else {
			return secondFunc(x);
		}
	}
	
	
	
	public static final float thirdFuncReverse(float x) {
		// The test is on the cube of x rather than on x itself. This makes the inverse switch
		// branches at the same point as thirdFunc.
		if (firstFuncReverse(x) > 0.008856f) {
			return firstFuncReverse(x);
		}
		else {
			return secondFuncReverse(x);
		}
	}
	
	
	
	/**
	 * Example: XYZ equal to the white point gives f=1 for all three, so internal {0.5, 1.0, 0.5},
	 * which presents as L=100, a=0, b=0.
	 */
	public float[] fromCIEXYZ(float[] coordsXYZ) {
		int n = coordsXYZ.length / 3;
		
		float[] colors = new float[n*3];
		
		for (int i=0; i<n; i++) {
			float x  = coordsXYZ[i*3  ]/wpXn;
			float y  = coordsXYZ[i*3+1]/wpYn;
			float z  = coordsXYZ[i*3+2]/wpZn;
			
			float fx = thirdFunc(x);
			float fy = thirdFunc(y);
			float fz = thirdFunc(z);
			
			// L* = 116·fy - 16, divided by 100 for the 0..1 range.
			colors[i*3+1] = 1.16f*fy - 0.16f;
			// (500·(fx-fy) + 128)/256; 500/256 = 1.953125.
			colors[i*3+2] = 1.953125f * (fx-fy) + 0.5f;
			// (200·(fy-fz) + 128)/256; 200/256 = 0.78125.
			colors[i*3  ] = 0.78125f * (fy-fz) + 0.5f;
		}
		
		return colors;
	}
	
	
	/**
	 * Writes into coordsUV in place, only for flagged colors; unflagged entries keep their
	 * previous values.
	 */
	public float[] fromCIEXYZ(float[] coordsXYZ, float[] coordsUV, boolean[] changed) {
		int n = coordsXYZ.length / 3;
		
		for (int i=0; i<n; i++) {
			if (changed[i]) {
				float x  = coordsXYZ[i*3  ]/wpXn;
				float y  = coordsXYZ[i*3+1]/wpYn;
				float z  = coordsXYZ[i*3+2]/wpZn;
				
				float fx = thirdFunc(x);
				float fy = thirdFunc(y);
				float fz = thirdFunc(z);
				
				coordsUV[i*3+1] = 1.16f*fy - 0.16f;
				coordsUV[i*3+2] = 1.953125f * (fx-fy) + 0.5f;
				coordsUV[i*3  ] = 0.78125f * (fy-fz) + 0.5f;
			}
		}
		
		return coordsUV;
	}
	
	
	
	/**
	 * Convert a color from Lab to sRGB.
	 * 
	 * @param colors the color in the Lab color space.
	 * 
	 * @return an array containing the color in the sRGB color space.
	 */
	public byte[] toSRGB(float[] colors) {
		// Convert from Lab to sRGB.
		return rgbSpace.toSRGB(ColorSpaceConverter.convert(colors, this, rgbSpace));
	}
	
	
	
	public BranchGroup getAxis() {
		// A new root is built on every call. Its children capabilities let the listeners add and
		// remove the circle and axis after the tree is live.
		labBranch = new BranchGroup();
		labBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		labBranch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		// Cleared so the listeners never detach groups belonging to a tree this call has replaced.
		circleBranch = null;
		axisBranch   = null;
		
		labBranch.addChild(getStandardBranch());
		
		if (showCircle.isSelected()) {
			circleBranch = createLabCircle();
			circleBranch.setCapability(BranchGroup.ALLOW_DETACH);
			labBranch.addChild(circleBranch);
		}
		
		if (showLabAxis.isSelected()) {
			// createColorAxis fills exactly five slots, and signalMovement walks all five.
			translateLetter = new TransformGroup[5];
			
			axisBranch = createColorAxis("b+", "L+", "a+", "b-", "L-", "a-", translateLetter);
			axisBranch.setCapability(BranchGroup.ALLOW_DETACH);
			labBranch.addChild(axisBranch);
		}
		
		return labBranch;
	}
	
	
	
	/**
	 * Create a new BranchGroup containing a Lab axis.
	 * 
	 * @param textX1 the text of the +x-axis.
	 * @param textY1 the text of the +y-axis.
	 * @param textZ1 the text of the +z-axis.
	 * @param textX2 the text of the -x-axis.
	 * @param textY2 the text of the -y-axis (not displayed).
	 * @param textZ2 the text of the -z-axis.
	 * @param translationOut array receiving the TransformGroups of the five letters.
	 * 
	 * @return the BranchGroup containing the Lab axis.
	 */
	public static final BranchGroup createColorAxis(String textX1, String textY1, String textZ1, String textX2, String textY2, String textZ2,
												TransformGroup[] translationOut) {
		// The BranchGroup that will contain the 3D axis.
		BranchGroup branch = new BranchGroup();
		
		translationOut[0] = new TransformGroup();
		translationOut[0].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		// Only the first letter needs this read capability; signalMovement derives the orientation
		// for all five letters from it.
		translationOut[0].setCapability(TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
		translationOut[1] = new TransformGroup();
		translationOut[1].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		translationOut[2] = new TransformGroup();
		translationOut[2].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		translationOut[3] = new TransformGroup();
		translationOut[3].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		translationOut[4] = new TransformGroup();
		translationOut[4].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		// Create the L+ text.
		Transform3D translation = new Transform3D();
		translation.setTranslation(new Vector3f(0.5f, 1.1f, 0.5f));
		TransformGroup transform = new TransformGroup(translation);
		Text2D textObject = new Text2D(textY1, new Color3f(1.0f, 1.0f, 1.0f), "Helvetica", 15, Font.PLAIN);
		
		Transform3D rotation = new Transform3D();
		TransformGroup rotationGroup = new TransformGroup(rotation);
		rotationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		Appearance appearance = textObject.getAppearance();
		RenderingAttributes renderingAttr = new RenderingAttributes();
		// Drops texels with alpha at or below 0.1, so only the glyph itself is drawn and not the
		// text background.
		renderingAttr.setAlphaTestFunction(RenderingAttributes.GREATER);
		renderingAttr.setAlphaTestValue(0.1f);
		appearance.setRenderingAttributes(renderingAttr);
		textObject.setAppearance(appearance);
		
		// Each letter hangs below a fixed position group and a rotation group, so signalMovement
		// can turn it in place without moving it.
		translationOut[0].addChild(textObject);
		rotationGroup.addChild(translationOut[0]);
		transform.addChild(rotationGroup);
		branch.addChild(transform);
		
		// Create the a+ text.
		translation = new Transform3D();
		translation.setTranslation(new Vector3f(0.5f, 0.0f, 1.1f));
		transform = new TransformGroup(translation);
		textObject = new Text2D(textZ1, new Color3f(1.0f, 0.0f, 0.0f), "Helvetica", 15, Font.PLAIN);
		
		rotation = new Transform3D();
		rotationGroup = new TransformGroup(rotation);
		rotationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		appearance = textObject.getAppearance();
		renderingAttr = new RenderingAttributes();
		renderingAttr.setAlphaTestFunction(RenderingAttributes.GREATER);
		renderingAttr.setAlphaTestValue(0.1f);
		appearance.setRenderingAttributes(renderingAttr);
		textObject.setAppearance(appearance);
		
		translationOut[1].addChild(textObject);
		rotationGroup.addChild(translationOut[1]);
		transform.addChild(rotationGroup);
		branch.addChild(transform);
		
		// Create the b+ text.
		translation = new Transform3D();
		translation.setTranslation(new Vector3f(1.1f, 0.0f, 0.5f));
		transform = new TransformGroup(translation);
		textObject = new Text2D(textX1, new Color3f(1.0f, 1.0f, 0.0f), "Helvetica", 15, Font.PLAIN);
		
		rotation = new Transform3D();
		rotationGroup = new TransformGroup(rotation);
		rotationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		appearance = textObject.getAppearance();
		renderingAttr = new RenderingAttributes();
		renderingAttr.setAlphaTestFunction(RenderingAttributes.GREATER);
		renderingAttr.setAlphaTestValue(0.1f);
		appearance.setRenderingAttributes(renderingAttr);
		textObject.setAppearance(appearance);
		
		translationOut[2].addChild(textObject);
		rotationGroup.addChild(translationOut[2]);
		transform.addChild(rotationGroup);
		branch.addChild(transform);
		
		// Create the a- text.
		translation = new Transform3D();
		translation.setTranslation(new Vector3f(0.5f, 0.0f, -0.1f));
		transform = new TransformGroup(translation);
		textObject = new Text2D(textZ2, new Color3f(0.0f, 1.0f, 0.0f), "Helvetica", 15, Font.PLAIN);
		
		rotation = new Transform3D();
		rotationGroup = new TransformGroup(rotation);
		rotationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		appearance = textObject.getAppearance();
		renderingAttr = new RenderingAttributes();
		renderingAttr.setAlphaTestFunction(RenderingAttributes.GREATER);
		renderingAttr.setAlphaTestValue(0.1f);
		appearance.setRenderingAttributes(renderingAttr);
		textObject.setAppearance(appearance);
		
		translationOut[3].addChild(textObject);
		rotationGroup.addChild(translationOut[3]);
		transform.addChild(rotationGroup);
		branch.addChild(transform);
		
		// Create the b- text.
		translation = new Transform3D();
		translation.setTranslation(new Vector3f(-0.1f, 0.0f, 0.5f));
		transform = new TransformGroup(translation);
		textObject = new Text2D(textX2, new Color3f(0.0f, 0.0f, 1.0f), "Helvetica", 15, Font.PLAIN);
		
		rotation = new Transform3D();
		rotationGroup = new TransformGroup(rotation);
		rotationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		appearance = textObject.getAppearance();
		renderingAttr = new RenderingAttributes();
		renderingAttr.setAlphaTestFunction(RenderingAttributes.GREATER);
		renderingAttr.setAlphaTestValue(0.1f);
		appearance.setRenderingAttributes(renderingAttr);
		textObject.setAppearance(appearance);
		
		translationOut[4].addChild(textObject);
		rotationGroup.addChild(translationOut[4]);
		transform.addChild(rotationGroup);
		branch.addChild(transform);
		
		// Create a single Shape3D containing the three axes.
		
		LineArray line = new LineArray(6, GeometryArray.COORDINATES);
		Point3f[] points = new Point3f[6];
		Color3f[] colors = new Color3f[6];

		
		
		// L+ to L-
		points[0] =  new Point3f(0.5f, 0.0f, 0.5f);
		colors[0] = new Color3f(1.0f, 1.0f, 1.0f);
		points[1] =  new Point3f(0.5f, 1.0f, 0.5f);		
		colors[1] = new Color3f(1.0f, 1.0f, 1.0f);
		// b+ to b-
		points[2] =  new Point3f(0.0f, 0.0f, 0.5f);
		colors[2] = new Color3f(1.0f, 1.0f, 1.0f);	
		points[3] =  new Point3f(1.0f, 0.0f, 0.5f);		
		colors[3] = new Color3f(1.0f, 1.0f, 1.0f);
		// a+ to a-
		points[4] =  new Point3f(0.5f, 0.0f, 0.0f);
		colors[4] = new Color3f(1.0f, 1.0f, 1.0f);	
		points[5] =  new Point3f(0.5f, 0.0f, 1.0f);		
		colors[5] = new Color3f(1.0f, 1.0f, 1.0f);
		
		
		
		line.setCoordinates(0, points);
		
		branch.addChild(new Shape3D(line, StandardAppearance.getLineAppearance(new Color3f(0.0f, 0.0f, 0.0f))));
		
		
		return branch;
	}
	
	
	
	/**
	 * Create the Lab circle in the a/b plane.
	 * 
	 * @return the BranchGroup containing the circle.
	 */
	private BranchGroup createLabCircle() {
		final int nrOfLines = 90;
		
		BranchGroup branch = new BranchGroup();
		float       multiplier = 1.0f;
		
		if (circleSize.getSelectedIndex() == 0) {
			multiplier = 0.78125f;
		}
		
		// 91 vertices for 90 segments; the last point repeats the first, so the strip closes.
		LineStripArray circleLines = new LineStripArray(nrOfLines + 1, GeometryArray.COORDINATES,
													  new int[] {nrOfLines+1});
		Point3f[] points = new Point3f[nrOfLines + 1];
		Color3f[] colors = new Color3f[nrOfLines + 1];
		
		for (int i=0; i<nrOfLines+1; i++) {
			// The circle lies in the bottom (L=0) plane, centred on the a/b origin at (0.5, 0.5).
			points[i] = new Point3f(multiplier*((float)Math.sin(2*Math.PI*i/(float)nrOfLines)) / 2.0f + 0.5f,
									0.0f,
									multiplier*((float)Math.cos(2*Math.PI*i/(float)nrOfLines)) / 2.0f + 0.5f);
			colors[i] = new Color3f(1.0f, 1.0f, 1.0f);
		}
		
		circleLines.setCoordinates(0, points);
		branch.addChild(new Shape3D(circleLines, StandardAppearance.getLineAppearance(new Color3f(0.0f, 0.0f, 0.0f))));
		
		return branch;
	}
	
	
	
	/**
	 * Get the name of this color space.
	 */
	public String getName() {
		return "Lab";
	}
	
	
	
	/**
	 * Get the priority of this color space.
	 * 
	 * @return the priority of this color space.
	 */
	public int getPriority() {
		return 1;
	}
	
	
	
	/**
	 * Create the panel containing the parameters for the Lab color space.
	 */
	private void createParameterPanel() {
		parameterPanel = new JPanel(new BorderLayout());
		JPanel topPanel = new JPanel(new BorderLayout());
		
		topPanel.add(getStandardParameterPanel(), BorderLayout.SOUTH);

		ActionListener circleListener = new ActionListener() {
			public void  actionPerformed(ActionEvent e) {
				// Shared by the check box and the size box. The old circle is always removed
				// first, so at most one circle exists.
				if (circleBranch != null) {
					circleBranch.detach();
					circleBranch = null;
				}
				
				// Nothing is attached before getAxis has built the root.
				if (showCircle.isSelected() && labBranch != null) {
					circleBranch = createLabCircle();
					circleBranch.setCapability(BranchGroup.ALLOW_DETACH);
					labBranch.addChild(circleBranch);
				}
			}
		};
		
		String[] sizes = { "100", "128" };
		
		circleSize   = new JComboBox<String> (sizes);
		circleSize.addActionListener(circleListener);
		
		// Create the check box for whether the Lab circle should be shown.
		showCircle = new JCheckBox("", true);
		showCircle.addActionListener(circleListener);
		
		// Create the check box for whether the Lab axis should be shown.
		showLabAxis = new JCheckBox("", true);
		showLabAxis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (axisBranch != null) {
					axisBranch.detach();
					axisBranch = null;
				}
				
				if (showLabAxis.isSelected() && labBranch != null) {
					translateLetter = new TransformGroup[5];
					
					axisBranch = createColorAxis("b+", "L+", "a+", "b-", "L-", "a-", translateLetter);
					axisBranch.setCapability(BranchGroup.ALLOW_DETACH);
					labBranch.addChild(axisBranch);
					// Orients the new letters at once, rather than waiting for the next movement.
					signalMovement();
				}
			}
		});
		
		JPanel panel = new JPanel(new GridLayout(0, 2));
		panel.add(new JLabel("Lab circle"));
		panel.add(showCircle);
		panel.add(new JLabel("Circle radius"));
		panel.add(circleSize);
		panel.add(new JLabel("Lab axis"));
		panel.add(showLabAxis);
		
		JPanel finalPanel = new JPanel(new BorderLayout());
		finalPanel.add(topPanel,   BorderLayout.NORTH);
		finalPanel.add(panel, BorderLayout.SOUTH);
		
		parameterPanel.add(finalPanel, BorderLayout.NORTH);
		parameterPanel.add(new JPanel(), BorderLayout.CENTER);
	}
	
	
	
	/**
	 * Return the configuration panel of the Lab color space.
	 * 
	 * @return the panel containing the configuration options.
	 */
	public Component getParameterPanel() {
		return parameterPanel;
	}
	
	
	
	/**
	 * Return the transform for the position of the Lab color space.
	 * 
	 * @return the transform that positions the Lab color space.
	 */
	public Transform3D getTransform() {
		Transform3D transform = new Transform3D();
		// Shrinks the L range to 100/256 of the a/b span, so all three axes share one unit: 0..1
		// becomes 0..0.390625.
		transform.setScale(new Vector3d(1.0, 100.0/256.0, 1.0));
		// (1 - 0.390625)/2 = 0.3046875, which centres the shortened L range. L then spans
		// 0.3046875..0.6953125.
		transform.setTranslation(new Vector3d(0, 0.3046875, 0));
		
		return transform;
	}
	
	
	
	/**
	 * Signal that the transformations of the axis letters were changed.
	 */
	public void signalMovement() {
		if (translateLetter != null && translateLetter[0] != null) {
			// Any failure of the world-transform lookup leaves all five letters unchanged.
			try {
				Transform3D translation = new Transform3D();
				translateLetter[0].getLocalToVworld(translation);
				// Inverting the first letter's world transform and zeroing its translation leaves
				// a pure counter-rotation. Every letter then keeps its anchor but faces the
				// viewer.
				translation.invert();
				translation.setTranslation(new Vector3d());
				
				for (int i=0; i<5; i++) {
					translateLetter[i].setTransform(translation);
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	
	
	/**
	 * Does this color space convert from a ICC profile color space to another space.
	 */
	public boolean isProfile() {
		return false;
	}



	@Override
	public float[] getScale() {
		// Component spans in internal order b, L, a, matching fromPresentation.
		return new float[] {256,100,256};
	}
}
