package daltazo.tiffreader;

import daltazo.utils.RandomAccessFileWrapper;

/**
 * One TIFF directory entry with its values, read from a file or made to be written. The values
 * are a String for ASCII, an int[] for SHORT, a long[] for LONG, a float[] for RATIONAL and a
 * byte[] for the other one-byte types; types it does not know keep no values.
 */
public class GenericTag implements Comparable {
    /**
     * Bytes per value for TIFF field types 1 to 12; index 0 is unused.
     */
    private static final int[] TYPE_SIZE = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    int tag;
    int type;
    long count;
    Object data;
    /** The bytes the values take after the directory, padded to a word boundary. */
    long bytesOfDataOutsideEntry;

    private GenericTag(int tag, int type, long count, Object data) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.data = data;
        long size = size();
        // Up to four bytes of values sit in the entry itself. Larger values go outside it, e.g. 5
        // SHORTs take 10 bytes and 7 bytes become 8.
        bytesOfDataOutsideEntry = size > 4 ? ensureWordBoundary(size) : 0;
    }

    /** Reads the 12-byte entry at entryOffset and its values. */
    public GenericTag(RandomAccessFileWrapper file, long entryOffset) {
        file.setOffset(entryOffset);
        // The 12-byte entry holds a 2-byte tag and type, then a 4-byte count and a 4-byte value or
        // offset, which writeTag writes as char and int.
        tag = file.getInt();
        type = file.getInt();
        count = file.getLong();
        // More than four bytes: the last field is an offset to the values, so the read jumps
        // there. Otherwise the values are read in place.
        if (size() > 4)
            file.setOffset(file.getLong());
        int n = (int) count;
        switch (type) {
            case IFD_Entry.TYPE_ASCII:
            case IFD_Entry.TYPE_BYTE:
            case IFD_Entry.TYPE_SIGNED_BYTE:
            case IFD_Entry.TYPE_UNDEFINED:
                byte[] bytes = new byte[n];
                file.getBytes(bytes);
                // The ASCII count includes the terminating NUL, which is dropped; a count of 0
                // gives an empty string.
                data = type == IFD_Entry.TYPE_ASCII ? new String(bytes, 0, Math.max(0, n - 1)) : bytes;
                break;
            case IFD_Entry.TYPE_SHORT:
                int[] shorts = new int[n];
                for (int i = 0; i < n; i++)
                    shorts[i] = file.getInt();
                data = shorts;
                break;
            case IFD_Entry.TYPE_LONG:
                long[] longs = new long[n];
                for (int i = 0; i < n; i++)
                    longs[i] = file.getLong();
                data = longs;
                break;
            case IFD_Entry.TYPE_RATIONAL:
                float[] rationals = new float[n];
                for (int i = 0; i < n; i++)
                    rationals[i] = file.getRational();
                data = rationals;
                break;
            // Unknown types keep data null; writeTag then writes only padding for them.
            default:
                break;
        }
        long size = size();
        bytesOfDataOutsideEntry = size > 4 ? ensureWordBoundary(size) : 0;
    }

    private long size() {
        // Unknown types give size 0, so they are treated as fitting in the entry.
        return type > 0 && type < TYPE_SIZE.length ? TYPE_SIZE[type] * count : 0;
    }

    public static GenericTag createTextTag(String text, int tagId) {
        // The count includes the NUL that writeTag appends: "abc" gives 4, which fits in the
        // entry.
        return new GenericTag(tagId, IFD_Entry.TYPE_ASCII, text.length() + 1, text);
    }

    public static GenericTag createShortTag(int[] values, int tagId) {
        return new GenericTag(tagId, IFD_Entry.TYPE_SHORT, values.length, values);
    }

    public static GenericTag createLongTag(long[] values, int tagId) {
        return new GenericTag(tagId, IFD_Entry.TYPE_LONG, values.length, values);
    }

    public static GenericTag createRationalTag(float[] values, int tagId) {
        return new GenericTag(tagId, IFD_Entry.TYPE_RATIONAL, values.length, values);
    }

    /** TIFF data starts on even offsets. */
    public static long ensureWordBoundary(long offset) {
        // An odd offset is raised by one: 7 becomes 8, and 8 stays 8.
        return offset + (offset & 1);
    }

    /** The tag of that id, or null. */
    public static GenericTag getTag(GenericTag[] tags, int tagId) {
        // Returns the first match.
        for (GenericTag t : tags)
            if (t.tag == tagId)
                return t;
        return null;
    }

    /**
     * Writes the entry at entryOffset; values that do not fit in the entry go to dataOffset.
     * Returns the next free data offset.
     */
    public long writeTag(RandomAccessFileWrapper file, long entryOffset, long dataOffset) {
        file.setOffset(entryOffset);
        file.put((char) tag);
        file.put((char) type);
        file.put((int) count);
        long next = dataOffset;
        if (bytesOfDataOutsideEntry > 0) {
            // The entry's value field holds where the values go. dataOffset should be even and lie
            // past the directory.
            file.put((int) dataOffset);
            file.setOffset(dataOffset);
            // The next free offset is already padded to a word boundary.
            next = dataOffset + bytesOfDataOutsideEntry;
        }
        // The values start either in the entry's value field or at dataOffset.
        long start = file.getOffset();
        if (data instanceof String) {
            for (byte b : ((String) data).getBytes())
                file.put(b);
            file.put((byte) 0);
        } else if (data instanceof int[]) {
            for (int v : (int[]) data)
                file.put((char) v);
        } else if (data instanceof long[]) {
            for (long v : (long[]) data)
                file.put((int) v);
        } else if (data instanceof float[]) {
            for (float v : (float[]) data) {
                // Each rational is written as n/1000, so 0.3333 becomes 333/1000. Math.round
                // saturates, so values above about 2147483 are clamped.
                file.put((int) Math.round(v * 1000));
                file.put(1000);
            }
        } else if (data instanceof byte[]) {
            for (byte b : (byte[]) data)
                file.put(b);
        }
        // Values in the entry are padded to its four bytes, values after it to a word boundary.
        long end = bytesOfDataOutsideEntry > 0 ? start + bytesOfDataOutsideEntry : start + 4;
        while (file.getOffset() < end)
            file.put((byte) 0);
        return next;
    }

    public void printInfo() {
        // Byte values are not printed.
        String values = data instanceof int[] ? java.util.Arrays.toString((int[]) data)
                : data instanceof long[] ? java.util.Arrays.toString((long[]) data)
                : data instanceof float[] ? java.util.Arrays.toString((float[]) data)
                : data instanceof String ? (String) data : "";
        System.out.println("Tag " + tag + " (" + IFD_Entry.getType(type) + ", " + count + "): " + values);
    }

    /** Orders tags by id, as a TIFF directory must be. */
    public int compareTo(Object other) {
        return tag - ((GenericTag) other).tag;
    }
}
