/*
 * Replacement for the part of Java Advanced Imaging that this program calls: a byte table per
 * output band.
 */
package javax.media.jai;

public class LookupTableJAI {
    final byte[][] table;

    public LookupTableJAI(byte[][] table) {
        this.table = table;
    }
}
