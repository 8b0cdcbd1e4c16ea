package daltazo.triangulation;

import daltazo.pickable.PickableObject;

import java.util.ArrayList;
import java.util.HashSet;

import javax.vecmath.Vector3f;

/**
 * One cone of a star-shaped gamut: corner 0 is the gamut's centre and corners 1 to 3 are one
 * triangle of its surface. plane[3] is the outer face, with the centre behind it, and plane[i] for
 * i = 0..2 the side face through the centre and corners i+1 and (i+1)%3+1, with the remaining
 * corner behind it; neighbor i is the cone across plane[i]. An image gamut's cones also keep the
 * colours that lie in them, with their barycentric weights.
 */
public class Tetrahedron {
    public Plane[] plane = new Plane[4];
    /** The start position of corner I along axis J. */
    public float cornerpos0_0, cornerpos0_1, cornerpos0_2;
    public float cornerpos1_0, cornerpos1_1, cornerpos1_2;
    public float cornerpos2_0, cornerpos2_1, cornerpos2_2;
    public float cornerpos3_0, cornerpos3_1, cornerpos3_2;

    private PickableObject[] corner;
    private Tetrahedron[] neighbor = new Tetrahedron[3];
    private int colorCount;
    private int added;
    private int[] colorIndices;
    private float[] positions;
    private float[][] weights;

    public Tetrahedron(PickableObject c0, PickableObject c1, PickableObject c2, PickableObject c3) {
        corner = new PickableObject[]{c0, c1, c2, c3};
        float[][] p = new float[4][];
        for (int i = 0; i < 4; i++)
            p[i] = corner[i].getPosition();
        cornerpos0_0 = p[0][0]; cornerpos0_1 = p[0][1]; cornerpos0_2 = p[0][2];
        cornerpos1_0 = p[1][0]; cornerpos1_1 = p[1][1]; cornerpos1_2 = p[1][2];
        cornerpos2_0 = p[2][0]; cornerpos2_1 = p[2][1]; cornerpos2_2 = p[2][2];
        cornerpos3_0 = p[3][0]; cornerpos3_1 = p[3][1]; cornerpos3_2 = p[3][2];
        buildPlanes(p);
    }

    /** Builds the four planes through the given corners, each turned with the free corner behind. */
    private void buildPlanes(float[][] p) {
        for (int i = 0; i < 4; i++) {
            // i=0..2 gives the side faces (0,1,2 free 3), (0,2,3 free 1) and (0,3,1 free 2). i=3
            // gives the outer face 1,2,3 with corner 0 free.
            int a = i < 3 ? 0 : 1, b = i < 3 ? i + 1 : 2, c = i < 3 ? (i + 1) % 3 + 1 : 3, free = i < 3 ? (i + 2) % 3 + 1 : 0;
            plane[i] = new Plane(p[a][0], p[a][1], p[a][2], p[b][0], p[b][1], p[b][2], p[c][0], p[c][1], p[c][2]);
            // After this, a positive distance means beyond that face. A degenerate plane has
            // distance 0 and is not flipped.
            if (plane[i].distanceTo(p[free][0], p[free][1], p[free][2]) > 0)
                plane[i].flip();
        }
    }

    public float[][] getCorners() {
        float[][] current = new float[4][];
        for (int i = 0; i < 4; i++)
            current[i] = corner[i].getPosition();
        return current;
    }

    public float[][] getStartCorners() {
        return new float[][]{{cornerpos0_0, cornerpos0_1, cornerpos0_2}, {cornerpos1_0, cornerpos1_1, cornerpos1_2},
                {cornerpos2_0, cornerpos2_1, cornerpos2_2}, {cornerpos3_0, cornerpos3_1, cornerpos3_2}};
    }

    public void setNeighbor(int i, Tetrahedron t) {
        neighbor[i] = t;
    }

    public Tetrahedron getNeighbor(int i) {
        return neighbor[i];
    }

