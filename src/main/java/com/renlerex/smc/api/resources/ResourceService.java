package com.renlerex.smc.api.resources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Service for obtaining localized strings from resource files.
 */
public interface ResourceService
{
    /**
     * @return current locale of the application
     */
    public Locale getLocale();
    
    /**
     * Sets the current language for localized resources.
     * 
     * @param language string containing language and optional country code identifying localization specific resource files
     */
    public void setLanguage(String language);
    
    /**
     * Gets a resource bundle using the specified base name and the current locale of the application.
     * 
     * @param baseName A fully qualified class name string to be used a base name of the specific resource files
     * @return The resource bundle created using the current locale of the application
     * @throws java.util.MissingResourceException if no resource bundle for basename can be found
     */
    public ResourceBundle getBundle(String baseName);
    
    /**
     * Gets a string for the given key and bundle name from this resource bundle.
     * 
     * @param bundleName the base name of the resource bundle containing the desired string
     * @param key the key for the desired string
     * @return the string for the given key
     * @throws java.util.MissingResourceException if the string for the given key cannot be found
     */
    public String getString(String bundleName, String key);
    
    /**
     * Gets a string for the given key from the given bundle. Returns the given fallback string if the key is missing.
     * 
     * @param bundleName the base name of the resource bundle containing the desired string
     * @param key the key for the desired string
     * @param fallback given fallback string
     * @return the string for the given key
     */
    public String getStringIfExists(String bundleName, String key, String fallback);
    
    /**
     * Gets the translation for the specified {@code Localizable} from a localizable resource bundle. The bundle containing the
     * translation is the one that contains all the translations of the given {@code localizable}.
     * Returns null if the translation cannot be found from the matched bundle.
     * 
     * @param localizable the translatable element for which the translation is requested
     * @return the translation for the specified {@code Localizable}
     * @see #getBundle(java.lang.String)
     */
    public String getString(Localizable localizable);
}
