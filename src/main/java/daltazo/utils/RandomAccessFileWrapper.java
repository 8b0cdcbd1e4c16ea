package daltazo.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads and writes values in a RandomAccessFile,
 * in the manner of ByteBuffer
 */
public class RandomAccessFileWrapper
{
	private RandomAccessFile raf;
	private boolean isLittleEndian;
	
	/**
	 * Constructor, working on open RandomAccessFile in provided endian
	 * @param raf open RandomAccessFile object, ready to read and write
	 * @param isLittleEndian true - data is little endian; false - data is big endian
	 */
	public RandomAccessFileWrapper(RandomAccessFile raf, boolean isLittleEndian)
	{
		this.raf=raf;
		this.isLittleEndian = isLittleEndian;
	}
	
	/**
	 * Write Float to file
	 */
	public void put(float value)
	{
		// Writes the 4 IEEE bits in the current byte order, matching getFloat.
		int intValue=Float.floatToIntBits(value);
		put(intValue);
	}
	
	/**
	 * Write Double to file
	 */
	public void put(double value)
	{
		long longValue=Double.doubleToLongBits(value);
		put(longValue);
	}
	
	/**
	 * Write Long to file
	 */
	public void put(long value)
	{
		byte[] b=ByteConverter.toByteArray(value, isLittleEndian);
		
		try
		{
			raf.write(b);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error writing file");
		}
	}
	
	/**
	 * Write Byte to file
	 */
	public void put(byte value)
	{
		try
		{
			raf.writeByte(value);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error writing file");
		}
	}
	
	/**
	 * Write Int to file
	 */
	public void put(int value)
	{
		byte[] b=ByteConverter.toByteArray(value, isLittleEndian);
		
		try
		{
			raf.write(b);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error writing file");
		}
	}
	
	/**
	 * Write char to file
	 */
	public void put(char value)
	{
		byte[] b=ByteConverter.toByteArray(value, isLittleEndian);
		
		try
		{
			raf.write(b);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error writing file");
		}
	}
	
	/**
	 * Read Long (Unsigned Int) from file
	 */
	public long getLong()
	{
		byte[] data=new byte[4];
		
		try
		{
			raf.readFully(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error reading file");
		}
		
		// Reads 4 bytes as unsigned, 0 to 4294967295. If fewer bytes remain, readFully fails and
		// surfaces as a RuntimeException.
		return ByteConverter.byteArrayToLong(data, isLittleEndian);
	}
	
	/**
	 * Read Float from file
	 */
	public float getFloat()
	{
		// Narrowing keeps the low 32 bits, which are the raw float bits, so the unsigned range of
		// getLong does not matter here.
		return Float.intBitsToFloat((int)getLong());
	}
	
	/**
	 * Read Double from file
	 */
	public double getDouble()
	{
		byte[] data=new byte[8];
		
		try
		{
			raf.readFully(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error reading file");
		}
		
		long longValue;
		
		if (isLittleEndian)
		{
			longValue = (((((((long) (data[7] & 0xff) << 8 | data[6] & 0xff) << 8 | data[5] & 0xff) << 8 | data[4] & 0xff) << 8 |
						data[3] & 0xff) << 8 | data[2] & 0xff) << 8 | data[1] & 0xff) << 8 | data[0] & 0xff;
		}
		else
		{
			longValue = (((((((long) (data[0] & 0xff) << 8 | data[1] & 0xff) << 8 | data[2] & 0xff) << 8 | data[3] & 0xff) << 8 |
						data[4] & 0xff) << 8 | data[5] & 0xff) << 8 | data[6] & 0xff) << 8 | data[7] & 0xff;
		}

		return Double.longBitsToDouble(longValue);
	}
	
	/**
	 * Read single byte as Char from file
	 */
	public char getChar()
	{
		byte[] data=new byte[1];
		
		try
		{
			raf.readFully(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error reading file");
		}
		
		// Reads one byte, 0 to 255, and the endian setting has no effect.
		return ByteConverter.byteArrayToChar(data, isLittleEndian);
	}
	
	/**
	 * Read Float variable as Rational (_Rational(Long/Long)_)
	 */
	public float getRational()
	{
		// Java evaluates the left operand first, so the numerator's 4 bytes are read before the
		// denominator's. A zero denominator yields Infinity or NaN.
		return ((float)getLong() / (float)getLong());
	}
	
	/**
	 * Read unsigned Int16 (2 bytes) from file
	 */
	public int getInt()
	{
		byte[] data=new byte[2];
		
		try
		{
			raf.readFully(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error reading file");
		}
		
		// Despite the name, this reads 2 bytes and returns 0 to 65535.
		return ByteConverter.byteArrayToInt(data, isLittleEndian);
	}
	
	/**
	 * Sets position pointer
	 */
	public void setOffset(long offset)
	{
		try
		{
			raf.seek(offset);
		}
		catch (Exception e)
		{
			// A failed seek uses the reading message even when the wrapper is being used for
			// writing.
			throw new RuntimeException("Error reading file");
		}
	}
	
	/**
	 * Gets position pointer
	 */
	public long getOffset()
	{
		long offset;
		
		try
		{
			offset=raf.getFilePointer();
		}
		catch (Exception e)
		{
			// A pointer that cannot be read is reported as 0, the same as the file start.
			offset=0;
		}
		
		return offset;
	}
	
	/**
	 * Fills provided array with bytes from file,
	 * starting with current position
	 */
	public void getBytes(byte[] b)
	{
		try
		{
			raf.readFully(b);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error reading file");
		}
	}
	
	
	public long getLength()
	{
		try
		{
			return raf.length();
		}
		catch (IOException e)
		{
			return 0;
		}
	}
	
	/**
	 * Applies to all following reads and writes, so one file can mix byte orders by switching
	 * between fields.
	 */
	public void setEndian(boolean isLittleEndian)
	{
		this.isLittleEndian = isLittleEndian;
	}
}
