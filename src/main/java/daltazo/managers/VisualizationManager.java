package daltazo.managers;

import daltazo.visualizations.generic.Visualization3D;

import java.io.File;

import javax.swing.JTextArea;

/**
 * Loads the Visualization3D plug-ins from daltazo/visualizations and hands out fresh instances of
 * them.
 */
public class VisualizationManager {
    private static Manageable manageable;

    /** The process exits if the base class cannot be found. */
    public static void load(JTextArea jta) {
        // A new Manageable replaces the list from any earlier load.
        manageable = new Manageable();
        Class baseClass = null;
        try {
            // A failed lookup shows the error and exits with status 1, so baseClass is never null
            // past this point.
            baseClass = Class.forName("daltazo.visualizations.generic.Visualization3D");
        } catch (Exception e) {
            SystemManager.displayError("Error", "Unable to find the Visualization3D class");
            System.exit(1);
        }
        // The plug-in directory is built with the platform's file separator.
        Manager.load(jta, baseClass, "daltazo" + File.separator + "visualizations", "visualizations", manageable);
    }

    /** The names, sorted by priority. */
    public static String[] getNames() {
        return Manager.getNames(manageable);
    }

    /** A new instance on every call. */
    public static Visualization3D getVisualization(String name) {
        // The cast holds because only subclasses of the base class are loaded.
        return (Visualization3D) Manager.getPlugin(name, manageable);
    }
}
