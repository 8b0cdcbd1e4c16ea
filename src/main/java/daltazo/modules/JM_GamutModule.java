/*
 * Loads a text file of Lab points chosen by the user, rescales them into gamutData and draws them
 * with a visualization plugin picked from a combo box. initialize must run before the panel is
 * built. It fetches the Lab color space, copies every VisualizationManager entry into two parallel
 * vectors and preselects the first one. The load button fills gamutData and sets gamutLoaded.
 * getSceneBranch then converts those points into the view's current color space and asks the
 * chosen visualization to build the Java 3D branches. getData and getFileName expose the loaded
 * points and the file's name through GamutData.
 */
package daltazo.modules;

import daltazo.ICC3D;
import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.IconManager;
import daltazo.managers.SystemManager;
import daltazo.managers.VisualizationManager;
import daltazo.modules.generic.GamutData;
import daltazo.modules.generic.Module;
import daltazo.parser.Parser3;
import daltazo.utils.ColorSpaceConverter;
import daltazo.view3d.View3D;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

public class JM_GamutModule extends Module implements GamutData {
	
	private String fileName;

	private Visualization3D visualization3D=null;
	/**
	 * Parallel to visualizations: the name at index i belongs to the plugin at index i.
	 */
	private Vector visualizationNames;
	private Vector visualizations;

	/**
	 * Three floats per point, laid out as the load handler writes them; null when nothing is
	 * loaded.
	 */
	private float[] gamutData;
	private ColorSpace3D labColorSpace3D;
	
	private Parser3 parser;

	private JPanel parameterPanel=null;

	private JLabel name;
	private boolean gamutLoaded=false;
	
	private JButton loadGamut;
	private JButton saveMaxima;

	private JComboBox gamutVisualization;

	private JSplitPane jsp;
	private View3D view3D;

