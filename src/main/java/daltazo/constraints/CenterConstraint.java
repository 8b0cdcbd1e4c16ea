/*
 * Provides a constraint that pins the line point of LineConstraint to the middle of the unit cube,
 * (0.5, 0.5, 0.5), and passes every end-point request to the superclass unchanged; it also
 * supplies a normal and a selected icon, a display name and priority 5.
 */
package daltazo.constraints;

import daltazo.constraints.generic.LineConstraint;
import daltazo.managers.IconManager;
import daltazo.pickable.PickableObject;

import javax.swing.Icon;
import javax.vecmath.Vector3f;

/**
 * Constraints to the center of the color space
 */

public class CenterConstraint extends LineConstraint{

	public CenterConstraint(){
		// Set once here and never changed afterwards, so every drag uses the same centre, unlike
		// the hue and lightness constraints that rebuild their geometry from each old point.
		linePoint = new Vector3f(0.5f,0.5f,0.5f);
	}

	/**
	 * @see daltazo.constraints.generic.LineConstraint#getRealEndPoint(float[], float[], daltazo.pickable.PickableObject[])
	 */
	public float[] getRealEndPoint(float[] oldPoint, float[] newPoint,PickableObject[] objects){
		return super.getRealEndPoint(oldPoint, newPoint,objects);
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getIcon()
	 */
	public Icon[] getIcon(){
		Icon []icons = new Icon[2];
		icons[0] = IconManager.getIcon("constraint_center");
		icons[1] = IconManager.getIcon("constraint_center_sel");
		return icons;
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getName()
	 */
	public String getName(){
		return "Color space center";
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getPriority()
	 */
	public int getPriority(){
		return 5;
	}

}
