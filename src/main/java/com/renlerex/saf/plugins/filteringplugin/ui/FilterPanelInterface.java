package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A panel that edits a filter table; the filter actions call it.
 */
@ExtensionInterface
public interface FilterPanelInterface {

	/**
	 * @return the number of filter rows
	 */
	int getFilterCount();

	/** Adds a new filter row. */
	void addFilterRow();

	/** Removes the selected filter rows. */
	void removeFilterRow();

	/** Adds the components that pass the filters to the selection basket. */
	void addToSelectionBasket();

	/** Sets the selection basket to the components that pass the filters. */
	void setFiltersToSelectionBasket();

	/** Removes the components that pass the filters from the selection basket. */
	void removeFromSelectionBasket();

	/** Saves the filters to a file the user chooses. */
	void saveFilterToFile();

	/** Opens filters from a file the user chooses. */
	void openFilterFile();
}
