/*
 * Checks each selected entity by comparing a property value against a target, which is either a
 * constant or a property of the checked entity, across a chosen set of compared components.
 * initialize() creates or migrates the stored control parameters and caches them in fields, so it
 * must run before the other methods. preCheck() decides whether windows, doors and openings join
 * the same-space candidates. check() then runs per entity: it collects candidates for the selected
 * comparison type and hands them to checkQuantifiedComponents, which applies EACH, AT_LEAST_ONE,
 * COUNT or SUM through EntityPair objects. Failures become Problem objects filed under categories,
 * and postCheck() attaches the target model to problems that involve no SEntity.
 */
package com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.database.HasDatabaseProperties;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.StringParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.saf.plugins.filteringplugin.properties.AbstractPropertyReference;
import com.renlerex.saf.plugins.itoplugin.data.RelationColumn;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;

/**
 * Rule for checking the values of design components against each other.
 */
@ExtensionInterface
public final class ComparisonBetweenPropertyValuesRule
        extends RuleLogic
{
    /**
     * Each constant's name() is the key under which a control parameter is looked up or created,
     * so renaming a constant means parameters already held under the old name are no longer found.
     */
    enum Parameters
    {
        rpCheckedComponent,
        rpCheckedComponentProperty,
        rpComparedComponentsType,
        rpRelatedComponentFilter,
        rpComparedComponentsQuantifier,
        rpComparedComponentProperty,
        rpOperator,
        rpTargetValueOption,
        rpCategorization,
        rpNumericTargetType,
        rpTargetValue,
        rpEnumTargetType,

        @Deprecated
        rpComparedProperty,

        rpNumericTargetValue,
        rpRelation,
        rpRelationDirection,
        rpBooleanTargetValue,
        rpFactor,
        rpFollowRelationChain,
        rpUserDefinedRelationName
    }

    /**
     * Selects which components check() compares the checked entity against; CHECKED_COMPONENT
     * compares the entity with itself and bypasses the quantifier, while every other value
     * produces a candidate collection for checkQuantifiedComponents.
     */
    enum ComparedComponentType
    {
        CHECKED_COMPONENT,
        RELATED_COMPONENT,
        SAME_SPACE,
        SAME_WALL,
        SAME_FED_FLOOR,
        SAME_BUILDING;

        /**
         * The resource key is built from the constant name, e.g. SAME_WALL gives
         * "ComparisonBetweenPropertyValuesRule.ComparedComponentType.SAME_WALL"; EnumListRenderer
         * shows this localized text in place of the stored name.
         */
        @Override
        public String toString()
        {
            final String strKey = "ComparisonBetweenPropertyValuesRule.ComparedComponentType." + name();
            return getString(ComparisonBetweenPropertyValuesRule.class, strKey);
        }
    }

    /**
     * Decides how the per-candidate results are combined in checkQuantifiedComponents; the
     * constant name is also part of the resource keys that createQuantifierProblem builds for its
     * messages.
     */
    enum QuantifierTypes
    {
        EACH,
        AT_LEAST_ONE,
        COUNT,
        SUM;

        @Override
        public String toString()
        {
            final String strKey = "ComparisonBetweenPropertyValuesRule.QuantifierTypes." + name();
            return getString(ComparisonBetweenPropertyValuesRule.class, strKey);
        }
    }

    /**
     * Chooses which PropertyReference getTargetReference builds, and therefore whether the target
     * is a constant or a property read from the checked entity.
     */
    enum TargetValueTypes
    {
        STRING,
        NUMERIC,
        ENUMERATION,
        COMPARED_PROPERTY,
        BOOLEAN;

        @Override
        public String toString()
        {
            final String strKey = "ComparisonBetweenPropertyValuesRule.TargetValueTypes." + name();
            return getString(ComparisonBetweenPropertyValuesRule.class, strKey);
        }
    }

    /**
     * The unit in which a constant numeric target is entered; its format both displays the
     * constant and, through the format's class, serves as the quantity type that getConvertedValue
     * uses for unit conversion.
     */
    enum NumericTypes
    {
        AREA, VOLUME, LENGTH, FLOAT;

        @Override
        public String toString()
        {
            final String strKey = "ComparisonBetweenPropertyValuesRule.NumericTypes." + name();
            return getString(ComparisonBetweenPropertyValuesRule.class, strKey);
        }

        /**
         * The format is fetched from UnitSettingPlugin each time rather than cached; the trailing
         * null is reached only when the switch matches no case.
         */
        Format getFormat()
        {
            switch (this)
            {
                case AREA:
                    return UnitSettingPlugin.getInstance().getAreaFormat();
                case VOLUME:
                    return UnitSettingPlugin.getInstance().getVolumeFormat();
                case LENGTH:
                    return UnitSettingPlugin.getInstance().getLengthFormat();
                case FLOAT:
                    return UnitSettingPlugin.getInstance().getDecimalFormat();
            }
            return null;
        }
    }

    /**
     * The operator parameter holds operator keys as strings; this renderer turns each one back
     * into an Operators value so the list shows that value's text. One shared instance serves
     * every list.
     */
    private static class OperatorLisRenderer
            extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        static OperatorLisRenderer instance = new OperatorLisRenderer();

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // Rendering relies on Operators.valueOf accepting the stored key, the same conversion
            // getSelectedOperator uses, so the keys from getOperatorKeys must be names that
            // valueOf recognises.
            if (value instanceof String)
            {
                value = Operators.valueOf(value.toString());
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Displays the enum constant names stored in an enumeration parameter through the constants'
     * localized toString. The static valueOf(String) method is looked up once per renderer and
     * then called reflectively for each cell.
     */
    private class EnumListRenderer
            extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;
        private final Class<? extends Enum<?>> enumClass;
        private Method valueOfMethod;

        EnumListRenderer(final Class<? extends Enum<?>> clazz)
        {
            enumClass = clazz;
            try
            {
                // Every enum class has a public static valueOf(String), so the lookup finds it for
                // the enum classes that initialize passes in.
                valueOfMethod = enumClass.getMethod("valueOf", new Class[]{String.class});
            } catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            } catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            if (value instanceof String)
            {
                try
                {
                    // The receiver is null because valueOf is static. A name that matches no
                    // constant makes valueOf throw, which arrives here as an
                    // InvocationTargetException; the trace is printed and the raw string is
                    // rendered unchanged.
                    value = valueOfMethod.invoke(null, value);
                } catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                } catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                } catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Pairs the checked entity, which supplies the target value, with a related entity, which
     * supplies the compared value. The two references are fetched from the rule lazily and reused
     * for the life of the pair, so one pair builds each reference at most once.
     */
    private final class EntityPair
    {
        private final Entity checkedEntity;
        private final Entity relatedEntity;
        private PropertyReference targetReference = null;
        private PropertyReference comparedReference = null;

        private EntityPair(final Entity ce, final Entity re)
        {
            checkedEntity = ce;
            relatedEntity = re;
        }

        /**
         * A null result is not kept, so a missing reference is requested from the rule again on
         * the next call.
         */
        private PropertyReference getTargetReference()
        {
            if (targetReference == null)
            {
                targetReference = ComparisonBetweenPropertyValuesRule.this.getTargetReference();
            }
            return targetReference;
        }

        /**
         * The target is always evaluated on the checked entity and passed through
         * getConvertedValue, so area, length and volume values are compared in internal units.
         */
        private Object getTargetValue()
        {
            return getConvertedValue(getTargetReference(), checkedEntity);
        }

        /**
         * Same lazy caching as the target reference, with the same re-request when the rule
         * returns null.
         */
        private PropertyReference getComparedReference()
        {
            if (comparedReference == null)
            {
                comparedReference = ComparisonBetweenPropertyValuesRule.this.getComparedReference();
            }
            return comparedReference;
        }

        /**
         * The compared value is read from the related entity; in the CHECKED_COMPONENT case both
         * sides of the pair are the same entity.
         */
        private Object getComparedValue()
        {
            return getConvertedValue(getComparedReference(), relatedEntity);
        }

        /**
         * Returns false only when both sides have a value and the operator rejects them. When
         * either side is missing, a missing-property problem is reported for that side and true is
         * returned, so missing data never becomes a comparison failure. Each value is computed
         * again inside accept rather than reused from the null checks.
         */
        private boolean evaluateOperator(final Operators operator)
        {
            boolean checks = true;
            // Short-circuiting keeps getTargetValue from running on a null reference, because
            // getConvertedValue asks the reference for its quantity type first.
            if (getTargetReference() == null || getTargetValue() == null)
            {
                reportMissingProperty(getTargetReference(), checkedEntity);
                checks = false;
            }
            if (getComparedReference() == null || getComparedValue() == null)
            {
                reportMissingProperty(getComparedReference(),
                        relatedEntity);
                checks = false;
            }
            if (checks)
            {
                // Argument order is compared value first, target second; for an ordering operator
                // the related entity's value is therefore the left-hand operand.
                return operator.accept(getComparedValue(), getTargetValue());
            }
            return true;
        }
    }

    /**
     * Builds the fully qualified names of the relation classes that RelationColumn provides. These
     * strings are the choices of rpRelation, and Class.forName turns them back into classes in
     * getRelationReference and ClassListRenderer.
     */
    @SuppressWarnings("unchecked")
    private static String[] getRelationClassNames()
    {
        final Class<? extends Entity>[] relationClasses = RelationColumn.getRelationClasses();
        final String[] relationClassNames = new String[relationClasses.length];
        for (int i = 0; i < relationClasses.length; ++i)
        {
            relationClassNames[i] = relationClasses[i].getName();
        }
        return relationClassNames;
    }

    /**
     * Cached control parameters that initialize assigns. They stay null until it runs, so check,
     * the reference builders and the renderers all depend on initialize having run first.
     */
    FilterParameter checkedComponentFilter = null;
    EnumerationParameter comparedComponentsType = null;
    FilterParameter relatedComponentFilter = null;
    EnumerationParameter comparedComponentsQuantifier = null;
    EnumerationParameter comparisonOperator = null;
    EnumerationParameter targetValueOption = null;
    TableParameter categorization = null;
    EnumerationParameter numericTargetType = null;
    StringParameter targetValue = null;
    RealParameter factor = null;
    TableParameter enumTargetType = null;
    RealParameter numericTargetValue = null;
    EnumerationParameter relation = null;
    BooleanParameter relationDirection = null;
    BooleanParameter booleanTargetValue = null;
    PropertyParameter comparedProperty = null;
    PropertyParameter checkedProperty = null;
    BooleanParameter followRelationChain = null;
    StringParameter userDefinedRelationName = null;
    /**
     * Created on first use by getSettingsPanel and reused afterwards.
     */
    private ComparisonBetweenPropertyValuesRuleSettingsPanel settingsPanel;
    /**
     * Set by preCheck before a run and read by checkSameSpaceComponents to decide whether doors,
     * windows and openings of the spaces are also candidates.
     */
    private boolean includesWindowsDoorsOpenings;

    /**
     * Each parameter is created only when absent, so existing values survive; older
     * representations are migrated. All parameters are then cached in fields, renderers are
     * installed, the relation choices are synchronised, and the categorization table gets its
     * editor, renderer and row-adding behaviour.
     */
    public void initialize()
    {
        if (getControlParameter(Parameters.rpCheckedComponent.name()) == null)
        {
            createFilterParameter(Parameters.rpCheckedComponent.name());
        }
        if (getControlParameter(Parameters.rpComparedComponentsType.name()) == null)
        {
            createEnumParameter(Parameters.rpComparedComponentsType.name(),
                    ComparedComponentType.values());
        }
        if (getControlParameter(Parameters.rpRelatedComponentFilter.name()) == null)
        {
            createFilterParameter(Parameters.rpRelatedComponentFilter.name());
        }
        if (getControlParameter(Parameters.rpComparedComponentsQuantifier.name()) == null)
        {
            createEnumParameter(Parameters.rpComparedComponentsQuantifier.name(),
                    QuantifierTypes.values());
        }
        if (getControlParameter(Parameters.rpOperator.name()) == null)
        {
            // The initial choices are the keys of the number operators; getSelectedOperator later
            // converts the selected key back with Operators.valueOf.
            createEnumerationParameter(Parameters.rpOperator.name(),
                    getOperatorKeys(Operators.getNumberOperators()), false);
        }
        if (getControlParameter(Parameters.rpTargetValueOption.name()) == null)
        {
            createEnumParameter(Parameters.rpTargetValueOption.name(), TargetValueTypes.values());
        }
        if (getControlParameter(Parameters.rpCategorization.name()) == null)
        {
            // One column of categorization entries; new rows come from the addRow override
            // installed below.
            createTableParameter(Parameters.rpCategorization.name(),
                    new String[]{"property"});
        }
        if (getControlParameter(Parameters.rpNumericTargetType.name()) == null)
        {
            createEnumParameter(Parameters.rpNumericTargetType.name(), NumericTypes.values());
        }
        if (getControlParameter(Parameters.rpTargetValue.name()) == null)
        {
            createStringParameter(Parameters.rpTargetValue.name());
        }
        if (getControlParameter(Parameters.rpEnumTargetType.name()) == null)
        {
            createTableParameter(Parameters.rpEnumTargetType.name(),
                    new String[]{"value"});
        }
        // An older StringParameter is replaced by a fresh RealParameter. Unlike
        // getPropertyParameter, this branch does not carry the old value across to the new
        // parameter.
        if (getControlParameter(Parameters.rpNumericTargetValue.name()) == null)
        {
            createRealParameter(Parameters.rpNumericTargetValue.name());
        }
        else if (getControlParameter(Parameters.rpNumericTargetValue.name()) instanceof StringParameter)
        {
            // Older settings stored this value as a string parameter
            removeParameter(Parameters.rpNumericTargetValue.name());
            createRealParameter(Parameters.rpNumericTargetValue.name());
        }
        if (getControlParameter(Parameters.rpRelation.name()) == null)
        {
            createEnumerationParameter(Parameters.rpRelation.name(),
                    getRelationClassNames(), false);
        }
        if (getControlParameter(Parameters.rpRelationDirection.name()) == null)
        {
            createBooleanParameter(Parameters.rpRelationDirection.name());
        }
        if (getControlParameter(Parameters.rpBooleanTargetValue.name()) == null)
        {
            createBooleanParameter(Parameters.rpBooleanTargetValue.name());
        }
        if (getControlParameter(Parameters.rpFactor.name()) == null)
        {
            createRealParameter(Parameters.rpFactor.name());
        }
        if (getControlParameter(Parameters.rpFollowRelationChain.name()) == null)
        {
            createBooleanParameter(Parameters.rpFollowRelationChain.name());
        }
        if (getControlParameter(Parameters.rpUserDefinedRelationName.name()) == null)
        {
            createStringParameter(Parameters.rpUserDefinedRelationName.name());
        }

        checkedComponentFilter =
                (FilterParameter) getControlParameter(Parameters.rpCheckedComponent.name());
        // rpCheckedComponentProperty and rpComparedComponentProperty are not created in the block
        // above; getPropertyParameter creates them here, or migrates an older string form while
        // keeping its value.
        checkedProperty = getPropertyParameter(Parameters.rpCheckedComponentProperty.name());
        comparedComponentsType =
                (EnumerationParameter) getControlParameter(Parameters.rpComparedComponentsType
                        .name());
        relatedComponentFilter =
                (FilterParameter) getControlParameter(Parameters.rpRelatedComponentFilter.name());
        comparedComponentsQuantifier =
                (EnumerationParameter) getControlParameter(Parameters.rpComparedComponentsQuantifier
                        .name());
        comparedProperty =
                getPropertyParameter(Parameters.rpComparedComponentProperty.name());
        comparisonOperator =
                (EnumerationParameter) getControlParameter(Parameters.rpOperator.name());
        targetValueOption =
                (EnumerationParameter) getControlParameter(Parameters.rpTargetValueOption.name());
        categorization =
                (TableParameter) getControlParameter(Parameters.rpCategorization.name());
        numericTargetType =
                (EnumerationParameter) getControlParameter(Parameters.rpNumericTargetType.name());
        targetValue = (StringParameter) getControlParameter(Parameters.rpTargetValue.name());
        factor = (RealParameter) getControlParameter(Parameters.rpFactor.name());

        enumTargetType = (TableParameter) getControlParameter(Parameters.rpEnumTargetType.name());
        // ConstantEnumerationPropertyReference reads column 0 of this table, so a table that has
        // no columns first gets a "value" column.
        if (enumTargetType.getTableModel().getColumnCount() == 0)
        {
            enumTargetType.setColumnIDs(new String[]{"value"});
        }
        numericTargetValue =
                (RealParameter) getControlParameter(Parameters.rpNumericTargetValue.name());
        relation = (EnumerationParameter) getControlParameter(Parameters.rpRelation.name());
        relationDirection =
                (BooleanParameter) getControlParameter(Parameters.rpRelationDirection.name());
        booleanTargetValue =
                (BooleanParameter) getControlParameter(Parameters.rpBooleanTargetValue.name());
        followRelationChain =
                (BooleanParameter) getControlParameter(Parameters.rpFollowRelationChain.name());
        userDefinedRelationName =
                (StringParameter) getControlParameter(Parameters.rpUserDefinedRelationName.name());

        // The parameters store plain strings (operator keys, enum names, class names); these
        // renderers only change how those strings are displayed.
        comparisonOperator.setRenderer(OperatorLisRenderer.instance);
        comparedComponentsType.setRenderer(new EnumListRenderer(ComparedComponentType.class));
        comparedComponentsQuantifier.setRenderer(new EnumListRenderer(QuantifierTypes.class));
        targetValueOption.setRenderer(new EnumListRenderer(TargetValueTypes.class));
        numericTargetType.setRenderer(new EnumListRenderer(NumericTypes.class));
        relation.setRenderer(ClassListRenderer.INSTANCE);
        // The relation choices are refreshed first so that the class name which
        // setSelectedRelation may select exists in the model. applySelectedRelation then writes
        // back whichever relation getRelationReference resolves; a user-defined name that no
        // longer resolves falls back to the selected class, and the name is cleared.
        updateRelationChoices();
        applySelectedRelation();

        TableParameter categorization =
                (TableParameter) getControlParameter(Parameters.rpCategorization.name());

        // New rows start with IdentificationType.TYPE. With a row selected the new row is inserted
        // at that index, pushing the selected row down; with no selection (index -1) it is
        // appended.
        categorization.setSettingParameterPanel(new TableParameterSettingPanel(categorization)
        {

            @Override
            public void addRow()
            {
                Vector<Object> defaultRow = new Vector<Object>(1);
                defaultRow.add(IdentificationType.TYPE);
                int selected = getTable().getSelectedRow();
                DefaultTableParameterModel model =
                        (DefaultTableParameterModel) getTable().getModel();
                if (selected != -1)
                {
                    model.insertRow(selected, defaultRow);
                }
                else
                {
                    model.addRow(defaultRow);
                }
            }

        });
        // One editor and one renderer cover every cell type; the editor offers categorization
        // choices for "ComponentType", and the renderer shows localized text.
        JTable table = categorization.getTable();
        table.setDefaultEditor(Object.class, ConstraintUtils
                .getCategorizationCellEditor(new String[]{"ComponentType"}, this));
        table.setDefaultRenderer(Object.class, new ConstraintUtils.LocalizedStringRenderer(this));
    }

    /**
     * The model is rebuilt only when its size differs from the number of relation classes, so a
     * list of equal length but different content is left as it is. The selection is saved before
     * removeAllElements and restored afterwards, because removing all elements also drops the
     * selection.
     */
    private void updateRelationChoices()
    {
        final String[] choices = getRelationClassNames();
        final DefaultComboBoxModel model = relation.getEnumValue();
        if (model.getSize() != choices.length)
        {
            final Object currentChoice = model.getSelectedItem();
            model.removeAllElements();
            for (String element : choices)
            {
                model.addElement(element);
            }
            if (currentChoice != null)
            {
                model.setSelectedItem(currentChoice);
            }
        }
    }

    /**
     * Normalises the two relation parameters so that they agree with each other; initialize calls
     * it once after the choices are refreshed.
     */
    private void applySelectedRelation()
    {
        setSelectedRelation(getRelationReference());
    }

    /**
     * A user-defined relation name takes precedence when UserDefinedRelations resolves it.
     * Otherwise the selected class name is loaded and narrowed with asSubclass(Relation.class),
     * which throws ClassCastException for a class that is not a Relation. Null comes back when
     * nothing is selected or the class cannot be loaded.
     */
    public RelationReference getRelationReference()
    {
        final String relationName = (String) userDefinedRelationName.getValue();
        if (relationName != null)
        {
            UserDefinedRelations rel =
                    UserDefinedRelations.getRelationByName(relationName);
            if (rel != null)
            {
                return RelationReference.getRelationReference(
                        HasDatabaseProperties.class,
                        rel);
            }
        }

        final Object selectedItem = relation.getEnumValue().getSelectedItem();
        if (selectedItem != null)
        {
            try
            {
                return RelationReference.getRelationReference(Class.forName(selectedItem
                        .toString()).asSubclass(Relation.class), null);
            } catch (ClassNotFoundException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Leaves exactly one parameter describing the relation: a user-defined relation stores its
     * enum name and leaves the class selection untouched, while a class relation sets the
     * selection and clears the name to null, so getRelationReference will not prefer a stale name.
     * A null argument changes nothing.
     */
    public void setSelectedRelation(final RelationReference rel)
    {
        if (rel != null)
        {
            final boolean userDefined = rel.isUserDefinedRelation();
            if (!userDefined)
            {
                relation.setSelectedItem(rel.getRelationClass().getName());
            }

            userDefinedRelationName.setValue(userDefined ? rel.getRelationEnum().name()
                    : null);
        }
    }

    /**
     * Returns the existing PropertyParameter, converts an older StringParameter by removing it and
     * creating a property parameter under the same name with the old value, or creates a new one
     * when the name is absent.
     */
    private PropertyParameter getPropertyParameter(final String name)
    {
        final ConstraintParameter cp = getControlParameter(name);
        if (cp instanceof PropertyParameter)
        {
            return (PropertyParameter) cp;
        }
        else if (cp instanceof StringParameter)
        {
            // Property parameters used to be stored as string parameters

            final Object val = ((StringParameter) cp).getValue();
            removeParameter(name);
            PropertyParameter pp = createPropertyParameter(name);
            pp.setValue(val);
            return pp;
        }
        else
        {
            return createPropertyParameter(name);
        }
    }

    /**
     * Keeps the order of the given operators, so index i of the result is the key of operators[i].
     */
    String[] getOperatorKeys(final OperatorInterface[] operators)
    {
        final String[] operatorKeys = new String[operators.length];
        for (int i = 0; i < operators.length; ++i)
        {
            operatorKeys[i] = operators[i].getKey();
        }
        return operatorKeys;
    }

    /**
     * Enum constant names, not localized text, become the choices, so getSelectedEnum can match
     * the selection by name(); the localized display comes from EnumListRenderer. The parameter
     * name is reused here for any enum array.
     */
    private void createEnumParameter(final String key,
                                     final Enum<?>[] comparedComponentTypes)
    {

        final String[] enumNames = new String[comparedComponentTypes.length];
        for (int i = 0; i < comparedComponentTypes.length; ++i)
        {
            enumNames[i] = comparedComponentTypes[i].name();
        }

        createEnumerationParameter(key, enumNames, false);
    }

    /**
     * The filter of the checked-component parameter decides which entities the framework passes to
     * check().
     */
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return ((FilterParameter) getControlParameter(Parameters.rpCheckedComponent.name()))
                .getFilter();
    }

    /**
     * Returns the root Entity class; any narrowing of the checked entities comes from the filter
     * returned by getEntityFilter.
     */
    public Class<? extends Entity> getCheckedClass()
    {
        return Entity.class;
    }

    /**
     * The comparison type and the operator are read from the parameters on every call, so they
     * reflect the current settings of the rule.
     */
    @Override
    public void check(Entity checkedEntity)
    {
        ComparedComponentType comparedComponentType =
                getSelectedEnum(comparedComponentsType, ComparedComponentType.values());
        Operators operator = getSelectedOperator();
        switch (comparedComponentType)
        {
            case CHECKED_COMPONENT:
                // Pairing the entity with itself compares two properties of the same component; no
                // quantifier is involved, and at most one problem arises for each entity.
                final EntityPair entities = new EntityPair(checkedEntity, checkedEntity);
                if (!entities.evaluateOperator(operator))
                {
                    createComparisonProblem(entities, operator);
                }
                break;
            case SAME_SPACE:
                checkSameSpaceComponents(checkedEntity, operator);
                break;
            case SAME_WALL:
                checkWallOpeningComponents(checkedEntity, operator);
                break;
            case SAME_FED_FLOOR:
                checkFederatedFloorComponents(checkedEntity, operator);
                break;
            case SAME_BUILDING:
                checkSameBuildingComponents(checkedEntity, operator);
                break;
            case RELATED_COMPONENT:
                // Related entities are reached through the configured relation, in the configured
                // direction, either one step or along the whole chain depending on
                // followRelationChain; the related-component filter is then applied to this set.
                final SortedSet<Entity> relatedComponents =
                        getUnFilteredRelatedComponents(
                                checkedEntity,
                                getRelationReference(),
                                relationDirection.getBooleanValue(),
                                followRelationChain.getBooleanValue());

                final EntityFilterInterface filter = getRelatedComponentFilter();
                if (filter != null)
                {
                    // The iterator's remove() drops rejected entities during iteration without a
                    // ConcurrentModificationException.
                    for (final Iterator<Entity> it = relatedComponents.iterator(); it.hasNext(); )
                    {
                        final Entity entity = it.next();
                        if (!filter.accept(entity))
                        {
                            it.remove();
                        }
                    }
                }
                checkQuantifiedComponents(checkedEntity, relatedComponents, operator);
                break;
            default:
                break;
        }
    }

    /**
     * immediateNeighbors true passes a depth of Integer.MAX_VALUE, false passes 1; check supplies
     * the follow-relation-chain flag for it. User-defined relations fill a new TreeSet, while
     * class relations return the set produced by getRelated.
     */
    public static SortedSet<Entity> getUnFilteredRelatedComponents(final Entity checkedEntity,
                                                                   final RelationReference relationReference,
                                                                   final boolean reverseTraversal,
                                                                   final boolean immediateNeighbors)
    {
        if (relationReference.isUserDefinedRelation())
        {
            final SortedSet<Entity> relatedComponents = new TreeSet<Entity>();

            checkedEntity.getRelated(
                    relationReference.getRelationEnum(),
                    reverseTraversal,
                    Entity.class,
                    immediateNeighbors ? Integer.MAX_VALUE : 1,
                    relatedComponents);

            return relatedComponents;
        }
        else
        {
            return checkedEntity.getRelated(
                    relationReference.getRelationClass(),
                    reverseTraversal,
                    Entity.class,
                    immediateNeighbors ? Integer.MAX_VALUE : 1);
        }
    }

    /**
     * Builds the wall group of the checked entity. A wall yields itself, its openings and the
     * doors and windows filling them. A door or window yields the walls voided by the openings it
     * fills, plus each such wall's group. An opening yields the groups of the walls it voids. Any
     * other entity yields an empty set, which still reaches the quantifier.
     */
    private void checkWallOpeningComponents(final Entity checkedEntity,
                                            final Operators operator)
    {
        final HashSet<Entity> relatedComponents = new HashSet<>();
        if (checkedEntity instanceof SWall)
        {
            // Checked component is a wall -> collect openings (and opening contents) of the wall
            collectOpeningsOfWall((SWall) checkedEntity, relatedComponents);
        }
        else if (checkedEntity instanceof SDoor || checkedEntity instanceof SWindow)
        {
            // Checked component is a door or a window -> collect the walls of its openings and their contents
            final SortedSet<SOpening> openings =
                    checkedEntity.getRelated(SFills.class, true, SOpening.class);
            for (final SOpening opening : openings)
            {
                collectWallsFromOpening(opening, relatedComponents);
            }
        }
        else if (checkedEntity instanceof SOpening)
        {
            collectWallsFromOpening((SOpening) checkedEntity, relatedComponents);
        }
        final EntityFilterInterface filter = getRelatedComponentFilter();

        // collectOpeningsOfWall re-adds a checked door, window or opening through its wall, so it
        // is removed here. Example: door D in opening O of wall W, which also has window X in
        // opening P, gives {W, O, P, X} once D is removed.
        relatedComponents.remove(checkedEntity);

        for (final Iterator<Entity> it = relatedComponents.iterator(); it.hasNext(); )
        {
            final Entity entity = it.next();
            // getRelatedComponentFilter never returns null, so no null check is needed here.
            if (!filter.accept(entity))
            {
                it.remove();
            }
        }
        checkQuantifiedComponents(checkedEntity, relatedComponents, operator);
    }

    /**
     * SVoids is followed in reverse from the opening to the walls it cuts, and each wall's whole
     * group is collected into the shared set; the HashSet absorbs duplicates when several openings
     * share a wall.
     */
    private void collectWallsFromOpening(final SOpening checkedEntity,
                                         final HashSet<Entity> relatedComponents)
    {
        final SortedSet<SWall> affectedWalls =
                checkedEntity.getRelated(SVoids.class, true, SWall.class);
        for (final SWall wall : affectedWalls)
        {
            collectOpeningsOfWall(wall, relatedComponents);
        }
    }

    /**
     * The wall itself is added first; its openings come from SVoids in the forward direction, and
     * the windows and doors in those openings come from SFills in the forward direction.
     */
    private void collectOpeningsOfWall(final SWall checkedEntity,
                                       final HashSet<Entity> relatedComponents)
    {
        relatedComponents.add(checkedEntity);
        final SortedSet<SOpening> openings =
                checkedEntity.getRelated(SVoids.class, false, SOpening.class);
        relatedComponents.addAll(openings);

        for (final SOpening opening : openings)
        {
            final SortedSet<SWindow> windows =
                    opening.getRelated(SFills.class, false, SWindow.class);
            relatedComponents.addAll(windows);
            final SortedSet<SDoor> doors =
                    opening.getRelated(SFills.class, false, SDoor.class);
            relatedComponents.addAll(doors);
        }
    }

    /**
     * The selected item is an operator key stored as a string; Operators.valueOf turns it into the
     * operator used for evaluation.
     */
    private Operators getSelectedOperator()
    {
        return Operators.valueOf((String) comparisonOperator.getEnumValue().getSelectedItem());
    }

    /**
     * Matches the selected item against each constant's name() in array order. Null comes back
     * when nothing is selected or no name matches. The unchecked cast holds because the returned
     * value comes from the T[] argument.
     */
    @SuppressWarnings("unchecked")
    static <T extends Enum<?>> T getSelectedEnum(final EnumerationParameter parameter,
                                                 final T[] enumValues)
    {
        final Object item = parameter.getEnumValue().getSelectedItem();
        for (final Enum<?> value : enumValues)
        {
            if (value.name().equals(item))
            {
                return (T) value;
            }
        }
        return null;
    }

    /**
     * The spaces are the checked space itself, or for any other SEntity the nearest spaces reached
     * by following NearestSpaces in reverse. Entities in those spaces are gathered one step
     * forward, filtered, and the checked entity is excluded. When no space is found the quantifier
     * is never run, so even AT_LEAST_ONE and COUNT report nothing.
     */
    private void checkSameSpaceComponents(final Entity checkedEntity,
                                          final Operators operator)
    {
        SortedSet<SSpace> spaces = new TreeSet<SSpace>();
        if (checkedEntity instanceof SSpace)
        {
            // Checked component is a space -> no different spaces in relation so just one in the
            // list
            spaces.add((SSpace) checkedEntity);
        }
        else if (checkedEntity instanceof SEntity)
        {
            spaces = checkedEntity.getRelated(UserDefinedRelations.NearestSpaces,
                    true,
                    SSpace.class);
        }

        if (!spaces.isEmpty())
        {
            final EntityFilterInterface filter = getRelatedComponentFilter();
            Set<SEntity> relatedComponents = new HashSet<SEntity>();
            for (SSpace space : spaces)
            {
                // The depth of 1 limits collection to direct members, and the shared output set
                // merges entities that several spaces have in common.
                space.getRelated(UserDefinedRelations.NearestSpaces,
                        false,
                        SEntity.class,
                        1,
                        relatedComponents);
            }

            Set<Entity> accepted = new HashSet<Entity>(relatedComponents.size());
            for (SEntity se : relatedComponents)
            {
                // The identity test drops the checked entity, so it is never compared with itself
                // here.
                if (filter.accept(se) && checkedEntity != se)
                {
                    accepted.add(se);
                }
            }

            // Set by preCheck; when the related filter names no door, window or opening class,
            // these sets are not built at all.
            if (includesWindowsDoorsOpenings)
            {
                Set<SDoor> doors = new HashSet<>();
                Set<SWindow> windows = new HashSet<>();
                Set<SOpening> openings = new HashSet<>();
                for (SSpace space : spaces)
                {
                    ConstructionUtils.getSpaceDoorsWindowsOpenings(space,
                            doors,
                            windows,
                            openings);
                }

                for (SOpening opening : openings)
                {
                    if (filter.accept(opening))
                    {
                        accepted.add(opening);
                    }
                }

                for (SDoor door : doors)
                {
                    if (filter.accept(door))
                    {
                        accepted.add(door);
                    }
                }

                for (SWindow window : windows)
                {
                    if (filter.accept(window))
                    {
                        accepted.add(window);
                    }
                }
            }
            checkQuantifiedComponents(checkedEntity, accepted, operator);
        }
    }

    /**
     * Floors are reached forward from the checked entity through FederatedFloors, and the entities
     * on each floor one step in reverse. These are filtered and the checked entity is excluded. A
     * null or empty floor set skips the quantifier entirely.
     */
    private void checkFederatedFloorComponents(final Entity checkedEntity,
                                               final Operators operator)
    {
        final SortedSet<Item> federatedFloors =
                checkedEntity.getRelated(UserDefinedRelations.FederatedFloors, false);
        if (federatedFloors != null && !federatedFloors.isEmpty())
        {
            Set<SEntity> relatedComponents = new HashSet<SEntity>();
            for (Item floor : federatedFloors)
            {
                floor.getRelated(UserDefinedRelations.FederatedFloors,
                        true,
                        SEntity.class,
                        1,
                        relatedComponents);
            }
            final EntityFilterInterface filter = getRelatedComponentFilter();
            Set<Entity> accepted = new HashSet<Entity>(relatedComponents.size());
            for (SEntity se : relatedComponents)
            {
                if (filter.accept(se) && checkedEntity != se)
                {
                    accepted.add(se);
                }
            }
            checkQuantifiedComponents(checkedEntity, accepted, operator);
        }
    }

    /**
     * Scans every SEntity in the target model that passes the related filter, for each checked
     * entity, and keeps those whose building equals the checked entity's. The checked entity
     * itself is kept when it passes the filter. A non-SEntity, or an entity with no building,
     * leaves the collection empty, yet it still goes to checkQuantifiedComponents, where
     * AT_LEAST_ONE then reports a problem.
     */
    private void checkSameBuildingComponents(final Entity checkedEntity,
                                             final Operators operator)
    {
        Enumeration<? extends Entity> allEntities =
                getTargetModel().getEntities(SEntity.class, getRelatedComponentFilter());
        Collection<Entity> relatedComponents = new ArrayList<Entity>();
        if (checkedEntity instanceof SEntity)
        {
            final SBuilding building = getBuildingOf((SEntity) checkedEntity);
            if (building != null)
            {
                while (allEntities.hasMoreElements())
                {
                    SEntity se = (SEntity) allEntities.nextElement();
                    if (building.equals(getBuildingOf(se)))
                    {
                        relatedComponents.add(se);
                    }
                }
            }
        }
        checkQuantifiedComponents(checkedEntity, relatedComponents, operator);
    }

    /**
     * Follows getContainer upward until it reaches an SBuilding or runs out of containers; a
     * building returns itself, and an entity with no building ancestor returns null.
     */
    private SBuilding getBuildingOf(SEntity entity)
    {
        SEntity sentity = entity;
        while (sentity != null && !(sentity instanceof SBuilding))
        {
            sentity = sentity.getContainer();
        }
        SBuilding b = null;
        if (sentity instanceof SBuilding)
        {
            b = (SBuilding) sentity;
        }
        return b;
    }

    /**
     * Falls back to an accept-all filter both when no filter is set and when the filter holds no
     * class-and-property entries, so an empty related filter accepts every candidate instead of
     * none.
     */
    private EntityFilterInterface getRelatedComponentFilter()
    {
        final EntityFilterInterface filter = relatedComponentFilter.getFilter();
        if (filter == null)
        {
            return Utils.ACCEPT_ALL_FILTER;
        }
        final Vector<ClassAndPropertyFilter> filterList = new Vector<ClassAndPropertyFilter>();
        relatedComponentFilter.getFilters(filterList);
        if (filterList.size() == 0)
        {
            return Utils.ACCEPT_ALL_FILTER;
        }
        return filter;
    }

    /**
     * The quantifier is read from the parameters on each call. EACH and AT_LEAST_ONE go through
     * EntityPair.evaluateOperator, while COUNT and SUM apply the operator themselves to an
     * aggregate and to the target read from the checked entity.
     */
    private void checkQuantifiedComponents(final Entity checkedEntity,
                                           final Collection<Entity> relatedComponents,
                                           final Operators operator)
    {
        final QuantifierTypes quantifier =
                getSelectedEnum(comparedComponentsQuantifier, QuantifierTypes.values());
        switch (quantifier)
        {
            // Every failing pair produces its own comparison problem; an empty collection produces
            // none.
            case EACH:
                for (final Entity entity : relatedComponents)
                {
                    final EntityPair entities = new EntityPair(checkedEntity, entity);
                    if (!entities.evaluateOperator(operator))
                    {
                        createComparisonProblem(entities, operator);
                    }
                }
                break;
            // The search stops at the first pair that passes. A pair with a missing value also
            // counts as passing, because evaluateOperator returns true after reporting it. An
            // empty collection always fails and reports "0" as the current value.
            case AT_LEAST_ONE:
                boolean atLeastOneMatch = false;
                final ArrayList<EntityPair> entities = new ArrayList<EntityPair>();
                for (final Entity entity : relatedComponents)
                {
                    final EntityPair entityPair = new EntityPair(checkedEntity, entity);
                    if (entityPair.evaluateOperator(getSelectedOperator()))
                    {
                        atLeastOneMatch = true;
                        break;
                    }
                    entities.add(entityPair);
                }
                if (!atLeastOneMatch)
                {
                    createQuantifierProblem(
                            checkedEntity,
                            operator,
                            QuantifierTypes.AT_LEAST_ONE,
                            relatedComponents,
                            "0");
                }
                break;
            case COUNT:
                // The target comes from the checked entity; the compared side is the number of
                // candidates rather than any property value.
                final EntityPair checkEntitiesCount = new EntityPair(checkedEntity, checkedEntity);

                final Number numberOfSelected = (Number) checkEntitiesCount.getTargetValue();
                if (numberOfSelected != null)
                {
                    final Number relatedComponentsNumber;
                    // The count is boxed to match the target's type, so the operator compares like
                    // with like. Example: a target of 3.0 with two candidates evaluates
                    // accept(2.0, 3.0); an Integer target of 3 evaluates accept(2, 3).
                    if (numberOfSelected instanceof Double)
                    {
                        relatedComponentsNumber = Double.valueOf(relatedComponents.size());
                    }
                    else
                    {
                        relatedComponentsNumber = Integer.valueOf(relatedComponents.size());
                    }
                    if (!operator.accept(relatedComponentsNumber, numberOfSelected))
                    {
                        createQuantifierProblem(
                                checkedEntity,
                                operator,
                                QuantifierTypes.COUNT,
                                relatedComponents,
                                Integer.toString(relatedComponents.size()));
                    }
                }
                else
                {
                    // A missing count target is reported as a missing property and produces no
                    // quantifier problem.
                    reportMissingProperty(checkEntitiesCount.getTargetReference(), checkedEntity);
                }
                break;
            case SUM:
                // Compared values are summed as doubles. Candidates whose value is null are
                // skipped without a missing-property report, unlike in evaluateOperator. Example:
                // values 10.5 and 4.5 sum to 15.0, which is then compared with the target.
                double sum = 0d;
                for (final Entity entity : relatedComponents)
                {
                    final EntityPair entitiesSum = new EntityPair(checkedEntity, entity);
                    final Number relatedValue = (Number) entitiesSum.getComparedValue();
                    if (relatedValue != null)
                    {
                        sum += relatedValue.doubleValue();
                    }
                }

                final EntityPair checkEntities = new EntityPair(checkedEntity, checkedEntity);
                final Number checkValue = (Number) checkEntities.getTargetValue();
                if (checkValue != null)
                {
                    // The sum is the left operand and the target the right, matching the
                    // compared-then-target order used in evaluateOperator.
                    if (!operator.accept(sum, checkValue.doubleValue()))
                    {
                        createQuantifierProblem(
                                checkedEntity,
                                operator,
                                QuantifierTypes.SUM,
                                relatedComponents,
                                checkEntities.getComparedReference().getStringValue(sum));
                    }
                }
                else
                {
                    reportMissingProperty(checkEntities.getTargetReference(), checkedEntity);
                }
                break;
            default:

                break;
        }
    }

    /**
     * Builds a new reference on every call; only EntityPair caches the result. Only the
     * COMPARED_PROPERTY and NUMERIC targets can be wrapped with the factor.
     */
    PropertyReference getTargetReference()
    {
        final TargetValueTypes targetType =
                getSelectedEnum(targetValueOption, TargetValueTypes.values());
        switch (targetType)
        {
            case COMPARED_PROPERTY:
                // The COMPARED_PROPERTY target reads the checked-component property; EntityPair
                // evaluates it on the checked entity.
                return wrapWithFactor(PropertyReferenceSerializer.getPropertyReference(
                        checkedProperty.getValueAsString()));
            case NUMERIC:
                // The constant uses the format of the selected numeric type, and that format's
                // class becomes its quantity type.
                return wrapWithFactor(new ConstantNumericPropertyReference(
                        numericTargetValue.getDoubleValue(),
                        getNumericFormat()));
            case ENUMERATION:
                // The enumeration target reads the table every time its value is requested, so
                // edits to the table take effect without rebuilding the reference.
                return new ConstantEnumerationPropertyReference(enumTargetType);
            case STRING:
                return new ConstantStringPropertyReference(targetValue.getValueAsString());
            case BOOLEAN:
                return new ConstantBooleanPropertyReference(booleanTargetValue
                        .getBooleanValue());
        }
        throw new IllegalStateException(targetType.toString() + " not implemented yet!");
    }

    /**
     * The factor applies to every NUMERIC target, and to a COMPARED_PROPERTY target only when its
     * quantity type is numeric. Because && binds tighter than ||, the numeric test affects only
     * the second case. A factor of exactly 1.0 leaves the reference unwrapped, so the messages and
     * problem types without "Factor" are used. Example: target 2.0 with factor 1.5 evaluates to
     * 3.0.
     */
    private PropertyReference wrapWithFactor(final PropertyReference ref)
    {
        final TargetValueTypes targetType =
                getSelectedEnum(targetValueOption, TargetValueTypes.values());
        if (targetType == TargetValueTypes.NUMERIC ||
                targetType == TargetValueTypes.COMPARED_PROPERTY && isNumericReference(ref))
        {
            final double f = factor.getDoubleValue();
            if (f != 1.0d)
            {
                return new FactoredPropertyReference(ref, f);
            }
        }
        return ref;
    }

    /**
     * Uses the unit format of the selected numeric type for a NUMERIC target.
     */
    private Format getNumericFormat()
    {
        return getSelectedEnum(numericTargetType, NumericTypes.values()).getFormat();
    }

    /**
     * CHECKED_COMPONENT always uses the compared property, whatever the quantifier. For other
     * types, COUNT uses a zero constant of Integer quantity type; COUNT evaluation never reads
     * that value, but isCompatible sees a number type and accepts any numeric target. Every other
     * quantifier uses the compared property.
     */
    PropertyReference getComparedReference()
    {
        ComparedComponentType comparedComponentType =
                getSelectedEnum(comparedComponentsType, ComparedComponentType.values());
        switch (comparedComponentType)
        {
            case CHECKED_COMPONENT:
                return PropertyReferenceSerializer.getPropertyReference(
                        comparedProperty.getValueAsString());
        }
        QuantifierTypes quantifier =
                getSelectedEnum(comparedComponentsQuantifier,
                        QuantifierTypes.values());
        switch (quantifier)
        {
            case COUNT:
                return new ConstantNumericPropertyReference(0d,
                        UnitSettingPlugin.getInstance()
                                .getDecimalFormat(),
                        Integer.class);
        }
        return PropertyReferenceSerializer.getPropertyReference(comparedProperty
                .getValueAsString());
    }

    /**
     * Values whose quantity type is exactly AreaFormat, LengthFormat or VolumeFormat are converted
     * into the rounded internal value; subclasses do not match this == test. A string is first
     * parsed as a double, and one that does not parse is returned unchanged. Example: the string
     * "2.5" under a length quantity becomes Double 2.5 and is then passed to
     * getRoundedInternalValue.
     */
    private Object getConvertedValue(final PropertyReference ref, final Entity entity)
    {
        UnitFormat valueToInternalFormat = null;
        final UnitSettingPlugin unitPlugin = UnitSettingPlugin.getInstance();
        final Class<?> unitClass = ref.getQuantityType();
        if (unitClass == AreaFormat.class)
        {
            valueToInternalFormat = unitPlugin.getAreaFormat();
        }
        else if (unitClass == LengthFormat.class)
        {
            valueToInternalFormat = unitPlugin.getLengthFormat();
        }
        else if (unitClass == VolumeFormat.class)
        {
            valueToInternalFormat = unitPlugin.getVolumeFormat();
        }

        Object propertyObj = ref.getValue(entity);
        if (valueToInternalFormat != null)
        {
            if (propertyObj instanceof String)
            {
                try
                {
                    propertyObj = Double.valueOf(propertyObj.toString());
                } catch (final Exception e)
                {
                    // Nothing to do just ignore unit if the string is not in the correct format
                }
            }
            if (propertyObj instanceof Number)
            {
                propertyObj = valueToInternalFormat
                        .getRoundedInternalValue(((Number) propertyObj).doubleValue());
            }
        }
        return propertyObj;
    }

    /**
     * Compatible when both quantity types are equal, when the first is String and the second is a
     * Collection (the enumeration constant), or when both are number-like. Argument order matters:
     * isEvaluationPossible passes the compared reference first, so a String property against an
     * enumeration target is accepted, but the reverse order would not be.
     */
    public static boolean isCompatible(final PropertyReference ref1, final PropertyReference ref2)
    {
        final Class<?> quantityType1 = ref1.getQuantityType();
        final Class<?> quantityType2 = ref2.getQuantityType();

        return quantityType1.equals(quantityType2) ||
                Collection.class.equals(quantityType2) && String.class.equals(quantityType1) ||
                isNumberClass(quantityType2) && isNumberClass(quantityType1);
    }

    /**
     * Number-like means a subclass of Number or of NumberFormat.
     */
    private static boolean isNumberClass(Class<?> c)
    {
        return Number.class.isAssignableFrom(c) || NumberFormat.class.isAssignableFrom(c);
    }

    /**
     * Builds one problem that covers the checked entity and all compared components, with messages
     * chosen by quantifier and by whether a factor applies.
     */
    private void createQuantifierProblem(final Entity checkedEntity,
                                         final Operators operator,
                                         final QuantifierTypes quantifier,
                                         final Collection<Entity> comparedComponents,
                                         final String currentValue)
    {
        // Problem ID = checked ID, then ":" plus each compared ID, then the operator key with no
        // separator; e.g. checked 5, compared 7 and 9, key k gives "5:7:9k". The order follows the
        // collection's iteration order.
        final StringBuilder code = new StringBuilder(Integer.toString(checkedEntity.getId()));
        for (final Entity entity : comparedComponents)
        {
            code.append(':').append(entity.getId());
        }
        code.append(operator.getKey());
        String problemID = code.toString();
        // Message keys become, for example,
        // "ComparisonBetweenPropertyValuesRule.QuantifierTypes.COUNT.Factor.IssueName" when the
        // target is factored.
        String rName = "ComparisonBetweenPropertyValuesRule.QuantifierTypes." + quantifier.name();

        String factorPostfix = null;
        PropertyReference targetRef = getTargetReference();

        if (targetRef instanceof FactoredPropertyReference)
        {
            final FactoredPropertyReference fpr = (FactoredPropertyReference) targetRef;
            rName += ".Factor";
            // For COUNT the factored target is cut to its integer part; e.g. 2 with factor 1.25
            // gives 2.5, and intValue yields "2". Other quantifiers use the formatted factored
            // value.
            if (quantifier == QuantifierTypes.COUNT)
            {
                final Object convertedValue = getConvertedValue(targetRef, checkedEntity);
                if (convertedValue instanceof Number)
                {
                    factorPostfix = Integer.valueOf(((Number) convertedValue).intValue()).toString();
                }
            }
            else
            {
                factorPostfix = fpr.getFormattedValue(checkedEntity);
            }
        }

        // A fresh target reference is built again here; the text comes from the reference's own
        // formatter applied with the checked entity as argument.
        String trgValue = getTargetReference().getStringValue(checkedEntity);

        String checkedNodeName = checkedEntity.getDisplayName();

        PropertyReference comparedRef = getComparedReference();
        // The argument indices are shared by the name and description templates; argument 6 is the
        // raw factor and argument 7 is the factored value, which is null when no factor applies.
        String issueName = getString(rName + ".IssueName", new Object[]{
                checkedNodeName,     // 0
                targetRef,           // 1
                comparedRef,         // 2
                operator,            // 3
                trgValue,            // 4
                currentValue,        // 5
                Double.valueOf(factor.getDoubleValue()),  // 6
                factorPostfix        // 7
        });

        String issueDesc = getString(rName + ".IssueDesc", new Object[]{
                checkedNodeName,     // 0
                targetRef,           // 1
                comparedRef,         // 2
                operator,            // 3
                trgValue,            // 4
                currentValue,        // 5
                Double.valueOf(factor.getDoubleValue()), // 6
                factorPostfix        // 7
        });

        Problem problem =
                createProblem(problemID, IssueSeverity.NORMAL, issueName, issueDesc);
        // The checked entity and every compared component are attached, so a large candidate set
        // yields a problem listing all of them.
        problem.addEntity(checkedEntity);
        for (final Entity entity : comparedComponents)
        {
            problem.addEntity(entity);
        }

        addProblemToCategories(checkedEntity, problem);
    }

    /**
     * Builds the problem for one failing pair. The ID is "checkedId:relatedId:operatorKey", so the
     * same pair failing under the same operator always gets the same ID.
     */
    private void createComparisonProblem(final EntityPair entities, final Operators operator)
    {
        String problemID = entities.checkedEntity.getId() + ":" + entities.relatedEntity.getId() +
                ":" + operator.getKey();
        // The message key is assembled from parts: the base is "NonMatchingPropertiesOneComponent"
        // when both sides are the same entity, otherwise "NonMatchingProperties". "Constant" is
        // added for a constant target, including a factored constant, and "Factor" for a factored
        // target. Example: a factored NUMERIC target against another entity gives
        // "NonMatchingPropertiesConstantFactor".
        String problemType = entities.checkedEntity == entities.relatedEntity ?
                "NonMatchingPropertiesOneComponent" :
                "NonMatchingProperties";
        String factorPostfix = null;
        PropertyReference targetRef = entities.getTargetReference();
        if (targetRef instanceof ConstantPropertyReference)
        {
            problemType += "Constant";
        }
        if (targetRef instanceof FactoredPropertyReference)
        {
            final FactoredPropertyReference fpr = (FactoredPropertyReference) targetRef;
            if (fpr.ref instanceof ConstantPropertyReference)
            {
                problemType += "Constant";
            }
            problemType += "Factor";

            // The target's string value below comes from the wrapped reference and therefore shows
            // the unfactored value; the factored value appears only in this postfix, the last
            // message argument.
            factorPostfix = fpr.getFormattedValue(entities.checkedEntity);
        }
        // Argument order: checked name, related name, target reference, target text, operator,
        // compared reference, compared text, factor, factored postfix.
        String issueName =
                getString(problemType + ".Name", new Object[]{
                        entities.checkedEntity.getDisplayName(),
                        entities.relatedEntity.getDisplayName(),
                        entities.getTargetReference(),
                        entities.getTargetReference().getStringValue(entities.checkedEntity),
                        operator,
                        entities.getComparedReference(),
                        entities.getComparedReference().getStringValue(entities.relatedEntity),
                        Double.valueOf(factor.getDoubleValue()),
                        factorPostfix});

        String issueDesc =
                getString(problemType + ".Desc", new Object[]{
                        entities.checkedEntity.getDisplayName(),
                        entities.relatedEntity.getDisplayName(),
                        entities.getTargetReference(),
                        entities.getTargetReference().getStringValue(entities.checkedEntity),
                        operator,
                        entities.getComparedReference(),
                        entities.getComparedReference()
                                .getStringValue(entities.relatedEntity),
                        Double.valueOf(factor.getDoubleValue()),
                        factorPostfix});

        Problem problem =
                createProblem(problemID, IssueSeverity.NORMAL, issueName, issueDesc);
        problem.addEntity(entities.checkedEntity);
        problem.addEntity(entities.relatedEntity);

        addProblemToCategories(entities.checkedEntity, problem);
    }

    /**
     * The ID is just the reference's text, so every entity missing the same property gets a
     * problem with the same ID. A null reference becomes "null". These problems have MINOR
     * severity and go into the MISSING_INFORMATION category instead of the categorization
     * categories.
     */
    private void reportMissingProperty(final PropertyReference ref, Entity entity)
    {
        String missingProblemID = String.valueOf(ref);
        String missingIssueName = getString("MissingProperty.Name", new Object[]{String.valueOf(ref)});
        String missingIssueDesc = getString("MissingProperty.Desc", new Object[]{String.valueOf(ref)});

        Problem problem =
                createProblem(missingProblemID,
                        IssueSeverity.MINOR,
                        missingIssueName,
                        missingIssueDesc);
        problem.addEntity(entity);
        // The category's display name is set on every report, using the same localized text each
        // time.
        ProblemCategory category = getCategory("MISSING_INFORMATION");
        category.setName(getString("MissingProperty.Category"));
        category.addIssue(problem);

    }

    /**
     * ConstraintUtils derives the category names for the checked entity from the categorization
     * table; getCategories resolves the matching ProblemCategory, and the issue is added to it.
     */
    private void addProblemToCategories(final Entity checkedEntity, final Problem problem)
    {
        final String[] categories = ConstraintUtils.getCategories(checkedEntity,
                (TableParameter) getControlParameter(Parameters.rpCategorization.name()));
        final StringBuilder categoryIdBuilder = new StringBuilder();
        final ProblemCategory problemCategory = getCategories(categoryIdBuilder, categories);
        problemCategory.addIssue(problem);
    }

    /**
     * With checked components present, evaluation is possible exactly when the compared reference
     * is compatible with the target reference, in that argument order. With none, it is reported
     * as impossible and accompanied by the common irrelevance comment.
     */
    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        if (!this.getCheckedComponents().isEmpty())
        {
            return new EvaluationPossibleState(isCompatible(getComparedReference(),
                    getTargetReference()),
                    getString("ComparisonBetweenPropertyValuesRule.EvaluationFailed"));
        }
        String irrelevantComment = ConstraintUtils.getCommonIrrelevantComment((FilterParameter)
                getControlParameter(Parameters.rpCheckedComponent.name()));
        return new EvaluationPossibleState(false, irrelevantComment);
    }

    /**
     * Runs before the checks of a run and sets includesWindowsDoorsOpenings. The flag is true when
     * the related filter has no entries, or when any entry's class is SWindow, SDoor, SOpening or
     * a supertype of one of them. An SWindow entry sets it; an entry whose class is none of these
     * and no supertype of them does not.
     */
    @Override
    public void preCheck()
    {
        final Collection<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
        relatedComponentFilter.getFilters(filters);

        includesWindowsDoorsOpenings = false;
        if (!filters.isEmpty())
        {
            for (final ClassAndPropertyFilter cpf : filters)
            {
                final Class<?> cl = cpf.getClazz();
                includesWindowsDoorsOpenings |= cl.isAssignableFrom(SWindow.class)
                        || cl.isAssignableFrom(SDoor.class)
                        || cl.isAssignableFrom(SOpening.class);
                // Once the flag is true no later entry can clear it, so the loop stops at the
                // first match.
                if (includesWindowsDoorsOpenings)
                {
                    break;
                }
            }
        }
        else
        {
            includesWindowsDoorsOpenings = true;
        }
    }

    /**
     * Problems whose involved entities include no SEntity, such as missing-property problems on
     * other entity kinds, get the target model attached.
     */
    @Override
    public void postCheck()
    {
        for (Problem problem : rule.getProblems())
        {
            boolean found = false;
            for (Entity involved : problem.getAllInvolvedEntities())
            {
                if (involved instanceof SEntity)
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                problem.addEntity(getTargetModel());
            }
        }
    }

    /**
     * Built on first request and reused; this rule is passed for both constructor arguments.
     */
    @Override
    public ComparisonBetweenPropertyValuesRuleSettingsPanel getSettingsPanel()
    {
        if (settingsPanel == null)
        {
            settingsPanel = new ComparisonBetweenPropertyValuesRuleSettingsPanel(this, this);
        }
        return settingsPanel;
    }

    /**
     * Builds a fresh target reference from the current settings and tests its quantity type.
     */
    boolean isTargetNumeric()
    {
        return isNumericReference(getTargetReference());
    }

    /**
     * Numeric means a Number subtype, or exactly one of the length, area, volume or percent format
     * classes; a constant numeric target carries its format's class as its quantity type and is
     * matched through these format classes.
     */
    boolean isNumericReference(PropertyReference reference)
    {
        final Class<?> cl = reference.getQuantityType();
        return Number.class.isAssignableFrom(cl) ||
                cl == LengthFormat.class ||
                cl == AreaFormat.class ||
                cl == VolumeFormat.class ||
                cl == PercentFormat.class;
    }

    /**
     * Holds a fixed string. getValue, serializeValue and getStringValue all ignore their argument
     * and return that string; its quantity type is String and it offers the string operators.
     */
    public static final class ConstantStringPropertyReference
            extends ConstantPropertyReference
    {
        private static final long serialVersionUID = 1L;
        private final String string;

        public ConstantStringPropertyReference(final String str)
        {
            string = str;
        }

        @Override
        public Object getValue(final Entity entity)
        {
            return string;
        }

        @Override
        public OperatorInterface[] getOperators()
        {
            return Operators.getStringOperators();
        }

        @Override
        public Object serializeValue(final Object value)
        {
            return string;
        }

        @Override
        public Object deserializeValue(final Object value)
        {
            return value;
        }

        @Override
        public String getStringValue(final Object value)
        {
            return string;
        }

        @Override
        public Class<?> getQuantityType()
        {
            return String.class;
        }

        /**
         * Gives a one-element array holding the string, or an empty array when it was constructed
         * with null.
         */
        @Override
        public Object getValues(Entity o)
        {
            Object val = getValue(o);
            if (val == null)
            {
                return new Object[0];
            }
            return new Object[]{val};
        }
    }

    /**
     * Reads column 0 of the table afresh on every getValue call into a TreeSet, which sorts the
     * values and drops duplicates: rows "b", "a", "b" give [a, b]. Each cell is cast to String.
     * The quantity type is Collection, which lets isCompatible accept a String compared property.
     * Serialization returns null in both directions.
     */
    public static final class ConstantEnumerationPropertyReference
            extends ConstantPropertyReference
    {
        private static final long serialVersionUID = 1L;
        private final TableParameter tableParam;

        public ConstantEnumerationPropertyReference(final TableParameter param)
        {
            tableParam = param;
        }

        @Override
        public Object getValue(final Entity entity)
        {
            DefaultTableParameterModel model =
                    tableParam.getTableModel();
            TreeSet<String> ts = new TreeSet<String>();
            for (int i = 0; i < model.getRowCount(); ++i)
            {
                ts.add((String) model.getValueAt(i, 0));
            }
            return ts;
        }

        @Override
        public OperatorInterface[] getOperators()
        {
            return new OperatorInterface[]{
                    Operators.ONE_OF, Operators.NONE_OF
            };
        }

        @Override
        public Object serializeValue(final Object value)
        {
            return null;
        }

        @Override
        public Object deserializeValue(final Object value)
        {
            return null;
        }

        @Override
        public String getStringValue(final Object value)
        {
            // The entity argument is ignored, and the text is the set's standard collection form,
            // e.g. "[a, b]".
            return getValue(null).toString();
        }

        @Override
        public Class<?> getQuantityType()
        {
            return Collection.class;
        }

        @Override
        public Object getValues(Entity o)
        {
            Object val = getValue(o);
            if (val == null)
            {
                return new Object[0];
            }
            return new Object[]{val};
        }

    }

    /**
     * A fixed double with a display format. The public constructor uses the format's class as the
     * quantity type, so getConvertedValue converts it when that class is exactly AreaFormat,
     * LengthFormat or VolumeFormat. The package-private constructor lets the COUNT reference
     * declare Integer instead.
     */
    public static final class ConstantNumericPropertyReference
            extends ConstantPropertyReference
    {
        private static final long serialVersionUID = 1L;
        private final double value;
        private final Format format;
        private final Class<?> quantityType;

        public ConstantNumericPropertyReference(final double v,
                                                final Format f)
        {
            this(v, f, f.getClass());
        }

        ConstantNumericPropertyReference(final double v,
                                         final Format f,
                                         final Class<?> c)
        {
            value = v;
            format = f;
            quantityType = c;
        }

        @Override
        public Object getValue(final Entity entity)
        {
            // The double is autoboxed to a Double, which is why COUNT boxes its candidate count as
            // a Double when the target is this constant.
            return value;
        }

        @Override
        public OperatorInterface[] getOperators()
        {
            return Operators.getNumberOperators();
        }

        @Override
        public Object serializeValue(final Object value)
        {
            return Double.valueOf(this.value);
        }

        @Override
        public Object deserializeValue(final Object value)
        {
            return value;
        }

        @Override
        public String getStringValue(final Object value)
        {
            // A Number argument is formatted, so the SUM message can show the sum through this
            // formatter. Any other argument, including an entity or null, formats the constant
            // itself.
            if (value instanceof Number)
            {
                return format.format(value);
            }
            return format.format(Double.valueOf(this.value));
        }

        @Override
        public Class<?> getQuantityType()
        {
            return quantityType;
        }

        @Override
        public Object getValues(Entity o)
        {
            Object val = getValue(o);
            if (val == null)
            {
                return new Object[0];
            }
            return new Object[]{val};
        }

    }

    /**
     * A fixed Boolean target that supports only the EQUALS and IS_UNDEFINED operators;
     * getStringValue ignores its argument and prints the held value.
     */
    public static final class ConstantBooleanPropertyReference
            extends ConstantPropertyReference
    {
        private static final long serialVersionUID = 1L;

        private final Boolean value;
        static final ConstantBooleanPropertyReference TRUE_REFERENCE =
                new ConstantBooleanPropertyReference(Boolean.TRUE);
        static final ConstantBooleanPropertyReference FALSE_REFERENCE =
                new ConstantBooleanPropertyReference(Boolean.FALSE);
        private static OperatorInterface[] SUPPORTED_OPERATORS = new OperatorInterface[]{
                Operators.EQUALS, Operators.IS_UNDEFINED
        };

        public ConstantBooleanPropertyReference(final Boolean value)
        {
            this.value = value;
        }

        @Override
        public Object getValue(final Entity entity)
        {
            return value;
        }

        @Override
        public OperatorInterface[] getOperators()
        {
            return SUPPORTED_OPERATORS;
        }

        @Override
        public Object serializeValue(final Object value)
        {
            return this.value;
        }

        @Override
        public Object deserializeValue(final Object value)
        {
            return value;
        }

        @Override
        public String getStringValue(final Object value)
        {
            return this.value.toString();
        }

        @Override
        public Class<?> getQuantityType()
        {
            return Boolean.class;
        }

        @Override
        public Object getValues(Entity o)
        {
            Object val = getValue(o);
            if (val == null)
            {
                return new Object[0];
            }
            return new Object[]{val};
        }

    }

    /**
     * Multiplies the wrapped reference's value by a factor. Quantity type, operators,
     * serialization, string formatting and toString all delegate to the wrapped reference, so only
     * getValue reflects the factor.
     */
    private static final class FactoredPropertyReference
            extends AbstractPropertyReference
    {
        private static final long serialVersionUID = 1L;

        private final PropertyReference ref;
        private final double factor;

        FactoredPropertyReference(PropertyReference ref, double factor)
        {
            this.ref = ref;
            this.factor = factor;
        }

        @Override
        public Class<?> getQuantityType()
        {
            return ref.getQuantityType();
        }

        @Override
        public Object getValue(Entity entity)
        {
            // The wrapped reference must yield a Number or null. For example, 2.0 with factor 1.5
            // gives 3.0; null stays null.
            final Number d = (Number) ref.getValue(entity);
            // The result is always a Double, even for an Integer input: 4 with factor 2 gives 8.0.
            return d != null ? Double.valueOf(d.doubleValue() * factor) : null;
        }

        @Override
        public OperatorInterface[] getOperators()
        {
            return ref.getOperators();
        }

        @Override
        public Object serializeValue(Object value)
        {
            return ref.serializeValue(value);
        }

        @Override
        public Object deserializeValue(Object value)
        {
            return ref.deserializeValue(value);
        }

        @Override
        public String getStringValue(Object value)
        {
            return ref.getStringValue(value);
        }

        /**
         * Formats the factored value with the wrapped reference's formatter; e.g. a numeric
         * constant 2.0 with factor 1.5 formats 3.0. getStringValue alone, given an entity, would
         * show the unfactored value instead.
         */
        public String getFormattedValue(Entity e)
        {
            return getStringValue(getValue(e));
        }

        @Override
        public String toString()
        {
            return ref.toString();
        }

        @Override
        public Object getValues(Entity o)
        {
            Object val = getValue(o);
            if (val == null)
            {
                return new Object[0];
            }
            return new Object[]{val};
        }
    }

    /**
     * Base class of the constant targets. Its toString prints the constant's value, so a constant
     * passed as a message argument shows its value.
     */
    static abstract class ConstantPropertyReference
            extends AbstractPropertyReference
    {
        private static final long serialVersionUID = 1L;

        public ConstantPropertyReference()
        {
        }

        @Override
        public String toString()
        {
            // Passing null makes a numeric constant format itself and an enumeration constant
            // print its current set.
            return getStringValue(null);
        }
    }

    /**
     * The rpRelation parameter stores class names; this renderer shows each class's localized name
     * instead. A name that cannot be loaded has its trace printed and is shown as the raw string.
     */
    private static class ClassListRenderer
            extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;
        private static final ClassListRenderer INSTANCE = new ClassListRenderer();

        @Override
        public Component getListCellRendererComponent(final JList<?> list,
                                                      Object value,
                                                      final int index,
                                                      final boolean isSelected,
                                                      final boolean cellHasFocus)
        {

            if (value instanceof String)
            {
                try
                {
                    value = SEntity.getLocalizedClassName(Class.forName(value.toString()));
                } catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }
}
