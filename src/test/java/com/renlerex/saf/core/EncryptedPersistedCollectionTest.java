package com.renlerex.saf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptedPersistedCollectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The installed extensions are remembered across sessions, in a file that does not show them
     * in plain text; a removed one is gone in the next session.
     */
    @Test
    public void itemsPersistEncrypted() throws Exception {
        File store = new File(folder.getRoot(), ".products");
        EncryptedPersistedCollection<String> first = new EncryptedPersistedCollection<>(store);
        first.add("extension-one");
        first.add("extension-two");
        first.remove("extension-one");

        String content = new String(Files.readAllBytes(store.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(content.contains("extension-two"));

        EncryptedPersistedCollection<String> next = new EncryptedPersistedCollection<>(store);
        assertEquals(Arrays.asList("extension-two"), next.getItems());
        assertTrue(next.contains("extension-two"));
    }

    /** A damaged store is read as empty instead of failing the start. */
    @Test
    public void damagedStoreIsEmpty() throws Exception {
        File store = new File(folder.getRoot(), ".products");
        Files.write(store.toPath(), "not encrypted".getBytes(StandardCharsets.UTF_8));
        assertTrue(new EncryptedPersistedCollection<String>(store).getItems().isEmpty());
    }
}
