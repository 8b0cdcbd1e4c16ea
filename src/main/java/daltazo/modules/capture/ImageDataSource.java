package daltazo.modules.capture;

import java.awt.image.BufferedImage;

import javax.media.Time;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * The data source a MovieMaker's processor reads: one ImageSourceStream of the frames handed to
 * it.
 */
public class ImageDataSource extends PullBufferDataSource {
	/**
	 * The source has a single stream; getStreams wraps this same stream in a new array on each
	 * call.
	 */
	private final ImageSourceStream stream = new ImageSourceStream();

	/**
	 * Sets the frame size and rate the stream reports.
	 */
	public void prepare(int width, int height, float frameRate) {
		stream.prepare(width, height, frameRate);
	}

	/** Blocks while the stream's queue is full. */
	public void addImage(BufferedImage image) {
		stream.addImage(image);
	}

	/**
	 * Ends the stream after the frames already added.
	 */
	public void signalNoMoreData() {
		stream.signalNoMoreData();
	}

	public PullBufferStream[] getStreams() {
		return new PullBufferStream[]{stream};
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public Time getDuration() {
		// The length is unknown because frames keep arriving until signalNoMoreData.
		return DURATION_UNKNOWN;
	}

	/**
	 * Nothing to open or start: frames arrive only through addImage, so these stay empty.
	 */
	public void connect() {
	}

	public void disconnect() {
	}

	public void start() {
	}

	public void stop() {
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String type) {
		return null;
	}
}
