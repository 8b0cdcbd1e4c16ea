package daltazo.gma.generic;

import daltazo.managers.Plugin;
import daltazo.pickable.MovingObject;
import daltazo.triangulation.Tetrahedron;

import java.awt.Component;

/**
 * Generic class for a Gamut Mapping Algorithm.<br>
 * Extend this class if you want to implement an algorithm.<br>
 * Use the <code>map()</code> method to implement the algorithm.<br>
 * There is a special storage location for GMA, which you can use:<br> 
 * <code>temporaryStorage</code>
 */
public abstract class GamutMappingAlgorithm extends Plugin {
	/**
	 * Storage for temporary results of your algorithm.
	 */
	protected static float[] temporaryStorage;
	
	/**
	 * You have to return how the algorithm is named in the user dialogs.
	 */
	public abstract String getName();
	/**
	 * Maps a Moving Vertex to a Target Function. 
	 * @param mv Moving Vertex, which has to be mapped
	 * @param sourceFunction The source function.
	 * @param targetFunction The target function.
	 */
	public abstract void map(MovingObject mv, Tetrahedron[] sourceFunction, Tetrahedron[] targetFunction);
	/**
	 * This method provides a panel where the user can set individual parameters if wanted.
	 */
	public abstract Component getParameterPanel();
}
