/*
 * Remaps colors so that the source gamut's cusp lands on the reproduction gamut's cusp, one hue
 * plane at a time. The public map first finds the lowest axis-1 corner value of each tetrahedron
 * set and stores both as black points in fields. It then sends every coordinate triple of the
 * object's particle positions, geometry arrays or image colors through the private map. For each
 * point, the private map finds both gamut boundaries in the vertical plane through the point and
 * the center, rescales lightness between the black points, shifts lightness and scales chroma by
 * the two cusps, and writes the result back in place. The mapped coordinates are then converted to
 * sRGB or CIE XYZ for display.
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

/**
 * This gamut mapping algorithm maps the original gamut cusp to the reproduction gamut
 * cusp. Lightness is first rescaled between the black points of both gamuts, after which
 * colors are shifted in lightness and scaled in chroma according to the two cusps.
 */
public class Cusp2CuspAlgorithm extends GamutMappingAlgorithm {
    
    /**
     * Lowest axis-1 corner value of the reproduction gamut, multiplied by scale[1]. The public map
     * writes it before the private map reads it, so the two must run in that order.
     */
    private float reproductionBlack;
    /**
     * Same measure for the source gamut; this lightness is mapped onto reproductionBlack.
     */
    private float originalBlack;

    /**
     * Maps the colors of the object's image or 3D-models or pickable objects to the
     * color gamut specified by the tetrahedrons.
     * @param object    The object to map.
     * @param reproductionTetrahedrons The volume describing the gamut this algorithm should map
     * colors to.
     * @param sourceGamut The volume describing the gamut this object's colors are currently in.
     */
    public void map(MovingObject object, Tetrahedron[] reproductionTetrahedrons, Tetrahedron[] sourceGamut) {
        // A null source gamut stops the mapping with an error dialog and leaves the object
        // unchanged. The reproduction array is not checked here, but it must be non-empty because
        // the private map starts its search at element 0.
        if(sourceGamut == null) {
            SystemManager.displayError("Error", "Source gamut representation is not suitable for this algorithm");
            return;
        }
        
        
        boolean isImage = (object.getImage2D() != null);
        boolean isCustomObject = (object.getObjects() != null);
        ColorSpace3D colorSpace = object.getColorSpace();
        PickableObject[] objects = object.getObjects();
        GeometryArray[] geometryArrays = object.getGeometryArrays();
        float[] scale = colorSpace.getScale();
        
        // Starts far above any corner value so the first comparison replaces it. The loop then
        // keeps the smallest cornerpos*_1 over all four corners of every tetrahedron.
        reproductionBlack = 1000000;
        for(int index = 0; index < reproductionTetrahedrons.length; index++) {
            Tetrahedron tet = reproductionTetrahedrons[index];
            if(tet.cornerpos0_1 < reproductionBlack)
                reproductionBlack = tet.cornerpos0_1;
            if(tet.cornerpos1_1 < reproductionBlack)
                reproductionBlack = tet.cornerpos1_1;
            if(tet.cornerpos2_1 < reproductionBlack)
                reproductionBlack = tet.cornerpos2_1;
            if(tet.cornerpos3_1 < reproductionBlack)
                reproductionBlack = tet.cornerpos3_1;
        }
        // Multiplying by scale[1] puts the black point on the same scale as luma in the private
        // map, which is coordinates[1] * scale[1].
        reproductionBlack *= scale[1];
       
        // Same minimum search over the source gamut.
        originalBlack = 1000000;
        for(int index = 0; index < sourceGamut.length; index++) {
            Tetrahedron tet = sourceGamut[index];
            if(tet.cornerpos0_1 < originalBlack)
                originalBlack = tet.cornerpos0_1;
            if(tet.cornerpos1_1 < originalBlack)
                originalBlack = tet.cornerpos1_1;
            if(tet.cornerpos2_1 < originalBlack)
                originalBlack = tet.cornerpos2_1;
            if(tet.cornerpos3_1 < originalBlack)
                originalBlack = tet.cornerpos3_1;
        }
        originalBlack *= scale[1];

        
        
        
        // Clip the 3D model/particle system
        if(isCustomObject && (geometryArrays == null || geometryArrays.length == 0)) {
            // Particle system:
            // Copy all positions to the srgb transfer buffer
            if(temporaryStorage == null || temporaryStorage.length != objects.length * 3)
                temporaryStorage = new float[objects.length * 3];
            // Each object exposes its own position array, so positions are packed into one x,y,z
            // buffer that the mapping and a single toSRGB call can process. Object i occupies
            // slots 3i to 3i+2.
            for(int index = 0; index < objects.length; index++) {
                float[] pos = objects[index].getPositionReference();
                temporaryStorage[index * 3 + 0] = pos[0];
                temporaryStorage[index * 3 + 1] = pos[1];
                temporaryStorage[index * 3 + 2] = pos[2];
            }
            map(temporaryStorage, scale, sourceGamut, reproductionTetrahedrons);
            // Converted only after mapping, so the sRGB colors describe the mapped positions.
            byte[] srgb = colorSpace.toSRGB(temporaryStorage);
            // Mapped positions and their colors are written back through each object's own arrays.
            // updatePosition and updateColor are called only after both have been written.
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
            // Custom objects are mapped in place through their position arrays, separately from
            // the geometry arrays, and their colours follow.
            if(isCustomObject) {
                // Each object's position array is mapped in place, then its sRGB conversion is
                // copied into the first three bytes of the object's color array.
                for(int index = 0; index < objects.length; index++) {
                    map(objects[index].getPositionReference(), scale,
                        sourceGamut, reproductionTetrahedrons);
                    System.arraycopy(colorSpace.toSRGB(objects[index].getPositionReference()), 0, objects[index].getColorReference(), 0, 3);
                }
            }
            
            for(int index = 0; index < geometryArrays.length; index++) {
                int vertexCount = geometryArrays[index].getVertexCount(); 
                float[] buffer;
                // temporaryStorage is shared with the particle branch and kept between calls. It
                // is reallocated only when the vertex count changes, and both branches leave
                // buffer pointing at it.
                if(temporaryStorage == null || temporaryStorage.length != vertexCount * 3) {
                    temporaryStorage = new float[vertexCount * 3];
                    buffer = temporaryStorage; 
                } else
                    buffer = temporaryStorage;
                // Coordinates from vertex 0 onward are read, mapped in place and written back. The
                // colors are computed from the mapped buffer, so positions and colors stay
                // consistent.
                geometryArrays[index].getCoordinates(0, buffer);
                map(buffer, scale, sourceGamut, reproductionTetrahedrons);
                geometryArrays[index].setCoordinates(0, buffer);
                geometryArrays[index].setColors(0, colorSpace.toSRGB(buffer));
            }
        }
                
        // Clip the image - if this object has an image.  
        if(isImage) {
            ImageCanvas2D imageCanvas2D = object.getImage2D().getImageCanvas2D();
            boolean[] dirtyColors = imageCanvas2D.getDirtyColors();
            float[] colors = object.getColors();
            // Every entry is marked dirty so that toCIEXYZ converts the whole image after mapping.
            Arrays.fill(dirtyColors, true);
            
            // The object's stored color array is overwritten with the mapped values before
            // conversion.
            map(colors, scale, sourceGamut, reproductionTetrahedrons);

            colorSpace.toCIEXYZ(colors, imageCanvas2D.getXYZ_Colors(), dirtyColors);
            imageCanvas2D.imageUpdate();
        }
    }
    
