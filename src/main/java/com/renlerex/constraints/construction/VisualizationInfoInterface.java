package com.renlerex.constraints.construction;

import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;

import java.util.Vector;

/**
 * What the construction type visualization tools panel reads from its rule: the rows of component
 * class, type and visibility, the selected storeys, and which components they cover.
 */
interface VisualizationInfoInterface
{
    /**
     * @return one row (class, type, shown, colour) per component type
     */
    Vector getVisualizationInfo();

    String getFirstColumnName();

    String getTypeColumnName();

    Vector getSelectedStories();

    void saveSelectedStories(Vector selStories);

    boolean isItemTypeOk(SEntity item);

    boolean isEntityOk(SEntity ent, String currentType);

    Model getTargetModel();

    Class getEntityClass();
}
