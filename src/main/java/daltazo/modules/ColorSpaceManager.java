/*
 * Keeps a shared registry of color spaces and lets each render view choose one of them through a
 * Swing selector. The static load method fills the shared Manageable with the plugin classes found
 * under daltazo/colorspaces and with spaces read from files in the "profiles" and "prColorSpace"
 * directories. It must run before any static lookup, because manageable stays null until then. For
 * each view, initialize builds its own instances of every three-component space. getParameterPanel
 * then lazily builds the selector, and changing the selection swaps the parameter panel and
 * refreshes the view.
 */
package daltazo.modules;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.colorspaces.generic.ICC_ProfileColorSpace3D;
import daltazo.colorspaces.generic.PolynomialColorSpace3D;
import daltazo.managers.IconManager;
import daltazo.managers.Manageable;
import daltazo.managers.Manager;
import daltazo.managers.SystemManager;
import daltazo.modules.generic.Module;
import daltazo.view3d.View3D;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;

/**
 * This class manages the color spaces.
 * It is the color space for an individual render
 */
public class ColorSpaceManager extends Module{
      
    /**
     * Static registry shared by every instance; its name list and plugin list are kept in step, so
     * the name at index i belongs to the plugin at index i.
     */
    private static Manageable manageable;
    private ColorSpace3D colorSpace3D;
    /**
     * Per-instance parallel lists: the combo box listener looks up a name's index in names and
     * uses that index in colorSpaces.
     */
    private java.util.Vector names,colorSpaces;
    private javax.swing.JPanel parameterPanel;
    private javax.swing.JSplitPane jsp;
    private javax.swing.JComboBox currentColorSpace;
    private View3D view3D;
    
    /**
     * Load the colorspaces
     * @param text The TextArea where the status of the loading is shown
     */
    public static void load(javax.swing.JTextArea text){
        manageable=new Manageable();
        Class cls=null;
        try{
		// If the base class cannot be found, an error is shown and the JVM exits, so loading never
		// goes on without it.
		cls=Class.forName("daltazo.colorspaces.generic.ColorSpace3D");
	}
	catch(Exception e){
		SystemManager.displayError("Error","Unable to find the ColorSpace3D class");
		System.exit(1);
	}
        Manager.load(text,cls,"daltazo"+File.separator+"colorspaces","color spaces",manageable);
        
        // Gives the later append calls a target when no status area was passed, so their output is
        // simply discarded.
        if (text==null){
            text=new javax.swing.JTextArea();
        }
        Manager.append(text, "\nLoading profiles: ");      
        
        // File.list returns null when the directory is missing or is not a directory, and the null
        // check then skips the loop.
        String[] profiles=new java.io.File("profiles").list();
        int counter=0;
        if (profiles!=null)
            for(int i=0;i<profiles.length;i++){
                try{
                    Object o=null;
                    // A file that fails to load prints "!" and is skipped, so two good files and
                    // one bad one print two "+", one "!" and "(2)".
                    o=new ICC_ProfileColorSpace3D("profiles"+File.separator+profiles[i]);
                    manageable.getNames().add(((daltazo.colorspaces.generic.ColorSpace3D)o).getName());
                    manageable.getPlugins().add(o);
                    Manager.append(text,"+");
                    counter++;
                }
                catch(Exception e){
                    Manager.append(text, "!");
                }                
            }
        Manager.append(text,"("+Integer.toString(counter)+")");

        Manager.append(text, "\nLoading regressions: ");
        String[] regressions=new java.io.File("prColorSpace").list();
        counter=0;
        if (regressions!=null)
            for(int i=0;i<regressions.length;i++){
                try{
                    Object o=null;                    
                    o=new PolynomialColorSpace3D("prColorSpace"+File.separator+regressions[i]);
                    manageable.getNames().add(((daltazo.colorspaces.generic.ColorSpace3D)o).getName());
                    manageable.getPlugins().add(o);
                    Manager.append(text,"+");
                    counter++;
                }
                catch(Exception e){
                    Manager.append(text, "!");
                }                
            }
        Manager.append(text,"("+Integer.toString(counter)+")");
    }
    
    /**
     * Given the name of a color space, creates a new instance.
     * @param name The name of the color space to be retrieved
     * @return A ColorSpace3D object which is a new instance of the requested color space
     */
    public static ColorSpace3D getColorSpace(String name){
        ColorSpace3D cs=null;
        // An unknown name gives -1 here, and the method returns null.
        int position=manageable.getNames().indexOf(name);
        if (position>=0){
        	ColorSpace3D c=(ColorSpace3D)manageable.getPlugins().elementAt(position);
        	// Profile-backed entries are rebuilt from their file, so each caller gets a separate
        	// object. If the entry is not an ICC profile, the failed cast is caught and the
        	// polynomial file is tried instead.
        	if (c.isProfile())
        	    try{
        	        cs=new ICC_ProfileColorSpace3D(((ICC_ProfileColorSpace3D)c).getFileName());
        	    }
        	    catch(Exception e){
        	        try{
        	            cs=new PolynomialColorSpace3D(((PolynomialColorSpace3D)c).getFileName());
        	        }catch(Exception ee){
        	            return null;
        	        }
        	    }
        	else
        	    return (ColorSpace3D)Manager.getPlugin(name,manageable);
        }
        return cs;
    }
    
