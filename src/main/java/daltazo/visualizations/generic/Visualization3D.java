package daltazo.visualizations.generic;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.Plugin;
import daltazo.modules.ImageModule;
import daltazo.view3d.View3D;

import java.awt.Component;
import java.util.BitSet;
import java.util.Vector;

import javax.media.j3d.BranchGroup;

/** Defines the architecture of 3D visualizations. */
public abstract class Visualization3D extends Plugin{

    /** Creates a geometry to be displayed from the provided information. */
    public abstract BranchGroup[] createSceneObject(int numColors, float[][] colors, int[] pixelCounts, byte[] srgbColors, int[][] colorToPixelIndex, ColorSpace3D[] colorSpaces, ImageModule imageModule, View3D view3D);
    /**
     * Passes null for pixelCounts, colorToPixelIndex and the image module, so implementations
     * must accept those as null.
     */
    public BranchGroup[] createGamutObject(int numColors, float[][] colors, byte[] srgbColors, ColorSpace3D[] colorSpaces, View3D view3D){
        return createSceneObject(numColors, colors, null, srgbColors, (int[][]) null, colorSpaces, null, view3D);
    }
    
    /** Gets the specified voxel.
     *
     * @return A BitSet of indexes of the voxel.
     */
    public abstract BitSet getVoxel(int gridSize);
    
    public abstract String getName();
    public abstract int getPriority();

    /** The Panel with the UI elements to work with the visualization. */
    public abstract Component getParameterPanel();

    /** Checks the parameters set on the parameter panel. */
    public abstract boolean checkParams();

    /** Used after the object has been used to remove any allocated memory. */
    public abstract void clearMemory();

    /** Releases what the visualization has set up. */
    public abstract void deInitialize();

    /**
     * Every element must be a Visualization3D. The first exception, including a failed cast,
     * silently ends the loop, and later entries are not deinitialized.
     */
    static public void deInitialize(Vector visualizations) {
        try{
            Visualization3D currVis = null;
            for (int i=0; i<visualizations.size(); i++) {
                currVis = (Visualization3D) visualizations.elementAt(i);
                currVis.deInitialize();
            }
        }catch( Exception e ){ }
    }
}
