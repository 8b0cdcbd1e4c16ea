/*
 * Moves colours that lie outside a gamut, given as tetrahedrons, onto the gamut boundary within
 * their constant hue plane while keeping their intensity. When no boundary point is found, such a
 * colour is moved onto the neutral axis instead. map collects colour coordinates from pickable
 * objects, geometry arrays and a 2D image held by a MovingObject and passes them as flat x,y,z
 * arrays to clipColors, which rewrites them in place. map then writes back positions and sRGB or
 * CIEXYZ colours. The inherited temporaryStorage buffer is reused and is reallocated only when it
 * is null or the needed length changes.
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
 * The <code>ClipConstantHueAndLightness</code> GMA clips the out-of-gamut colors
 * along constant hue and intensity lines.<P>
 *
 * Out-of-gamut colors are clipped to the boundary point on their constant hue
 * plane that has the same intensity. If no such boundary point is found, the
 * color is moved onto the neutral axis, keeping its intensity.<P> 
 *
 */
public class ClipConstantHueAndLightness extends GamutMappingAlgorithm {

	/**
     * Map the colors.
     */
	public void map(MovingObject movingObject, Tetrahedron[] tetrahedrons, Tetrahedron[] sourceGamut) {
    	
    	// These flags decide the branches. The image update below runs regardless of which object
    	// or geometry branch was taken.
    	boolean image2d = movingObject.getImage2D() != null;
        boolean objects = movingObject.getObjects() != null;
    	
    	ColorSpace3D cs = movingObject.getColorSpace();
    	float[] scale = cs.getScale();
    	
    	PickableObject[] objs = movingObject.getObjects();
    	GeometryArray[] geometryArrays = movingObject.getGeometryArrays();
    	    	
    	// Packing every object position into one buffer lets a single clipColors and toSRGB pass
    	// cover all objects; object i occupies indices 3*i to 3*i+2.
    	if(objects && (geometryArrays == null || geometryArrays.length == 0)) {
        	
	        if(temporaryStorage == null || temporaryStorage.length != objs.length * 3)
	        	temporaryStorage = new float[objs.length * 3];
	        
	        for(int i = 0; i < objs.length; i++) {
	    		float[] temp = objs[i].getPositionReference();
	    		temporaryStorage[i * 3] = temp[0];
	    		temporaryStorage[i * 3 + 1] = temp[1];
	    		temporaryStorage[i * 3 + 2] = temp[2];
	    	}
	        clipColors(temporaryStorage, tetrahedrons, scale);
	    	byte[] bytes = cs.toSRGB(temporaryStorage);
	    	// Bytes and positions are copied back per object, and updatePosition and updateColor
	    	// are called only after both arrays are written.
	    	for(int i = 0; i < objs.length; i++) {
	    		byte[] b1 = objs[i].getColorReference();
	    		b1[0] = bytes[i * 3];
	    		b1[1] = bytes[i * 3 + 1];
	    		b1[2] = bytes[i * 3 + 2];
	    		
	    		float[] f1 = objs[i].getPositionReference();
	    		f1[0] = temporaryStorage[i * 3];
	    		f1[1] = temporaryStorage[i * 3 + 1];
	    		f1[2] = temporaryStorage[i * 3 + 2];
	    		
	    		objs[i].updatePosition();
				objs[i].updateColor();
	    	}
        }
        else if(geometryArrays != null) {
        	// Object positions are clipped in place here and their colours follow; the geometry
        	// arrays below show them.
        	if(objects) {
        		for(int i = 0; i < objs.length; i++) {
        			clipColors(objs[i].getPositionReference(), tetrahedrons, scale);
        			// The single triple passed to toSRGB yields this object's colour in the first
        			// three returned bytes.
        			System.arraycopy(cs.toSRGB(objs[i].getPositionReference()), 0, objs[i].getColorReference(), 0, 3);
        		}
        	}
        	for(int i = 0; i < geometryArrays.length; i++) {
	        	float[] coord;
	        	int len = geometryArrays[i].getVertexCount();
	        	// The buffer is sized to three floats per vertex and is shared by consecutive
	        	// arrays of equal vertex count; any other count allocates a new buffer.
	        	if(temporaryStorage == null || temporaryStorage.length != len * 3)
	        		temporaryStorage = coord = new float[len * 3];
	        	else
	        		coord = temporaryStorage;
	        	geometryArrays[i].getCoordinates(0, coord);
	        	clipColors(coord, tetrahedrons, scale);
	        	
	        	// Writing both the clipped coordinates and their sRGB colours keeps each vertex's
	        	// position and colour consistent.
	        	geometryArrays[i].setCoordinates(0, coord);
				geometryArrays[i].setColors(0, cs.toSRGB(coord));
        	}
        }
        
        // ... and the image
        if(image2d) {
	        ImageCanvas2D image = movingObject.getImage2D().getImageCanvas2D();
	    
	    	boolean[] dirtyColors = image.getDirtyColors();
		
			float[] colors = movingObject.getColors();
			// All flags are set because clipColors may change any colour before toCIEXYZ converts
			// the array.
			Arrays.fill(dirtyColors, true);
	
			clipColors(colors, tetrahedrons, scale);
			cs.toCIEXYZ(colors, image.getXYZ_Colors(), dirtyColors);
			
			image.imageUpdate();
        }
    }

    
	public String getName() { return "Constant hue and lightness"; }
    public int getPriority() { return 12; }
    
