package daltazo.pickable;

/**
 * 
 * Generic interface for Pickable segment objects.
 */

public interface PickableSegmentObject{
	/**
	 * Returns the stored array, not a copy.
	 */
	public float[] getCenter();
}
