/*
 * Groups a viewpoint's component lists and view settings; IViewPoint supplies this per BCF
 * version. Only visibility is marked required, and the component list has a getter but no setter.
 */
package com.renlerex.bcf.interfaces;

import java.util.List;

import javax.validation.constraints.NotNull;

public interface IComponents {
	
	public List<IComponent> getComponent();
	
	public IViewSetupHints getViewSetupHints();

	public void setViewSetupHints(IViewSetupHints value);

	public IComponentSelection getSelection();

	public void setSelection(IComponentSelection value);

	@NotNull
	public IComponentVisibility getVisibility();

	public void setVisibility(@NotNull IComponentVisibility value);

	public IComponentColoring getColoring();

	public void setColoring(IComponentColoring value);
}
