package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter.FilterState;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

/**
 * Helpers for class and property filters: the classes and disciplines they name, filters built
 * from classes and disciplines, and the selection basket operations of the filter views.
 */
@ExtensionInterface
public final class FilteringUtils
{
	private FilteringUtils()
	{
	}

	/**
	 * Returns the classes of the include filters, each once, in the order of the filters.
	 *
	 * @param filters the filters
	 * @return the classes; empty if no filter includes
	 */
	public static Vector<Class<? extends Entity>> getComponentClasses(Collection<ClassAndPropertyFilter> filters)
	{
		Set<Class<? extends Entity>> classes = new LinkedHashSet<>();
		if (filters != null)
		{
			for (ClassAndPropertyFilter filter : filters)
			{
				if (filter.getFilterState() == FilterState.include && filter.getClazz() != null)
				{
					classes.add(filter.getClazz());
				}
			}
		}
		return new Vector<>(classes);
	}

	/**
	 * Returns the classes of the include filters, or {@link Entity} alone if there are none.
	 *
	 * @param filters the filters
	 * @return the classes, never empty
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends Entity>[] getClasses(Collection<ClassAndPropertyFilter> filters)
	{
		Vector<Class<? extends Entity>> classes = getComponentClasses(filters);
		if (classes.isEmpty())
		{
			classes.add(Entity.class);
		}
		return classes.toArray(new Class[classes.size()]);
	}

	/**
	 * Returns the disciplines that the include filters restrict to with a domain filter. Include
	 * filters without a domain restriction make the result hold {@link BuildingIndustryDomains#ANY}.
	 *
	 * @param filters the filters
	 * @return the disciplines; empty if no filter includes
	 */
	public static Collection<BuildingIndustryDomains> getDomains(Collection<ClassAndPropertyFilter> filters)
	{
		Set<BuildingIndustryDomains> domains = new LinkedHashSet<>();
		if (filters != null)
		{
			for (ClassAndPropertyFilter filter : filters)
			{
				if (filter.getFilterState() != FilterState.include)
				{
					continue;
				}
				if (isDomainFilter(filter) && filter.getOperator() == Operators.ONE_OF)
				{
					domains.addAll(BuildingIndustryDomains.convert(filter.getTargetValue()));
				}
				else
				{
					domains.add(BuildingIndustryDomains.ANY);
				}
			}
		}
		return domains;
	}

	/**
	 * Returns the disciplines of {@link #getDomains(Collection)} as an array.
	 *
	 * @param filters the filters
	 * @return the disciplines
	 */
	public static BuildingIndustryDomains[] getDisciplines(Collection<ClassAndPropertyFilter> filters)
	{
		Collection<BuildingIndustryDomains> domains = getDomains(filters);
		return domains.toArray(new BuildingIndustryDomains[domains.size()]);
	}

	private static boolean isDomainFilter(ClassAndPropertyFilter filter)
	{
		return filter.getPropertyReference() instanceof IdentificationPropertyReference
			&& ((IdentificationPropertyReference) filter.getPropertyReference()).getType() == IdentificationType.DOMAIN;
	}

	/**
	 * Creates one include filter per class, with no property condition.
	 *
	 * @param classes the classes
	 * @return the filters
	 */
	public static Vector<ClassAndPropertyFilter> convertClassesToClassFilters(Class<?>[] classes)
	{
		return convertClassesAndDisciplinesToFilter(new BuildingIndustryDomains[0], Arrays.asList(classes));
	}

	/**
	 * Creates one include filter per class, with no property condition.
	 *
	 * @param classes the classes
	 * @return the filters
	 */
	public static Vector<ClassAndPropertyFilter> convertClassesToClassFilters(Collection<? extends Class<?>> classes)
	{
		return convertClassesAndDisciplinesToFilter(new BuildingIndustryDomains[0], classes);
	}

	/**
	 * Creates one include filter per class. When disciplines other than ANY are given, each filter
	 * requires the component's discipline to be one of them.
	 *
	 * @param disciplines the disciplines, may be empty or null
	 * @param classes the classes
	 * @return the filters
	 */
	public static Vector<ClassAndPropertyFilter> convertClassesAndDisciplinesToFilter(
		BuildingIndustryDomains[] disciplines, Class<?>[] classes)
	{
		return convertClassesAndDisciplinesToFilter(disciplines, Arrays.asList(classes));
	}

