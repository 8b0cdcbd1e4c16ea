package daltazo.constraints;

import daltazo.constraints.generic.LineConstraint;
import daltazo.managers.IconManager;
import daltazo.pickable.PickableObject;

import javax.swing.Icon;
import javax.vecmath.Vector3f;

/**
 * Lightness/Hue constraint. The tips of the two cones are the constraints.
 */

public class ConstantAngleAndHeightConstraint extends LineConstraint{

	/**
	 * @see daltazo.constraints.generic.LineConstraint#getRealEndPoint(float[], float[], daltazo.pickable.PickableObject[])
	 */
	public float[] getRealEndPoint(float[] oldPoint, float[] newPoint,PickableObject[] objects){
		//Line is composed of lower cone tip and upper cone tip
		linePoint = new Vector3f(0.5f,oldPoint[1],0.5f);
		// The anchor is rebuilt on every call from the old point's height, so it lies on the
		// vertical axis at that lightness.
		return super.getRealEndPoint(oldPoint, newPoint,objects);
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getIcon()
	 */
	public Icon[] getIcon(){
		Icon []icons = new Icon[2];
		icons[0] = IconManager.getIcon("constraint_hl");
		icons[1] = IconManager.getIcon("constraint_hl_sel");
		return icons;
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getName()
	 */
	public String getName(){
		return "Constant hue and lightness";
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getPriority()
	 */
	public int getPriority(){
		return 4;
	}

}
