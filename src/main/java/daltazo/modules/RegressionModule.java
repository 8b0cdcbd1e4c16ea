/*
 * Displays data from a RegressionFrame as a 3D object through a visualization picked in a combo
 * box. initialize must run before the parameter panel is built: it looks up the XYZ colour space
 * and fills parallel vectors of visualization names and objects, making the first one the default.
 * The Regression button creates and shows the frame. getSceneBranch pulls XYZ data from the frame
 * according to the data selection, converts it into the view's colour space and hands both
 * versions to the current visualization.
 */
package daltazo.modules;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.IconManager;
import daltazo.managers.VisualizationManager;
import daltazo.modules.generic.Module;
import daltazo.modules.regression.RegressionFrame;
import daltazo.view3d.View3D;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class RegressionModule extends Module {
    private JPanel parameterPanel;
    private JComboBox dataSelection;
    /**
     * Kept only while dataGood() reports true; while it is null, getSceneBranch builds nothing.
     */
    private RegressionFrame regressionFrame;
    private View3D view3D;
    private Visualization3D visualization3D = null;
    private Vector visualizationNames;
    private Vector visualizations;
    /**
     * The XYZ space of the frame's data, used both as the source space and for the sRGB colours.
     */
    private ColorSpace3D colorSpace3D_XYZ;
    private JComboBox regressionVisualization;
    private JSplitPane jsp;

    private void createParameterPanel() {
        JButton regression = new JButton("Regression");
        regression.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Created lazily on the first click and reused on later clicks.
                if (regressionFrame == null) {
                    regressionFrame = new RegressionFrame();
                }

                // A frame whose data is not good is dropped, so the next click builds a fresh one.
                if (!regressionFrame.dataGood()) {

                    regressionFrame = null;
                }
                else if (!regressionFrame.dataGood()) {
                    regressionFrame.dispose();
                    regressionFrame = new RegressionFrame();

                    if (!regressionFrame.dataGood()) {
                        regressionFrame = null;
                    }
                }
                if (regressionFrame != null && regressionFrame.dataGood()) {
                    regressionFrame.show();
                }
            }
        });

        // Index 0 selects file data and index 1 the regression result; getSceneBranch branches on
        // the selected index.
        dataSelection = new JComboBox(new String[] {
                                      "File data", "Regression data"});

        regressionVisualization = new JComboBox(visualizationNames);
        regressionVisualization.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                String name = (String) regressionVisualization.
                              getSelectedItem();
                // The selected name's index in visualizationNames is also the index of its object
                // in visualizations.
                visualization3D = (Visualization3D) visualizations.
                                  elementAt(visualizationNames.indexOf(name));
                jsp.setBottomComponent(visualization3D.getParameterPanel());
            }
        });

        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(regression);
        panel.add(dataSelection);
        panel.add(regressionVisualization);

        JPanel panel2 = new JPanel(new FlowLayout());
        panel2.add(panel);

        jsp = new JSplitPane(JSplitPane.
                             VERTICAL_SPLIT);

        jsp.setBorder(BorderFactory.createEmptyBorder());
        jsp.setEnabled(false);

        jsp.setTopComponent(panel2);
        // Needs initialize to have set visualization3D and the name vector first.
        jsp.setBottomComponent(visualization3D.getParameterPanel());

        parameterPanel = new JPanel();
        parameterPanel.setLayout(new BorderLayout());
        parameterPanel.add(jsp, BorderLayout.CENTER);

    }

    public Component getParameterPanel() {
        if (parameterPanel == null) {
            createParameterPanel();
        }
        return parameterPanel;
    }

    public int getPriority() {
        return 4000;
    }

    public String getName() {
        return "Regression";
    }

    public boolean existsAsDefault() {
        return false;
    }

    public boolean userAdd() {
        return true;
    }

    public boolean userRemove() {
        return true;
    }

    public Icon getIcon() {
        return IconManager.getIcon("polreg");
    }

    /**
     * The frame is disposed before references are dropped, and visualizations goes to
     * Visualization3D.deInitialize before it is cleared.
     */
    public void deInitialize() {
        if (regressionFrame != null) {
            regressionFrame.dispose();
            regressionFrame = null;
        }
        colorSpace3D_XYZ = null;
        dataSelection = null;
        jsp = null;
        parameterPanel = null;
        regressionVisualization = null;
        view3D = null;
        visualization3D = null;
        visualizationNames = null;
        Visualization3D.deInitialize(visualizations);
        visualizations = null;
    }

    /**
     * elementAt(0) throws if VisualizationManager returns no names, so at least one visualization
     * must exist.
     */
    public boolean initialize(View3D view3D) {
        colorSpace3D_XYZ = ColorSpaceManager.getColorSpace("XYZ");

        visualizationNames = new Vector();
        visualizations = new Vector();
        String[] renderersNamesArrays = VisualizationManager.getNames();
        String name;
        for (int i = 0; i < renderersNamesArrays.length; i++) {
            name = renderersNamesArrays[i];
            visualizationNames.
                    add(name);
            visualizations.
                    add(VisualizationManager.getVisualization(name));
        }
        visualization3D =
                (Visualization3D) visualizations.elementAt(0);
        this.view3D = view3D;
        return true;
    }

    public BranchGroup[] getSceneBranch() {

        if (regressionFrame == null) {
            return null;
        }
        float[] values = null;
        if (dataSelection.getSelectedIndex() == 0) {
            values = regressionFrame.getXYZ_DataFromFile();
        }
        else if (dataSelection.getSelectedIndex() == 1) {
            values = regressionFrame.getXYZ_Data();
        }
        else {
            values = regressionFrame.getXYZ_Data2();
        }

        // Fewer than 15 floats, that is, fewer than five XYZ points, produces no object.
        if (values == null || values.length < 15) {
            return null;
        }

        ColorSpace3D[] colorSpacesXYZ = new ColorSpace3D[2];
        colorSpacesXYZ[0] = colorSpace3D_XYZ;
        // Slot 0 is the data's own XYZ space and slot 1 is the view's current space, in the same
        // order as points.
        colorSpacesXYZ[1] = view3D.getColorSpaceManager().getColorSpace3D();

        float[][] points = new float[2][];
        points[0] = values;
        points[1] = colorSpacesXYZ[1].fromCIEXYZ(values);

        // The vertex colours come straight from the XYZ values.
        byte[] pixelData = colorSpacesXYZ[0].toSRGB(values);

        // Point count is values.length / 3.
        return visualization3D.createGamutObject(values.length / 3, points,
                pixelData, colorSpacesXYZ, view3D);
    }

    /**
     * Always ready; getSceneBranch itself returns null when there is nothing to draw.
     */
    public boolean readyForUpdate() {
        return true;
    }
}
