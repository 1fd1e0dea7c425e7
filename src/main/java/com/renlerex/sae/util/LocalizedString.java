package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a {@link HashMap} used to store a multi language string.
 */
@ExtensionInterface
public class LocalizedString extends HashMap<String, String> {

    @SuppressWarnings( { "UnusedDeclaration", "FieldCanBeLocal" })
    static final long serialVersionUID = 5579625325680392496L;
    private static final Logger logger = LoggerFactory.getLogger(LocalizedString.class);
    /**
     * The language of the default message.
     */
    private final String defaultLanguage;
    /**
     * Valid language codes, as reported by Locale.getISOLanguages. The set is created with double
     * capacity so filling it never rehashes.
     */
    private static final HashSet<String> isoLanguageCodes;
    static {
        String[] langs = Locale.getISOLanguages();
        isoLanguageCodes = new HashSet<String>(langs.length * 2);
        isoLanguageCodes.addAll(Arrays.asList(langs));
    }

    /**
     * Creates an instance holding the given value in the given default language.
     */
    public LocalizedString(final String language, final String defaultValue) {
        super();
        defaultLanguage = language;
        // An unknown language code makes the constructor throw IllegalArgumentException.
        addValue(language, defaultValue);
    }

    /**
     * Returns the message in the specified language.
     *
     * @param language Language code needs to be in the ISO 639 code form (2 letters).
     * @return Returns the message - if available - else {@code null}.
     */
    public String getValue(final String language) {
        // Only null triggers the fallback chain. Any other code is an exact lookup that returns
        // null when missing.
        if (language == null) {
            return getValue();
        }
        return get(language);
    }

    /**
     * Returns the message in the default language or the Enlglish default.
     *
     * @return The message in the default language or the English default
     * if the default language is not available. If English message is not available,
     * then the first value from the values list is returned.
     */
    public String getValue() {
        // Looks up the language of the JVM default locale.
        String lan = Locale.getDefault().getLanguage();
        String msg = get(lan);
        if (msg == null && !isEmpty()) {
            // Falls back to "en", and then to whichever value the HashMap iterates first. That
            // choice is arbitrary when several values exist.
            msg = getValue("en");
            if (msg == null) {
                msg = values().iterator().next();
            }
        }
        // Null only when the map is empty or the stored value is null.
        return msg;
    }

    /**
     * Adds a message in the specified language to this multi-language string.
     *
     * @param language Language code needs to be in the ISO 639 code form (2 letters).
     * @param message Message in the specified language.
     */
    public void addValue(final String language, final String message) {
        // Rejects null, upper case codes such as "EN" and locale tags such as "en_US".
        if (!isoLanguageCodes.contains(language)) {
            throw new IllegalArgumentException(
                "The language needs to be in the ISO 639 code form (2 letters)");
        }
        put(language, message);
    }

    /**
     * Adds a message in the {@link java.util.Locale#getDefault()} Locale
     * to this multi-language string.
     *
     * @param message The message in the current default language.
     */
    public void addValue(final String message) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Unlike addValue(language, message), this skips the ISO code check.
        put(language, message);
    }

    /**
     * Builds the overview from the list.
     *
     * @return Returns the appropriate string for the current locale.
     */
    @Override
    public String toString() {
        // Returns null for an empty map.
        return getValue();
    }

     /**
     * Remove comments in big description
     */
    public void fixLongDescriptions() {
        // Replacing the value of an existing key is not a structural change, so put inside this
        // loop is allowed. A null value throws NullPointerException.
        for(String key : keySet()) {
            String desc = get(key);

            int oldSize = desc.trim().length();
            // Only descriptions over 1000 characters after trimming are rewritten. Those are
            // stored trimmed even when no comment was removed.
            if (oldSize > 1000) {
                String newDesc = StringUtils.removeHtmlComments(desc).trim();
                if (oldSize != newDesc.length()) {
                    logger.info("Removed html comments from description. Old size = {} new size = {}", oldSize, newDesc.length());
                }
                put(key, newDesc);
            }
        }

    }
}
