package daltazo.managers;

import daltazo.modules.generic.Module;
import daltazo.view3d.View3D;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

//////////////////////////////////////////////////////////////////////////////
//
//  CLASS     : ModuleManager
//
//  DOES      : contains modules used in the 3D viewer tabs. Modules
//              represents semi-independant components needed for
//              the 3D viewer to display a specific information
//
//////////////////////////////////////////////////////////////////////////////

public class ModuleManager extends Manager {
    /**
     * Static and shared by every ModuleManager. load must run before any constructor, getModule or
     * name lookup, or this is still null.
     */
    private static Manageable availableModules;
    /**
     * removeModule treats the selected tab index as an index into this list, so modules and tabs
     * must stay in the same order.
     */
    private Vector modules;
    private View3D view3D;
    private JPanel parameterPanel;
    private JMenuItem[] addMenuItem;
    private JPopupMenu addMenu;

    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : ModuleManager
//
//  DOES      : the contructor
//
//  RETURNS   : nothing
//
//////////////////////////////////////////////////////////////////////////////
    public ModuleManager(View3D view3D) {
        super();
        this.view3D = view3D;
        this.modules = new Vector();
       
        // instantiate default modules
        String[] defaultModuleNames = getDefaultModules();
        // Each default module is a fresh instance, and one whose initialize returns false is
        // dropped. Here modules are only listed; view3D.addModule is not called as it is in add.
        for( int m = 0; m < defaultModuleNames.length; m++ ) {
            Module module = getModule(defaultModuleNames[m]);
            if( module.initialize(view3D) ) {
                modules.add(module);
            }
        }
    }

    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : load()
//
//  DOES      : loads module plugins
//
//  RETURNS   : NOTHING
//
//////////////////////////////////////////////////////////////////////////////
    public static void load(JTextArea jtaDebug) {
        availableModules = new Manageable();
        
        Class moduleType = null;
        try{
            // Without the module base class no module can be recognised, so the program exits.
            moduleType = Class.forName("daltazo.modules.generic.Module");
        }catch(Exception e){
            SystemManager.displayError("Error","Unable to find the Module class");
            System.exit(1);
        }

        // A relative path using the platform separator, resolved against the working directory.
        // Manager.load turns it back into the prefix "daltazo.modules". Only classes directly
        // in that directory are found.
        String packageName = "daltazo"+File.separator+"modules";
        load(jtaDebug,moduleType,packageName,"modules",availableModules);
	}

    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : getModule
//
//  DOES      : get a module instance by its name
//
//  RETURNS   : a module.
//
//////////////////////////////////////////////////////////////////////////////
    public static Module getModule(String moduleName) {
        // A new instance on every call, or null if no module has that name.
        return (Module)getPlugin(moduleName,availableModules);
    }

    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : getNames
//
//  DOES      : gets modules names in an array
//
//  RETURNS   : an array of names
//
//////////////////////////////////////////////////////////////////////////////
    public static String[] getNames() {
        // Null, not an empty array, when no modules were loaded.
        return getNames(availableModules);
    }

    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : getDefaultModules
//
//  DOES      : gets the names of the default modules in an array
//
//  RETURNS   : an array of names
//
//////////////////////////////////////////////////////////////////////////////
    public static String[] getDefaultModules() {
        String[] defaultModuleNames = null;
        Vector temp = new Vector();
        for( int n = 0; n < availableModules.getNames().size(); n++ ) {
            // Queries the loaded template instances, reading names and plugins at the same index.
            // The result keeps the priority order from sorting and is empty, not null, when none
            // qualify.
            if( ((Module)availableModules.getPlugins().elementAt(n)).existsAsDefault() ) {
                temp.add(availableModules.getNames().elementAt(n));
            }
        }
        defaultModuleNames = new String[temp.size()];
        for( int n = 0; n < temp.size(); n++ ) {
            defaultModuleNames[n] = (String)temp.elementAt(n);
        }
        return defaultModuleNames;
    }
    
    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : getAddableModules
//
//  DOES      : gets modules names in an array that are addable
//
//  RETURNS   : an array of names
//
//////////////////////////////////////////////////////////////////////////////
    public static String[] getAddableModules() {
        String[] addableModuleNames = null;
        Vector temp = new Vector();
        for( int n = 0; n < availableModules.getNames().size(); n++ ) {
            // Same scan as getDefaultModules, filtered by userAdd instead.
            if( ((Module)availableModules.getPlugins().elementAt(n)).userAdd() ) {
                temp.add(availableModules.getNames().elementAt(n));
            }
        }
        addableModuleNames = new String[temp.size()];
        for( int n = 0; n < temp.size(); n++ ) {
            addableModuleNames[n] = (String)temp.elementAt(n);
        }
        return addableModuleNames;
    }
    
    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : add
//
//  DOES      : adds a module
//
//  RETURNS   : nothing.
//
//////////////////////////////////////////////////////////////////////////////
    public void add(Module module) {
        // A module whose initialize fails is neither listed nor shown in the viewer.
        if( module.initialize(this.view3D) ) {
            modules.add(module);
            this.view3D.addModule(module);
        }
    }

    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : remove
//
//  DOES      : simply removes a module from the module list. The panel in
//              the viewer must be removed at the same time that this
//              method is called
//
//  RETURNS   : nothing.
//
//////////////////////////////////////////////////////////////////////////////
    public void remove(Module module) {
        // Does not call deInitialize. Vector.remove drops the first element equal to module.
        modules.remove(module);
    }

    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : removeModule
//
//  DOES      : removes the current module
//
//  RETURNS   : nothing.
//
//////////////////////////////////////////////////////////////////////////////
    public void removeModule() {
        // getSelectedIndex returns -1 when no tab is selected, which the range check rejects.
        int moduleIndex = view3D.getTabs().getSelectedIndex();
        if( moduleIndex < 0 || moduleIndex >= modules.size() ) {
            return;
        }
        Module module = (Module)modules.get(moduleIndex);
        if( module == null ) return;
        // A module whose userRemove is false stays in place and an error is shown.
        if( !module.userRemove() ) {
            SystemManager.displayError("Error", "Selected module cannot be removed");
            return;
        }
        
        // Deinitialized first. The list entry and the tab are then removed at the same index so
        // the two stay aligned.
        module.deInitialize();
        modules.remove(moduleIndex);
        
        view3D.getTabs().remove(moduleIndex);
    }
    
    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : getModules
//
//  DOES      : returns modules as an array.
//
//  RETURNS   : array of modules.
//
//////////////////////////////////////////////////////////////////////////////
    public Module[] getModules() {
        // A copy: a later add or remove does not change an array already returned.
        Module[] moduleList = new Module[modules.size()];
        for( int n = 0; n < modules.size(); n++ ) {
            moduleList[n] = (Module)modules.elementAt(n);
        }
        return moduleList;
    }
    
    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : exists
//
//  DOES      : returns true if a this module exists
//
//  RETURNS   : true if it exists.
//
//////////////////////////////////////////////////////////////////////////////
    public boolean exists(Module module) {
        boolean exists = false;
        for( int n = 0; n < modules.size(); n++ ) {
            // Identity comparison, so another instance of the same module type does not count.
            if( module == (Module)modules.elementAt(n) ) {
                exists = true;
            }
        }
        return exists;
    }

    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : getParameterPanel()
//
//  DOES      : gets the panel.
//
//  RETURNS   : the panel
//
//////////////////////////////////////////////////////////////////////////////
    public Component getParameterPanel() {
        // Built once on first request. The add menu lists only the addable modules known at that
        // moment.
        if( parameterPanel == null ) {
            createParameterPanel();
        }
        return parameterPanel;
    }
    
    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : createParameterPanel()
//
//  DOES      : creates the panel
//
//  RETURNS   : nothing
//
//////////////////////////////////////////////////////////////////////////////
    private void createParameterPanel() {
        // One row, with as many columns as components added.
        this.parameterPanel = new JPanel(new GridLayout(1,0));
        
        String[] names = getAddableModules();
        addMenuItem = new JMenuItem[names.length];
    
        for( int n = 0; n < names.length; n++ ) {
            // getModule creates a throwaway instance just to read its icon.
            addMenuItem[n] = new JMenuItem(names[n], getModule(names[n]).getIcon());
            addMenuItem[n].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The item's text is the lookup key, so the label must equal the plugin name
                    // exactly. Each click adds a new instance.
                    Module module = getModule(((JMenuItem)e.getSource()).getText());
                    add(module);
                }
            });
        }
        
        // build the menu    
        addMenu = new JPopupMenu("Add modules");
        for( int m = 0; m < addMenuItem.length; m++ ) {
            addMenu.add(addMenuItem[m]);
        }
        
        // Final so the anonymous listener can reach it.
        final JButton addButton = new JButton("Add module");
        addButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               addMenu.show(addButton, addButton.getX(), addButton.getY());
           }
        });
        
        final JButton removeButton = new JButton("Remove module");
        removeButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               removeModule();
           }
        });

        parameterPanel.add(addButton);
        parameterPanel.add(removeButton);
    }
    
    
//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : deinitialize
//
//  DOES      : destroy the object properly
//
//  RETURNS   : nothing
//
//////////////////////////////////////////////////////////////////////////////
    public void deInitialize() {
        // Every module is deinitialized before the list is dropped. Afterwards modules and view3D
        // are null, so no other instance method should be called.
        for( int n = 0; n < modules.size(); n++ ) {
            ((Module)modules.elementAt(n)).deInitialize();
        }
        
        addMenu            = null;
        addMenuItem        = null;
        modules            = null;
        parameterPanel = null;
        view3D             = null;        
    }

}
