package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * A table or tree row that shows a hyperlink icon when it, or a row below it, has hyperlinks.
 */
@ExtensionInterface
public interface HyperlinkMarker
{
    /**
     * @param links the hyperlinks of the current model
     * @param templates the open hyperlink templates
     * @return true if the row or a row below it has hyperlinks
     */
    boolean containsHyperlinksRecursive(Collection<Hyperlink> links, Collection<HyperlinkTemplate> templates);

    /**
     * @return true if the row itself has hyperlinks
     */
    boolean hasHyperlinks();
}
