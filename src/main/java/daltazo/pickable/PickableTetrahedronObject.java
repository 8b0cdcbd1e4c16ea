package daltazo.pickable;

import daltazo.triangulation.Tetrahedron;

/**
 * 
 * Generic interface for Pickable tetrahedral objects.
 */

public interface PickableTetrahedronObject{
	/**
	 * Neighbouring tetrahedra around this object.
	 */
	public Tetrahedron[] getTetrahedra();
}
