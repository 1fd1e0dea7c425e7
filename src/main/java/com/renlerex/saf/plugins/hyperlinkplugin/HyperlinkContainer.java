package com.renlerex.saf.plugins.hyperlinkplugin;

import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * An object that is no model item but holds hyperlinks of its own; the component viewer shows
 * them in its hyperlink tab.
 */
@ExtensionInterface
public interface HyperlinkContainer extends IObject
{
    /**
     * @return the hyperlinks of the object
     */
    Collection<Hyperlink> getHyperlinks();
}
