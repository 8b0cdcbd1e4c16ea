package daltazo.pickable;

import javax.media.j3d.PointArray;

/**
 * 
 * Basic class for a movable point in the 3D views.
 * Keeps its position and color and the index of its vertex in the point
 * array, which is updated when they change.
 */

public class BasicObject3D implements PickableObject{

	/**
	 * Next free slot in colorIndex; addColor may be called at most nOfColor times.
	 */
	private int added;
	private int index;
	private float[] position;
	private byte[] color;
	private int[] colorIndex;
	private PointArray pointArray;

	/**
	 * The color array is kept by reference, so changes made through getColorReference show up on
	 * the next updateColor.
	 */
	public BasicObject3D(int nOfColor,float[] point,byte[] color,int pointIndex,PointArray pointArray){
		this.pointArray = pointArray;
		this.index = pointIndex;
		this.colorIndex= new int[nOfColor];
		this.position=point;
		this.color = color;
		added=0;
	}

	/**
	 * Only the position is set here; color and geometry calls on such an object throw
	 * NullPointerException.
	 */
	public BasicObject3D(float[] point){
		position=point;
	}

	public void addColor(int pos){
		colorIndex[added++]=pos;
	}

	// Return the index of the segments where the color is contained on this object
	public int[] getColorIndices(){
		return colorIndex;
	}

	public float[] getPosition(){
		// Returns a copy; getPositionReference returns the live array.
		return new float[]{position[0],position[1],position[2]};
	}

	public byte[] getColor(){
		return new byte[]{color[0],color[1],color[2]};
	}

	public void setColor(byte[] newColor){
		color = new byte[]{newColor[0],newColor[1],newColor[2]};
   		// Pushes the new color straight into the point array at this object's vertex.
   		pointArray.setColor(index,color);
	}

	public void setPosition(float[] newPosition){
		position=new float[]{newPosition[0],newPosition[1],newPosition[2]};
		pointArray.setCoordinate(index,position);
	}
	
	/* Update the values */
	public void updatePosition(){
   		pointArray.setCoordinate(index,position);
	}

	public void updateColor(){
   		pointArray.setColor(index,color);
	}

	public float[] getPositionReference(){
		return position;
	}

	public byte[] getColorReference(){
		return color;
	}
	
	public void setColorIndex(int[] ind) {
		colorIndex=ind;
	}
}
