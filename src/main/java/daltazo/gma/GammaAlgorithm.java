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

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3f;

/**
 * Gamut mapping algorithm that compresses lightness and chroma using an
 * adjustable gamma factor
 */
public class GammaAlgorithm extends GamutMappingAlgorithm {
	private float reproductionBlack;
	private float lowestCommonL;
	private float highestCommonL;
	private JTextField factorField;
	private JSlider factorSlider;
	private JPanel parameterPanel;
	
	/**
     * Empty constructor
     */
	public GammaAlgorithm() {
	}
	
	/* (non-Javadoc)
	 * @see daltazo.gma.generic.GamutMappingAlgorithm#map(daltazo.pickable.MovingObject, daltazo.triangulation.Tetrahedron[], daltazo.triangulation.Tetrahedron[])
	 */
	public void map(MovingObject movingObject, Tetrahedron[] destinationGamut, Tetrahedron[] sourceGamut) {
		if (sourceGamut == null) {
			SystemManager.displayError("Error","Source gamut representation is not suitable for this algorithm");
			return;
		}
		boolean image2DAvailable = movingObject.getImage2D() != null;
		boolean objectsAvailable = movingObject.getObjects() != null;
		
		// Read data
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] objects = movingObject.getObjects();
		GeometryArray[] geomArrays = movingObject.getGeometryArrays();
		float[] scale = colorSpace.getScale();
		
		// Find the minimum L
		reproductionBlack = 1E06f;
		for (int i=0;i<destinationGamut.length;i++) {
			Tetrahedron tet = destinationGamut[i];
			if (tet.cornerpos0_1 < reproductionBlack) reproductionBlack = tet.cornerpos0_1;
			if (tet.cornerpos1_1 < reproductionBlack) reproductionBlack = tet.cornerpos1_1;
			if (tet.cornerpos2_1 < reproductionBlack) reproductionBlack = tet.cornerpos2_1;
			if (tet.cornerpos3_1 < reproductionBlack) reproductionBlack = tet.cornerpos3_1;
		}
		// Corner lightness is normalised, so it is scaled to the same units as L in the per-point
		// mapping.
		reproductionBlack *= scale[1];
		RangeDescriptor destinationRange = getRange(destinationGamut, scale);
		RangeDescriptor sourceRange = getRange(sourceGamut, scale);
		if (destinationRange == null || sourceRange == null) {
			SystemManager.displayError("Error","Unable to find the gamut boundary");
			return;
		}
		lowestCommonL = destinationRange.min;
		if (sourceRange.min > lowestCommonL) lowestCommonL = sourceRange.min; 
		highestCommonL = destinationRange.max < sourceRange.max ? destinationRange.max : sourceRange.max; 
		
