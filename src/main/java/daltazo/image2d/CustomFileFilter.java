/*
 * Filters a Swing file chooser by file-name extension. Directories always pass so the user can
 * still navigate. Other files pass only when the text after their last dot equals one of the given
 * extensions, ignoring case.
 */
package daltazo.image2d;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class CustomFileFilter extends FileFilter {

    private String description;
    private boolean showAllExtensions;
    private String fullDescription;
    private String[] extension;

    public CustomFileFilter(String description, boolean showAllExtensions, String[] extension) {
        this.description = description;
        this.showAllExtensions = showAllExtensions;
        this.extension = extension;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        String name = f.getName();
        int i = name.lastIndexOf('.');

        // For "photo.JPG" the dot index is 5 and the tail "JPG" matches "jpg"; a name with no dot
        // gives -1 and is rejected.
        if (i >= 0 && i <= name.length() - 1) {
            String end = name.substring(i+1);

            for (int j=0; j<extension.length; j++) {
                if (end.equalsIgnoreCase(extension[j])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public String getDescription() {
        // Built once and cached. With description "Bitmap Image" and extensions {"bmp","dib"} the
        // result is "Bitmap Image (*.bmp, *.dib)": the loop writes every extension but the last
        // with a trailing comma, and the last one closes the parenthesis.
        if (fullDescription == null) {
            fullDescription = (description == null) ? "" : new String(description);

            if (showAllExtensions == true) {
                fullDescription += " (";
                for (int i=0; i<extension.length-1; i++) {
                    fullDescription += ("*." + extension[i] + ", ");
                }
                fullDescription += ("*." + extension[extension.length-1] + ")");
            }
        }
        return fullDescription;
    }

    public String getExtension() {
        if (extension != null && extension[0] != null) {
            return new String (extension[0]);
        }
        return new String("");
    }
}