    /**
     * Walks from cone to cone towards the one that holds the direction of the point from the
     * centre; from is the cone the walk came from, which it does not step back to. A point within
     * the tolerance of a side face counts as inside.
     */
    public Tetrahedron findSegmentTetrahedron(Tetrahedron from, float x, float y, float z) {
        return walk(from, x, y, z, 1e-5f);
    }

    /** Like findSegmentTetrahedron, without tolerance. */
    public Tetrahedron findSegmentTetrahedron2(Tetrahedron from, float x, float y, float z) {
        return walk(from, x, y, z, 0f);
    }

    /**
     * Each step crosses the side face the point lies farthest beyond, by more than the tolerance.
     * Missing neighbours are never crossed.
     */
    private Tetrahedron walk(Tetrahedron from, float x, float y, float z, float tolerance) {
        Tetrahedron current = this, previous = from;
        // A walk may circle around a corner's ray; then every cone is searched instead.
        for (int step = 0; step < 1000; step++) {
            int side = -1;
            float farthest = tolerance;
            for (int i = 0; i < 3; i++) {
                float d = current.plane[i].distanceTo(x, y, z);
                // Skipping previous only stops stepping straight back, so longer cycles are cut
                // off by the step limit.
                if (d > farthest && current.neighbor[i] != null && current.neighbor[i] != previous) {
                    farthest = d;
                    side = i;
                }
            }
            if (side < 0)
                return current;
            previous = current;
            current = current.neighbor[side];
        }
        return search(x, y, z);
    }

    /** The cone reachable from this one whose side faces the point lies least outside of. */
    private Tetrahedron search(float x, float y, float z) {
        ArrayList<Tetrahedron> queue = new ArrayList<Tetrahedron>();
        HashSet<Tetrahedron> seen = new HashSet<Tetrahedron>();
        queue.add(this);
        seen.add(this);
        Tetrahedron best = this;
        float bestDistance = Float.MAX_VALUE;
        for (int q = 0; q < queue.size(); q++) {
            Tetrahedron t = queue.get(q);
            // The largest side distance; 0 or less means the point is inside the cone. Only cones
            // linked through neighbours are searched.
            float outside = Math.max(t.plane[0].distanceTo(x, y, z), Math.max(t.plane[1].distanceTo(x, y, z), t.plane[2].distanceTo(x, y, z)));
            if (outside < bestDistance) {
                bestDistance = outside;
                best = t;
            }
            for (Tetrahedron n : t.neighbor)
                if (n != null && seen.add(n))
                    queue.add(n);
        }
        return best;
    }

    /** Whether the point's direction from the centre lies within this cone. */
    public boolean isInSegment(float x, float y, float z) {
        // plane[3] is not tested, so points beyond the outer face still count as in the segment.
        for (int i = 0; i < 3; i++)
            if (plane[i].classifyPoint(x, y, z) == 1)
                return false;
        return true;
    }

    /**
     * Whether every corner lies behind, or within the tolerance of, the planes it is not on. With
     * fix, a failing cone's planes are built again from the corners' current positions.
     */
    public boolean test(boolean fix) {
        float[][] p = getCorners();
        boolean ok = plane[3].classifyPoint(p[0][0], p[0][1], p[0][2]) != 1;
        for (int i = 0; i < 3; i++) {
            // The same free corner that buildPlanes uses for side i.
            float[] free = p[(i + 2) % 3 + 1];
            ok &= plane[i].classifyPoint(free[0], free[1], free[2]) != 1;
        }
        if (!ok && fix)
            buildPlanes(p);
        return ok;
    }

    /** Counts one more colour before finalizeColorIndices. */
    public void addColor() {
        // Colours are counted first, then finalizeColorIndices allocates, then addColor(int,
        // float[]) fills. Filling more than were counted throws ArrayIndexOutOfBoundsException.
        colorCount++;
    }

    public void finalizeColorIndices() {
        colorIndices = new int[colorCount];
        positions = new float[3 * colorCount];
        weights = new float[colorCount][];
        // Calling this again drops every colour already added.
        added = 0;
    }

