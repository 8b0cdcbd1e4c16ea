package daltazo.triangulation;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

/**
 * A point of a gamut's boundary in a hue plane: its chroma (negative on the far side of the
 * neutral axis) and its lightness y, both in the colour space's scaled units. Points come from a
 * pool, to which release hands them back.
 */
public class GamutBoundaryPoint {
    /**
     * Shared by every thread; getGBP and release touch it only under the class lock. The other
     * methods do not take that lock.
     */
    private static final ArrayList<GamutBoundaryPoint> pool = new ArrayList<GamutBoundaryPoint>();

    public float chroma, y;

    public static synchronized GamutBoundaryPoint getGBP() {
        if (pool.isEmpty())
            return new GamutBoundaryPoint();
        // Taking from the end avoids shifting the list. A reused point keeps its old chroma and y,
        // so callers set both.
        return pool.remove(pool.size() - 1);
    }

    /** Hands every point of the list back to the pool, and empties the list. */
    public static synchronized void release(ArrayList points) {
        // Once released, the list's points may be handed out again by getGBP, so nobody may keep
        // using them. Release each point only once.
        for (Object point : points)
            pool.add((GamutBoundaryPoint) point);
        points.clear();
    }

    /** The point of largest chroma. */
    public static GamutBoundaryPoint getCuspPoint(ArrayList points) {
        // On an empty list this stays null, and getCusp then throws a NullPointerException. On
        // equal chroma the earlier point wins.
        GamutBoundaryPoint cusp = null;
        for (Object point : points) {
            GamutBoundaryPoint p = (GamutBoundaryPoint) point;
            if (cusp == null || p.chroma > cusp.chroma)
                cusp = p;
        }
        return cusp;
    }

    /** The lightness of the point of largest chroma. */
    public static float getCusp(ArrayList points) {
        return getCuspPoint(points).y;
    }

    /** The point of the segment ab nearest to p, as a new point. */
    public static GamutBoundaryPoint getClosest(GamutBoundaryPoint a, GamutBoundaryPoint b, GamutBoundaryPoint p) {
        float dc = b.chroma - a.chroma, dy = b.y - a.y;
        float lengthSquared = dc * dc + dy * dy;
        // t is the position of p's projection along ab. For a=(0,0), b=(10,0), p=(4,3), t=0.4
        // gives (4,0), and p=(15,0) clamps to b. If a and b coincide, the result is a.
        float t = lengthSquared == 0 ? 0 : ((p.chroma - a.chroma) * dc + (p.y - a.y) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        // Comes from the pool; the caller releases it.
        GamutBoundaryPoint closest = getGBP();
        closest.chroma = a.chroma + t * dc;
        closest.y = a.y + t * dy;
        return closest;
    }

    /**
     * Back to the colour space's internal coordinates, for the hue of ImprovedSegmentMaxima.hue:
     * the chroma runs along (sin hue, cos hue) in the x-z plane from the neutral axis at 0.5.
     */
    public Vector3f getVector(float hue, float[] scale) {
        // Inverse of Tetrahedron.findBoundary's mapping. With hue π/2, chroma 20 and scale[0] 200,
        // x is 0.5+0.1=0.6 and z stays 0.5.
        return new Vector3f(0.5f + chroma * (float) Math.sin(hue) / scale[0],
                y / scale[1],
                0.5f + chroma * (float) Math.cos(hue) / scale[2]);
    }
}
