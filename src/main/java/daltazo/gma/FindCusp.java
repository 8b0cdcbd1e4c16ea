/*
 * Moves every color to the cusp of the gamut boundary at that color's hue, so only hue is kept.
 * map sends the object's particle positions, geometry array coordinates or image colors through
 * clipColors. It then rebuilds sRGB colors or CIE XYZ values from the moved coordinates. For each
 * point, clipColors builds the vertical plane through the point and the cube center, finds the
 * tetrahedron gamut's boundary in that plane, and replaces the point with that boundary's cusp.
 */
package daltazo.gma;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.gma.generic.GamutMappingAlgorithm;
import daltazo.image2d.ImageCanvas2D;
import daltazo.managers.SystemManager;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;
import daltazo.triangulation.GamutBoundaryPoint;
import daltazo.triangulation.Plane;
import daltazo.triangulation.Tetrahedron;
import daltazo.visualizations.ImprovedSegmentMaxima;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.swing.JPanel;
import javax.vecmath.Vector3f;

public class FindCusp extends GamutMappingAlgorithm {
    
    
    public FindCusp() {
        throw new RuntimeException("For debugging purposes");
    }

    /**
     * Maps the colors of the object's image or 3D-models or pickable objects to the
     * cusp of the color gamut specified by the tetrahedrons.
     * @param object    The object to map.
     * @param tetrahedrons The volume whose cusp points the colors are moved to.
     */
    public void map(MovingObject object, Tetrahedron[] tetrahedrons, Tetrahedron[] sourceGamut) {
        // Three cases follow: objects without geometry arrays, then geometry arrays together with
        // any objects' own positions, and, independently of both, an image.
        boolean isImage = (object.getImage2D() != null);
        boolean isCustomObject = (object.getObjects() != null);
        ColorSpace3D colorSpace = object.getColorSpace();
        float[] scale = colorSpace.getScale();
        PickableObject[] objects = object.getObjects();
        GeometryArray[] geometryArrays = object.getGeometryArrays();
        
        // Clip the 3D model/particle system
        if(isCustomObject && (geometryArrays == null || geometryArrays.length == 0)) {
            // Particle system:
            // Copy all positions to the srgb transfer buffer
            if(temporaryStorage == null || temporaryStorage.length != objects.length * 3)
                temporaryStorage = new float[objects.length * 3];
            // Object i fills slots 3i to 3i+2 of the shared temporaryStorage buffer. The buffer is
            // reallocated only when its length differs from three times the object count.
            for(int index = 0; index < objects.length; index++) {
                float[] pos = objects[index].getPositionReference();
                temporaryStorage[index * 3 + 0] = pos[0];
                temporaryStorage[index * 3 + 1] = pos[1];
                temporaryStorage[index * 3 + 2] = pos[2];
            }
            clipColors(temporaryStorage, tetrahedrons, scale);
            // Converted after clipping, so the colors describe the cusp positions.
            byte[] srgb = colorSpace.toSRGB(temporaryStorage);
            // Positions and colors are written back through each object's arrays before
            // updatePosition and updateColor are called.
            for(int index = 0; index < objects.length; index++) {
                byte[] col = objects[index].getColorReference();
                col[0] = srgb[index * 3 + 0];
                col[1] = srgb[index * 3 + 1];
                col[2] = srgb[index * 3 + 2];
                float[] pos = objects[index].getPositionReference();
                pos[0] = temporaryStorage[index * 3 + 0];
                pos[1] = temporaryStorage[index * 3 + 1];
                pos[2] = temporaryStorage[index * 3 + 2];
                objects[index].updatePosition();
                objects[index].updateColor();
            }
        } else if(geometryArrays != null) {
            if(isCustomObject) {
                for(int index = 0; index < objects.length; index++) {
                    // Each object's position array is moved in place, and its first three color
                    // bytes are taken from the sRGB conversion.
                    clipColors(objects[index].getPositionReference(), tetrahedrons, scale);
                    System.arraycopy(colorSpace.toSRGB(objects[index].getPositionReference()), 0, objects[index].getColorReference(), 0, 3);
                }
            }
            
            for(int index = 0; index < geometryArrays.length; index++) {
                int vertexCount = geometryArrays[index].getVertexCount(); 
                float[] buffer;
                // The buffer is reused across calls and reallocated only when the vertex count
                // changes.
                if(temporaryStorage == null || temporaryStorage.length != vertexCount * 3) {
                    temporaryStorage = new float[vertexCount * 3];
                    buffer = temporaryStorage; 
                } else
                    buffer = temporaryStorage;
                // Coordinates are read, moved to their cusps and written back. The colors come
                // from the moved buffer.
                geometryArrays[index].getCoordinates(0, buffer);
                clipColors(buffer, tetrahedrons, scale);
                geometryArrays[index].setCoordinates(0, buffer);
                geometryArrays[index].setColors(0, colorSpace.toSRGB(buffer));
            }
        }
                
        // Clip the image - if this object has an image.  
        if(isImage) {
            ImageCanvas2D imageCanvas2D = object.getImage2D().getImageCanvas2D();
            boolean[] dirtyColors = imageCanvas2D.getDirtyColors();
            float[] colors = object.getColors();
            // Every entry is marked dirty so the whole image is converted again.
            Arrays.fill(dirtyColors, true);
            
            // The object's stored colors are replaced in place by cusp colors.
            clipColors(colors, tetrahedrons, scale);

            colorSpace.toCIEXYZ(colors, imageCanvas2D.getXYZ_Colors(), dirtyColors);
            imageCanvas2D.imageUpdate();
        }
    }
    
