/*
 * Checks the entities chosen by the component filters against the include-type value filters and
 * reports one problem for each requirement an entity fails. initialize creates the two filter
 * parameters and the one-column categorization table when they are absent, and wires the table's
 * editor, renderer and row insertion. preCheck copies the value filters into a field that check
 * reads for every entity, so preCheck must run before check. preCheck also sends a summary of
 * model disciplines and filter settings to the analytics plugin. reportWrongValue builds a problem
 * key, name and comment from the entity class, property, operator, expected value and actual
 * value, and files the problem under a category derived from the categorization table.
 */
package com.renlerex.constraints.construction.propertyruletemplatewithfilters;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;

/**
 * RULE TEMPLATE WITH FILTERS with multiple Property Filters.
 *
 */
@ExtensionInterface
public final class PropertyRuleTemplateWithFilters extends RuleLogic
{
    /** Enumeration for parameters. */
    private enum Parameters
    {
        /** Component filters to specify which entities this constraint checks. */
        rpComponentFilters,
        /** Table parameter for problem categorization. */
        rpCategorization,
        /** Filter parameter for specifying the valueFilters to be checked on the components. */
        rpValueFilters
    }

    /**
     * Details of the filters for the suitable EntityProperty (including the suitable value) for
     * each entity that passes the ComponentFilter.
     */
    private ArrayList<ClassAndPropertyFilter> valueFilters = null;

    @Override
    public void initialize()
    {
        // Each parameter is created only when it is absent, so existing parameters and their
        // settings are reused.
        if (getControlParameter(Parameters.rpComponentFilters.name()) == null)
        {
            createFilterParameter(Parameters.rpComponentFilters.name());
        }
        if (getControlParameter(Parameters.rpValueFilters.name()) == null)
        {
            createFilterParameter(Parameters.rpValueFilters.name());
        }
        if (getControlParameter(Parameters.rpCategorization.name()) == null)
        {
            createTableParameter(Parameters.rpCategorization.name(), new String[] { "property" });
        }

        TableParameter table =
            (TableParameter)getControlParameter(Parameters.rpCategorization.name());
        table.setSettingParameterPanel(new TableParameterSettingPanel(table)
        {
            @Override
            public void addRow()
            {
                // A new row holds one cell, the component-type identification, as its default
                // categorization.
                Vector<Object> row = new Vector<Object>(1);
                row.add(IdentificationType.TYPE);

                int selectedRow = getTable().getSelectedRow();
                DefaultTableParameterModel model =
                    (DefaultTableParameterModel)getTable().getModel();
                // With a row selected, the new row is inserted at that index, pushing the selected
                // row down; otherwise it goes to the end.
                if (selectedRow != -1)
                {
                    model.insertRow(selectedRow, row);
                }
                else
                {
                    model.addRow(row);
                }
            }
        });

        // use property selection dialog for categorization column in table
        JTable table2 = table.getTable();
        // Cells are edited through the categorization editor from ConstraintUtils, offered the
        // "ComponentType" option, and shown as localized strings by the renderer.
        table2.setDefaultEditor(
            Object.class,
            ConstraintUtils.getCategorizationCellEditor(new String[] { "ComponentType" }, this));
        table2.setDefaultRenderer(Object.class, new ConstraintUtils.LocalizedStringRenderer(this));
    }

