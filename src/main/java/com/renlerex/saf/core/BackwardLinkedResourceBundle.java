package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * This ResourceBundle allows you to maintain localized resource partially and to refer over to default (typically
 * English language) bundle for missing resources.
 * </p>
 *
 * <p>
 * In other words, if you don't define some items in your bundle for the current locale, BackwardsLinkedResourceBundle.
 * will first check your bundle and only then it will backward link to the other bundle that you specify.
 * </p>
 *
 */
@ExtensionInterface
public class BackwardLinkedResourceBundle
    extends ResourceBundle
{
    private ResourceBundle fallbackBundle;
    private ResourceBundle primaryBundle;

    /**
     *
     * @param parent Fallback resources for the ResourceBundle (typically in English language).
     * @param bundle ResourceBundle for current locale.
     *
     */
    public BackwardLinkedResourceBundle( ResourceBundle parent, ResourceBundle bundle )
    {
        fallbackBundle = parent;
        primaryBundle = bundle;
    }

    @Override
    public Enumeration getKeys()
    {
        // Primary keys come first, then fallback keys; a key defined in both bundles is listed
        // twice.
        return new ChainedEnumeration( fallbackBundle.getKeys(), primaryBundle.getKeys() );
    }

    @Override
    protected Object handleGetObject( String key )
    {
        // The current-locale bundle wins; the fallback is asked only when the primary throws
        // MissingResourceException.
        try
        {
            return primaryBundle.getObject( key );
        }
        catch( MissingResourceException e )
        {
            // If the fallback also lacks the key, its MissingResourceException propagates.
            return fallbackBundle.getObject( key );
        }
    }

    /**
     * Yields every element of the primary enumeration before the fallback one.
     */
    public class ChainedEnumeration
        implements Enumeration
    {
        Enumeration fallbackEnumeration;
        Enumeration primaryEnumeration;

        ChainedEnumeration( Enumeration fallback, Enumeration primary )
        {
            fallbackEnumeration = fallback;
            primaryEnumeration = primary;
        }

        @Override
        public Object nextElement()
        {
            if( primaryEnumeration.hasMoreElements() )
            {
                return primaryEnumeration.nextElement();
            }

            // Once both are exhausted, this throws the fallback enumeration's
            // NoSuchElementException.
            return fallbackEnumeration.nextElement();
        }

        @Override
        public boolean hasMoreElements()
        {
            if( primaryEnumeration.hasMoreElements() )
            {
                return true;
            }

            return fallbackEnumeration.hasMoreElements();
        }
    }
}
