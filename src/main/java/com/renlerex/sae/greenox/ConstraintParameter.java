package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.checkingplugin.XMLViewInterface;
import com.renlerex.saf.plugins.checkingplugin.rule.Rule;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleParameter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import org.jdom.Element;

/**
 * An abstract base class representing a constraint parameter. Instances of <code>Constraint</code>
 * hold a list of parameters, each of which is used for a constraint specific purpose, such as the
 * maximum width of an entity.
 */
@ExtensionInterface
public abstract class ConstraintParameter implements XMLViewInterface, RuleParameter, Serializable
{
    /** Serial version UID for serialization. */
    static final long serialVersionUID = -6150689967178799312L;


    /**
     * The constraint parameter setting panel, which allows to modify the current parameter
     * values.
     */
    protected transient ConstraintParameterSettingPanel settingPanel;

    /** Name identifier of this <code>ConstraintParameter</code>. */
    private String nameID;

    /** Custom name of this <code>ConstraintParameter</code>, which can be displayed in UI. */
    private LocalizedString displayName;

    /** Custom description of this <code>ConstraintParameter</code>. */
    private LocalizedString displayDescription;

    /** Value of the current constraint parameter. */
    private Object value;

    /** A link to the parent rule of this <code>ConstraintParameter</code>. */
    protected Rule rule = null;


    /**
     * Constructor.
     *
     * @param rule the constraint for which the new constraint parameter is created.
     * This constructor calls {@link Constraint#addControlParameter} automatically.
     * @param nameID used to get localized strings for this <code>ConstraintParameter</code>.
     */
    public ConstraintParameter(Constraint rule, String nameID)
    {
        // The rule registers this parameter before the default value is applied. For that short
        // time the rule holds a parameter whose value is still null.
        this.rule = rule;
        this.nameID = nameID;
        this.displayName = null;
        this.displayDescription = null;
        rule.addControlParameter(this);
        // getDefaultValue is an overridable call made from this constructor. A subclass version
        // therefore runs before the subclass's own field initializers and must not depend on them.
        // A null default leaves the value unset.
        Object defaultValue = getDefaultValue();
        if (defaultValue != null) {
            setValue(defaultValue);
        }
    }

    /**
     * Initializes the parameter by using predefined values.
     */
    public ConstraintParameter(String nameID, LocalizedString displayName,
        LocalizedString displayDescription, Object value)
    {
        // This constructor never sets a rule. Localized lookups return null until setRule is
        // called, and getName and getDescription fall back to nameID unless a display name or
        // description is given here.
        this.nameID = nameID;
        this.displayName = displayName;
        this.displayDescription = displayDescription;
        // A null value leaves the field null, because setValue treats null to null as no change.
        // No setting panel exists yet, so no update flag is raised.
        setValue(value);
    }

    /**
     * Returns the value a parameter made for a rule starts with. Subclasses give their default,
     * often from the rule's DEFAULT_VALUE text, see {@link #getDefaultValueString()}.
     *
     * @return the default value, or null to leave the value unset
     */
    public Object getDefaultValue()
    {
        return null;
    }

    /**
     * Returns a parameter control which can be used to display and modify the parameter value.
     *
     * @return a panel which can be used to display and modify this parameter.
     */
    public abstract <T extends ConstraintParameter> ConstraintParameterSettingPanel<T>
        getSettingParameterPanel();

    /**
     * Returns the name identifier of this <code>ConstraintParameter</code>.
     *
     * @return the name identifier of this <code>ConstraintParameter</code>.
     */
    @Override
    public String getNameID()
    {
        return this.nameID;
    }

    /**
     * Sets the rule to which the parameter belongs.
     *
     * @param rule the rule to which the parameter belongs.
     */
    public void setRule(Rule rule)
    {
        this.rule = rule;
    }

    /**
     * Returns the rule to which the parameter belongs.
     *
     * @return the rule to which the parameter belongs.
     */
    public Rule getRule()
    {
        return this.rule;
    }

    /**
     * Gets a localized string corresponding to the specified postfix.
     *
     * @param postfix a <code>String</code> used to create the key for the bundle.
     * @return a localized <code>String</code>, or <code>null</code> if no rule is set.
     */
    @Override
    public String getString(String postfix)
    {
        String str = null;
        if (this.rule != null) {
            // The key is nameID, a dot, then the postfix. For example, nameID "width" with postfix
            // "NAME" looks up "width.NAME".
            str = this.rule.getString(this.nameID + '.' + postfix);
        }

        return str;
    }

    /**
     * Returns the name that can be displayed in the UI.
     * It will be a custom name, if it is set from the plugin.
     * If a custom name is not set, the localized name of the rule is returned.
     * If no rule is set either, the name identifier is returned.
     *
     * @return the name that can be displayed in the UI.
     */
    public String getName()
    {
        // Precedence is the custom display name, then the rule's localized NAME entry, then the
        // raw nameID.
        if (this.displayName != null) {
            return displayName.getValue();
        }
        if (this.rule != null) {
            return getString("NAME");
        }

        return nameID;
    }

