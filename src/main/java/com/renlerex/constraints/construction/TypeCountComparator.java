package com.renlerex.constraints.construction;

import java.util.Comparator;

/**
 * Orders the report rows of {@link ComponentMustHaveTypeConstraint} (component class, type text,
 * count): the largest count first, then by class and type.
 */
class TypeCountComparator implements Comparator<Object>
{
    @Override
    public int compare(Object o1, Object o2)
    {
        Object[] row1 = (Object[]) o1;
        Object[] row2 = (Object[]) o2;
        int result = Integer.compare(((Number) row2[2]).intValue(), ((Number) row1[2]).intValue());
        if (result == 0)
        {
            result = String.valueOf(row1[0]).compareTo(String.valueOf(row2[0]));
        }
        if (result == 0)
        {
            result = String.valueOf(row1[1]).compareTo(String.valueOf(row2[1]));
        }
        return result;
    }
}
