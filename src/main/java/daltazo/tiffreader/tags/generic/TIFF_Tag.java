/*
 * Base tag with ID 0, an empty description and a no-op printInfo; subclasses hide the static
 * getters rather than override them.
 */
package daltazo.tiffreader.tags.generic;

public class TIFF_Tag {
    
    public static int getTagID() {
        return 0;
    }

    public static String getTagDescription() {
        return "";
    }
    
    public void printInfo() {
    }
}