    /** Keeps a colour lying in this cone, with its barycentric weights for the start corners. */
    public void addColor(int colorIndex, float[] position) {
        colorIndices[added] = colorIndex;
        System.arraycopy(position, 0, positions, 3 * added, 3);
        // Weights refer to the start corners, so Σ w_i · corner_i gives back the position as
        // built.
        weights[added++] = barycentric(getStartCorners(), position);
    }

    private static float[] barycentric(float[][] c, float[] p) {
        float[][] m = new float[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                m[i][j] = c[j + 1][i] - c[0][i];
        float[] r = {p[0] - c[0][0], p[1] - c[0][1], p[2] - c[0][2]};
        double det = Facet.det3(m[0][0], m[0][1], m[0][2], m[1][0], m[1][1], m[1][2], m[2][0], m[2][1], m[2][2]);
        float[] w = new float[4];
        // For a flat cone all weight goes to corner 0.
        if (det == 0) {
            w[0] = 1;
            return w;
        }
        w[1] = (float) (Facet.det3(r[0], m[0][1], m[0][2], r[1], m[1][1], m[1][2], r[2], m[2][1], m[2][2]) / det);
        w[2] = (float) (Facet.det3(m[0][0], r[0], m[0][2], m[1][0], r[1], m[1][2], m[2][0], r[2], m[2][2]) / det);
        w[3] = (float) (Facet.det3(m[0][0], m[0][1], r[0], m[1][0], m[1][1], r[1], m[2][0], m[2][1], r[2]) / det);
        // The weights sum to 1 and are negative outside the cone. With corners at the origin and
        // the three unit axes, p=(0.2,0.3,0.1) gives (0.4,0.2,0.3,0.1).
        w[0] = 1 - w[1] - w[2] - w[3];
        return w;
    }

    public float[] getPositions() {
        return positions;
    }

    public float[][] getWeights() {
        return weights;
    }

    public int[] getColorIndices() {
        return colorIndices;
    }

    /**
     * The closed polygon, as Vector3f points in order, where the plane cuts the surface of the
     * gamut all as it was built; false when it does not. start is a cone of the gamut.
     */
    public static boolean findBoundary(Plane cut, Tetrahedron[] all, Tetrahedron start, ArrayList out) {
        ArrayList<Vector3f[]> segments = new ArrayList<Vector3f[]>();
        for (Tetrahedron t : all) {
            float[][] p = t.getStartCorners();
            Vector3f[] segment = new Vector3f[2];
            int found = 0;
            // Only the three surface edges are cut; edges through the centre are not.
            for (int i = 1; i <= 3; i++) {
                float[] a = p[i], b = p[i % 3 + 1];
                // The same edge of two neighbouring cones must give the very same point.
                if (a[0] > b[0] || (a[0] == b[0] && (a[1] > b[1] || (a[1] == b[1] && a[2] > b[2])))) {
                    float[] swap = a;
                    a = b;
                    b = swap;
                }
                float da = cut.distanceTo(a[0], a[1], a[2]), db = cut.distanceTo(b[0], b[1], b[2]);
                // A corner exactly on the plane counts as in front. With da=2 and db=-1, s=2/3.
                if ((da >= 0) != (db >= 0) && found < 2) {
                    float s = da / (da - db);
                    segment[found++] = new Vector3f(a[0] + s * (b[0] - a[0]), a[1] + s * (b[1] - a[1]), a[2] + s * (b[2] - a[2]));
                }
            }
            if (found == 2)
                segments.add(segment);
        }
        if (segments.isEmpty())
            return false;
        Vector3f[] first = segments.remove(segments.size() - 1);
        out.add(first[0]);
        Vector3f end = first[1];
        // Segments are joined end to end until none is left at the loose end, which is back at the
        // first point once the polygon is closed.
        while (true) {
            int next = -1, side = 0;
            // Squared distance, so ends must meet within 1e-6.
            float nearest = 1e-12f;
            for (int i = 0; i < segments.size(); i++)
                for (int k = 0; k < 2; k++) {
                    Vector3f p = segments.get(i)[k];
                    float distance = (p.x - end.x) * (p.x - end.x) + (p.y - end.y) * (p.y - end.y) + (p.z - end.z) * (p.z - end.z);
                    if (distance <= nearest) {
                        nearest = distance;
                        next = i;
                        side = k;
                    }
                }
            if (next < 0)
                break;
            // The last end is not added, because in a closed polygon it is the first point again.
            // When the cut makes several loops, only the loop holding the last segment is
            // returned.
            out.add(end);
            end = segments.remove(next)[1 - side];
        }
        return true;
    }

    /**
     * The boundary in the hue plane cut as GamutBoundaryPoints: chroma and lightness in scaled
     * units, chroma negative on the side of the neutral axis away from the colour, whose x and z
     * lie above 0.5 where xAbove and zAbove say so.
     */
    public static boolean findBoundary(Plane cut, Tetrahedron[] all, Tetrahedron start, ArrayList out,
                                       float[] scale, boolean xAbove, boolean zAbove, float hue) {
        ArrayList polygon = new ArrayList();
        if (!findBoundary(cut, all, start, polygon))
            return false;
        float sinHue = (float) Math.sin(hue), cosHue = (float) Math.cos(hue);
        for (Object o : polygon) {
            Vector3f v = (Vector3f) o;
            float dx = v.x - 0.5f, dz = v.z - 0.5f;
            // Uses the axis where the hue's component is larger, so the sign test is not made on a
            // near-zero offset.
            boolean near = Math.abs(sinHue) > Math.abs(cosHue) ? (dx > 0) == xAbove : (dz > 0) == zAbove;
            GamutBoundaryPoint point = GamutBoundaryPoint.getGBP();
            // With dx=0.1, dz=0 and scale[0]=200, chroma is ±20.
            point.chroma = (float) Math.sqrt(dx * scale[0] * dx * scale[0] + dz * scale[2] * dz * scale[2]) * (near ? 1 : -1);
            point.y = v.y * scale[1];
            out.add(point);
        }
        return true;
    }

    /** The crossing of the line (c0, l0) + t (dc, dl) with the closed polygon nearest to its start. */
    public static GamutBoundaryPoint findClosestIntersection(ArrayList polygon, float c0, float l0, float dc, float dl) {
        return intersect(polygon, c0, l0, dc, dl, true);
    }

    /** The crossing of the line (c0, l0) + t (dc, dl) with the closed polygon of largest chroma. */
    public static GamutBoundaryPoint findExtremeIntersection(ArrayList polygon, float c0, float l0, float dc, float dl) {
        return intersect(polygon, c0, l0, dc, dl, false);
    }

    private static GamutBoundaryPoint intersect(ArrayList polygon, float c0, float l0, float dc, float dl, boolean closest) {
        GamutBoundaryPoint best = null;
        float bestKey = Float.POSITIVE_INFINITY;
        int n = polygon.size();
        for (int i = 0; i < n; i++) {
            GamutBoundaryPoint a = (GamutBoundaryPoint) polygon.get(i), b = (GamutBoundaryPoint) polygon.get((i + 1) % n);
            float ec = b.chroma - a.chroma, ey = b.y - a.y;
            float det = ec * dl - dc * ey;
            // Edges parallel to the line are skipped.
            if (det == 0)
                continue;
            float t = (ec * (a.y - l0) - ey * (a.chroma - c0)) / det;
            float s = (dc * (a.y - l0) - dl * (a.chroma - c0)) / det;
            // s is the position along the edge; the wrap in polygon.get closes the polygon. For
            // the edge (0,0) to (0,10) and the line from (-5,5) along (1,0), t=5 and s=0.5 give
            // (0,5).
            if (s < 0 || s > 1)
                continue;
            // t may take either sign. Using key = -chroma makes the largest chroma win.
            float key = closest ? Math.abs(t) : -(c0 + t * dc);
            if (key < bestKey) {
                bestKey = key;
                // One pooled point is reused for each better crossing. The result is null when
                // nothing crosses, and the caller releases it.
                if (best == null)
                    best = GamutBoundaryPoint.getGBP();
                best.chroma = c0 + t * dc;
                best.y = l0 + t * dl;
            }
        }
        return best;
    }
}
