package daltazo.constraints;

import daltazo.constraints.generic.LineConstraint;
import daltazo.managers.IconManager;
import daltazo.managers.SystemManager;
import daltazo.pickable.PickableObject;
import daltazo.pickable.PickableSegmentObject;

import javax.swing.Icon;
import javax.vecmath.Vector3f;

/**
 * Constraints to the center of the color segment
 */

public class SegmentCenterConstraint extends LineConstraint{

	/**
	 * @see daltazo.constraints.generic.LineConstraint#getRealEndPoint(float[], float[], daltazo.pickable.PickableObject[])
	 */
	public float[] getRealEndPoint(float[] oldPoint, float[] newPoint,PickableObject[] objects){

		try{
			//Used to check if we support modifying centers or not
			PickableSegmentObject po[] = (PickableSegmentObject[])objects;

			// Only the first object's center anchors the line, even when several objects are
			// picked.
			linePoint = new Vector3f(po[0].getCenter());
			return super.getRealEndPoint(oldPoint, newPoint,objects);

		}
		catch (Exception e){
			//No constraint possible, so return the new point unchanged.
			SystemManager.displayError("Error","Visualization does not support center constraints");
			// Shows an error on every rejected call and leaves the movement unconstrained.
			return newPoint;
		}

	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getIcon()
	 */
	public Icon[] getIcon(){
		Icon []icons = new Icon[2];
		icons[0] = IconManager.getIcon("constraint_center_segment");
		icons[1] = IconManager.getIcon("constraint_center_segment_sel");
		return icons;
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getName()
	 */
	public String getName(){
		return "Object center";
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getPriority()
	 */
	public int getPriority(){
		return 6;
	}

}
