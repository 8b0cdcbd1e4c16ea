/*
 * Converts between Java primitives and their byte layouts, with a flag on each method choosing
 * little- or big-endian order. Decoders read a fixed count of bytes from the start of the array:
 * four become an unsigned value in a long, two become an unsigned value in an int, and one becomes
 * a char. Encoders write 8, 4 or 2 bytes for long, int and char. All methods are static and share
 * no state.
 */
package daltazo.utils;

public abstract class ByteConverter
{
	/**
	 * Converts array of 4 bytes to long (unsigned int)
	 */
	public static long byteArrayToLong(byte[] b, boolean littleEndian)
	{
		long value=0;
        
        if (littleEndian)
        {
        	// Byte i has weight 256^i here, so b[0] is least significant; the loop direction
        	// doesn't matter because the terms are added.
        	for (int i = 3; i >= 0; i--)
            {
                int shift = i * 8;
                // The mask stops sign extension, and the long cast before shifting keeps the top
                // byte positive, so FF FF FF FF gives 4294967295, not -1.
                value += (long) (b[i] & 0x000000FF) << shift;
            }
        }
        else //big endian
        {
        	for (int i = 0; i < 4; i++)
            {
                // Big endian gives b[0] the top shift of 24.
                int shift = (3 - i) * 8;
                value += (long) (b[i] & 0x000000FF) << shift;
            }
        }
        return value;
	}
	
	/**
	 * Converts signed long to byte array
	 */
	public static byte[] toByteArray(long value, boolean littleEndian)
	{
		byte[] b=new byte[8];
		
		if (littleEndian)
		{
		    // Masking each shifted value keeps eight bits, so -1 encodes as eight 0xFF bytes.
		    b[0] = (byte) (value & 0xFF);
		    b[1] = (byte) ((value >> 8) & 0xFF);
		    b[2] = (byte) ((value >> 16) & 0xFF);
		    b[3] = (byte) ((value >> 24) & 0xFF);
		    b[4] = (byte) ((value >> 32) & 0xFF);
		    b[5] = (byte) ((value >> 40) & 0xFF);
		    b[6] = (byte) ((value >> 48) & 0xFF);
		    b[7] = (byte) ((value >> 56) & 0xFF);
		}
		else //big endian
		{
			b[7] = (byte) (value & 0xFF);
		    b[6] = (byte) ((value >> 8) & 0xFF);
		    b[5] = (byte) ((value >> 16) & 0xFF);
		    b[4] = (byte) ((value >> 24) & 0xFF);
		    b[3] = (byte) ((value >> 32) & 0xFF);
		    b[2] = (byte) ((value >> 40) & 0xFF);
		    b[1] = (byte) ((value >> 48) & 0xFF);
		    b[0] = (byte) ((value >> 56) & 0xFF);
		}

		return b;
	}
	
	/**
	 * Converts the first byte of the array to unsigned char
	 */
	public static char byteArrayToChar(byte[] b, boolean littleEndian)
	{
		// Only b[0] is read, zero-extended, so the endian flag has no effect and 0x80 becomes char
		// 128.
		return (char) (0x00 << 8 | (b[0] & 0xff));
	}
	
	/**
	 * Converts signed int to byte array
	 */
	public static byte[] toByteArray(int value, boolean littleEndian)
	{
		byte[] b=new byte[4];
		
		if (littleEndian)
		{
		    b[0] = (byte) (value & 0xFF);
		    b[1] = (byte) ((value >> 8) & 0xFF);
		    b[2] = (byte) ((value >> 16) & 0xFF);
		    b[3] = (byte) ((value >> 24) & 0xFF);
		}
		else //big endian
		{
			b[3] = (byte) (value & 0xFF);
		    b[2] = (byte) ((value >> 8) & 0xFF);
		    b[1] = (byte) ((value >> 16) & 0xFF);
		    b[0] = (byte) ((value >> 24) & 0xFF);
		}

		return b;
	}
	
	/**
	 * Converts unsigned char to byte array
	 */
	public static byte[] toByteArray(char value, boolean littleEndian)
	{
		byte[] b=new byte[2];
		if (littleEndian)
		{
			b[0] = (byte) (value & 0xFF);
		    b[1] = (byte) ((value >> 8) & 0xFF);
		}
		else //big endian
		{
		    b[1] = (byte) (value & 0xFF);
		    b[0] = (byte) ((value >> 8) & 0xFF);
		}

		return b;
	}
	
	/**
	 * Converts array of 2 bytes to unsigned short
	 */
	public static int byteArrayToInt(byte[] b, boolean littleEndian)
	{
		int value=0;
        
        if (littleEndian)
        {
        	for (int i = 1; i >= 0; i--)
            {
                int shift = i * 8;
                // Little-endian {0x34, 0x12} gives 0x1234 = 4660; results stay within 0 to 65535.
                value += (b[i] & 0x000000FF) << shift;
            }
        }
        else //big endian
        {
        	for (int i = 0; i < 2; i++)
            {
                int shift = (1 - i) * 8;
                value += (b[i] & 0x000000FF) << shift;
            }
        }
        return value;
	}
}
