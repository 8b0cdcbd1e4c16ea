package daltazo.pickable;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3f;

/**
 * 
 * Movable object placed under its own transform group.
 * Position changes set the translation of the group and color changes
 * set the coloring attributes of its appearance.
 */

public class TransformObject implements PickableObject{

	private int added;
	private int index;
	private float[] position;
	private byte[] color;
	private int[] colorIndex;
	private Appearance appearance;
	private TransformGroup transformGroup;

	public TransformObject(int nOfColor,float[] point,byte[] color,Appearance appear,TransformGroup tGroup){
		appearance = appear;
		transformGroup = tGroup;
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

	public float[] getPosition(){
		return new float[]{position[0],position[1],position[2]};
	}

	public byte[] getColor(){
		return new byte[]{color[0],color[1],color[2]};
	}

	public void setColor(byte[] newColor){
		color = new byte[]{newColor[0],newColor[1],newColor[2]};
		// The mask reads bytes as unsigned, so byte -1 becomes 255 and gives 1.0.
		appearance.getColoringAttributes().setColor((newColor[0]&0xff)/255.0f,(newColor[1]&0xff)/255.0f,(newColor[2]&0xff)/255.0f);
	}

	public void setPosition(float[] newPosition){
		position=new float[]{newPosition[0],newPosition[1],newPosition[2]};
		Transform3D t = new Transform3D();
		// The current transform is read first so only its translation changes and any rotation or
		// scale is kept.
		transformGroup.getTransform(t);
		t.setTranslation(new Vector3f(newPosition));
		transformGroup.setTransform(t);
	}
	
	/* Update the values */
	public void updatePosition(){
		Transform3D t = new Transform3D();
		transformGroup.getTransform(t);
		t.setTranslation(new Vector3f(position));
		transformGroup.setTransform(t);
	}

	public void updateColor(){
		appearance.getColoringAttributes().setColor((color[0]&0xff)/255.0f,(color[1]&0xff)/255.0f,(color[2]&0xff)/255.0f);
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
