package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.RuleReportContentFlags;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * The five result filter toggles (critical, moderate, low, rejected, accepted). With none
 * selected every result passes. Selected severities and decisions each narrow the results to
 * those that have one of them. Subclasses apply the filter when a toggle changes.
 */
@ExtensionInterface
public abstract class ResultFilteringButtons
{
    private final AbstractToggleAction[] actions;

    private final AbstractButton[] buttons;

    private final RuleReportContentFlags[] flags = RuleReportContentFlags.values();

    protected ResultFilteringButtons()
    {
        actions = new AbstractToggleAction[flags.length];
        buttons = new AbstractButton[flags.length];
        for (int i = 0; i < flags.length; i++)
        {
            actions[i] = new AbstractToggleAction("ResultFilteringButtons." + flags[i].name(),
                CheckingPlugin.getInstance().getResources(), 0)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonSelectedStateChanged(boolean isSelected)
                {
                    applyFilters();
                }
            };
            JToggleButton button = new JToggleButton(actions[i]);
            button.setModel(actions[i].getButtonModel());
            button.setHideActionText(true);
            buttons[i] = button;
        }
    }

    /**
     * Applies the filter of {@link #getFilter()} wherever it is needed.
     */
    public abstract void applyFilters();

    public AbstractToggleAction[] getActions()
    {
        return actions;
    }

    public AbstractButton[] getButtons()
    {
        return buttons;
    }

    /**
     * @return the flags of the selected toggles
     */
    public RuleReportContentFlags[] getSelectedFlags()
    {
        List<RuleReportContentFlags> selected = new ArrayList<>();
        for (int i = 0; i < flags.length; i++)
        {
            if (actions[i].isSelected())
            {
                selected.add(flags[i]);
            }
        }
        return selected.toArray(new RuleReportContentFlags[selected.size()]);
    }

    /**
     * Returns the filter of the selected toggles.
     *
     * @return the filter; it accepts everything when no toggle is selected
     */
    public ItemFilter getFilter()
    {
        return createFilter(getSelectedFlags());
    }

    /**
     * Builds the result filter of the given flags.
     *
     * @param selectedFlags the severities and decisions to keep
     * @return the filter
     */
    public static ItemFilter createFilter(RuleReportContentFlags[] selectedFlags)
    {
        final List<IssueSeverity> severities = new ArrayList<>();
        final List<DecisionState> states = new ArrayList<>();
        for (RuleReportContentFlags flag : selectedFlags)
        {
            if (flag.getSeverity() != null)
            {
                severities.add(flag.getSeverity());
            }
            else
            {
                states.add(flag.getState());
            }
        }
        if (severities.isEmpty() && states.isEmpty())
        {
            return ItemFilter.ACCEPT_ALL;
        }
        if (severities.isEmpty())
        {
            severities.add(null);
        }
        if (states.isEmpty())
        {
            states.add(null);
        }
        return new ItemFilter<Object>()
        {
            @Override
            public boolean accept(Object item)
            {
                for (IssueSeverity severity : severities)
                {
                    for (DecisionState state : states)
                    {
                        if (hasState(item, severity, state))
                        {
                            return true;
                        }
                    }
                }
                return !(item instanceof ConstraintControlInterface) && !(item instanceof ProblemStateInterface);
            }
        };
    }

    private static boolean hasState(Object item, IssueSeverity severity, DecisionState state)
    {
        if (item instanceof ConstraintControlInterface)
        {
            return ((ConstraintControlInterface) item).hasState(severity, state);
        }
        if (item instanceof ProblemStateInterface)
        {
            return ((ProblemStateInterface) item).hasState(severity, state);
        }
        return false;
    }
}
