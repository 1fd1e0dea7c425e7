/*
 * Creates an empty model from the plugin's model factory, registers it with the plugin and fires a
 * MODEL_CREATED state-changed event. The action is enabled only while the plugin is not busy and
 * either allows several models or has none open.
 */
package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

@ExtensionInterface
public class NewModelAction<T extends IModel> extends AbstractPluginAction<ModelHandlingPlugin<T>>
{
  private static final long serialVersionUID = 1L;

  public NewModelAction( ModelHandlingPlugin<T> plugin )
  {
    super( plugin, "NewModelAction.NAME", "NewModelAction.SHORT_DESCRIPTION",
        "NewModelAction.SMALL_ICON", 1 );
  }

  /**
   * Lets subclasses supply their own resource keys; both constructors pass 1 as the last argument.
   */
  protected NewModelAction( ModelHandlingPlugin<T> plugin, String name, String description,
      String smallIcon )
  {
    super( plugin, name, description, smallIcon, 1 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void performAction( ActionEvent event )
  {
    newModel();
  }

  public T newModel()
  {
    // The model is added before the event is fired, so listeners handling MODEL_CREATED find it
    // already registered with the plugin.
    IModel model = ( (ModelHandlingPlugin) plugin ).getModelFactory().createModel();
    ( (ModelHandlingPlugin) plugin ).addModel( model );
    ( (ModelHandlingPlugin) plugin ).firePlugInStateChangedEvent(
        new ModelHandlingPluginStateChangedEvent<>( this, (ModelHandlingPlugin) plugin, model, ModelHandlingPluginStateEventTypes.MODEL_CREATED ) );

    // The cast to T is unchecked, so a factory producing another IModel type fails only where the
    // caller uses the result as T.
    return (T) model;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.renlerex.saf.core.AbstractPluginAction#reactToPluginEvent(com.renlerex.saf.core.PluginStateChangedEvent)
   */
  @Override
  public void reactToPluginEvent( PluginStateChangedEvent event )
  {
    // Enabled when the plugin is not busy and either multiple models are allowed or no model
    // is open yet.
    setEnabled( !getPlugin().isBusy() && (getPlugin().isMultiModelEnabled() == true || getPlugin()
        .getCurrentModel() == null) );
  }
}
