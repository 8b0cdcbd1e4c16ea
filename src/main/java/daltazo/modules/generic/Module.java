package daltazo.modules.generic;

import daltazo.managers.Plugin;
import daltazo.view3d.View3D;

import java.awt.Component;

import javax.media.j3d.BranchGroup;
import javax.swing.Icon;

/** 
 * Every module has to implement this class.
*/
public abstract class Module extends Plugin {
	
	/**
	 * Initializes the Module.
	 * This allows the component to initialize itself with data from the 
	 * shared View3D object or to act on any other information in the View3D object.
	*/
	public abstract boolean initialize(View3D view3D);
	
	/**
	 * Counterpart to initialize; releases whatever the module acquired from the View3D object.
	 */
	public abstract void deInitialize();
	
	/**
	 * @return The 3D scene branch - can be empty.
	*/
	public abstract BranchGroup[] getSceneBranch();
	
	/**
	 * @return The icon image for this component.
	*/
	public abstract Icon getIcon();
	
	/**
	 * @return A panel to control the attributes of this component.
	 * Typically this can be just an OK button, or maybe a file open dialog 
	 * or angle slider, color selection etc. 
	*/
	public abstract Component getParameterPanel();
	
	/**
	 * Is called when a component is manually added to the scene.
	 * With this method it is able to add a something within the parameters panel, for 
	 * example an OK button, a file open dialog, or angle slider, a color selection etc.
	 *
	 * @return True if initialization was successful, otherwise returns false and the component will not 
	 * be added to Manager.
	*/
	public abstract boolean userAdd();
	
	/**
	 * Is called when a component is about to be removed from scene by user request.
	 *
	 * @return True if removal was successful, otherwise returns false and the component will not 
	 * not be removed from the Manager.
	*/
	public abstract boolean userRemove();

	/**
	 * Is called when a component exists as default in Manager or if it was added from the user Interface.
	 */
	public abstract boolean existsAsDefault();
	
	/**
	 * Gets the current name of this module.
	 */
	public abstract String getName();
	
	
	/**
	 * Get the render priority.
	 *
	 * @return An integer that specifies the render priority. 0 would mean absolutely no priority in terms of rendering
	 * and is Java3D specific. The higher the number, the higher the priority, normally 1 will be sufficient. Have a look at existing 
	 * implementations and also the Java3D documentation for more details.
	*/
	public abstract int getPriority();
	
	/**
	 * Checks if the data of a module changed and an event should
	 * actually be fired.
	 * @return True if the event should be fired.
	 */
	public abstract boolean readyForUpdate();
}
