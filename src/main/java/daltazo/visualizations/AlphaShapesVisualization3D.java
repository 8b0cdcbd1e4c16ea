/*
 * Turns the image's color points into an alpha shape. createSceneObject quantizes the points and
 * runs a four-dimensional quick hull on them. It keeps the facets with negative normalW as
 * tetrahedra and gives every tetrahedron face an interval of alpha values. The sorted, distinct
 * interval ends become the steps of a slider. rebuildChild draws the faces whose interval holds
 * the slider's alpha and sums the volume of tetrahedra whose circumsphere radius is within it,
 * while getVoxel samples the same tetrahedra on a grid. getParameterPanel must run before
 * createSceneObject, because it creates the quantization, slider and labels that the build reads
 * and writes.
 */
package daltazo.visualizations;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.SystemManager;
import daltazo.modules.ImageModule;
import daltazo.quantization.Quantization;
import daltazo.quantization.QuantizedObject;
import daltazo.triangulation.AlphaTriangle;
import daltazo.triangulation.Facet;
import daltazo.triangulation.OptimizedVector;
import daltazo.triangulation.QuickHull4D;
import daltazo.triangulation.Vertex;
import daltazo.view3d.View3D;
import daltazo.visualizations.appearance.StandardAppearance;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;

public class AlphaShapesVisualization3D extends Visualization3D {
    
    private JPanel parameterPanel;
    private BranchGroup parent,
            child;
    /**
     * Sorted distinct alpha candidates. Slider value i selects the midpoint of entries i and i+1,
     * so the slider maximum is kept at least one below the last usable index.
     */
    private double[] alphaValues;
    private JSlider alphaSlider;
    
    /**
     * Compared with AlphaTriangle.lastSeen. Each pass over the tetrahedra in rebuildChild
     * increments it first, so a face shared by two tetrahedra is handled once per pass.
     */
    private int currentSequence = Integer.MIN_VALUE;
    private int tetraCount;
    /**
     * Tetrahedra of the mesh. volumes holds each one's volume at the same index, and tetraCount is
     * the length of both arrays.
     */
    private Facet[] tetras;
    private double[] volumes;
    /**
     * Per-axis scale of the second color space. Vertices are built in scaled units and divided
     * back by it when drawn.
     */
    private float[] scaleUsed;
    private ColorSpace3D[] colorSpace3D;
    private Quantization quantization;
    private double convVolume;
    private double alphaVolume;
    private JLabel convVolumeLabel;
    private JLabel alphaVolumeLabel;
    private JLabel tetraVertexCountLabel;

