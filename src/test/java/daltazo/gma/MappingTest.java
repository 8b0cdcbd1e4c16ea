package daltazo.gma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import daltazo.TestSupport;
import daltazo.image2d.Image2D;
import daltazo.image2d.ImageOpenDialog;
import daltazo.managers.ModuleManager;
import daltazo.modules.ColorSpaceManager;
import daltazo.modules.ImageModule;
import daltazo.modules.JM_GamutModule;
import daltazo.modules.MappingManager;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;
import daltazo.triangulation.Tetrahedron;
import daltazo.view3d.View3D;
import daltazo.visualizations.VisualizationsTest;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;

import org.junit.Test;

public class MappingTest {

    /** A view of a colourful image and of a smaller Lab gamut, both drawn by Convex hull. */
    private static View3D imageAndBox() throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // 64 pixels. For example x = 1, y = 2 gives red 36, green 72 and blue ((5 + 6) % 8) * 36 =
        // 108.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                image.setRGB(x, y, (x * 36) << 16 | (y * 36) << 8 | ((x * 5 + y * 3) % 8) * 36);
        File file = File.createTempFile("colours", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        Image2D image2D = new Image2D(TestSupport.program(), 200, ImageOpenDialog.read(file.getPath(), ColorSpaceManager.getColorSpace("sRGB"), false));
        View3D view = TestSupport.program().getSessionManager().new3D_View(image2D);
        // Assumes modules 3 and 4 of a new view are the MappingManager and the ImageModule; the
        // casts fail otherwise.
        ImageModule module = (ImageModule) view.getModuleManager().getModules()[4];
        VisualizationsTest.select((Container) module.getParameterPanel(), "Convex hull");

        File box = File.createTempFile("box", ".abl");
        box.deleteOnExit();
        PrintWriter out = new PrintWriter(box);
        // A double cone: black and white poles, and twelve colours of chroma 40 at L* 50.
        out.println("0 0 10\n0 0 90");
        // Lines are a, b, L. The poles are L* 10 and 90, and the twelve colours sit 30 degrees
        // apart.
        for (int i = 0; i < 12; i++)
            out.println(40 * Math.cos(i * Math.PI / 6) + " " + 40 * Math.sin(i * Math.PI / 6) + " 50");
        out.close();
        JM_GamutModule lab = (JM_GamutModule) ModuleManager.getModule("Lab data (abL text)");
        view.getModuleManager().add(lab);
        // Set before the click, so the chooser the button opens takes this file.
        TestSupport.choose(box, false);
        TestSupport.click((Container) lab.getParameterPanel(), "Load gamut");
        VisualizationsTest.select((Container) lab.getParameterPanel(), "Convex hull");
        // Both modules now use Convex hull, so image gamut 0 is the image's and device gamut 0 is
        // the box's.
        view.update();
        return view;
    }

    private static boolean inside(Tetrahedron[] gamut, float[] colours, int i) {
        Tetrahedron cone = gamut[0].findSegmentTetrahedron(null, colours[3 * i], colours[3 * i + 1], colours[3 * i + 2]);
        // A distance below 2e-3 counts as inside, so that colours mapped onto the hull's surface
        // pass despite rounding.
        return cone.plane[3].distanceTo(colours[3 * i], colours[3 * i + 1], colours[3 * i + 2]) < 2e-3f;
    }

