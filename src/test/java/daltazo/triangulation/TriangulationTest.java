package daltazo.triangulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import daltazo.pickable.BasicObject3D;

import java.util.ArrayList;
import java.util.Random;

import javax.vecmath.Vector3f;

import org.junit.Test;

public class TriangulationTest {

    /**
     * The eight unit cube corners take x, y and z from bits 0, 1 and 2 of i; twenty more points
     * lie within 0.1 to 0.9. data holds index + 1, so data - 1 indexes the arrays. Fixed seeds
     * keep the runs the same.
     */
    private static Vertex[] cubeWithInnerPoints() {
        Vertex[] v = new Vertex[8 + 20];
        Random random = new Random(1);
        // The hull's callers shake their points a little, so that no four lie in one plane.
        for (int i = 0; i < 8; i++)
            v[i] = new Vertex((i & 1) + 1e-7 * random.nextDouble(), ((i >> 1) & 1) + 1e-7 * random.nextDouble(), ((i >> 2) & 1) + 1e-7 * random.nextDouble());
        for (int i = 8; i < v.length; i++)
            v[i] = new Vertex(0.1 + 0.8 * random.nextDouble(), 0.1 + 0.8 * random.nextDouble(), 0.1 + 0.8 * random.nextDouble());
        for (int i = 0; i < v.length; i++)
            v[i].data = i + 1;
        return v;
    }

    /**
     * build3D also returns discarded facets; only the others form the hull.
     */
    private static ArrayList<Facet> hull(Vertex[] v) {
        OptimizedVector all = new QuickHull().build3D(v);
        ArrayList<Facet> live = new ArrayList<Facet>();
        for (int i = 0; i < all.size(); i++)
            if (!((Facet) all.elementAt(i)).isDiscarded())
                live.add((Facet) all.elementAt(i));
        return live;
    }

    /** The cones of a gamut built the way ImprovedSegmentMaxima.buildStructure builds them. */
    private static Tetrahedron[] cubeGamut() {
        Vertex[] v = cubeWithInnerPoints();
        ArrayList<Facet> facets = hull(v);
        BasicObject3D center = new BasicObject3D(new float[]{0.5f, 0.5f, 0.5f});
        BasicObject3D[] corners = new BasicObject3D[v.length];
        for (int i = 0; i < v.length; i++)
            corners[v[i].data - 1] = new BasicObject3D(new float[]{(float) v[i].coordinates[0], (float) v[i].coordinates[1], (float) v[i].coordinates[2]});
        // One cone per hull facet, apex at the centre. data on each facet becomes its cone's index
        // + 1.
        Tetrahedron[] tetra = new Tetrahedron[facets.size()];
        for (int i = 0; i < tetra.length; i++) {
            facets.get(i).data = i + 1;
            Vertex[] c = facets.get(i).corner;
            // Corners go in as 0, 2, 1, so neighbours are set below in reversed order, 2 - k.
            tetra[i] = new Tetrahedron(center, corners[c[0].data - 1], corners[c[2].data - 1], corners[c[1].data - 1]);
        }
        for (int i = 0; i < tetra.length; i++)
            for (int k = 0; k < 3; k++)
                tetra[i].setNeighbor(k, tetra[facets.get(i).neighbor[2 - k].data - 1]);
        return tetra;
    }

    @Test
    public void quickHullOfCubeKeepsOnlyTheCornersAndIsClosed() {
        ArrayList<Facet> facets = hull(cubeWithInnerPoints());
        // Six cube faces of two triangles each; no inner point is a corner.
        assertEquals(12, facets.size());
        for (Facet f : facets) {
            for (Vertex c : f.corner)
                assertTrue(c.data <= 8);
            for (int i = 0; i < 3; i++) {
                Facet n = f.neighbor[i];
                assertFalse(n.isDiscarded());
                // The neighbour across edge i holds that edge the other way round.
                boolean back = false;
                for (int k = 0; k < 3; k++)
                    back |= n.corner[k] == f.corner[(i + 1) % 3] && n.corner[(k + 1) % 3] == f.corner[i] && n.neighbor[k] == f;
                assertTrue(back);
            }
            assertFalse(f.outside(new Vertex(0.5, 0.5, 0.5)));
        }
    }

