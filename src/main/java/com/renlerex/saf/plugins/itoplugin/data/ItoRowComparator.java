/*
 * Orders rows column by column, from startColumn to the last column in the settings, and stops at
 * the first column where the two rows differ. A descending column flips the sign of that result.
 * Null values sort after non-null ones, and values of different classes are compared by their
 * toString text. Classes, storeys, spaces, items and Comparable values each get their own rule.
 * compare is the plain Comparator entry point and only casts both arguments to ItoRow.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Comparator;

@ExtensionInterface
final class ItoRowComparator implements Comparator
{
    /**
     * Supplies the ordered column list and each column's ascending flag; column i of the settings
     * is read as value i of each row.
     */
    private final ItoSettings settings;
    /**
     * Columns before this index are skipped, so the two-argument constructor can order rows by
     * their trailing columns only.
     */
    private final int startColumn;

    ItoRowComparator(ItoSettings settings)
    {
        this(settings, 0);
    }

    ItoRowComparator(ItoSettings settings, int startColumn)
    {
        this.settings = settings;
        this.startColumn = startColumn;
    }

    /**
     * result starts at 0 and only becomes non-zero when a column differs, so rows equal in every
     * compared column return 0.
     */
    public int compareRows(ItoRow row1, ItoRow row2)
    {
        int result = 0;
        for (int i = startColumn; i < settings.getColumns().size(); i++)
        {
            ItoColumn column = settings.getColumns().get(i);
            Object a = row1.getValue(i);
            Object b = row2.getValue(i);
            if (a != b)
            {
                // The check fires when exactly one value is null, because a == b already covers
                // both being null; the null row sorts after the other in ascending order.
                if ((a == null) || (b == null))
                {
                    if (a == null)
                    {
                        result = 1;
                    }
                    else if (b == null)
                    {
                        result = -1;
                    }
                }
                else
                {
                    // Mixed value types fall back to text order, so the branches below always see
                    // two values of the same class.
                    if (a.getClass() != b.getClass())
                    {
                        a = a.toString();
                        b = b.toString();
                    }
                    // Class values are ordered by their localized display names, not their
                    // technical names.
                    if (a instanceof Class)
                    {
                        result =
                            SEntity.getLocalizedClassName((Class<?>)a).compareTo(
                                SEntity.getLocalizedClassName((Class<?>)b));
                    }
                    else
                    {
                        if (a instanceof SBuildingStorey)
                        {
                            SBuildingStorey a0 = (SBuildingStorey)a;
                            SBuildingStorey b0 = (SBuildingStorey)b;
                            result = SBuildingStorey.STOREY_COMPARATOR.compare(a0, b0);
                        }
                        else if (a instanceof SSpace)
                        {
                            // A space is ordered by its space number, falling back to its display
                            // name when the number is null or empty; spaces numbered "101" and
                            // "102" compare as text, so "101" comes first.
                            String numA = ((SSpace)a).spaceNumber.getStringValue();
                            if ((numA == null) || (numA.length() == 0))
                            {
                                numA = ((SSpace)a).getDisplayName();
                            }
                            String numB = ((SSpace)b).spaceNumber.getStringValue();
                            if ((numB == null) || (numB.length() == 0))
                            {
                                numB = ((SSpace)b).getDisplayName();
                            }
                            result = numA.compareTo(numB);
                        }
                        else
                        {
                            if (a instanceof Item)
                            {
                                result = ((Item)a).getDisplayName().compareTo(((Item)b).getDisplayName());
                            }
                            else
                            {
                                // Both values have the same class here, so passing b to a's own
                                // compareTo matches the types.
                                if (a instanceof Comparable)
                                {
                                    result = ((Comparable)a).compareTo(b);
                                }
                                else
                                {
                                    result = a.toString().compareTo(b.toString());
                                }
                            }
                        }
                    }
                }
            }
            // Example: with column 0 ascending and column 1 descending, rows (1,"a") and (1,"b")
            // tie on column 0; column 1 gives -1, which flips to 1, so the "b" row comes first.
            if (result != 0)
            {
                if (!column.isAscending())
                {
                    result = -result;
                }
                break;
            }
        }
        return result;
    }

    @Override
    public int compare(Object a, Object b)
    {
        return compareRows((ItoRow)a, (ItoRow)b);
    }
}
