/*
 * Maps codes to constants for JSON. getValue writes the code, and fromValue reads one back without
 * regard to case, so "DE" and "de" both give DE.
 */
package com.renlerex.os.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Language of a localized text. An unknown code reads as null.
 */
public enum Language
{
    EN("en"), DE("de"), FI("fi"), FR("fr");

    private final String value;


    Language(String value)
    {
        this.value = value;
    }


    @JsonValue
    public String getValue()
    {
        return value;
    }


    @JsonCreator
    public static Language fromValue(String value)
    {
        for (Language language : values())
        {
            if (language.value.equalsIgnoreCase(value))
            {
                return language;
            }
        }
        // A null argument also ends here, because equalsIgnoreCase(null) is false.
        return null;
    }
}
