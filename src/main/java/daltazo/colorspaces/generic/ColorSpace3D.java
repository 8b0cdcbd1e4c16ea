package daltazo.colorspaces.generic;

import daltazo.colorspaces.SRGB_ColorSpace3D;
import daltazo.managers.Plugin;
import daltazo.utils.ColorSpaceConverter;
import daltazo.visualizations.appearance.StandardAppearance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * All 3D color spaces extend this class and implement the abstract
 * functions.
 */
public abstract class ColorSpace3D extends Plugin {
    /** The sRGB color space. */
    private static ColorSpace3D rgbSpace = new SRGB_ColorSpace3D();

    /**
     * Number of segments per line in the wireframe. Only appears in the wire
     * frame and axis.
     */
    protected int detail = 25;

    /**
     * Number of lines in each of 3 directions for wire frame. Only appears in
     * the wire frame.
     */
    protected int numSlices = 5;

    /** Standard parameter panel. */
    protected JPanel standardPanel;

    /** Decides whether the color cube is shown. */
    protected JCheckBox showBox;

    /** Selects which axis to display. */
    protected JComboBox useAxis;

    /**
     * The cube under standardBranch; null whenever the check box is off or no branch has been
     * built yet.
     */
    protected BranchGroup colorSpaceCubeBranch;

    /**
     * Holds either the line limits or the wireframe, never both; null for "None".
     */
    protected BranchGroup sRGB_LimitBranch;

    /**
     * Rebuilt on each getStandardBranch call. The listeners only attach children while it is
     * non-null.
     */
    protected BranchGroup standardBranch;

    public abstract int getNumberOfComponents();

    public abstract void signalMovement();

    /**
     * Converts the specified colors, as numbers in the range [0,1] (expected for
     * the internal representation), to the CIE XYZ space.
     */
    public abstract float[] toCIEXYZ(float[] components);

    /**
     * Optimized version of <code>toCIEXYZ(float[] components</code>) which
     * performs the conversion on the specified pixels only, based on the given
     * mask. The result is stored in the specified XYZ array.
     */
    public abstract float[] toCIEXYZ(float[] components, float[] xyz,
                                     boolean[] mask);

    /**
     * Converts the specified colors from the internal representation (normalized, not
     * PCS encoded) to the presentation space.
     */
    public abstract float[] toPresentation(float[] components);

    /**
     * Gets the ranges of color values.
     * values[i] = major axis of component i.
     * values[n + i] = minor axis of component i.
     */
    public abstract float[] getScale();

    /**
     * Converts the specified colors from the presentation space (PCS encoded) to the
     * internal representation (normalized, not PCS encoded).
     */
    public abstract float[] fromPresentation(float[] components);

    /** Gets an array of color labels. */
    public abstract char[] getColorLabels();

    /**
     * Converts the specified tristimulus values, in CIE XYZ format, to this
     * color space.
     */
    public abstract float[] fromCIEXYZ(float[] components);

    /**
     * Optimized version of <code>fromCIEXYZ(float[] components</code>) which performs the
     * conversion on the specified pixels only, based on the given mask. The result is stored in
     * the specified output array.
     */
    public abstract float[] fromCIEXYZ(float[] components, float[] xyz,
                                       boolean[] mask);

    /**
     * Converts a given profile color to an sRGB value, whose values are in the
     * range [0, 255]. The conversion assumes that the profile values are in the
     * range [0, 1].
     */
    public abstract byte[] toSRGB(float[] components);

    /** Gets the axis shown in the 3D view. */
    public abstract BranchGroup getAxis();

    /** Gets the name of the ICC Color Space. */
    public abstract String getName();

    /**
     * Returns whether the color space is an actual ICC Profile as opposed to a
     * theoretical color space.
     */
    public abstract boolean isProfile();

    /**
     * Returns the parameter panel that can be used to change the values of the
     * color space.
     */
    public abstract Component getParameterPanel();

    /** Returns the transformation group. */
    public abstract Transform3D getTransform();

    /** Gets the white point, unless the white point is not known. */
    public float[] getWhitePoint() {
        // The default null means the white point is unknown; subclasses that know it override
        // this.
        return null;
    }

