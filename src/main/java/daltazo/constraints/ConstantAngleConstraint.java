/*
 * Constrains a drag to a vertical plane that holds the cube centre and the old point's column,
 * rebuilt from the old point on each call and then handed to PlaneConstraint. It pairs this with
 * two icons, a name and priority 2.
 */
package daltazo.constraints;

import daltazo.constraints.generic.PlaneConstraint;
import daltazo.managers.IconManager;
import daltazo.pickable.PickableObject;
import daltazo.triangulation.Plane;

import javax.swing.Icon;
import javax.vecmath.Vector3f;

/**
 * Hue constraint
 */

public class ConstantAngleConstraint extends PlaneConstraint{

	/**
	 * @see daltazo.constraints.generic.PlaneConstraint#getRealEndPoint(float[], float[], daltazo.pickable.PickableObject[])
	 */
	public float[] getRealEndPoint(float[] oldPoint, float[] newPoint,PickableObject []objects){
		//Plane is defined by center, and two other points...
		Vector3f c = new Vector3f(0.5f,0.5f,0.5f);
		// Both points take the old point's x and z, so they span the vertical line through it from
		// height 0 to height 1.
		Vector3f v1 = new Vector3f(oldPoint[0],0,oldPoint[2]);
		Vector3f v2 = new Vector3f(oldPoint[0],1,oldPoint[2]);

		// The plane holds that line and the centre. For example, old point (0.8, 0.3, 0.5) gives
		// (0.5, 0.5, 0.5), (0.8, 1, 0.5) and (0.8, 0, 0.5), which is the plane z = 0.5. It is
		// replaced before the superclass call, so it always matches the current old point.
		plane = new Plane(c,v2,v1);
		return super.getRealEndPoint(oldPoint, newPoint,objects);
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getIcon()
	 */
	public Icon[] getIcon(){
		Icon []icons = new Icon[2];
		icons[0] = IconManager.getIcon("constraint_h");
		icons[1] = IconManager.getIcon("constraint_h_sel");
		return icons;
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getName()
	 */
	public String getName(){
		return "Constant hue";
	}

	/**
	 * @see daltazo.constraints.generic.InteractionConstraint#getPriority()
	 */
	public int getPriority(){
		return 2;
	}

}
