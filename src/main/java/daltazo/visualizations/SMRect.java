/*
 * Splits a quadrilateral of five vertices into two triangular Facets and links them into a mesh.
 * createFrom picks the diagonal by classifying corners against two planes through uyl, builds the
 * left and right facets and links them to each other. The neighbor setters are then called to
 * attach facets of adjacent rectangles. Each setter does nothing until createFrom has set left and
 * right. Inconsistencies are only printed to System.err and are never corrected.
 */
package daltazo.visualizations;

import daltazo.triangulation.Facet;
import daltazo.triangulation.Plane;
import daltazo.triangulation.Vertex;

class SMRect {
    /**
     * These are the two triangles of the split; they stay null until createFrom runs.
     */
    Facet left, right;
    /**
     * This is set only when neither plane test gives a clear split and the diagonal is chosen by
     * the fallback test.
     */
    boolean possibleProblem;
    /**
     * This selects the diagonal and also decides which facet and slot receive the upper and lower
     * neighbors.
     */
    boolean leftIsUpper;

    /**
     * uyl is the reference point. It lies on both planes, and at the end both facets are checked
     * to make sure it is not outside them.
     */
    void createFrom(Vertex uyl, Vertex ulx, Vertex lyl, Vertex lly, Vertex llx) {
        possibleProblem = false;
        Plane planeUL = new Plane((float) uyl.coordinates[0], (float) uyl.coordinates[1], (float) uyl.coordinates[2],
                (float) llx.coordinates[0], (float) llx.coordinates[1], (float) llx.coordinates[2],
                (float) ulx.coordinates[0], (float) ulx.coordinates[1], (float) ulx.coordinates[2]);
        Plane planeLR = new Plane((float) uyl.coordinates[0], (float) uyl.coordinates[1], (float) uyl.coordinates[2],
                (float) lyl.coordinates[0], (float) lyl.coordinates[1], (float) lyl.coordinates[2],
                (float) lly.coordinates[0], (float) lly.coordinates[1], (float) lly.coordinates[2]);
        int upperClass = planeUL.classifyPoint((float) lyl.coordinates[0], (float) lyl.coordinates[1], (float) lyl.coordinates[2]);
        int lowerClass = planeUL.classifyPoint((float) lly.coordinates[0], (float) lly.coordinates[1], (float) lly.coordinates[2]);
        int rightClass = planeLR.classifyPoint((float) llx.coordinates[0], (float) llx.coordinates[1], (float) llx.coordinates[2]);
        int leftClass = planeLR.classifyPoint((float) ulx.coordinates[0], (float) ulx.coordinates[1], (float) ulx.coordinates[2]);
        // A split counts only if one point classifies as 1 and the other as -1; any other result,
        // on either point, makes it false.
        boolean leftSplit = (leftClass == 1) && (rightClass == -1);
        boolean upperSplit = (upperClass == 1) && (lowerClass == -1);
        // If exactly one split holds, it is taken. If both hold, lyl is tested against the facet
        // (lly, ulx, llx).
        if (leftSplit && !upperSplit) {
            leftIsUpper = true;
        } else if (!leftSplit && upperSplit) {
            leftIsUpper = false;
        } else if (leftSplit && upperSplit) {
            //generate inner side
            Facet leftSide = new Facet(lly, ulx, llx);
            if (leftSide.outside(lyl)) leftIsUpper = true;
            else leftIsUpper = false;
        } else {
            // If neither split holds, the diagonal lly to lyl is chosen when uyl is outside either
            // candidate facet of the other diagonal.
            possibleProblem = true;
            // check if one of the inner sides sees the middle point
            //generate inner sides
            Facet leftSide = new Facet(lly, ulx, llx),
                    rightSide = new Facet(lyl, llx, ulx);
            if (leftSide.outside(uyl) || rightSide.outside(uyl)) {
                leftIsUpper = true;
            } else
                leftIsUpper = false;
        }

        //create facets
        if (!leftIsUpper) {
            left = new Facet(lly, ulx, llx);
            right = new Facet(lyl, llx, ulx);
            left.neighbor[1] = right;
            right.neighbor[1] = left;
        } else {
            left = new Facet(lly, ulx, lyl);
            right = new Facet(lyl, llx, lly);
            left.neighbor[2] = right;
            right.neighbor[2] = left;
        }

        // This is a consistency check only: uyl should not lie outside either chosen facet.
        if (left.outside(uyl)) System.err.println("Center outside error 2");
        if (right.outside(uyl)) System.err.println("Center outside error 4");
    }

    /**
     * The lower neighbor goes to the facet that is not upper: right slot 1 or left slot 2, the
     * slot not used for the shared edge. Overwriting with a different facet prints a warning but
     * still replaces it; resetting the same facet is silent.
     */
    void setLowerNeighbor(Facet lowerNeighbor) {
        if (leftIsUpper && (right != null)) {
            //left is upper, lower is right
            if ((right.neighbor[1] != null) && (right.neighbor[1] != lowerNeighbor))
                System.err.println("Overwriting previous lower neighbor");
            right.neighbor[1] = lowerNeighbor;
        } else if ((!leftIsUpper) && (left != null)) {
            //right is upper, lower is left
            if ((left.neighbor[2] != null) && (left.neighbor[2] != lowerNeighbor))
                System.err.println("Overwriting previous lower neighbor");
            left.neighbor[2] = lowerNeighbor;
        }
    }

    /**
     * The upper neighbor goes to the upper facet, in left slot 1 or right slot 2, mirroring
     * setLowerNeighbor.
     */
    void setUpperNeighbor(Facet upperNeighbor) {
        if (leftIsUpper && (left != null)) {
            //left is upper
            if ((left.neighbor[1] != null) && (left.neighbor[1] != upperNeighbor))
                System.err.println("Overwriting previous upper neighbor");
            left.neighbor[1] = upperNeighbor;
        } else if ((!leftIsUpper) && (right != null)) {
            //right is upper
            if ((right.neighbor[2] != null) && (right.neighbor[2] != upperNeighbor))
                System.err.println("Overwriting previous upper neighbor");
            right.neighbor[2] = upperNeighbor;
        }
    }

    /**
     * For both splits, slot 0 of the left facet is free, so the left neighbor always goes there.
     */
    void setLeftNeighbor(Facet leftNeighbor) {
        if (left != null) {
            if ((left.neighbor[0] != null) && (left.neighbor[0] != leftNeighbor))
                System.err.println("Overwriting previous left neighbor");
            left.neighbor[0] = leftNeighbor;
        }
    }

    /**
     * The right neighbor always goes in slot 0 of the right facet, with the same overwrite
     * warning.
     */
    void setRightNeighbor(Facet rightNeighbor) {
        if (right != null) {
            if ((right.neighbor[0] != null) && (right.neighbor[0] != rightNeighbor))
                System.err.println("Overwriting previous right neighbor");
            right.neighbor[0] = rightNeighbor;
        }
    }
}
