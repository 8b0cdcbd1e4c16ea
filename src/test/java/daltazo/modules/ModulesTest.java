package daltazo.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import daltazo.TestSupport;
import daltazo.colorspaces.generic.PolynomialColorSpace3D;
import daltazo.managers.ModuleManager;
import daltazo.modules.generic.Module;
import daltazo.modules.regression.RegressionFrame;
import daltazo.pickable.MovingObject;
import daltazo.view3d.View3D;
import daltazo.visualizations.VisualizationsTest;

import java.awt.Container;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

import org.junit.Test;

public class ModulesTest {

    private static Module add(View3D view, String name) {
        Module module = ModuleManager.getModule(name);
        view.getModuleManager().add(module);
        return module;
    }

    /** Clicks the button after the file chooser is told to choose the file. */
    private static void load(Module module, String button, File file) {
        // The choice is queued before the click because the click opens the chooser.
        TestSupport.choose(file, false);
        TestSupport.click((Container) module.getParameterPanel(), button);
    }

    private static File write(String suffix, String text) throws Exception {
        File file = File.createTempFile("data", suffix);
        file.deleteOnExit();
        // print, not println, writes the text exactly as given.
        PrintWriter out = new PrintWriter(file);
        out.print(text);
        out.close();
        return file;
    }

