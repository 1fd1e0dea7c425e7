package com.renlerex.sae.step.model;

import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.ifc.StepModel;
import com.renlerex.sae.step.ifc4.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc4.IFCROOT;

/**
 * IFC4 Model.
 */
public class Ifc4Model extends StepModel {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUniqueID(Object instance) {
        // Stays null for instances that are not IFCROOT and for roots without a GlobalId.
        String sNewId = null;
        if (instance instanceof IFCROOT) {
            IFCROOT root = (IFCROOT) instance;
            IFCGLOBALLYUNIQUEID guid = root.getGlobalId();
            if (guid != null) {
                STRING sId = guid;
                sNewId = sId.getValue();
            }
        }
        return sNewId;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void setUniqueID(Object instance, String id) {
        if (instance instanceof IFCROOT) {
            IFCROOT root = (IFCROOT) instance;
            IFCGLOBALLYUNIQUEID guid = root.getGlobalId();
            // A root without a GlobalId is left unchanged, and no id object is created for it.
            if (guid != null) {
                guid.setValue(id);
            }
        }
    }
}
