/*
 * Draws the colors in colors[1] as a height-map surface. Points are binned into a 30 by 30 grid
 * over their first and third coordinates, and each occupied cell keeps its point with the largest
 * second coordinate. The cell winners go to QuickHull.build3D, which is fed only their first and
 * third coordinates. Facets with a negative normalZ that are not discarded become a TriangleArray,
 * colored through colorSpaces[1].toSRGB. Only slot 1 of the returned two-element array is filled,
 * and degenerate input yields {null, null}.
 */
package daltazo.visualizations;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ImageModule;
import daltazo.triangulation.Facet;
import daltazo.triangulation.OptimizedVector;
import daltazo.triangulation.QuickHull;
import daltazo.triangulation.Vertex;
import daltazo.view3d.View3D;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.Component;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.swing.JPanel;

public class MountainRangeVisualization3D extends Visualization3D {

    @Override
    public BranchGroup[] createSceneObject(int numColors, float[][] colors, int[] pixelCounts, byte[] srgbColors,
                                           int[][] colorToPixelIndex, ColorSpace3D[] colorSpaces,
                                           ImageModule imageModule, View3D view3D) {
        // Both bounds start at the first point, so numColors must be at least 1. Because the
        // bounds start equal, the else-if branches never hide a new maximum behind a new minimum.
        float minY = colors[1][0], minZ = colors[1][2];
        float maxY = colors[1][0], maxZ = colors[1][2];
        for (int i = 0; i < numColors; i++) {
            if (colors[1][3 * i] < minY) minY = colors[1][3 * i];
            else if (colors[1][3 * i] > maxY) maxY = colors[1][3 * i];
            if (colors[1][3 * i + 2] < minZ) minZ = colors[1][3 * i + 2];
            else if (colors[1][3 * i + 2] > maxZ) maxZ = colors[1][3 * i + 2];
        }
        // If every point shares one Y or one Z, the range is zero and the step below would be
        // zero, so no surface is built.
        if (minY >= maxY || minZ >= maxZ) return new BranchGroup[]{null, null};
        float dY = maxY - minY, dZ = maxZ - minZ;

        // Each cell spans a thirtieth of the range. For Y from 0 to 60, stepY is 2, so 59.9 maps
        // to cell 29.
        int side = 30;
        float[][][] SMarray = new float[side][side][];
        float stepY = dY / side, stepZ = dZ / side;
        int xPos, yPos;

        // keep only the highest point of every grid cell
        int ar = 0;
        for (int i = 0; i < numColors; i++) {
            xPos = (int) ((colors[1][3 * i] - minY) / stepY);
            yPos = (int) ((colors[1][3 * i + 2] - minZ) / stepZ);
            // The largest value maps to exactly side, for example 60 / 2 = 30, so it is clamped to
            // 29. Float rounding can also push an index below 0.
            if (xPos < 0) xPos = 0;
            if (xPos > side - 1) xPos = side - 1;
            if (yPos < 0) yPos = 0;
            if (yPos > side - 1) yPos = side - 1;

            // The first point in a cell fills it and increments ar, so ar counts occupied cells.
            // Later points replace the stored point only when their second coordinate is strictly
            // larger, so on ties the earliest point wins.
            if (SMarray[xPos][yPos] == null) {
                SMarray[xPos][yPos] = new float[]{colors[1][3 * i], colors[1][3 * i + 1],
                        colors[1][3 * i + 2]};
                ar++;
            } else if (SMarray[xPos][yPos][1] < colors[1][3 * i + 1])
                SMarray[xPos][yPos] = new float[]{colors[1][3 * i], colors[1][3 * i + 1],
                        colors[1][3 * i + 2]};
        }
        // Fewer than five occupied cells is treated as too little to triangulate.
        if (ar < 5) return new BranchGroup[]{null, null};
        Vertex[] p = new Vertex[ar];
        int i = 0;
        for (int x = 0; x < side; x++)
            for (int y = 0; y < side; y++) {
                if (SMarray[x][y] == null) continue;
                // The jitter is below 0.0001, so points on an exact grid or line do not share
                // equal coordinates. data stores the cell as x * side + y. For example, x = 3 and
                // y = 7 give 97, and 97 / 30 = 3 and 97 % 30 = 7 recover the cell.
                p[i] = new Vertex(SMarray[x][y][0] + Math.random() / 10000.0, SMarray[x][y][2] + Math.random() / 10000.0);
                p[i].data = x * side + y;
                p[i].addDimension();
                i++;
            }
        QuickHull qh = new QuickHull();
        OptimizedVector simplices = qh.build3D(p);
        Facet f;
        OptimizedVector facets = new OptimizedVector(simplices.elementCount / 2);
        for (i = 0; i < simplices.elementCount; i++) {
            f = (Facet) simplices.elementAt(i);
            // Only facets with a negative normalZ that are not discarded are kept for the surface.
            if (!(f.normalZ < 0.0 && !f.isDiscarded())) continue;
            facets.addElement(f);
        }

        // Each facet takes three vertices. Each corner's data index points back into SMarray, so
        // the drawn coordinates are the stored point without jitter and with its height. The color
        // comes from converting that same point to sRGB.
        TriangleArray surface = new TriangleArray(facets.elementCount * 3, TriangleArray.COORDINATES | TriangleArray.COLOR_3);
        for (i = 0; i < facets.elementCount; i++) {
            f = (Facet) facets.elementAt(i);
            // The first three slots of p are reused as scratch; the vertex array is not read again
            // after build3D.
            p[0] = f.corner[0];
            float[] temp = SMarray[p[0].data / side][p[0].data % side];
            surface.setColor(3 * i, colorSpaces[1].toSRGB(temp));
            surface.setCoordinate(3 * i, temp);

            p[1] = f.corner[1];
            temp = SMarray[p[1].data / side][p[1].data % side];
            surface.setColor(3 * i + 1, colorSpaces[1].toSRGB(temp));
            surface.setCoordinate(3 * i + 1, temp);

            p[2] = f.corner[2];
            temp = SMarray[p[2].data / side][p[2].data % side];
            surface.setColor(3 * i + 2, colorSpaces[1].toSRGB(temp));
            surface.setCoordinate(3 * i + 2, temp);
        }
        PolygonAttributes attributes = new PolygonAttributes();
        // Culling is off so the surface stays visible from above and from below.
        attributes.setCullFace(PolygonAttributes.CULL_NONE);

        Appearance appearance = new Appearance();
        appearance.setPolygonAttributes(attributes);

        Shape3D shape = new Shape3D();
        shape.setGeometry(surface);
        shape.setAppearance(appearance);

        // This uses the same two-slot layout as StandardVisualization3D's plain branch: slot 0 is
        // null and slot 1 holds the shape.
        BranchGroup[] result = new BranchGroup[]{null, new BranchGroup()};
        result[1].addChild(shape);
        return result;
    }

    @Override
    public BitSet getVoxel(int arraySize) {
        // The bitset has no bits set; the size only reserves room for a cube of arraySize cells
        // per side.
        return new BitSet(arraySize * arraySize * arraySize);
    }

    @Override
    public String getName() {
        return "Height map";
    }

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public Component getParameterPanel() {
        // The height map has no parameters, so the panel is empty and checkParams always accepts.
        return new JPanel();
    }

    @Override
    public boolean checkParams() {
        return true;
    }

    /**
     * No state is cached between calls, so there is nothing to free or reset.
     */
    @Override
    public void clearMemory() {
    }

    @Override
    public void deInitialize() {
    }
}