    private static File profile(byte[] data) throws Exception {
        File file = File.createTempFile("profile", ".icc");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /**
     * This counts vertices over the whole subtree. Only Shape3D nodes with GeometryArray geometry
     * add to the count.
     */
    private static int vertices(Node node) {
        int count = 0;
        if (node instanceof Shape3D && ((Shape3D) node).getGeometry() instanceof GeometryArray)
            count += ((GeometryArray) ((Shape3D) node).getGeometry()).getVertexCount();
        if (node instanceof Group) {
            Enumeration children = ((Group) node).getAllChildren();
            while (children.hasMoreElements())
                count += vertices((Node) children.nextElement());
        }
        return count;
    }

    @Test
    public void profileGamutLoadsColorantsAndGamutTag() throws Exception {
        View3D view = TestSupport.program().getSessionManager().new3D_View();
        ProfileGamutModule module = (ProfileGamutModule) add(view, "ICC profile gamut");
        byte[] srgb = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        load(module, "Load", profile(srgb));
        // There are 11 samples per colorant: 11 × 11 × 11 = 1331 colours of three floats each,
        // 3993 in all.
        assertEquals(11 * 11 * 11 * 3, module.getData().length);
        // The first sample is black, all colorants at 0, and the last is white.
        assertEquals(0f, module.getData()[1], 0.01f);
        assertEquals(1f, module.getData()[11 * 11 * 11 * 3 - 2], 0.01f);
        VisualizationsTest.select((Container) module.getParameterPanel(), "Segment Maxima");
        view.update();
        assertEquals(1, view.getDeviceGamuts().size());

        TestSupport.takeMessages();
        // The plain sRGB profile carries no gamut tag.
        load(module, "gTag", profile(srgb));
        assertEquals("No gamut tag found", TestSupport.takeMessages().get(0));

        // A gamut tag (lut8, 3 in, 1 out, 2 grid points) that calls every colour in gamut.
        ByteBuffer lut = ByteBuffer.allocate(48 + 3 * 256 + 8 + 256);
        // The signature, 4 reserved bytes, then the input count, output count and grid points, and
        // one pad byte.
        lut.put("mft1".getBytes()).putInt(0).put((byte) 3).put((byte) 1).put((byte) 2).put((byte) 0);
        // Nine matrix entries in s15.16. i % 4 == 0 picks entries 0, 4 and 8, the diagonal, each
        // 0x10000 = 1.0, which gives the identity.
        for (int i = 0; i < 9; i++)
            lut.putInt(i % 4 == 0 ? 0x10000 : 0);
        // Each input table is the ramp 0..255. The grid and the output table stay zero, as
        // allocated.
        for (int i = 0; i < 3 * 256; i++)
            lut.put((byte) (i % 256));
        ICC_Profile withGamut = ICC_Profile.getInstance(srgb);
        withGamut.setData(ICC_Profile.icSigGamutTag, lut.array());
        // A colorant load of a profile with a D65 media white, then the gamut tag of another.
        ICC_Profile d65 = ICC_Profile.getInstance(srgb);
        // An XYZ tag in s15.16: 62289 / 65536 ≈ 0.9505, 1.0, and 71372 / 65536 ≈ 1.0891.
        d65.setData(ICC_Profile.icSigMediaWhitePointTag, ByteBuffer.allocate(20).put("XYZ ".getBytes()).putInt(0)
                .putInt(62289).putInt(65536).putInt(71372).array());
        load(module, "Load", profile(d65.getData()));
        load(module, "gTag", profile(withGamut.getData()));
        // The tag data must hold more than 100 colours, in whole triples.
        assertTrue(module.getData().length > 100 * 3);
        assertEquals(0, module.getData().length % 3);
        // The relative box leaves gamut tag data as it is.
        float[] tagData = module.getData().clone();
        TestSupport.click((Container) module.getParameterPanel(), "Relative colorimetry");
        assertArrayEquals(tagData, module.getData(), 0f);
        view.dispose();
    }

    @Test
    public void labDataAndSurfaceGamutLoadTheirFiles() throws Exception {
        View3D view = TestSupport.program().getSessionManager().new3D_View();
        JM_GamutModule lab = (JM_GamutModule) add(view, "Lab data (abL text)");
        // The first row's 50 comes back at index 1 as 0.5.
        load(lab, "Load gamut", write(".abl", "0 0 50\n40 -20 60\n-30 30 40\n10 60 70\n-50 -40 30\n20 20 90\n"));
        assertEquals(6 * 3, lab.getData().length);
        assertEquals(0.5f, lab.getData()[1], 1e-6f);
        VisualizationsTest.select((Container) lab.getParameterPanel(), "Standard");
        BranchGroup[] groups = lab.getSceneBranch();
        assertEquals(6, vertices(groups[1]));

        // A 3 by 3 by 3 RGB grid, blue fastest: each face of the cube is 2 by 2 squares.
        StringBuilder rows = new StringBuilder();
        int index = 0;
        for (int r = 0; r < 3; r++)
            for (int g = 0; g < 3; g++)
                for (int b = 0; b < 3; b++)
                    rows.append(index++ + " " + r * 127 + " " + g * 127 + " " + b * 127 + " " + (20 + 30 * g) + " " + (r * 20 - 20) + " " + (b * 20 - 20) + "\n");
        Module surface = add(view, "Surface device gamut");
        load(surface, "Load gamut", write(".txt", rows.toString()));
        // 6 faces × 2 × 2 squares × 2 triangles × 3 vertices = 144.
        assertEquals(6 * 2 * 2 * 2 * 3, vertices(surface.getSceneBranch()[0]));
        // A 2 by 2 by 2 grid, a file of under 300 bytes: each face is one square.
        StringBuilder small = new StringBuilder();
        for (int i = 0; i < 8; i++)
            small.append(i + " " + (i >> 2) * 255 + " " + (i >> 1 & 1) * 255 + " " + (i & 1) * 255 + " " + (20 + 60 * (i >> 1 & 1)) + " " + ((i >> 2) * 40 - 20) + " " + ((i & 1) * 40 - 20) + "\n");
        assertTrue(small.length() < 300);
        load(surface, "Load gamut", write(".txt", small.toString()));
        // 6 faces × 2 triangles × 3 vertices = 36.
        assertEquals(6 * 2 * 3, vertices(surface.getSceneBranch()[0]));
        // A bad number, or a row too short, loads nothing.
        TestSupport.takeMessages();
        load(surface, "Load gamut", write(".txt", small.toString().replace(" 255 ", " x ")));
        // A failed load also clears the surface drawn before it.
        assertEquals(0, vertices(surface.getSceneBranch()[0]));
        // This drops the last value of the last row.
        load(surface, "Load gamut", write(".txt", small.substring(0, small.lastIndexOf(" ")) + "\n"));
        // Each of the two failed loads leaves one message.
        assertEquals(2, TestSupport.takeMessages().size());
        view.dispose();
    }

    @Test
    public void comparisonCombinesTheVoxelsOfTwoGamuts() throws Exception {
        View3D view = TestSupport.program().getSessionManager().new3D_View();
        StringBuilder big = new StringBuilder(), small = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // The big box spans ±50 in the first two values and 10..90 in the third. The small one
            // spans ±25 and 30..70, inside it.
            big.append(((i & 1) * 100 - 50) + " " + ((i >> 1 & 1) * 100 - 50) + " " + ((i >> 2 & 1) * 80 + 10) + "\n");
            small.append(((i & 1) * 50 - 25) + " " + ((i >> 1 & 1) * 50 - 25) + " " + ((i >> 2 & 1) * 40 + 30) + "\n");
        }
        load(add(view, "Lab data (abL text)"), "Load gamut", write(".abl", big.toString()));
        load(add(view, "Lab data (abL text)"), "Load gamut", write(".abl", small.toString()));
        CompareGamutModule compare = (CompareGamutModule) add(view, "Gamut comparison");
        Container panel = (Container) compare.getParameterPanel();
        // Item 0 is the first loaded module and item 1 the second.
        choose(panel, "(Gamut A)", 0);
        choose(panel, "(Gamut B)", 1);
        // The result is drawn as one point a voxel: A, B, A or B, A and B, A minus B, B minus A,
        // A xor B, where B lies inside A.
        int[] voxels = new int[7];
        for (int mode = 0; mode < 7; mode++) {
            setMode(panel, mode);
            BranchGroup[] groups = compare.getSceneBranch();
            // The voxel points are in the last branch group.
            voxels[mode] = vertices(groups[groups.length - 1]);
        }
        assertTrue(voxels[0] > voxels[1] && voxels[1] > 0);
        // Because B lies inside A: A or B equals A, A and B equals B, B minus A is empty, and A
        // xor B equals A minus B.
        assertEquals(voxels[0], voxels[2]);
        assertEquals(voxels[1], voxels[3]);
        assertEquals(voxels[0] - voxels[1], voxels[4]);
        assertEquals(0, voxels[5]);
        assertEquals(voxels[4], voxels[6]);
        view.dispose();
    }

