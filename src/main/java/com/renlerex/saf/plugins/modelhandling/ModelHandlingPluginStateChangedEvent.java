/*
 * Event telling listeners that models of a ModelHandlingPlugin changed, carrying the event type,
 * the affected models and optional extra information. Listeners read the type and models, or ask
 * whether any affected model is an instance of a given class.
 */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.reflect.Array;
import java.util.Arrays;

@ExtensionInterface
public class ModelHandlingPluginStateChangedEvent<T extends IModel> extends PluginStateChangedEvent<com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin<T>> {

	private static final long serialVersionUID = 1L;
	ModelHandlingPluginStateEventTypes type = null;
	IModel models[] = null;
	Object info = null;

	/**
	 * The constructor.
	 *
	 * @param source Event source.
	 * @param models Models that are affected (e.g. modelClosed).
	 * May be null (e.g. modifiedChanged).
	 */
	public ModelHandlingPluginStateChangedEvent(Object source,
	        com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin<T> plugin,
	        IModel models[],
	        ModelHandlingPluginStateEventTypes type) {
		super(source, plugin);
		this.models = models;
		this.type	= type;
	}

	/**
	 * The constructor.
	 *
	 * @param source Event source.
	 * @param model Model that is affected (e.g. modelClosed).
	 */
    @SuppressWarnings("unchecked")
	public ModelHandlingPluginStateChangedEvent(Object source,
	        com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin<T> plugin,
	        T model,
	        ModelHandlingPluginStateEventTypes type) {
		super(source, plugin);
		// The array has the model's runtime class as component type, so storing a model of another
		// class in it later would throw; a null model fails here on getClass.
		this.models = (T[])Array.newInstance(model.getClass(), 1);
		this.models[0] = model;
		this.type = type;
	}

	/**
	 *
	 * @param source Event source.
	 * @param model Model that is affected (e.g. modelClosed).
	 * May be null (e.g. modifiedChanged).
	 * @param info may have additional information
	 */
    @SuppressWarnings("unchecked")
    public ModelHandlingPluginStateChangedEvent(Object source,
            com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin<T> plugin,
            T model,
            ModelHandlingPluginStateEventTypes type,
			Object info) {
		super(source, plugin);
		// A plain IModel array, so a null model is accepted here, unlike the single-model
		// constructor above.
		this.models = new IModel[]{model};
		this.type = type;
		this.info = info;
	}

	public T getModel() {
		// Throws when the array is null or empty, which only the array constructor can produce.
		return (T)models[0];
	}

	public IModel[] getModels() {
		return this.models;
	}

	public ModelHandlingPluginStateEventTypes getType() {
		return this.type;
	}

	public Object getInfo(){
		return info;
	}

	public boolean isClassRepresentedInModels( Class<? extends Model> checkedClass ){

    	// Same answer as isClassInvolved: false for a null array, true as soon as one model is an
    	// instance of the class.
    	IModel[] allModels = this.models;
    	if(allModels == null){
    		return false;
    	}
    	for(IModel model : allModels){
    		if(checkedClass.isInstance(model)){
    			return true;
    		}
    	}
    	return false;
    }

	@Override
	public String toString() {
		// A null or empty model array shows as "null" before the type.
		IModel first = (this.models == null || this.models.length == 0) ? null : this.models[0];
		return (first == null ? "null" : first.getDisplayName()) + ":" + this.type.toString();
	}

	public boolean isClassInvolved(Class<? extends IModel> givenClass) {
		boolean result = false;
		if (models != null) {
			result = Arrays.asList(models).stream().anyMatch(givenClass::isInstance);
		}
		return result;
	}
}
