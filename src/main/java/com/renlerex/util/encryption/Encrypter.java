package com.renlerex.util.encryption;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Encrypts and decrypts bytes with AES (CBC, PKCS5 padding), keyed by two 16-character strings:
 * the first gives the key, the second the initialisation vector.
 */
@ExtensionInterface
public class Encrypter {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int LENGTH = 16;

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    /**
     * @param key the key, 16 characters (see {@link #trimStringToLength16(String, String)})
     * @param initVector the initialisation vector, 16 characters
     */
    public Encrypter(String key, String initVector) {
        this.key = new SecretKeySpec(toBytes16(key), "AES");
        this.iv = new IvParameterSpec(toBytes16(initVector));
    }

    /**
     * Makes a string of exactly 16 characters: a longer one is cut, a shorter or null one is
     * filled up with the filler, repeated as often as needed.
     */
    public static String trimStringToLength16(String value, String filler) {
        StringBuilder result = new StringBuilder(value == null ? "" : value);
        while (result.length() < LENGTH) {
            result.append(filler);
        }
        return result.substring(0, LENGTH);
    }

    public byte[] encrypt(byte[] data) throws IOException {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) throws IOException {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] toBytes16(String value) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), LENGTH);
    }
}