    public String getName() {
        return "Cusp2Cusp";
    }
    
    public int getPriority() {
        return 10;
    }
    
    /**
     * Maps every x,y,z triple of coordinates in place; trailing floats beyond a multiple of three
     * are ignored. Both tetrahedron arrays must be non-empty, and the black-point fields must
     * already be set by the public map.
     */
    private final void map(float[] coordinates, float[] scale,
                            Tetrahedron[] originalTetrahedrons,
                            Tetrahedron[] reproductionTetrahedrons) {
        int count = coordinates.length / 3;
        // Center of the coordinate cube; every hue plane built below passes through it.
        Vector3f middle = new Vector3f(0.5f, 0.5f, 0.5f);
        Vector3f stretchedPoint = new Vector3f();
        Vector3f middleUp = new Vector3f();
        ArrayList originalBoundary = new ArrayList();
        ArrayList reproductionBoundary = new ArrayList();
        Plane plane = new Plane();
        // The tetrahedron found for one point becomes the starting point of the search for the
        // next point.
        Tetrahedron lastOriginalTet = originalTetrahedrons[0];
        Tetrahedron lastRepTet = reproductionTetrahedrons[0];
        for(int index = 0; index < count; index++) {
            int inx = index * 3;
            // Nudge points off the neutral axis so a hue can be determined
            while(coordinates[inx] == 0.5f || coordinates[inx + 2] == 0.5f) {
                // Each step moves x and z by less than 5e-7, and the compound assignment narrows
                // the double sum back to float. The point keeps this nudge even if the boundary
                // search later fails.
                coordinates[inx] += (Math.random() - 0.5) / 1000000; 
                coordinates[inx + 2] += (Math.random() - 0.5) / 1000000;
            }
                            
            //Find a tetrahedron containing the point 
            //in both gamuts.
            lastOriginalTet = lastOriginalTet.findSegmentTetrahedron2(
                null, coordinates[inx + 0], 
                      coordinates[inx + 1], 
                      coordinates[inx + 2]);
            lastRepTet = lastRepTet.findSegmentTetrahedron2(
                null, coordinates[inx + 0], 
                      coordinates[inx + 1], 
                      coordinates[inx + 2]);
            
            // Find the gamut boundaries in the constant-hue plane through the point,
            // then convert the mapped lightness and chroma back to color space coordinates.
            
            float chroma = SGCK_Algorithm.chroma(coordinates[inx], coordinates[inx + 1], coordinates[inx + 2], scale);
            // Lightness on the same scale as the black points; for example, coordinate 0.6 with
            // scale[1] = 100 gives 60.
            float luma = coordinates[inx + 1] * scale[1];
            // Distances from the center are multiplied by 10, so x = 0.52 becomes 0.7. This
            // spreads the three plane points farther apart; only the plane and the hue use the
            // stretched point.
            stretchedPoint.x = 0.5f + (coordinates[inx    ] - 0.5f) * 10;
            stretchedPoint.y = 0.5f + (coordinates[inx + 1] - 0.5f) * 10;
            stretchedPoint.z = 0.5f + (coordinates[inx + 2] - 0.5f) * 10;
            // middleUp lies 0.5 above the stretched point, so the plane through it, the point and
            // middle is vertical and contains the center.
            middleUp.x = stretchedPoint.x;  
            middleUp.y = stretchedPoint.y + 0.5f;  
            middleUp.z = stretchedPoint.z;
            plane.set(stretchedPoint, middle, middleUp);
            float hue = ImprovedSegmentMaxima.hue(stretchedPoint.x, stretchedPoint.z);
             
            // The boundary points from the previous point are passed to release before the list is
            // emptied.
            GamutBoundaryPoint.release(originalBoundary);
            originalBoundary.clear();
            // The two booleans tell findBoundary which side of 0.5 the point lies on in x and z.
            // The same plane, sides and hue are used for both gamuts, so both boundaries lie in
            // one hue plane.
            if(Tetrahedron.findBoundary(plane, originalTetrahedrons, lastOriginalTet, originalBoundary, 
                        scale, coordinates[inx] > 0.5f, coordinates[inx + 2] > 0.5f, hue)) {
                if(index == 2) {
                    ArrayList oBnd = new ArrayList();
                    Tetrahedron.findBoundary(plane, originalTetrahedrons, lastOriginalTet, oBnd, 
                        scale, coordinates[inx] > 0.5f, coordinates[inx + 2] > 0.5f, hue);
                    System.out.println("Boundary 1:");
                    for(int b = 0; b < originalBoundary.size(); b++) {
                        GamutBoundaryPoint pnt = (GamutBoundaryPoint) originalBoundary.get(b);
                        System.out.println("c " + pnt.chroma + ", l " + pnt.y);
                    }
                    System.out.println("Boundary 2:");
                    for(int b = 0; b < oBnd.size(); b++) {
                        GamutBoundaryPoint pnt = (GamutBoundaryPoint) oBnd.get(b);
                        System.out.println("c " + pnt.chroma + ", l " + pnt.y);
                    }
                }
                GamutBoundaryPoint.release(reproductionBoundary);
                reproductionBoundary.clear();
                if(Tetrahedron.findBoundary(plane, reproductionTetrahedrons, lastRepTet, reproductionBoundary, 
                        scale, coordinates[inx] > 0.5f, coordinates[inx + 2] > 0.5f, hue)) {
                    // Find the cusp points on both boundaries. Lightness is rescaled between the
                    // black points of both gamuts, then shifted towards the reproduction cusp
                    // in proportion to the chroma; chroma is scaled by the ratio of the cusp chromas.
                    
                    GamutBoundaryPoint originalCusp = GamutBoundaryPoint.getCuspPoint(originalBoundary);
                    GamutBoundaryPoint reproductionCusp = GamutBoundaryPoint.getCuspPoint(reproductionBoundary);
                                        
                    // Rescales lightness linearly so that originalBlack maps to reproductionBlack
                    // and 100 stays 100. With blacks 0 and 10 and luma 50, ld = 10 + 90 * 50 / 100
                    // = 55. originalBlack must be below 100 to avoid a zero divisor.
                    float ld = reproductionBlack + (100 - reproductionBlack) * (luma - originalBlack) / (100 - originalBlack);
                    // The source cusp lightness after the same rescaling; with those blacks, a
                    // cusp at 60 becomes 64.
                    float ly = reproductionBlack + (100 - reproductionBlack) * (originalCusp.y - originalBlack) / (100 - originalBlack);
                    
                    // The shift grows with chroma. A point with zero chroma keeps ld. A point at
                    // the source cusp gets ld = ly and chroma ratio 1, so lc = reproductionCusp.y.
                    float lc = ld + (reproductionCusp.y - ly) * (chroma / originalCusp.chroma);
                    // Scales chroma by the ratio of the two cusp chromas, so the source cusp
                    // chroma becomes the reproduction cusp chroma; cusp chromas 80 and 40 halve
                    // every chroma. originalCusp.chroma must be nonzero.
                    float cc = chroma * (reproductionCusp.chroma / originalCusp.chroma);
                    
                    if(lc > 100 || lc < 0) {
                        System.out.println("l " + luma);
                        System.out.println("c " + chroma);
                        System.out.println("old black " + originalBlack + ", new black " + reproductionBlack);
                        System.out.println("oCusp " + originalCusp.y + ", " + originalCusp.chroma); 
                        System.out.println("rCusp " + reproductionCusp.y + ", " + reproductionCusp.chroma); 
                        System.out.println("ld " + ld);
                        System.out.println("ly " + ly);
                        System.out.println("lc " + lc);
                        System.out.println("cc " + cc);
                        if(originalCusp.y < -10) {
                            for(int i = 0; i < originalBoundary.size(); i++) {
                                GamutBoundaryPoint gbp = (GamutBoundaryPoint) originalBoundary.get(i);
                                System.out.println("gbp: " + gbp.chroma + "," + gbp.y);
                            }
                        }
                    }
                    
                    // A boundary point obtained from GamutBoundaryPoint carries the mapped
                    // lightness and chroma into getVector, which uses the point's own hue.
                    GamutBoundaryPoint gbp = GamutBoundaryPoint.getGBP();
                    gbp.y = lc;
                    gbp.chroma = cc;
                
                    Vector3f vector = gbp.getVector(hue, scale);
                    coordinates[inx] = vector.x;
                    coordinates[inx + 1] = vector.y;
                    coordinates[inx + 2] = vector.z;                                     
                } else {
                    // Without a reproduction boundary the point keeps only its nudge, and an error
                    // is shown for each such point.
                    SystemManager.displayError("Error", "Unable to find the gamut boundary");
                }
            } else {
                 // The same applies when the source boundary is missing; the reproduction search
                 // is then skipped.
                 SystemManager.displayError("Error", "Unable to find the gamut boundary");
            }            
        }
    }
    
    /**
     * If there are parameters that can be set for this GamutMappingAlgorithm,
     * this function will return a panel to set these parameters.
     */
    public Component getParameterPanel() {
        // Returns a new, empty panel on each call; the mapping reads no settings.
        return new JPanel();
    }
}
