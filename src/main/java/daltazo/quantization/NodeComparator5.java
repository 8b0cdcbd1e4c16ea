/*
 * Orders ColorNode objects by radius: the largest Euclidean distance of any of the node's colors
 * from its pixel-weighted mean color, with any single-color node ranked below any multi-color one.
 * Pixel counts affect only where the mean lies, not how much each distance counts, so a rare
 * outlying color can decide the ranking. The radius is cached in comparatorData and reused while
 * it is nonzero.
 */
package daltazo.quantization;

import java.util.Comparator;

class NodeComparator5 implements Comparator
{
    
    private int[] numPix;
    private float[] colorData;
    
    public NodeComparator5(int[] numPix, float[] colorData)
    {
        this.numPix = numPix;
        this.colorData = colorData;
    }
    
    public int compare(Object o1, Object o2)
    {
        ColorNode cn1 = (ColorNode)o1;
        ColorNode cn2 = (ColorNode)o2;
        
        // Two single-color nodes fall through; each has radius 0, which is stored as 0 and so is
        // recomputed on every comparison.
        if(cn1.colorsRegistered==1 && cn2.colorsRegistered>1)
            return -1;
        else if(cn1.colorsRegistered>1 && cn2.colorsRegistered==1)
            return 1;
        
        float max1, max2;
        float sumX, sumY, sumZ, averageX, averageY, averageZ;
        int pixels;
        
        // Largest distance of any color to the pixel-weighted mean, cached in comparatorData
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

            // Distances are never negative, so starting at 0 gives the true maximum; in the
            // example the distances are 1 and 3, so the radius is 3.
            max1 = 0;
            for(int i=0;i<cn1.colorsRegistered;i++)
            {
                int cci = cn1.colorIndex[i];
                float distance = (float)Math.sqrt((colorData[cci*3]-averageX)*(colorData[cci*3]-averageX)+(colorData[cci*3+1]-averageY)*(colorData[cci*3+1]-averageY)+(colorData[cci*3+2]-averageZ)*(colorData[cci*3+2]-averageZ));
                if(distance>max1)
                    max1 = distance;
            }
            // Once nonzero, this value is reused, so a node whose colors change needs
            // comparatorData reset to 0.
            cn1.comparatorData=max1;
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

            // Same radius computation for the second node.
            max2 = 0;
            for(int i=0;i<cn2.colorsRegistered;i++)
            {
                int cci = cn2.colorIndex[i];
                float distance = (float)Math.sqrt((colorData[cci*3]-averageX)*(colorData[cci*3]-averageX)+(colorData[cci*3+1]-averageY)*(colorData[cci*3+1]-averageY)+(colorData[cci*3+2]-averageZ)*(colorData[cci*3+2]-averageZ));
                if(distance>max2)
                    max2 = distance;
            }
            cn2.comparatorData=max2;
        }
        
        
        // Ranks by the cached radii, smaller radius lower.
        if(cn1.comparatorData<cn2.comparatorData)
            return -1;
        else if(cn2.comparatorData<cn1.comparatorData)
            return 1;
        else
            return 0;
    }
    
}
