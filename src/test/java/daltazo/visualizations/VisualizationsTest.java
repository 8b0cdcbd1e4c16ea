package daltazo.visualizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import daltazo.TestSupport;
import daltazo.image2d.Image2D;
import daltazo.image2d.ImageOpenDialog;
import daltazo.managers.VisualizationManager;
import daltazo.modules.ColorSpaceManager;
import daltazo.modules.ImageModule;
import daltazo.pickable.MovingObject;
import daltazo.triangulation.Tetrahedron;
import daltazo.view3d.View3D;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.swing.JComboBox;

import org.junit.Test;

public class VisualizationsTest {

    /** An image of the corners of the sRGB box up to green, and eight colours inside it. */
    public static View3D cubeImageInView(int green) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        int[] inner = {0x404040, 0x502050, 0xc020c0, 0x604020, 0x206040, 0x402060, 0xa03060, 0x60108f};
        for (int i = 0; i < 8; i++) {
            image.setRGB(i % 4, i / 4, ((i & 1) * 0xff) << 16 | ((i >> 1 & 1) * green) << 8 | (i >> 2 & 1) * 0xff);
            image.setRGB(i % 4, 2 + i / 4, inner[i]);
        }
        View3D view = imageInView(image);
        select((Container) view.getColorSpaceManager().getParameterPanel(), "sRGB");
        return view;
    }

    public static View3D imageInView(BufferedImage image) throws Exception {
        File file = File.createTempFile("cube", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        Image2D image2D = new Image2D(TestSupport.program(), 100, ImageOpenDialog.read(file.getPath(), ColorSpaceManager.getColorSpace("sRGB"), false));
        return TestSupport.program().getSessionManager().new3D_View(image2D);
    }

    /** Chooses the item in the first combo box of the panel, as a click does. */
    public static void select(final Container panel, final String item) {
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                TestSupport.find(panel, JComboBox.class).setSelectedItem(item);
            }
        });
    }

    /**
     * Counts Shape3D nodes below a node; children of a Shape3D are not searched.
     */
    private static int shapes(Node node) {
        if (node instanceof Shape3D)
            return 1;
        int count = 0;
        if (node instanceof Group) {
            Enumeration children = ((Group) node).getAllChildren();
            while (children.hasMoreElements())
                count += shapes((Node) children.nextElement());
        }
        return count;
    }

    @Test
    public void everyVisualizationDrawsAnImageAsImageModuleAsksIt() throws Exception {
        View3D view = cubeImageInView(0xff);
        // The image module follows the four default modules, at index 4.
        ImageModule module = (ImageModule) view.getModuleManager().getModules()[4];
        for (String name : VisualizationManager.getNames()) {
            select((Container) module.getParameterPanel(), name);
            // Cleared so that the counts below come from this visualization alone.
            view.getImageGamuts().clear();
            view.getDeviceGamuts().clear();
            BranchGroup[] groups = module.getSceneBranch();
            int drawn = 0;
            // The branch array or an entry in it may be null.
            for (int i = 0; groups != null && i < groups.length; i++)
                drawn += groups[i] == null ? 0 : shapes(groups[i]);
            assertTrue(name, name.equals("None") ? drawn == 0 : drawn > 0);
            // Only these four visualizations register one image gamut.
            boolean pickable = name.equals("Standard") || name.equals("Quantized") || name.equals("Segment Maxima") || name.equals("Convex hull");
            assertEquals(name, pickable ? 1 : 0, view.getImageGamuts().size());
            if (name.equals("Standard"))
                assertEquals(16, ((MovingObject) view.getImageGamuts().get(0)).getObjects().length);
        }
        view.dispose();
    }

    @Test
    public void convexHullOfManyColoursIsBuiltWithoutAnError() throws Exception {
        // 10000 colours, whose hull in Lab has many cones so thin that their corners lie on their planes.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 100; y++)
                image.setRGB(x, y, x * 255 / 99 << 16 | y * 255 / 99 << 8 | x * y % 256);
        View3D view = imageInView(image);
        ImageModule module = (ImageModule) view.getModuleManager().getModules()[4];
        select((Container) module.getParameterPanel(), "Convex hull");
        TestSupport.takeMessages();
        view.update();
        // Any message would mean an error was reported while building.
        assertEquals(new java.util.ArrayList<String>(), TestSupport.takeMessages());
        view.dispose();
    }

    @Test
    public void convexHullOfTheCubeHasItsVolumeAndVoxels() throws Exception {
        View3D view = cubeImageInView(0xff);
        ImageModule module = (ImageModule) view.getModuleManager().getModules()[4];
        select((Container) module.getParameterPanel(), "Convex hull");
        view.update();
        Tetrahedron[] gamut = ((MovingObject) view.getImageGamuts().get(0)).getTetrahedrons();
        // One cone per hull triangle: six faces of two.
        assertEquals(12, gamut.length);
        float volume = 0;
        for (Tetrahedron t : gamut)
            volume += ConvexHullVisualization3D.volume(t, new float[]{1, 1, 1}, new float[4][4]);
        assertEquals(1f, volume, 1e-3f);
        // 4 cells per axis give 64, all inside the cube; a null gamut gives none.
        assertEquals(64, ConvexHullVisualization3D.getVoxel(4, gamut).cardinality());
        // Every colour of the image was placed in a cone of the gamut.
        int placed = 0;
        for (Tetrahedron t : gamut)
            placed += t.getColorIndices().length;
        assertEquals(16, placed);
        assertEquals(0, ConvexHullVisualization3D.getVoxel(4, null).cardinality());
        view.dispose();

        // Of the lower half of the cube, only the cells whose centre lies inside count.
        view = cubeImageInView(0x7f);
        module = (ImageModule) view.getModuleManager().getModules()[4];
        select((Container) module.getParameterPanel(), "Convex hull");
        view.update();
        // 0x7f / 255 is about 0.498, so of the four green layers centred at 0.125, 0.375, 0.625
        // and 0.875 only the first two lie inside: 32 cells.
        assertEquals(32, ConvexHullVisualization3D.getVoxel(4, ((MovingObject) view.getImageGamuts().get(0)).getTetrahedrons()).cardinality());
        view.dispose();
    }
}
