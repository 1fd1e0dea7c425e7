package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An entity representing a named group.
 */
@ExtensionInterface
public class Group extends Entity
{
   /**
    * Changing this value makes groups serialized under the old value unreadable.
    */
   final static long serialVersionUID = -1024251915341455378L;

   /**
    * name of the current Group
    */
   public StringProperty name = new StringProperty(this);

   /**
    * Return the text of the name if there is any.
    *
    * @return the name or the default display name when there is no name.
    */
   @Override
   public String getDisplayName()
   {
      if (isDeleted())
      {
         // Entity.delete sets property fields to null, so a deleted group cannot read its name.
         return super.getDisplayName();
      }
      Object label = name.getValue();
      // An unset name falls back to the default display name.
      return label != null ? label.toString() : super.getDisplayName();
   }
}
