package daltazo.modules.capture;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullBufferStream;

/** Keeps a queue of incoming images and outputs them one by one as part of the data source
 **/

public class ImageSourceStream implements PullBufferStream {

    private LinkedList imageQueue;

    //these two variables are needed to store the image dimensions
    private int width, height;

    private VideoFormat format;
    private ContentDescriptor contentDescriptor;
    private boolean ended;
    private boolean moreData;

    private int seqNo; //frame sequence number
    private int[] data; //frame buffer content
    private int maxDataLength; //max length of the data (reported to the buffer)
    private float frameRate; //frames per second
    private int maxListSize;


    //prepare the data source according to the image and frame rate dimensions specified
    public synchronized void prepare(int _width, int _height, float _frameRate) {

        width = _width;
        height = _height;
        frameRate = _frameRate;

        ended = false;
        moreData = true;

        seqNo = 0;
        maxListSize = 4;

        // One packed int holds a whole pixel.
        maxDataLength = width * height;

        //create the image queue and the frame buffer
        imageQueue = new LinkedList();
        data = new int[maxDataLength];
        format = new RGBFormat(
            new Dimension(width, height), 
            maxDataLength,
            Format.intArray,
            frameRate,
            32, //bits per pixel 
            0xFF0000,//the red mask
            0x00FF00,//the green mask
            0x0000FF,//the blue mask
            1,//whether pixels are packed
            width,//line stride
            0, //priority
            -1//end
            );

        contentDescriptor = new ContentDescriptor(ContentDescriptor.RAW);
    }


    //a read blocks while the queue is empty and more images are expected
    public synchronized boolean willReadBlock() {

        if (imageQueue.size() == 0 && moreData) {
            return true;
        }
        return false;

    }


    public synchronized void read(Buffer buffer) throws IOException {

        // Waits until a frame arrives or signalNoMoreData is called. Interrupts are swallowed and
        // the condition is checked again.
        while (moreData && imageQueue.size() == 0) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }

        // End of media is reported only after the queue is drained, so frames queued before
        // signalNoMoreData are still delivered.
        if (!moreData && imageQueue.size() == 0) {
            buffer.setEOM(true);
            buffer.setOffset(0);
            buffer.setLength(0);
            ended = true;
            return;
        }

        // Removing a frame frees a queue slot. The notifyAll below wakes an addImage blocked on
        // the full queue.
        BufferedImage image = (BufferedImage) imageQueue.removeFirst();

        notifyAll();

        Object outdata = buffer.getData();

        // The caller's array is reused only if it is an int[] of at least maxDataLength. Otherwise
        // it is replaced.
        if (outdata == null || outdata.getClass() != Format.intArray ||
            ((int[]) outdata).length < maxDataLength) {
            outdata = new int[maxDataLength];
            buffer.setData(outdata);
        }

        buffer.setFormat(format);
        // Timestamp in nanoseconds: seqNo times the frame period in ms, times 1,000,000. At 25
        // fps, frame 3 gets 3 * 40 ms = 120,000,000 ns.
        buffer.setTimeStamp((long) (seqNo * (1000f / frameRate) * 1000000));

        // Writes width*height packed ARGB ints with row stride width, matching the red, green and
        // blue masks of the format.
        image.getRGB(0, 0, width, height, (int[]) outdata, 0, width);

        buffer.setSequenceNumber(seqNo);
        buffer.setLength(maxDataLength);
        buffer.setFlags(buffer.FLAG_KEY_FRAME);
        buffer.setHeader(null);
        seqNo++;

    }

    // Return the format of each video frame.
    public synchronized Format getFormat() {
        return format;
    }


    public synchronized ContentDescriptor getContentDescriptor() {
        return contentDescriptor;
    }

    public synchronized long getContentLength() {
        return LENGTH_UNKNOWN;
    }

    public synchronized boolean endOfStream() {
        return ended;
    }

    public synchronized Object[] getControls() {
        return new Object[0];
    }


    public synchronized Object getControl(String type) {
        try {
            // getControls is always empty here, so this returns null for any name, including
            // unknown classes.
            Class cls = Class.forName(type);
            Object cs[] = getControls();
            for (int i = 0; i < cs.length; i++) {
                if (cls.isInstance(cs[i])) {
                    return cs[i];
                }
            }
            return null;

        } catch (Exception e) {   //no such controller
            return null;
        }
    }


    public synchronized void signalNoMoreData() {
        moreData = false;
        notifyAll();
    }


    public synchronized void addImage(BufferedImage im) {
        // The producer blocks while maxListSize (4) images are queued. Each read frees a slot and
        // notifies.
        while (imageQueue.size() >= maxListSize) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }
        imageQueue.addLast(im);
        notifyAll();
    }


}
