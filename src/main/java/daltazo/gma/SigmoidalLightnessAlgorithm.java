/*
 * Remaps the lightness component (the middle value of each colour triple) of a source image and of
 * its linked points and geometry through a sigmoid built as the running sum of a Gaussian.
 * initializeLut fills a lookup table with that curve, scaled to the destination gamut's lightness
 * bounds; 257 entries are used wherever it is called here. sigmoidalLightness rescales one source
 * lightness into the table's 0..100 domain and interpolates a value from it, and the static map
 * applies that to every triple of a flat array. The instance map gathers both ranges, builds the
 * table and writes the mapped values back into objects, geometry arrays and the image canvas. The
 * Swing panel from getParameterPanel lets slider values for the Gaussian's centre and width
 * replace the table defaults, and it previews the curve.
 */
package daltazo.gma;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.gma.generic.GamutMappingAlgorithm;
import daltazo.image2d.ImageCanvas2D;
import daltazo.managers.SystemManager;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;
import daltazo.triangulation.Tetrahedron;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sigmoidal lightness mapping.
 */
public class SigmoidalLightnessAlgorithm extends GamutMappingAlgorithm {
    /**
     * Both sliders run from 1 to 99, and their values are read directly as xo and sigma when the
     * default checkbox is cleared.
     */
    private JSlider xoSlider, sigmaSlider;

    private JTextField xoField, sigmaField;

    /**
     * This stays null until getParameterPanel runs, so until the panel is built initializeLut
     * always uses the interpolated table values.
     */
    private JCheckBox useDefault;

    private JPanel parameterPanel;

    private JPanel sigPanel;

    /**
     * Rows of {xo, sigma} are chosen by the destination minimum lightness m (0..100) in steps of
     * 5. Values of m from 5 to 10 interpolate rows 0 and 1, and below 5 row 0 is used alone.
     * Values from 15 to 20 interpolate rows 2 and 3, and 20 or more uses row 3 alone.
     */
    private static final float[][] table = { { 53.70f, 43.00f },
            { 56.80f, 40.00f }, { 58.20f, 35.00f }, { 60.60f, 34.50f } };

    public String getName() {
        return "Sigmoidal lightness mapping";
    }

    public int getPriority() {
        return 1400;
    }

    /**
     * Only index 1 of each triple is rewritten; the other two channels pass through, and any
     * values past the last whole triple are ignored.
     */
    public static final void map(float[] source, float maxlab, float minlab,
            float[] lut) {
        int pixelCnt = source.length / 3;

        for (int i = 0; i < pixelCnt; i++)
            source[i * 3 + 1] = sigmoidalLightness(source[i * 3 + 1], maxlab,
                    minlab, lut);
    }

    public final void initializeLut(float[] lut, float maxlab, float minlab) {
        // Both bounds arrive in 0..1 and are scaled to 0..100, the units of the table and of the
        // finished lut.
        maxlab = maxlab * 100;
        minlab = minlab * 100;

        // Worked example: minlab 0.12 becomes 12, so idx = floor(2.4) - 1 = 1 and off = (12 - 5 -
        // 5) / 5 = 0.4. That gives xo = 0.6*56.8 + 0.4*58.2 = 57.36 and sigma = 0.6*40 + 0.4*35 =
        // 38.
        int idx = (int) Math.floor(minlab / 5.0f) - 1;
        float off = (minlab - idx * 5 - 5) / 5.0f;
        // handle special cases:
        if (idx > 2) {
            // Setting idx to 2 with off 1 selects row 3 exactly while keeping idx + 1 inside the
            // four rows.
            idx = 2;
            off = 1;

        } else if (idx < 0) {
            // Below 5 the first row is used unchanged.
            idx = 0;
            off = 0;
        }

        // use interpolation
        float xo = (1 - off) * table[idx][0] + off * table[idx + 1][0];
        float sigma = (1 - off) * table[idx][1] + off * table[idx + 1][1];

        // Slider values replace the table values only once the panel exists and 'Use default' is
        // unchecked.
        if (useDefault != null && !useDefault.isSelected()) {
            xo = xoSlider.getValue();
            sigma = sigmaSlider.getValue();
        }
        // generate lut
        float max = lut.length - 1;
        // Each entry adds the Gaussian density at position 100*i/max. The lut therefore becomes a
        // sampled cumulative curve that rises most steeply near xo; with max 256 the sample points
        // are 100/256 apart.
        for (int i = 0; i <= max; i++) {
            float g = 1.0f / ((float) Math.sqrt(2.0 * Math.PI) * sigma)
                    * (float) Math.exp(-Math.pow(100.0 * i / max - xo, 2)
                            / (2.0 * sigma * sigma));
            if (i == 0) {
                lut[0] = g;
            } else {
                lut[i] = lut[i - 1] + g;
            }
        }
        // normalize to maxlab, minlab
        for (int i = 1; i <= max; i++) {
            // lut[0] still holds the raw first sum here, so it may be overwritten only after this
            // loop. The result maps lut[0] to minlab and lut[max] to maxlab, with the same S shape
            // in between.
            lut[i] = (lut[i] - lut[0]) / (lut[(int) max] - lut[0])
                    * (maxlab - minlab) + minlab;
        }
        lut[0] = minlab;
    }

