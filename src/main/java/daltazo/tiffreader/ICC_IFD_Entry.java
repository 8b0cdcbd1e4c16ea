/*
 * Reads an embedded ICC profile as raw bytes from a stored file position and length, then builds a
 * java.awt ICC_Profile from those bytes.
 */
package daltazo.tiffreader;

import daltazo.utils.RandomAccessFileWrapper;

import java.awt.color.ICC_Profile;

class ICC_IFD_Entry 
{
   private RandomAccessFileWrapper rafw;
   private long offset, length;

   public ICC_IFD_Entry(RandomAccessFileWrapper rafw, long offset, long length)
   {
      this.rafw=rafw;
      this.offset=offset;   
      this.length=length;
   }

   /**
    * Any failure becomes an unchecked RuntimeException with a fixed message, for example a length
    * whose int cast is negative, or bytes that ICC_Profile.getInstance rejects.
    */
   public ICC_Profile getICC_Profile()
   {
      try
      {
         rafw.setOffset(offset);
         byte[] bytes=new byte[(int)length];
         rafw.getBytes(bytes);
         return ICC_Profile.getInstance(bytes);
      }
      catch(Exception e)
      {
         throw new RuntimeException("Unable to extract ICC profile from TIFF file");
      }                                 
   }
}
