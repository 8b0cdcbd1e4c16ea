/*
 * Swing panel where the user picks how a triangle geometry is drawn: solid with wireframe, solid
 * only, wireframe only, or points. It also holds the solid and wireframe colors and the
 * transparency settings. getShapes reads the widgets' current state and wraps the given geometry
 * in one or two Shape3D objects, whose appearances come from StandardAppearance. Widget values are
 * read only inside getShapes, so later changes affect only shapes built afterwards.
 */
package daltazo.visualizations.appearance;

import daltazo.ICC3D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Color3f;

/** Panel to be used to let the user change parameters that are drawn to display a scene. */
@SuppressWarnings("serial")
public class TriangleAppearance extends JPanel{
    private JCheckBox useTransparency;
    /**
     * Holds the levels 0.1 to 0.9 as strings. The selected one is parsed to a float each time a
     * solid shape is built.
     */
    private JComboBox transparencyLevel;
    private JComboBox triangleMode;
    /**
     * When selected, the solid body is drawn in the button's color instead of the geometry's
     * vertex colors. It starts unselected.
     */
    private JCheckBox fixedSolidColor;
    /**
     * The button's background doubles as the chosen solid color, starting as red.
     */
    private JButton solidColor;
    private JCheckBox fixedWireframeColor;
    private JButton wireframeColor;

    public TriangleAppearance(){
        // Panel to colorize the mesh
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The order of these entries sets the indexes that getShapes switches on.
        triangleMode = new JComboBox(new String[]{"Solid+Wireframe", "Solid", "Wireframe", "Points"});
        {
            JPanel triangleAppearancePanel = new JPanel(new GridLayout(0,2));
            triangleAppearancePanel.setBorder(BorderFactory.createEtchedBorder());
            triangleAppearancePanel.add(new JLabel("Display"));
            triangleAppearancePanel.add(triangleMode);
            {
                fixedSolidColor = new JCheckBox();
                solidColor = new JButton();
                solidColor.setBackground(Color.red);
                solidColor.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        Color newColor = JColorChooser.showDialog(ICC3D.getDialogParent(),"Choose a color for the solid body",solidColor.getBackground());
                        // A cancelled dialog returns null, which keeps the previous color.
                        if( newColor!=null )
                            solidColor.setBackground(newColor);
                    }
                });
                JPanel colorFancy = new JPanel(new BorderLayout());
                colorFancy.add(fixedSolidColor, BorderLayout.WEST);
                colorFancy.add(solidColor, BorderLayout.CENTER);
                triangleAppearancePanel.add(new JLabel("Solid color"));
                triangleAppearancePanel.add(colorFancy);
            }

            {
                fixedWireframeColor = new JCheckBox();
                // The wireframe starts out using its fixed color, which is black.
                fixedWireframeColor.setSelected(true);
                wireframeColor = new JButton();
                wireframeColor.setBackground(Color.black);
                wireframeColor.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        Color newColor = JColorChooser.showDialog(ICC3D.getDialogParent(),"Choose a color for the wireframe",wireframeColor.getBackground());
                        if( newColor!=null )
                            wireframeColor.setBackground(newColor);
                    }
                });
                JPanel colorFancy = new JPanel(new BorderLayout());
                colorFancy.add(fixedWireframeColor, BorderLayout.WEST);
                colorFancy.add(wireframeColor, BorderLayout.CENTER);
                triangleAppearancePanel.add(new JLabel("Wireframe color"));
                triangleAppearancePanel.add(colorFancy);
            }
            
            {
                useTransparency = new JCheckBox();
                useTransparency.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        // Flips the combo's enabled state instead of reading the checkbox. It
                        // stays in step only because the checkbox starts unchecked and the combo
                        // starts disabled.
                        transparencyLevel.setEnabled(!transparencyLevel.isEnabled());
                    }
                });
                String[] values = {"0.1","0.2","0.3","0.4","0.5","0.6","0.7","0.8","0.9"};
                transparencyLevel = new JComboBox(values);
                transparencyLevel.setEnabled(false);

                triangleAppearancePanel.add(new JLabel("Transparency"));
                triangleAppearancePanel.add(useTransparency);
                triangleAppearancePanel.add(new JLabel("Level"));
                triangleAppearancePanel.add(transparencyLevel);
            }

            add(triangleAppearancePanel);
        }        
    }

    public Shape3D[] getShapes(Geometry geom){
        Shape3D[] sArray = null;
        // Index -1 (no selection) reaches the default and yields an empty array.
        switch( triangleMode.getSelectedIndex() ){
            case 0:
                // Only a wireframe paired with a solid gets the depth offset, so its lines stay
                // visible over the filled triangles at the same depth. A wireframe drawn alone
                // (case 2) gets none.
                sArray = new Shape3D[]{ getSolid(geom), getWireframe(geom, true) };
                break;
            case 1:
                sArray = new Shape3D[]{ getSolid(geom) };
                break;
            case 2:
                sArray = new Shape3D[]{ getWireframe(geom, false) };
                break;
            case 3:
                sArray = new Shape3D[]{ getPoint(geom) };
                break;
            default:
                sArray = new Shape3D[0];
        }
        return sArray;
    }

    private Shape3D getSolid(Geometry geometry){
        // This negation and the one inside getFilledTriangleAppearance cancel out. Selecting the
        // fixed-color box therefore makes rendering ignore vertex colors and use the button's
        // color. The level is parsed even when transparency is off; the combo always holds a
        // number, so parsing succeeds, but the value then goes unused.
        return new Shape3D(geometry, StandardAppearance.getFilledTriangleAppearance(!fixedSolidColor.isSelected(), new Color3f(solidColor.getBackground()), useTransparency.isSelected(), Float.parseFloat(transparencyLevel.getSelectedItem().toString())) );
    }
    
    private Shape3D getPoint(Geometry geometry){
        // Point size is fixed at 10, and the color and transparency controls are not consulted.
        return new Shape3D(geometry, StandardAppearance.getPointAppearance(10f) );
    }

    private Shape3D getWireframe(Geometry geometry, boolean addOffset){
        // The same double negation as in getSolid applies, this time to the wireframe color
        // checkbox.
        return new Shape3D(geometry, StandardAppearance.getLineAppearance(new Color3f(wireframeColor.getBackground()), addOffset, !fixedWireframeColor.isSelected() ) );
    }
}