    @Test
    public void quickHull4DGivesTheDelaunayCellsOfLiftedPoints() {
        Random random = new Random(2);
        Vertex[] v = new Vertex[40];
        for (int i = 0; i < v.length; i++) {
            v[i] = new Vertex(random.nextDouble(), random.nextDouble(), random.nextDouble());
            v[i].addDimension();
        }
        OptimizedVector all = new QuickHull4D().build4D(v);
        double volume = 0;
        ArrayList<Facet> cells = new ArrayList<Facet>();
        for (int i = 0; i < all.size(); i++) {
            Facet f = (Facet) all.elementAt(i);
            // Only facets with normalW < 0 count as cells.
            if (f.isDiscarded() || f.normalW >= 0)
                continue;
            cells.add(f);
            f.calculateRadiusOfSmallestCircumsphere();
            // As AlphaShapesVisualization3D does, the walk stays among the cells.
            for (int k = 0; k < 4; k++)
                if (f.neighbor[k].isDiscarded() || f.neighbor[k].normalW >= 0)
                    f.neighbor[k] = null;
            // Empty circumsphere: no point lies inside the sphere through the corners.
            double[] c = f.corner[0].coordinates;
            for (Vertex p : v) {
                boolean isCorner = false;
                for (Vertex k : f.corner)
                    isCorner |= k == p;
                if (!isCorner)
                    assertFalse(f.outside(p));
            }
            double[][] m = new double[3][3];
            for (int r = 0; r < 3; r++)
                for (int k = 0; k < 3; k++)
                    m[r][k] = f.corner[r + 1].coordinates[k] - c[k];
            // A cell's volume is |det| / 6 of its three edges from corner 0.
            volume += Math.abs(Facet.det3(m[0][0], m[0][1], m[0][2], m[1][0], m[1][1], m[1][2], m[2][0], m[2][1], m[2][2])) / 6;
        }
        assertTrue(cells.size() > 40);
        // The cells tile the points' convex hull, so a point inside is found by the walk.
        Vertex inside = new Vertex(0.5, 0.45, 0.55);
        // Each walk is given a new number from Facet.seq.
        assertTrue(cells.get(0).getClosestTetrahedron(inside, ++Facet.seq).contains(inside));
        // The cells lie within the unit cube, so their volumes add to less than 1.
        assertTrue(volume > 0.2 && volume < 1);
    }

    @Test
    public void tetrahedronGamutLocatesPointsAndCutsTheCube() {
        Tetrahedron[] gamut = cubeGamut();
        for (Tetrahedron t : gamut)
            assertTrue(t.test(false));
        // A centre moved onto a cone's outer plane still passes; moved in front of it, it fails.
        BasicObject3D center = new BasicObject3D(new float[]{0.5f, 0.5f, 0.5f});
        // The outer face lies in the plane x + y + z = 1.
        Tetrahedron cone = new Tetrahedron(center, new BasicObject3D(new float[]{1, 0, 0}), new BasicObject3D(new float[]{0, 1, 0}), new BasicObject3D(new float[]{0, 0, 1}));
        // 1/3 on each axis sums to 1, on that plane.
        java.util.Arrays.fill(center.getPositionReference(), 1 / 3f);
        assertTrue(cone.test(false));
        // 0.3 on each axis sums to 0.9.
        java.util.Arrays.fill(center.getPositionReference(), 0.3f);
        assertFalse(cone.test(false));
        // The walk starts from gamut[0]; null is passed as its first argument.
        Tetrahedron t = gamut[0].findSegmentTetrahedron2(null, 0.9f, 0.6f, 0.55f);
        assertTrue(t.isInSegment(0.9f, 0.6f, 0.55f));
        // x = 1.2 is beyond the cube's face x = 1, so plane[3] puts it on side 1 and the point
        // inside on -1.
        assertEquals(1, t.plane[3].classifyPoint2(1.2f, 0.6f, 0.55f));
        assertEquals(-1, t.plane[3].classifyPoint2(0.9f, 0.6f, 0.55f));

        // A horizontal cut through the centre meets the cube's four side faces.
        ArrayList polygon = new ArrayList();
        assertTrue(Tetrahedron.findBoundary(new Plane(0, 0.5f, 0, 0, 0.5f, 1, 1, 0.5f, 0), gamut, gamut[0], polygon));
        assertTrue(polygon.size() >= 4);
        for (Object o : polygon) {
            Vector3f p = (Vector3f) o;
            assertEquals(0.5f, p.y, 1e-5f);
            // A largest distance of 0.5 from the centre in x or z puts the point on a side face.
            assertEquals(0.5f, Math.max(Math.abs(p.x - 0.5f), Math.abs(p.z - 0.5f)), 1e-5f);
        }
        // The plane y = 2 misses the cube, so no boundary comes back.
        assertFalse(Tetrahedron.findBoundary(new Plane(0, 2, 0, 0, 2, 1, 1, 2, 0), gamut, gamut[0], new ArrayList()));

        // The hue plane of red (x > 0.5, z = 0.5) holds chroma 0.5 on its side, -0.5 across.
        float[] scale = {100, 100, 100};
        // Red lies at x = 1, z = 0.5, which gives atan2(0.5, 0) = pi / 2.
        float hue = daltazoHue(1f, 0.5f);
        ArrayList boundary = new ArrayList();
        // The three points span the plane z = 0.5; the scale of 100 makes chroma 0.5 read as 50.
        assertTrue(Tetrahedron.findBoundary(new Plane(new Vector3f(5, 0.5f, 0.5f), new Vector3f(0.5f, 0.5f, 0.5f), new Vector3f(5, 1, 0.5f)),
                gamut, t, boundary, scale, true, false, hue));
        assertEquals(50f, GamutBoundaryPoint.getCuspPoint(boundary).chroma, 1e-3f);
        float minimum = 0;
        for (Object o : boundary)
            minimum = Math.min(minimum, ((GamutBoundaryPoint) o).chroma);
        assertEquals(-50f, minimum, 1e-3f);

        // From (80, 50) towards the axis the nearest crossing is the red face, the extreme one too.
        GamutBoundaryPoint closest = Tetrahedron.findClosestIntersection(boundary, 80, 50, -80, 0);
        assertEquals(50f, closest.chroma, 1e-3f);
        assertEquals(50f, closest.y, 1e-3f);
        Vector3f back = closest.getVector(hue, scale);
        assertEquals(1f, back.x, 1e-4f);
        assertEquals(0.5f, back.z, 1e-4f);
        assertEquals(50f, Tetrahedron.findExtremeIntersection(boundary, -80, 50, 1, 0).chroma, 1e-3f);
        // y = 200 lies above the cube, which reaches only 100 after scaling, so no crossing is
        // found.
        assertNull(Tetrahedron.findClosestIntersection(boundary, 80, 200, 1, 0));
        GamutBoundaryPoint.release(boundary);
    }

