package daltazo.modules.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import daltazo.TestSupport;
import daltazo.view3d.View3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.media.protocol.FileTypeDescriptor;

import org.junit.Test;

public class CaptureTest {

    /** Frame count, width and height from the main header of an AVI file. */
    private static int[] aviHeader(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        int at = new String(data, "ISO-8859-1").indexOf("avih");
        ByteBuffer header = ByteBuffer.wrap(data, at + 8, 40).order(ByteOrder.LITTLE_ENDIAN);
        int[] fields = new int[10];
        for (int i = 0; i < 10; i++)
            fields[i] = header.getInt();
        return new int[]{fields[4], fields[8], fields[9]};
    }

    @Test
    public void scriptsGiveOneInterpolatorAScene() throws Exception {
        TestSupport.program();
        // "next" closes one scene and "go" the last, so this gives two scenes of 4 and 3 frames.
        Vector scenes = ScriptParser.parse("rotate 0 90 0\nframes 4\nnext\nmove 0 0 -1\nframes 3\ngo\n");
        assertEquals(2, scenes.size());
        // Drops messages from earlier steps so that only this parse's error is compared.
        TestSupport.takeMessages();
        // A rotate with two numbers instead of three is an error, and no scene comes back.
        assertEquals(0, ScriptParser.parse("rotate 0 90\nframes 4\ngo\n").size());
        assertEquals(Arrays.asList("Parse error:\nrotate 0 90"), TestSupport.takeMessages());
        ScriptParser.parse("spin 3\n");
        assertEquals(Arrays.asList("Parse error:\nspin 3"), TestSupport.takeMessages());
    }

    @Test
    public void movieMakerWritesTheFramesItIsGiven() throws Exception {
        File movie = File.createTempFile("frames", ".avi");
        movie.deleteOnExit();
        MovieMaker maker = new MovieMaker();
        maker.prepare(64, 48, 5f);
        maker.setContentDescriptor(new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO));
        assertTrue(maker.setFileName(movie.getPath()));
        assertTrue(maker.doIt());
        for (int i = 0; i < 6; i++) {
            BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics g = frame.getGraphics();
            g.setColor(new Color(40 * i, 0, 255 - 40 * i));
            g.fillRect(0, 0, 10 * i + 5, 48);
            maker.addImage(frame);
        }
        maker.signalNoMoreData();
        // The loop keeps waiting through wake-ups that come before fileDone is set.
        synchronized (maker.waitFileSync) {
            while (!maker.fileDone)
                maker.waitFileSync.wait();
        }
        assertTrue(maker.fileSuccess);
        Thread.sleep(500);
        // Six frames were added at 64 by 48.
        assertArrayEquals(new int[]{6, 64, 48}, aviHeader(movie));
    }

    @Test
    public void aViewRecordsItsScriptScenes() throws Exception {
        View3D view = TestSupport.program().getSessionManager().new3D_View();
        File movie = File.createTempFile("view", ".avi");
        movie.deleteOnExit();
        view.recordMovie(ScriptParser.parse("rotate 0 45 0\nframes 3\nnext\nmove 0 0 -0.5\nframes 2\ngo\n"), movie.getPath(), 160, 120);
        Thread.sleep(500);
        // 3 frames plus 2 from the two scenes give 5.
        assertArrayEquals(new int[]{5, 160, 120}, aviHeader(movie));
        view.dispose();
    }
}
