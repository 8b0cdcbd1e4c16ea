package daltazo.quantization;

/**
 * Axis-aligned bounds of a box in color space plus the indices of the distinct colors it holds.
 */
class ColorNode
{
    public float minX,maxX,minY,maxY,minZ,maxZ;
    
    public int colorsRegistered;
    public int[] colorIndex;
    public float centerX,centerY,centerZ;

    // Cached comparator metric; 0 means not yet computed
    public float comparatorData;

}
