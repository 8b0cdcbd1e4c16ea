/*
 * Holds references to a group of pickable objects and their related data so that other code can
 * read them back later, and shows nothing itself through an invisible appearance. Every setter
 * stores the given object as is, except setCenter, which copies the first three values; getCenter
 * also returns a copy, while getCenterReference returns the stored array.
 */
package daltazo.pickable;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.image2d.Image2D;
import daltazo.triangulation.Tetrahedron;
import daltazo.visualizations.appearance.StandardAppearance;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;

/**
 * 
 * Invisible shape that carries references to a group of pickable objects
 * and their related data (geometry arrays, tetrahedra, center, colors,
 * image and color space).
 */

public class MovingObject extends Shape3D{
	
	private GeometryArray[] geometryArray; // Geometries that conform the color solid.
	private PickableObject[] obj;
	private int start;
	private Tetrahedron[] tetra;
	private float[] center;
	private Image2D image2D;
	private float[] colors;
	private ColorSpace3D colorSpace;
	
	/**
	 * Constructor 
	 */
	public MovingObject(){
		setAppearance(StandardAppearance.getInvisibleAppearance());
	}

	public PickableObject[] getObjects(){
		return obj;
	}

	public int getStartingIndex(){
		return start;
	}

	public void setObjects(PickableObject[] o){
		obj=o;
	}

	public void setStart(int i){
		start=i;
	}

	public Image2D getImage2D(){
		return image2D;
	}

	public void setImage2D(Image2D imgd){
		image2D=imgd;
	}

	public ColorSpace3D getColorSpace(){
		return colorSpace;
	}

	public void setColorSpace(ColorSpace3D colSpace){
		colorSpace=colSpace;
	}

	public void setColors(float[] c){
		colors = c;
	}

	public float[] getColors(){
		return colors;
	}
	
	public GeometryArray[] getGeometryArrays(){
		return geometryArray;
	}
	
	public void setGeometryArrays(GeometryArray[] geometry){
		geometryArray=geometry;
	}
	
	public float[] getCenter(){
		// Center stays null until setCenter is called, so callers must check the result.
		if(center==null)
			return null;
		return new float[]{center[0],center[1],center[2]};
	}

	public void setCenter(float[] c){
		// c needs at least three elements; later changes to c do not reach the stored center.
		center = new float[]{c[0],c[1],c[2]};
	}
	
	/**
	 * Returns the stored array, so writes through it change this object's center.
	 */
	public float[] getCenterReference(){
		return center;
	}
	
	public Tetrahedron[] getTetrahedrons(){
		return tetra;
	}
	
	public void setTetrahedrons(Tetrahedron[] tet){
		tetra=tet;
	}
}
