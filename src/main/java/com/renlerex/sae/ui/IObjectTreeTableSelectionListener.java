package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

import javax.swing.event.TreeSelectionListener;

/**
 * A selection listener of an {@link IObjectTreeTable} that can tell whether the selected rows
 * really changed since the last event.
 */
@ExtensionInterface
public abstract class IObjectTreeTableSelectionListener implements TreeSelectionListener
{
    private int[] lastSelection = new int[0];

    /**
     * Compares the rows with those of the last call, and remembers them.
     *
     * @param newSelection the selected rows
     * @return true when they differ from the rows of the last call
     */
    protected boolean selectionChanged(int[] newSelection)
    {
        int[] selection = (newSelection != null) ? newSelection.clone() : new int[0];
        Arrays.sort(selection);
        boolean changed = !Arrays.equals(selection, lastSelection);
        lastSelection = selection;
        return changed;
    }
}
