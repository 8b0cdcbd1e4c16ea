/*
 * Orders ColorNode objects by total pixel count, found by summing numPix over each node's
 * colorIndex entries, after first ranking any single-color node below any multi-color one. For
 * example, colors with 5 and 2 pixels give 7, which ranks below a node totalling 9.
 */
package daltazo.quantization;

import java.util.Comparator;

class NodeComparator2 implements Comparator
{
    
    private int[] numPix;
    
    public NodeComparator2(int[] numPix)
    {
        this.numPix = numPix;
    }
    
    public int compare(Object o1, Object o2)
    {
        ColorNode cn1 = (ColorNode)o1;
        ColorNode cn2 = (ColorNode)o2;
        
        if(cn1.colorsRegistered==1 && cn2.colorsRegistered>1)
            return -1;
        else if(cn1.colorsRegistered>1 && cn2.colorsRegistered==1)
            return 1;
        
        int pixInCN1 = 0, pixInCN2 = 0;
        for(int i=0;i<cn1.colorsRegistered;i++)
            pixInCN1 += numPix[cn1.colorIndex[i]];
        
        for(int j=0;j<cn2.colorsRegistered;j++)
            pixInCN2 += numPix[cn2.colorIndex[j]];
        
        if(pixInCN1<pixInCN2)
            return -1;
        else if(pixInCN2<pixInCN1)
            return 1;
        else
            return 0;
    }
    
}
