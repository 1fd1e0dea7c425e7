package com.renlerex.sae.step.model;

import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.ifc.StepModel;
import com.renlerex.sae.step.ifc151.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc151.IFCROOT;

public class Ifc151Model extends StepModel {

	@Override
	public String getUniqueID(Object instance) {
		// Stays null for non-IFCROOT instances and roots without an id.
		String sNewId = null;
		if (instance instanceof IFCROOT) {
			IFCROOT root = (IFCROOT) instance;
			IFCGLOBALLYUNIQUEID guid = root.getProjectId();
			if (guid != null) {
				STRING sId = guid;
				sNewId = sId.getValue();
			}
		}
		return sNewId;
	}
	
	@Override
	public void setUniqueID(Object instance, String id) {
		if (instance instanceof IFCROOT) {
			IFCROOT root = (IFCROOT) instance;
			IFCGLOBALLYUNIQUEID guid = root.getProjectId();
			// Only an existing id object is overwritten; a root without one keeps none, and no id
			// is created.
			if (guid != null) {
				guid.setValue(id);
			}
		}
		
	}

}
