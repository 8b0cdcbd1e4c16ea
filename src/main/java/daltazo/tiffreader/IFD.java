/*
 * Parses one TIFF image file directory and, through its constructor, every directory chained after
 * it, forming a singly linked list that getNumIfds and populate flatten into an array. The
 * constructor reads raw IFD_Entry records from the shared RandomAccessFileWrapper. makeTags must
 * then be called to turn selected entries into typed tag objects, which hasAlpha and printChildren
 * read. The three classification methods work directly on the raw entries, checking that required
 * tags are present with accepted types and values. They are ordered so that palette excludes
 * grayscale and both exclude bilevel, which makes the three results mutually exclusive. Each step
 * seeks the shared wrapper before reading, because earlier reads leave its position elsewhere.
 */
package daltazo.tiffreader;

import daltazo.tiffreader.tags.BitsPerSampleTag;
import daltazo.tiffreader.tags.CellLengthTag;
import daltazo.tiffreader.tags.CellWidthTag;
import daltazo.tiffreader.tags.ColorMapTag;
import daltazo.tiffreader.tags.CompressionTag;
import daltazo.tiffreader.tags.CopyrightTag;
import daltazo.tiffreader.tags.DateTimeTag;
import daltazo.tiffreader.tags.ExtraSamplesTag;
import daltazo.tiffreader.tags.ImageLengthTag;
import daltazo.tiffreader.tags.ImageWidthTag;
import daltazo.tiffreader.tags.PhotometricInterpretationTag;
import daltazo.tiffreader.tags.ResolutionUnitTag;
import daltazo.tiffreader.tags.RowsPerStripTag;
import daltazo.tiffreader.tags.SamplesPerPixelTag;
import daltazo.tiffreader.tags.StripByteCountsTag;
import daltazo.tiffreader.tags.StripOffsetsTag;
import daltazo.tiffreader.tags.ThreshholdingTag;
import daltazo.tiffreader.tags.XResolutionTag;
import daltazo.tiffreader.tags.YResolutionTag;
import daltazo.utils.RandomAccessFileWrapper;

import java.awt.color.ICC_Profile;

/**
 * A directory node: raw entries are filled at construction, and the typed tag fields stay null
 * until makeTags runs.
 */
public class IFD 
{
   
   /**
    * Count read from the directory header; it sizes the entry array and fixes where the
    * next-directory pointer sits.
    */
   private int numDirEntries;
   private IFD_Entry[] entry;
   /**
    * Following directory in the chain, or null when the stored next offset was zero.
    */
   private IFD next;
   /**
    * After makeTags this is never null, because a default instance is created before the entries
    * are scanned.
    */
   private BitsPerSampleTag bitsPerSampleTag;
   private CellLengthTag cellLengthTag;
   private CellWidthTag cellWidthTag;
   private ColorMapTag colorMapTag;
   private CompressionTag compressionTag;
   private CopyrightTag copyrightTag;
   private DateTimeTag dateTimeTag;
   private ExtraSamplesTag extraSamplesTag;
   private ImageLengthTag imageLengthTag;
   private ImageWidthTag imageWidthTag;
   private PhotometricInterpretationTag photometricInterpretationTag;
   private ResolutionUnitTag resolutionUnitTag;
   private RowsPerStripTag rowsPerStripTag;
   private SamplesPerPixelTag samplesPerPixelTag;
   private StripByteCountsTag stripByteCountsTag;
   private StripOffsetsTag stripOffsetsTag;
   private ThreshholdingTag threshholdingTag;
   private XResolutionTag xResolutionTag;
   private YResolutionTag yResolutionTag;
      
   /**
    * Builds this directory and recursively the whole rest of the chain before returning, so every
    * directory is parsed at construction time.
    */
   public IFD(RandomAccessFileWrapper file, long offset)
   {
      // Offsets below 8 would fall inside the 8-byte TIFF header, and this also rejects the zero
      // end marker if it is passed in directly.
      if(offset<8)
         throw new RuntimeException("IFD offset ");
      file.setOffset(offset);
      numDirEntries=file.getInt();
      entry=new IFD_Entry[numDirEntries];
      GenericTag[] gt=new GenericTag[numDirEntries];
      // each directory entry is 12 bytes, following the 2-byte entry count
      for(int i=0; i<numDirEntries; i++)
      {
         // Each entry starts at offset+2+i*12; for a directory at 8, entry 3 starts at 8+2+36=46.
         entry[i]=new IFD_Entry(file,offset+2+i*12);
         gt[i]=new GenericTag(file,offset+2+i*12);
      }
      // A fresh seek is needed because building the entries moved the file position; the next
      // pointer follows the last entry, so 10 entries at offset 8 put it at 8+2+120=130.
      file.setOffset(offset+2+entry.length*12);
      long nextOffset=file.getLong();
      // Zero marks the last directory, which ends the recursion.
      if(nextOffset!=0)
      {
         next=new IFD(file,nextOffset);
      }      
   }


   
   /**
    * Counts this node plus all that follow it recursively; a chain of three directories returns 3.
    */
   public int getNumIfds()
   {
      if(next==null)
         return 1;
      else 
         return next.getNumIfds()+1;
      
   }

