package daltazo.modules;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.image2d.Image2D;
import daltazo.image2d.ImageCanvas2D;
import daltazo.managers.IconManager;
import daltazo.managers.VisualizationManager;
import daltazo.modules.generic.Module;
import daltazo.view3d.View3D;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

/**
 * Module that shows the colours of an image window in the 3D view with the chosen
 * Visualization3D. SessionManager creates it for an image's "View 3D".
 */
public class ImageModule extends Module {
	private Image2D image2D;
	private View3D view3D;
	private Visualization3D visualization3D;
	/**
	 * Parallel to visualizations: name i belongs to instance i.
	 */
	private Vector visualizationNames;
	private Vector visualizations;
	private JPanel parameterPanel;
	private JComboBox imageVisualization;
	private JSplitPane jsp;

	/** Shows the colours of this image window; the window lists this module. */
	public void setSource(Image2D image2D) {
		this.image2D = image2D;
		// Registers with the window; deInitialize removes it again.
		image2D.addImageModule(this);
	}

	public Image2D getImage2D() {
		return image2D;
	}

	private void createParameterPanel() {
		parameterPanel = new JPanel(new BorderLayout());
		jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jsp.setBorder(BorderFactory.createEmptyBorder());
		// Disabled so the divider cannot be dragged.
		jsp.setEnabled(false);

		imageVisualization = new JComboBox(visualizationNames);
		imageVisualization.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				// The listener fires for both the deselected and the selected item. Both times it
				// reads the current selection, so the result is the same.
				visualization3D = (Visualization3D) visualizations.elementAt(visualizationNames.indexOf(imageVisualization.getSelectedItem()));
				jsp.setBottomComponent(visualization3D.getParameterPanel());
			}
		});

		JLabel label = new JLabel("Image visualization");
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(BorderFactory.createEtchedBorder());
		label.setPreferredSize(new Dimension(150, 25));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(label, BorderLayout.NORTH);
		panel.add(imageVisualization, BorderLayout.SOUTH);
		JPanel listPanel = new JPanel(new FlowLayout());
		listPanel.add(panel);
		jsp.setTopComponent(listPanel);
		// Needs initialize to have run, since visualization3D and visualizationNames are set
		// there.
		jsp.setBottomComponent(visualization3D.getParameterPanel());
		parameterPanel.add(jsp, BorderLayout.CENTER);
	}

	/**
	 * Hands the image's distinct colours to the visualization: their coordinates in the image's
	 * input space and in the view's space, each colour's pixel count and sRGB bytes, and the
	 * pixels of each colour.
	 */
	public BranchGroup[] getSceneBranch() {
		// Null until setSource and initialize have both run, and again after deInitialize.
		if (image2D == null || visualization3D == null) {
			return null;
		}
		ImageCanvas2D canvas = image2D.getImageCanvas2D();
		float[] xyz = canvas.getXYZ_Colors();
		int[][] colorToPixel = canvas.getColorToPixelIndices();
		ColorSpace3D input = canvas.getInputColorSpace();
		ColorSpace3D view = view3D.getColorSpaceManager().getColorSpace3D();
		// data[0] holds the colours in the input space and data[1] in the view's space, in the
		// same order as xyz.
		float[][] data = new float[][]{input.fromCIEXYZ(xyz), view.fromCIEXYZ(xyz)};
		int[] pixelCount = new int[colorToPixel.length];
		for (int i = 0; i < pixelCount.length; i++) {
			pixelCount[i] = colorToPixel[i].length;
		}
		// Three floats per colour, so 30 XYZ values give 10 colours.
		return visualization3D.createSceneObject(xyz.length / 3, data, pixelCount, view.toSRGB(data[1]),
				colorToPixel, new ColorSpace3D[]{input, view}, this, view3D);
	}

	public Component getParameterPanel() {
		if (parameterPanel == null) {
			// Built once, on first request; initialize must have run before this.
			createParameterPanel();
		}
		return parameterPanel;
	}

	/* Implementation of the Module interface */

	public int getPriority() {
		return 99;
	}

	public String getName() {
		return "Image";
	}

	public boolean existsAsDefault() {
		return false;
	}

	public boolean userAdd() {
		return false;
	}

	public boolean userRemove() {
		return true;
	}

	public Icon getIcon() {
		return IconManager.getIcon("show3d");
	}

	public boolean initialize(View3D view3D) {
		visualizationNames = new Vector();
		visualizations = new Vector();
		String[] names = VisualizationManager.getNames();
		for (int i = 0; i < names.length; i++) {
			visualizationNames.add(names[i]);
			visualizations.add(VisualizationManager.getVisualization(names[i]));
		}
		// The first name in priority order is the default; this throws if no visualization was
		// loaded.
		visualization3D = (Visualization3D) visualizations.elementAt(0);
		this.view3D = view3D;
		return true;
	}

	public void deInitialize() {
		if (image2D != null) {
			// The module unregisters from the image window before its references are cleared.
			image2D.removeImageModule(this);
		}
		image2D = null;
		view3D = null;
		visualization3D = null;
		imageVisualization = null;
		jsp = null;
		parameterPanel = null;
		visualizationNames = null;
		// Every loaded instance is handed over, not only the selected one.
		Visualization3D.deInitialize(visualizations);
		visualizations = null;
	}

	/** Not ready while the current visualization rejects its parameters. */
	public boolean readyForUpdate() {
		// With no visualization there is nothing to reject, so the module is ready.
		return visualization3D == null || visualization3D.checkParams();
	}
}