    /**
     * Returns a bit set of resolution cubed bits. Bit c1*r*r + c2*r + c3 is set when the centre of
     * that grid cell lies in a tetrahedron whose circumsphere radius is below the slider's alpha.
     * Before any build it returns the set with no bits set.
     */
    public BitSet getVoxel(int resolution) {
        BitSet voxel = new BitSet(
                resolution * resolution * resolution);
        
        if (tetras == null) {
            return voxel;
        }
        
        // Same midpoint as in rebuildChild. Every tetrahedron radius is entered among the
        // candidates, and the midpoint falls strictly between two distinct entries. The strict
        // test here and the non-strict test in rebuildChild therefore select the same tetrahedra.
        double a = (alphaValues[alphaSlider.getValue()] +
                    alphaValues[alphaSlider.getValue() + 1]) / 2.0;
        
        // Cell centres: for resolution 4, half is 0.125, and indices 0 to 3 map to 0.125, 0.375,
        // 0.625 and 0.875 of each axis before scaling by scaleUsed.
        double half = 0.5 / (double) resolution;
        double rm = (double) resolution;
        Vertex v = new Vertex(0.0, 0.0, 0.0);
        // Each closest-tetrahedron search starts from the previous result, so visiting
        // neighbouring cells in turn keeps every search short.
        Facet nearestFacet =  tetras[0];
        int cc = 0; // alternates the sweep direction of c3
        // Serpentine order: c2 runs forward on even c1 and backward on odd c1, and cc flips the c3
        // direction on every new row. Each step, including the jump to the next row or layer,
        // therefore moves to a neighbouring cell.
        for (int c1 = 0; c1 < resolution; c1++) {
            if (c1 % 2 == 0) {
                for (int c2 = 0; c2 < resolution; c2++) {
                    if (cc == 0) {
                        cc = 1;
                        for (int c3 = 0; c3 < resolution; c3++) {
                            v.set(
                                (half + ((double) c1) / rm) * scaleUsed[0],
                                (half + ((double) c2) / rm) * scaleUsed[1],
                                (half + ((double) c3) / rm) * scaleUsed[2]);
                            // Facet.seq++ hands every query a new sequence number.
                            nearestFacet =
                                    nearestFacet.getClosestTetrahedron(
                                    v,
                                    Facet.seq++);
                            // A cell is set only if the point lies in the tetrahedron found and
                            // that tetrahedron's radius is under alpha.
                            if (nearestFacet.contains(v) &&
                                    (nearestFacet.
                                         radiusOfSmallestCircumsphere <
                                     a)) {
                                voxel.set(
                                        c1 * resolution * resolution +
                                        c2               * resolution +
                                        c3);
                            }                            
                        }
                    }
                    else {
                        cc = 0;
                        // Backward sweep of c3 on alternate rows; the body matches the forward
                        // sweep.
                        for (int c3 = resolution - 1; c3 >= 0; c3--) {
                            v.set(
                                (half + ((double) c1) / rm) * scaleUsed[0],
                                (half + ((double) c2) / rm) * scaleUsed[1],
                                (half + ((double) c3) / rm) * scaleUsed[2]);
                            nearestFacet =
                                    nearestFacet.getClosestTetrahedron(
                                    v,
                                    Facet.seq++);
                            if (nearestFacet.contains(v) &&
                                    (nearestFacet.
                                         radiusOfSmallestCircumsphere <
                                     a)) {
                                voxel.set(
                                        c1 * resolution * resolution +
                                        c2               * resolution +
                                        c3);
                            }                            
                        }
                    }
                }
            }
            else {
                // Odd layers walk c2 backward, so the layer starts beside the cell where the
                // previous layer ended.
                for (int c2 = resolution - 1; c2 >= 0; c2--) {
                    if (cc == 0) {
                        cc = 1;
                        for (int c3 = 0; c3 < resolution; c3++) {
                            v.set(
                                (half + ((double) c1) / rm) * scaleUsed[0],
                                (half + ((double) c2) / rm) * scaleUsed[1],
                                (half + ((double) c3) / rm) * scaleUsed[2]);
                            nearestFacet =
                                    nearestFacet.getClosestTetrahedron(
                                    v,
                                    Facet.seq++);
                            if (nearestFacet.contains(v) &&
                                    (nearestFacet.
                                         radiusOfSmallestCircumsphere <
                                     a)) {
                                voxel.set(
                                        c1 * resolution * resolution +
                                        c2               * resolution +
                                        c3);
                            }                            
                        }
                    }
                    else {
                        cc = 0;
                        for (int c3 = resolution - 1; c3 >= 0; c3--) {
                            v.set(
                                (half + ((double) c1) / rm) * scaleUsed[0],
                                (half + ((double) c2) / rm) * scaleUsed[1],
                                (half + ((double) c3) / rm) * scaleUsed[2]);
                            nearestFacet =
                                    nearestFacet.getClosestTetrahedron(
                                    v,
                                    Facet.seq++);
                            if (nearestFacet.contains(v) &&
                                    (nearestFacet.
                                         radiusOfSmallestCircumsphere <
                                     a)) {
                                voxel.set(
                                        c1 * resolution * resolution +
                                        c2               * resolution +
                                        c3);
                            }                            
                        }
                    }
                }
            }
        }
        
        return voxel;
    }

    public boolean checkParams() {
        return true;
    }