    /** Runs the algorithm of that name from the Mapping tab. */
    private static void execute(View3D view, final String name) {
        MappingManager mapping = (MappingManager) view.getModuleManager().getModules()[3];
        final Container panel = (Container) mapping.getParameterPanel();
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                // The algorithm combo box is recognised by its item count; any other combo box of
                // that length is set as well.
                for (JComboBox combo : TestSupport.findAll(panel, JComboBox.class))
                    if (combo.getItemCount() == MappingManager.getNames().length)
                        combo.setSelectedItem(name);
            }
        });
        TestSupport.takeMessages();
        TestSupport.click(panel, "Execute");
    }

    @Test
    public void everyAlgorithmMapsTheImageByItsRule() throws Exception {
        TestSupport.program();
        List<String> failures = new ArrayList<String>();
        for (final String name : MappingManager.getNames()) {
            // Each algorithm gets a new view, since mapping changes the image's colours.
            View3D view = imageAndBox();
            MovingObject image = (MovingObject) view.getImageGamuts().get(0);
            Tetrahedron[] gamut = (Tetrahedron[]) view.getDeviceGamuts().get(0);
            float[] before = image.getColors().clone();
            execute(view, name);
            float[] after = image.getColors();
            int wrong = 0, outsideBefore = 0;
            for (int i = 0; i < after.length / 3; i++) {
                float[] lab0 = image.getColorSpace().toPresentation(Arrays.copyOfRange(before, 3 * i, 3 * i + 3));
                float[] lab = image.getColorSpace().toPresentation(Arrays.copyOfRange(after, 3 * i, 3 * i + 3));
                boolean wasInside = inside(gamut, before, i), isInside = inside(gamut, after, i);
                // The cross product of (a0, b0) and (a, b) is 0 for the same hue. For example (30,
                // 40) and (15, 20) give 30*20 - 40*15 = 0. The tolerance grows with the original
                // chroma.
                boolean sameHue = Math.abs(lab0[1] * lab[2] - lab0[2] * lab[1]) < 1e-2f * (1 + Math.abs(lab0[1]) + Math.abs(lab0[2]));
                // Lightness mappings must land in the box's L* range 10 to 90, give or take 0.1,
                // with a and b untouched. Constant hue and lightness must end inside for L*
                // between 10 and 90; other colours keep their L* and go to the grey axis.
                boolean rule;
                if (name.endsWith("lightness mapping"))
                    rule = lab[0] >= 9.9f && lab[0] <= 90.1f && lab[1] == lab0[1] && lab[2] == lab0[2];
                else if (name.equals("Constant hue and lightness"))
                    rule = lab0[0] > 10 && lab0[0] < 90 ? isInside : Math.abs(lab[0] - lab0[0]) < 1e-3f && Math.abs(lab[1]) + Math.abs(lab[2]) < 1e-3f;
                else if (name.equals("Cusp2Cusp"))
                    // Chroma shrinks by the ratio of the two gamuts' cusps, hue stays.
                    rule = sameHue && Math.hypot(lab[1], lab[2]) < Math.hypot(lab0[1], lab0[2]) + 1e-2;
                else
                    rule = isInside;
                // Clipping leaves the colours inside where they are.
                if (wasInside && (name.startsWith("Clip") || name.startsWith("Constant hue") || name.equals("Cusp")))
                    rule &= Arrays.equals(lab0, lab);
                outsideBefore += wasInside ? 0 : 1;
                wrong += rule ? 0 : 1;
            }
            // The hull's points take the colours of their mapped places.
            int stale = 0;
            for (PickableObject point : image.getObjects())
                stale += Arrays.equals(image.getColorSpace().toSRGB(point.getPosition()), point.getColor()) ? 0 : 1;
            List<String> messages = TestSupport.takeMessages();
            // Fewer than 20 of the 64 colours outside the box would leave the mapping barely
            // tested, so that fails too.
            if (outsideBefore < 20 || wrong > 0 || stale > 0 || !messages.isEmpty())
                failures.add(name + ": " + wrong + " wrong, " + stale + " stale " + messages);
            // The image shows the mapped colours.
            float[] xyz = image.getColorSpace().toCIEXYZ(after);
            assertArrayEquals(xyz, image.getImage2D().getImageCanvas2D().getXYZ_Colors(), 1e-4f);
            // dispose sends no WINDOW_CLOSING, so View3D.close does not run here; StartTest closes
            // such leftover windows itself.
            view.dispose();
        }
        assertEquals(new ArrayList<String>(), failures);
    }

    @Test
    public void anImageWithoutPointsOrGeometryIsMappedToo() throws Exception {
        TestSupport.program();
        List<String> failures = new ArrayList<String>();
        for (String name : MappingManager.getNames()) {
            View3D view = imageAndBox();
            MovingObject image = (MovingObject) view.getImageGamuts().get(0);
            // Without points or geometry, the mapping must still change the colours and show no
            // message.
            image.setObjects(null);
            image.setGeometryArrays(null);
            float[] before = image.getColors().clone();
            try {
                execute(view, name);
                if (Arrays.equals(before, image.getColors()) || !TestSupport.takeMessages().isEmpty())
                    failures.add(name + ": the image was not mapped");
            } catch (RuntimeException e) {
                // onEventThread wraps what the click threw, so the cause names the real exception.
                failures.add(name + ": " + e.getCause());
            }
            view.dispose();
        }
        assertEquals(new ArrayList<String>(), failures);
    }

    @Test
    public void linearLightnessKeepsAnImageOfOneLightnessInRange() {
        // Source 0.4..0.4 onto 0.1..0.9: no range to rescale, so the lightness stays.
        float[] colour = {0.6f, 0.4f, 0.5f};
        LinearLightnessAlgorithm.map(colour, 0.4f, 0.4f, 0.9f, 0.1f);
        assertArrayEquals(new float[]{0.6f, 0.4f, 0.5f}, colour, 0f);
    }

    @Test
    public void executeWithoutGamutsSaysWhatIsMissing() throws Exception {
        View3D view = TestSupport.program().getSessionManager().new3D_View();
        MappingManager mapping = (MappingManager) view.getModuleManager().getModules()[3];
        TestSupport.takeMessages();
        TestSupport.click((Container) mapping.getParameterPanel(), "Execute");
        // The only message is about the source gamut.
        assertEquals(Arrays.asList("No source gamut selected"), TestSupport.takeMessages());
        view.dispose();
    }
}
