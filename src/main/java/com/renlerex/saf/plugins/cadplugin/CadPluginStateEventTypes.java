/*
 * Defines the kinds of CAD plugin state change that a CadPluginStateChangedEvent can carry. The
 * private constructor stops outside code from creating more instances, so the eleven constants
 * below are the whole set. Each constant is a distinct object with no fields, so callers tell
 * event types apart by reference comparison (==) on getType().
 */
package com.renlerex.saf.plugins.cadplugin;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class CadPluginStateEventTypes
{
   /* never use constructor */
   private CadPluginStateEventTypes() {
   }

   /**
    * Instances have no name or ordinal, so toString gives only Object's default text; logging an
    * event type does not show which constant it is.
    */
   public static final CadPluginStateEventTypes IMPORT_ENDED = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes IMPORT_STARTED = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes MODEL_OPENED = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes MODEL_SAVED = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes MODEL_CLOSED = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes MODEL_NEW = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes CAD_QUIT = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes CAD_REGISTERED = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes SUB_IMPORT_ENDED = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes SUB_UPDATE_ENDED = new CadPluginStateEventTypes();

   public static final CadPluginStateEventTypes UPDATE_ENDED = new CadPluginStateEventTypes();
}
