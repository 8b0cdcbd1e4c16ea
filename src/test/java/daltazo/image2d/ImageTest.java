package daltazo.image2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import daltazo.TestSupport;
import daltazo.modules.ColorSpaceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.Test;

public class ImageTest {
    /**
     * Three distinct colours. picture() cycles through them, so every third pixel in reading order
     * shares one.
     */
    private static final int[] RGB = {0xff0000, 0x00ff80, 0x102030};

    /** A 4 by 3 picture of three colours, colour (x + y) % 3 at (x, y). */
    public static File picture(String name) throws Exception {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 4; x++)
                image.setRGB(x, y, RGB[(x + y) % 3]);
        File file = File.createTempFile("picture", name);
        // substring(1) drops the dot of the suffix, so ".bmp" becomes the ImageIO format name
        // "bmp".
        ImageIO.write(image, name.substring(1), file);
        return file;
    }

    @Test
    public void openReadsDistinctColoursRowByRow() throws Exception {
        TestSupport.program();
        ImageOpenParameter p = ImageOpenDialog.read(picture(".png").getPath(), ColorSpaceManager.getColorSpace("sRGB"), false);
        assertTrue(p.imageReadSuccessfully());
        assertEquals(4, p.getWidth());
        assertEquals(3, p.getHeight());
        assertEquals(3, p.getColorToPixelIndex().length);
        // With a width of 4, (x + y) % 3 equals (4y + x) % 3, so pixel i in row order has colour i
        // % 3. The indices follow the RGB order here.
        assertArrayEquals(new int[]{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2}, p.getPixelToColorIndex());
        assertArrayEquals(new int[]{0, 3, 6, 9}, p.getColorToPixelIndex()[0]);
        // Each distinct colour's channels are scaled to 0..1, so 0x80 becomes 128/255.
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 128 / 255f}, Arrays.copyOf(p.getInput(), 6), 1e-6f);
        // sRGB red is XYZ (0.41, 0.21, 0.02) or so.
        assertEquals(0.21f, p.getXYZ()[1], 0.02f);

        ImageOpenParameter lab = ImageOpenDialog.read(picture(".bmp").getPath(), ColorSpaceManager.getColorSpace("Lab"), false);
        assertEquals("Lab", lab.getInputColorSpace3D().getName());
        // The samples are the space's internal coordinates: red's (1, 0, 0) is b* 128, L* 0, a* -128.
        assertArrayEquals(new float[]{0, -128, 128}, lab.getInputColorSpace3D().toPresentation(Arrays.copyOf(lab.getInput(), 3)), 1e-4f);
    }

    @Test
    public void aTiffsEmbeddedProfileBecomesItsInputSpace() throws Exception {
        TestSupport.program();
        // Building the profile from linear RGB's data gives the image a plain ICC colour space,
        // which reading takes over instead of the sRGB passed in.
        java.awt.image.ComponentColorModel model = new java.awt.image.ComponentColorModel(
                new java.awt.color.ICC_ColorSpace(java.awt.color.ICC_Profile.getInstance(java.awt.color.ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_LINEAR_RGB).getData())), false, false,
                java.awt.Transparency.OPAQUE, java.awt.image.DataBuffer.TYPE_BYTE);
        // Two pixels: the first is full red and the second stays black.
        java.awt.image.WritableRaster raster = model.createCompatibleWritableRaster(2, 1);
        raster.setPixel(0, 0, new int[]{255, 0, 0});
        File file = File.createTempFile("linear", ".tif");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(model, raster, false, null), "tiff", file);
        ImageOpenParameter p = ImageOpenDialog.read(file.getPath(), ColorSpaceManager.getColorSpace("sRGB"), false);
        assertTrue(p.getInputColorSpace3D() instanceof daltazo.colorspaces.generic.ICC_ProfileColorSpace3D);
        // The linear red primary, converted through the profile: XYZ (D50) of about (0.44, 0.22, 0.01).
        assertArrayEquals(new float[]{0.436f, 0.222f, 0.014f}, Arrays.copyOf(p.getXYZ(), 3), 0.01f);
    }

    @Test
    public void openWithQuantizeLeavesAtMostTheChosenColours() throws Exception {
        // 1600 distinct colours: red grows with x and green with y, in steps of 6 up to 234.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                image.setRGB(x, y, (x * 6) << 16 | (y * 6) << 8 | ((x + y) * 3));
        File file = File.createTempFile("gradient", ".png");
        ImageIO.write(image, "png", file);
        TestSupport.choose(file, true);
        Image2D image2D = TestSupport.program().getSessionManager().newImage2D();
        assertNotNull(image2D);
        ImageCanvas2D canvas = image2D.getImageCanvas2D();
        int colours = canvas.getColorToPixelIndices().length;
        // More than 16 colours must remain from the 1600, and no more than 256.
        assertTrue(colours > 16 && colours <= 256);
        int pixels = 0;
        for (int[] p : canvas.getColorToPixelIndices())
            pixels += p.length;
        // The index lists together cover all 40 × 40 pixels.
        assertEquals(1600, pixels);
        // The close is dispatched on the event thread, as a real one would be, and the session
        // must then drop the image.
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                image2D.dispatchEvent(new java.awt.event.WindowEvent(image2D, java.awt.event.WindowEvent.WINDOW_CLOSING));
            }
        });
        assertEquals(0, TestSupport.program().getSessionManager().getImages().length);
        image2D.dispose();
    }

    @Test
    public void saveAsWritesFilesThatReadBackTheSame() throws Exception {
        TestSupport.program();
        ImageCanvas2D canvas = new ImageCanvas2D(ImageOpenDialog.read(picture(".png").getPath(), ColorSpaceManager.getColorSpace("sRGB"), false));
        // Every confirmation asked during these writes is answered yes.
        TestSupport.answer(JOptionPane.YES_OPTION);
        for (String type : new String[]{"bmp", "png", "pnm", "tif", "jpg"}) {
            // createTempFile only reserves a unique name. The file written is that name plus
            // ".type", whose extension picks the format.
            File out = new File(File.createTempFile("saved", "").getPath() + "." + type);
            assertTrue(type, FileWriter.writeImage(canvas.getPlanarImage(), out.getPath()));
            BufferedImage back = ImageIO.read(out);
            assertNotNull(type, back);
            assertEquals(4, back.getWidth());
            assertEquals(3, back.getHeight());
            // JPEG is lossy, so only the other formats must return pixel (1, 0)'s colour exactly.
            if (!type.equals("jpg"))
                assertEquals(type, RGB[1], back.getRGB(1, 0) & 0xffffff);
        }
        File existing = picture(".png");
        long length = existing.length();
        TestSupport.answer(JOptionPane.NO_OPTION);
        // This clears earlier messages so that get(0) below is the overwrite question.
        TestSupport.takeMessages();
        assertFalse(FileWriter.writeImage(canvas.getPlanarImage(), existing.getPath()));
        assertTrue(TestSupport.takeMessages().get(0).contains("Overwrite?"));
        // The unchanged length shows that the refused overwrite left the file as it was.
        assertEquals(length, existing.length());
        // A cancelled JPEG quality, and GIF, which is not written, are no save.
        String fresh = File.createTempFile("unsaved", "").getPath();
        // The NO answer, still set, cancels the quality prompt.
        assertFalse(FileWriter.writeImage(canvas.getPlanarImage(), fresh + ".jpg"));
        assertFalse(FileWriter.writeImage(canvas.getPlanarImage(), fresh + ".gif"));
        assertFalse(new File(fresh + ".jpg").exists() || new File(fresh + ".gif").exists());

        // The chosen quality, 0.5, gives a smaller file than the default 0.75.
        BufferedImage noisy = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the noise, and so the size comparison, the same on every run.
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                noisy.setRGB(x, y, random.nextInt(0x1000000));
        File atDefault = File.createTempFile("default", ".jpg");
        ImageIO.write(noisy, "jpeg", atDefault);
        TestSupport.answer(JOptionPane.YES_OPTION);
        File chosen = new File(fresh + "q.jpg");
        assertTrue(FileWriter.writeImage(noisy, chosen.getPath()));
        // The lower quality must save at least a tenth of the default file's size.
        assertTrue(chosen.length() < atDefault.length() * 0.9);
    }
}
