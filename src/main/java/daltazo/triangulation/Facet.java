package daltazo.triangulation;

/**
 * A face of a hull: a triangle of a 3D hull, or a tetrahedron of a 4D hull, which stands for a
 * Delaunay cell when the hull is of lifted 3D points. In 3D neighbor[i] lies across the edge from
 * corner[i] to corner[i+1]; in 4D across the face of corners i, i+1 and i+2 (mod 4).
 */
public class Facet {
    /** The visit stamp source; each walk over the facets takes a fresh value. */
    public static int seq;

    public Vertex[] corner;
    public Facet[] neighbor;
    /** The alpha ranges of the four faces of a 4D facet. */
    public AlphaTriangle[] triangle;
    public int data;
    /** The unit outward normal and the plane's distance from the origin along it. */
    public double normalX, normalY, normalZ, normalW;
    public double distance;
    public double radiusOfSmallestCircumsphere;

    boolean discarded;
    int lastVisit;
    /**
     * The outside set: points that lie beyond this facet, kept until it is replaced.
     */
    OptimizedVector associatedVertices = new OptimizedVector(0);

    /** A triangle with the normal (b-a)x(c-a) of the first three coordinates. */
    public Facet(Vertex a, Vertex b, Vertex c) {
        corner = new Vertex[]{a, b, c};
        neighbor = new Facet[3];
        // Corner order sets the side of the normal: a, b and c appear counter-clockwise when seen
        // from the side it points to.
        Vertex n = b.subtract(a).cross(c.subtract(a)).normalize();
        normalX = n.coordinates[0];
        normalY = n.coordinates[1];
        normalZ = n.coordinates[2];
        // Distance is n·a, so the corners lie on the plane and signedDistance(a) is 0.
        distance = normalX * a.coordinates[0] + normalY * a.coordinates[1] + normalZ * a.coordinates[2];
    }

