package com.renlerex.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ResourceTest {

    /**
     * A file and a resource of an extension, stored as strings (as the recent files and roles
     * store them), read back as the same resources, also with separators in their texts.
     */
    @Test
    public void storedResourcesReadBack() {
        ResourceFile file = new ResourceFile(new File("/models/a|b:c.ifc"), "Model");
        Resource read = Resource.parse(file.getString());
        assertTrue(read instanceof ResourceFile);
        assertEquals(file, read);
        assertEquals(new File("/models/a|b:c.ifc"), ((ResourceFile) read).getFile());

        Resource provided = new Resource("Rules 1|2", "lib/rules 1.cset", "Ruleset", null, "Library");
        Resource back = Resource.parse(provided.getString());
        assertEquals(provided, back);
        assertEquals("Rules 1|2", back.getName());
        assertEquals("Library", back.getResourceProviderName());
    }

    /** A string that is no stored resource gives no resource. */
    @Test
    public void foreignStringIsNoResource() {
        assertNull(Resource.parse("C:\\models\\a.ifc"));
        assertNull(Resource.parse(null));
    }
}
