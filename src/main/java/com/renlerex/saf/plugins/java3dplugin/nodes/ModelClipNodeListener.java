package com.renlerex.saf.plugins.java3dplugin.nodes;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listens to the changes of the section planes of a model clip node.
 */
@ExtensionInterface
public interface ModelClipNodeListener extends EventListener
{
    void modelClipModified(ModelClipModifiedEvent event);
}