    /** A tetrahedron of 4D points; the normal's sign is set by the hull builder. */
    Facet(Vertex a, Vertex b, Vertex c, Vertex d) {
        corner = new Vertex[]{a, b, c, d};
        neighbor = new Facet[4];
        triangle = new AlphaTriangle[4];
        double[] u = b.subtract(a).coordinates, v = c.subtract(a).coordinates, w = d.subtract(a).coordinates;
        // These cofactors form the 4D cross product of u, v and w, which is orthogonal to all
        // three.
        normalX = det3(u[1], u[2], u[3], v[1], v[2], v[3], w[1], w[2], w[3]);
        normalY = -det3(u[0], u[2], u[3], v[0], v[2], v[3], w[0], w[2], w[3]);
        normalZ = det3(u[0], u[1], u[3], v[0], v[1], v[3], w[0], w[1], w[3]);
        normalW = -det3(u[0], u[1], u[2], v[0], v[1], v[2], w[0], w[1], w[2]);
        double length = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ + normalW * normalW);
        // A flat tetrahedron keeps a zero normal. Its distance is then 0, and no point counts as
        // outside.
        if (length > 0) {
            normalX /= length;
            normalY /= length;
            normalZ /= length;
            normalW /= length;
        }
        // Distance is still 0 here, so this gives n·a, the plane's offset.
        distance = signedDistance(a);
    }

    static double det3(double a, double b, double c, double d, double e, double f, double g, double h, double i) {
        // The determinant of the rows (a,b,c), (d,e,f) and (g,h,i), expanded along the first row.
        return a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
    }

    /** The distance of v from the facet's plane, positive on the outer side. */
    double signedDistance(Vertex v) {
        double[] p = v.coordinates;
        double d = normalX * p[0] + normalY * p[1] + normalZ * p[2] - distance;
        // The fourth coordinate counts only for 4D facets.
        if (corner.length == 4)
            d += normalW * p[3];
        return d;
    }

    void flip() {
        normalX = -normalX;
        normalY = -normalY;
        normalZ = -normalZ;
        normalW = -normalW;
        // Negating the distance too keeps the plane and swaps only its outer side.
        distance = -distance;
    }

    public boolean outside(Vertex v) {
        // Points on the plane are not outside.
        return signedDistance(v) > 0;
    }

    /** Keeps v in this facet's outside set if it lies outside; returns whether it does. */
    public boolean add(Vertex v) {
        if (!outside(v))
            return false;
        associatedVertices.addElement(v);
        return true;
    }

    /** The vertex of the outside set that lies farthest from the facet. */
    public Vertex extreme() {
        Vertex best = null;
        // Returns null when the outside set is empty; on ties the first vertex found is kept.
        double bestDistance = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < associatedVertices.size(); i++) {
            Vertex v = (Vertex) associatedVertices.elementAt(i);
            double d = signedDistance(v);
            if (d > bestDistance) {
                bestDistance = d;
                best = v;
            }
        }
        return best;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public Vertex[] getVertices() {
        return corner;
    }

    /** The radius of the sphere through the four corners (first three coordinates). */
    public void calculateRadiusOfSmallestCircumsphere() {
        double[] a = corner[0].coordinates;
        // The centre c is as far from each corner p as from a, so 2(p-a)·c = |p|²-|a|². For
        // (0,0,0), (2,0,0), (0,2,0), (0,0,2) this gives c = (1,1,1) and radius √3.
        double[][] m = new double[3][3];
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            double[] p = corner[i + 1].coordinates;
            for (int j = 0; j < 3; j++)
                m[i][j] = 2 * (p[j] - a[j]);
            r[i] = p[0] * p[0] + p[1] * p[1] + p[2] * p[2] - a[0] * a[0] - a[1] * a[1] - a[2] * a[2];
        }
        double det = det3(m[0][0], m[0][1], m[0][2], m[1][0], m[1][1], m[1][2], m[2][0], m[2][1], m[2][2]);
        // Coplanar corners have no unique sphere, so the radius is set to MAX_VALUE. Only an exact
        // zero is caught; nearly flat corners give a huge radius.
        if (det == 0) {
            radiusOfSmallestCircumsphere = Double.MAX_VALUE;
            return;
        }
        double cx = det3(r[0], m[0][1], m[0][2], r[1], m[1][1], m[1][2], r[2], m[2][1], m[2][2]) / det;
        double cy = det3(m[0][0], r[0], m[0][2], m[1][0], r[1], m[1][2], m[2][0], r[2], m[2][2]) / det;
        double cz = det3(m[0][0], m[0][1], r[0], m[1][0], m[1][1], r[1], m[2][0], m[2][1], r[2]) / det;
        radiusOfSmallestCircumsphere = Math.sqrt((cx - a[0]) * (cx - a[0]) + (cy - a[1]) * (cy - a[1]) + (cz - a[2]) * (cz - a[2]));
    }

    /**
     * Which side of the face of corners i, i+1, i+2 the point lies on, relative to the fourth
     * corner: positive on the far side of the face, negative on the corner's side.
     */
    private double faceSide(int i, Vertex v) {
        // Face i uses corners i, i+1 and i+2, as neighbor[i] does; corner i+3 is the one opposite
        // it.
        double[] a = corner[i].coordinates, b = corner[(i + 1) % 4].coordinates, c = corner[(i + 2) % 4].coordinates;
        double[] o = corner[(i + 3) % 4].coordinates, p = v.coordinates;
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double sideOfPoint = nx * (p[0] - a[0]) + ny * (p[1] - a[1]) + nz * (p[2] - a[2]);
        double sideOfCorner = nx * (o[0] - a[0]) + ny * (o[1] - a[1]) + nz * (o[2] - a[2]);
        // The sign is taken from the opposite corner, so the result does not depend on the face's
        // winding. A point on the face gives 0.
        return sideOfCorner > 0 ? -sideOfPoint : sideOfPoint;
    }

    /**
     * Walks from this tetrahedron through its neighbours towards v and returns the one where the
     * walk ends, which holds v when v lies inside the triangulation.
     */
    public Facet getClosestTetrahedron(Vertex v, int seq) {
        Facet f = this;
        while (true) {
            // Stamping each visited facet keeps the walk from going round in circles; each walk
            // needs a fresh seq.
            f.lastVisit = seq;
            Facet next = null;
            // The first face that v lies beyond is crossed.
            for (int i = 0; i < 4 && next == null; i++) {
                Facet n = f.neighbor[i];
                if (n != null && n.lastVisit != seq && f.faceSide(i, v) > 0)
                    next = n;
            }
            // The walk ends inside v's tetrahedron, at the hull boundary, or where every such
            // neighbour was already visited. contains tells these apart.
            if (next == null)
                return f;
            f = next;
        }
    }

    /** Whether v lies inside this tetrahedron or on its boundary. */
    public boolean contains(Vertex v) {
        for (int i = 0; i < 4; i++)
            if (faceSide(i, v) > 0)
                return false;
        return true;
    }

    /** Whether v, lying in the plane of this triangle, lies inside it or on its edges. */
    public boolean vertexInTriangle(Vertex v) {
        // n is not normalised, because only the signs of the products matter.
        Vertex n = corner[1].subtract(corner[0]).cross(corner[2].subtract(corner[0]));
        for (int i = 0; i < 3; i++) {
            Vertex edge = corner[(i + 1) % 3].subtract(corner[i]);
            // n comes from the same corners, so the test works for either winding; a point on an
            // edge passes.
            if (edge.cross(v.subtract(corner[i])).dot(n) < 0)
                return false;
        }
        return true;
    }
}
