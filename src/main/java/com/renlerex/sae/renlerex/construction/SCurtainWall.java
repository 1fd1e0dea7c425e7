/*
 * Curtain wall whose door and window areas also count the doors and windows that decompose it,
 * added to the totals the superclass reports.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.SortedSet;

@ExtensionInterface
public class SCurtainWall extends SWall
{
    private static final long serialVersionUID = -2394169611128064177L;

    @Override
    protected double areaOfDoorsGetValue()
    {
        // Doors in a curtain wall are defined using the SDecomposes relationship
        double totalAreaSquaredMm = super.areaOfDoorsGetValue();
        // Doors related through SDecomposes in the forward direction are summed onto the base
        // total. For example, a base of 2.0 with two doors of 1.5 gives 5.0. Windows are handled
        // the same way below.
        SortedSet<SDoor> doors = getRelated( SDecomposes.class, true, SDoor.class );
        for( SDoor door : doors )
        {
            totalAreaSquaredMm += door.area.getDoubleValue();
        }
        return totalAreaSquaredMm;
    }

    @Override
    protected double areaOfWindowsGetValue()
    {
        double totalAreaSquaredMm = super.areaOfWindowsGetValue();
        SortedSet<SWindow> windows = getRelated( SDecomposes.class, true, SWindow.class );
        for( SWindow window : windows )
        {
            totalAreaSquaredMm += window.area.getDoubleValue();
        }
        return totalAreaSquaredMm;
    }

}