	/**
	 * @see #convertClassesAndDisciplinesToFilter(BuildingIndustryDomains[], Class[])
	 */
	public static Vector<ClassAndPropertyFilter> convertClassesAndDisciplinesToFilter(
		Collection<BuildingIndustryDomains> disciplines, Class<?>[] classes)
	{
		return convertClassesAndDisciplinesToFilter(
			disciplines.toArray(new BuildingIndustryDomains[disciplines.size()]), Arrays.asList(classes));
	}

	/**
	 * @see #convertClassesAndDisciplinesToFilter(BuildingIndustryDomains[], Class[])
	 */
	@SuppressWarnings("unchecked")
	public static Vector<ClassAndPropertyFilter> convertClassesAndDisciplinesToFilter(
		BuildingIndustryDomains[] disciplines, Collection<? extends Class<?>> classes)
	{
		List<BuildingIndustryDomains> domains = new ArrayList<>();
		if (disciplines != null)
		{
			domains.addAll(Arrays.asList(disciplines));
		}
		boolean restricted = !domains.isEmpty() && !domains.contains(BuildingIndustryDomains.ANY);
		Vector<ClassAndPropertyFilter> filters = new Vector<>();
		if (classes != null)
		{
			for (Class<?> clazz : classes)
			{
				ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
				filter.setClazz((Class<? extends Entity>) clazz);
				if (restricted)
				{
					filter.setPropertyReference(new IdentificationPropertyReference(IdentificationType.DOMAIN));
					filter.setOperator(Operators.ONE_OF);
					filter.setTargetValue(new Vector<>(domains));
				}
				else
				{
					filter.setPropertyReference(null);
				}
				filters.add(filter);
			}
		}
		return filters;
	}

	/**
	 * Copies the filters with the copy constructor.
	 *
	 * @param filters the filters, may be null
	 * @return the copies, or null for null
	 */
	public static Vector<ClassAndPropertyFilter> cloneFilters(Collection<ClassAndPropertyFilter> filters)
	{
		if (filters == null)
		{
			return null;
		}
		Vector<ClassAndPropertyFilter> copies = new Vector<>(filters.size());
		for (ClassAndPropertyFilter filter : filters)
		{
			copies.add(new ClassAndPropertyFilter(filter));
		}
		return copies;
	}

	/**
	 * Adds a new include filter row to the model and tells its listeners.
	 *
	 * @param model the table model of a filter view
	 */
	public static void addFilter(FilteringViewTableModel model)
	{
		int row = model.filters.size();
		model.filters.add(new ClassAndPropertyFilter());
		model.fireTableRowsInserted(row, row);
	}

	/**
	 * Returns the components of the current model that pass the filter.
	 */
	private static List<IComponent> getFilteredComponents(EntityFilterInterface filter)
	{
		List<IComponent> result = new ArrayList<>();
		Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		if (model != null)
		{
			for (Enumeration<Entity> e = model.getEntities(Entity.class, filter); e.hasMoreElements();)
			{
				result.add(e.nextElement());
			}
		}
		return result;
	}

	/**
	 * Adds the components that pass the filter to the selection basket.
	 */
	public static void addToSelectionBasket(EntityFilterInterface filter)
	{
		SelectionPlugin.getInstance().addToSelection(getFilteredComponents(filter));
	}

	/**
	 * Sets the selection basket to the components that pass the filter.
	 */
	public static void setFiltersToSelectionBasket(EntityFilterInterface filter)
	{
		SelectionPlugin.getInstance().setSelection(getFilteredComponents(filter));
	}

	/**
	 * Removes the components that pass the filter from the selection basket.
	 */
	public static void removeFromSelectionBasket(EntityFilterInterface filter)
	{
		SelectionPlugin.getInstance().removeFromSelection(getFilteredComponents(filter));
	}

	/**
	 * Returns the file of a resource, or null if it is not stored in a file.
	 */
	public static File getResourceFile(Resource resource)
	{
		return resource instanceof ResourceFile ? ((ResourceFile) resource).getFile() : null;
	}

	/**
	 * Logs a failure to open or save a filter file and tells the user.
	 *
	 * @param action "open" or "save"
	 * @param e the failure
	 * @param file the filter file, may be null
	 * @param logger the logger of the caller
	 */
	public static void showMessageDialog(String action, Exception e, File file, Logger logger)
	{
		logger.error("Could not {} filter file {}", action, file, e);
		FilteringPlugin plugin = FilteringPlugin.getInstance();
		String message = MessageFormat.format(plugin.getString("FilteringUtils." + action + ".Error"),
			file == null ? "" : file.getName(), e.getLocalizedMessage());
		JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), message,
			plugin.getString("FilteringUtils.Error.Title"), JOptionPane.ERROR_MESSAGE);
	}
}
