/*
 * Builds the form lazily on the first createValueComponent call, registering each limit field in
 * rule.valueFields under a side, surface and limit key, and listening to each side's check box. An
 * edit, by Enter or by focus loss, goes to store, which copies both limits of that side and
 * surface into the table. It then goes to refresh, which reconciles the inside and outside limits
 * of every surface, saves them, updates the enabled states and reports the parameter change.
 * updateValue and setEnabled resync the fields only once the form exists.
 */
package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule.Surface;
import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule.SurfaceSide;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits the dimension requirement table of {@link ComponentInsideComponentRule} as a form: one
 * row per checked side (inside, outside) with its check box, and per surface an icon with minimum
 * and maximum length fields. A limit of one side and surface is enabled only when the side is
 * checked and the other side sets no conflicting limit for that surface.
 */
final class DimensionRequirementSettingPanel extends TableParameterSettingPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * This order fixes the rows: Inside on row 0, Outside on row 1.
     */
    private static final SurfaceSide[] SIDES = { SurfaceSide.Inside, SurfaceSide.Outside };

    private final ComponentInsideComponentRule rule;
    /**
     * Stays null until createValueComponent first runs; updateValue and setEnabled test it so they
     * leave the fields alone before then.
     */
    private JPanel form;

    DimensionRequirementSettingPanel(ComponentInsideComponentRule rule, TableParameter parameter)
    {
        super(parameter);
        this.rule = rule;
    }

    @Override
    protected Component createValueComponent()
    {
        // The form is built once; later calls return the same panel, so no field or listener is
        // registered twice.
        if (form == null)
        {
            form = new JPanel(new GridBagLayout());
            int row = 0;
            for (SurfaceSide side : SIDES)
            {
                BooleanParameter check = checkOf(side);
                form.add(check.getSettingParameterPanel().getValueComponent(), constraints(0, row));
                form.add(check.getSettingParameterPanel().getNameComponent(), constraints(1, row));
                check.getSettingParameterPanel().addConstraintParameterChangedListener(e -> refresh());
                // Columns 0 and 1 hold the check box and its name; each surface then takes three
                // columns (icon, min, max), so the first surface starts at column 2 and the second
                // at column 5.
                int column = 2;
                for (Surface surface : Surface.values())
                {
                    // This blank requirement only selects the icon for this side and surface; it
                    // is never stored.
                    DimensionRequirement icon = new DimensionRequirement(surface, side, null, null);
                    form.add(new JLabel(rule.getIcon(icon, "")), constraints(column++, row));
                    form.add(field(side, surface, "min"), constraints(column++, row));
                    form.add(field(side, surface, "max"), constraints(column++, row));
                }
                row++;
            }
            // Runs after every field is in rule.valueFields, because filling and enabling look the
            // fields up by key.
            rule.initUIValuesFromTable();
            rule.updateFieldEnabledStates();
        }
        return form;
    }

    private PositiveOrEmptyValueWithUnitField field(SurfaceSide side, Surface surface, String limit)
    {
        PositiveOrEmptyValueWithUnitField field = new PositiveOrEmptyValueWithUnitField();
        field.setToolTipText(rule.getString(side.name() + surface.name() + "." + limit));
        field.addActionListener(e -> store(side, surface));
        field.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                store(side, surface);
            }
        });
        // The key is side, surface and limit joined by commas, the same string store builds to
        // read the field back.
        rule.valueFields.put(side + "," + surface + "," + limit, field);
        return field;
    }

    private BooleanParameter checkOf(SurfaceSide side)
    {
        ComponentInsideComponentRule.Parameters id = side == SurfaceSide.Inside
            ? ComponentInsideComponentRule.Parameters.rpCheckInnerComponents
            : ComponentInsideComponentRule.Parameters.rpCheckOuterComponents;
        return (BooleanParameter) rule.getControlParameter(id.name());
    }

    /**
     * Writes the limits of the fields of a side and surface into the table.
     */
    private void store(SurfaceSide side, Surface surface)
    {
        // When the table has no row for this side and surface yet, a new requirement is made so
        // the limits can still be saved.
        DimensionRequirement requirement = rule.getAllDimensionRequirementByType(side, surface);
        if (requirement == null)
        {
            requirement = new DimensionRequirement(surface, side, null, null);
        }
        // Both limits are re-read whichever field fired, so the saved pair always matches both
        // fields.
        requirement.minimum = rule.valueFields.get(side + "," + surface + ",min").getValue();
        requirement.maximum = rule.valueFields.get(side + "," + surface + ",max").getValue();
        rule.saveDimensionRequirementToTable(requirement);
        // The new limits must be in the table before refresh recomputes the conflicts between the
        // sides.
        refresh();
    }

    /**
     * Recomputes which limits are enabled from the side check boxes and the limits set.
     */
    private void refresh()
    {
        boolean inner = checkOf(SurfaceSide.Inside).getBooleanValue();
        boolean outer = checkOf(SurfaceSide.Outside).getBooleanValue();
        for (Surface surface : Surface.values())
        {
            DimensionRequirement inside = requirementOf(SurfaceSide.Inside, surface);
            DimensionRequirement outside = requirementOf(SurfaceSide.Outside, surface);
            // Inside and outside of a surface are handled together, since a limit on one side can
            // affect the other; both are then written back.
            rule.checkUIStatesForSurface(inside, outside, inner, outer);
            rule.saveDimensionRequirementToTable(inside);
            rule.saveDimensionRequirementToTable(outside);
        }
        rule.updateFieldEnabledStates();
        // Reports the parameter's change after every limit edit or check box toggle.
        notifyParameterChange();
    }

    private DimensionRequirement requirementOf(SurfaceSide side, Surface surface)
    {
        DimensionRequirement requirement = rule.getAllDimensionRequirementByType(side, surface);
        // A missing row becomes a blank requirement, so refresh always has both sides of each
        // surface.
        return requirement != null ? requirement : new DimensionRequirement(surface, side, null, null);
    }

    @Override
    protected void updateValue(Object value)
    {
        // A table value set from outside is copied into the fields so they do not show stale
        // limits.
        super.updateValue(value);
        if (form != null)
        {
            rule.initUIValuesFromTable();
            rule.updateFieldEnabledStates();
        }
    }

    /**
     * A disabled panel disables every field; enabling it restores the enabled states of the
     * limits.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (form != null)
        {
            if (enabled)
            {
                rule.updateFieldEnabledStates();
            }
            else
            {
                // Every registered limit field is switched off, whatever enabled state it had
                // before.
                rule.valueFields.values().forEach(field -> field.setEnabled(false));
            }
        }
    }

    private static GridBagConstraints constraints(int x, int y)
    {
        // One grid cell, anchored left, not stretched, with the shared insets.
        return new GridBagConstraints(x, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, DefaultConstraintSettingsPanel.COMPONENT_INSETS, 0, 0);
    }
}
