/*
 * Reading this relation back in drops each item that is marked deleted, each Problem whose
 * constraint is null and each ComponentProblemState whose component is null, collecting them first
 * and then passing each to remove.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.sae.redox.Item;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Directed relation between related problems. Dangling items are removed on deserialization.
 *
 */
@ExtensionInterface
public class RelatedProblems extends DirectedRelation
{
    private static final long serialVersionUID = 512004128868496461L;

    private void readObject(ObjectInputStream s)
    {
        // Allocated only when the first item to drop is found, so nothing is created when every
        // item stays.
        ArrayList<Item> deletedItems = null;
        Item[] items = (Item[]) getValue();
        for (Item item : items)
        {
            // Null slots are skipped and left in place rather than removed.
            if (item != null)
            {
                boolean remove = false;
                if (item.isDeleted())
                {
                    // Items can also be marked as deleted so
                    // removing the relation directly if don't exist
                    remove = true;
                }
                else if (item.getClass() == Problem.class)
                {
                    // Reached only when the class is exactly Problem, so subclasses of Problem are
                    // not checked for a missing constraint.
                    Problem problem = (Problem) item;
                    if (problem.getConstraint() == null)
                    {
                        remove = true;
                    }
                }
                else if (item.getClass() == ComponentProblemState.class)
                {
                    ComponentProblemState state = (ComponentProblemState) item;
                    if (state.getComponent() == null)
                    {
                        remove = true;
                    }
                }
                if (remove)
                {
                    if (deletedItems == null)
                    {
                        deletedItems = new ArrayList<Item>();
                    }
                    deletedItems.add(item);
                }
            }
        }
        // Removal runs after the scan, so remove calls never interleave with iterating the array
        // taken from getValue.
        if (deletedItems != null)
        {
            for (Item item : deletedItems)
            {
                remove(item);
            }
        }
    }
}
