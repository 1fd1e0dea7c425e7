package com.renlerex.saf.core.util.reporting;

import com.renlerex.util.extensions.ExtensionInterface;

import org.jdom.Element;
import org.jdom.Verifier;

/**
 * Element implementations that ensure characters are XML compatible.
 *
 */
@ExtensionInterface
public class SafElement extends Element
{
    private static final long serialVersionUID = 8353669559558032590L;

    /**
     * Creates a new {SafElement} with the given name.
     * 
     * @param name of the element
     */
    public SafElement(String name)
    {
        super(name);
    }

    /**
     * Creates a string only containing characters compatible with XML as per
     * the specification {@link http://www.w3.org/TR/xml/#charsets}.
     * 
     * @param originalString to be sanitized for XML compatibility
     * @return the string with only XML compatible characters
     */
    private static String sanitize(String originalString)
    {
        // checkCharacterData returns null for a string that is already valid, so such strings are
        // returned unchanged without copying.
        if (Verifier.checkCharacterData(originalString) != null) {
            int length = originalString.length();
            StringBuilder sanitizedString = new StringBuilder(length);
            for (int idx = 0; idx < length; ++idx) {
                char ch = originalString.charAt(idx);
                if (Verifier.isXMLCharacter(ch)) {
                    sanitizedString.append(ch);
                }
            }
            originalString = sanitizedString.toString();
        }
        return originalString;
    }

    @Override
    public Element addContent(String str)
    {
        // Ensures that every string placed in TEXT elements (separated by 
        // tags) is XML compliant.
        String sanitizedString;
        // Null becomes empty content instead of being passed to JDOM.
        if (str != null) {
            sanitizedString = sanitize(str);
        } else {
            sanitizedString = "";
        }
        return super.addContent(sanitizedString);
    }

    @Override
    public Element setAttribute(final String s, final String t)
    {
        // Ensures that every string placed in element attributes is XML 
        // compliant.
        String sanitizedString;
        // Only the attribute value is sanitized; the attribute name is passed on unchanged.
        if (t != null) {
            sanitizedString = sanitize(t);
        } else {
            sanitizedString = "";
        }
        return super.setAttribute(s, sanitizedString);
    }
}