   /**
    * Writes this node at index and each following node at the next slot, so the array needs at
    * least index+getNumIfds() slots or an ArrayIndexOutOfBoundsException follows.
    */
   public void populate(IFD[] ifds,int index)
   {
      ifds[index]=this;
      if(next!=null)
         next.populate(ifds,index+1);
   }

   /**
    * Needs makeTags to have run and the directory to contain both tags; true only for RGB with
    * samples per pixel equal to 4, so RGB with 3 samples gives false.
    */
   public boolean hasAlpha()
   {
      if(photometricInterpretationTag.getType()==InterpretationInfo.RGB)
      {
         if((int)samplesPerPixelTag.getSamplesPerPixel()==4)
            return true;
      }
      return false;
   }

   /**
    * Prints only the typed tags that makeTags created; before makeTags nothing is printed.
    */
   public void printChildren()
   {
      if(bitsPerSampleTag!=null)
         bitsPerSampleTag.printInfo();
      if(cellLengthTag!=null)
         cellLengthTag.printInfo();
      if(cellWidthTag!=null)
         cellWidthTag.printInfo();
      if(cellWidthTag!=null)
         colorMapTag.printInfo();
      if(compressionTag!=null)
         compressionTag.printInfo();
      if(copyrightTag!=null)
         copyrightTag.printInfo();
      if(dateTimeTag!=null)
         dateTimeTag.printInfo();
      if(extraSamplesTag!=null)
         extraSamplesTag.printInfo();
      if(imageLengthTag!=null)
         imageLengthTag.printInfo();
      if(imageWidthTag!=null)
         imageWidthTag.printInfo();
      if(photometricInterpretationTag!=null)
         photometricInterpretationTag.printInfo();
      if(resolutionUnitTag!=null)
         resolutionUnitTag.printInfo();
      if(rowsPerStripTag!=null)
         rowsPerStripTag.printInfo();
      if(samplesPerPixelTag!=null)
         samplesPerPixelTag.printInfo();
      if(stripByteCountsTag!=null)
         stripByteCountsTag.printInfo();
      if(stripOffsetsTag!=null)
         stripOffsetsTag.printInfo();
      if(threshholdingTag!=null)
         threshholdingTag.printInfo();
      if(xResolutionTag!=null)
         xResolutionTag.printInfo();
      if(yResolutionTag!=null)
         yResolutionTag.printInfo();
   }

   /**
    * Runs all three classifications, each rescanning the entries, then dumps every raw entry.
    */
   public void print()
   {
      System.out.println("Is a grayscale image: "+isGrayscaleImage());
      System.out.println("Is a bilevel image: "+isBilevelImage());
      System.out.println("Is a palette-color image: "+isPaletteColorImage());
      System.out.println("Number of entries: "+numDirEntries);
      for(int i=0; i<entry.length; i++)
      {
         System.out.println("Entry "+i);
         entry[i].print();
      }
   }


   
   /**
    * Returns the profile from the first entry with tag 34675, or null when no entry has it.
    */
   public ICC_Profile getICC_Profile(RandomAccessFileWrapper rafw)
   {
      for(int i=0; i<entry.length; i++)
         if(entry[i].getTag()==34675/*ICC profile*/)
            return entry[i].getICC_Profile(rafw);            
      return null;
   }


