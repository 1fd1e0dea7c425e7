package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import org.jdom.Element;

/**
 * An object that describes itself as an element of an XML report.
 */
@ExtensionInterface
public interface XMLViewInterface
{
    /**
     * @return the element describing this object
     */
    Element getDOMElement();
}
