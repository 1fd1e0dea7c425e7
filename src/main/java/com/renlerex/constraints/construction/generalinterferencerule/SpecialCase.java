/*
 * Represents one optional special case of the general interference constraint, holding a selection
 * flag, two entity filters and a tolerance as parameters registered on the constraint. matches
 * only runs when the case is selected, tries the two filters against the entity pair in both
 * orders, and builds a geometry matcher chosen by the case's id. set copies the id and parameter
 * values from another case and reports whether anything changed.
 */
package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.constraints.construction.GeneralInterferenceConstraint;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Special case of the general interference constraint with its parameters
 */
@ExtensionInterface
public class SpecialCase implements Serializable
{
	private static final long serialVersionUID = -4433380747975857772L;
	private final BooleanParameter caseSelected;
	private final FilterParameter filterParamComp1;
	private final FilterParameter filterParamComp2;
	private final LengthMeasureParameter rpTolerance;

	/**
	 * The id is appended to every parameter name so several cases can sit on the same constraint,
	 * and it also indexes SpecialCaseMatchers, so only 0 to 3 give a matcher.
	 */
	public SpecialCase(GeneralInterferenceConstraint gic, int id)
	{
		this.fpId = id;
		caseSelected = new BooleanParameter(gic, "caseSelected_" + id);
		filterParamComp1 = new FilterParameter(gic, "filterParamComp1_" + id);
		filterParamComp2 = new FilterParameter(gic, "filterParamComp2_" + id);
		rpTolerance = new LengthMeasureParameter(gic, "rpTolerance_" + id);
	}

	/**
	 * Copies the id and the parameter values of the given special case into
	 * this one.
	 * 
	 * @param specialCase
	 *            SpecialCase from which the parameter values will be read from
	 * @return true if some parameter value was changed.
	 */
	public boolean set(SpecialCase specialCase)
	{
		// Combining with |= rather than || keeps every parameter copied even after an earlier one
		// has already reported a change.
		boolean changed = false;
		fpId = specialCase.fpId;
		changed |= setParameterIfChanged(this.caseSelected, specialCase.caseSelected.getValue());
        changed |= setParameterIfChanged(this.rpTolerance, specialCase.rpTolerance.getValue());
        changed |= setParameterIfChanged(this.filterParamComp1, specialCase.filterParamComp1.cloneValue());
        changed |= setParameterIfChanged(this.filterParamComp2, specialCase.filterParamComp2.cloneValue());
		return changed;
	}

	private boolean setParameterIfChanged(ConstraintParameter destinationParameter,
		Object newValue)
	{
		Object oldValue = destinationParameter.getValue();
		// A null old value counts as changed only when the new value is non-null, so null to null
		// is left alone; otherwise equals decides, e.g. 5.0 to 5.0 returns false.
		if (oldValue == null && newValue != null || oldValue != null && !oldValue.equals(newValue))
		{
			destinationParameter.setValue(newValue);
			destinationParameter.getSettingParameterPanel().getValueComponent();
			return true;
		}
		return false;
	}

	public BooleanParameter getCaseSelected()
	{
		return caseSelected;
	}

	public FilterParameter getFilter1()
	{
		return filterParamComp1;
	}

	public FilterParameter getFilter2()
	{
		return filterParamComp2;
	}
	
	public LengthMeasureParameter getToleranceParameter()
	{
		return rpTolerance;
	}

	public int getId()
	{
		return fpId;
	}

	public boolean matches(SEntity component1, SEntity component2)
	{
		if (caseSelected.getBooleanValue())
		{
			EntityFilterInterface filter1 = filterParamComp1.getFilter();
			EntityFilterInterface filter2 = filterParamComp2.getFilter();
			// Trying both orders makes the pair's order irrelevant; the entity accepted by filter1
			// is always passed to the matcher first.
			if (filter1.accept(component1) && filter2.accept(component2))
			{
				return createMatcher(component1, component2).matches();
			} else if (filter1.accept(component2) && filter2.accept(component1))
			{
				return createMatcher(component2, component1).matches();
			}
		}

		// Reached when the case is unselected or neither filter order accepts the pair.
		return false;
	}

	/**
	 * Constant order is significant because createMatcher selects by position: id 0 gives the wall
	 * intersection matcher, 1 the slab intersection, 2 the vertical protrusion and 3 the
	 * horizontal protrusion, so reordering changes what a stored id means.
	 */
	private enum SpecialCaseMatchers
	{
		PIPE_THROUGH_WALL
		{
			@Override
			SpecialCaseGeometryMatcher createMatcher(SEntity specialCaseComp1,
				SEntity specialCaseComp2)
			{
				return new HorizontalOrthogonalIntersectionMatcher(specialCaseComp1,
					specialCaseComp2);
			}
		},
		PIPE_THROUGH_SLAB
		{
			@Override
			SpecialCaseGeometryMatcher createMatcher(SEntity specialCaseComp1,
				SEntity specialCaseComp2)
			{
				return new VerticalOrthogonalIntersectionMatcher(specialCaseComp1,
					specialCaseComp2);
			}
		},
		LIGHT_FIXTURE_THROUG_SLAB
		{
			@Override
			SpecialCaseGeometryMatcher createMatcher(SEntity specialCaseComp1,
				SEntity specialCaseComp2)
			{
				return new VerticalProtusionMatcher(specialCaseComp1, specialCaseComp2);
			}
		},
		TERMINAL_THROUGH_WALL
		{
			@Override
			SpecialCaseGeometryMatcher createMatcher(SEntity specialCaseComp1,
				SEntity specialCaseComp2)
			{
				return new HorizontalProtusionMatcher(specialCaseComp1, specialCaseComp2);
			}
		};
		abstract SpecialCaseGeometryMatcher createMatcher(SEntity component1,
			SEntity component2);
	}

	/**
	 * Create a matcher using the hypothesis ID
	 * 
	 * @param specialCaseComp1
	 *            Special case component 1
	 * @param specialCaseComp2
	 *            Special case component 2
	 * @return {@link SpecialCaseGeometryMatcher} instance
	 */
	private SpecialCaseGeometryMatcher createMatcher(SEntity specialCaseComp1,
		SEntity specialCaseComp2)
	{
		// For example, fpId 3 picks TERMINAL_THROUGH_WALL and yields a HorizontalProtusionMatcher.
		SpecialCaseGeometryMatcher matcher =
			SpecialCaseMatchers.values()[this.fpId].createMatcher(specialCaseComp1,
				specialCaseComp2);
		// The tolerance is stored on the matcher before it is returned, so it is in place when
		// matches runs.
		matcher.tolerance = this.rpTolerance.getDoubleValue();
		return matcher;
	}

	/**
	 * Left non-final because set overwrites it from another case.
	 */
	private int fpId; // Index of the matcher in SpecialCaseMatchers
}