    /**
     * Returns the description that can be displayed in the UI.
     * It will be a custom description, if it is set from the plugin.
     * If a custom description is not set, the localized description of the rule is returned.
     * If no rule is set either, the name identifier is returned.
     *
     * @return the description that can be displayed in the UI.
     */
    public String getDescription()
    {
        // Precedence is the custom description, then the rule's localized DESCRIPTION entry, then
        // the raw nameID.
        if (this.displayDescription != null) {
            return displayDescription.getValue();
        }
        if (this.rule != null) {
            return getString("DESCRIPTION");
        }

        return nameID;
    }

    /**
     * Returns the localized default value string of this parameter, if the rule defines one.
     *
     * @return the default value string, or <code>null</code> if none is defined.
     */
    protected String getDefaultValueString()
    {
        String postfix = null;
        // Null is returned when no rule is set, when the lookup gives null or an empty string, or
        // when the lookup looks unresolved.
        if (this.rule != null) {
            postfix = getString("DEFAULT_VALUE");
            // An unresolved key comes back ending with the key itself.
            if (postfix != null && !postfix.isEmpty() &&
                !postfix.endsWith("DEFAULT_VALUE")) {
                return postfix;
            }
        }
        return null;
    }

    /**
     * Returns a custom name that can be displayed in the UI.
     * Object uses this name instead of the default name.
     * @return a custom name, which is used instead of default name.
     */
    @Deprecated
    public LocalizedString getDisplayName()
    {
        return displayName;
    }

    /**
     * Sets a new display name, which can be used in the UI.
     *
     * @param displayName a new custom name to use instead of the default name.
     */
    @Deprecated
    public void setDisplayName(LocalizedString displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Sets a new display description, which can be used in the UI.
     *
     * @param displayDescription a new custom display description,
     * which is used instead of default description.
     */
    @Deprecated
    public void setDisplayDescription(LocalizedString displayDescription)
    {
        this.displayDescription = displayDescription;
    }

    /**
     * Returns a custom description that can be displayed in the UI.
     * The description will be used instead of the default description.
     * @return a custom description used instead of default description.
     */
    @Deprecated
    public LocalizedString getDisplayDescription()
    {
        return displayDescription;
    }

    /**
     * Returns the type of the parameter, which is one of the values declared within the
     * <code>ConstraintParameterTypeEnumeration</code>.
     *
     * @return the type of the parameter.
     */
    public abstract ConstraintParameterTypeEnumeration getType();

    /**
     * Sets the value of this <code>ConstraintParameter</code>.
     *
     * @param newValue the new value for this <code>ConstraintParameter</code>.
     */
    public void setValue(Object newValue)
    {
        // The value is stored only when it differs by equals, or when it changes between null and
        // non-null. Setting null over a non-null value does store null. Setting an equal value
        // leaves the panel flag untouched.
        if (value != null && !value.equals(newValue) || value == null && newValue != null) {
            this.value = newValue;
            // Activate the "update pending" state of the setting panel if exists
            if (settingPanel != null) {
                settingPanel.setUpdatePending(true);
            }
        }
    }

    /**
     * Returns the current value of this <code>ConstraintParameter</code>.
     *
     * @return the current value of this <code>ConstraintParameter</code>.
     */
    public Object getValue()
    {
        return this.value;
    }

    /**
     * Returns the current value as a <code>String</code>.
     *
     * @return the current value as a <code>String</code>.
     */
    public abstract String getValueAsString();

    /**
     * Returns the name of this <code>ConstraintParameter</code>.
     *
     * @see java.lang.Object#toString()
     * @return the name of this <code>ConstraintParameter</code>.
     */
    @Override
    public String toString()
    {
        // Lists and combo boxes that show the parameter display its UI name.
        return getName();
    }

    /**
     * Clones the value of this <code>ConstraintParameter</code>.
     *
     * @return the clone of the value of this <code>ConstraintParameter</code>.
     */
    public abstract Object cloneValue();

    /**
     * Returns the DOM (Document Object Model) element representing this rule parameter for the
     * XML conversion.
     *
     * @return a JDOM element representing this rule parameter.
     */
    @Override
    public Element getDOMElement()
    {
        // Builds Parameter with parametertype SIMPLE, holding DisplayInfo (DisplayName,
        // DisplayComment) and then DisplayValue. The value is written only as the text from
        // getValueAsString.
        Element paramElement = new SafElement("Parameter");
        paramElement.setAttribute("parametertype", "SIMPLE");
        Element displayInfoElement = new SafElement("DisplayInfo");
        Element displayNameElement = new SafElement("DisplayName");
        Element displayCommentElement = new SafElement("DisplayComment");
        displayNameElement.addContent(getName());
        displayCommentElement.addContent(getDescription());
        displayInfoElement.addContent(displayNameElement);
        displayInfoElement.addContent(displayCommentElement);
        Element displayValueElement = new SafElement("DisplayValue");
        displayValueElement.addContent(getValueAsString());
        paramElement.addContent(displayInfoElement);
        paramElement.addContent(displayValueElement);
        return paramElement;
    }
}
