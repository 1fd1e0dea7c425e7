/*
 * Checks that a class-and-property filter judges model objects the same before and after Java
 * serialization inside a Vector. The test builds a model of two walls, which differ only in a
 * property-set value, and one door. It configures one filter, sends it through an in-memory object
 * stream and reads it back. Then it runs the same acceptance checks on both copies, and at the end
 * it switches the opened copy to the ignore state.
 */
package com.renlerex.saf.plugins.filteringplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter.FilterState;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * Filtering by class and property, and the filter list as a .filter file stores it (the
 * serialized Vector of filters that the filtering view saves and opens).
 */
public class ClassAndPropertyFilterTest
{
    /**
     * Each wall gets a Pset_WallCommon property set whose Reference holds the given text; this is
     * the value the filter compares, so w1 and w2 differ only there.
     */
    private static SWall wall(SModel model, String reference)
    {
        SWall wall = model.create(SWall.class);
        model.add(wall);
        PropertySet pset = new PropertySet(wall);
        pset.setValue("Reference", StringProperty.class, reference, false);
        wall.addExtensionProperty("Pset_WallCommon", pset);
        return wall;
    }

    @Test
    public void filterByClassAndPropertyKeepsItsMeaningThroughTheFilterFile() throws Exception
    {
        SModel model = new SModel();
        SWall w1 = wall(model, "W-01");
        SWall w2 = wall(model, "W-02");
        SDoor door = model.create(SDoor.class);
        model.add(door);

        ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
        filter.setClazz(SWall.class);
        filter.setPropertyReference(new PropertySetPropertyReference("Pset_WallCommon", "Reference", null));
        filter.setOperator(Operators.EQUALS);
        filter.setTargetValue("W-01");

        // The byte array receives what a .filter file would contain: one Vector holding the
        // filter.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(new Vector<>(java.util.Arrays.asList(filter)));
        }
        Vector<?> read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(file.toByteArray()))) {
            read = (Vector<?>) in.readObject();
        }
        // The Vector must come back with exactly the one filter written.
        assertEquals(1, read.size());
        ClassAndPropertyFilter opened = (ClassAndPropertyFilter) read.get(0);
        // assertSame checks identity, so the operator must read back as the very EQUALS instance,
        // not an equal copy.
        assertSame(Operators.EQUALS, opened.getOperator());

        // Both the original and the opened copy must accept only w1: w2 fails the value test with
        // W-02, and the door fails the class test.
        for (ClassAndPropertyFilter f : new ClassAndPropertyFilter[] { filter, opened }) {
            assertTrue(f.accept(w1));
            assertFalse(f.accept(w2));
            assertFalse(f.accept(door));
        }

        // With the state set to ignore, the door that the class test rejected above is accepted.
        opened.setFilterState(FilterState.ignore);
        assertTrue(opened.accept(door));
    }
}
