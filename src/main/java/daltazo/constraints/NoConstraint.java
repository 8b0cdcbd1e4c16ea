/*
 * Leaves a drag unrestricted. The old point and the picked objects are ignored, and the requested
 * point comes back as it is. Like the other constraints, it also supplies two icons, a name and a
 * priority.
 */
package daltazo.constraints;

import daltazo.constraints.generic.InteractionConstraint;
import daltazo.managers.IconManager;
import daltazo.pickable.PickableObject;

import javax.swing.Icon;

/**
 * No constraint, allows movement in any direction
 */

public class NoConstraint extends InteractionConstraint{

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getRealEndPoint(float[], float[], daltazo.pickable.PickableObject[])
	 */
	public float[] getRealEndPoint(float[] oldPoint, float[] newPoint,PickableObject[] objects){
		//No constraint.
		return newPoint;
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getIcon()
	 */
	public Icon[] getIcon(){
		Icon[] icons = new Icon[2];
		icons[0] = IconManager.getIcon("constraint_free_movement");
		icons[1] = IconManager.getIcon("constraint_free_movement_sel");
		return icons;
	}	

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getName()
	 */
	public String getName(){
		return "Free movement";
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getPriority()
	 */
	public int getPriority(){
		// Of the six constraints here, which use priorities 1 to 6, this one has the smallest
		// value.
		return 1;
	}

}
