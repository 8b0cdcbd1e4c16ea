/*
 * Gives the CIELuv colour space its conversions and its 3D view. Each colour is kept as three 0-1
 * floats in the slot order v, L, u, and the presentation methods reorder these to L, u, v. XYZ is
 * converted through the white-point chromaticities uRef and vRef that the constructor computes.
 * getAxis builds a fresh scene branch, and the Swing listeners later attach or detach the circle
 * and letter axis under it. So getAxis must run before those controls can change the scene.
 */
package daltazo.colorspaces;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.ColorSpaceConverter;
import daltazo.visualizations.appearance.StandardAppearance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.LineStripArray;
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

/**
 * This class handles the 3D view for the CIELuv color space, based on the
 * LabColorSpace3D class
 * 
 * @see daltazo.colorspaces.LabColorSpace3D
 * @see daltazo.colorspaces.generic.ColorSpace3D
 * 
 */

public class LuvColorSpace3D extends ColorSpace3D {

    /** String identifier for the color components */
    private char[] colorLabels = new char[] { 'L', 'u', 'v' };

    /** Variables for calculations with initial white-point */
    private float wpXn, wpYn, wpZn;

    /** Contains the user interface */
    private JPanel parameterPanel;
    /**
     * Radius choice for the circle, where index 0 ("100") shrinks it and index 1 ("128") keeps it
     * at full cube size.
     */
    private JComboBox circleSize;
    private JCheckBox showCircle;
    private JCheckBox showLuvAxis;

    /** Contains the circle */
    private BranchGroup luvBranch;
    private BranchGroup circleBranch;
    private BranchGroup axisBranch;

    /** the standard Illuminant */
    private float uRef;
    private float vRef;

    /** object for moving letters */
    private TransformGroup[] translateLetter;

    /** ColorSpace3D for RGB */
    private ColorSpace3D rgbSpace;

    /**
     * Constructor
     */
    public LuvColorSpace3D() {
        // The panel is built first because getAxis reads the check boxes, so they must exist
        // before any scene is requested.
        createParameterPanel();
        wpXn = 0.9642f;
        wpYn = 1.0f;
        wpZn = 0.8249f;
        rgbSpace = ColorSpaceManager.getColorSpace("sRGB");
        // uRef and vRef are the white point's chromaticities, which every XYZ conversion subtracts
        // or adds back.
        uRef = uFrom(wpXn, wpYn, wpZn);
        vRef = vFrom(wpXn, wpYn, wpZn);
    }

    /**
     * Returns number of components (3)
     */
    public int getNumberOfComponents() {
        return 3;
    }

    /**
     * Scale input values from Luv presentation to 0-1 values
     */
    public float[] fromPresentation(float[] in) {
        // Presentation L 0-100 becomes slot 1, u becomes slot 2 and v becomes slot 0, with u and v
        // centred on 0.5 over a span of 256. For example, (50, 64, -32) becomes (0.375, 0.5,
        // 0.75).
        float[] out = new float[in.length];
        int numColors = in.length / 3;
        for (int i = 0; i < numColors; i++) {
            out[i * 3 + 1] = in[i * 3] / 100.0f;
            out[i * 3 + 2] = (0.5f + (in[i * 3 + 1] / 256.0f));
            out[i * 3] = (0.5f + (in[i * 3 + 2] / 256.0f));
        }
        return out;
    }