    /** Creates the standard panel. */
    private void createStandardParameterPanel() {
        // The panel and its two controls are built once; showBox and useAxis must exist before
        // getStandardBranch reads them.
        standardPanel = new JPanel(new BorderLayout());

        JPanel panel = new JPanel(new GridLayout(0, 2));

        showBox = new JCheckBox();
        // Toggling removes any existing cube before adding a new one, so at most one cube branch
        // hangs under standardBranch. Nothing is added until getStandardBranch has created
        // standardBranch.
        showBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (colorSpaceCubeBranch != null) {
                    colorSpaceCubeBranch.detach();
                    colorSpaceCubeBranch = null;
                }

                if (showBox.isSelected() && standardBranch != null) {
                    colorSpaceCubeBranch = getColorSpaceLimit();
                    // ALLOW_DETACH must be set before the branch goes live, or the later detach()
                    // on a live scene fails.
                    colorSpaceCubeBranch.setCapability(BranchGroup.
                            ALLOW_DETACH);
                    standardBranch.addChild(colorSpaceCubeBranch);
                }
            }
        });
        panel.add(new JLabel("Color cube"));
        panel.add(showBox);

        // The order of these entries matters: index 0 builds the line limits, index 2 the
        // wireframe, and index 1 ("None") adds nothing.
        String[] options = {"sRGB line limits", "None", "sRGB Wireframe"};
        useAxis = new JComboBox(options);
        useAxis.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Both choices share sRGB_LimitBranch, so the old one is always detached first,
                // including when switching to "None".
                if (sRGB_LimitBranch != null) {
                    sRGB_LimitBranch.detach();
                    sRGB_LimitBranch = null;
                }
                if (useAxis.getSelectedIndex() == 0 && standardBranch != null) {
                    sRGB_LimitBranch = getStandardAxis();
                    sRGB_LimitBranch.setCapability(BranchGroup.ALLOW_DETACH);
                    standardBranch.addChild(sRGB_LimitBranch);
                }
                if (useAxis.getSelectedIndex() == 2 && standardBranch != null) {
                    sRGB_LimitBranch = getWireFrameLimits();
                    sRGB_LimitBranch.setCapability(BranchGroup.ALLOW_DETACH);
                    standardBranch.addChild(sRGB_LimitBranch);
                }
            }
        });
        panel.add(new JLabel("Display"));
        panel.add(useAxis);

        standardPanel.add(panel, BorderLayout.NORTH);
        standardPanel.add(new JPanel(), BorderLayout.CENTER);
    }

    /**
     * Return the standard parameter panel.
     */
    public Component getStandardParameterPanel() {
        if (standardPanel == null) {
            createStandardParameterPanel();
        }
        return standardPanel;
    }

    /** Gets the branch for the normal axis and color cube. */
    public BranchGroup getStandardBranch() {
        // The controls are read below, so the panel must be created first.
        if (standardPanel == null) {
            createStandardParameterPanel();
        }
        // Each call starts a fresh branch and drops the references to the old children, so the
        // listeners always edit the latest branch.
        standardBranch = new BranchGroup();
        // Both capabilities are needed so the listeners can add and remove children after this
        // branch is live.
        standardBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        standardBranch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        colorSpaceCubeBranch = null;
        sRGB_LimitBranch = null;

        if (showBox.isSelected()) {
            colorSpaceCubeBranch = getColorSpaceLimit();
            colorSpaceCubeBranch.setCapability(BranchGroup.ALLOW_DETACH);
            standardBranch.addChild(colorSpaceCubeBranch);
        }
        if (useAxis.getSelectedIndex() == 0) {
            sRGB_LimitBranch = getStandardAxis();
            sRGB_LimitBranch.setCapability(BranchGroup.ALLOW_DETACH);
            standardBranch.addChild(sRGB_LimitBranch);
        }
        if (useAxis.getSelectedIndex() == 2) {
            sRGB_LimitBranch = getWireFrameLimits();
            sRGB_LimitBranch.setCapability(BranchGroup.ALLOW_DETACH);
            standardBranch.addChild(sRGB_LimitBranch);
        }
        return standardBranch;
    }

    /**
     * Creates a wire frame of the unit cube.
     */
    public BranchGroup getColorSpaceLimit() {
        BranchGroup bg = new BranchGroup();
        // 24 vertices form 12 separate segments, one per cube edge: four along z, then four along
        // x, then four along y. Unlike the axis lines, these corners are not converted from sRGB.
        LineArray coords = new LineArray(24, GeometryArray.COORDINATES);

        coords.setCoordinate(0, new float[]{0, 0, 0});
        coords.setCoordinate(1, new float[]{0, 0, 1});
        coords.setCoordinate(2, new float[]{0, 1, 0});
        coords.setCoordinate(3, new float[]{0, 1, 1});
        coords.setCoordinate(4, new float[]{1, 0, 0});
        coords.setCoordinate(5, new float[]{1, 0, 1});
        coords.setCoordinate(6, new float[]{1, 1, 0});
        coords.setCoordinate(7, new float[]{1, 1, 1});

        coords.setCoordinate(8, new float[]{0, 0, 0});
        coords.setCoordinate(9, new float[]{1, 0, 0});
        coords.setCoordinate(10, new float[]{0, 1, 0});
        coords.setCoordinate(11, new float[]{1, 1, 0});

        coords.setCoordinate(12, new float[]{0, 0, 1});
        coords.setCoordinate(13, new float[]{1, 0, 1});
        coords.setCoordinate(14, new float[]{0, 1, 1});
        coords.setCoordinate(15, new float[]{1, 1, 1});

        coords.setCoordinate(16, new float[]{0, 0, 0});
        coords.setCoordinate(17, new float[]{0, 1, 0});
        coords.setCoordinate(18, new float[]{0, 0, 1});
        coords.setCoordinate(19, new float[]{0, 1, 1});

        coords.setCoordinate(20, new float[]{1, 0, 0});
        coords.setCoordinate(21, new float[]{1, 1, 0});
        coords.setCoordinate(22, new float[]{1, 0, 1});
        coords.setCoordinate(23, new float[]{1, 1, 1});

        Shape3D shape = new Shape3D(coords, StandardAppearance.
                                    getLineAppearance());
        bg.addChild(shape);
        return bg;
    }

    /**
     * Creates the wire frame axis. The lines are spaced 1 / numSlices
     * apart.
     */
    public BranchGroup getWireFrameLimits() {
        BranchGroup bg = new BranchGroup();

        // Each of the three directions gets a (numSlices+1) by (numSlices+1) grid of lines. With
        // numSlices 5 and detail 25, that is 108 strips of 26 vertices, or 2808 vertices.
        int numLines = 3 * (numSlices + 1) * (numSlices + 1);
        int[] vertexCounts = new int[numLines];
        for (int k = 0; k < numLines; k++) {
            vertexCounts[k] = detail + 1;
        }

        LineStripArray lines =
                new LineStripArray(numLines * (detail + 1), GeometryArray.COORDINATES |
                                   GeometryArray.COLOR_3,
                                   vertexCounts);

        int offset = 0;
        float incr = 1f / numSlices;
        float l1, l0;
        // The 1.0001 bound lets the last slice through when float steps of incr add up to slightly
        // more than 1. Each loop must run exactly numSlices+1 times to fill the vertex count set
        // above.
        for (l0 = 0f; l0 <= 1.0001f; l0 += incr) {
            for (l1 = 0f; l1 <= 1.0001f; l1 += incr) {
                // Through each grid point, one line is drawn along y, one along z and one along x.
                // offset advances by the same detail+1 that makeLine writes.
                makeLine(new float[]{l0, 0, l1}, new float[]{l0, 1, l1},
                         detail, lines, offset);
                offset += detail + 1;
                makeLine(new float[]{l0, l1, 0}, new float[]{l0, l1, 1},
                         detail, lines, offset);
                offset += detail + 1;
                makeLine(new float[]{0, l0, l1}, new float[]{1, l0, l1},
                         detail, lines, offset);
                offset += detail + 1;
            }
        }

        Shape3D shape = new Shape3D(lines, StandardAppearance.getLineAppearance());
        bg.addChild(shape);
        return bg;
    }

    /**
     * Creates the axis. The axis lines are made up of detail + 1 vertices. Each
     * line goes from 0,0,0 to 0,0,1 0,1,0 0,1,1 1,0,0 1,0,1 1,1,0 1,1,1 and
     * permutations for each dimension.
     */
    public BranchGroup getStandardAxis() {
        BranchGroup bg = new BranchGroup();

        // A 2 by 2 grid in each of three directions gives the 12 edges of the sRGB cube, each
        // split into detail segments.
        int[] vertexCounts = new int[12];
        for (int k = 0; k < 12; k++) {
            vertexCounts[k] = detail + 1;
        }

        LineStripArray lines =
                new LineStripArray((detail + 1) * 12, GeometryArray.COORDINATES |
                                   GeometryArray.COLOR_3,
                                   vertexCounts);

        int offset = 0;
        for (int l0 = 0; l0 <= 1; l0++) {
            for (int l1 = 0; l1 <= 1; l1++) {
                makeLine(new float[]{l0, 0, l1}, new float[]{l0, 1, l1},
                         detail, lines, offset);
                offset += detail + 1;
                makeLine(new float[]{l0, l1, 0}, new float[]{l0, l1, 1},
                         detail, lines, offset);
                offset += detail + 1;
                makeLine(new float[]{0, l0, l1}, new float[]{1, l0, l1},
                         detail, lines, offset);
                offset += detail + 1;
            }
        }

        Shape3D shape = new Shape3D(lines, StandardAppearance.getLineAppearance());
        bg.addChild(shape);
        return bg;
    }

    /** Makes one line between two sRGB points, converted into this color space. */
    private void makeLine(float[] start, float[] finish, int verts,
                          LineStripArray lines, int offset) {
        // Each line has verts segments, so it writes verts+1 vertices starting at offset. For
        // example, from 0 to 1 with verts 25, each step is 0.04.
        float[] delta = new float[3];
        int inc = 0;
        for (int l1 = 0; l1 < 3; l1++) {
            delta[l1] = finish[l1] - start[l1];
            delta[l1] /= verts;
        }
        // A copy is used so the caller's start array is not advanced.
        float[] current = new float[]{start[0], start[1], start[2]};
        for (int k = 0; k <= verts; k++) {
            // The position is the sRGB point mapped into this space, while the vertex color is the
            // sRGB value itself. The line therefore shows the true sRGB color wherever it lands.
            lines.setCoordinate(offset, ColorSpaceConverter.convert(current, rgbSpace, this));
            lines.setColor(offset, current);
            for (int j = 0; j < 3; j++) {
                current[j] += delta[j];
            }
            offset++;
        }
    }
}
