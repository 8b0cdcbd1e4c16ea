/*
 * Draws every color as a point: coordinates come from colors[1], and colors come from srgbColors
 * as triples. The points are wrapped in a MovingObject. If pixelCounts is null, the object is
 * returned plain in slot 1 of a two-element array. Otherwise it is registered in the image gamuts
 * and gets one BasicObject3D per color, and it is returned alone in slot 0. The parameter panel
 * must be built through getParameterPanel before createSceneObject runs, because createSceneObject
 * ends by writing the point count into the panel's label.
 */
package daltazo.visualizations;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ImageModule;
import daltazo.pickable.BasicObject3D;
import daltazo.pickable.MovingObject;
import daltazo.view3d.View3D;
import daltazo.visualizations.appearance.StandardAppearance;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.vecmath.Color3b;
import javax.vecmath.Point3f;

public class StandardVisualization3D extends Visualization3D {

    //Fields
    private float pointSize;
    private JPanel parameterPanel = null;
    /**
     * This holds the point count from the last createSceneObject call, shown as the object count.
     */
    private int nObjects;

    //Parameter panel components
    private JLabel edtObjectCount;
    /**
     * This is the appearance of the most recent scene object, kept so that a point-size change
     * applies immediately.
     */
    private Appearance app;
    private JComboBox cmbPointSize;

    /**
     * These capability bits are set on the geometry so it can be changed after it goes
     * live.
     */
    public static void setCapability(GeometryArray geo) {
        geo.setCapability(GeometryArray.ALLOW_COUNT_READ);
        geo.setCapability(GeometryArray.ALLOW_FORMAT_READ);
        geo.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
        geo.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
        geo.setCapability(GeometryArray.ALLOW_COLOR_READ);
        geo.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
    }

    @Override
    public BitSet getVoxel(int arraySize) {
        return new BitSet(arraySize * arraySize * arraySize);
    }

    @Override
    public BranchGroup[] createSceneObject(int numColors, float[][] colors, int[] pixelCounts, byte[] srgbColors,
                                           int[][] colorToPixelIndex, ColorSpace3D[] colorSpaces,
                                           ImageModule imageModule, View3D view3D) {

        // The array holds exactly numColors points, read from colors[1] in groups of three
        // floats.
        PointArray pointArray = new PointArray(numColors, PointArray.COORDINATES | PointArray.COLOR_3);
        nObjects = numColors;

        MovingObject m1;

        m1 = new MovingObject();

        // Only the pixelCounts branch registers the object with the view's image gamuts.
        if (pixelCounts != null) {
            view3D.getImageGamuts().add(m1);
        }

        Point3f[] a = new Point3f[numColors];
        Color3b[] c = new Color3b[numColors];
        for (int i = 0; i < numColors; i++) {
            a[i] = new Point3f(colors[1][3 * i], colors[1][3 * i + 1], colors[1][3 * i + 2]);
            c[i] = new Color3b(srgbColors[3 * i], srgbColors[3 * i + 1], srgbColors[3 * i + 2]);
        }
        pointArray.setCoordinates(0, a);
        pointArray.setColors(0, c);

        app = StandardAppearance.getChangeablePointAppearance(pointSize);
        m1.setAppearance(app);
        m1.setGeometry(pointArray);

        BranchGroup[] result;

        if (pixelCounts == null) {
            result = new BranchGroup[2];
            result[1] = new BranchGroup();
            result[1].addChild(m1);
        } else {
            // Each color gets its own object with index i. All of them share the single
            // pointArray.
            BasicObject3D[] object = new BasicObject3D[nObjects];
            for (int i = 0; i < nObjects; i++) {
                object[i] = new BasicObject3D(1, new float[]{colors[1][i * 3], colors[1][i * 3 + 1],
                        colors[1][i * 3 + 2]}, new byte[]{srgbColors[i * 3], srgbColors[i * 3 + 1], srgbColors[i * 3 + 2]},
                        i, pointArray);
                object[i].addColor(i);
            }

            // Coordinates and colors must be readable and writable after the array goes live; this
            // is set only in the pickable branch.
            StandardVisualization3D.setCapability(pointArray);
            m1.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
            m1.setStart(0);
            m1.setGeometryArrays(new GeometryArray[]{pointArray});
            m1.setObjects(object);
            m1.setColors(colors[1]);
            m1.setImage2D(imageModule.getImage2D());
            m1.setColorSpace(colorSpaces[1]);
            // This branch returns a single-element array at slot 0, while the plain branch returns
            // slot 1 with slot 0 null.
            result = new BranchGroup[1];
            result[0] = new BranchGroup();
            result[0].addChild(m1);
        }

        updateParameterPanel();

        return result;
    }

    @Override
    public String getName() {
        return "Standard";
    }

    @Override
    public int getPriority() {
        return 2;
    }

    private void createParameterPanel() {
        parameterPanel = new JPanel(new BorderLayout());
        parameterPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "Standard"));

        JPanel tempPanel = new JPanel(new GridLayout(0, 2));

        edtObjectCount = new JLabel();
        edtObjectCount.setHorizontalAlignment(SwingConstants.RIGHT);
        edtObjectCount.setBorder(BorderFactory.createEtchedBorder());
        edtObjectCount.setText(Integer.toString(nObjects));

        // Index 7 of this list is "10", which matches the pointSize of 10 set just before.
        cmbPointSize = new JComboBox(new String[]{"1", "2", "3", "4", "5", "6", "8", "10", "12", "15", "20"});
        pointSize = 10f;
        cmbPointSize.setSelectedIndex(7);
        cmbPointSize.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Every entry parses as an integer. The listener also fires for deselection, so it
                // can run twice per change; that is harmless because it reads the current
                // selection. In PointAttributes, true turns on antialiasing.
                pointSize = Integer.parseInt(cmbPointSize.getSelectedItem().toString());
                if (app != null)
                    app.setPointAttributes(new PointAttributes(pointSize, true));
            }
        });

        tempPanel.add(new JLabel("Object count: "));
        tempPanel.add(edtObjectCount);
        tempPanel.add(new JLabel("Point size: "));
        tempPanel.add(cmbPointSize);

        parameterPanel.add(tempPanel, BorderLayout.NORTH);

        parameterPanel.add(new JPanel(), BorderLayout.CENTER);
    }

    public void updateParameterPanel() {
        // The label exists only after createParameterPanel has run.
        edtObjectCount.setText(Integer.toString(nObjects));
    }

    @Override
    public Component getParameterPanel() {
        if (parameterPanel == null)
            createParameterPanel();
        return parameterPanel;
    }

    @Override
    public boolean checkParams() {
        return true;
    }

    @Override
    public void clearMemory() {

    }

    @Override
    public void deInitialize() {
        // The next getParameterPanel call rebuilds the panel, which resets pointSize to 10 and the
        // combo box to index 7.
        app = null;
        cmbPointSize = null;
        edtObjectCount = null;
        parameterPanel = null;
    }
}
