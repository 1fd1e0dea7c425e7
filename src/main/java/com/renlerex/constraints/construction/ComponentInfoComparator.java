/*
 * Orders ComponentReportInfo objects by type ascending, then height descending, then width
 * descending, then storey number ascending; a pair in which either object is of another kind
 * compares as equal.
 */
package com.renlerex.constraints.construction;

import java.util.Comparator;

class ComponentInfoComparator implements Comparator
{  
  
    @Override
    public int compare(Object o1, Object o2)
    {
        if (o1 instanceof ComponentReportInfo && o2 instanceof ComponentReportInfo)
        {
            ComponentReportInfo inf1 = (ComponentReportInfo)o1;
            ComponentReportInfo inf2 = (ComponentReportInfo)o2;
          
            if (inf1.getType().equals(inf2.getType()))
            {
                // The arguments are swapped in Double.compare so larger values sort first: heights
                // 3.0 and 2.5 give Double.compare(2.5, 3.0) < 0, which puts the taller component
                // first.
                double value1 = inf1.getHeight();
                double value2 = inf2.getHeight();
        
                if (value2 == value1)
                {
                    value1 = inf1.getWidth();
                    value2 = inf2.getWidth();     
          
                    if (value1 == value2)
                    {
                        // Last tie-breaker: the lower storey number sorts first.
                        int num1 = inf1.getStoreyNumber();
                        int num2 = inf2.getStoreyNumber();
                        return num1-num2;
                    }
                    else return Double.compare(value2, value1);
                }//end if
                else return Double.compare(value2, value1); 
            }//end if
            else return inf1.getType().compareTo(inf2.getType());  
        }//end if
        else 
        {
            return 0;
        }//end else
       
    }//end compare
    
}//end class ComponentInfoComparator
