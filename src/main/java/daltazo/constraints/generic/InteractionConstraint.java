package daltazo.constraints.generic;

import daltazo.managers.Plugin;
import daltazo.pickable.PickableObject;

import javax.swing.Icon;

/**
 * The <code>InteractionConstraint</code> class provides the basic interface for 
 * all algorithms that control movement of the 3D objects used in the program.<P>
 *
 * If a plug-in implementing a <code>InteractionConstraint</code> extends one of 
 * the subclasses, such as <code>LineConstraint</code> or <code>PlaneConstraint</code>, 
 * then some details of implementation may be omitted (it is done for the most often 
 * used cases). In order to restrict the movement to an arbitrary surface or an 
 * interpolated curve one should directly extend the <code>InteractionConstraint</code>.<P>
 *
 * All the <code>InteractionConstraint</code> based classes are instantiated for each
 * movable object. Each instance of the <code>InteractionConstraint</code> is resposnible
 * in calculating the actual position of the object, taking as the input location
 * of the handle. In addition, it can also run various preformance/setting dialogs,
 * visualizations etc.<P>
 *
 * For each object of type <code>MovingObject</code> created, a new instance of
 * the <code>InteractionConstraint</code> is created. So if one creates two 3D
 * views, and selects three color image files two of which are displayed in another
 * 2D view, a total of nine instances of each <code>InteractionConstraint</code> is
 * created (two for views, three for files appearing in the first 2D view, and 
 * four for files appearing in the second 2D view).<P>
 * 
 */
public abstract class InteractionConstraint extends Plugin {

	
	/**
	 * Given the initial position of the handle (as defined by the user),
	 * and the desired position calculated by the invoking object, this function
	 * should calculate the final position of the handle. The returned position
	 * should satisfy the constraints of the plugin.<P>
	 *
	 * Each InteractionConstraint instance is only created for a single object,
	 * so it can maintain some information about the positioning of the previous handlers.<P>
	 *
	 * @param start The initial position of the handles (i.e. previous location of the handle)
	 * @param end The desired location of the handle
	 * @param ref Pass any reference array of <code>PickableObject</code> to use if necessary. Pass null otherwise.
	 *
	 * @return Actual position adhering to the constraints.
	 */
	public abstract float[] getRealEndPoint(float[] start, float[] end, PickableObject[] ref);
	
	
	/**
	 * All InteractionConstraining plugins should have icon for the toolbar. The icon
	 * must be available in both small and large size (22x22). Null can be returned
	 * from this function if there is no icon assigned for this plugin (it will be
	 * represented by a standard icon).
	 */
	public abstract Icon[] getIcon();

	
	/**
	 * All plugins need some name that will be assigned to selection buttons.
	 */
	public abstract String getName();
	
	
	/**
	 * The priority with which the algorithm will run: 0 is in front. Usually 10 is good level.
	 * This parameter is only to determine the order that plug-ins appear in the user interface.
	 */
	public abstract int getPriority();

	
}
