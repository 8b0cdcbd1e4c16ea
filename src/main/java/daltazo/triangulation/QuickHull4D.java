package daltazo.triangulation;

import java.util.HashMap;

/**
 * The convex hull of 4D points, built incrementally as QuickHull builds the 3D one. For points
 * lifted with Vertex.addDimension, the facets whose normal has a negative w are the cells of the
 * Delaunay triangulation of the 3D points.
 */
public class QuickHull4D {
    /** Points closer to a facet than this, relative to the largest coordinate, are not outside. */
    private double epsilon;

    /**
     * Returns every facet made; callers skip those marked discarded. Needs at least five points
     * that do not all lie in one hyperplane.
     */
    public OptimizedVector build4D(Vertex[] points) {
        double largest = 0;
        for (Vertex v : points)
            for (double c : v.coordinates)
                largest = Math.max(largest, Math.abs(c));
        // Scales with the data and never drops below 1e-12. A largest coordinate of 1000 gives
        // 1e-9.
        epsilon = 1e-12 * Math.max(largest, 1);

        Vertex[] simplex = initialSimplex(points);
        double[] inner = new double[4];
        for (Vertex v : simplex)
            for (int i = 0; i < 4; i++)
                inner[i] += v.coordinates[i] / 5;
        Vertex interior = new Vertex(inner[0], inner[1], inner[2], inner[3]);

        OptimizedVector queue = new OptimizedVector(1000);
        Facet[] first = new Facet[5];
        // first[left] leaves out simplex[left], so it is the facet opposite that corner.
        for (int left = 0; left < 5; left++) {
            Vertex[] c = new Vertex[4];
            for (int i = 0, k = 0; i < 5; i++)
                if (i != left) c[k++] = simplex[i];
            first[left] = newFacet(c[0], c[1], c[2], c[3], interior);
            queue.addElement(first[left]);
        }
        // Any two of the five facets share three corners, so each facet gets a neighbour on all
        // four faces.
        for (int a = 0; a < 5; a++)
            for (int b = 0; b < 5; b++)
                if (a != b) link(first[a], first[b]);
        for (Vertex v : points) {
            v.isAssigned = false;
            // A point goes to the outside set of the first facet it is outside. A point outside
            // none is already inside the hull and is never looked at again.
            for (int i = 0; i < 5 && !v.isAssigned; i++)
                if (v != simplex[i] && isOutside(first[i], v)) {
                    first[i].associatedVertices.addElement(v);
                    v.isAssigned = true;
                }
        }

        OptimizedVector visible = new OptimizedVector(100);
        OptimizedVector horizon = new OptimizedVector(100);
        OptimizedVector orphans = new OptimizedVector(100);
        HashMap<String, Facet> openEdges = new HashMap<String, Facet>();
        // The queue grows during the loop, hence the index loop. Discarded facets and facets with
        // no outside points are skipped but stay in the result.
        for (int q = 0; q < queue.size(); q++) {
            Facet f = (Facet) queue.elementAt(q);
            if (f.discarded || f.associatedVertices.size() == 0)
                continue;
            Vertex p = f.extreme();
            // A fresh stamp per pass marks visited facets without clearing flags afterwards.
            int time = ++Facet.seq;
            visible.clear();
            horizon.clear();
            orphans.clear();
            f.discarded = true;
            f.lastVisit = time;
            visible.addElement(f);
            // Every facet that sees p goes; the faces between them and the rest form the horizon.
            for (int i = 0; i < visible.size(); i++) {
                Facet v = (Facet) visible.elementAt(i);
                orphans.append(v.associatedVertices);
                for (int k = 0; k < 4; k++) {
                    Facet n = v.neighbor[k];
                    // A neighbour already stamped in this pass is not tested again. If it is not
                    // discarded, the face to it is a horizon face.
                    if (n.lastVisit != time) {
                        n.lastVisit = time;
                        if (isOutside(n, p)) {
                            n.discarded = true;
                            visible.addElement(n);
                            continue;
                        }
                    }
                    if (!n.discarded) {
                        horizon.addElement(v);
                        // The horizon is kept as flat pairs of facet and face index, read two at a
                        // time below.
                        horizon.addElement(Integer.valueOf(k));
                    }
                }
            }
            openEdges.clear();
            // Only facets made from here on take the orphans of this pass.
            int firstNew = queue.size();
            for (int h = 0; h < horizon.size(); h += 2) {
                Facet v = (Facet) horizon.elementAt(h);
                int k = (Integer) horizon.elementAt(h + 1);
                Facet outer = v.neighbor[k];
                // Face k of a facet is its corners k, k+1 and k+2 mod 4, as link tests. Given that
                // order, face 0 of the new facet is the horizon face and faces 1..3 contain p.
                Facet nf = newFacet(v.corner[k], v.corner[(k + 1) % 4], v.corner[(k + 2) % 4], p, interior);
                nf.neighbor[0] = outer;
                for (int j = 0; j < 4; j++)
                    if (outer.neighbor[j] == v)
                        outer.neighbor[j] = nf;
                // Faces 1, 2 and 3 hold p and one edge of the horizon face; the new facet on the
                // same edge lies across them.
                for (int j = 1; j < 4; j++) {
                    Vertex a = nf.corner[j % 3], b = nf.corner[(j + 1) % 3];
                    String key = edgeKey(a, b);
                    // Each horizon edge is shared by exactly two new facets. The first waits in
                    // openEdges and the second links them both ways.
                    Facet other = openEdges.remove(key);
                    if (other == null)
                        openEdges.put(key, nf);
                    else {
                        nf.neighbor[j] = other;
                        for (int m = 1; m < 4; m++)
                            if (other.neighbor[m] == null && sharesEdge(other, m, a, b))
                                other.neighbor[m] = nf;
                    }
                }
                queue.addElement(nf);
            }
            // Orphans outside none of the new facets are now inside the hull and are dropped. p is
            // skipped because it has become a corner.
            for (int i = 0; i < orphans.size(); i++) {
                Vertex o = (Vertex) orphans.elementAt(i);
                if (o == p)
                    continue;
                for (int j = firstNew; j < queue.size(); j++) {
                    Facet nf = (Facet) queue.elementAt(j);
                    if (isOutside(nf, o)) {
                        nf.associatedVertices.addElement(o);
                        break;
                    }
                }
            }
        }
        return queue;
    }

