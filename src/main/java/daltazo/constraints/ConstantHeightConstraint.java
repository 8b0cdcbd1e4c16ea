/*
 * Keeps a dragged point at the old point's height by building a horizontal plane at that y value
 * on each call and then delegating to PlaneConstraint. It also gives the selected and unselected
 * icons, a display name and priority 3.
 */
package daltazo.constraints;

import daltazo.constraints.generic.PlaneConstraint;
import daltazo.managers.IconManager;
import daltazo.pickable.PickableObject;
import daltazo.triangulation.Plane;

import javax.swing.Icon;
import javax.vecmath.Vector3f;

/**
 * Lightness constraint
 */

public class ConstantHeightConstraint extends PlaneConstraint{

	/**
	 * @see daltazo.constraints.generic.PlaneConstraint#getRealEndPoint(float[], float[], daltazo.pickable.PickableObject[])
	 */
	public float[] getRealEndPoint(float[] oldPoint, float[] newPoint,PickableObject []objects){
		//Plane is simple...
		Vector3f v1 = new Vector3f(1f,oldPoint[1],0f);
		// All three points share y = oldPoint[1], and their x and z values differ, so they span a
		// horizontal plane.
		Vector3f v2 = new Vector3f(0f,oldPoint[1],1f);
		Vector3f c = new Vector3f(0,oldPoint[1],0f);
		// For example, an old height of 0.4 gives (1, 0.4, 0), (0, 0.4, 1) and (0, 0.4, 0), which
		// is the plane y = 0.4. Any x or z movement stays possible.
		plane = new Plane(v1,v2,c);
		return super.getRealEndPoint(oldPoint, newPoint,objects);
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getIcon()
	 */
	public Icon[] getIcon(){
		Icon []icons = new Icon[2];
		icons[0] = IconManager.getIcon("constraint_l");
		icons[1] = IconManager.getIcon("constraint_l_sel");
		return icons;
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getName()
	 */
	public String getName(){
		return "Constant lightness";
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getPriority()
	 */
	public int getPriority(){
		return 3;
	}

}
