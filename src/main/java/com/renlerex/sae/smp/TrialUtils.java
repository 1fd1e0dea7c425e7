package com.renlerex.sae.smp;

import com.renlerex.util.net.HostName;
import com.renlerex.util.encryption.Encrypter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles storing info about used trials.
 *
 * There is a local file located in the data directory that contains the trial key info.
 * If it's changed or removed, the backing store from java-preferences is used as a backup mechanism
 *
 */
@ExtensionInterface
class TrialUtils
{
    private static final Logger logger = LoggerFactory.getLogger(TrialUtils.class);

    // Java-preferences backing store -- use version-independent path
    static final Preferences preferences = Preferences.userRoot().node("com/renlerex/sae/trials");

    // Provide necessary fields for encoding/decoding properties-file
    private Encrypter encrypter;
    private String trialKey;
    private String trialId;

    // Directory containing the trial file
    private File dataDirectory;

    // The file name used to store trial info
    private static String trialFileName = ".uEMrFJWGDWJBSPG3pvsx";

    /**
     *
     * @param dataDirectory Path to the data directory holding the trial file
     * @param trialKey the kind of trial
     * @param id Email address
     */
    TrialUtils( File dataDirectory, String trialKey, String id )
    {
        this.trialKey = trialKey;
        this.dataDirectory = dataDirectory;
        // Lowercased, so stored and compared ids are case-insensitive. A null id throws here.
        this.trialId = id.toLowerCase();

        // Both keys depend on the host name and the OS user name, so changing either changes the
        // file encryption.
        String salt1 = Encrypter.trimStringToLength16(HostName.getHostName(), "8dqXuKhj");
        String salt2 = Encrypter.trimStringToLength16(System.getProperty("user.name"), "9AJV8bLs");
        this.encrypter = new Encrypter(salt1, salt2);
    }

    /**
     * Checks tampering first, then use by another id. Only an OK result records the trial, and it
     * does so on every OK call.
     */
    TrialStatus getStatus()
    {
        if (isTampered())
        {
            return TrialStatus.TAMPERED;
        }

        if (isUsedByOther(trialKey, trialId))
        {
            return TrialStatus.USED;
        }

        recordTrial();

        return TrialStatus.OK;
    }

    //-------------------------------------------------------------------------
    // Private methods
    //-------------------------------------------------------------------------

    /**
     * If the trial used file is deleted or the preferences-backing store is changed. we can't connect these two to each other.
     * This is how we detect changes.
     *
     * @return true if the trial-file does not match the preferences backing store
     */
    private boolean isTampered()
    {
        // A backing store failure counts as not tampered.
        try
        {
            if (isTrialFileOrphaned())
            {
                return true;
            }

            if (matchesPreferences())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (BackingStoreException e)
        {
            logger.debug("", e); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Check all entries are identical
     * @return true if all entries are identical
     */
    private boolean matchesPreferences()
    {
        // Every file entry must equal the preference with the same key, and the counts must match,
        // so extra preference keys also mean a mismatch. A missing or unreadable file gives an
        // empty set; that matches only when preferences are empty.
        Properties trialProperties = loadTrialProperties();

        for (Enumeration<?> propertyKeys = trialProperties.keys(); propertyKeys.hasMoreElements();)
        {
            String key = propertyKeys.nextElement().toString();
            Object propertyEntry = trialProperties.get(key);
            String preferenceEntry = preferences.get(key, null);
            // A key missing from preferences yields null, which never equals a file entry.
            if (!propertyEntry.equals(preferenceEntry))
            {
                return false;
            }
        }

        try
        {
            return trialProperties.keySet().size() == preferences.keys().length;
        }
        catch (BackingStoreException e)
        {
            logger.debug("", e); //$NON-NLS-1$
            return true;
        }
    }

    /**
     * If the trial file exists but there are no preferences: then we know user deleted registry --> orphaned data file
     * @return true if there is an orphaned trial file
     * @throws BackingStoreException
     */
    private boolean isTrialFileOrphaned()
        throws BackingStoreException
    {
        File trialFile = new File(dataDirectory, trialFileName);
        String[] preferenceKeys = preferences.keys();
        // A missing file with no preferences is the fresh state and is not orphaned.
        return trialFile.exists() && preferenceKeys.length == 0;
    }

    /**
     * Check if a trial is being used by someone else (eg is there a conflict with preference-backing store)
     * @param trialKey The type of trial in question being used
     * @param id Who is trying to use the trial
     * @return true if the trial is used by someone else
     */
    private boolean isUsedByOther(String trialKey, String id)
    {
        // With no stored id the trial is free. A stored id equal to this lowercased id is the
        // user's own trial.
        String usedBy = getStoredTrialId();
        return usedBy != null && !usedBy.equals(id);
    }


    /**
     * @return The id of who used the trial
     */
    private String getStoredTrialId()
    {
        Properties usedTrials = loadTrialProperties();
        String storedId = usedTrials.getProperty(trialKey);
        // If the file has no entry, check the (user scope) preferences for matching keys.
        if ((storedId == null || storedId.isEmpty()))
        {
            storedId = preferences.get(trialKey, null);
        }

        return storedId;
    }

    /**
     * Read or decrypt IOExceptions are logged only and treated as a missing file, giving empty
     * properties.
     */
    private Properties loadTrialProperties()
    {
        File trialFile = new File(dataDirectory, trialFileName);
        Properties usedTrials;

        if (trialFile.exists())
        {
            try
            {
                usedTrials = loadEncryptedProperties(trialFile);
                return usedTrials;
            }
            catch (FileNotFoundException e)
            {
                logger.debug("", e); //$NON-NLS-1$
            }
            catch (IOException e)
            {
                logger.debug("", e); //$NON-NLS-1$
            }
        }

        return new Properties();
    }

    private void recordTrial()
    {
        Properties trialProperties = loadTrialProperties();

        // Replaces any earlier id for this key and keeps other keys in the file.
        trialProperties.put(trialKey, trialId);

        // A failed file save is only logged. The preference is still written.
        saveEncryptedProperties(trialProperties, new File(dataDirectory, trialFileName));

        preferences.put(trialKey, trialId);
    }

    private Properties loadEncryptedProperties(File source)
        throws FileNotFoundException,
        IOException
    {
        FileInputStream f = new FileInputStream(source);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (f.available() > 0)
        {
            int n = f.read(buffer);
            data.write(buffer, 0, n);
        }
        f.close();

        byte[] original = data.toByteArray();

        // The whole file is held in memory, because the encrypter works on byte arrays.
        byte[] decrypted = encrypter.decrypt(original);

        ByteArrayInputStream in = new ByteArrayInputStream(decrypted);
        Properties encryptedProperties = new Properties();
        encryptedProperties.load(in);

        return encryptedProperties;
    }

    private void saveEncryptedProperties(Properties properties, File dest)
    {
        ByteArrayOutputStream propertiesStream = new ByteArrayOutputStream();
        try
        {
            properties.store(propertiesStream, ""); //$NON-NLS-1$
            byte[] encrypted = encrypter.encrypt(propertiesStream.toByteArray());

            FileOutputStream x = new FileOutputStream(dest);
            x.write(encrypted);
            x.close();
        }
        catch (IOException e)
        {
            logger.debug("", e); //$NON-NLS-1$
        }
    }

    enum TrialStatus
    {
        OK,
        USED,
        TAMPERED
    }
}
