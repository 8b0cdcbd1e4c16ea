package daltazo.gma;

/**
 * This class describes a range in the L coordinate
 */
class RangeDescriptor {
	/**
	 * Lightness limits in scaled units, with min no greater than max before the one-unit shrink.
	 */
	public float min;
	public float max;
}
