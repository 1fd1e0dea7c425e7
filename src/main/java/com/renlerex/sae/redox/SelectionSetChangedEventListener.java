package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listens to the changes of a {@link SelectionSet}.
 */
@ExtensionInterface
public interface SelectionSetChangedEventListener extends EventListener
{
    void selectionSetChanged(SelectionSetChangedEvent event);
}