    /**
     * Returns a list with the names of the three-component color spaces available
     * @return String[] with the names of the three-component color spaces available, or null if there are none
     */
    public static String[] getNames(){
        java.util.Vector current=new java.util.Vector();
        java.util.Vector names=manageable.getNames();
        java.util.Vector plugins=manageable.getPlugins();
        
        // Builds a full instance for each registered name just to read its component count.
        for(int i=0;i<names.size();i++)
            if (getColorSpace((String)names.elementAt(i)).getNumberOfComponents()==3)
                current.add(names.elementAt(i));
            
        // Returns null rather than an empty array when no three-component space exists.
        if (current.size()==0)
            return null;
        
        String[] currentNames=new String[current.size()];
        for(int i=0;i<current.size();i++)
            currentNames[i]=(String)current.elementAt(i);
        
        return currentNames;
    }
    
    /**
     * Unlike getNames, returns every registered name, whatever its number of components.
     */
    public static String[] getAllNames(){
        return Manager.getNames(manageable);
    }
    
    /**
     * Needs initialize to have run first, since it reads names, colorSpaces and colorSpace3D.
     */
    private void createParameterPanel(){
        parameterPanel=new javax.swing.JPanel(new java.awt.BorderLayout());
        currentColorSpace=new javax.swing.JComboBox(names);
        currentColorSpace.addItemListener(new java.awt.event.ItemListener(){
            public void itemStateChanged(java.awt.event.ItemEvent e){
                // The listener fires on both deselection and selection, so the panel is swapped
                // each time but the view is updated only once, on SELECTED.
                colorSpace3D=(ColorSpace3D)colorSpaces.elementAt(names.indexOf(currentColorSpace.getSelectedItem()));
                jsp.setBottomComponent(colorSpace3D.getParameterPanel());
                if (e.getStateChange()==java.awt.event.ItemEvent.SELECTED)
                    view3D.update();
            }
        });
        javax.swing.JPanel panel=new javax.swing.JPanel(new java.awt.BorderLayout());
        javax.swing.JPanel p2=new javax.swing.JPanel(new FlowLayout());
        
        javax.swing.JLabel label=new javax.swing.JLabel("Color space");
        label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        label.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        label.setPreferredSize(new java.awt.Dimension(150,25));
        panel.add(label,BorderLayout.NORTH);
        panel.add(currentColorSpace,BorderLayout.SOUTH);
        p2.add(panel);
        // The selector goes on top and the current space's parameters below; disabling the pane
        // keeps the divider fixed.
        jsp=new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT,p2,colorSpace3D.getParameterPanel());
        jsp.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        jsp.setEnabled(false);
        parameterPanel.add(jsp,BorderLayout.CENTER);
    }
    
    public ColorSpace3D getColorSpace3D(){
        return colorSpace3D;
    }

    public java.awt.Component getParameterPanel(){
        // Builds the panel on first use; after deInitialize it is null again, so the next call
        // rebuilds it.
        if (parameterPanel==null)
            createParameterPanel();
        return parameterPanel;
    }
    
    /**
     * Forwards the movement to every instance this view holds, not only the selected one.
     */
    public void signalMovement(){
        for(int i=0;i<colorSpaces.size();i++)
            ((ColorSpace3D)colorSpaces.elementAt(i)).signalMovement();
    }
    
    public int getPriority(){
    	return 2;   
    }
    
    public String getName(){
    	return "Color space";
    }
    
    public boolean existsAsDefault(){
    	return true;
    }
    
    public boolean userAdd(){
    	return false;
    }
    
    public boolean userRemove(){
    	return false;    
    }
    
    public javax.swing.Icon getIcon(){
    	return IconManager.getIcon("color");    
    }
    
    public boolean readyForUpdate(){
    	return true;
    }
    
    /**
     * Drops references so that a later initialize and getParameterPanel start from scratch; view3D
     * is left as it is.
     */
    public void deInitialize(){
        colorSpace3D=null;
        colorSpaces=null;
        currentColorSpace=null;
        jsp=null;
        names=null;
        parameterPanel=null;
    }
    
    /**
     * Each name gets its own instance from getColorSpace, so this view's parameters are
     * independent of other views. The first space becomes the default, which matches the combo
     * box's initial selection.
     */
    public boolean initialize(View3D view){
    	names=new java.util.Vector();
    	colorSpaces=new java.util.Vector();
        String[] s=getNames();
        for(int i=0;i<s.length;i++){
            names.add(s[i]);
            colorSpaces.add(getColorSpace(s[i]));
        }
        colorSpace3D=(ColorSpace3D)colorSpaces.elementAt(0);
        view3D=view;
        view.setColorSpaceManager(this);
    	return true;
    }
    
    /**
     * Returns two slots: the first is null and the second holds the axis of the selected space.
     */
    public javax.media.j3d.BranchGroup[] getSceneBranch(){
    	return new javax.media.j3d.BranchGroup[]{null,colorSpace3D.getAxis()};
    }

}