   /**
    * True only when all twelve required entries are present with accepted types and values; a
    * missing or rejected entry leaves its flag false.
    */
   public boolean isPaletteColorImage()
   {
      boolean widthP=false,
              lengthP=false,
              bitsPSampleP=false;
      boolean compressionP=false,
              photInterpP=false,
              stripOffsetsP=false,
              rowsPStripP=false,
              stripByteCntsP=false,
              xResP=false,
              yResP=false,
              resUnitP=false,
              colorMapP=false;
      // If a tag appears twice, an accepted copy sets the flag and a later rejected copy does not
      // clear it.
      for(int i=0; i<entry.length; i++)
      {
         switch(entry[i].getTag())
         {
            case 256/*image width*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  widthP=true;
               break;
            case 257/*image length*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  lengthP=true;
               break;
            case 258/*bits per sample*/:
               // Compares the stored value field directly, so only exactly 4 or 8 is accepted.
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==4 || entry[i].getValueOrOffset()==8)
                     bitsPSampleP=true;
               break;
            case 259/*compression*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==1 || entry[i].getValueOrOffset()==32773)
                     compressionP=true;
               break;
            case 262/*photometric interpretation*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==3)
                     photInterpP=true;
               break;
            case 273/*strip offsets*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  stripOffsetsP=true;
               break;
            case 278/*rows per strip*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  rowsPStripP=true;
               break;
            case 279/*strip byte counts*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  stripByteCntsP=true;
               break;
            case 282/*x resolution*/:
               if(entry[i].getType()==IFD_Entry.TYPE_RATIONAL)
                  xResP=true;
               break;
            case 283/*y resolution*/:
               if(entry[i].getType()==IFD_Entry.TYPE_RATIONAL)
                  yResP=true;
               break;
            case 296/*resolution unit*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==1
                   ||entry[i].getValueOrOffset()==2
                   ||entry[i].getValueOrOffset()==3)
                     resUnitP=true;
               break;
            case 320/*color map*/:
               // Only the SHORT type is checked for the color map, not its count.
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  colorMapP=true;
               break;                              
         }
      }
      // All twelve flags must be true, including colorMapP, which only this check requires.
      if(widthP&&lengthP&&compressionP&&photInterpP&&stripOffsetsP&&rowsPStripP
      &&stripByteCntsP&&xResP&&yResP&&resUnitP&&bitsPSampleP&&colorMapP)
         return true;
      else
         return false;
   }

   /**
    * Shares the palette checks except the color map and photometric value; a directory that
    * already passes the palette test returns false here first.
    */
   public boolean isGrayscaleImage()
   {
      // Gives palette precedence, so a directory that qualifies as both is reported only as
      // palette.
      if(isPaletteColorImage())
         return false;
      boolean widthP=false,
              lengthP=false,
              bitsPSampleP=false;
      boolean compressionP=false,
              photInterpP=false,
              stripOffsetsP=false,
              rowsPStripP=false,
              stripByteCntsP=false,
              xResP=false,
              yResP=false,
              resUnitP=false;
      for(int i=0; i<entry.length; i++)
      {
         switch(entry[i].getTag())
         {
            case 256/*image width*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  widthP=true;
               break;
            case 257/*image length*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  lengthP=true;
               break;
            case 258/*bits per sample*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==4 || entry[i].getValueOrOffset()==8)
                     bitsPSampleP=true;
               break;
            case 259/*compression*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==1 || entry[i].getValueOrOffset()==32773)
                     compressionP=true;
               break;
            case 262/*photometric interpretation*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==0 || entry[i].getValueOrOffset()==1)
                     photInterpP=true;
               break;
            case 273/*strip offsets*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  stripOffsetsP=true;
               break;
            case 278/*rows per strip*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  rowsPStripP=true;
               break;
            case 279/*strip byte counts*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  stripByteCntsP=true;
               break;
            case 282/*x resolution*/:
               if(entry[i].getType()==IFD_Entry.TYPE_RATIONAL)
                  xResP=true;
               break;
            case 283/*y resolution*/:
               if(entry[i].getType()==IFD_Entry.TYPE_RATIONAL)
                  yResP=true;
               break;
            case 296/*resolution unit*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==1
                   ||entry[i].getValueOrOffset()==2
                   ||entry[i].getValueOrOffset()==3)
                     resUnitP=true;
               break;                              
         }
      }
      // Eleven flags are needed; unlike the palette check, no color map is required.
      if(widthP&&lengthP&&compressionP&&photInterpP&&stripOffsetsP&&rowsPStripP
      &&stripByteCntsP&&xResP&&yResP&&resUnitP&&bitsPSampleP)
         return true;
      else
         return false;
   }

   /**
    * Gives false for anything already classed as grayscale or palette, so an 8-bit image with
    * photometric 1 is never reported as bilevel.
    */
   public boolean isBilevelImage()
   {
      // isGrayscaleImage itself calls isPaletteColorImage, so the palette scan can run twice here.
      if(isGrayscaleImage() || isPaletteColorImage())
         return false;
      boolean widthP=false,
              lengthP=false;
      boolean compressionP=false,
              photInterpP=false,
              stripOffsetsP=false,
              rowsPStripP=false,
              stripByteCntsP=false,
              xResP=false,
              yResP=false,
              resUnitP=false;
      for(int i=0; i<entry.length; i++)
      {
         switch(entry[i].getTag())
         {
            case 256/*image width*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  widthP=true;
               break;
            case 257/*image length*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  lengthP=true;
               break;
            case 259/*compression*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==1 ||entry[i].getValueOrOffset()==2 ||entry[i].getValueOrOffset()==32773)
                     compressionP=true;
               break;
            case 262/*photometric interpretation*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==0 || entry[i].getValueOrOffset()==1)
                     photInterpP=true;
               break;
            case 273/*strip offsets*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  stripOffsetsP=true;
               break;
            case 278/*rows per strip*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  rowsPStripP=true;
               break;
            case 279/*strip byte counts*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT||entry[i].getType()==IFD_Entry.TYPE_LONG)
                  stripByteCntsP=true;
               break;
            case 282/*x resolution*/:
               if(entry[i].getType()==IFD_Entry.TYPE_RATIONAL)
                  xResP=true;
               break;
            case 283/*y resolution*/:
               if(entry[i].getType()==IFD_Entry.TYPE_RATIONAL)
                  yResP=true;
               break;
            case 296/*resolution unit*/:
               if(entry[i].getType()==IFD_Entry.TYPE_SHORT)
                  if(entry[i].getValueOrOffset()==1
                   ||entry[i].getValueOrOffset()==2
                   ||entry[i].getValueOrOffset()==3)
                     resUnitP=true;
               break;                              
         }
      }
      // There is no bits-per-sample requirement, so a directory with 1 bit per sample fails the
      // grayscale check and can still pass here.
      if(widthP&&lengthP&&compressionP&&photInterpP&&stripOffsetsP&&rowsPStripP
      &&stripByteCntsP&&xResP&&yResP&&resUnitP )
         return true;
      else
         return false;
   }

   /**
    * Creates typed tag objects for a fixed set of tags; it must run before hasAlpha or
    * printChildren can see them.
    */
   public void makeTags(RandomAccessFileWrapper rafw)
   {
      bitsPerSampleTag=new BitsPerSampleTag();
      // A repeated tag overwrites the earlier object, so the last occurrence wins; tags not
      // listed, such as 34675, are ignored.
      for(int i=0; i<entry.length; i++)
      {
         switch(entry[i].getTag())
         {
            case 256/*image width*/:
               imageWidthTag=new ImageWidthTag(entry[i],rafw);
               break;
            case 257/*image length*/:
               imageLengthTag=new ImageLengthTag(entry[i],rafw);
               break;
            case 258/*bits per sample*/:
               bitsPerSampleTag=new BitsPerSampleTag(entry[i],rafw);
               break;
            case 259/*compression*/:
               compressionTag=new CompressionTag(entry[i],rafw);
               break;
            case 262/*photometric interpretation*/:
               photometricInterpretationTag=new PhotometricInterpretationTag(entry[i],rafw);
               break;
            case 273/*strip offsets*/:
               stripOffsetsTag=new StripOffsetsTag(entry[i],rafw);
               break;
            case 278/*rows per strip*/:
               rowsPerStripTag=new RowsPerStripTag(entry[i],rafw);
               break;
            case 279/*strip byte counts*/:
               stripByteCountsTag=new StripByteCountsTag(entry[i],rafw);
               break;
            case 282/*x resolution*/:
               xResolutionTag=new XResolutionTag(entry[i],rafw);
               break;
            case 283/*y resolution*/:
               yResolutionTag=new YResolutionTag(entry[i],rafw);
               break;
            case 296/*resolution unit*/:
               resolutionUnitTag=new ResolutionUnitTag(entry[i],rafw);
               break;
            // Thresholding and samples per pixel are built here although none of the
            // classification checks examine them.
            case 263/*threshholding*/:
               threshholdingTag=new ThreshholdingTag(entry[i],rafw);
               break;
            case 277/*samples per pixel*/:
               samplesPerPixelTag=new SamplesPerPixelTag(entry[i],rafw);
   
         }                  
      }
   }
}
