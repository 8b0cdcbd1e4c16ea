/*
 * Orders ColorNode objects by spread: the pixel-weighted sum of each color's Euclidean distance
 * from the node's pixel-weighted mean color, with any single-color node ranked below any
 * multi-color one. colorData holds three floats per color index and numPix holds that color's
 * pixel count. The result is stored in the node's comparatorData, so later comparisons reuse it.
 */
package daltazo.quantization;

import java.util.Comparator;

class NodeComparator3 implements Comparator
{
    
    private int[] numPix;
    private float[] colorData;
    
    public NodeComparator3(int[] numPix, float[] colorData)
    {
        this.numPix = numPix;
        this.colorData = colorData;
    }
    
    public int compare(Object o1, Object o2)
    {
        ColorNode cn1 = (ColorNode)o1;
        ColorNode cn2 = (ColorNode)o2;
        
        // Only a single-color node against a multi-color one is settled here; two single-color
        // nodes fall through, and their metric comes out as 0, so it is recomputed on every
        // comparison.
        if(cn1.colorsRegistered==1 && cn2.colorsRegistered>1)
            return -1;
        else if(cn1.colorsRegistered>1 && cn2.colorsRegistered==1)
            return 1;
        
        float variance1, variance2;
        float sumX, sumY, sumZ, averageX, averageY, averageZ;
        int pixels;
        
        // Pixel-weighted sum of distances to the pixel-weighted mean, cached in comparatorData
        if(cn1.comparatorData==0)
        {
            sumX = 0;
            sumY = 0;
            sumZ = 0;
            pixels = 0;

            for(int i=0;i<cn1.colorsRegistered;i++)
            {
                int cci = cn1.colorIndex[i];
                pixels += numPix[cci];
                sumX += colorData[cci*3]*numPix[cci];
                sumY += colorData[cci*3+1]*numPix[cci];
                sumZ += colorData[cci*3+2]*numPix[cci];
            }

            // Colors (0,0,0) with 3 pixels and (4,0,0) with 1 pixel give sumX 4 over 4 pixels, so
            // averageX is 1.
            averageX = sumX/pixels;
            averageY = sumY/pixels;
            averageZ = sumZ/pixels;

            variance1 = 0;
            // Continuing the example, the distances are 1 and 3, so the metric is 3*1 + 1*3 = 6.
            for(int i=0;i<cn1.colorsRegistered;i++)
            {
                int cci = cn1.colorIndex[i];
                variance1 += numPix[cci]*Math.sqrt((colorData[cci*3]-averageX)*(colorData[cci*3]-averageX)+(colorData[cci*3+1]-averageY)*(colorData[cci*3+1]-averageY)+(colorData[cci*3+2]-averageZ)*(colorData[cci*3+2]-averageZ));
            }
            // A nonzero value is reused for as long as the node lives, so if the node's colors
            // change, comparatorData has to be set back to 0 to get a fresh metric.
            cn1.comparatorData=variance1;
        }
        
        if(cn2.comparatorData==0)
        {
            sumX = 0;
            sumY = 0;
            sumZ = 0;
            pixels = 0;

            for(int i=0;i<cn2.colorsRegistered;i++)
            {
                int cci = cn2.colorIndex[i];
                pixels += numPix[cci];
                sumX += colorData[cci*3]*numPix[cci];
                sumY += colorData[cci*3+1]*numPix[cci];
                sumZ += colorData[cci*3+2]*numPix[cci];
            }

            averageX = sumX/pixels;
            averageY = sumY/pixels;
            averageZ = sumZ/pixels;


            variance2 = 0;
            for(int i=0;i<cn2.colorsRegistered;i++)
            {
                int cci = cn2.colorIndex[i];
                variance2 += numPix[cci]*Math.sqrt((colorData[cci*3]-averageX)*(colorData[cci*3]-averageX)+(colorData[cci*3+1]-averageY)*(colorData[cci*3+1]-averageY)+(colorData[cci*3+2]-averageZ)*(colorData[cci*3+2]-averageZ));
            }
            cn2.comparatorData=variance2;
        }
        
        // Both metrics are now cached, and the node with the smaller spread ranks lower.
        if(cn1.comparatorData<cn2.comparatorData)
            return -1;
        else if(cn2.comparatorData<cn1.comparatorData)
            return 1;
        else
            return 0;
    }
    
}