		if (objectsAvailable && (geomArrays==null || geomArrays.length==0)) {
			// Map the pickable objects
			// If the data in the original geometries is not available, use the
			// values stored in the PickableObject references
			int numPickables = objects.length;
			// The shared buffer is reused while its length matches three floats per object and
			// replaced otherwise.
			if (temporaryStorage==null || (temporaryStorage.length != (numPickables*3))) {
				temporaryStorage = new float[numPickables*3];
			}
			for (int i=0; i<numPickables ;i++) {
				float[] pos = objects[i].getPositionReference();
				temporaryStorage[i*3] = pos[0]; 
				temporaryStorage[i*3+1] = pos[1]; 
				temporaryStorage[i*3+2] = pos[2];
			}
			map(temporaryStorage,scale,sourceGamut,destinationGamut);
			byte[] rgbArray = colorSpace.toSRGB(temporaryStorage);
			for (int i=0; i<numPickables ; i++) {
				byte[] col = objects[i].getColorReference();
				col[0] = rgbArray[i*3];
				col[1] = rgbArray[i*3+1];
				col[2] = rgbArray[i*3+2];
				float[] pos = objects[i].getPositionReference();
				pos[0] = temporaryStorage[i*3];
				pos[1] = temporaryStorage[i*3+1];
				pos[2] = temporaryStorage[i*3+2];
				objects[i].updatePosition();
				objects[i].updateColor();
			}
		}
		else if (geomArrays!=null) {
			// Map the pickable objects
			if (objectsAvailable) {
				for (int i=0;i<objects.length;i++) {
					float[] pos = objects[i].getPositionReference();
					map(pos,scale,sourceGamut,destinationGamut);
					System.arraycopy(colorSpace.toSRGB(pos),0,objects[i].getColorReference(),0,3);
				}
			}
			// Map the geometry arrays
			for (int i=0;i<geomArrays.length;i++) {
				// Obtain geometry data into float array
				int nVertex = geomArrays[i].getVertexCount();
				float[] posFloatArray;
				if (temporaryStorage!=null && temporaryStorage.length == nVertex * 3) {
					posFloatArray = temporaryStorage;
				}
				else {
					posFloatArray = temporaryStorage = new float[nVertex*3];
				}
				geomArrays[i].getCoordinates(0,posFloatArray);
				map(posFloatArray, scale, sourceGamut, destinationGamut);
				// Update geometry data
				geomArrays[i].setCoordinates(0,posFloatArray);
				// Update colors
				byte[] rgbColorBytes = colorSpace.toSRGB(posFloatArray);
				geomArrays[i].setColors(0,rgbColorBytes);
			}
		}
		if (image2DAvailable) {
			// Get a reference to the ImageCanvas2D
			ImageCanvas2D imageCanvas2D = movingObject.getImage2D().getImageCanvas2D();
			boolean[] dirtyColors = imageCanvas2D.getDirtyColors();
			// Update image
			float[] colorArray = movingObject.getColors();
			// Every image colour is remapped, so all entries are marked for XYZ conversion.
			Arrays.fill(dirtyColors,true);
			map(colorArray,scale,sourceGamut,destinationGamut);
			colorSpace.toCIEXYZ(colorArray,imageCanvas2D.getXYZ_Colors(),dirtyColors);
			imageCanvas2D.imageUpdate();
		}
	}
	
	/* (non-Javadoc)
	 * @see daltazo.gma.generic.GamutMappingAlgorithm#getName()
	 */
	public String getName() {
		return "Gamma";
	}

	/* (non-Javadoc)
	 * @see daltazo.gma.generic.GamutMappingAlgorithm#getPriority()
	 */
	public int getPriority() {
		return 10;
	}
	
	/**
	 * Performs the remapping
	 * @param coords
	 * @param scale
	 * @param sourceGamut
	 * @param destinationGamut
	 */
	private final void map(float[] coords, float[] scale, Tetrahedron[] sourceGamut, Tetrahedron[] destinationGamut) {
		// Variable definition
		int nPoints=coords.length/3;
		Vector3f origin = new Vector3f(0.5f,0.5f,0.5f);
		Vector3f v1 = new Vector3f();
		Vector3f v2 = new Vector3f();
		ArrayList boundary1 = new ArrayList();
		ArrayList boundary2 = new ArrayList();
		Plane plane = new Plane();
		// Each search starts from the tetrahedron found for the previous point, so nearby
		// consecutive points are located quickly.
		Tetrahedron lastSourceTet = sourceGamut[0];
		Tetrahedron lastDestinationTet = destinationGamut[0];
		
		// Do the actual mapping
		for (int i=0; i<nPoints ; i++) {
			// Get the point
			int nc = i*3;
			
			// Nudge points lying on the neutral axis so that a hue plane can be defined
			while (coords[nc] == 0.5f || coords[nc+2] == 0.5f) {
				coords[nc] += (Math.random() - 0.5) / 1000000;
				coords[nc+2] += (Math.random() - 0.5) / 1000000;
			}
			
			// Locate the tetrahedra containing the point in both gamuts
			lastSourceTet = lastSourceTet.findSegmentTetrahedron2(null,coords[nc],coords[nc+1],coords[nc+2]);
			lastDestinationTet = lastDestinationTet.findSegmentTetrahedron2(null,coords[nc],coords[nc+1],coords[nc+2]);
			
			// Compute the chroma and lightness of the point
			float chroma = SGCK_Algorithm.chroma(coords[nc],coords[nc+1],coords[nc+2],scale);
			float L = coords[nc+1]*scale[1];
			float r = (coords[nc]-0.5f)*scale[0];
			float c = (coords[nc+2]-0.5f)*scale[2];
			float alpha = (float)Math.sqrt(r*r+c*c);
	
			// Define plane that contains the input point and the neutral axis
			v1.x = 0.5f + (coords[nc]-0.5f)*10;
			v1.y = 0.5f + (coords[nc+1]-0.5f)*10;
			v1.z = 0.5f + (coords[nc+2]-0.5f)*10;
			v2.x = v1.x;
			v2.y = v1.y + 0.5f;
			v2.z = v1.z;
			plane.set(v1,origin,v2);

			// Find the pure hue of the input point
			float h = ImprovedSegmentMaxima.hue(v1.x,v1.z);
			
			// Find the gamut boundaries on the hue plane
			GamutBoundaryPoint.release(boundary1);
			boundary1.clear();
			// The two booleans give the side of the neutral axis on each of the first and third
			// coordinates, selecting the half-plane of the hue. A point whose boundary search
			// fails keeps its input coordinates.
			if (!Tetrahedron.findBoundary(plane,sourceGamut,lastSourceTet,boundary1,scale,coords[nc]>0.5f,coords[nc+2]>0.5f,h)) {
				// Unable to find the gamut boundary
				SystemManager.displayError("Error","Unable to find the gamut boundary");
				continue;
			}
			GamutBoundaryPoint.release(boundary2);
			boundary2.clear();
			if (!Tetrahedron.findBoundary(plane,destinationGamut,lastDestinationTet,boundary2,scale,coords[nc]>0.5f,coords[nc+2]>0.5f,h)) {
				// Unable to find the gamut boundary
				SystemManager.displayError("Error","Unable to find the gamut boundary");
				continue;
			}
			GamutBoundaryPoint cusp1 = GamutBoundaryPoint.getCuspPoint(boundary1);
			// Only the source cusp is used; the target cusp result is discarded.
			GamutBoundaryPoint.getCuspPoint(boundary2);
			
			// Compute lc and lk
			float factor = factorSlider.getValue() / 100f;
			float lk = reproductionBlack;
			// Lightness is pulled toward the cusp in proportion to its distance from it: with cusp
			// at 60, L at 30 and lk at 10, lc = 60 - 0.5 * 50 = 35.
			float lc = cusp1.y - ((cusp1.y - L) / cusp1.y) * (cusp1.y - lk);
			// The anchor rises with relative chroma: at the cusp chroma the term is 32 - 25 = +7,
			// at zero chroma it is -25, so near-neutral colours aim darker.
			float lPrime = lc + (32 * (float) Math.pow(chroma / cusp1.chroma, 0.25) - 25);
			// Clamping to the common lightness range keeps the anchor inside both gamuts, so the
			// line toward it can meet both boundaries.
			if (lPrime > highestCommonL) lPrime = highestCommonL;
			else if (lPrime < lowestCommonL) lPrime = lowestCommonL;

			// The search line runs from the point (alpha, L) toward the neutral axis at lPrime;
			// ic1 is where it leaves the source gamut, ic2 where it leaves the target.
			GamutBoundaryPoint ic1 = Tetrahedron.findExtremeIntersection(boundary1,alpha,L,-alpha,lPrime-L);
			if (ic1 == null) {
				// Unable to find the gamut boundary intersection point
				SystemManager.displayError("Error","Unable to find the gamut boundary intersection point");
				continue;
			}
			GamutBoundaryPoint ic2 = Tetrahedron.findExtremeIntersection(boundary2,alpha,L,-alpha,lPrime-L);
			if (ic2 == null) {
				// Unable to find the gamut boundary intersection point
				SystemManager.displayError("Error","Unable to find the gamut boundary intersection point");
				continue;
			}
			float originalChroma = chroma;
			float desiredChroma = ic2.chroma;
			// Compression is 1 minus (chroma / source edge chroma) raised to the slider factor
			// times the gap to the target edge; a factor of 1 makes it linear, a higher factor
			// spares low chroma more. Example: chroma 40, source edge 80, target edge 60, factor 1
			// gives 1 - 0.5 * 0.25 = 0.875.
			float compression = 1 - ((float) Math.pow(originalChroma / ic1.chroma, factor) * (1 - desiredChroma / ic1.chroma));
			if (compression < 0) compression = 0;
			float chromaAdjusted = originalChroma * compression;
			// The cap keeps the output chroma no greater than the target boundary on this line,
			// and compression is recomputed so lightness moves by the same share.
			if (chromaAdjusted > desiredChroma) {
				chromaAdjusted = desiredChroma;
				compression = desiredChroma / originalChroma;
			}
			// Lightness slides from L toward lPrime by the share of chroma removed; compression 1
			// leaves L unchanged.
			float finalL = lPrime + (compression * (L - lPrime));
			GamutBoundaryPoint ipoint = GamutBoundaryPoint.getGBP();
			ipoint.y = finalL;
			ipoint.chroma = chromaAdjusted;
			Vector3f npoint = ipoint.getVector(h,scale);

			coords[nc] = npoint.x;
			coords[nc+1] = npoint.y;
			coords[nc+2] = npoint.z;
		}
	}
	
	/**
	 * Finds the lightness range of the gamut on a randomly chosen hue plane
	 */
	public final static RangeDescriptor getRange(Tetrahedron[] tet, float[] scale) {
		Vector3f origin = new Vector3f(0.5f,0.5f,0.5f);
		Vector3f v1 = new Vector3f();
		Vector3f v2 = new Vector3f();
		ArrayList boundary = new ArrayList();
		Plane plane = new Plane();
		Tetrahedron lastTet = tet[0];
		
		v1.x = 0.5f+ (float)Math.random();
		v1.y = 0.5f+ (float)Math.random();
		v1.z = 0.5f+ (float)Math.random();
		lastTet = lastTet.findSegmentTetrahedron2(null,v1.x,v1.y,v1.z);
		
		v2.x = v1.x;
		v2.y = v1.y + 0.5f;
		v2.z = v1.z;
		plane.set(v1,origin,v2);

		// Find the pure hue of the input point
		float h = ImprovedSegmentMaxima.hue(v1.x,v1.z);
		
		// Find the gamut boundary on the hue plane
		GamutBoundaryPoint.release(boundary);
		if (!Tetrahedron.findBoundary(plane,tet,lastTet,boundary,scale,v1.x>0.5f,v1.z>0.5f,h)) {
			// Unable to find the gamut boundary
			return null;
		}
		RangeDescriptor range = new RangeDescriptor();
		float[] Ls = new float[2];
		int index=0;
		// Collects the lightnesses where the boundary meets the neutral axis, either at a point of
		// zero chroma or by interpolating across a chroma sign change. Example: points (y 20,
		// chroma -2) and (y 30, chroma 6) give 30 * 0.25 + 20 * 0.75 = 22.5.
		for (int i=0;i<boundary.size();i++) {
			GamutBoundaryPoint bp1 = (GamutBoundaryPoint) boundary.get(i);
			GamutBoundaryPoint bp2 = (GamutBoundaryPoint) boundary.get((i+1)%boundary.size());
			float crossing;
			if (bp1.chroma==0) {
				crossing = bp1.y;
			}
			else if ((bp1.chroma>0) == (bp2.chroma>0) || bp2.chroma==0) {
				continue;
			}
			else {
				float abs1 = (bp1.chroma>0?bp1.chroma:-bp1.chroma);
				float abs2 = (bp2.chroma>0?bp2.chroma:-bp2.chroma);
				float sum = abs1+abs2;
				crossing = bp2.y * (abs1/sum) + bp1.y * (abs2/sum);
			}
			// A pole a hair off the axis is crossed twice, so past the first two crossings the
			// lowest and the highest are kept.
			if (index < 2) Ls[index++] = crossing;
			else if (crossing < Math.min(Ls[0], Ls[1])) Ls[Ls[0] < Ls[1] ? 0 : 1] = crossing;
			else if (crossing > Math.max(Ls[0], Ls[1])) Ls[Ls[0] < Ls[1] ? 1 : 0] = crossing;
		}
		if (Ls[0] > Ls[1]) {
			range.min = Ls[1];
			range.max = Ls[0];
		}
		else {
			range.min = Ls[0];
			range.max = Ls[1];
		}
		// Shrinking by one unit at each end keeps the limits strictly inside the gamut.
		range.min += 1;
		range.max -= 1;
		return range;
	}

	/* (non-Javadoc)
	 * @see daltazo.gma.generic.GamutMappingAlgorithm#getParameterPanel()
	 */
	public Component getParameterPanel() {
		if (parameterPanel==null) {
			// Minimum 100, maximum 180 and initial value 100.
			factorSlider = new JSlider(JSlider.HORIZONTAL,100,180,100);
			factorField = new JTextField();
			factorField.setEditable(false);
			factorSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					factorField.setText(""+(factorSlider.getValue()/100f));
				}
			});
			factorField.setText(""+(factorSlider.getValue()/100f));
			JPanel p1 = new JPanel(new GridLayout(0,1));
			JPanel p2 = new JPanel(new GridLayout(0,2));
			p2.add(new JLabel("Factor"));
			p2.add(factorField);
			p1.add(p2);
			p1.add(factorSlider);
			parameterPanel = new JPanel(new BorderLayout());
			parameterPanel.add(p1,BorderLayout.NORTH);
			parameterPanel.add(new JPanel(),BorderLayout.CENTER);
		}
		return parameterPanel;
	}
}
