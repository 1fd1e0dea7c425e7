package com.renlerex.smc.api.rule;

import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.smc.api.ui.UIContainer;
import com.renlerex.smc.api.ui.UIContainerVertical;
import com.renlerex.smc.api.ui.UIRuleParameter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base class for rules.
 */
@ExtensionInterface
public abstract class AbstractRule implements RuleInterface
{
    private static final Logger LOG = LoggerFactory.getLogger(AbstractRule.class);

    /**
     * Id under which getFilter reads the component filter from the parameter service.
     */
    protected static final String COMPONENT_FILTER_PARAMETER_ID = "rpComponentFilter";

    /**
     * One cache for all rule classes, keyed by class. A class whose bundle is missing is stored as
     * null, and since null counts as absent its lookup is retried on every call.
     */
    private static final HashMap<Class<? extends AbstractRule>, ResourceBundle> RESOURCE_BUNDLES =
        new HashMap<>();

    /**
     * Locale the cached bundles were loaded for. When it differs from the current default, the
     * whole cache is dropped.
     */
    private static Locale currentLocale;

    /**
     * Null until setContext. Anything reaching the model or parameter service needs it set first.
     */
    private Checking context = null;

    /**
     * Keeps insertion order, which is also the order of the parameter widgets in the UI.
     */
    private final List<RuleParameter<?>> ruleParameters = new ArrayList<>();

    static
    {
        // Null makes the first lookup always take the locale-change branch.
        currentLocale = null;
    }

    /**
     * Returns the ResourceBundle for a {@code ruleClass}. This ResourceBundle will
     * be cached and reused for further retrieval for the same {@code ruleClass}.
     *
     * @param ruleClass the class of a rule
     * @return ResourceBundle for this class
     */
    public static ResourceBundle getResourceBundle(Class<? extends AbstractRule> ruleClass)
    {
        // Read before the locale check. It is thrown away if the default locale has changed since
        // the cache was filled.
        ResourceBundle result = RESOURCE_BUNDLES.get(ruleClass);

        Locale locale = Locale.getDefault();

        // Compares by identity, so the cache is also dropped when the default Locale object is
        // replaced by an equal one.
        if (currentLocale != locale)
        {
            result = null;
            // Bundles of every rule class were loaded for the old locale, so all of them are
            // stale, not just this class's.
            RESOURCE_BUNDLES.clear();
            currentLocale = locale;
        }

        if (result == null)
        {
            String className = ruleClass.getName();

            try
            {
                // The base name is the rule's fully qualified class name, loaded with the rule's
                // own class loader. For example, com.example.rules.MyRule resolves to
                // MyRule.properties, or MyRule_fi.properties, in that same package.
                result = ResourceBundle.getBundle(className, locale, ruleClass.getClassLoader());
            }
            catch (MissingResourceException e)
            {
                // The result stays null and is cached as null. Callers of this method must handle
                // a null bundle.
                LOG.warn("Missing ResourceBundle {}", className, e);
            }

            RESOURCE_BUNDLES.put(ruleClass, result);
        }

        return result;
    }

    @Override
    public Checking getContext()
    {
        return context;
    }

    @Override
    public void setContext(Checking context)
    {
        this.context = context;
    }

    @Override
    public ResourceBundle getResourceBundle()
    {
        return getResourceBundle(getClass());
    }

    @Override
    public String getString(String key, Object... arguments)
    {
        // The text is a MessageFormat pattern. For example, "Found {0} items" with 3 gives "Found
        // 3 items", and single quotes in the text act as quote characters. A missing key is itself
        // used as the pattern.
        return MessageFormat.format(getString(key), arguments);
    }

    @Override
    public String getString(String key)
    {
        // Both a missing bundle and a missing key fall back to returning the key itself.
        ResourceBundle bundle = getResourceBundle();

        if (bundle != null)
        {
            try
            {
                return bundle.getString(key);
            }
            catch (MissingResourceException e)
            {
                System.err.println(getClass().getName() + " can't find resource string for key: " + key);
            }
        }
        return key;
    }

    @Override
    public URL getImageUrl(String name)
    {
        String className = getClass().getName();
        // Requires the rule class to be in a named package. With no dot, lastIndexOf gives -1 and
        // substring throws.
        String packageName = className.substring(0, className.lastIndexOf('.'));
        // For com.example.rules.MyRule and "icon.png" this gives "/com/example/rules/icon.png".
        // The leading slash makes the path absolute, not relative to the class.
        String resourceName = "/" + packageName.replace('.', '/') + "/" + name;
        return getClass().getResource(resourceName);
    }

    /**
     * Needs setContext to have been called, since the filter is read from the context's parameter
     * service.
     */
    @Override
    public EntityFilter getFilter()
    {
        // Read the filter from the injected parameters. By default, we have the filter of
        // Components injected.
        return getContext().getParameterService().getFilter(COMPONENT_FILTER_PARAMETER_ID);
    }

    /**
     * This is a live read-only view, so parameters added later also appear in it.
     */
    @Override
    public List<RuleParameter<?>> getRuleParameters()
    {
        // Make list read-only
        return Collections.unmodifiableList(ruleParameters);
    }