    /**
     * Returns an empty branch group and parent, which holds the drawn shape. With fewer than eight
     * quantized points it returns two nulls. When confirmation of a large build is refused, it
     * returns two empty groups.
     */
    public BranchGroup[] createSceneObject(
            int points,
            float[][] transformedPoints, 
            int[] colorAssignments,
            byte[] colorCodes,
            int[][] pointToPixelTable,
            ColorSpace3D[] colorSpace3D,
            ImageModule imageModule,
            View3D view) {
        scaleUsed = colorSpace3D[1].getScale();
        
        // Only point count, point array and an empty pixel-count array are filled in for the
        // quantizer.
        QuantizedObject qo = new QuantizedObject();
        qo.numPoints = points;
        qo.points = transformedPoints[1];
        qo.pointToPixelCount = new int[points];
        
        // If quantization hands back a different array, points and transformedPoints switch to the
        // quantized set, and that set is passed to the second color space's toSRGB.
        qo = quantization.quantize(qo);
        
        int quantizedPoints = qo.numPoints;
        if (qo.points != transformedPoints[1]) {
            points = qo.numPoints;
            transformedPoints = new float[2][];
            transformedPoints[1] = qo.points;
            colorSpace3D[1].toSRGB(transformedPoints[1]);
        }
        
        SystemManager.majorClean();
        this.colorSpace3D = colorSpace3D;
        
        if (quantizedPoints < 8) {
            return new BranchGroup[]{ null, null };
        }
        
        int choice = 0;
        // Above 10000 points SystemManager.confirmYesNo is consulted. A result of 1 or 2 aborts,
        // while 0, also the value used for smaller inputs, continues.
        if (quantizedPoints > 10000) {
            choice = SystemManager.confirmYesNo(
                    "Continue with operation?",
                    "Are you sure you want to compute " +
                    "the Delaunay triangulation of " + quantizedPoints + " points ?");
        }
        
        if (choice == 2 ||
                choice == 1) {
            return new BranchGroup[]{ new BranchGroup(), new BranchGroup() };
        }
        
        QuickHull4D quickhull = new QuickHull4D();        
        
        
        Vertex vertices[] = new Vertex[points];
        for (int i = 0; i < points; i++) {
            // Each coordinate is scaled and then shifted by a random amount below one millionth,
            // so two input points with equal coordinates do not coincide exactly in the hull.
            vertices[i] = new Vertex(
                        transformedPoints[1][i * 3] * scaleUsed[0] +
                            Math.random() / 1000000,
                            transformedPoints[1][i * 3 + 1] * scaleUsed[1] + 
                            Math.random() / 1000000,
                            transformedPoints[1][i * 3 + 2] * scaleUsed[2] + 
                            Math.random() / 1000000);
            // build4D works on four coordinates, so each vertex gets its fourth dimension here.
            vertices[i].addDimension();
        }
        tetraVertexCountLabel.setText(Integer.toString(points));

        System.currentTimeMillis();
        OptimizedVector facetList = quickhull.build4D(vertices);
        System.currentTimeMillis();
        
        // First pass counts the kept facets with negative normalW and computes their circumsphere
        // radii. The face pass below reads the radius of both tetrahedra on each face, so this
        // must finish first.
        tetraCount = 0;
        for (int i = 0; i < facetList.elementCount; i++) {
            Facet f = (Facet)facetList.elementAt(i);
            if (!f.isDiscarded()) {
                if (f.normalW < 0.0) {
                    tetraCount++;
                    
                    f.calculateRadiusOfSmallestCircumsphere();
                }
            }
        }
        
        int triCount = 0;
        // Candidate list. Outer faces add one radius and shared faces add two, once per face. Four
        // faces per tetrahedron equal outer faces plus twice the shared ones, so the list ends
        // with 4 * tetraCount + 2 entries, within the tetraCount * 8 allocated.
        double[] a = new double[tetraCount * 4 * 2];
        int aCount = 0;
        // Double.MAX_VALUE sorts to the last distinct entry, which a slider maximum of k - 2 never
        // uses as a step.
        a[aCount++] = Double.MAX_VALUE;
        a[aCount++] = Double.MIN_VALUE;
        
        tetras = new Facet[tetraCount];

        int currentTet = 0;
        
        for (int i = 0; i < facetList.elementCount; i++) {
            Facet f = (Facet)facetList.elementAt(i);
            if (!f.isDiscarded()) {
                if (f.normalW < 0.0) {
                    tetras[currentTet++] = f;
                    
                    // f is a tetrahedron; walk its four faces
                    for (int i1 = 0; i1 < 4; i1++) {
                        // A face is on the outer boundary when the tetrahedron across it is
                        // discarded or has non-negative normalW. The link is cleared and the
                        // face's interval runs from this tetrahedron's radius to Double.MAX_VALUE,
                        // so the face is drawn once alpha reaches that radius.
                        if (f.neighbor[i1].isDiscarded() ||
                                f.neighbor[i1].normalW >= 0.0) {
                            f.neighbor[i1] = null;
                            
                            f.triangle[i1] = new AlphaTriangle(
                                    f.radiusOfSmallestCircumsphere,
                                    Double.MAX_VALUE);
                            a[aCount++] = f.radiusOfSmallestCircumsphere;
                        }
                        else {
                            // A shared face is created by whichever tetrahedron reaches it first.
                            // Its interval spans the smaller and larger radius: radii 2 and 5 give
                            // [2, 5]. For alpha 3 only the radius-2 side is in the shape, so the
                            // face is drawn as part of its boundary.
                            if (f.triangle[i1] == null) {
                                Facet n = f.neighbor[i1];
                                f.triangle[i1] = new AlphaTriangle(
                                        Math.min(
                                        f.
                                        radiusOfSmallestCircumsphere,
                                        n.
                                        radiusOfSmallestCircumsphere),
                                        Math.max(
                                        f.
                                        radiusOfSmallestCircumsphere,
                                        n.
                                        radiusOfSmallestCircumsphere));

                                a[aCount++] = f.triangle[i1].minU;
                                a[aCount++] = f.triangle[i1].maxU;
                                triCount++;

                                // The same AlphaTriangle is stored in the neighbour's slot that
                                // points back to f. The neighbour then skips creating it, and both
                                // sides share one lastSeen.
                                for (int i2 = 0; i2 < 4; i2++) {
                                    if (n.neighbor[i2] == f) {
                                        n.triangle[i2] = f.triangle[i1];
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // convex hull volume
        convVolume = 0.0;
        // 4x4 scratch matrix reused by determinantVolume for every tetrahedron.
        double[][] m = new double[4][4];
        volumes = new double[tetraCount];
        
        for (int i = 0; i < tetraCount; i++) {
            volumes[i] = determinantVolume(tetras[i].corner, m);
            
            // Volumes are in scaled units; the label shows their rounded sum.
            convVolume += volumes[i];
        }
        convVolumeLabel.setText(Integer.toString(
                ((int)Math.round(convVolume))));
        
        // clean memory
        facetList = null;
        
        SystemManager.majorClean();
        
        // sorted alpha values without duplicates
        alphaValues = new double[aCount];
        System.arraycopy(a, 0, alphaValues, 0, aCount);
        Arrays.sort(alphaValues);
        
        // In-place removal of duplicates. ic is one plus the number of duplicates skipped so far,
        // and on a match k is held back so the same slot is compared again. For sorted [1, 1, 2,
        // 3], k=0 matches and ic becomes 2. Slots 1 and 2 then receive 2 and 3, and the loop stops
        // with k=2, the index of the last distinct value.
        int ic = 1;
        int aValuesLength = alphaValues.length;
        int k = 0;
        for (k = 0; k < aValuesLength - ic; k++) {
            if (alphaValues[k] == alphaValues[k + ic]) {
                ic++;
                k--;
            }
            else {
                alphaValues[k + 1] = alphaValues[k + ic];
            }
        }
        
        // The slider is reset when its value no longer fits the new list or is below 11. The new
        // value is the index in the last quarter of steps with the largest gap to the next value
        // relative to the value to the power 1.5. When that range is empty it stays k - 2: for
        // k=10, i starts at 6 and must stay below 6.
        if (alphaSlider.getValue() > k - 2 ||
                alphaSlider.getValue() < 11) {
            alphaSlider.setMaximum(k - 2);
            
            double max = 0;
            double w;
            int maxI = k - 2;
            for (int i = 3 * (k - 2) / 4; i < k - 4; i++) {
                w = (alphaValues[i + 1] - alphaValues[i])
                        / (alphaValues[i] * Math.sqrt(alphaValues[i]));

                if (w > max) {
                    max = w;
                    maxI = i;
                }
            }
            
            alphaSlider.setValue(maxI);
        }
        
        // Also applied on the path that keeps the old value.
        alphaSlider.setMaximum(k - 2);
        
        // parent stays attached to the scene, so it needs these capabilities for each new child to
        // be added after a slider change.
        parent = new BranchGroup();
        parent.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        parent.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        
        rebuildChild();
        parent.addChild(child);
        
        // The first group is left empty; parent carries the shape.
        return new BranchGroup[] { new BranchGroup(), parent };
    }
    
    /**
     * Volume of a tetrahedron from its four corners. Columns are filled with x, y, z and 1, the
     * 4x4 determinant is expanded by cofactors along the first row, and its absolute value over
     * six is returned. m is overwritten on every call.
     */
    private double determinantVolume(
            Vertex[] v,
            double[][] m) {
        
        for (int i = 0; i < 4; i++) {
            m[0][i] = v[i].coordinates[0];
            m[1][i] = v[i].coordinates[1];
            m[2][i] = v[i].coordinates[2];
            m[3][i] = 1.0;
        }
        
        return Math.abs(
                m[0][0] *
                (m[1][1] *
                  (m[2][2] * m[3][3] -
                   m[2][3] * m[3][2])
                 -
                 m[1][2] *
                  (m[2][1] * m[3][3] -
                   m[2][3] * m[3][1])
                 +
                 m[1][3] *
                  (m[2][1] * m[3][2] -
                   m[2][2] * m[3][1]))
                 -
                 m[0][1] *
                (m[1][0] *
                 (m[2][2] * m[3][3] -
                  m[2][3] * m[3][2])
                  -
                 m[1][2] *
                  (m[2][0] * m[3][3] -
                   m[2][3] * m[3][0])
                  +
                 m[1][3] *
                  (m[2][0] * m[3][2] -
                   m[2][2] * m[3][0]))
                +
                m[0][2] *
                (m[1][0] *
                 (m[2][1] * m[3][3] -
                  m[2][3] * m[3][1])
                 -
                 m[1][1] *
                  (m[2][0] * m[3][3] -
                   m[2][3] * m[3][0])
                 +
                 m[1][3] *
                  (m[2][0] * m[3][1] -
                   m[2][1] * m[3][0]))
                -
                 m[0][3] *
                (m[1][0] *
                 (m[2][1] * m[3][2] -
                  m[2][2] * m[3][1])
                  -
                 m[1][1] *
                  (m[2][0] * m[3][2] -
                   m[2][2] * m[3][0])
                  +
                 m[1][2] *
                  (m[2][0] * m[3][1] -
                   m[2][1] * m[3][0])))/6.0;
    }

    public String getName() {
        return "Alpha Shapes";
    }
    
    public int getPriority() {
        return 5;
    }
    
    
    /**
     * Built on first request. createParameterPanel also creates the quantization, slider and
     * labels that createSceneObject and rebuildChild use.
     */
    public Component getParameterPanel() {
        if (parameterPanel == null) {
            createParameterPanel();
        }
        return parameterPanel;
    }
    
    private void createParameterPanel() {
        // Quantization with parameter 12; its own panel goes at the top of this one.
        quantization = new Quantization(12);
        
        JPanel alphaPanel = new JPanel(new BorderLayout());
        
        alphaPanel.add(new JLabel("Alpha: "), BorderLayout.NORTH);
        
        // Initial range 0 to 10 at 0. createSceneObject resets the range and value once the
        // candidates are known.
        alphaSlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 0);
        
        alphaPanel.add(alphaSlider, BorderLayout.SOUTH);
                
        JPanel statisticsPanel = new JPanel();
        statisticsPanel.setLayout(new BoxLayout(statisticsPanel, BoxLayout.Y_AXIS));
        
        // The labels start from the volume fields, which are 0 before any build, and are updated
        // by createSceneObject and rebuildChild.
        convVolumeLabel = new JLabel(Integer.toString((int)Math.round(convVolume)));
        JPanel convPanel = new JPanel(new BorderLayout());
        convPanel.add(new JLabel("Conv. hull vol.: "), BorderLayout.WEST);
        convPanel.add(convVolumeLabel, BorderLayout.EAST);
        statisticsPanel.add(convPanel);

        JPanel alphaVolPanel = new JPanel(new BorderLayout());
        alphaVolumeLabel = new JLabel(Integer.toString((int)Math.round(alphaVolume)));
        alphaVolPanel.add(new JLabel("Alpha shape vol.: "), BorderLayout.WEST);
        alphaVolPanel.add(alphaVolumeLabel, BorderLayout.EAST);
        statisticsPanel.add(alphaVolPanel);
        
        JPanel vertexCountPanel = new JPanel(new BorderLayout());
        tetraVertexCountLabel = new JLabel("0");
        vertexCountPanel.add(new JLabel("No. of vertices:"), BorderLayout.WEST);
        vertexCountPanel.add(tetraVertexCountLabel, BorderLayout.EAST);
        statisticsPanel.add(vertexCountPanel);
               
        // Rebuilds only once a drag is released and only after a scene exists. The old child is
        // detached, as its ALLOW_DETACH capability permits, and the new one is attached under
        // parent.
        alphaSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (parent != null) {
                    if (!alphaSlider.getValueIsAdjusting()) {
                        child.detach();
                        rebuildChild();
                        parent.addChild(child);
                    }
                }
            }
        });
        
        parameterPanel = new JPanel(new BorderLayout());
        parameterPanel.setBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createRaisedBevelBorder(),
                        "Alpha Shapes"));
        
        parameterPanel.add(quantization.getParameterPanel(), BorderLayout.NORTH);
        JPanel temp = new JPanel(new BorderLayout());
                
        JPanel temp3 = new JPanel(new BorderLayout());
        temp3.add(statisticsPanel, BorderLayout.NORTH);
        temp3.add(alphaPanel, BorderLayout.SOUTH);
        
        temp.add(temp3, BorderLayout.NORTH);

        temp.add(new JPanel(), BorderLayout.CENTER);
        parameterPanel.add(temp, BorderLayout.CENTER);
    }
    
    /**
     * Makes a new child group for the slider's alpha in two passes over the tetrahedra. The first
     * sums alphaVolume and counts the faces to draw, and the second collects those faces. Each
     * pass increments currentSequence first, so every shared AlphaTriangle is visited once per
     * pass.
     */
    private void rebuildChild() {
        System.out.println("Rebuilding");
        
        child = new BranchGroup();
        child.setCapability(BranchGroup.ALLOW_DETACH);
        
        double alpha = (alphaValues[alphaSlider.getValue()] +
                        alphaValues[alphaSlider.getValue() + 1]) / 2.0;
                
        currentSequence++;
        int triCount = 0;
        alphaVolume = 0.0;
        
        for (int i = 0; i < tetraCount; i++) {
            Facet f = tetras[i];
            
            // A tetrahedron is in the shape when its circumsphere radius is at most alpha.
            if (f.radiusOfSmallestCircumsphere <= alpha) {
                alphaVolume += volumes[i];
            }
            
            for (int i2 = 0; i2 < 4; i2++) {
                if (f.triangle[i2].lastSeen != currentSequence) {
                    f.triangle[i2].lastSeen = currentSequence;
                
                    // A face is drawn when alpha lies within its interval, meaning exactly one
                    // side of it is in the shape, or it is an outer face of a tetrahedron that is
                    // in.
                    if (f.triangle[i2].minU <= alpha && f.triangle[i2].maxU >= alpha) {
                        triCount++;
                    }
                }
            }
        }
        
        alphaVolumeLabel.setText(Integer.toString((int)Math.round(alphaVolume)));
        
        // With no faces to draw, the child stays empty but is still attached by the caller, and
        // the volume label already shows the new value.
        if (triCount < 1) {
            return;
        }
        
        OptimizedVector list = new OptimizedVector(triCount);
        currentSequence++;
        
        for (int i = 0; i < tetraCount; i++) {
            Facet f = tetras[i];
            
            for (int i2 = 0; i2 < 4; i2++) {
                if (f.triangle[i2].lastSeen != currentSequence) {
                    f.triangle[i2].lastSeen = currentSequence;
                
                    if (f.triangle[i2].minU <= alpha && f.triangle[i2].maxU >= alpha) {
                        // The face is built from corners i2, i2+1 and i2+2 modulo 4, leaving out
                        // corner (i2+3) % 4; for i2 = 2 it uses corners 2, 3 and 0.
                        list.addElement(
                                new Facet(
                                f.corner[i2],
                                f.corner[(i2 + 1) % 4],
                                f.corner[(i2 + 2) % 4]));
                    }
                }
            }
        }
        
        triCount = list.size();
        OptimizedVector facetList = list;
        
        // Three vertices per face, each with a position and a colour.
        TriangleArray t = new TriangleArray(
                triCount * 3, TriangleArray.COORDINATES | TriangleArray.COLOR_3);
        
        int c = 0;
        for (int i = 0; i < facetList.size(); i++) {
            Facet f = (Facet)facetList.elementAt(i);

            if (!f.isDiscarded()) {
                // Dividing by scaleUsed undoes the scaling applied when the vertices were built.
                // The same values passed through the second color space's toSRGB give the vertex
                // colour.
                t.setCoordinate(
                        c,
                        new double[] {
                            f.getVertices()[0].coordinates[0] / scaleUsed[0],
                            f.getVertices()[0].coordinates[1] / scaleUsed[1],
                            f.getVertices()[0].coordinates[2] / scaleUsed[2] });
                t.setColor(
                        (c++),
                        colorSpace3D[1].toSRGB(new float[] {
                            (float)f.getVertices()[0].coordinates[0] /
                                    scaleUsed[0],
                            (float)f.getVertices()[0].coordinates[1] /
                                    scaleUsed[1],
                            (float)f.getVertices()[0].coordinates[2] /
                                    scaleUsed[2] }));

                t.setCoordinate(
                        c,
                        new double[] {
                            f.getVertices()[1].coordinates[0] / scaleUsed[0],
                            f.getVertices()[1].coordinates[1] / scaleUsed[1],
                            f.getVertices()[1].coordinates[2] / scaleUsed[2] });
                t.setColor(
                        (c++),
                        colorSpace3D[1].toSRGB(new float[] {
                            (float)f.getVertices()[1].coordinates[0] /
                                    scaleUsed[0],
                            (float)f.getVertices()[1].coordinates[1] /
                                    scaleUsed[1],
                            (float)f.getVertices()[1].coordinates[2] /
                                    scaleUsed[2] }));

                t.setCoordinate(
                        c,
                        new double[] {
                            f.getVertices()[2].coordinates[0] / scaleUsed[0],
                            f.getVertices()[2].coordinates[1] / scaleUsed[1],
                            f.getVertices()[2].coordinates[2] / scaleUsed[2] });
                t.setColor(
                        (c++),
                        colorSpace3D[1].toSRGB(new float[] {
                            (float)f.getVertices()[2].coordinates[0] /
                                    scaleUsed[0],
                            (float)f.getVertices()[2].coordinates[1] /
                                    scaleUsed[1],
                            (float)f.getVertices()[2].coordinates[2] /
                                    scaleUsed[2] }));
            }
        }

        // The filled surface and the black outline share one TriangleArray, so the edges are drawn
        // on the same geometry.
        Shape3D filled = new Shape3D(
                t, StandardAppearance.getFilledTriangleAppearance());
        Shape3D lines = new Shape3D(
                t, StandardAppearance.getLineAppearance(
                    new Color3f(0.0f, 0.0f, 0.0f), true, false));

        child.addChild(filled);
        child.addChild(lines);
    }

    /**
     * Drops the mesh and the scene groups but keeps the panel. With parent null the slider
     * listener no longer rebuilds, and with tetras null getVoxel returns an empty set.
     */
    public void clearMemory() {
        tetras = null;
        parent = null;
        child = null;
        alphaValues = null;
    }
    
    /**
     * Also drops the panel, slider, labels and quantization, so the next getParameterPanel call
     * builds them again before createSceneObject can run.
     */
    public void deInitialize() {
        alphaSlider = null;
        alphaValues = null;
        alphaVolumeLabel = null;
        child = null;
        colorSpace3D = null;
        convVolumeLabel = null;
        quantization = null;
        parameterPanel = null;
        parent = null;
        tetras = null;
        tetraVertexCountLabel = null;
    }
}
