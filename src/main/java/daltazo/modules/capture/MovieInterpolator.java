/*
 * Moves the view transform group along a path in nFrames equal steps, rendering each step
 * off-screen and handing the frame to a MovieMaker. The setters must run before runMe, and
 * rotations are given in degrees but kept in radians. The MovieMaker's doIt must already be
 * running, since addImage blocks while its queue is full.
 */
package daltazo.modules.capture;

import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.jai.TiledImage;
import javax.vecmath.Vector3d;

/** Implements a one-scene movie interpolating according to
 the rules set through its setters
 **/

public class MovieInterpolator {

	private int nFrames;

	private float xRot, yRot, zRot, xTrans, yTrans, zTrans;

	public MovieInterpolator() {

	}

	public void runMe(Canvas3D can, 
					ImageComponent2D ic,
					TiledImage ti,
					MovieMaker mm, 
				  TransformGroup vpTransGroup) {

		//create the current and the per-step transformations
		Transform3D currTrans = new Transform3D();
		Transform3D tmpTrans = new Transform3D();
		vpTransGroup.getTransform(currTrans);

		//calculate steps from params
		float xRotStep = xRot / nFrames;
		float yRotStep = yRot / nFrames;
		float zRotStep = zRot / nFrames;
		float xTransStep = xTrans / nFrames;
		float yTransStep = yTrans / nFrames;
		float zTransStep = zTrans / nFrames;

		//get the current translation of the vpTrans
		Vector3d currVect = new Vector3d();
		double tmpTranDouble[] = new double[3];
		currTrans.get(currVect);
		currVect.get(tmpTranDouble);

		for (int i = 0; i < nFrames; i++) {

			//apply rotations
			tmpTrans.rotX(xRotStep);
			currTrans.mul(tmpTrans);
			tmpTrans.rotY(yRotStep);
			currTrans.mul(tmpTrans);
			tmpTrans.rotZ(zRotStep);
			currTrans.mul(tmpTrans);

			//apply translations
			tmpTranDouble[0] += xTransStep;
			tmpTranDouble[1] += yTransStep;
			tmpTranDouble[2] += zTransStep;
			currTrans.setTranslation(new Vector3d(tmpTranDouble));

			//apply
			vpTransGroup.setTransform(currTrans);

			try {
				Thread.currentThread().yield();
				Thread.currentThread().sleep(50);
			} catch (InterruptedException ex) {}

			// Waiting for the render makes the component hold this frame before it is copied.
			can.renderOffScreenBuffer();
			can.waitForOffScreenRendering();

			ti.setData(ic.getRenderedImage().getData());

			BufferedImage offScreenImage = ti.getAsBufferedImage();

			// Add the image to the MovieMaker
			mm.addImage(offScreenImage);
		}

	}

	public void setFrames(int i) {
		nFrames = i;
	}


	/**
	 * Stored in radians because the rotation methods take radians.
	 */
	public void setXRot(float i) {
		//deg conversion
		xRot = (float) Math.toRadians(i);
	}


	public void setYRot(float i) {
		yRot = (float) Math.toRadians(i);
	}


	public void setZRot(float i) {
		zRot = (float) Math.toRadians(i);
	}


	public void setXTrans(float i) {
		xTrans = i;
	}


	public void setYTrans(float i) {
		yTrans = i;
	}


	public void setZTrans(float i) {
		zTrans = i;
	}


}