    /**
     * Clicks the button, then on the event thread picks the item from whichever popup is showing
     * and hides that popup.
     */
    private static void choose(Container panel, String button, int item) {
        TestSupport.click(panel, button);
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    JPopupMenu menu = TestSupport.find(window, JPopupMenu.class);
                    if (menu != null && menu.isShowing()) {
                        ((JMenuItem) menu.getComponent(item)).doClick();
                        menu.setVisible(false);
                    }
                }
            }
        });
    }

    /** Chooses the display mode. */
    private static void setMode(final Container panel, final int mode) {
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                for (javax.swing.JComboBox combo : TestSupport.findAll(panel, javax.swing.JComboBox.class))
                    if (combo.getItemCount() == 7)
                        combo.setSelectedIndex(mode);
            }
        });
    }

    @Test
    public void regressionFitsAndWritesAColourSpace() throws Exception {
        View3D view = TestSupport.program().getSessionManager().new3D_View();
        StringBuilder rows = new StringBuilder();
        // r, g and b each run 0, 51, …, 255: 6 values each, so 216 rows.
        for (int r = 0; r < 256; r += 51)
            for (int g = 0; g < 256; g += 51)
                for (int b = 0; b < 256; b += 51)
                    rows.append(r + " " + g + " " + b + " " + (0.41 * r + 0.36 * g + 0.18 * b) / 2.55 + " "
                            + (0.21 * r + 0.72 * g + 0.07 * b) / 2.55 + " " + (0.02 * r + 0.12 * g + 0.95 * b) / 2.55 + "\n");
        Module module = add(view, "Regression");
        load(module, "Regression", write(".txt", rows.toString()));
        RegressionFrame frame = null;
        for (Window window : Window.getWindows())
            if (window instanceof RegressionFrame && window.isShowing())
                frame = (RegressionFrame) window;
        assertNotNull(frame);
        // 216 rows of three XYZ values each.
        assertEquals(216 * 3, frame.getXYZ_DataFromFile().length);
        TestSupport.click(frame, "Perform analysis");
        // The file is written relative to the working directory. The directory is made and any old
        // file deleted so that exists() proves this run wrote it.
        new File("prColorSpace").mkdirs();
        File written = new File("prColorSpace", "colorspace.reg");
        written.delete();
        TestSupport.click(frame, "Create color space");
        assertTrue(written.exists());
        PolynomialColorSpace3D space = new PolynomialColorSpace3D(written.getPath());
        // The fitted space gives white the XYZ it was measured with.
        float[] white = space.toCIEXYZ(new float[]{1, 1, 1});
        // The grid's white of 95 and 100 comes back divided by 100.
        assertEquals(0.95f, white[0], 0.02f);
        assertEquals(1.0f, white[1], 0.02f);
        assertTrue(vertices(module.getSceneBranch()[1]) > 0);
        written.delete();
        frame.dispose();

        Module test = add(view, "Mapping test");
        view.update();
        assertEquals(1, view.getImageGamuts().size());
        // Its gamut is the grid's geometry, which the mapping algorithms move.
        GeometryArray grid = ((MovingObject) view.getImageGamuts().get(0)).getGeometryArrays()[0];
        assertTrue(grid.getVertexCount() > 0);
        // Rebuilt at X detail 30 with no plane ticked, then a plane ticked and redrawn: the grid
        // is the new one, 30 by 20 by 20, with its last point at (1, 1, 1).
        final Container panel = (Container) test.getParameterPanel();
        final List<JCheckBox> boxes = TestSupport.findAll(panel, JCheckBox.class);
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                // The first three boxes are unticked.
                for (int i = 0; i < 3; i++)
                    boxes.get(i).setSelected(false);
                TestSupport.findAll(panel, JSlider.class).get(0).setValue(30);
            }
        });
        // This update rebuilds the grid with no box ticked, before the click redraws it.
        view.update();
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                boxes.get(0).doClick();
            }
        });
        view.update();
        grid = ((MovingObject) view.getImageGamuts().get(0)).getGeometryArrays()[0];
        float[] last = new float[3];
        // Index 30 × 20 × 20 − 1 = 11999 is the last grid point.
        grid.getCoordinate(30 * 20 * 20 - 1, last);
        assertArrayEquals(new float[]{1, 1, 1}, last, 1e-6f);
        view.dispose();
    }
}
