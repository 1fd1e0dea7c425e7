/*
 * Filter that remembers an SEntity by its id, unique id and concrete class, and later finds the
 * matching entity again in the current product model.
 */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.WithClassFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Enumeration;

@ExtensionInterface
class SEntityProxy extends WithClassFilter<SEntity> {

	private static final long serialVersionUID = 1617816795940602606L;

	private final String uniqueId;
	private final int id;

	SEntityProxy(SEntity e) {
		super(SEntity.class);
		uniqueId = e.getUniqueId();
		id = e.getId();
		setEntityClass((Class<SEntity>) ((Entity)e).getClass().asSubclass(SEntity.class));
	}

	SEntity resolveEntity() {
		// Returns the first match in the current product model, or prints the unique id and
		// returns null when none is found.
		SModel product = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		Enumeration<SEntity> e = product.getEntities(this);
		if (e.hasMoreElements()) {
			return e.nextElement();
		} else {
			System.err.println("Couldn't resolve component: " + uniqueId);
			return null;
		}
	}

	@Override
	public boolean accept(Entity e) {
		// Both ids must match; the int id is compared first, before the string comparison.
		if (id != e.getId())
			return false;
		if (!uniqueId.equals(((SEntity)e).getUniqueId()))
			return false;
		return true;
	}
}
