package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * A plugin that handles files of which some are recommended to the user, e.g. by the current role.
 */
@ExtensionInterface
public interface StatefulFileHandler
{
    /**
     * @return the recommended files; a fixed one is opened automatically
     */
    Collection<StatefulResource> getRecommendedFiles();
}
