/*
 * Defines the photometric interpretation codes the reader compares against and turns a code into a
 * readable label.
 */
package daltazo.tiffreader;

class InterpretationInfo
{
   public static final int WHITE_IS_ZERO=0,
                           BLACK_IS_ZERO=1,
                           RGB=2,
                           RGB_PALETTE=3,
                           TRANSPARENCY_MASK=4,
                           CMYK=5,
                           YCbCr=6,
                           CIELab=8;
   /**
    * Code 7, and any other value not listed, falls through to Unknown; IFD.hasAlpha compares
    * against the RGB constant defined here.
    */
   public static String getDescription(int interp)
   {
      switch(interp)
      {
         case WHITE_IS_ZERO:
            return "Grayscale";
         case BLACK_IS_ZERO:
            return "Grayscale inverted";
         case RGB:
            return "RGB";
         case RGB_PALETTE:
            return"Indexed RGB";
         case TRANSPARENCY_MASK:
            return "Transparency mask";
         case CMYK:
            return "CMYK";
         case YCbCr:
            return "YCbCr";
         case CIELab:
            return "CIELab";
      }
      return "Unknown";
   }
}