    /** The hue that ImprovedSegmentMaxima.hue gives, atan2(x - 0.5, z - 0.5) in [0, 2 pi). */
    private static float daltazoHue(float x, float z) {
        double h = Math.atan2(x - 0.5, z - 0.5);
        return (float) (h < 0 ? h + 2 * Math.PI : h);
    }

    @Test
    public void tetrahedronInterpolatesColoursByBarycentricWeights() {
        BasicObject3D[] c = {new BasicObject3D(new float[]{0, 0, 0}), new BasicObject3D(new float[]{1, 0, 0}),
                new BasicObject3D(new float[]{0, 1, 0}), new BasicObject3D(new float[]{0, 0, 1})};
        Tetrahedron t = new Tetrahedron(c[0], c[1], c[2], c[3]);
        // Both calls come before the indexed addColor, whose colour then fills the first entry.
        t.addColor();
        t.finalizeColorIndices();
        // The point (0.2, 0.3, 0.1) in the unit corner tetrahedron weighs 1 - 0.6 = 0.4 on corner
        // 0 and its own coordinates on the rest.
        t.addColor(7, new float[]{0.2f, 0.3f, 0.1f});
        assertEquals(7, t.getColorIndices()[0]);
        float[] w = t.getWeights()[0];
        assertEquals(0.4f, w[0], 1e-6f);
        assertEquals(0.2f, w[1], 1e-6f);
        assertEquals(0.3f, w[2], 1e-6f);
        assertEquals(0.1f, w[3], 1e-6f);
        // getCorners follows the moved object; getStartCorners keeps the position the tetrahedron
        // was built with.
        c[1].getPositionReference()[0] = 2;
        assertEquals(2f, t.getCorners()[1][0], 0f);
        assertEquals(1f, t.getStartCorners()[1][0], 0f);
    }

    @Test
    public void facetTrianglesAndPlanes() {
        Facet f = new Facet(new Vertex(0, 0, 0), new Vertex(1, 0, 0), new Vertex(0, 1, 0));
        assertTrue(f.vertexInTriangle(new Vertex(0.2, 0.2, 0)));
        assertFalse(f.vertexInTriangle(new Vertex(0.8, 0.8, 0)));
        Plane p = new Plane(0, 0, 0, 1, 0, 0, 0, 1, 0);
        assertEquals(1, p.classifyPoint(0, 0, 1));
        // classifyPoint counts a distance of 1e-7 as on the plane, while classifyPoint2 already
        // puts it on side 1.
        assertEquals(0, p.classifyPoint(0, 0, 1e-7f));
        assertEquals(1, p.classifyPoint2(0, 0, 1e-7f));
        assertEquals(0f, p.projectPointToPlane(3, 4, 5).z, 0f);
        GamutBoundaryPoint a = GamutBoundaryPoint.getGBP(), b = GamutBoundaryPoint.getGBP(), q = GamutBoundaryPoint.getGBP();
        a.chroma = 0; a.y = 0; b.chroma = 10; b.y = 0; q.chroma = 4; q.y = 5;
        // The nearest point to (4, 5) on the segment from (0, 0) to (10, 0) is (4, 0); a is left
        // unchanged.
        GamutBoundaryPoint closest = GamutBoundaryPoint.getClosest(a, b, q);
        assertEquals(4f, closest.chroma, 0f);
        assertEquals(0f, a.chroma, 0f);
        assertNotNull(closest);
        assertSame(closest, closest);
    }
}