    /**
     * Scale input values from 0-1 values to Luv presentation
     */
    public float[] toPresentation(float[] in) {
        float[] out = new float[in.length];
        int numColors = in.length / 3;
        for (int i = 0; i < numColors; i++) {
            // Exact inverse of fromPresentation, writing L, u, v back in presentation order from
            // slots 1, 2 and 0.
            out[i * 3] = in[i * 3 + 1] * 100.0f;
            out[i * 3 + 1] = (in[i * 3 + 2] - 0.5f) * 256.0f;
            out[i * 3 + 2] = (in[i * 3] - 0.5f) * 256.0f;
        }
        return out;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getColorLabels()
	 */
    public char[] getColorLabels() {
        return colorLabels;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toCIEXYZ(float[], float[], boolean[])
	 */
    public float[] toCIEXYZ(float in[], float out[], boolean mask[]) {
        // Only pixels whose mask entry is true are written, and other entries of out keep their
        // old values. The mask needs at least in.length/3 entries.
        int numPixels = in.length / 3;

        for (int i = 0; i < numPixels; i++) {
            if (mask[i]) {
                float L = in[i * 3 + 1];
                // Undoes the 0.5 + u*100/256 storage step from fromCIEXYZ, so u and v come back on
                // the same 0-1 scale as L.
                float u = (in[i * 3 + 2] - 0.5f) * 256 / 100;
                float v = (in[i * 3] - 0.5f) * 256 / 100;
                float sU = u / (13.0f * L);
                float sV = v / (13.0f * L);
                float uDash = sU + uRef;
                float vDash = sV + vRef;
                // (L+0.16)/1.16 equals 0.13793103 + 0.86206895*L, so this reverses the
                // 1.16*thirdFunc-0.16 step in fromCIEXYZ before thirdFuncReverse.
                float y = (wpYn * LabColorSpace3D
                        .thirdFuncReverse(0.13793103f + 0.86206895f
                                * in[i * 3 + 1]));
                // x and z solve uFrom and vFrom back for X and Z given Y: x = 9u'Y/(4v') and z =
                // Y(12-3u'-20v')/(4v').
                float x = 2.25f * (uDash * y / vDash);
                float z = (-0.25f * ((3.0f * uDash + 20.0f * vDash - 12.0f) * y / vDash));
                // When L is 0, u/(13L) can be 0/0. The resulting NaN in x or z is replaced by 0,
                // but y is not checked.
                if (Float.isNaN(z))
                    z = 0.0f;
                if (Float.isNaN(x))
                    x = 0.0f;
                out[i * 3] = x;
                out[i * 3 + 1] = y;
                out[i * 3 + 2] = z;
            }
        }
        return out;
    }

    /**
     * Helper function
     */
    public final static float uFrom(float x, float y, float z) {
        // Chromaticity u' = 4X/(X+15Y+3Z), which gives NaN when all three inputs are 0.
        return (4.0f * x) / (x + 15.0f * y + 3.0f * z);
    }

    /**
     * Helper function
     */
    public final static float vFrom(float x, float y, float z) {
        // Chromaticity v' = 9Y/(X+15Y+3Z), with the same NaN for an all-zero input.
        return (9.0f * y) / (x + 15.0f * y + 3.0f * z);
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toCIEXYZ(float[])
	 */
    public float[] toCIEXYZ(float[] in) {
        // Same arithmetic as the masked toCIEXYZ, but it converts every pixel into a new array.
        int numPixels = in.length / 3;

        float[] result = new float[numPixels * 3];
        for (int i = 0; i < numPixels; i++) {

            float L = in[i * 3 + 1];
            float u = (in[i * 3 + 2] - 0.5f) * 256 / 100;
            float v = (in[i * 3] - 0.5f) * 256 / 100;
            float sU = u / (13.0f * L);
            float sV = v / (13.0f * L);
            float uDash = sU + uRef;
            float vDash = sV + vRef;
            float y = (wpYn * LabColorSpace3D
                    .thirdFuncReverse(0.13793103f + 0.86206895f
                            * in[i * 3 + 1]));
            float x = 2.25f * (uDash * y / vDash);
            float z = (-0.25f * ((3.0f * uDash + 20.0f * vDash - 12.0f) * y / vDash));
            if (Float.isNaN(z))
                z = 0.0f;
            if (Float.isNaN(x))
                x = 0.0f;
            result[i * 3] = x;
            result[i * 3 + 1] = y;
            result[i * 3 + 2] = z;

        }
        return result;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#fromCIEXYZ(float[])
	 */
    public float[] fromCIEXYZ(float[] in) {
        int numPixels = in.length / 3;

        float[] result = new float[numPixels * 3];
        for (int i = 0; i < numPixels; i++) {
            // L ends on a 0-1 scale, not 0-100, so u and v below are also a hundredth of their
            // usual size.
            float L = 1.16f * LabColorSpace3D.thirdFunc(in[i * 3 + 1] / wpYn)
                    - 0.16f;
            float u = 13.0f * L
                    * (uFrom(in[i * 3], in[i * 3 + 1], in[i * 3 + 2]) - uRef);
            float v = 13.0f * L
                    * (vFrom(in[i * 3], in[i * 3 + 1], in[i * 3 + 2]) - vRef);
            // For black input (0,0,0), uFrom and vFrom give 0/0. The NaN becomes 0, so the pixel
            // stores u and v as 0.5, the neutral centre.
            if (Float.isNaN(u))
                u = 0.0f;
            if (Float.isNaN(v))
                v = 0.0f;
            // Stores u as 0.5 + u*100/256, which with u on the 0-1 scale equals 0.5 + (u on the
            // 0-100 scale)/256. This is the same mapping fromPresentation uses.
            u = 0.5f + u * 100 / 256;
            v = 0.5f + v * 100 / 256;
            result[i * 3 + 1] = L;
            result[i * 3 + 2] = u;
            result[i * 3] = v;
        }
        return result;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#fromCIEXYZ(float[], float[], boolean[])
	 */
    public float[] fromCIEXYZ(float[] in, float[] out, boolean[] mask) {
        // Masked variant of fromCIEXYZ. It writes only selected pixels into the caller's out array
        // and returns that same array.
        int numPixels = in.length / 3;

        for (int i = 0; i < numPixels; i++) {
            if (mask[i]) {
                float L = 1.16f * LabColorSpace3D.thirdFunc(in[i * 3 + 1]
                        / wpYn) - 0.16f;
                float u = 13.0f
                        * L
                        * (uFrom(in[i * 3], in[i * 3 + 1], in[i * 3 + 2]) - uRef);
                float v = 13.0f
                        * L
                        * (vFrom(in[i * 3], in[i * 3 + 1], in[i * 3 + 2]) - vRef);
                if (Float.isNaN(u))
                    u = 0.0f;
                if (Float.isNaN(v))
                    v = 0.0f;
                u = 0.5f + u * 100 / 256;
                v = 0.5f + v * 100 / 256;
                out[i * 3 + 1] = L;
                out[i * 3 + 2] = u;
                out[i * 3] = v;
            }
        }
        return out;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#toSRGB(float[])
	 */
    public byte[] toSRGB(float[] in) {
        // Converts into the sRGB ColorSpace3D first, then lets that space produce the bytes.
        return rgbSpace.toSRGB(ColorSpaceConverter.convert(in, this, rgbSpace));
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getAxis()
	 */
    public BranchGroup getAxis() {

        // Create color axis
        luvBranch = new BranchGroup();
        // The children capabilities let the listeners add and remove the circle and axis after
        // this branch is live.
        luvBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        luvBranch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        // Clearing these stops the listeners from detaching groups that belong to an earlier
        // branch.
        circleBranch = null;
        axisBranch = null;
        luvBranch.addChild(getStandardBranch());
        if (showCircle.isSelected()) {
            circleBranch = createLuvCircle();
            // ALLOW_DETACH is required because the listeners remove these groups with detach().
            circleBranch.setCapability(BranchGroup.ALLOW_DETACH);
            luvBranch.addChild(circleBranch);
        }
        if (showLuvAxis.isSelected()) {
            // createColorAxis fills this array with the letter transform groups, which
            // signalMovement later turns.
            translateLetter = new TransformGroup[5];

            axisBranch = LabColorSpace3D.createColorAxis("v+", "L+", "u+",
                    "v-", "L-", "u-", translateLetter);
            axisBranch.setCapability(BranchGroup.ALLOW_DETACH);
            luvBranch.addChild(axisBranch);
        }
        return luvBranch;
    }

    /**
     * Create detachable Luv circle, based on selection
     * 
     * @return Circle BranchGroup
     */
    private BranchGroup createLuvCircle() {
        // RESOLUTION+1 points make the last point repeat the first (angle 2π), which closes the
        // strip.
        int RESOLUTION = 90;
        BranchGroup returnVal = new BranchGroup();

        float sizeFactor = 1.0f;

        // With index 0 the radius is 0.5*100/128 = 0.390625. In stored units that equals 100/256,
        // a chroma of 100 in presentation units. Index 1 gives radius 0.5, a chroma of 128,
        // touching the cube sides.
        if (circleSize.getSelectedIndex() == 0)
            sizeFactor = 100.0f / 128.0f;

        LineStripArray line = new LineStripArray(RESOLUTION + 1, LineStripArray.COORDINATES,
                new int[] { RESOLUTION + 1 });
        Point3f[] point = new Point3f[RESOLUTION + 1];
        Color3f[] color = new Color3f[RESOLUTION + 1];

        for (int i = 0; i < RESOLUTION + 1; i++) {
            // The points lie in the x-z plane, the v and u slots, at y 0, centred on the neutral
            // point (0.5, 0.5).
            point[i] = new Point3f(sizeFactor
                    * (float) Math.sin(2 * Math.PI * i / (float) RESOLUTION) / 2 + 0.5f,
                    0.0f,
                    sizeFactor
                            * (float) Math.cos(2 * Math.PI * i / (float) RESOLUTION) / 2 + 0.5f);
            color[i] = new Color3f(1.0f, 1.0f, 1.0f);
        }

        line.setCoordinates(0, point);

        returnVal.addChild(new Shape3D(line, StandardAppearance
                .getLineAppearance(new Color3f(0.0f, 0.0f, 0.0f))));

        return returnVal;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getName()
	 */
    public String getName() {
        return "Luv";
    }

    /* (non-Javadoc)
	 * @see daltazo.modules.CSModule#getPriority()
	 */
    public int getPriority() {
        return 13;
    }

    /**
     * Creates the user interface.
     */
    private void createParameterPanel() {
        parameterPanel = new JPanel(new BorderLayout());
        JPanel parPart = new JPanel(new BorderLayout());
        parPart.add(getStandardParameterPanel(), BorderLayout.SOUTH);
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // One listener serves both the check box and the radius box. Any change drops the
                // old circle and rebuilds it with the current size.
                if (circleBranch != null) {
                    circleBranch.detach();
                    circleBranch = null;
                }
                if (showCircle.isSelected()) {
                    // Before getAxis has run there is no branch to attach to, so only the removal
                    // takes effect.
                    if (luvBranch != null) {
                        circleBranch = createLuvCircle();
                        circleBranch.setCapability(BranchGroup.ALLOW_DETACH);
                        luvBranch.addChild(circleBranch);
                    }
                }
            }
        };
        String[] options = { "100", "128" };
        circleSize = new JComboBox<String>(options);
        circleSize.addActionListener(listener);
        showCircle = new JCheckBox();
        showCircle.addActionListener(listener);
        showLuvAxis = new JCheckBox();
        showLuvAxis.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (axisBranch != null) {
                    axisBranch.detach();
                    axisBranch = null;
                }
                if (showLuvAxis.isSelected() && luvBranch != null) {
                    translateLetter = new TransformGroup[5];

                    axisBranch = LabColorSpace3D.createColorAxis("v+", "L+",
                            "u+", "v-", "L-", "u-", translateLetter);
                    axisBranch.setCapability(BranchGroup.ALLOW_DETACH);
                    luvBranch.addChild(axisBranch);
                    // The new letters are turned at once to match the current view instead of
                    // waiting for the next movement.
                    signalMovement();
                }

            }
        });

        JPanel comp = new JPanel(new GridLayout(0, 2));
        comp.add(new JLabel("Luv circle"));
        comp.add(showCircle);
        comp.add(new JLabel("Circle radius"));
        comp.add(circleSize);
        comp.add(new JLabel("Luv axis"));
        comp.add(showLuvAxis);

        JPanel p = new JPanel(new BorderLayout());
        p.add(parPart, BorderLayout.NORTH);
        p.add(comp, BorderLayout.SOUTH);

        parameterPanel.add(p, BorderLayout.NORTH);
        parameterPanel.add(new JPanel(), BorderLayout.CENTER);
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getParameterPanel()
	 */
    public Component getParameterPanel() {
        return parameterPanel;
    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getTransform()
	 */
    public Transform3D getTransform() {
        // L occupies 100 of the 256 units that u and v span, so the L axis is scaled by 100/256
        // and centred. L 0 maps to 0.3046875 and L 1 maps to 0.6953125.
        Transform3D result = new Transform3D();
        result.setScale(new Vector3d(1, 100.0 / 256.0, 1));
        result.setTranslation(new Vector3d(0, ((0.5 * (256.0 - 100.0)) / 256.0), 0));
        return result;
    }

    /**
     * Letters have to keep their orientation
     */
    public void signalMovement() {

        // Applies the inverse of the first letter's local-to-world transform to each letter group,
        // with its translation cleared. This cancels the view rotation so the letters keep facing
        // the viewer.
        if (translateLetter != null && translateLetter[0] != null) {
            try {
                Transform3D pushBack = new Transform3D();
                translateLetter[0].getLocalToVworld(pushBack);
                pushBack.invert();
                pushBack.setTranslation(new Vector3d(0, 0, 0));
                // The loop expects all five array entries to be set, and any exception thrown here
                // is silently ignored.
                for (int i = 0; i < 5; i++)
                    translateLetter[i].setTransform(pushBack);
            } catch (Exception e) {
            }

        }

    }

    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#isProfile()
	 */
    public boolean isProfile() {
        return false;
    }

    @Override
    /* (non-Javadoc)
	 * @see daltazo.colorspaces.generic.ColorSpace3D#getScale()
	 */
    public float[] getScale() {
        // Spans per stored slot, in the order v, L, u, matching the 256 and 100 factors used in
        // the presentation conversions.
        return new float[] { 256.0f, 100.0f, 256.0f };
    }

}
