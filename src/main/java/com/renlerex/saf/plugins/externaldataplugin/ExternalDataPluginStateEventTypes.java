package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Types of the events of the external data plugin.
 */
@ExtensionInterface
public enum ExternalDataPluginStateEventTypes {
	/** A solution was added to a requirement. */
	DATA_SOURCE_SOLUTION_CREATED,
	/** The data of a solution was read again. */
	DATA_SOURCE_SOLUTION_UPDATED,
	/** The solution of a requirement was removed. */
	DATA_SOURCE_SOLUTION_REMOVED
}