    private static String edgeKey(Vertex a, Vertex b) {
        int ha = System.identityHashCode(a), hb = System.identityHashCode(b);
        // Ordering the two codes makes the key the same for ab and ba.
        return ha < hb ? ha + ":" + hb : hb + ":" + ha;
    }

    /** Whether face m of a new facet (corners of the horizon face, then p) holds the edge ab. */
    private static boolean sharesEdge(Facet f, int m, Vertex a, Vertex b) {
        Vertex x = f.corner[m % 3], y = f.corner[(m + 1) % 3];
        return (x == a && y == b) || (x == b && y == a);
    }

    private boolean isOutside(Facet f, Vertex v) {
        return f.signedDistance(v) > epsilon;
    }

    private static Facet newFacet(Vertex a, Vertex b, Vertex c, Vertex d, Vertex interior) {
        Facet f = new Facet(a, b, c, d);
        // Turned so the interior is behind the facet, which makes a positive distance mean
        // outside.
        if (f.signedDistance(interior) > 0)
            f.flip();
        return f;
    }

    /** Links a to b across the face of a that b holds entirely. */
    private static void link(Facet a, Facet b) {
        for (int k = 0; k < 4; k++) {
            boolean shared = true;
            for (int i = 0; i < 3; i++) {
                Vertex c = a.corner[(k + i) % 4];
                if (c != b.corner[0] && c != b.corner[1] && c != b.corner[2] && c != b.corner[3])
                    shared = false;
            }
            if (shared)
                a.neighbor[k] = b;
        }
    }

    /** Five points spread as far as possible, spanning all four dimensions. */
    private Vertex[] initialSimplex(Vertex[] points) {
        Vertex[] s = new Vertex[5];
        // Starts from the point of least first coordinate; on ties the earlier point is kept.
        s[0] = points[0];
        for (Vertex v : points)
            if (v.coordinates[0] < s[0].coordinates[0]) s[0] = v;
        double[][] basis = new double[4][];
        for (int k = 1; k < 5; k++) {
            double best = -1;
            double[] bestResidual = null;
            for (Vertex v : points) {
                double[] r = v.subtract(s[0]).coordinates;
                // Removes the components along the directions chosen so far, so the point with the
                // largest residual extends the span. For k=1 nothing is removed and s[1] is the
                // point farthest from s[0].
                for (int b = 0; b < k - 1; b++) {
                    double d = 0;
                    for (int i = 0; i < 4; i++) d += r[i] * basis[b][i];
                    for (int i = 0; i < 4; i++) r[i] -= d * basis[b][i];
                }
                double length = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2] + r[3] * r[3]);
                if (length > best) {
                    best = length;
                    s[k] = v;
                    bestResidual = r;
                }
            }
            // If all points lie in one hyperplane, best is 0 here.
            for (int i = 0; i < 4; i++) bestResidual[i] /= best;
            basis[k - 1] = bestResidual;
        }
        return s;
    }
}
