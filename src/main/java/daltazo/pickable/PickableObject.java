/*
 * Movable point whose position and color are read as copies or live references, replaced, or
 * re-pushed to rendering by the update calls.
 */
package daltazo.pickable;

/**
 * 
 * Generic interface for pickable objects.
 */

public interface PickableObject{
	public void setPosition(float[] newPosition);
	public void updatePosition();
	public void updateColor();
	public float[] getPositionReference();
	public byte[] getColorReference();
	public float[] getPosition();
	public int[] getColorIndices();
	public byte[] getColor();
	public void setColor(byte[] value);
}
