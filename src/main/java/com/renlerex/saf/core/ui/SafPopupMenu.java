package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup menu for menu items.
 * 
 */
@ExtensionInterface
public class SafPopupMenu extends JPopupMenu
{
   private static final long serialVersionUID = 1L;

   /**
    * Constructor.
    */
   public SafPopupMenu()
   {
      // Heavyweight popups, so the menu can appear above heavyweight components.
      setLightWeightPopupEnabled(false);
   }

   /**
    * Allows to add multiple actions in one operation.
    */
   public final void add(Action[] actions)
   {
      // Each action goes through add(Action), so the module check applies to it.
      for(int i = 0; i < actions.length; i++) {
         add(actions[i]);
      }
   }

   /**
    * Allows to add multiple menu items in one operation.
    */
   public final void add(JMenuItem[] menuItems)
   {
      for(int i = 0; i < menuItems.length; i++) {
         add(menuItems[i]);
      }
   }

   /**
    * Adds action. If action is AbstractSafAction then its module check is done
    * before adding.
    * 
    * @return The added menu item, or a new menu item that is not added if the
    *         action is null or its modules are missing.
    * @see AbstractSafAction
    */
   @Override
   public final JMenuItem add(Action a)
   {
      // A null action, or an AbstractSafAction without enough modules, is not added.
      boolean isSupported = a != null;
      if((a != null) && (a instanceof AbstractSafAction)) {
         isSupported = ((AbstractSafAction)a).isEnoughModules();
      }
      if(isSupported) {
         return (super.add(a));
      }
      else {
         // This item is not part of the menu, so changes to it have no visible effect.
         return new JMenuItem();
      }
   }

   /**
    * Add separator at the end of the menu, unless there is already a separator,
    * in which case no separator is added.
    */
   @Override
   public void addSeparator()
   {
      final int count = getComponentCount();
      final Object c = count > 0 ? getComponent(count - 1) : null;
      // Prevents two separators in a row; an empty menu still gets one.
      if(!(c instanceof Separator)) {
         super.addSeparator();
      }
   }
}
