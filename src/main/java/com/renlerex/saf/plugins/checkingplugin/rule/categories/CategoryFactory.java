package com.renlerex.saf.plugins.checkingplugin.rule.categories;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;

/**
 * The CategoryFactory class takes care of creating and caching categories
 * for components.
 */
@ExtensionInterface
public class CategoryFactory
{
    /**
     * HashMap category cache, keyed by category type.
     */
    private static HashMap categoryCache = new HashMap();

    /**
     * Generates a category based on the given IComponent's type.
     *
     * @param component IComponent to be categorized.
     *
     * @return DefaultCategory The category for the given IComponent.
     */
    public static ICategory createTypeCategory(IComponent component)
    {
        SEntity entity = (SEntity) component;
        // The component must be an SEntity, or the cast throws ClassCastException. All components
        // whose type is equal share one cached category under the "TYPES" map.
        return getOrCreateCategory("TYPES", entity.getType(true));
    }

    /**
     * Generates a category based on the given IComponent's storey.
     *
     * @param component IComponent to be categorized.
     *
     * @return DefaultCategory The category for the given IComponent.
     */
    public static ICategory createStoreyCategory(IComponent component)
    {
        SEntity entity = (SEntity) component;
        // Components are grouped by the display name of their storey object, so two storeys with
        // the same display name fall into one category.
        return getOrCreateCategory("STOREYS", ConstructionUtils.getStoreyObject(entity).getDisplayName());
    }

    /**
     * Generates a string category based on the category type and name.
     *
     * @param type   String type of the category.
     * @param name   String name of the category.
     *
     * @return The created category.
     */
    public static ICategory createStringCategory(String type, String name)
    {
        // The "STRINGS" prefix keeps string categories in their own maps. For example, type
        // "TYPES" is stored under "STRINGSTYPES", so it never meets the categories made by
        // createTypeCategory.
        return getOrCreateCategory("STRINGS" + type, name);
    }

    /**
     * Generates a string category based on the category type and name, with the given sorter key.
     *
     * @param type      String type of the category.
     * @param name      String name of the category.
     * @param sorterKey Sorter key of the category.
     *
     * @return The created category.
     */
    public static ICategory createSortedCategory(String type, String name, double sorterKey)
    {
        // This cast holds because getOrCreateCategory only ever returns DefaultCategory instances.
        DefaultCategory category = (DefaultCategory) createStringCategory(type, name);
        Double sorter = new Double(sorterKey);
        // The key is set on the cached instance, so every later lookup of the same type and name
        // sees it, and the last sorter key given wins.
        category.setSorterKey(sorter);
        return category;
    }

    /**
     * Generates a category for the given IComponent based on its system.
     *
     * @param component IComponent to be categorized.
     *
     * @return DefaultCategory The category for the given IComponent.
     */
    public static ICategory createSystemCategory(IComponent component)
    {
        IComponent system;
        String name;

        // A component without a system gets the localized "undefined" name, so all such components
        // share one category.
        system = (IComponent) IdentificationType.SYSTEM.getValue((Entity) component);
        if (system != null)
            name = system.getDisplayName();
        else
            name = CheckingPlugin.getInstance().getResources().getString("CategoryFactory.UNDEFINED");

        return getOrCreateCategory("SYSTEMS", name);
    }

    /**
     * Generate a category for the given component (component.getDisplayName()).
     *
     * @param component IComponent to be categorized.
     */
    public static ICategory createComponentCategory(IComponent component)
    {
        return getOrCreateCategory("COMPONENTS", component.getDisplayName());
    }

    /**
     * Get the category from cache or create a new one.
     *
     * @param type String type of the category.
     * @param name String name of the category.
     *
     * @return DefaultCategory The category.
     */
    private static DefaultCategory getOrCreateCategory(String type, String name)
    {
        // The same type and name give back the same instance until the cache is cleared.
        DefaultCategory category = (DefaultCategory) findCategory(type, name);

        if (category == null)
        {
            // HashMap accepts a null key, so a null name gets its own cached category.
            category = new DefaultCategory(type, name);
            storeCategory(type, name, category);
        }

        return category;
    }

    /**
     * Clears the category cache.
     */
    public void clearCategories()
    {
        // This clears the static cache for every type, even though the method is called on an
        // instance. Categories handed out earlier stay usable, but later calls create new
        // instances, so identity checks across a clear no longer match.
        CategoryFactory.categoryCache.clear();
    }

    /**
     * Adds a category to the cache.
     *
     * @param type        Category type.
     * @param name        Category name.
     * @param categoryObj Category object.
     */
    private static void storeCategory(Object type, Object name, ICategory categoryObj)
    {
        CategoryFactory.getCategoryMap(type).put(name, categoryObj);
    }

    /**
     * Loads the category from the cache.
     *
     * @param type Category type.
     * @param name Category name.
     *
     * @return ICategory The category.
     */
    private static ICategory findCategory(Object type, Object name)
    {
        return (ICategory) CategoryFactory.getCategoryMap(type).get(name);
    }

    /**
     * Returns the hashmap with categories of the given type.
     *
     * @param categoryType Category type.
     *
     * @return HashMap Mapping category names to categories for the given type.
     */
    private static HashMap getCategoryMap(Object categoryType)
    {
        // The outer map is keyed by category type and each inner map by name. The inner map is
        // created on first use and kept even while it is empty.
        HashMap map = (HashMap) CategoryFactory.categoryCache.get(categoryType);
        if (map == null)
        {
            map = new HashMap();
            CategoryFactory.categoryCache.put(categoryType, map);
        }
        return map;
    }

}