    /**
     * The clip algorithm: out-of-gamut colors are moved along their constant
     * hue plane to the boundary point of the same intensity.
     */
    public void clipColors(float[] colors, Tetrahedron[] tetrahedrons, float[] gamutScale) {
    	// Input is read as x,y,z triples, and leftover floats beyond a multiple of three are
    	// ignored. At least one tetrahedron is required, since tetrahedrons[0] seeds the search.
    	final int num = colors.length / 3;

        Vector3f pToPlane = new Vector3f(0.5f, 0.5f, 0.5f);
        Vector3f pAboveDest = new Vector3f();
		Vector3f pRight = new Vector3f();
        
        ArrayList intersections = new ArrayList();
        Plane p = new Plane();

		Tetrahedron t = tetrahedrons[0];
        for(int i = 0; i < num; i++) {
            
            int offset = i * 3;

            // if the color is exactly on the plane there is
            // no way to calculate a plane (a vector V of which
            // rotated 90 deg around doesn't change its position).
            // Thus a small pertubation is added
            while(colors[offset] == 0.5f || colors[offset + 2] == 0.5f) {
                // Each pass changes x and z by less than 5e-7, repeating until neither equals 0.5.
                // The change persists even for colours that are not clipped.
                colors[offset] += (Math.random() - 0.5) / 1000000.0;
                colors[offset + 2] += (Math.random() - 0.5) / 1000000.0;
            }
            
            // The result for one colour becomes the tetrahedron on which the next colour's search
            // is called.
            t = t.findSegmentTetrahedron2(null, colors[offset], colors[offset + 1], colors[offset + 2]);
            boolean right = t.plane[3].classifyPoint2(colors[offset],
                                                  colors[offset + 1],
                                                  colors[offset + 2]) == 1;
            // Only a colour that plane 3 of its tetrahedron classifies as 1 is changed.
            if(right) {
	            // The colour's offset from the centre is multiplied by ten without changing
	            // direction, so (0.6, 0.7, 0.55) becomes (1.5, 2.5, 1.0) and the plane through it,
	            // the centre and pRight contains the colour too.
	            pAboveDest.x = (colors[offset] - 0.5f) * 10f + 0.5f;
	            pAboveDest.y = (colors[offset + 1] - 0.5f) * 10f + 0.5f;
	            pAboveDest.z = (colors[offset + 2] - 0.5f) * 10f + 0.5f;
	
	            // pRight lies straight above pAboveDest, so the plane is the vertical constant hue plane
	            pRight.x = pAboveDest.x;
                pRight.y = pAboveDest.y + 0.5f;
                pRight.z = pAboveDest.z;

				p.set(pAboveDest, pToPlane, pRight);

                float angle = ImprovedSegmentMaxima.hue(pAboveDest.x, pAboveDest.z);
				intersections.clear();
	            // intersections is emptied beforehand, so only this colour's results are searched.
	            // The two flags give the side of 0.5 on which its x and z lie.
	            boolean success = Tetrahedron.findBoundary(p, tetrahedrons, t, intersections,
	                                                         gamutScale,
	                                                         colors[offset] > 0.5,
	                                                         colors[offset + 2] > 0.5,
	                                                         angle);
                // When findBoundary fails, an error is shown and the colour stays as it is.
                if(success) {
                    float len1 = (pAboveDest.x - 0.5f) * gamutScale[0];
		            float len2 = (pAboveDest.z - 0.5f) * gamutScale[2];
		            float lineLen = (float)Math.sqrt(len1 * len1 + len2 * len2);
		            // Unlike lineLen, which comes from pAboveDest, the intensity comes from the
		            // original colour. For (0.6, 0.7, 0.55) with scale (1,1,1), lineLen is about
		            // 1.118 and targetIntensity is 0.7.
		            float targetIntensity = colors[offset + 1] * gamutScale[1];
		
		            // The offset (-lineLen, 0) keeps intensity fixed, so from (1.118, 0.7) it
		            // reaches (0, 0.7) on the neutral axis, a horizontal line in the hue plane.
		            GamutBoundaryPoint min = Tetrahedron.findClosestIntersection(intersections,
	                                                                                 lineLen,
	                                                                                 targetIntensity,
	                                                                                 -lineLen,
	                                                                                 0);
					if(min != null) {
                        // The boundary point is turned back into x,y,z with the hue angle and
                        // overwrites the colour.
                        Vector3f minPoint = min.getVector(angle, gamutScale);
						colors[offset] = minPoint.x;
						colors[offset + 1] = minPoint.y;
						colors[offset + 2] = minPoint.z;
                    }
                    else {
                        // x and z are set to 0.5 while y keeps the original intensity, so (0.6,
                        // 0.7, 0.55) becomes (0.5, 0.7, 0.5).
                        colors[offset] = colors[offset + 2] = 0.5f;
                    }
                }
	            else
	                SystemManager.displayError("Error","Unable to find the gamut boundary");
                        
            }
        }
    }

  	public Component getParameterPanel() { return new JPanel(); }
}
