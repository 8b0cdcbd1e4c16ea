/*
 * Loads the gamut mapping algorithm plugins into a static registry and offers a panel for running
 * one of them on the view's gamuts. The panel is built on the first getParameterPanel call. It has
 * combo boxes for the image gamut to move, the source gamut, the destination device gamut and the
 * algorithm, and it shows the selected algorithm's own parameters in its centre. The gamut lists
 * come from View3D and are refilled by notifyGamutsChanged, which needs the panel to exist because
 * the combo boxes are created with it. Execute resolves the selected indexes against the view's
 * image and device gamut lists and calls the algorithm's map.
 */
package daltazo.modules;

import daltazo.ProgressBar;
import daltazo.gma.generic.GamutMappingAlgorithm;
import daltazo.managers.IconManager;
import daltazo.managers.Manageable;
import daltazo.managers.Manager;
import daltazo.managers.SystemManager;
import daltazo.modules.generic.Module;
import daltazo.pickable.MovingObject;
import daltazo.triangulation.Tetrahedron;
import daltazo.view3d.View3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class MappingManager extends Module {
	
	private static Manageable manageable;

	/**
	 * The algorithm panel now in the CENTER region, kept so it can be removed before the next one
	 * is added.
	 */
	private Component last;
	private JPanel parameterPanel;

	private JComboBox sourceGamut;
	private JComboBox destinationGamut;
	private JComboBox source;
	private JComboBox algorithmCombo;
	/**
	 * Index i matches item i of algorithmCombo.
	 */
	private GamutMappingAlgorithm[] algorithm;
	private View3D view3D;

	public static void load(JTextArea output) {

		manageable=new Manageable();
		Class gamutMappingAlgorithmClass=null;

		try{
			gamutMappingAlgorithmClass=Class.forName("daltazo.gma.generic.GamutMappingAlgorithm");
		} 
		catch (Exception e) {
			SystemManager.displayError("Error","Unable to find the GamutMappingAlgorithm class");
			System.exit(1);
		}

		// load must run before getNames or getAlgorithm, since manageable is created only here.
		Manager.load(output,gamutMappingAlgorithmClass,"daltazo"+File.separator+"gma","gamut mapping algorithms",manageable);
	}
	
	public static GamutMappingAlgorithm getAlgorithm(String name) {
		return (GamutMappingAlgorithm)Manager.getPlugin(name,manageable);
	}
	
	public static String[] getNames() {
		return Manager.getNames(manageable);
	}

	private void createParameterPanel() {
		/* STRUTTURA PANNELLO */
		sourceGamut=new JComboBox();
		source=new JComboBox();
		destinationGamut=new JComboBox();
		algorithmCombo=new JComboBox();
		
		parameterPanel=new JPanel(new BorderLayout());
		
		JPanel westPanel=new JPanel(new GridLayout(0,1));
		JPanel centerPanel=new JPanel(new GridLayout(0,1));
		JPanel northPanel=new JPanel(new BorderLayout());
		
		northPanel.add(westPanel,BorderLayout.WEST);
		northPanel.add(centerPanel,BorderLayout.CENTER);
		
		westPanel.add(new JLabel(" Map "));
		centerPanel.add(source);
		
		westPanel.add(new JLabel(" from "));
		centerPanel.add(sourceGamut);

		westPanel.add(new JLabel(" to "));
		centerPanel.add(destinationGamut);

		westPanel.add(new JLabel(" using "));
		centerPanel.add(algorithmCombo);

		String[] names=getNames();
		algorithm=new GamutMappingAlgorithm[names.length];
		for(int i=0;i<names.length;i++) {
			algorithm[i]=getAlgorithm(names[i]);
			algorithmCombo.addItem(names[i]);
		}
		// The listener is added after the items, so filling the combo fires no event; the first
		// addItem already selects index 0, which is read when the panel is first built.
		algorithmCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ae) {
				// Removing the old panel first keeps a single algorithm panel among the children;
				// the invalidate, layout and repaint calls then show the new one.
				parameterPanel.remove(last);
				last=algorithm[algorithmCombo.getSelectedIndex()].getParameterPanel();
				parameterPanel.add(last,BorderLayout.CENTER);
				last.invalidate();
				last.doLayout();
				parameterPanel.invalidate();
				parameterPanel.doLayout();
				parameterPanel.validate();
				parameterPanel.repaint();
				last.repaint();
			}
		});
		
		JButton executeButton=new JButton("Execute");
		
		JPanel southPanel=new JPanel();
		southPanel.add(executeButton);

		executeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Checks run in order: a missing source or image selection is reported before a
				// missing destination, and nothing is mapped in either case.
				if( (sourceGamut.getItemCount()==0) || (sourceGamut.getSelectedIndex()<0) || (source.getSelectedIndex()<0) ) {
					SystemManager.displayError("Error","No source gamut selected");
				}
				else if( (destinationGamut.getItemCount()==0) || (destinationGamut.getSelectedIndex()<0) ) {
					SystemManager.displayError("Error","No destination gamut selected");
				}
				else {
					ProgressBar progressBar=new ProgressBar(1,"Performing gamut mapping","Performing gamut mapping");
					// The image gamut object chosen in the first combo is the one passed to map.
					MovingObject mo=(MovingObject)view3D.getImageGamuts().get(source.getSelectedIndex());
					Tetrahedron[] sourceGamut;
					// the source list holds the image gamuts first, then the device gamuts
					if(MappingManager.this.sourceGamut.getSelectedIndex()<view3D.getImageGamuts().size()) {
						sourceGamut=((MovingObject)view3D.getImageGamuts().get(MappingManager.this.sourceGamut.getSelectedIndex())).getTetrahedrons();
					}
					else {
						// For example, with 2 image and 3 device gamuts, source index 3 maps to
						// device list index 1, shown as "Device gamut 2".
						sourceGamut=(Tetrahedron[])view3D.getDeviceGamuts().get(MappingManager.this.sourceGamut.getSelectedIndex()-view3D.getImageGamuts().size());
					}
					Tetrahedron[] destinationGamut=(Tetrahedron[])view3D.getDeviceGamuts().get(MappingManager.this.destinationGamut.getSelectedIndex());
					progressBar.setDescription("Please wait");
					try {
						// Arguments go as object, destination, then source; the finally block
						// closes the progress bar even when map throws.
						algorithm[algorithmCombo.getSelectedIndex()].map(mo,destinationGamut,sourceGamut);
					} finally {
						progressBar.dispose();
					}
				}
			}
		});
		
		parameterPanel.add(northPanel,BorderLayout.NORTH);
		// DefaultComboBoxModel selects the first added item, so this is algorithm 0 when at least
		// one is loaded.
		last=algorithm[algorithmCombo.getSelectedIndex()].getParameterPanel();
		parameterPanel.add(last,BorderLayout.CENTER);
		parameterPanel.add(southPanel,BorderLayout.SOUTH);
	}

	/* Implementation of the Module interface */

	public int getPriority() { 
		return 4;
	}
	
	public String getName() {
		return "Mapping";
	}

	public boolean existsAsDefault() {
		return true;
	}
	
	public boolean userAdd() {
		return false;
	}
	
	public boolean userRemove() {
		return false;
	}
	
	public Icon getIcon() {
		return IconManager.getIcon("autoalgo");
	}
	
	public void deInitialize() {
		algorithm=null;
		parameterPanel=null;
	}

	public boolean initialize(View3D view3D) {
		this.view3D=view3D;
		// Registers with the view so that it holds a reference to this module.
		view3D.setMappingManager(this);
		return true;
	}

	public BranchGroup[] getSceneBranch() {
		return null;
	}

	public Component getParameterPanel() {
		if(parameterPanel==null) {
			createParameterPanel();
		}
		return parameterPanel;
	}

	public boolean readyForUpdate() {
		return true;
	}

	public void notifyGamutsChanged() {
		ArrayList imageGamuts=view3D.getImageGamuts();
		source.removeAllItems();
		sourceGamut.removeAllItems();
		if(imageGamuts.size()>0) {
			// Labels count from 1 while list indexes start at 0, so "Image gamut 1" is index 0.
			for(int i=1;i<=imageGamuts.size();i++) {
				source.addItem("Image gamut "+i);
				sourceGamut.addItem("Image gamut "+i);
			}
		}
		ArrayList deviceGamuts=view3D.getDeviceGamuts();
		destinationGamut.removeAllItems();
		if(deviceGamuts.size()>0) {
			for(int i=1;i<=deviceGamuts.size();i++) {
				destinationGamut.addItem("Device gamut "+i);
				// Device gamuts are appended to sourceGamut after the image gamuts, the order the
				// Execute handler relies on when it subtracts the image count.
				sourceGamut.addItem("Device gamut "+i);
			}
		}
	}
}
