package daltazo.pickable;

import daltazo.triangulation.Tetrahedron;

import java.util.Vector;

import javax.media.j3d.GeometryArray;

/**
 * 
 * Movable vertex shared by several geometry arrays of a color solid.
 * Position and color changes are written to every array at the stored
 * coordinate indices. It also keeps the segment center and the
 * neighbouring tetrahedra.
 */

public class SegmentObject3D implements PickableObject,PickableSegmentObject,PickableTetrahedronObject{

	private float[] position;
	private int added;
	/**
	 * arrayIndex[i] and coordinateIndex[i] go together: vertex coordinateIndex[i] of
	 * geometryArray[arrayIndex[i]]; both must have the same length.
	 */
	private int[] arrayIndex;			// Array containing the index of the segments where the point is contained
	private int[] coordinateIndex;		// Array containing the index on the segments where the point is contained
	private byte[] color;	
	private int[] colorIndex;	
	private GeometryArray[] geometryArray;
	private float[] center;
	private Tetrahedron[] tetrahedronNeighbor;
	private Vector tetras;

	public SegmentObject3D(float[] segmentCenter,int nOfColor,float[] point,byte[] color,int[] indexArray,int[] indexCoordinate,GeometryArray[] geoArray){
		geometryArray=geoArray;
		arrayIndex=indexArray;
		coordinateIndex=indexCoordinate;
		center=segmentCenter;
		tetras = new Vector();
		this.colorIndex= new int[nOfColor];
		this.position=point;
		this.color = color;
		added=0;
	}

	public void addColor(int pos){
		colorIndex[added++]=pos;
	}

	// Return the index of the segments where the color is contained on this object
	public int[] getColorIndices(){
		return colorIndex;
	}

	public void setColorIndex(int[] ind) {
		colorIndex=ind;
	}
	
	public float[] getPosition(){
		return new float[]{position[0],position[1],position[2]};
	}

	// Update the value
	public void updatePosition(){
		// Every geometry holding this vertex is written so the shared point stays the same in all
		// arrays.
		for(int i=0;i<arrayIndex.length;i++)
    		geometryArray[arrayIndex[i]].setCoordinate(coordinateIndex[i],position);
	}
	
	// Update the value
	public void updateColor(){
		for(int i=0;i<arrayIndex.length;i++)
    		geometryArray[arrayIndex[i]].setColor(coordinateIndex[i],color);
	}
	
	public float[] getPositionReference(){
		return position;
	}
	
	public byte[] getColorReference(){
		return color;
	}
	
	public byte[] getColor(){
		return new byte[]{color[0],color[1],color[2]};
	}

	public void setColor(byte[] value){
		// A copy is stored so later changes to the caller's array do not reach the geometry
		// unseen.
		color=new byte[]{value[0],value[1],value[2]};
		// And update the value
		for(int i=0;i<arrayIndex.length;i++)
    		geometryArray[arrayIndex[i]].setColor(coordinateIndex[i],color);
	}

	public void setPosition(float[] newPosition){
		position=new float[]{newPosition[0],newPosition[1],newPosition[2]};
		// And update the geometry
		for(int i=0;i<arrayIndex.length;i++)
    		geometryArray[arrayIndex[i]].setCoordinate(coordinateIndex[i],position);

	}
	
	public float[] getCenter(){
		// Returns the reference passed to the constructor, not a copy.
		return center;
	}
	
	public void addTetrahedron(Tetrahedron tetra){
		tetras.add(tetra);
	}
	
	/**
	 * Must be called once after all addTetrahedron calls; after it tetras is null and
	 * addTetrahedron throws NullPointerException.
	 */
	public void finalizeTetrahedrons(){
		tetrahedronNeighbor = new Tetrahedron[tetras.size()];
		for(int i=0;i<tetrahedronNeighbor.length;i++)
			tetrahedronNeighbor[i]=(Tetrahedron)tetras.elementAt(i);
		tetras=null;
	}
	
	/**
	 * Null until finalizeTetrahedrons has run.
	 */
	public Tetrahedron[] getTetrahedra(){
		return tetrahedronNeighbor;
	}
}
