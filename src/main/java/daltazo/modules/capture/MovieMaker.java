package daltazo.modules.capture;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.DataSource;

/**
 * Lifecycle: setFileName, then prepare, then doIt, then addImage for each frame, then
 * signalNoMoreData. The busy flag lets only one movie be written at a time.
 */
public class MovieMaker implements ControllerListener, DataSinkListener, Runnable {

	/** if set to true, then a movie is being processed;
	 prepare() and doIt() will block until this variable is set to false again
	 **/
	private boolean busy;


	/** the source of input data for the processor	**/
	private ImageDataSource imageSource;

	/** this object processes data from the imageSource	**/
	private Processor processor;

	/** data sink that writes data to a file	**/
	private DataSink dataSink;

	/** the location where to output the movie	**/
	private MediaLocator outputLocator;


	/** constructs a new MovieMaker **/
	public MovieMaker() {

		busy = false;
		imageSource = new ImageDataSource();
        try {
            processor = Manager.createProcessor(imageSource);
        } catch (Exception e) {
            System.err.println("Cannot create a processor from the data source.");
        }

	}

	/** Waits until the previous movie has been processed.
	 Prepares the appropriate processor for image source capture of frames sized
	 as defined by the function parameters
	 **/
	public synchronized void prepare(int frameWidth, int frameHeight, float frameRate) {

		while (busy) {
			try {
				wait();
			} catch (InterruptedException ex) {}
		}

		imageSource.prepare(frameWidth, frameHeight, frameRate);

		//create and set up the processor for async configuration
		try {
			// A new processor is made for every movie because controllerUpdate closes the previous
			// one on EndOfMediaEvent. The processor made in the constructor, or left by a failed
			// movie, is closed and replaced here.
			if (processor != null) processor.close();
			processor = Manager.createProcessor(imageSource);
		} catch (Exception e) {
			System.err.println("Cannot create a processor from the data source.");
		}
        processor.addControllerListener(this);
		// A resource failure of an earlier movie does not fail this one.
		stateTransitionOK = true;
		processor.configure();
		// configure is asynchronous. This blocks until ConfigureCompleteEvent arrives, or returns
		// false after ResourceUnavailableEvent.
		if (!waitForState(processor, processor.Configured)) {
			System.err.println("Failed to configure the processor.");
			busy = false;
			notifyAll();
		}
	}


	/** 	This is the synchronous processor handler **/
	public synchronized void run() {

		System.err.println("start processing...");

        // Start the processing and DataSink
        try {
			System.err.println("Starting processor...");
            processor.start();
			System.err.println("Starting data sink...");
			dataSink.start();
        } catch (IOException e) {
			System.err.println("IO error during processing");
            busy = false;
            notifyAll();
            return;
		}

		System.err.println("Waiting for file to be written");
		// Wait for DataSink to finish the writing
		waitForFileDone();

		// Close data sink
		System.err.println("Closing data sink");
		try {
			dataSink.close();
		} catch (Exception e) {}

		System.err.println("Removing controller listener");
		//remove this object as a controller listener
		processor.removeControllerListener(this);

        System.err.println("...done processing.");

		// Clearing busy and notifying releases a prepare or doIt waiting for this movie to finish.
		busy = false;
		notifyAll();

	}


	/** begins processing a queue of images, if a file capture has been successfully set up
	 Returns true if process initiated successfully and the processor is busy.
	 **/
	public synchronized boolean doIt() {

		while (busy) {
			try {
				wait();
			} catch (InterruptedException ex) {}
		}

		// Set before realizing so a concurrent prepare or doIt waits until run finishes or a
		// failure below clears it.
		busy = true;

		// Realize the processor
        processor.realize();
		if (!waitForState(processor, processor.Realized)) {
            processor.deallocate();
            System.err.println("Failed to realize the processor.");
            busy = false;
            notifyAll();
			return false;
		}

		// Create the output data sink
        dataSink = createDataSink(outputLocator);
        if (dataSink == null) {
            System.err.println("Failed to create a DataSink " +
							   "for the given output MediaLocator: " + outputLocator);
            processor.removeControllerListener(this);
            processor.close();
            busy = false;
            notifyAll();
			return false;
        }
		dataSink.addDataSinkListener(this);

		// Reset before the writer thread starts, so waitForFileDone waits for this movie's sink
		// event and not a previous one.
		fileDone = false;

		// run is synchronized, so this thread blocks until doIt returns. It then holds this
		// monitor for the whole write, which makes prepare and doIt wait. addImage does not lock
		// this object, so the caller can still feed frames meanwhile.
		Thread p = new Thread(this);
		p.start();

		return true;

	}


    /**
     * Create the DataSink.
     */
	 DataSink createDataSink(MediaLocator outML) {

		 // Create the output file
		 DataSource outputDataSource;
		 if ((outputDataSource = processor.getDataOutput()) == null) {
			 System.err.println(
				 "Something is really wrong: the processor does not have an output DataSource");
			 return null;
		 }

		 DataSink dsink;
		 try {
			 System.err.println("- create DataSink for: " + outML);
			 dsink = Manager.createDataSink(outputDataSource, outML);
			 dsink.open();
		 } catch (Exception e) {
			 System.err.println("Cannot create the DataSink: " + e);
			 return null;
		 }

		 return dsink;

	 }


	 Object waitSync = new Object();
	 boolean stateTransitionOK = true;

