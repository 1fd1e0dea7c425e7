package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.MissingResourceException;

//////////////////////////////////////////////////////////////////////////////////////
/**
 *  Base class for relations between Entities.
 *  <br>
 *  For more detailed description, see the documentation of
 *  {@link com.renlerex.sae.redox.Relation}.
 */
//////////////////////////////////////////////////////////////////////////////////////

@ExtensionInterface
public class SRelation
    extends Relation
{
    //CHECKSTYLE:OFF
    static final long serialVersionUID = 671636949923275202L;
    //CHECKSTYLE:ON

    /**
     * Returns the localized simple class name of this relation, or the simple class
     * name itself when no localized text is available.
     */
    protected String getLocalizedClassName()
    {
        String className = getClass().getName();
        // Strips the package prefix, e.g. "com.renlerex.sae.renlerex.SVoids" gives "SVoids". With no
        // dot, lastIndexOf gives -1, so the whole name is kept.
        String baseClassName = className.substring(
            Math.max(0, className.lastIndexOf(".") + 1));

        String localizedName = null;
        try {
            // The simple class name is the resource key, so each relation subclass needs its own
            // entry to be localized.
            localizedName = Res.getString(baseClassName);
        } catch (MissingResourceException mre) {
            // No resource available; the class name is used instead.
        }

        // A null lookup result also falls back to the simple class name.
        return localizedName != null ? localizedName : baseClassName;
    }

    /**
     * Every relation subclass shows its localized class name unless it overrides this method.
     */
    @Override
    public String getDisplayName()
    {
        return this.getLocalizedClassName();
    }

}
