package com.renlerex.saf.plugins.ifcplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Imports IFC2X3 and IFC4 files the way the IFC import action does (IfcUtils → IfcFactory → the
 * schema's interface) into the building model of a new model.
 */
public class IfcImportTest
{
    @BeforeClass
    public static void createModelHandling()
    {
        if (ProductModelHandlingPlugin.getInstance() == null) {
            new ProductModelHandlingPlugin(ProductModelFactory.getInstance());
        }
    }

    /** Imports a test file into a new model and returns the model made of the file. */
    public static SModel importIfc(Class<?> owner, String resource) throws Exception
    {
        ProductModelHandlingPlugin.getInstance().setCurrentModel(null);
        File file = new File(owner.getResource(resource).toURI());
        return IfcUtils.importIfcModel(null, file, "test", null).getSubModel();
    }

    private static void assertBuilding(SModel model, String wallName) throws Exception
    {
        SBuildingStorey[] storeys = model.findAll(SBuildingStorey.class);
        assertEquals(1, storeys.length);
        assertEquals("Ground floor", storeys[0].name.getValue());

        SWall[] walls = model.findAll(SWall.class);
        assertEquals(1, walls.length);
        assertEquals(wallName, walls[0].getLabel());
        assertEquals("7YvctVUKr0kugbFTf53O9L", walls[0].getUniqueId());
        assertSame(storeys[0], walls[0].getRelated(SContains.class, false, SBuildingStorey.class).first());
        // Pset_WallCommon arrives as a property set and sets the wall external
        assertTrue(walls[0].isExternal.getBooleanValue());
        assertEquals(0.25, ((Number) walls[0].getPropertyValue("Pset_WallCommon", "ThermalTransmittance")).doubleValue(),
            1e-9);

        SDoor[] doors = model.findAll(SDoor.class);
        assertEquals(1, doors.length);
        assertEquals("Door", doors[0].getLabel());

        SSpace[] spaces = model.findAll(SSpace.class);
        assertEquals(1, spaces.length);
        assertEquals("Living room", spaces[0].name.getValue());
        assertEquals("Room 1", spaces[0].spaceNumber.getValue());
    }

    @Test
    public void importsIfc2x3Building() throws Exception
    {
        SModel model = importIfc(getClass(), "/com/renlerex/ifc/compiler/wall-ifc2x3.ifc");
        assertBuilding(model, "Wall \u00c4u's");
        assertEquals("W-01", model.findAll(SWall.class)[0].getPropertyValue("Pset_WallCommon", "Reference"));
    }

    @Test
    public void importsIfc4Building() throws Exception
    {
        assertBuilding(importIfc(getClass(), "/com/renlerex/ifc/compiler/wall-ifc4.ifc"), "Basic Wall");
    }
}
