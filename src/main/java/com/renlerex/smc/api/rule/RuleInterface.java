package com.renlerex.smc.api.rule;

import com.renlerex.smc.api.checking.Checking;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.ui.UIContainer;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Special interface to rule implementations.
 * It is the interface that each rule must implement.
 */
public interface RuleInterface
{
    /**
     * Checking context in which current instance is a part of.
     *
     * @return A checking instance
     */
    public Checking getContext();

    /**
     * Sets the checking context.
     *
     * @param context A checking instance
     */
    public void setContext(Checking context);

    /**
     * The rule parameters defining the behavior of the checking.
     *
     * @return the rule parameters with values. The returned list is immutable.
     */
    public List<RuleParameter<?>> getRuleParameters();

    /**
     * Returns the resource bundle.
     *
     * @return resource bundle
     */
    public ResourceBundle getResourceBundle();

    /**
     * Gets the string from resource bundle. Parameters are applied as in
     * java.text.MessageFormat.
     *
     * @param key string ID
     * @param parameters parameters
     * @return string or key, if resource value is not set
     */
    public String getString(String key, Object... parameters);

    /**
     * Gets the string from resource bundle.
     *
     * @param key string ID
     * @return string or key, if resource value is not set
     */
    public String getString(String key);

    /**
     * Returns the filter used for the rule or null, if no filter is used.
     * The filter is given by the user through UI parameters.
     *
     * @return entity filter that can be used against the model.
     */
    public EntityFilter getFilter();

    /**
     * Returns the image for the rule.
     * The image must be in the same package as rule class.
     *
     * @param name Name of the image with extension
     * @return path to the image or null, if the image does not exist
     */
    public URL getImageUrl(String name);

    /**
     * Checks if the rule is relevant. The default implementation of this method does not perform any
     * checks, i.e. the rule is always relevant.
     * <p>
     * The rule check method {@link #check(Entity)} is invoked exactly once for all input Components,
     * Spaces, Materials, and PresentationViews.
     * <p>
     * This pre-check is performed exactly once per checking. If the rule is not relevant, then
     * the {@link #check(Entity)} method is never invoked.
     *
     * @return relevant result
     */
    default PreCheckResult preCheck()
    {
        // Relevant with a fixed, untranslated comment. AbstractRule overrides this to report
        // irrelevance when its filter matches no entities.
        return PreCheckResult.createRelevant("Relevant by default");
    }

    /**
     * Checks one Component. This interface method checks each
     * input {@link com.renlerex.smc.api.model.Component} against the rule.
     * The Check parameter is the one that defines class
     * extending this interface.
     *
     * @param component Component to check
     */
    public void check(Entity component);

    /**
     * Post-Check for the Check interface. If rule requires to check some
     * tendencies, the Post-Check methods computes the outcome. It is
     * called exactly once.
     */
    default void postCheck()
    {
    }
    
    /**
     * Returns the rule parameter UI definition. This definition is used in Renlerex Model Checker
     * client for rendering the rule parameters in the UI.
     *
     * @return the UI definition
     */
    public UIContainer getParametersUIDefinition();
}
