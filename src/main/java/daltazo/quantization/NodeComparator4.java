/*
 * Orders ColorNode objects by a damped spread: each color's Euclidean distance from the
 * pixel-weighted mean color, weighted by its pixel count raised to 0.33 and then summed, with any
 * single-color node ranked below any multi-color one. The mean still uses full pixel counts; only
 * the distance weights are damped, so a color with 1000 pixels weighs about 9.8 instead of 1000.
 * The result is cached in comparatorData as in NodeComparator3.
 */
package daltazo.quantization;

import java.util.Comparator;

class NodeComparator4 implements Comparator
{
    
    private int[] numPix;
    private float[] colorData;
    
    public NodeComparator4(int[] numPix, float[] colorData)
    {
        this.numPix = numPix;
        this.colorData = colorData;
    }
    
    public int compare(Object o1, Object o2)
    {
        ColorNode cn1 = (ColorNode)o1;
        ColorNode cn2 = (ColorNode)o2;
        
        // Two single-color nodes fall through; their metric is 0, so it is never cached and is
        // recomputed on each comparison.
        if(cn1.colorsRegistered==1 && cn2.colorsRegistered>1)
            return -1;
        else if(cn1.colorsRegistered>1 && cn2.colorsRegistered==1)
            return 1;
        
        float variance1, variance2;
        float sumX, sumY, sumZ, averageX, averageY, averageZ;
        int pixels;
        
        // Like NodeComparator3, but distances are weighted by pixel count^0.33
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

            // Colors (0,0,0) with 3 pixels and (4,0,0) with 1 pixel give averageX = 4/4 = 1.
            averageX = sumX/pixels;
            averageY = sumY/pixels;
            averageZ = sumZ/pixels;

            variance1 = 0;
            // Continuing the example, 3^0.33 is about 1.437, so the metric is about 1.437*1 + 1*3
            // = 4.44, where NodeComparator3 gives 6.
            for(int i=0;i<cn1.colorsRegistered;i++)
            {
                int cci = cn1.colorIndex[i];
                variance1 += (float)Math.pow(numPix[cci],0.33)*Math.sqrt((colorData[cci*3]-averageX)*(colorData[cci*3]-averageX)+(colorData[cci*3+1]-averageY)*(colorData[cci*3+1]-averageY)+(colorData[cci*3+2]-averageZ)*(colorData[cci*3+2]-averageZ));
            }
            // A nonzero metric is never recomputed, so comparatorData must be reset to 0 if the
            // node's colors change.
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
                variance2 += (float)Math.pow(numPix[cci],0.33)*Math.sqrt((colorData[cci*3]-averageX)*(colorData[cci*3]-averageX)+(colorData[cci*3+1]-averageY)*(colorData[cci*3+1]-averageY)+(colorData[cci*3+2]-averageZ)*(colorData[cci*3+2]-averageZ));
            }
            cn2.comparatorData=variance2;
        }
        
        // Ranks by the cached metrics, smaller spread lower.
        if(cn1.comparatorData<cn2.comparatorData)
            return -1;
        else if(cn2.comparatorData<cn1.comparatorData)
            return 1;
        else
            return 0;
    }
    
}
