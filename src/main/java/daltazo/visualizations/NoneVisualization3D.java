/*
 * Offers a "None" choice that draws nothing. createSceneObject returns null, getVoxel returns an
 * empty bitset, and the parameter panel is only a titled border. The panel is built lazily on the
 * first request and dropped by deInitialize, so the next request rebuilds it.
 */
package daltazo.visualizations;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.modules.ImageModule;
import daltazo.view3d.View3D;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class NoneVisualization3D extends Visualization3D {
    private JPanel parameterPanel;

    @Override
    public BitSet getVoxel(int arraySize) {
        return new BitSet(arraySize * arraySize * arraySize);
    }

    @Override
    public BranchGroup[] createSceneObject(int numColors, float[][] colors, int[] pixelCounts, byte[] srgbColors,
                                           int[][] colorToPixelIndex, ColorSpace3D[] colorSpaces,
                                           ImageModule imageModule, View3D view3D) {
        // This returns null itself, not an array of nulls, so callers must handle a missing array.
        return null;
    }

    @Override
    public String getName() {
        return "None";
    }

    @Override
    public int getPriority() {
        return 6;
    }

    @Override
    public Component getParameterPanel() {
        // The panel is built on first use and rebuilt after deInitialize clears it.
        if (parameterPanel == null)
            createParameterPanel();
        return parameterPanel;
    }

    private void createParameterPanel() {
        parameterPanel = new JPanel(new BorderLayout());
        parameterPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "None"));

    }

    @Override
    public boolean checkParams() {
        return true;
    }

    @Override
    public void clearMemory() {

    }

    @Override
    public void deInitialize() {
        parameterPanel = null;
    }
}
