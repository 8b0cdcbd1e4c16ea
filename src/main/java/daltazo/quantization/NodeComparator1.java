/*
 * Orders ColorNode objects only by colorsRegistered, ascending; equal counts compare as equal.
 */
package daltazo.quantization;

import java.util.Comparator;

class NodeComparator1 implements Comparator
{
    
    public int compare(Object o1, Object o2)
    {
        if(((ColorNode)o1).colorsRegistered>((ColorNode)o2).colorsRegistered)
            return 1;
        else if(((ColorNode)o1).colorsRegistered<((ColorNode)o2).colorsRegistered)
            return -1;
        else
            return 0;
    }
    
}