    /**
     * Adds a new rule parameter.
     *
     * @param parameter new parameter
     * @return false if a parameter with the same id was already added
     */
    protected final boolean addRuleParameter(RuleParameter<?> parameter)
    {
        // contains relies on RuleParameter.equals, which compares ids only. A parameter of another
        // type with the same id counts as a duplicate.
        if (ruleParameters.contains(parameter))
        {
            LOG.warn("{}: Failed to add rule parameter. Duplicate id {}",
                getClass().getSimpleName(), parameter.getId());
            return false;
        }

        ruleParameters.add(parameter);
        return true;
    }

    /**
     * Checks if the rule is relevant. By default, the rule is irrelevant when the
     * filter matches no entities in the model.
     *
     * @return relevant or irrelevant result
     */
    @Override
    public PreCheckResult preCheck()
    {
        // All matching entities are collected only to test whether there are any.
        Collection<Entity> modelEntities = new ArrayList<>();
        getContext().getModel().getEntities(getFilter(), modelEntities);
        if (modelEntities.isEmpty())
        {
            // The message comes from AbstractRule's own bundle, so subclasses need not define this
            // key.
            return PreCheckResult.createIrrelevant(getResourceBundle(AbstractRule.class)
                .getString("PreCheckResult.Comment.Irrelevant.NO_ENTITY_TO_CHECK"));
        }
        return PreCheckResult.createRelevant();
    }

    /**
     * Adds a Boolean parameter. A user sets the parameter value.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @return a parameter instance
     */
    protected final BooleanParameter createBooleanParameter(String id)
    {
        BooleanParameter parameter = new BooleanParameter(id, this);

        // The result is ignored. For a duplicate id the new instance is still returned, is not
        // listed in getRuleParameters, and reads the value stored under that same id.
        addRuleParameter(parameter);
        return parameter;
    }

    /**
     * Adds a String parameter. A user sets the parameter value. In UI it is displayed as a string input.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @return a parameter instance
     */
    protected final StringParameter createStringParameter(String id)
    {
        StringParameter parameter = new StringParameter(id, this);

        // Same duplicate handling as createBooleanParameter.
        addRuleParameter(parameter);
        return parameter;
    }

    /**
     * Adds an Integer parameter. A user sets the parameter value. In UI it is displayed as an integer input.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @return a parameter instance
     */
    protected final IntParameter createIntParameter(String id)
    {
        IntParameter parameter = new IntParameter(id, this);

        // Same duplicate handling as createBooleanParameter.
        addRuleParameter(parameter);
        return parameter;
    }

    /**
     * Adds a Double parameter. A user sets the parameter value. In UI it is displayed as a constrained
     * double input.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @param propertyType defines in which format should be the value of this parameter displayed to the
     *   user (property type, unit, etc.)
     *
     * @return a parameter instance
     */
    protected final DoubleParameter createDoubleParameter(String id, PropertyType propertyType)
    {
        DoubleParameter parameter = new DoubleParameter(id, this, propertyType);

        // Same duplicate handling as createBooleanParameter.
        addRuleParameter(parameter);
        return parameter;
    }

    /**
     * Adds a filter parameter. A user sets the parameter value. In UI it is displayed
     *   as a component filter widget.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @return a parameter instance
     */
    protected final FilterParameter createFilterRuleParameter(String id)
    {
        FilterParameter parameter = new FilterParameter(id, this);

        // Same duplicate handling as createBooleanParameter.
        addRuleParameter(parameter);
        return parameter;
    }

    /**
     * Adds a classification parameter. A user sets the parameter value. In UI it is displayed as a
     * classification widget.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @return a parameter instance
     */
    protected final ClassificationParameter createClassificationRuleParameter(String id)
    {
        ClassificationParameter parameter = new ClassificationParameter(id, this);

        addRuleParameter(parameter);
        return parameter;
    }

    /**
     * Adds a Table parameter. A user sets the parameter value. In UI it is displayed as a
     * table widget.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @param columnIds the IDs of the columns
     *
     * @param columnPropertyTypes the property types of the columns
     *
     * @return a parameter instance
     */
    protected final TableParameter createTableRuleParameter(
        String id,
        List<String> columnIds,
        List<PropertyType> columnPropertyTypes)
    {
        TableParameter parameter = new TableParameter(id, this, columnIds, columnPropertyTypes);

        addRuleParameter(parameter);
        return parameter;
    }

    /**
     * Adds a Enumeration parameter. A user sets the parameter value. In UI it is displayed as a
     * combo box widget.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @param options the options for the enumeration
     *
     * @return a parameter instance
     */
    protected final EnumerationParameter createEnumerationRuleParameter(String id, List<String> options)
    {
        EnumerationParameter parameter = new EnumerationParameter(id, this, options);

        addRuleParameter(parameter);
        return parameter;
    }

    /**
     * Adds a PropertyReference parameter. A user sets the parameter value. In UI it is displayed as
     * a dropdown with property references.
     *
     * @param id unique ID of a parameter in a given rule
     *
     * @return a parameter instance
     */
    protected final PropertyReferenceParameter createPropertyReferenceParameter(String id)
    {
        PropertyReferenceParameter parameter = new PropertyReferenceParameter(id, this);

        addRuleParameter(parameter);
        return parameter;
    }

    @Override
    public UIContainer getParametersUIDefinition()
    {
        UIContainerVertical container = new UIContainerVertical();
        // Widgets follow the order in which parameters were added.
        for (RuleParameter<?> param : getRuleParameters())
        {
            container.addComponent(new UIRuleParameter(param));
        }
        return container;
    }
}
