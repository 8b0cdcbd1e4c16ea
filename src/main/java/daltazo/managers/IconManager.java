package daltazo.managers;

import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JTextArea;

//////////////////////////////////////////////////////////////////////////////
//
//  CLASS     : IconManager
//
//  DOES      : an all static class that gives access to several
//              classic icons used troughtout the interface
//
//////////////////////////////////////////////////////////////////////////////

public class IconManager extends Manager {
	/**
	 * Null until load runs. getIcon loads on first use, but add and remove do not.
	 */
	private static Hashtable icons = null;


//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : load()
//
//  DOES      : loads the icons in the image files
//
//  RETURNS   : NOTHING
//
/////////////////////////////////////////////////////////////////////////////
	public static void load(JTextArea jtaDebug){
      // initialize hashtable
      icons=new Hashtable(17);
      
      // read files in directory
      String[] fileList;
      // Count of icons stored, printed in parentheses after the progress marks.
      int loaded=0;
      try {
         // Resolved against the working directory. If the directory is missing, list returns null
         // and the outer catch ends loading quietly with an empty table.
         fileList=new File("icons").list();

         // filter icon files
         append(jtaDebug, "\nLoading icons: ");
         for(int i=0;i<fileList.length;i++){
            // endsWith is case sensitive, so a file named with an upper-case extension is not
            // loaded.
            if(fileList[i].endsWith(".png") || fileList[i].endsWith(".gif")){
               try{
                  // The key is the base name lowercased: "Save.png" is stored as "save". A .png
                  // and a .gif with the same base name share a key, and the later one listed wins.
                  String name=fileList[i].substring(0,fileList[i].lastIndexOf("."));
                  append(jtaDebug, "+");
                  ImageIcon image=new ImageIcon("icons"+File.separator+fileList[i]);
                  icons.put(name.toLowerCase(),image);
                  loaded++;
               }catch(Exception e){
                  append(jtaDebug, "!");
               }
            }
         }
         append(jtaDebug, "("+Integer.toString(loaded)+")");
      } catch (Exception e) {
         // failed to load icons
       }
	}


//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : getIcon()
//
//  DOES      : an accessor to the icons
//
//  RETURNS   : the icon object or null if not found
//
/////////////////////////////////////////////////////////////////////////////
	public static ImageIcon getIcon(String name) {
		// Lazy load with a throwaway text area, so its progress marks are never shown.
		if (icons == null) 
			load(new JTextArea());
		
		// Keys are lowercase, so a name with capitals finds nothing and null is returned.
		return (ImageIcon)icons.get(name);
	}


//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : add()
//
//  DOES      : add a new icon to the static manager
//
//  RETURNS   : the previous icon associated to that name, or null if there
//              was no old icon or the icon could not be stored.
//
/////////////////////////////////////////////////////////////////////////////
	public static ImageIcon add(String name,ImageIcon icon) {
		ImageIcon oldIcon=null;

		try {
			// A null table, name or icon raises NullPointerException, which is turned into a null
			// return with nothing stored.
			oldIcon=(ImageIcon)icons.put(name,icon);
		} catch (NullPointerException e) {
			oldIcon=null;
		}

		return oldIcon;
	}


//////////////////////////////////////////////////////////////////////////////
//
//  METHOD    : remove()
//
//  DOES      : remove an icon from the static manager
//
//  RETURNS   : the old image associated to that key
//
/////////////////////////////////////////////////////////////////////////////
	public static ImageIcon remove(String imageName) {
		return (ImageIcon)icons.remove(imageName);
	}
}
