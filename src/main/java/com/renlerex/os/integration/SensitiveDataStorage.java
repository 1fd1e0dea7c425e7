/*
 * Encrypts one string per file. storeSecret writes a random IV followed by the AES-GCM ciphertext
 * and tag, and loadSecret splits that layout apart again before decrypting. Both get their key
 * from cipher, which rebuilds it on every call, so a file reads back only under the same user name
 * property and file name.
 */
package com.renlerex.os.integration;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps secrets (access token, borrowed licence) in files encrypted with AES-GCM. The key is
 * derived from the user and the file name, so another user's copy of a file does not decrypt.
 */
final class SensitiveDataStorage
{
    /**
     * GCM nonce length, and also the fixed-size prefix of every stored file.
     */
    private static final int IV_LENGTH = 12;

    private SensitiveDataStorage()
    {
    }

    /**
     * A file that holds one secret.
     */
    static final class Storage
    {
        private final String fileName;

        Storage(String fileName)
        {
            this.fileName = fileName;
        }

        String getFileName()
        {
            return fileName;
        }
    }

    static void storeSecret(File dir, String secret, Storage storage)
        throws GeneralSecurityException, IOException
    {
        byte[] iv = new byte[IV_LENGTH];
        // Each write needs a fresh IV because the key of a given file never changes.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, storage, iv);
        byte[] data = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        dir.mkdirs();
        // Layout for a 5-byte UTF-8 secret: 12 IV bytes + 5 ciphertext bytes + 16 tag bytes = 33
        // bytes.
        Files.write(new File(dir, storage.getFileName()).toPath(),
            ByteBuffer.allocate(IV_LENGTH + data.length).put(iv).put(data).array());
    }

    /**
     * @return the secret, or empty when the file does not exist
     */
    static Optional<String> loadSecret(File dir, Storage storage) throws GeneralSecurityException, IOException
    {
        File file = new File(dir, storage.getFileName());
        if (!file.exists())
        {
            return Optional.empty();
        }
        byte[] content = Files.readAllBytes(file.toPath());
        // A file too short to hold the IV cannot be split. A file with an IV but an altered or
        // truncated tag fails later, in doFinal, with a GeneralSecurityException.
        if (content.length < IV_LENGTH)
        {
            throw new IOException("Stored data is corrupted: " + file);
        }
        ByteBuffer buffer = ByteBuffer.wrap(content);
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(iv);
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return Optional.of(new String(cipher(Cipher.DECRYPT_MODE, storage, iv).doFinal(data), StandardCharsets.UTF_8));
    }

    private static Cipher cipher(int mode, Storage storage, byte[] iv) throws GeneralSecurityException
    {
        // SHA-256 yields 32 bytes. Only the first 16 are used, so the cipher is AES-128.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(
            (System.getProperty("user.name") + "/" + storage.getFileName()).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
