package com.renlerex.sae.redox;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.MissingResourceException;

/**
 * Relation to be used for grouping entities.
 */
@ExtensionInterface
public class Groups extends DirectedRelation
{
   /**
    * Changing this value makes serialized relations of this type unreadable.
    */
   static final long serialVersionUID = -3506097958942451060L;

   /**
    * Returns the I18N name of this relation, or the simple class name if
    * the resource is missing.
    */
   @Override
   public String getDisplayName()
   {
      String result;
      try
      {
         result = SaeRes.getString("GROUPING");
      }
      catch (MissingResourceException e)
      {
         String className = this.getClass().getName();
         // Falls back to the simple class name, "Groups".
         result = className.substring(Math.max(0, className.lastIndexOf(".") + 1));
      }
      return result;
   }
}
