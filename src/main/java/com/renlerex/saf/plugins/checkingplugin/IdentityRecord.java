package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.Slide;

import java.util.HashSet;
import java.util.Set;

/**
 * Records the GUIDs written during one BCF export, so that a GUID used twice is noticed and
 * replaced. Recording runs from a prepare call to {@link #reset()}.
 */
class IdentityRecord
{
    private final Set<String> ids = new HashSet<>();

    private boolean enabled = false;

    /**
     * Starts recording for an export of the given slides.
     *
     * @return true if there is a slide to export
     */
    boolean prepareForSlides(Slide[] slides)
    {
        ids.clear();
        enabled = slides != null && slides.length > 0;
        return enabled;
    }

    /**
     * Starts recording for an export of the slides of the presentations that pass the filter.
     *
     * @param filter the slide filter, null for all slides
     * @return true if there is a slide to export
     */
    boolean prepareForPresentations(Presentation[] presentations, ItemFilter filter)
    {
        ids.clear();
        enabled = false;
        for (Presentation presentation : presentations) {
            for (Slide slide : presentation.getSlides()) {
                if (filter == null || filter.accept(slide)) {
                    enabled = true;
                    return true;
                }
            }
        }
        return false;
    }

    boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Records a GUID.
     *
     * @return false if it was recorded before
     */
    boolean register(String id)
    {
        return ids.add(id);
    }

    /** Ends recording and forgets the GUIDs. */
    void reset()
    {
        ids.clear();
        enabled = false;
    }
}
