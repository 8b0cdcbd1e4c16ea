package daltazo.managers;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTextArea;

//////////////////////////////////////////////////////////////////////////////
//
//  CLASS     : Manager
//
//  DOES      : a super class common to all plugin managers. Contains a
//              method for loading plugins which saves time and cut down
//              on replicated code
//
//////////////////////////////////////////////////////////////////////////////

public abstract class Manager {
	
/////////////////////////////////////////////////////////////////////////////////
//
// METHOD  : load()
//
// DOES    : read a directory and loads all the plugins of the given type that
//           it finds there into the manageable object, then sorts them.
//
// RETURNS : nothing
//
////////////////////////////////////////////////////////////////////////////////
	public static void load(JTextArea jtaDebug,Class pluginType,String packageName,String pluginTypeName,Manageable manageable) {
        
        if (pluginType == null)
            throw new RuntimeException("No plugin class specified. Unable to load plugins");
        
        if (packageName == null)
            throw new RuntimeException("No plugin directory specified. Unable to load plugins");
        
        if (pluginTypeName == null)
            throw new RuntimeException("No plugin type specified. Unable to load plugins");
        
        // The other required arguments fail fast, but a null text area is replaced so append can
        // still be called.
        if (jtaDebug == null)
            jtaDebug = new JTextArea();

        // The manageable's own Vectors are filled in place, so entries already present are kept
        // and new ones appended before sorting.
        Vector names = manageable.getNames();
        Vector plugins = manageable.getPlugins();

    	String[]   fileList;
    	Plugin  	plugin;
        int    	    loaded = 0;

        // A missing directory makes list return null. The outer catch then stops loading quietly,
        // and sort still runs.
        try {
        	// read files in directory
    		fileList = new File(packageName).list();
    		// Sorted, so that plug-ins of equal priority keep one order on every file system.
    		java.util.Arrays.sort(fileList);

    		// filter plugin files
            append(jtaDebug,"\nLoading "+pluginTypeName+": ");
    		for (int i=0;i<fileList.length;i++) {
    			// Skips inner and anonymous class files, whose names contain '$'.
    			if (fileList[i].endsWith(".class") && fileList[i].indexOf("$") == -1) {
    				try {
    					plugin = null;
    					// The class name comes from the directory path: "daltazo/modules"
    					// with "Foo.class" gives "daltazo.modules.Foo", after dropping the
    					// 6-character ".class". A class that cannot be loaded or instantiated, or
    					// is not a Plugin, ends in the catch and prints "!".
    					plugin = (Plugin)Class.forName(packageName.replace(File.separatorChar,'.')+"."+fileList[i].substring(0,fileList[i].length()-6)).newInstance();
    					
    					// check whether plugin is an instance of the expected plugin type
    					if (pluginType.isInstance(plugin)) {
       						plugins.add(plugin);
    						names.add(plugin.getName());
                            append(jtaDebug,"+");
    						loaded+=1;
    					}
                    } catch (Exception e) {
                        append(jtaDebug,"!");
                     }
    			}
    		}
            append(jtaDebug,"("+Integer.toString(loaded)+")");
        } catch (Exception e) {}
    
        // sort plugins
        sort(manageable);
	}

	
/////////////////////////////////////////////////////////////////////////////////
//
// METHOD  : append()
//
// DOES    : add a text to a text area and move the caret to the end, and force
//           it to be repainted. This method is useful if a lot of append occur.  
//
// RETURNS : nothing
//
//////////////////////////////////////////////////////////////////////////////////
	public static void append(JTextArea jtaDebug,String string) {
		jtaDebug.append(string);
		// Keeps the caret at the end so the area scrolls to the newest text.
		jtaDebug.setCaretPosition(jtaDebug.getText().length()); 
		jtaDebug.paintImmediately(jtaDebug.getBounds());
	}

	
/////////////////////////////////////////////////////////////////////////////////
//
// METHOD  : sort()
//
// DOES    : sorts the list direcly. Sorting the list makes the new orderd
//           consistent troughout the interface, amoung menus and popup lists
//
// RETURNS : nothing
//
//////////////////////////////////////////////////////////////////////////////////
    public static void sort(Manageable manageable) {
        Vector names = manageable.getNames();
        Vector plugins = manageable.getPlugins();

        // Nothing to sort, and elementAt(0) below needs at least one entry.
        if (names == null || names.isEmpty()) return;
    
        int size = names.size();
        Vector sortedNames   = new Vector(size);
        Vector sortedPlugins = new Vector(size);

        // Selection sort by ascending priority, draining the original Vectors. The strict < keeps
        // the earliest entry on ties, so priorities A3, B1, C1 give B, C, A. Vectors fetched
        // before sorting are left empty; fetch them again afterwards.
        while (!names.isEmpty()) {
            Plugin minPlugin = (Plugin)plugins.elementAt(0);
            String minName = (String)names.elementAt(0);
    
            for (int i = 0;i < names.size(); i++) {
                Plugin plugin = (Plugin)plugins.elementAt(i);
                if( plugin.getPriority() < minPlugin.getPriority() ) {
                    minPlugin = plugin;
                    minName = (String)names.elementAt(i);
                }
            }
            names.remove(minName);
            plugins.remove(minPlugin);
            sortedNames.add(minName);
            sortedPlugins.add(minPlugin);
        }
    
        // replace
        manageable.setNames(sortedNames);
        manageable.setPlugins(sortedPlugins);
	}

    
/////////////////////////////////////////////////////////////////////////////////
//
// METHOD  : getPlugin()
//
// DOES    : get a plugin object by plugin name.
//
// RETURNS : null if no plugin could be found.
//
//////////////////////////////////////////////////////////////////////////////////
    public static Plugin getPlugin(String pluginName,Manageable manageable) {
        Plugin pluginReference = null;
        Enumeration pluginsEnum = manageable.getPlugins().elements();
        
        while( pluginsEnum.hasMoreElements() ) {
            Plugin plugin = (Plugin)pluginsEnum.nextElement();
            // Every entry is checked, so with duplicate names the last match wins.
            if( plugin.getName().equals(pluginName) ) {
                try {
                    // Returns a fresh instance of the matching class, never the registered one, so
                    // each caller gets its own state.
                    pluginReference = (Plugin)plugin.getClass().newInstance();
               } catch (Exception e) {
                   SystemManager.displayError("Error", "Unable to instantiate a plugin object of type "+plugin.getClass().getName());
                   pluginReference = null;
               }
            }
        }
        
        // Null when no name matches or instantiation failed.
        return pluginReference;
    }

    
/////////////////////////////////////////////////////////////////////////////////
//
// METHOD  : getNames()
//
// DOES    : get plugin names.
//
// RETURNS : null if no plugin could be found.
//
//////////////////////////////////////////////////////////////////////////////////
    public static String[] getNames(Manageable manageable) {
        Vector names = manageable.getNames();
        String[] pluginNames = null;

        // Returns null rather than an empty array when nothing is loaded.
        if( names != null && !names.isEmpty() ) {
            pluginNames = new String[names.size()];
            for( int m = 0; m < names.size(); m++ ) {
                pluginNames[m] = (String)names.elementAt(m);
            }
        }
        return pluginNames;
    }
}
