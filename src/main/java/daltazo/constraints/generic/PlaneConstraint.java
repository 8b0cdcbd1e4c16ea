package daltazo.constraints.generic;

import daltazo.pickable.PickableObject;
import daltazo.triangulation.Plane;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The <code>PlaneConstraint</code> plug-in that allows movement
 * only along a fixed plane.<P>
 *
 */
public abstract class PlaneConstraint extends InteractionConstraint {
	
	/** The plane defining the movement allowed */
	protected Plane plane = new Plane(new Vector3f(1, 0, 0), new Vector3f(0, 0, 0), new Vector3f(1, 0, 1));

	/**
	 * No matter where we start, the object should always end up in this plane. 
	 */
	public float[] getRealEndPoint(float[] start, float[] end, PickableObject[] ref) {
		// Ignores start and ref, so the result is the projection of end no matter where the handle
		// came from.
		Point3f rv = plane.projectPointToPlane(end[0], end[1], end[2]);
		float[] result = new float[3];
		// Copies into a new array so the caller never gets the plane's own point.
		rv.get(result);
		return result;
	}
}
