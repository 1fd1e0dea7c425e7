package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;

/**
 * Report filter that chooses the presentations a report covers: the presentations selected in
 * the presentation list, or all presentations. Slides of other presentations are not accepted.
 */
@ExtensionInterface
public class PresentationContentFilter implements ItemFilter<Object>
{
    /**
     * Which presentations a report covers.
     */
    public enum Content
    {
        CurrentPresentations, AllPresentations
    }

    private final Content content;

    public PresentationContentFilter()
    {
        this(Content.CurrentPresentations);
    }

    public PresentationContentFilter(Content content)
    {
        this.content = content;
    }

    public Presentation[] getPresentations()
    {
        if (content == Content.AllPresentations)
        {
            return PresentationUtils.getAllPresentations();
        }
        return PresentationPlugin.getInstance().getPanel().getCurrentPresentations();
    }

    @Override
    public boolean accept(Object o)
    {
        if (o instanceof Slide)
        {
            return Arrays.asList(getPresentations()).contains(((Slide) o).getPresentation());
        }
        return true;
    }
}
