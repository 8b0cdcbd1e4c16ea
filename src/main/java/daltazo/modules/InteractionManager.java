/*
 * Collects the interaction plugins found by Manager.load into two static registries, split by the
 * type each plugin reports, and lets one module instance choose among them. The instance builds
 * its panel on the first getParameterPanel call. The panel has one radio button per interaction,
 * local ones first and global ones after, and each button's position is also the index of its
 * interaction in the interaction array. actionPerformed shows the chosen interaction's own panel
 * in the lower half of a split pane, and getInteraction hands that interaction to callers. load
 * must run before any name or lookup method, since the registries are created only there.
 */
package daltazo.modules;

import daltazo.interactions.generic.Interaction3D;
import daltazo.managers.IconManager;
import daltazo.managers.Manageable;
import daltazo.managers.Manager;
import daltazo.managers.SystemManager;
import daltazo.modules.generic.Module;
import daltazo.view3d.View3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.media.j3d.BranchGroup;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class InteractionManager extends Module implements ActionListener {

	/**
	 * Filled only by load with plugins whose getType is LOCAL; names and plugins sit at matching
	 * positions.
	 */
	private static Manageable localInteractions;
	private static Manageable globalInteractions;
	
	private JPanel parameterPanel;
	private JSplitPane jsp;
	private JCheckBox interactivity;
	/**
	 * Parallel to interaction: button i selects interaction[i].
	 */
	private JRadioButton interactionButton[];
	
	/**
	 * Index into interaction and interactionButton; it stays 0 until a button is clicked.
	 */
	private int activeInteraction;
	
	
	private Interaction3D interaction[];

	public static void load(JTextArea output) {
		
		Manageable interactions = new Manageable();
		Class interactionClass=null;
		
		try{
			// The base class is looked up by name and handed to Manager.load; if it cannot be
			// found, startup ends with an error dialog and exit code 1.
			interactionClass=Class.forName("daltazo.interactions.generic.Interaction3D");
		} 
		catch (Exception e) {
			SystemManager.displayError("Error","Unable to find the Interaction3D class");
			System.exit(1);
		}
		
		Manager.load(output,interactionClass,"daltazo"+File.separator+"interactions","interactions",interactions);
		
		localInteractions=new Manageable();
		globalInteractions=new Manageable();
		
		// sorted into global and local interactions by type
		for(int i=0;i<interactions.getNames().size();i++) {
			// Names and plugins are read at the same index i, so each registry keeps its two lists
			// aligned.
			Interaction3D interaction=(Interaction3D)interactions.getPlugins().elementAt(i);
			// A plugin whose type is neither GLOBAL nor LOCAL goes into neither registry.
			if(interaction.getType()==Interaction3D.GLOBAL) {
				globalInteractions.getNames().add( interactions.getNames().elementAt(i) );
				globalInteractions.getPlugins().add( interactions.getPlugins().elementAt(i) );
			}
			else if(interaction.getType()==Interaction3D.LOCAL) {
				localInteractions.getNames().add( interactions.getNames().elementAt(i) );
				localInteractions.getPlugins().add( interactions.getPlugins().elementAt(i) );
			}
		}
	}
	
	public static String[] getGlobalNames() {
		return Manager.getNames(globalInteractions);
	}

	public static String[] getLocalNames() {
		return Manager.getNames(localInteractions);
	}

	public static Interaction3D getLocalInteraction(String name) {
		return (Interaction3D)Manager.getPlugin(name,localInteractions);
	}

	public static Interaction3D getGlobalInteraction(String name) {
		return (Interaction3D)Manager.getPlugin(name,globalInteractions);
	}
	
	/**
	 * Returns the plugin chosen by the last clicked button, or the first one before any click; the
	 * array exists only after the panel has been built.
	 */
	public Interaction3D getInteraction() {
		return interaction[activeInteraction];
	}
	
	/* Implementation of the Module interface */

	public int getPriority() { 
		return 3;
	}
	
	public String getName() {
		return "Interactions";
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
		return IconManager.getIcon("interaction");
	}
	
	public void deInitialize() {
		// The panel built next selects button 0, so the active interaction starts there too.
		activeInteraction=0;
		interaction=null;
		interactionButton=null;
		interactivity=null;
		parameterPanel=null;
	}

	public boolean initialize(View3D view3D) {
		// Registers this instance with the view and always reports success.
		view3D.setInteractionManager(this);
		return true;
	}

	public BranchGroup[] getSceneBranch() {
		return null;
	}

	private void createParameterPanel() {
		parameterPanel=new JPanel(new BorderLayout());
		jsp=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		
		JPanel tempPanel=new JPanel(new GridLayout(0,1));
		interactivity=new JCheckBox("Continuous 2D update");
		tempPanel.add(interactivity);
		
		String localNames[]=getLocalNames();
		String globalNames[]=getGlobalNames();
		// For example, 2 local and 3 global names give 5 slots: indexes 0-1 are local and 2-4 are
		// global.
		int numberOfInteractions=localNames.length+globalNames.length;
		
		interactionButton=new JRadioButton[numberOfInteractions];
		interaction=new Interaction3D[numberOfInteractions];

		ButtonGroup buttonGroup=new ButtonGroup();

		tempPanel.add(new JLabel("Local interactions:"));
		
		for(int i=0;i<localNames.length;i++) {
			Interaction3D tempInteraction=getLocalInteraction(localNames[i]);
			interaction[i]=tempInteraction;
			interactionButton[i]=new JRadioButton(tempInteraction.getName(),false);
			// Only the first local button starts selected, matching the starting activeInteraction
			// of 0.
			if(i==0) {
				interactionButton[i].setSelected(true);
			}
			interactionButton[i].addActionListener(this);
			buttonGroup.add(interactionButton[i]);
			tempPanel.add(interactionButton[i]);
		}
		
		tempPanel.add(new JLabel("Global interactions:"));

		for(int i=0;i<globalNames.length;i++) {
			Interaction3D tempInteraction=getGlobalInteraction(globalNames[i]);
			interaction[i+localNames.length]=tempInteraction;
			interactionButton[i+localNames.length]=new JRadioButton(tempInteraction.getName(),false);
			// True only when there are no local interactions and i is 0, so the first global
			// button is selected only in that case.
			if( (i+localNames.length)==0 ) {
				interactionButton[i+localNames.length].setSelected(true);
			}
			interactionButton[i+localNames.length].addActionListener(this);
			buttonGroup.add(interactionButton[i+localNames.length]);
			tempPanel.add(interactionButton[i+localNames.length]);
		}

		JPanel listPanel=new JPanel(new FlowLayout());
		listPanel.add(tempPanel);
		jsp.setTopComponent(listPanel);
		// Shows the parameter panel of the interaction at activeInteraction, which is the one
		// whose button was preselected.
		jsp.setBottomComponent(interaction[activeInteraction].getParameterPanel());
		jsp.setBorder(BorderFactory.createEmptyBorder());
		jsp.setEnabled(false);
		parameterPanel.add(jsp,BorderLayout.CENTER);
	}
	
	public void actionPerformed(ActionEvent e) {
		// The event source is compared by identity with each button; the matching index becomes
		// the active interaction and the lower pane is replaced.
		for(int i=0;i<interactionButton.length;i++) {
			if(e.getSource()==interactionButton[i]) {
				activeInteraction=i;
				jsp.setBottomComponent(interaction[activeInteraction].getParameterPanel());
				jsp.doLayout();
				break;
			}
		}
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

	/**
	 * Reads the checkbox created with the panel, so getParameterPanel must have been called first.
	 */
	public boolean getContinuousUpdate() {
		return interactivity.isSelected();
	}
}
