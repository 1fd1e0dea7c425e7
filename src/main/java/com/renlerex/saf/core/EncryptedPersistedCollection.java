/*
 * Keeps an in-memory list of items mirrored in one file. The constructor loads and decrypts the
 * file once, and each add or successful remove re-serializes the whole list, encrypts it with
 * AES-GCM and overwrites the file. getItems, contains, add and remove synchronize on the instance,
 * so the list and the file change together. Read and write failures are only logged, which leaves
 * the in-memory list as the values callers see.
 */
package com.renlerex.saf.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of serializable items kept in a file, encrypted with a key of the user, so that the
 * file is neither readable nor editable by hand. Every change is written at once. A file that
 * cannot be read is taken as empty.
 *
 * @param <T> type of the items
 */
final class EncryptedPersistedCollection<T extends Serializable>
{
    private static final Logger LOG = LoggerFactory.getLogger(EncryptedPersistedCollection.class);

    /**
     * File layout: these 12 random bytes, the GCM nonce, come first, followed by the ciphertext
     * with its 128-bit authentication tag.
     */
    private static final int IV_LENGTH = 12;

    private final File file;

    private final ArrayList<T> items = new ArrayList<T>();

    EncryptedPersistedCollection(File file)
    {
        this.file = file;
        load();
    }

    /**
     * The items, in the order they were added.
     */
    synchronized Collection<T> getItems()
    {
        // Returns a snapshot copy, so callers can iterate over it while other threads add or
        // remove items.
        return Collections.unmodifiableList(new ArrayList<T>(items));
    }

    synchronized boolean contains(T item)
    {
        return items.contains(item);
    }

    synchronized void add(T item)
    {
        items.add(item);
        save();
    }

    synchronized boolean remove(T item)
    {
        boolean removed = items.remove(item);
        if (removed)
        {
            save();
        }
        return removed;
    }

    private static SecretKeySpec key() throws GeneralSecurityException
    {
        // The key depends only on the user.name property: SHA-256 of a fixed prefix plus the name,
        // cut to its first 16 bytes, which gives an AES-128 key. A file written under another
        // account name fails to decrypt.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            ("EncryptedPersistedCollection/" + System.getProperty("user.name"))
                .getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    @SuppressWarnings("unchecked")
    private void load()
    {
        // A missing file simply means an empty list, with nothing logged.
        if (!file.isFile())
        {
            return;
        }
        try
        {
            byte[] data = Files.readAllBytes(file.toPath());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read from the first IV_LENGTH bytes of the file. An altered or foreign
            // file fails the tag check and lands in the catch below, leaving the list empty.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain)))
            {
                items.addAll((Collection<T>) in.readObject());
            }
        }
        catch (IOException | GeneralSecurityException | ClassNotFoundException | RuntimeException e)
        {
            LOG.error("Cannot read {}", file, e);
        }
    }

    private void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeObject(new ArrayList<T>(items));
            }
            byte[] iv = new byte[IV_LENGTH];
            // A fresh nonce is drawn on every save, because GCM must not reuse a nonce with the
            // same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(bytes.toByteArray());
            File parent = file.getParentFile();
            // If the folder cannot be created, writing still goes ahead. Files.write then throws,
            // and that failure is logged below.
            if (parent != null && !parent.exists() && !parent.mkdirs())
            {
                LOG.error("Cannot create folder {}", parent);
            }
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            Files.write(file.toPath(), data);
        }
        catch (IOException | GeneralSecurityException e)
        {
            LOG.error("Cannot write {}", file, e);
        }
    }
}