    // source lightness x is ranged in [0,1], maxlab and minlab in [0,100]
    static final float sigmoidalLightness(float x, float maxlab, float minlab,
            float[] lut) {
        int max = lut.length - 1;
        // transform x to lightness range
        float tx = 100.0f - ((maxlab - x * 100) * 100 / (maxlab - minlab));
        // tx maps the given range onto 0..100: x*100 equal to maxlab gives 100, and x*100 equal to
        // minlab gives 0.
        float gm = 0f;
        float o = 0f, off = 0f;
        if (tx < 100) {
            // Example with max 256: tx 50 gives 128.0, so o = 128, off = 0 and the result is
            // lut[128]. tx 50.2 gives 128.512, so o = 128 and off is about 0.51.
            o = (float) Math.floor(tx * max / 100);

            // Below the range, o is pinned to 0 while off keeps the negative fraction, so the
            // first segment is extrapolated downward.
            if (o < 0) {
                o = 0;
            }
            off = tx * max / 100 - o;

            // interpolation
            gm = (1 - off) * lut[(int) o]
                    + off * lut[(int) o + 1];
        } else {
            // A tx of 100 or more takes the last entry directly, which also keeps o + 1 from
            // reaching past the end of lut.
            gm = lut[max];
        }
        // normalize values in range [0,1]
        gm /= 100.0f;
        return gm;
    }

