package com.renlerex.csm.ui;

import com.renlerex.csm.plugins.csethandlingplugin.views.RuleOrRuleSetSelectionInterface;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The rules and rulesets found by a search in the tree of one view. Two groups are equal when they
 * come from the same view, have the same results and were found with the same text.
 */
@ExtensionInterface
public final class RulesetResultGroup
{
    private final DefaultView owner;
    private final ArrayList<Constraint> constraints;
    private final ArrayList<ConstraintModel> constraintModels;
    private final String text;

    /**
     * @param owner the view searched; it implements RuleOrRuleSetSelectionInterface
     */
    public <V extends DefaultView & RuleOrRuleSetSelectionInterface> RulesetResultGroup(V owner,
        ArrayList<Constraint> constraints, ArrayList<ConstraintModel> constraintModels, String text)
    {
        this.owner = owner;
        this.constraints = constraints;
        this.constraintModels = constraintModels;
        this.text = text;
    }

    /**
     * @return the view the results were found in
     */
    public DefaultView getOwnerClass()
    {
        return owner;
    }

    public ArrayList<Constraint> getConstraints()
    {
        return constraints;
    }

    public ArrayList<ConstraintModel> getConstraintModels()
    {
        return constraintModels;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof RulesetResultGroup))
        {
            return false;
        }
        RulesetResultGroup other = (RulesetResultGroup) obj;
        return owner == other.owner && constraints.equals(other.constraints)
            && constraintModels.equals(other.constraintModels) && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(System.identityHashCode(owner), constraints, constraintModels, text);
    }
}
