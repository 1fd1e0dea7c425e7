/*
 * Wraps another entity filter and accepts exactly the entities the wrapped filter rejects. The
 * wrapped filter can be swapped after construction, and a name set through setName appears in the
 * XML-like text that toString builds around the wrapped filter's own text.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Filter that inverts the result of another {@link EntityFilterInterface}.
 */
@ExtensionInterface
public class NotFilter implements NamedEntityFilterInterface
{
    static final long serialVersionUID = -1756183972632479252L;
    EntityFilterInterface original;
    /**
     * Defaults to empty, and setName ignores null, so getName never returns null.
     */
    private String name = "";

    public NotFilter(EntityFilterInterface original)
    {
        this.original = original;
    }

    public void setOriginal(EntityFilterInterface original)
    {
        this.original = original;
    }

    public EntityFilterInterface getOriginal()
    {
        return original;
    }

    @Override
    public boolean accept(Entity ent)
    {
        // Requires a non-null wrapped filter at call time, even though the constructor and setter
        // both accept null.
        return !original.accept(ent);
    }

    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder(20);
        String str;

        buff.append("<NOT name = \"").append(getName()).append("\"");

        str = original.toString();
        // A wrapped string starting with "<" is nested as child markup; any other text becomes a
        // filter attribute, so wrapping "abc" under name "n" gives <NOT name = "n" filter =
        // "abc"></NOT>.
        boolean brackets = str.startsWith("<");

        if (brackets)
        {
            buff.append(">");
        }
        else
        {
            buff.append(" filter = \"");
        }

        buff.append(str);

        if (!brackets)
        {
            buff.append("\">");
        }

        buff.append("</NOT>");

        return buff.toString();
    }

    @Override
    public void setName(String strUseName)
    {
        if (null != strUseName)
        {
            this.name = strUseName;
        }
    }

    @Override
    public String getName()
    {
        return name;
    }
}
