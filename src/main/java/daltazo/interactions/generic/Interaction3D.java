package daltazo.interactions.generic;

import daltazo.managers.Plugin;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;

import java.awt.Component;

/////////////////////////////////////////////////////////////////////////////////
//
//  CLASS     : Interaction3D
//
//  DOES      : an abstract class that allows to interact with the colors in
//              the 2D and 3D windows in several ways (moving them in 3D, changing
//              them by mouse dragging in the 2D windows and online, etc)
//
//  CONSTANTS : LOCAL          : indicates that only internal objects need
//                               to be updated
//              GLOBAL         : indicates that the picture must be
//                               recomputed with the new objects
//
/////////////////////////////////////////////////////////////////////////////////

public abstract class Interaction3D extends Plugin {
	/**
	 * Static, so one array is shared by every interaction subclass and instance. It stays null
	 * until something assigns it.
	 */
	static protected float[] temporaryStorage;
	/**
	 * LOCAL and GLOBAL are the two values getType is documented to return. Interaction3D is a
	 * Plugin, so a Manager orders interactions by ascending getPriority and keeps load order on
	 * ties. Manager.getPlugin finds one by comparing getName, so each interaction needs a distinct
	 * name.
	 */
	public static final byte LOCAL = 0;
	/**
	 * GLOBAL asks for the rendered picture to be recomputed after update3D or update2D has changed
	 * the objects.
	 */
	public static final byte GLOBAL = 1;

    
/////////////////////////////////////////////////////////////////////////////////
//  METHOD    : update3D()
//  DOES      : updates the objects in the 3D render.
//  RETURNS   : NOTHING
/////////////////////////////////////////////////////////////////////////////////
	public abstract void update3D(int selectedObjectIndex, MovingObject movingObject, float[] sourcePosition, float[] destinationPosition);
    
/////////////////////////////////////////////////////////////////////////////////
//  METHOD    : update2D()
//  DOES      : updates the objects in the 2D rendered images.
//  RETURNS   : NOTHING
/////////////////////////////////////////////////////////////////////////////////
	public abstract void update2D(int selectedObjectIndex, float[] sourcePosition, float[] destinationPosition, byte[] sourceSRGB, byte[] destinationSRGB, MovingObject movingObject);

/////////////////////////////////////////////////////////////////////////////////
//  METHOD    : getParameterPanel()
//  DOES      : interface for creating and using parameter adjusting panel
//  RETURNS   : the parameters panel.
/////////////////////////////////////////////////////////////////////////////////
    public abstract Component getParameterPanel();

    
///////////////////////////////////////////////////////////////////////////////
//  METHOD    : getType()
//  DOES      : returns type of interaction LOCAL if only internal objects need
//              update or GLOBAL if other windows need to be updated once these
//              objects are changed.
//  RETURNS   : a byte with type of update.
///////////////////////////////////////////////////////////////////////////////
    public abstract byte getType();

    
///////////////////////////////////////////////////////////////////////////////
//  METHOD    : isSupported()
//  DOES      : returns true if the object space is supported by this
//              interaction plugin false otherwise.
//  RETURNS   : true or false
///////////////////////////////////////////////////////////////////////////////
    public abstract boolean isSupported(PickableObject pickableObject);

    
///////////////////////////////////////////////////////////////////////////////
//  METHOD    : getName
//  DOES      : gets the name of the interaction plugin.
//  RETURNS   : the name.
///////////////////////////////////////////////////////////////////////////////
    public abstract String getName();
    
    
///////////////////////////////////////////////////////////////////////////////
//  METHOD    : getPriority
//  DOES      : gets the priority of the interaction plugin.
//  RETURNS   : the priority.
///////////////////////////////////////////////////////////////////////////////
    public abstract int getPriority();
}