	private void createParameterPanel() {
		parameterPanel=new JPanel(new BorderLayout());
		jsp=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jsp.setBorder(BorderFactory.createEmptyBorder());
		jsp.setEnabled(false);
		
		gamutVisualization=new JComboBox(visualizationNames);
		
		// JComboBox sends an item event for the deselected entry and another for the selected one;
		// both read the current selection, so the outcome is the same.
		gamutVisualization.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ae) {
				String visualizationName=(String)gamutVisualization.getSelectedItem();
				// The chosen name's index in visualizationNames picks the plugin, which
				// getSceneBranch then uses and which supplies the lower pane.
				visualization3D=(Visualization3D)visualizations.elementAt(visualizationNames.indexOf(visualizationName));
				jsp.setBottomComponent(visualization3D.getParameterPanel());
			}
		});

		name=new JLabel("No gamut loaded");
		name.setHorizontalAlignment(SwingConstants.CENTER);
		name.setBorder(BorderFactory.createEtchedBorder());
		name.setPreferredSize(new Dimension(150,25));

		JLabel vis=new JLabel("Gamut visualization");
		vis.setHorizontalAlignment(SwingConstants.CENTER);
		vis.setBorder(BorderFactory.createEtchedBorder());
		vis.setPreferredSize(new Dimension(150,25));
		
		loadGamut=new JButton("Load gamut");
		loadGamut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JFileChooser fileChooser=new JFileChooser(".");
				if(fileChooser.showOpenDialog(ICC3D.getDialogParent())!=JFileChooser.CANCEL_OPTION) {
					// Save stays disabled after every load attempt until getSceneBranch builds
					// with the "Segment Maxima" visualization.
					saveMaxima.setEnabled(false);
					parser=new Parser3(fileChooser.getSelectedFile().getAbsolutePath());
					if(parser.parse()) {
						name.setText("File: "+fileChooser.getSelectedFile().getName());
						fileName=fileChooser.getSelectedFile().getName();
						float[] temp=parser.getData();
						// A null result, or one with fewer than two values, counts as a failed
						// load, the same as a parse failure.
						if((temp!=null) && (temp.length>1)) {
							gamutData=new float[temp.length];
							// Each input triple (v0,v1,v2) is stored as slot0=.5+v2/256,
							// slot1=v0/100, slot2=.5+v1/256; for example (50,0,-64) becomes
							// (0.25,0.5,0.5). When the length is not a multiple of three, the
							// trailing extra slots stay 0.
							for(int i=0;i<((temp.length)/3);i++) {
								gamutData[(i*3)+1]=temp[(i*3)]/100.0f;
								gamutData[(i*3)+2]=.5f+temp[(i*3)+1]/256.0f;
								gamutData[(i*3)+0]=.5f+temp[(i*3)+2]/256.0f;
							}
							gamutLoaded=true;
						}
						else {
							name.setText("No gamut loaded");
							gamutLoaded=false;
							gamutData=null;
						}
					}
					else {
						name.setText("No gamut loaded");
						gamutLoaded=false;
						gamutData=null;
					}
				}
			}
		});

		saveMaxima=new JButton("Save SM");
		saveMaxima.setEnabled(false);
		saveMaxima.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SystemManager.displayError("Error","Not supported by the current version");
			}
		});

		// Each panel is placed in the SOUTH of the one before it, so the load button, file name,
		// save button, label and combo box stack from top to bottom.
		JPanel loadGamutPanel=new JPanel(new BorderLayout());
		loadGamutPanel.add(loadGamut,BorderLayout.NORTH);
		JPanel loadGamutNamePanel=new JPanel(new BorderLayout());
		loadGamutNamePanel.add(name,BorderLayout.NORTH);
		loadGamutPanel.add(loadGamutNamePanel,BorderLayout.SOUTH);
		JPanel saveMaximaPanel=new JPanel(new BorderLayout());
		saveMaximaPanel.add(saveMaxima,BorderLayout.NORTH);
		loadGamutNamePanel.add(saveMaximaPanel,BorderLayout.SOUTH);
		JPanel visLabelPanel=new JPanel(new BorderLayout());
		visLabelPanel.add(vis,BorderLayout.NORTH);
		saveMaximaPanel.add(visLabelPanel,BorderLayout.SOUTH);
		JPanel visPanel=new JPanel(new BorderLayout());
		visPanel.add(gamutVisualization,BorderLayout.NORTH);
		visLabelPanel.add(visPanel,BorderLayout.SOUTH);

		JPanel listPanel=new JPanel(new FlowLayout());
		listPanel.add(loadGamutPanel);
		jsp.setTopComponent(listPanel);
		// visualization3D is set in initialize, so this shows the first plugin's panel until the
		// combo changes.
		jsp.setBottomComponent(visualization3D.getParameterPanel());
		parameterPanel.add(jsp,BorderLayout.CENTER);
	}

	public BranchGroup[] getSceneBranch() {
		if(gamutLoaded && (visualization3D!=null)) {
			// data[0] holds the points in Lab and data[1] the same points converted into the
			// view's current color space. The colors come from converting data[1] to sRGB, and the
			// point count is the float count divided by three.
			float[][] data=new float[2][];
			data[0]=gamutData;
			ColorSpace3D image=view3D.getColorSpaceManager().getColorSpace3D();
			data[1]=ColorSpaceConverter.convert(gamutData,labColorSpace3D,image);
			ColorSpace3D[] colorSpaces=new ColorSpace3D[2];
			colorSpaces[0]=labColorSpace3D;
			colorSpaces[1]=image;
			BranchGroup[] ret=visualization3D.createGamutObject(gamutData.length/3, data, image.toSRGB(data[1]),colorSpaces, view3D);
			if(visualization3D.getName().equals("Segment Maxima")) {
				saveMaxima.setEnabled(true);
			}
			return ret;
		}
		// When no data is loaded or no visualization is set, a single empty BranchGroup is
		// returned rather than null.
		return new BranchGroup[] { new BranchGroup() };
	}

	public Component getParameterPanel() {
		if(parameterPanel==null) {
			createParameterPanel();
		}
		return parameterPanel;
	}

	public float[] getData() {
		return gamutData;
	}

	/* Implementation of the Module interface */

	public int getPriority() {
		return 100;
	}
	
	public String getName() {
		return "Lab data (abL text)";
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
		return IconManager.getIcon("gamut_vis");
	}
	
	public void deInitialize() {
		gamutData=null;
		gamutLoaded=false;
		gamutVisualization=null;
		jsp=null;
		labColorSpace3D=null;
		loadGamut=null;
		name=null;
		parameterPanel=null;
		parser=null;
		saveMaxima=null;
		view3D=null;
		visualization3D=null;
		visualizationNames=null;
		// The plugins are released through Visualization3D.deInitialize before the vector
		// reference is dropped.
		Visualization3D.deInitialize(visualizations);
		visualizations=null;
	}

	public boolean initialize(View3D view3D) {
		
		labColorSpace3D=ColorSpaceManager.getColorSpace("Lab");
		
		visualizationNames=new Vector();
		visualizations=new Vector();

		// This local array shadows the field of the same name; the loop copies it into the field
		// through this.
		String[] visualizationNames=VisualizationManager.getNames();
		
		for(int i=0;i<visualizationNames.length;i++) {
			this.visualizationNames.add(visualizationNames[i]);
			visualizations.add(VisualizationManager.getVisualization(visualizationNames[i]));
		}

		// Needs at least one registered visualization, since elementAt(0) on an empty vector
		// throws.
		visualization3D=(Visualization3D)visualizations.elementAt(0);
		this.view3D=view3D;
		return true;
	}

	public boolean readyForUpdate() {
		// With no visualization there are no parameters to check; otherwise the plugin's
		// checkParams decides.
		if(visualization3D==null) {
			return true;
		}
		return visualization3D.checkParams();
	}

	public String getFileName() {
		return fileName;
	}
}
