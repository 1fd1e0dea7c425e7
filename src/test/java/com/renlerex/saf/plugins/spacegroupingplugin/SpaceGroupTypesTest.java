package com.renlerex.saf.plugins.spacegroupingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * The space types that space grouping reads from the "spaceGrouping" classification: a known
 * type name gives its type (grouping or not), any other name is a grouping type of its own, no
 * name is no type; a type saved with the model comes back as the same constant.
 */
public class SpaceGroupTypesTest
{
    @Test
    public void classificationNamesGiveTheTypesThatGroup() throws Exception
    {
        Object apartment = SpaceGroupTypes.getType(SpaceGroupTypes.APARTMENT.toString());
        assertSame(SpaceGroupTypes.APARTMENT, apartment);
        assertTrue(SpaceGroupTypes.APARTMENT.isGroupingType());
        assertSame(SpaceGroupTypes.NOT_SPACE_GROUP, SpaceGroupTypes.getType(SpaceGroupTypes.NOT_SPACE_GROUP.toString()));
        assertFalse(SpaceGroupTypes.NOT_SPACE_GROUP.isGroupingType());
        assertEquals("Sauna section", SpaceGroupTypes.getType("Sauna section"));
        assertNull(SpaceGroupTypes.getType(""));
        assertNull(SpaceGroupTypes.getType(null));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(SpaceGroupTypes.BLOCK);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertSame(SpaceGroupTypes.BLOCK, in.readObject());
        }
    }
}
