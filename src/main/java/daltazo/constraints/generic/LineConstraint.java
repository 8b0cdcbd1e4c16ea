package daltazo.constraints.generic;

import daltazo.pickable.PickableObject;

import javax.vecmath.Vector3f;

/**
 * The <code>LineConstraint</code> plug-in that allows movement only along a fixed line.
 * The line passes through <code>linePoint</code> and the initial position of the handle.
 *
 */
public abstract class LineConstraint extends InteractionConstraint {

	/** A point on which this line passes (default is [0.5, 0.5, 0.5]) */
	protected Vector3f linePoint = new Vector3f(0.5f, 0.5f, 0.5f);

	/**
	 * Overriding the super-class, this projects the final point onto the line
	 * through the initial point and <code>linePoint</code>, and returns its projection.
	 */
	public float[] getRealEndPoint(float[] start, float[] end, PickableObject[] ref) {
		
		// Works only with the first three components of start and end, and always returns a new
		// 3-element array.
		Vector3f startV = new Vector3f(start);
		Vector3f endV = new Vector3f(end);
		
		Vector3f lineV = new Vector3f(start);
		lineV.sub(linePoint);
		// If start equals linePoint, the direction is zero length and normalizing it gives NaN, so
		// the result is NaN.
		lineV.normalize();
		
		Vector3f directV = new Vector3f(end);
		directV.sub(startV);
		float dot = directV.dot(lineV);
		// Scalar projection of the move onto the unit line direction, e.g. direction (1,0,0) and
		// move (0.3,0.2,0) gives 0.3.
		lineV.scale(dot);
		
		Vector3f result = new Vector3f(lineV);
		result.add(startV);
		
		float[] rv = new float[3];
		result.get(rv);
		return rv;
	}
}
