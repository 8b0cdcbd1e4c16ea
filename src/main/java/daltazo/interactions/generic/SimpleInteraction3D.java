package daltazo.interactions.generic;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;

/////////////////////////////////////////////////////////////////////////////////
//  CLASS     : SimpleInteraction3D
//  DOES      : a generic class for simple interactions. All interactions updating
//              the 3D view only (not 2D) will automatically update the 3D plot.
//              Conversely, interactions that need to update both 2D and 3D spaces
//              should directly extend Interaction3D.
/////////////////////////////////////////////////////////////////////////////////

public abstract class SimpleInteraction3D extends Interaction3D {
	/**
	 * Only the 3D object is moved here; update2D is left for each subclass to define.
	 */
	public void update3D(int selectedObjectIndex,MovingObject movingObject,float[] sourcePosition,float[] destinationPosition) {
		ColorSpace3D colorSpace = movingObject.getColorSpace();
		PickableObject[] pickableObject = movingObject.getObjects();
		// selectedObjectIndex must be a valid index into the objects of movingObject.
		pickableObject[selectedObjectIndex].setPosition(destinationPosition);
		// The colour is derived from the new position through the object's colour space, so
		// position and colour match.
		pickableObject[selectedObjectIndex].setColor(colorSpace.toSRGB(destinationPosition));
	}
}
