package com.renlerex.saf.plugins.checkingplugin.rule.utils;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.List;

/**
 * Accepts the entities of the models whose discipline is selected in a rule's discipline
 * parameter. Selecting ANY, or nothing, accepts every entity.
 */
@ExtensionInterface
public class DisciplineFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    private final EnumerationParameter domainParameter;

    public DisciplineFilter(EnumerationParameter domainParameter)
    {
        this.domainParameter = domainParameter;
    }

    @Override
    public boolean accept(Entity entity)
    {
        List<BuildingIndustryDomains> domains =
            Arrays.asList(ConstraintUtils.getSelectedDisciplines(domainParameter));
        if (domains.isEmpty() || domains.contains(BuildingIndustryDomains.ANY)) {
            return true;
        }
        // The discipline is that of the nearest model part (IFC file) holding the entity.
        Entity current = entity;
        while (current != null && !(current instanceof SModel)) {
            Model model = current.getModel();
            current = model != current ? model : null;
        }
        return current != null && domains.contains(((SModel) current).getDomain());
    }
}
