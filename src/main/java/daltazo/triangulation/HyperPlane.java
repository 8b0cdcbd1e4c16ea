/*
 * Represents an oriented plane as a normalized normal plus an offset d equal to normal·p1.
 * outside(p) is true only when p lies strictly on the normal's side, so points on the plane count
 * as inside. QuickHull uses the two-point form to choose its third seed vertex.
 */
package daltazo.triangulation;

public class HyperPlane {
    public static final Vertex zVector = new Vertex(0.0, 0.0, 1.0);
    Vertex normal;
    double d;

    public HyperPlane(Vertex p1, Vertex p2, Vertex p3) {
        // Swapping p2 and p3 flips the normal, so point order decides which side counts as
        // outside.
        normal = p2.subtract(p1).cross(p3.subtract(p1));
        normal = normal.normalize();
        d = normal.dot(p1);
    }

    public HyperPlane(Vertex p1, Vertex p2) {
        // The normal is perpendicular to both p2−p1 and the z axis, which gives the vertical plane
        // through the two points.
        normal = p2.subtract(p1).cross(zVector);
        normal = normal.normalize();
        d = normal.dot(p1);
    }
    
    // same as the two-point plane, but the normal gets an explicit fourth coordinate of 0
    public HyperPlane(Vertex p1, Vertex p2, int value) {
        normal = p2.subtract(p1).cross(zVector);
        normal = normal.normalize();
        normal = new Vertex(normal.coordinates[0],normal.coordinates[1],
            	normal.coordinates[2],0.0);
        d = normal.dot(p1);
    }
    
    public boolean outside(Vertex p) {
        return normal.dot(p) > d;
    }

    public void assign(Vertex p1, Vertex p2, Vertex p3) {
        normal = p2.subtract(p1).cross(p3.subtract(p1));
        normal = normal.normalize();
        d = normal.dot(p1);
    }
}
