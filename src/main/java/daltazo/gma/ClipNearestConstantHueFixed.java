/*
 * Clips each out-of-gamut colour to the nearest point of the gamut boundary within its own hue
 * slice, measured as squared distance in scaled chroma and y. map gathers coordinates from
 * pickable objects, Java 3D geometry arrays and an image's colour list, runs clipColors on them
 * and writes back positions and colours. clipColors changes its array in place. It leaves points
 * judged inside where they are, apart from a tiny nudge off x=0.5 or z=0.5.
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

public class ClipNearestConstantHueFixed extends GamutMappingAlgorithm {	
	
	public void map(MovingObject movingObject, Tetrahedron[] tetrahedrons, Tetrahedron[] sourceGamut) { 
		boolean hasImage      = (movingObject.getImage2D() != null);
		boolean hasObjects     = (movingObject.getObjects() != null);
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		float[] scale = colorSpace.getScale();
		PickableObject[] objects = movingObject.getObjects();
		GeometryArray[] geometryArrays = movingObject.getGeometryArrays();
		
		// Without geometry, all object positions share one buffer so a single clipColors call
		// serves them, and that buffer survives between calls.
		if(hasObjects && (geometryArrays == null || geometryArrays.length == 0)) {
			if(temporaryStorage == null || temporaryStorage.length != objects.length*3)
				temporaryStorage = new float[objects.length*3];
			
			for(int i = 0; i < objects.length; i++) {
				float[] position = objects[i].getPositionReference();
				temporaryStorage[i*3]     = position[0];
				temporaryStorage[i*3 + 1] = position[1];
				temporaryStorage[i*3 + 2] = position[2];
			}
			
			clipColors(temporaryStorage, tetrahedrons, scale);
			byte[] RGB = colorSpace.toSRGB(temporaryStorage);
			
			for(int i = 0; i < objects.length; i++) {
				byte[] rgb = objects[i].getColorReference();
				rgb[0] = RGB[i*3];
				rgb[1] = RGB[i*3 + 1];
				rgb[2] = RGB[i*3 + 2];
				
				float[] position = objects[i].getPositionReference();
				position[0] = temporaryStorage[i*3];
				position[1] = temporaryStorage[i*3 + 1];
				position[2] = temporaryStorage[i*3 + 2];
				
				objects[i].updatePosition();
				objects[i].updateColor();
			}			
		} else if(geometryArrays != null) {
			// With geometry present, object positions are clipped in place and their colours
			// follow; the geometry arrays below show them.
			if(hasObjects)
				for(int i = 0; i < objects.length; i++) {
					clipColors(objects[i].getPositionReference(), tetrahedrons, scale);
					System.arraycopy(colorSpace.toSRGB(objects[i].getPositionReference()), 0, objects[i].getColorReference(), 0, 3);
				}
			
			// Each array is read, clipped and written back with colours computed from the clipped
			// coordinates. The buffer is reallocated whenever a vertex count differs from its
			// size.
			for(int i = 0; i < geometryArrays.length; i++) {
				int vertexCount = geometryArrays[i].getVertexCount();
				if(temporaryStorage == null || temporaryStorage.length != vertexCount*3)
					temporaryStorage = new float[vertexCount*3];
				
				geometryArrays[i].getCoordinates(0, temporaryStorage);
				clipColors(temporaryStorage, tetrahedrons, scale);
				geometryArrays[i].setCoordinates(0, temporaryStorage);
				geometryArrays[i].setColors(0, colorSpace.toSRGB(temporaryStorage));
			}
		}
		
		if(hasImage) {
			ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
			boolean[] activeColors = imageCanvas2D.getDirtyColors();
			float[] original = movingObject.getColors();
			// The image's colour list is clipped in place, so the mapping rewrites it, and all
			// flags are set before the CIEXYZ conversion.
			Arrays.fill(activeColors, true);
			clipColors(original, tetrahedrons, scale);
			colorSpace.toCIEXYZ(original, imageCanvas2D.getXYZ_Colors(), activeColors);
			imageCanvas2D.imageUpdate();
		}
	}
	
	public String getName() {
		return "Constant hue minimum delta E";
	}

	public int getPriority() {
		return 12;
	}

	public void clipColors(float[] positions, Tetrahedron[] tetrahedrons, float[] scale) {
		int n = positions.length/3;
		Vector3f grey = new Vector3f(0.5f, 0.5f, 0.5f);
		Vector3f planeStart = new Vector3f();
		Vector3f planeEnd   = new Vector3f();
		ArrayList<GamutBoundaryPoint> gamutBoundaryPoints = new ArrayList<GamutBoundaryPoint>();
		Plane  plane = new Plane(); 
		Tetrahedron enclosingTetrahedron = tetrahedrons[0];
		// One query point object is reused for every colour, and only its chroma and y fields are
		// overwritten.
		GamutBoundaryPoint queryPoint = GamutBoundaryPoint.getGBP();
		
		for(int i = 0; i < n; i++) {
			int i3 = i*3;
			while(positions[i3] == 0.5f || positions[i3 + 2] == 0.5f) { // Avoid boundary hits  
				positions[i3] += (Math.random() - 0.5)/1000000.0;
				positions[i3 + 2] += (Math.random() - 0.5)/1000000.0;
			}
			
			// The walk starts from the previous point's tetrahedron, and from tetrahedrons[0] for
			// the first point.
			enclosingTetrahedron = enclosingTetrahedron.findSegmentTetrahedron2(null, positions[i3], positions[i3 + 1], positions[i3 + 2]);
			
			if(enclosingTetrahedron.plane[3].classifyPoint2(positions[i3], positions[i3 + 1], positions[i3 + 2]) != 1) { // not outside
				continue;
			}
			
			// Scaling the offset from grey by ten (z=0.45 becomes 0.0) and adding a point 0.5
			// higher gives a vertical plane through the grey axis at this hue.
			planeStart.x = 0.5f + (positions[i3] - 0.5f)*10.0f;
			planeStart.y = 0.5f + (positions[i3 + 1] - 0.5f)*10.0f;
			planeStart.z = 0.5f + (positions[i3 + 2] - 0.5f)*10.0f;
			planeEnd.x = planeStart.x;
			planeEnd.y = planeStart.y + 0.5f;
			planeEnd.z = planeStart.z; 
			plane.set(planeStart, grey, planeEnd);
			float hue = ImprovedSegmentMaxima.hue(planeStart.x, planeStart.z);
			gamutBoundaryPoints.clear();

			// When no boundary is found, an error is shown and the loop moves on, leaving the
			// point as nudged.
			if(Tetrahedron.findBoundary(plane, tetrahedrons, enclosingTetrahedron, gamutBoundaryPoints, 
										scale, positions[i3] > 0.5f, positions[i3 + 2] > 0.5f, hue) == false) {
				SystemManager.displayError("Error", "Unable to find the gamut boundary");
				continue;
			}
			
			// Chroma is the scaled distance from grey in x and z, and y is the scaled vertical
			// coordinate.
			float deltaX = (positions[i3] - 0.5f)*scale[0];
			float deltaZ = (positions[i3 + 2] - 0.5f)*scale[2];
			queryPoint.chroma = (float) Math.sqrt(deltaX*deltaX + deltaZ*deltaZ);
			queryPoint.y = positions[i3 + 1]*scale[1];
			
			// Search all segments for the closest point
			float currentDistance = Float.MAX_VALUE;
			GamutBoundaryPoint currentGamutBoundaryPoint = null;
			
			// The boundary points are treated as a closed polygon: the modulo joins the last point
			// back to the first, so points A, B and C give segments AB, BC and CA.
			for(int j = 0; j < gamutBoundaryPoints.size(); j++) {
				GamutBoundaryPoint gamutBoundaryPoint = GamutBoundaryPoint.getClosest(gamutBoundaryPoints.get(j), gamutBoundaryPoints.get((j + 1)%gamutBoundaryPoints.size()), queryPoint);
				// Squared distance suffices for comparison: chroma off by 3 and y off by 4 gives
				// 25.
				float distance = (gamutBoundaryPoint.chroma - queryPoint.chroma)*(gamutBoundaryPoint.chroma - queryPoint.chroma) + (gamutBoundaryPoint.y - queryPoint.y)*(gamutBoundaryPoint.y - queryPoint.y);
				
				if(distance < currentDistance) {
					currentDistance = distance;
					currentGamutBoundaryPoint = gamutBoundaryPoint;
				}
			}
			
			// An empty boundary list leaves the distance at Float.MAX_VALUE, so the point stays
			// unchanged.
			if(currentDistance < Float.MAX_VALUE) {	
				Vector3f newCoordinates = currentGamutBoundaryPoint.getVector(hue, scale);
				positions[i3] = newCoordinates.x;
				positions[i3 + 1] = newCoordinates.y;
				positions[i3 + 2] = newCoordinates.z; 
			}
		}
	}
	
	/**
	 * No settings exist, so an empty panel is returned.
	 */
	public Component getParameterPanel() {
		return new JPanel();
	}
	
}