    @Override
    public Class< ? extends Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return ((FilterParameter)getControlParameter(Parameters.rpComponentFilters.name())).getFilter();
    }

    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        String irrelevantComment =
            ConstraintUtils
                .getCommonIrrelevantComment((FilterParameter)getControlParameter(Parameters.rpComponentFilters.name()));
        // Evaluation is possible only when the common irrelevant comment is empty; otherwise that
        // text explains why not.
        return new EvaluationPossibleState(irrelevantComment.length() == 0, irrelevantComment);
    }

    @Override
    public void preCheck()
    {
        // get the Filterparameters and save the ClassAndPropertyFilters for use
        FilterParameter pf = (FilterParameter)getControlParameter(Parameters.rpValueFilters.name());
        // A new list each run, filled by getFilters, so filters from an earlier run are not kept.
        valueFilters = new ArrayList<>();
        pf.getFilters(valueFilters);

        collectDataForRevulytics();
    }

    public void collectDataForRevulytics()
    {
        List<String> parameterData = new ArrayList<>(); // For Revulytics metrics

        Model contextModel = getTargetModel();
        // Discipline counts are gathered only when the target model is an SModel.
        if (contextModel instanceof SModel)
        {
            SModel model = (SModel)contextModel; // For Revulytics metrics

            // Model (Domain)
            Map<String, Integer> modelCounter = new HashMap<>();
            // Counts models per domain display name; two models in one domain and one in another
            // give a map such as {A=2, B=1}, whose HashMap entry order is not fixed.
            for (SModel smodel : model.findAll(SModel.class))
            {
                String discipline = smodel.getDomain().getDisplayName();
                if (modelCounter.containsKey(discipline))
                {
                    modelCounter.put(discipline, modelCounter.get(discipline) + 1);
                }
                else
                {
                    modelCounter.put(discipline, 1);
                }
            }
            // parameterData alternates a label with the data that follows it.
            parameterData.add("Discipline");
            parameterData.add(modelCounter.toString());
        }

        // Component filters
        Object componentFilters =
            ((FilterParameter)getControlParameter(Parameters.rpComponentFilters.name())).getValue();
        parameterData.add("Components");

        // The cast expects the parameter value to be a Vector; elements that are not
        // ClassAndPropertyFilter are skipped.
        for (Object filter : (Vector< ? >)componentFilters)
        {
            if (filter instanceof ClassAndPropertyFilter)
                ((ClassAndPropertyFilter)filter).addFilterDataToList(parameterData);
        }

        parameterData.add("Requirements");

        // Value filters
        for (ClassAndPropertyFilter vfilter : valueFilters)
        {
            vfilter.addFilterDataToList(parameterData);
        }

        // The whole list is sent as one string under a fixed event name.
        AnalyticsPlugin.getInstance().track(
            "RULE_PARAMETER_230",
            "Rule Parameters",
            parameterData.toString());
    }

    @Override
    public void check(Entity e)
    {
        // Report every applicable include filter that the entity does not pass
        for (ClassAndPropertyFilter filter : valueFilters)
        {
            // Only include filters are evaluated; filters in any other state are ignored here.
            if (filter.getFilterState() == ClassAndPropertyFilter.FilterState.include)
            {
                Class< ? extends Entity> clazz = filter.getClazz();
                // The filter applies when its class is Entity itself, meaning any entity, or
                // exactly the entity's runtime class; a filter on a superclass does not match a
                // subclass.
                if (Entity.class == clazz || clazz == e.getClass())
                {
                    // reject if the value does not meet an operator-type requirement with the
                    // property
                    // and the target value
                    if (!filter.accept(e))
                    {
                        reportWrongValue(e, filter);
                    }
                }
            }
        }
    }

    @Override
    public void postCheck()
    {
        // Nothing to do here
    }

    /**
     * Reports issue with a wrong property value.
     *
     * @param e The entity
     * @param filter The filter
     */
    private void reportWrongValue(Entity e, ClassAndPropertyFilter filter)
    {
        // Build problem name.
        StringBuilder sb = new StringBuilder("WrongValueProblem$");
        // Categories come from the entity's values for the categorization table columns; sb is
        // passed in before the parameters are appended below.
        String[] categories =
            ConstraintUtils.getCategories(e, (TableParameter)getControlParameter(Parameters.rpCategorization.name()));
        ProblemCategory category = getCategories(sb, categories);

        PropertyReference property = filter.getPropertyReference();
        String actualValue = property.getStringValue(e);

        String expectedObject = property.getStringValue(filter.getTargetValue());
        // Angle brackets are replaced with "&lt" and "&gt" (with no semicolon), so "<=" becomes
        // "&lt=".
        String operator = filter.getOperator().toString().replace("<", "&lt").replace(">", "&gt");

        // Five parameters in fixed order: class name, property, operator, expected value, actual
        // value; the last two become empty strings when null.
        Object[] parameters =
            { SEntity.getLocalizedClassName(e.getClass()),
                property.toString(),
                operator,
                expectedObject != null ? expectedObject.toString() : "",
                actualValue != null ? actualValue.toString() : "" };

        // Each parameter is followed by '$', so two failures that differ in class, property,
        // operator, expected value or actual value produce different problem keys.
        for (int i = 0; i < parameters.length; i++)
        {
            sb.append(parameters[i]);
            sb.append('$');
        }

        // Create the problem.
        Problem problem = createProblem(sb.toString(), IssueSeverity.NORMAL);

        // Set name for the problem.
        problem.setName(getString("WrongValueProblem.Name", parameters));

        String comment;
        if (actualValue != null && actualValue.toString().length() != 0)
        {
            // Set comment text.
            comment = getString("WrongValueProblem.Comment", parameters);
        }
        else
        {
            // If the actual value is null or empty
            parameters[4] = getString("WrongValueProblem.ActualValue");
            // The comment is formatted after the actual value slot is replaced with the localized
            // placeholder, while the problem name above still used the empty string.
            comment = getString("WrongValueProblem.Comment", parameters);
        }

        // The same generated comment is kept whichever branch produced it.
        problem.setGeneratedComment(comment);

        // Add the entity (involved component) to the problem.
        problem.addEntity(e);

        // Add the problem into category.
        category.addIssue(problem);
    }
}
