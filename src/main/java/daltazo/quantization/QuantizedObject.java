/*
 * Plain data holder with public fields and no behavior of its own.
 */
package daltazo.quantization;

public class QuantizedObject
{
    
    public float[] points;
    public int numPoints;
    
    public int[][] pointToColorIndex;
    public int[] pointToColorCount;
    
    public int[] pointToPixelCount;
    
}
