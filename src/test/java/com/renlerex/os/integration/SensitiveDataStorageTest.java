/*
 * Stores a token with SensitiveDataStorage in a temporary folder and reads it back. It then checks
 * that the stored bytes do not show the token, and that they do not decrypt once copied under
 * another name or changed. expectRejected turns each refused load into a pass.
 */
package com.renlerex.os.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class SensitiveDataStorageTest {

    /**
     * A stored token reads back, is not kept in plain text, and a copy under another name (another
     * key) or a changed file does not decrypt.
     */
    @Test
    public void secretsAreEncryptedAndBoundToTheirFile() throws Exception {
        File dir = Files.createTempDirectory("secrets").toFile();
        SensitiveDataStorage.Storage token = new SensitiveDataStorage.Storage("token-test.integration");
        // A name with no file yet loads as an empty Optional rather than an error.
        assertFalse(SensitiveDataStorage.loadSecret(dir, token).isPresent());

        SensitiveDataStorage.storeSecret(dir, "secret-token", token);
        assertEquals("secret-token", SensitiveDataStorage.loadSecret(dir, token).get());
        byte[] stored = Files.readAllBytes(new File(dir, "token-test.integration").toPath());
        // ISO-8859-1 decodes every byte as one character, so a plain copy of the token would show
        // up as a substring.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("secret-token"));

        Files.write(new File(dir, "license-test.integration").toPath(), stored);
        expectRejected(dir, new SensitiveDataStorage.Storage("license-test.integration"));

        // XOR with 1 flips the lowest bit of the last byte, and the load below must then reject
        // the file.
        stored[stored.length - 1] ^= 1;
        Files.write(new File(dir, "token-test.integration").toPath(), stored);
        expectRejected(dir, token);
        assertNotEquals(0, stored.length);
    }

    private static void expectRejected(File dir, SensitiveDataStorage.Storage storage) throws Exception {
        try {
            SensitiveDataStorage.loadSecret(dir, storage);
            // fail throws an AssertionError, which this catch does not take, so any load that
            // returns, even an empty one, fails the test.
            fail("a secret of another file or a changed file must not decrypt");
        } catch (GeneralSecurityException expected) {
            // the authentication tag does not match
        }
    }
}
