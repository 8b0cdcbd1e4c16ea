package daltazo.interactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import daltazo.TestSupport;
import daltazo.constraints.generic.InteractionConstraint;
import daltazo.image2d.ImageCanvas2D;
import daltazo.interactions.generic.Interaction3D;
import daltazo.modules.ConstraintsManager;
import daltazo.modules.ImageModule;
import daltazo.modules.InteractionManager;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;
import daltazo.view3d.View3D;
import daltazo.visualizations.VisualizationsTest;

import java.awt.Container;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class InteractionsTest {

    /** The image gamut the named visualization draws for the cube image. */
    private static MovingObject drawn(View3D view, String visualization) {
        // Module 4 is cast to ImageModule, so this breaks if the view's module order changes.
        ImageModule module = (ImageModule) view.getModuleManager().getModules()[4];
        VisualizationsTest.select((Container) module.getParameterPanel(), visualization);
        view.update();
        return (MovingObject) view.getImageGamuts().get(0);
    }

    /** A drag of the object from its place by (0.05, 0.03, -0.04), as MouseMoveBehavior does it. */
    private static float[] drag(Interaction3D interaction, MovingObject mo, int picked) {
        PickableObject object = mo.getObjects()[picked];
        // The start position and colour are read before update3D moves the object, because
        // update2D needs both the old and the new values.
        float[] from = object.getPosition();
        byte[] fromColor = object.getColor();
        float[] to = {from[0] + 0.05f, from[1] + 0.03f, from[2] - 0.04f};
        interaction.update3D(picked, mo, object.getPosition(), to);
        // update2D runs after update3D, with the old and new position and colour in that order.
        interaction.update2D(picked, from, object.getPosition(), fromColor, object.getColor(), mo);
        return to;
    }

    private static float[] colour(MovingObject mo, int i) {
        // Colours are packed three floats per point, so point i is at 3i..3i+2.
        return Arrays.copyOfRange(mo.getColors(), 3 * i, 3 * i + 3);
    }

    @Test
    public void globalInteractionsMovePointsAndImageTogether() throws Exception {
        View3D view = VisualizationsTest.cubeImageInView(0xff);
        for (String name : InteractionManager.getGlobalNames()) {
            MovingObject mo = drawn(view, "Standard");
            float[] before = mo.getColors().clone();
            final Interaction3D interaction = InteractionManager.getGlobalInteraction(name);
            Container panel = (Container) interaction.getParameterPanel();
            if (name.equals("Tilt")) {
                // Its first two steps choose the tilt point and the rotation point.
                interaction.update3D(8, mo, mo.getObjects()[8].getPosition(), mo.getObjects()[8].getPosition());
                interaction.update3D(9, mo, mo.getObjects()[9].getPosition(), mo.getObjects()[9].getPosition());
                // Once both points are chosen, the third step should be selected. The button may
                // sit in a nested panel, hence the search.
                assertTrue(((JRadioButton) panel.getComponent(2)).isSelected() || findSelectedThird(panel));
            }
            // Point 10 is dragged for every interaction.
            drag(interaction, mo, 10);
            ImageCanvas2D canvas = mo.getImage2D().getImageCanvas2D();
            float[] xyz = mo.getColorSpace().toCIEXYZ(mo.getColors());
            boolean moved = false;
            for (int i = 0; i < mo.getObjects().length; i++) {
                // After the drag, every drawn point must sit at its own colour.
                assertArrayEquals(name + " point " + i, colour(mo, i), mo.getObjects()[i].getPosition(), 1e-4f);
                moved |= !Arrays.equals(colour(mo, i), Arrays.copyOfRange(before, 3 * i, 3 * i + 3));
            }
            // The image's XYZ colours must equal the moved colours converted through the gamut's
            // space.
            assertArrayEquals(name, xyz, canvas.getXYZ_Colors(), 1e-4f);
            // At least one colour must change, or the interaction did nothing.
            assertTrue(name, moved);
        }
        view.dispose();
    }

    @Test
    public void tiltTurnsThePointsRigidlyAndWaitsForItsPoints() throws Exception {
        View3D view = VisualizationsTest.cubeImageInView(0xff);
        MovingObject mo = drawn(view, "Standard");
        Interaction3D tilt = InteractionManager.getGlobalInteraction("Tilt");
        Container panel = (Container) tilt.getParameterPanel();
        float[] before = mo.getColors().clone();
        // The later steps, chosen before their points, do nothing.
        TestSupport.click(panel, "Select rotation point");
        drag(tilt, mo, 9);
        TestSupport.click(panel, "Select tilt point");
        tilt.update3D(8, mo, mo.getObjects()[8].getPosition(), mo.getObjects()[8].getPosition());
        TestSupport.click(panel, "Rotate");
        drag(tilt, mo, 10);
        // Equality is exact: none of the steps taken before their points may touch a colour.
        assertArrayEquals(before, mo.getColors(), 0f);

        TestSupport.click(panel, "Select rotation point");
        tilt.update3D(9, mo, mo.getObjects()[9].getPosition(), mo.getObjects()[9].getPosition());
        // Positions are multiplied per axis by the space's scale before measuring.
        float[] scale = mo.getColorSpace().getScale();
        // Point 8 is the tilt point chosen above.
        float[] pivot = mo.getObjects()[8].getPosition();
        float[][] from = new float[mo.getObjects().length][];
        for (int i = 0; i < from.length; i++)
            from[i] = mo.getObjects()[i].getPosition();
        drag(tilt, mo, 10);
        // A turn about an axis through the tilt point keeps every distance to it.
        for (int i = 0; i < from.length; i++)
            assertEquals("point " + i, scaledDistance(from[i], pivot, scale), scaledDistance(mo.getObjects()[i].getPosition(), pivot, scale), 1e-3);
        view.dispose();
    }

    /**
     * Each axis is scaled before the Euclidean distance. For example, scale (2, 1, 1) doubles
     * every x difference.
     */
    private static double scaledDistance(float[] a, float[] b, float[] scale) {
        return distance(new float[]{a[0] * scale[0], a[1] * scale[1], a[2] * scale[2]}, new float[]{b[0] * scale[0], b[1] * scale[1], b[2] * scale[2]});
    }

    /**
     * The count restarts in each nested container, so this is true when the third button of any
     * one container is selected.
     */
    private static boolean findSelectedThird(Container panel) {
        int seen = 0;
        for (java.awt.Component c : panel.getComponents()) {
            if (c instanceof AbstractButton && ++seen == 3)
                return ((AbstractButton) c).isSelected();
            if (c instanceof Container && findSelectedThird((Container) c))
                return true;
        }
        return false;
    }

    @Test
    public void localInteractionsMoveThePointAndItsColours() throws Exception {
        View3D view = VisualizationsTest.cubeImageInView(0xff);

        MovingObject mo = drawn(view, "Standard");
        float[] before = mo.getColors().clone();
        float[] to = drag(InteractionManager.getLocalInteraction("Standard"), mo, 10);
        assertArrayEquals(to, mo.getObjects()[10].getPosition(), 1e-6f);
        assertArrayEquals(to, colour(mo, 10), 1e-6f);
        // The first 30 floats are points 0 to 9, and they must stay exactly as they were.
        assertArrayEquals(Arrays.copyOf(before, 30), Arrays.copyOf(mo.getColors(), 30), 0f);

        // Segment Maxima: colours of the dragged hull point's segment move with it.
        mo = drawn(view, "Segment Maxima");
        before = mo.getColors().clone();
        drag(InteractionManager.getLocalInteraction("Segment"), mo, 0);
        assertTrue(!Arrays.equals(before, mo.getColors()));

        // Convex hull: the image's green corner is a hull corner with weight 1 and follows it.
        mo = drawn(view, "Convex hull");
        // If several points match colour 1, the last match wins.
        int corner = -1;
        for (int i = 0; i < mo.getObjects().length; i++)
            if (distance(mo.getObjects()[i].getPosition(), colour(mo, 1)) < 1e-3)
                corner = i;
        assertTrue(corner >= 0);
        to = drag(InteractionManager.getLocalInteraction("Tetrahedron interpolation"), mo, corner);
        // With weight 1 at that corner, colour 1 moves exactly to where the corner went.
        assertArrayEquals(to, colour(mo, 1), 1e-3f);
        view.dispose();
    }

    private static double distance(float[] a, float[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    @Test
    public void constraintsKeepThePointOnTheirPlaneOrLine() throws Exception {
        TestSupport.program();
        // start and end differ in every coordinate, so each constraint has something to hold back.
        float[] start = {0.7f, 0.6f, 0.4f}, end = {0.9f, 0.2f, 0.5f};
        for (String name : ConstraintsManager.getNames()) {
            InteractionConstraint constraint = ConstraintsManager.getConstraint(name);
            // Old messages are cleared so that the Object center check sees only its own.
            TestSupport.takeMessages();
            // No pickable objects are passed. Object center then leaves the end point free and
            // reports a message.
            float[] p = constraint.getRealEndPoint(start, end, new PickableObject[0]);
            // Hue is the angle around the axis through (0.5, y, 0.5), measured in the plane of
            // coordinates 0 and 2.
            double startHue = Math.atan2(start[0] - 0.5, start[2] - 0.5), hue = Math.atan2(p[0] - 0.5, p[2] - 0.5);
            if (name.equals("Free movement"))
                assertArrayEquals(end, p, 0f);
            if (name.startsWith("Constant hue"))
                assertEquals(name, startHue, hue, 1e-5);
            if (name.endsWith("lightness"))
                assertEquals(name, start[1], p[1], 1e-6f);
            if (name.equals("Color space center")) {
                // On the line through the centre and the start: the same direction from the centre.
                float k = (p[0] - 0.5f) / (start[0] - 0.5f);
                assertEquals(k * (start[1] - 0.5f), p[1] - 0.5f, 1e-5f);
                assertEquals(k * (start[2] - 0.5f), p[2] - 0.5f, 1e-5f);
            }
            if (name.equals("Object center")) {
                assertArrayEquals(end, p, 0f);
                assertEquals(Arrays.asList("Visualization does not support center constraints"), TestSupport.takeMessages());
            }
        }
    }
}
