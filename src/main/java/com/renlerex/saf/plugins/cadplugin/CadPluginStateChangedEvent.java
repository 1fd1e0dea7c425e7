package com.renlerex.saf.plugins.cadplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Plugin state changed event object for events related to CAD plugin.
 * <p>
 * @see CadPluginStateEventTypes
 */
@ExtensionInterface
public class CadPluginStateChangedEvent
    extends PluginStateChangedEvent
{
   /**
    * Serial version is fixed at 1 because the event extends a serializable base type.
    */
   private static final long serialVersionUID = 1L;

   private CadPluginStateEventTypes type;
   private Object[] params;
   /**
    * Defaults to false; only the setter changes it, never the constructor.
    */
   private boolean isFreshModel;

   /**
    * Creates a new plugin state changed event with given parameters.
    * <p>
    *
    * @param source the source of this event
    * @param plugin the CAD plugin that raised this event
    * @param type the type of this event
    * @param params the parameters of this event
    */
   public CadPluginStateChangedEvent( Object source, CadPlugin plugin, CadPluginStateEventTypes type, Object[] params )
   {
      super( source, plugin );

      this.type = type;
      // The array is kept by reference, and getParams returns that same array.
      this.params = params;
   }

   /**
    * Returns the parameters of this event.
    * <p>
    *
    * @return the parameters of this event
    */
   public Object[] getParams()
   {
      return params;
   }

   /**
    * Returns the type of this event.
    * <p>
    *
    * @return the type of this event
    */
   public CadPluginStateEventTypes getType()
   {
      return type;
   }

   public void setIsFreshModel( boolean isFreshModel )
   {
      this.isFreshModel = isFreshModel;
   }

   public boolean isFreshModel()
   {
      return isFreshModel;
   }
}
