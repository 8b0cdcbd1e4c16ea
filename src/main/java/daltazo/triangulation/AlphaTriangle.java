package daltazo.triangulation;

/**
 * An alpha range [minU, maxU] for one triangle, plus the time stamp it was last seen at.
 */
public class AlphaTriangle {

    /** 
     * The minimum of the range of alpha values for this triangle
     **/
    public double minU;

    /** 
     * The maximum of the range of alpha values for this triangle
     **/
    public double maxU;

    /** Time when triangle was last seen.                     **/
    public int lastSeen;


    public AlphaTriangle(double minU, double maxU) {
        this.minU = minU;
        this.maxU = maxU;
        lastSeen = 0;
    }
    
}
