package com.renlerex.saf.plugins.compartmentationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SWall;

import org.junit.Test;

/**
 * The building envelope the compartment tasks ask for: a wall or column is external when its
 * common property set says so (as an imported model carries it) or when the model value is set.
 */
public class ExternalElementTest
{
    @Test
    public void envelopeComesFromThePropertySetOrTheModelValue()
    {
        SModel model = new SModel();
        SWall wall = model.create(SWall.class);
        SColumn column = model.create(SColumn.class);
        model.add(wall);
        model.add(column);
        model.setCalculators();

        CompartmentationPlugin.setExternalElement(wall, true, false);
        assertEquals(Boolean.TRUE, wall.getPropertyValue("Pset_WallCommon", "IsExternal"));
        assertTrue(CompartmentationPlugin.isExternalElement(wall));
        // the wall's value follows a later change of its property set
        CompartmentationPlugin.setExternalElement(wall, false, false);
        assertFalse(CompartmentationPlugin.isExternalElement(wall));

        CompartmentationPlugin.setExternalElement(column, true, true);
        assertTrue(CompartmentationPlugin.isExternalElement(column));
        CompartmentationPlugin.setExternalElement(column, false, true);
        assertFalse(CompartmentationPlugin.isExternalElement(column));
    }
}
