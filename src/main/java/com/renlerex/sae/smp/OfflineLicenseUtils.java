package com.renlerex.sae.smp;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.prefs.Preferences;

@ExtensionInterface
class OfflineLicenseUtils
{
    private static Preferences preferences = Preferences.userNodeForPackage(Licensing.class);

    /**
     * @return whether the user wants to use offline-licensing
     * @param licenseDirectory
     *            licensing-folder path used to resolve if the user has licenses or not
     */
    static boolean isOfflineLicense(File licenseDirectory)
    {
        // A true flag is cleared when the license directory exists but lists no files or cannot be
        // listed. A missing directory leaves the flag as it is.
        if (Boolean.parseBoolean(preferences.get("offline-license", "false")) && licenseDirectory.exists())
        {
            String[] files = licenseDirectory.list();
            if (files == null || files.length == 0)
            {
                setOfflineLicense(false);
            }
        }

        return Boolean.parseBoolean(preferences.get("offline-license", "false"));
    }

    static void setOfflineLicense(boolean isOfflineLicensed)
    {
        if (isOfflineLicensed)
        {
            preferences.put("offline-license", "true");
        }
        else
        {
            // Clearing removes the key. Reads default to false, so this is the same as storing
            // false.
            preferences.remove("offline-license");
        }
    }
}
