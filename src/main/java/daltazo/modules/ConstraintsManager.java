/*
 * Loads interaction-constraint plugins into a static registry through Manager and offers one radio
 * button per constraint. The selected button's index picks the constraint that getConstraint()
 * returns. load must run before getNames or a lookup. The constraint array is filled only when the
 * parameter panel is built, so getConstraint() needs the panel first. initialize registers the
 * instance with the view.
 */
package daltazo.modules;

import daltazo.constraints.generic.InteractionConstraint;
import daltazo.managers.IconManager;
import daltazo.managers.Manageable;
import daltazo.managers.Manager;
import daltazo.managers.SystemManager;
import daltazo.modules.generic.Module;
import daltazo.view3d.View3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.media.j3d.BranchGroup;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

/**
 * This class manages the interaction constraints.
 */
public class ConstraintsManager extends Module {
	/**
	 * Shared by all instances; replaced on every load.
	 */
	protected static Manageable manageable;
	private JPanel parameterPanel;
	private JRadioButton constraintButton[];
	private InteractionConstraint constraint[];
	private int activeConstraint;

	/**
	 * Ends the process when the base class cannot be found, so Manager.load is reached only with a
	 * class.
	 */
	public static void load(JTextArea jta) {
		manageable = new Manageable();
		Class baseClass = null;
		try {
			baseClass = Class.forName("daltazo.constraints.generic.InteractionConstraint");
		} catch (Exception e) {
			SystemManager.displayError("Error", "Unable to find the InteractionConstraint class");
			System.exit(1);
		}
		Manager.load(jta, baseClass, "daltazo"+File.separator+"constraints", "constraints", manageable);
	}

	/**
	 * Looks up a loaded plugin by name in the shared registry.
	 */
	public static InteractionConstraint getConstraint(String fileNameWithoutClass) {
		return (InteractionConstraint) Manager.getPlugin(fileNameWithoutClass, manageable);
	}

	public static String[] getNames() {
		return Manager.getNames(manageable);
	}

	private void createParameterPanel() {
		parameterPanel = new JPanel(new BorderLayout());

		JPanel constraintPanel = new JPanel(new GridLayout(0, 1));
		String[] constraintNames = getNames();
		constraintButton = new JRadioButton[constraintNames.length];
		constraint = new InteractionConstraint[constraintNames.length];
		
		ButtonGroup constraintGroup = new ButtonGroup();

		for (int i = 0; i < constraintNames.length; i++) {
			InteractionConstraint ic = getConstraint(constraintNames[i]);
			constraint[i] = ic;
			// The icon array holds the unselected image at index 0 and the selected image at index
			// 1.
			Icon icon[] = ic.getIcon();
			constraintButton[i] = new JRadioButton(
				ic.getName(),
				icon[0],
				false
			);
			constraintButton[i].setSelectedIcon(icon[1]);
			// Selecting the first button matches activeConstraint, whose default is 0.
			if(i == 0)constraintButton[0].setSelected(true);
			constraintButton[i].addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						// The clicked button is found by identity; its index is shared with the
						// constraint array.
						for (int i = 0; i < constraintButton.length; i++) {
							if (ae.getSource() == constraintButton[i]) {
								activeConstraint = i;
								break;
							}
						}
					}
				}
			);
			constraintGroup.add(constraintButton[i]);
			constraintPanel.add(constraintButton[i]);
		}
		parameterPanel.add(constraintPanel, BorderLayout.NORTH);
		parameterPanel.add(new JPanel(), BorderLayout.CENTER);
	}
	
	/**
	 * Returns the constraint whose button was last clicked, or the first one if none was clicked.
	 */
	public InteractionConstraint getConstraint(){
		return constraint[activeConstraint];
	}

	public int getPriority() {
		return 4;
	}

	public String getName() {
		return "Constraints";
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
		return IconManager.getIcon("constraints");
	}

	public void deInitialize() {
		constraint = null;
		constraintButton = null;
		parameterPanel = null;
	}

	public boolean initialize(View3D view3D) {
		view3D.setConstraintsManager(this);
		return true;
	}

	/**
	 * Adds nothing to the scene.
	 */
	public BranchGroup[] getSceneBranch() {
		return null;
	}

	public Component getParameterPanel() {
		if (parameterPanel == null) {
			createParameterPanel();
		}
		return parameterPanel;
	}

	public boolean readyForUpdate() {
		return true;
	}

}
