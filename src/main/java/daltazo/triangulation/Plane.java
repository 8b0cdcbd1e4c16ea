package daltazo.triangulation;

import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;

/**
 * A plane through three points a, b and c, with the unit normal (b-a)x(c-a); points on the side
 * the normal points to are classified 1, points behind it -1.
 */
public class Plane {
    /** Points closer to the plane than this are classified 0 by classifyPoint. */
    private static final float TOLERANCE = 1e-5f;

    public float normalX, normalY, normalZ;
    public float distance;

    public Plane() {
    }

    public Plane(Tuple3f a, Tuple3f b, Tuple3f c) {
        set(a, b, c);
    }

    public Plane(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz) {
        set(ax, ay, az, bx, by, bz, cx, cy, cz);
    }

    public void set(Tuple3f a, Tuple3f b, Tuple3f c) {
        set(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
    }

    /**
     * When the points are collinear or coincide, the normal stays zero and distance 0. Every point
     * then gets distance 0 and classifies 0.
     */
    public void set(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz) {
        float ux = bx - ax, uy = by - ay, uz = bz - az;
        float vx = cx - ax, vy = cy - ay, vz = cz - az;
        normalX = uy * vz - uz * vy;
        normalY = uz * vx - ux * vz;
        normalZ = ux * vy - uy * vx;
        float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (length > 0) {
            normalX /= length;
            normalY /= length;
            normalZ /= length;
        }
        // Makes distanceTo(a)=0, so a, b and c all lie on the plane.
        distance = normalX * ax + normalY * ay + normalZ * az;
    }

    /** The signed distance of a point from the plane, positive on the normal's side. */
    public float distanceTo(float x, float y, float z) {
        // A true distance only while the normal has unit length. For a degenerate plane it is
        // always 0.
        return normalX * x + normalY * y + normalZ * z - distance;
    }

    /** Turns the plane around, so that its two sides swap. */
    void flip() {
        normalX = -normalX;
        normalY = -normalY;
        normalZ = -normalZ;
        // Negating distance too keeps the same points on the plane.
        distance = -distance;
    }

    /** 1 in front of the plane, -1 behind it, 0 within a small tolerance of it. */
    public int classifyPoint(float x, float y, float z) {
        float d = distanceTo(x, y, z);
        // TOLERANCE is absolute, in the same units as the coordinates.
        if (d > TOLERANCE) return 1;
        if (d < -TOLERANCE) return -1;
        return 0;
    }

    /** Like classifyPoint, without tolerance. */
    public int classifyPoint2(float x, float y, float z) {
        float d = distanceTo(x, y, z);
        if (d > 0) return 1;
        if (d < 0) return -1;
        return 0;
    }

    /** The foot of the perpendicular from the point onto the plane. */
    public Point3f projectPointToPlane(float x, float y, float z) {
        float d = distanceTo(x, y, z);
        // For the plane y=0 with normal (0,1,0), the point (2,3,4) has d=3 and projects to
        // (2,0,4).
        return new Point3f(x - d * normalX, y - d * normalY, z - d * normalZ);
    }
}
