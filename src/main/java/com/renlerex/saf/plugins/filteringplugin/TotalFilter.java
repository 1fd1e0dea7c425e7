/*
 * Builds an OR over per-class AND groups from a list of class-and-property filters: every include
 * filter joins the group for its class, which is created and added on first use. Exclude filters
 * are handled in a second pass, after all groups exist, as negations added to groups, so their
 * position in the list does not matter.
 */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.NotFilter;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@ExtensionInterface
public class TotalFilter extends OrFilter {

	private static final long serialVersionUID = 4846709707210727214L;

	public TotalFilter()
	{
	}

	public TotalFilter(ClassAndPropertyFilter... filters)
	{
		this(Arrays.asList(filters));
	}

	public TotalFilter(List<ClassAndPropertyFilter> properties)
	{
		HashMap<Class<?>, AndFilter> predicateMap = new HashMap<Class<?>, AndFilter>();
		for (ClassAndPropertyFilter filter : properties)
		{
			// Filters in any other state are skipped in both passes.
			if (filter.getFilterState() == ClassAndPropertyFilter.FilterState.include)
			{
				AndFilter group = predicateMap.get(filter.getClazz());
				if (group == null)
				{
					group = new AndFilter();
					addFilter(group);
					predicateMap.put(filter.getClazz(), group);
				}
				group.addFilter(filter);
			}
		}
		for (ClassAndPropertyFilter filter : properties)
		{
			if (filter.getFilterState() == ClassAndPropertyFilter.FilterState.exclude)
			{
				Class<?> excludedClass = filter.getClazz();
				// An exclusion on Entity reaches every group; one on another class reaches only
				// the Entity group and that class's group. Example: includes on classes P and Q
				// plus an Entity exclusion X give (P and not X) or (Q and not X).
				if (excludedClass == Entity.class)
				{
					// Add a "not []" filter to all groups in the map
					for (AndFilter ap : predicateMap.values())
					{
						ap.addFilter(new NotFilter(filter));
					}
				}
				else
				{
					// The exclusion is added to both the generic Entity group
					// and to the group of the excluded class.
					AndFilter typeFilter = predicateMap.get(Entity.class);
					if (typeFilter != null)
					{
						typeFilter.addFilter(new NotFilter(filter));
					}
					typeFilter = predicateMap.get(excludedClass);
					if (typeFilter != null)
					{
						typeFilter.addFilter(new NotFilter(filter));
					}
				}
			}
		}
	}
}
