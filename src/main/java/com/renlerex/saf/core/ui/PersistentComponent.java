package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import org.jdom.Element;

/**
 * A part of a view layout that is stored as XML.
 */
@ExtensionInterface
public interface PersistentComponent
{
    /**
     * The XML element that stores the component.
     */
    Element getElement();
}
