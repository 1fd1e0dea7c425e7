/*
 * Queues properties through enqueue and, on flush, repeatedly sorts the pending ones by
 * Property.COMPARATOR and reads their values so each gets resolved in that order. Deleted
 * properties are dropped, and passes repeat until the queue is empty or a pass shrinks nothing.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Collects properties and resolves their values in the order of the property comparator.
 */
@ExtensionInterface
class PropertyResolver
{
    private HashSet properties = new HashSet();

    /**
     * Guards against re-entry: a flush started while one runs returns at once, and the outer loop
     * picks up anything enqueued meanwhile.
     */
    private boolean flushing = false;

    void flush()
    {
        if (!flushing) {
            flushing = true;
            int oldSize = 0;
            do {
                oldSize = properties.size();
                Property<?>[] props = (Property<?>[]) properties.toArray(new Property<?>[0]);
                // Sorting each pass keeps resolution in comparator order, even after earlier reads
                // enqueue more properties.
                Arrays.sort(props, Property.COMPARATOR);
                for (int i = 0; i < props.length; i++) {
                    Property p = props[i];
                    if (p.isDeleted()) {
                        properties.remove(p);
                    } else {
                        try {
                            if (p.getStatus() < 3) {
                                p.getValue();
                            }
                            properties.remove(p);

                        } catch (Exception e) {
                            // A failing property stays queued for a later pass; it is dropped,
                            // with its trace printed, only once the queue size still equals its
                            // size at the start of the pass.
                            if (oldSize == properties.size()) {
                                e.printStackTrace();
                                properties.remove(p);
                            }
                        }
                    }
                }
            } while (properties.size() > 0 && oldSize != properties.size());
            flushing = false;
        }
    }

    void enqueue(Property p)
    {
        properties.add(p);
    }
}