    /**
     * Block until the processor has transitioned to the given state.
	  * Return false if the transition failed.
     */
	boolean waitForState(Processor p, int state) {

		synchronized (waitSync) {
			try {
				// Processor states are increasing constants (Configured < Realized), so "<" means
				// the target is not reached yet. A false stateTransitionOK stays false until the
				// next completion event or the next movie's prepare.
				while (p.getState() < state && stateTransitionOK) {
					waitSync.wait();
				}
			} catch (Exception e) {}
		}
        return stateTransitionOK;
    }


    /**
     * Controller Listener.
     */
	public void controllerUpdate(ControllerEvent evt) {

        if (evt instanceof ConfigureCompleteEvent ||
            evt instanceof RealizeCompleteEvent ||
            evt instanceof PrefetchCompleteEvent) {
            synchronized (waitSync) {
                stateTransitionOK = true;
                waitSync.notifyAll();
            }
        } else if (evt instanceof ResourceUnavailableEvent) {
            synchronized (waitSync) {
                stateTransitionOK = false;
                waitSync.notifyAll();
            }
        } else if (evt instanceof EndOfMediaEvent) {
            // Closing here is why prepare must build a fresh processor before the next movie.
            evt.getSourceController().stop();
            evt.getSourceController().close();
        }
    }


    public Object waitFileSync = new Object();
	/** if set to true, then output file is closed and ready for access	**/
    public boolean fileDone = false;
    public boolean fileSuccess = true;

    /**
     * Block until file writing is done.
     */
	boolean waitForFileDone() {

		synchronized (waitFileSync) {
			try {
				while (!fileDone) {
					waitFileSync.wait();
				}
			} catch (Exception e) {}
		}
		return fileSuccess;
	}

    /**
     * Event handler for the file writer.
     */
    public void dataSinkUpdate(DataSinkEvent evt) {

        // Both the end and the error event set fileDone, so run is released either way.
        // fileSuccess then reports the result.
        if (evt instanceof EndOfStreamEvent) {
            synchronized (waitFileSync) {
                fileDone = true;
                waitFileSync.notifyAll();
            }
        } else if (evt instanceof DataSinkErrorEvent) {
            synchronized (waitFileSync) {
                fileDone = true;
                fileSuccess = false;
                waitFileSync.notifyAll();
            }
        }
    }


	public boolean setFileName(String fileName) {
		if ((outputLocator = createMediaLocator(fileName)) == null) {
			return false;
		}
		return true;
	}


	public static void main(String[] s) {

		int w = 1024;
		int h = 768;
		float frames = 1.0f;

		//output file names
		String fNames[] = {
			"out.avi",
			"out2.avi",
		};

		MovieMaker mm = new MovieMaker();
		// prepare comes first because getContentDescriptors and getFormats read the configured
		// processor.
		mm.prepare(w, h, frames);
		mm.setContentDescriptor(new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO));
		mm.setFileName(fNames[0]);
		mm.getFormats();
		mm.doIt();
		try {
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			// Lets the stream report end of media once the queue drains, which ends the file and
			// lets run finish.
			mm.signalNoMoreData();
		} catch (Exception e) {
			System.out.println("Failed....");
		}

		// Blocks until the first movie's run has cleared busy.
		mm.prepare(w, h, frames);
		mm.setContentDescriptor(new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO));
		mm.setFileName(fNames[1]);
		mm.doIt();
		try {
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			Thread.currentThread().sleep(200);
			mm.addImage(new Robot().createScreenCapture(
				new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
			mm.signalNoMoreData();
		} catch (Exception e) {
			System.out.println("Failed....");
		}

	}


    /**
     * Create a media locator from the given string.
     */
	static MediaLocator createMediaLocator(String url) {

        MediaLocator ml;

        // A colon after the first character marks a URL. Otherwise a path starting with the
        // separator gets "file:" prefixed, and a relative name is resolved against user.dir. For
        // example, "out.avi" in /home/x becomes "file:/home/x/out.avi".
        if (url.indexOf(":") > 0 && (ml = new MediaLocator(url)) != null) {
            return ml;
		}

		if (url.startsWith(File.separator)) {
			if ((ml = new MediaLocator("file:" + url)) != null) {
				return ml;
			}
		} else {
			String file = "file:" + System.getProperty("user.dir") + File.separator + url;
			if ((ml = new MediaLocator(file)) != null) {
                return ml;
			}
        }

        return null;
	}


	public ContentDescriptor[] getContentDescriptors() {

        ContentDescriptor[] pcd = processor.getSupportedContentDescriptors();
        ContentDescriptor[] dcd;
        int nd = 0;

        // Two passes: count the video types, then fill the array from its end. The result
        // therefore lists them in reverse of the processor's order.
        for (int i = 0; i < pcd.length; i++) {
            if (pcd[i].getContentType().startsWith("video")) {
                nd++;
			}
		}

        dcd = new ContentDescriptor[nd];
        for (int i = 0; i < pcd.length; i++) {
            if (pcd[i].getContentType().startsWith("video")) {
                nd--;
                dcd[nd] = pcd[i];
            }
		}

        return dcd;

	}


	public Format[] getFormats() {
		// Needs a configured processor, so call it after prepare. Only track 0 is queried.
		return processor.getTrackControls()[0].getSupportedFormats();
	}


	/** hands the image to the data source queue; blocks while the queue is full
	 **/
	public void addImage(BufferedImage im) {
		imageSource.addImage(im);
	}


	public void signalNoMoreData() {
		imageSource.signalNoMoreData();
	}


	public void setFormat(Format format) {
        processor.getTrackControls()[0].setFormat(format);
	}


	public void setContentDescriptor(ContentDescriptor cd) {
        processor.setContentDescriptor(cd);
	}


} //end class