    /**
     * The controls are built once and the same panel is returned afterwards; each slider or
     * checkbox change refreshes its text field and repaints the preview.
     */
    public Component getParameterPanel() {
        if (parameterPanel == null) {
            parameterPanel = new JPanel(new BorderLayout());
            xoField = new JTextField();
            xoField.setEditable(false);
            // xo starts at 50 and sigma at 40; these values apply only when 'Use default' is
            // cleared.
            xoSlider = new JSlider(JSlider.HORIZONTAL, 1, 99, 50);
            xoSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    xoField.setText("" + xoSlider.getValue());
                    if (sigPanel != null) {
                        sigPanel.repaint();
                    }

                }
            });

            sigmaField = new JTextField();
            sigmaField.setEditable(false);
            sigmaSlider = new JSlider(JSlider.HORIZONTAL, 1, 99, 40);
            sigmaSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    sigmaField.setText("" + sigmaSlider.getValue());
                    if (sigPanel != null) {
                        sigPanel.repaint();
                    }
                }
            });
            // Seeds the read-only fields, because the change listeners fire only on later slider
            // movement.
            xoField.setText("" + xoSlider.getValue());
            sigmaField.setText("" + sigmaSlider.getValue());

            useDefault = new JCheckBox();
            useDefault.setSelected(true);
            useDefault.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (sigPanel != null) {
                        sigPanel.repaint();
                    }
                }
            });

            JPanel xoPanel = new JPanel(new GridLayout(0, 1));

            JPanel panels = new JPanel(new GridLayout(0, 2));
            panels.add(new JLabel("xo"));
            panels.add(xoField);
            xoPanel.add(panels);
            xoPanel.add(xoSlider);

            panels = new JPanel(new GridLayout(0, 2));
            panels.add(new JLabel("sigma"));
            panels.add(sigmaField);
            xoPanel.add(panels);
            xoPanel.add(sigmaSlider);

            panels = new JPanel(new GridLayout(0, 2));
            panels.add(new JLabel("Use default"));
            panels.add(useDefault);
            xoPanel.add(panels);

            sigPanel = new JPanel() {
                private static final float size = 200.0f;

                public void paint(Graphics g) {
                    super.paint(g);
                    float[] lut = new float[257];
                    // The preview builds a lut for a 0..1 destination, which uses table row 0
                    // unless overridden. It then plots 100 segments for x from 0 to 1 across the
                    // 200-pixel square, with y flipped so that higher output is drawn higher.
                    initializeLut(lut, 1.0F, 0.0F);
                    g.setColor(Color.BLUE);

                    for (int i = 0; i < 100; i++) {
                        g.drawLine((int) (size * (i) / 100), (int) (size - size
                                * (sigmoidalLightness(i / 100.0f, 100, 0, lut))),
                                (int) (size * (i + 1) / 100),
                                (int) (size - size
                                        * (sigmoidalLightness(
                                                (i + 1) / 100.0f, 100, 0, lut))));
                    }

                }

                public Dimension getPreferredSize() {
                    return new Dimension(201, 201);
                }
            };
            JPanel xoP = new JPanel(new BorderLayout());
            xoP.add(xoPanel, BorderLayout.NORTH);
            JPanel sP = new JPanel(new BorderLayout());
            sP.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            sP.add(sigPanel, BorderLayout.CENTER);
            JPanel sigRowPanel = new JPanel(new BorderLayout());
            sigRowPanel.add(sP, BorderLayout.WEST);
            sigRowPanel.add(new JPanel(), BorderLayout.CENTER);
            xoP.add(sigRowPanel, BorderLayout.SOUTH);
            parameterPanel.add(xoP, BorderLayout.NORTH);
            parameterPanel.add(new JPanel(), BorderLayout.CENTER);
        }
        return parameterPanel;
    }

    /**
     * Everything depends on an attached image; without one an error is shown and nothing is
     * changed.
     */
    public void map(MovingObject movingObject, Tetrahedron[] destinationGamut, Tetrahedron[] sourceGamut) {
        boolean hasImage = movingObject.getImage2D() != null, hasObjects = movingObject.getObjects() != null;

        if (!hasImage) {
            SystemManager.displayError("Error",
                    "Algorithm requires a source image");
            return;
        }
        ColorSpace3D cs = movingObject.getColorSpace();

        // now check what to be done
        PickableObject[] objects = movingObject.getObjects();
        GeometryArray[] geometryArrays = movingObject.getGeometryArrays();

        float[] colors = movingObject.getColors();
        // The source bounds are taken from the image colours before those colours are mapped at
        // the end of this method, so every target is scaled against the same range.
        float maxL = LinearLightnessAlgorithm.findMax(colors);
        float minL = LinearLightnessAlgorithm.findMin(colors);

        float maxlab = LinearLightnessAlgorithm.findMax(destinationGamut);
        float minlab = LinearLightnessAlgorithm.findMin(destinationGamut);
        // precompute sigmoidal function
        // lut has 257 entries
        float[] lut = new float[257];
        // 257 entries give sigmoidalLightness 256 intervals to interpolate across.
        initializeLut(lut, maxlab, minlab);

        // Scaled to 0..100 because sigmoidalLightness compares them against x*100.
        maxL *= 100;
        minL *= 100;

        // Points without geometry arrays are copied into the shared temporaryStorage buffer, so
        // the whole set is mapped and converted to sRGB in one call and then written back.
        if (hasObjects && (geometryArrays == null || geometryArrays.length == 0)) {
            if (temporaryStorage == null
                    || temporaryStorage.length != objects.length * 3) {
                // The buffer is reallocated only when its length differs, so repeated runs with
                // the same object count reuse it.
                temporaryStorage = new float[objects.length * 3];
            }

            for (int i = 0; i < objects.length; i++) {
                float[] pos = objects[i].getPositionReference();

                temporaryStorage[3 * i] = pos[0];
                temporaryStorage[3 * i + 1] = pos[1];
                temporaryStorage[3 * i + 2] = pos[2];
            }

            map(temporaryStorage, maxL, minL, lut);

            byte[] cols = cs.toSRGB(temporaryStorage);

            for (int i = 0; i < objects.length; i++) {
                byte[] rgb = objects[i].getColorReference();
                rgb[0] = cols[3 * i];
                rgb[1] = cols[3 * i + 1];
                rgb[2] = cols[3 * i + 2];
                float[] pos = objects[i].getPositionReference();
                pos[0] = temporaryStorage[3 * i];
                pos[1] = temporaryStorage[3 * i + 1];
                pos[2] = temporaryStorage[3 * i + 2];
                // Position and colour were changed through their reference arrays, so each object
                // is told to refresh.
                objects[i].updatePosition();
                objects[i].updateColor();
            }
        } else if (geometryArrays != null) {
            // Points here are mapped in place through their position references, and their
            // colours follow.
            if (hasObjects) {
                for (int i = 0; i < objects.length; i++) {
                    map(objects[i].getPositionReference(), maxL, minL, lut);
                    System.arraycopy(cs.toSRGB(objects[i].getPositionReference()), 0, objects[i].getColorReference(), 0, 3);
                }
            }
            // Each geometry array's vertices are read into a buffer of 3*count floats (reusing
            // temporaryStorage when the size matches), mapped, and written back along with freshly
            // converted sRGB colours.
            for (int i = 0; i < geometryArrays.length; i++) {
                int ct = geometryArrays[i].getVertexCount();
                float[] data;
                if (temporaryStorage == null || temporaryStorage.length != ct
                        * 3) {
                    data = temporaryStorage = new float[ct * 3];
                } else {
                    data = temporaryStorage;
                }
                geometryArrays[i].getCoordinates(0, data);
                map(data, maxL, minL, lut);
                geometryArrays[i].setCoordinates(0, data);
                geometryArrays[i].setColors(0, cs.toSRGB(data));
            }
        }

        if (hasImage) {
            ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();

            boolean[] dirty = imageCanvas2D.getDirtyColors();
            // mark all colors dirty, we recompute the image
            Arrays.fill(dirty, true);

            // Maps the image colours in place, then converts every entry to CIE XYZ for the canvas
            // before asking it to redraw.
            map(colors, maxL, minL, lut);
            cs.toCIEXYZ(colors, imageCanvas2D.getXYZ_Colors(), dirty);
            imageCanvas2D.imageUpdate();
        }
    }
}
