package daltazo.tiffreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import daltazo.TestSupport;
import daltazo.image2d.ImageCanvas2D;
import daltazo.image2d.ImageOpenDialog;
import daltazo.image2d.ImageTest;
import daltazo.modules.ColorSpaceManager;
import daltazo.utils.RandomAccessFileWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TiffTest {

    @Test
    public void aGreyTiffWithItsBitsInTheEntryReads() throws Exception {
        // One sample a pixel: its bits per sample, 8, stand in the directory entry.
        File file = File.createTempFile("grey", ".tif");
        // One 8-bit sample a pixel, 4 by 3.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY), "tiff", file);
        assertFalse(new TIFF_Reader(file.getPath()).hasAlpha());
    }

    @Test
    public void saveTiffWritesLabAndSRGBThatReadBack() throws Exception {
        TestSupport.program();
        ImageCanvas2D canvas = new ImageCanvas2D(ImageOpenDialog.read(ImageTest.picture(".png").getPath(), ColorSpaceManager.getColorSpace("sRGB"), false));
        for (String space : new String[]{"sRGB", "Lab"}) {
            for (int depth = 0; depth < 2; depth++) {
                File out = File.createTempFile("saved", ".tif");
                // Depth 0 writes 8 bits a sample, depth 1 writes 16.
                new TIFF_Writer(canvas, out.getPath(), depth, space);
                assertFalse(new TIFF_Reader(out.getPath()).hasAlpha());
                BufferedImage back = ImageIO.read(out);
                assertEquals(4, back.getWidth());
                assertEquals(3, back.getHeight());
                // Only the sRGB file is compared by colour.
                if (space.equals("sRGB"))
                    assertEquals(0xff0000, back.getRGB(0, 0) & 0xffffff);

                // The directory read back entry by entry, as IFD reads it.
                RandomAccessFile file = new RandomAccessFile(out, "r");
                RandomAccessFileWrapper wrapper = new RandomAccessFileWrapper(file, false);
                // The entries are read from offset 10, two bytes past 8, at twelve bytes each, so
                // the test relies on the directory standing right after the 8-byte header.
                wrapper.setOffset(8);
                int entries = wrapper.getInt();
                GenericTag[] tags = new GenericTag[entries];
                for (int i = 0; i < entries; i++)
                    tags[i] = new GenericTag(wrapper, 10 + 12 * i);
                file.close();
                int bits = depth == 0 ? 8 : 16;
                // TIFF tags: 256 width, 258 bits per sample, 262 photometric (2 RGB, 8 CIELab),
                // 305 software, 282 x resolution, 279 strip byte counts, 273 strip offset.
                assertArrayEquals(new int[]{4}, (int[]) GenericTag.getTag(tags, 256).data);
                assertArrayEquals(new int[]{bits, bits, bits}, (int[]) GenericTag.getTag(tags, 258).data);
                assertArrayEquals(new int[]{space.equals("Lab") ? 8 : 2}, (int[]) GenericTag.getTag(tags, 262).data);
                assertEquals("ICC3D", GenericTag.getTag(tags, 305).data);
                assertArrayEquals(new float[]{72}, (float[]) GenericTag.getTag(tags, 282).data, 0f);
                // 4 by 3 pixels, three samples: 36 bytes at 8 bits, 72 at 16.
                assertArrayEquals(new long[]{4 * 3 * 3 * bits / 8}, (long[]) GenericTag.getTag(tags, 279).data);
                long pixels = ((long[]) GenericTag.getTag(tags, 273).data)[0];
                // The pixels make up the end of the file.
                assertEquals(out.length() - 4 * 3 * 3 * bits / 8, pixels);
            }
        }
    }
}
