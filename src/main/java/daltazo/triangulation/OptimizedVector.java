/*
 * A growable array whose backing array and count are public and read directly by callers. When
 * full, it grows to twice its length plus one. clear keeps the array, so the capacity is reused
 * rather than released.
 */
package daltazo.triangulation;

public class OptimizedVector {
    public Object[] elementData;
    public int elementCount;

    public OptimizedVector () {
        elementData = new Object[20];
    }

    public OptimizedVector(int size) {
        elementData = new Object[size];
    }

    public void addElement(Object f) {
	if (elementData.length == elementCount)
	{
	    // Growth example: 20 slots become 41, then 83; a vector created with size 0 grows to 1.
	    Object[] oldData = new Object[1+2*elementData.length];
	    System.arraycopy(elementData,0,oldData,0,elementCount);
	    elementData = oldData;
	}
	elementData[elementCount++] = f;
    }

    public void append(OptimizedVector p) {
	if (elementData.length < elementCount+p.elementCount)
	{
	    Object[] oldData = new Object[
		Math.max(1+2*elementData.length, 1+elementCount+p.elementCount)];
	    System.arraycopy(elementData,0,oldData,0,elementCount);
	    elementData = oldData;
	}
	for (int i=0; i<p.elementCount; i++)
	    elementData[elementCount++] = p.elementData[i];
    }

    public Object elementAt(int i) {
        return elementData[i];
    }

    public int size() {
        return elementCount;
    }
    
    public void clear() {
        // Old references stay in the array until later adds overwrite them.
        elementCount = 0;
    }
}
