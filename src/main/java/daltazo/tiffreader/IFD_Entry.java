/*
 * Holds one raw directory record read from the wrapper and decodes its data on demand. The
 * constructor captures the tag, type code, count and value field, keeping that field both as one
 * long and as two ints so that short values stored inline can be used without a seek. getLongData
 * and getShortData choose, by count, between these inline values and a read at the stored offset.
 */
package daltazo.tiffreader;

import daltazo.utils.RandomAccessFileWrapper;

import java.awt.color.ICC_Profile;

public class IFD_Entry
{
   
   /**
    * TIFF field type codes as stored in an entry's type word; getType(int) maps each one to a
    * label.
    */
   public static final int TYPE_BYTE=1,
                           TYPE_ASCII=2,
                           TYPE_SHORT=3,
                           TYPE_LONG=4,
                           TYPE_RATIONAL=5,
                           TYPE_SIGNED_BYTE=6,
                           TYPE_UNDEFINED=7,
                           TYPE_SIGNED_SHORT=8,
                           TYPE_SIGNED_LONG=9,
                           TYPE_SIGNED_RATIONAL=10,
                           TYPE_FLOAT=11,
                           TYPE_DOUBLE=12;

   private int tag, type;
   /**
    * valueField is the file position of the value field, not its content; valueOffset is that
    * field read as one long.
    */
   private long valueCount, valueOffset, valueField;
   private int value1, value2;      // SHORT fields can hold up to two shorts - one
                                    // in the first short of the valueOffset field, the second in the second 
                                    // short in that field
                                    
      
   public IFD_Entry(RandomAccessFileWrapper rafw, long fileOffset)
   {
      rafw.setOffset(fileOffset);
      tag=rafw.getInt();
      type=rafw.getInt();
      valueCount=rafw.getLong();
      // The value field is read twice, first as a long and then, after seeking back to the same
      // position, as two ints, so both views describe the same bytes.
      long fileOffset2=rafw.getOffset();
      valueField=fileOffset2;
      valueOffset=rafw.getLong();
      rafw.setOffset(fileOffset2);
      value1=rafw.getInt();
      value2=rafw.getInt();
   }

   public void print()
   {
      System.out.println("Tag: "+tag);
      System.out.println("Type: "+type);
      System.out.println("Count: "+valueCount);
      System.out.println("Offset/Value: "+valueOffset);
   }

   public int getTag(){return tag;} 
   public int getType(){return type;}   
   public long getCount(){return valueCount;}       
   public long getValueOrOffset(){return valueOffset;}       
   public long getValueField(){return valueField;}
   public int getValue1(){return value1;}       
   public int getValue2(){return value2;}       

   /**
    * Treats the value field as the file position of the profile and the count as its length in
    * bytes.
    */
   public ICC_Profile getICC_Profile(RandomAccessFileWrapper rafw)
   {
      return (new ICC_IFD_Entry(rafw,valueOffset,valueCount)).getICC_Profile();
   }
      

   /**
    * Codes outside the listed set, such as 0 or 13, give Unknown.
    */
   public static String getType(int type)
   {
      switch(type)
      {
         case TYPE_BYTE:
            return "Byte";
         case TYPE_ASCII:
            return "ASCII";
         case TYPE_SHORT:
            return "Short";
         case TYPE_LONG:
            return "Long";
         case TYPE_RATIONAL:
            return "Rational";
         case TYPE_SIGNED_BYTE:
            return "Signed byte";
         case TYPE_UNDEFINED:
            return "Undefined";
         case TYPE_SIGNED_SHORT:
            return "Signed Short";
         case TYPE_SIGNED_LONG:
            return "Signed long";
         case TYPE_SIGNED_RATIONAL:
            return "Signed Rational";
         case TYPE_FLOAT:
            return "Float";
         case TYPE_DOUBLE:
            return "Double";
      }
      return "Unknown";
   }

   /**
    * A count of 1 returns the inline value with no seek; larger counts seek to the offset and read
    * that many values in order, and a count of 0 returns an empty array.
    */
   public long[] getLongData(RandomAccessFileWrapper rafw)
   {
      if(getType()!=TYPE_LONG)
         throw new RuntimeException("Trying to access long data in TIFF tag that doesn't contain long data");
      int len=(int)getCount();
      long[] retval=new long[len];      
      if(len==1)
      {
         retval[0]=getValueOrOffset();
      }
      else
      {
         rafw.setOffset(getValueOrOffset());
         for(int i=0; i<len; i++)
            retval[i]=rafw.getLong();
      }
      return retval;
   }      
     
   /**
    * Up to two SHORTs come from value1 and value2, so a count of 2 gives {value1, value2}; three
    * or more are read from the offset. A count of 0 makes the write to retval[0] throw
    * ArrayIndexOutOfBoundsException.
    */
   public int[] getShortData(RandomAccessFileWrapper rafw)
   {
      if(getType()!=TYPE_SHORT)
         throw new RuntimeException("Trying to access short data in TIFF tag that doesn't contain short data");
      int len=(int)getCount();
      int[] retval=new int[len];      
      if(len<3)
      {
         retval[0]=getValue1();
         if(len==2)
            retval[1]=getValue2();
      }
      else
      {
         rafw.setOffset(getValueOrOffset());
         for(int i=0; i<len; i++)
            retval[i]=rafw.getInt();
      }
      return retval;
   }      

}