    public String getName() {
        return "Find cusp";
    }
    
    public int getPriority() {
        return 12;
    }
    
    /**
     * Replaces each x,y,z triple in place with the cusp at the point's hue, discarding the input
     * lightness and chroma. tetrahedrons must be non-empty because the search starts at element 0;
     * floats beyond a multiple of three are ignored.
     */
    public void clipColors(float[] coordinates, Tetrahedron[] tetrahedrons, float[] scale) {
        int count = coordinates.length / 3;
        Vector3f middle = new Vector3f(0.5f, 0.5f, 0.5f);
        Vector3f stretchedPoint = new Vector3f();
        Vector3f middleUp = new Vector3f();
        ArrayList boundary = new ArrayList();
        Plane plane = new Plane();
        // Each point's tetrahedron search starts from the one found for the previous point.
        Tetrahedron lastTet = tetrahedrons[0];
        for(int index = 0; index < count; index++) {
            int inx = index * 3;
            // Nudge points off the neutral axis so a hue can be determined
            while(coordinates[inx] == 0.5f || coordinates[inx + 2] == 0.5f) {
                // Each step shifts x and z by less than 5e-7 until neither equals exactly 0.5. The
                // nudge stays even if no boundary is found.
                coordinates[inx] += (Math.random() - 0.5) / 1000000; 
                coordinates[inx + 2] += (Math.random() - 0.5) / 1000000;
            }
                            
            //Find a tetrahedron containing the point.
            lastTet = lastTet.findSegmentTetrahedron2(
                null, coordinates[inx + 0], 
                      coordinates[inx + 1], 
                      coordinates[inx + 2]);
            
            // Find the gamut boundary in the constant-hue plane through the point
            // and move the point to the cusp of that boundary.
            
            stretchedPoint.x = 0.5f + (coordinates[inx    ] - 0.5f) * 10;
            // Distances from the center grow tenfold, so 0.52 becomes 0.7; only the plane and the
            // hue use these values.
            stretchedPoint.y = 0.5f + (coordinates[inx + 1] - 0.5f) * 10;
            stretchedPoint.z = 0.5f + (coordinates[inx + 2] - 0.5f) * 10;
            // Lying 0.5 above the point makes the plane vertical, and middle puts the cube center
            // in it.
            middleUp.x = stretchedPoint.x;  
            middleUp.y = stretchedPoint.y + 0.5f;  
            middleUp.z = stretchedPoint.z;
            plane.set(stretchedPoint, middle, middleUp);
            float hue = ImprovedSegmentMaxima.hue(stretchedPoint.x, stretchedPoint.z);
             
            // One list serves every point and is emptied before each search.
            boundary.clear();
            // The booleans give the point's side of 0.5 in x and z, which findBoundary uses
            // together with the hue.
            if(Tetrahedron.findBoundary(plane, tetrahedrons, lastTet, boundary, 
                        scale, coordinates[inx] > 0.5f, coordinates[inx + 2] > 0.5f, hue)) {
                // The cusp point's own lightness and chroma are turned into coordinates at this
                // point's hue.
                GamutBoundaryPoint gbp = GamutBoundaryPoint.getCuspPoint(boundary);
                Vector3f vector = gbp.getVector(hue, scale);
                coordinates[inx] = vector.x;
                coordinates[inx + 1] = vector.y;
                coordinates[inx + 2] = vector.z;                                     
            } else {
                 // A point without a boundary keeps its nudged coordinates, and an error is shown
                 // for each such point.
                 SystemManager.displayError("Error", "Unable to find the gamut boundary");
            }            
        }
    }
    
    /**
     * If there are parameters that can be set for this GamutMappingAlgorithm,
     * this function will return a panel to set these parameters.
     */
    public Component getParameterPanel() {
        // A new, empty panel is returned each time, as clipping reads no settings.
        return new JPanel();
    }
}
