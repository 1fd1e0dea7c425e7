package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventObject;

/**
 * Tells that items were added to or removed from a {@link SelectionSet}.
 */
@ExtensionInterface
public class SelectionSetChangedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** Items were added. */
    public static final int ADDED = 0;
    /** Items were removed. */
    public static final int REMOVED = 1;

    private final int type;

    public SelectionSetChangedEvent(SelectionSet<?> source, int type)
    {
        super(source);
        this.type = type;
    }

    /**
     * @return {@link #ADDED} or {@link #REMOVED}
     */
    public int getType()
    {
        return type;
    }

    public SelectionSet<?> getSelectionSet()
    {
        return (SelectionSet<?>)getSource();
    }
}
