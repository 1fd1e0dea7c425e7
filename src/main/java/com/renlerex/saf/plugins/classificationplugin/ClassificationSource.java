package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Something that names a classification: a classification itself, a reference to one of its
 * names, or a rule parameter that selects one.
 */
@ExtensionInterface
public interface ClassificationSource
{
    /**
     * @return the classification, or null if none is set or it is not open
     */
    Classification getClassification();
}
