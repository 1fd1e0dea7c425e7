package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * A rule of a ruleset, as its parameters, plugin tasks and rule logic see it: its texts and
 * icons come from the rule's own resource bundle.
 */
@ExtensionInterface
public interface Rule
{
    /**
     * @return true once the rule has been removed from its ruleset
     */
    boolean isDeleted();

    /**
     * @param path the path of the icon, relative to the rule's class
     * @return the icon, or null if there is none
     */
    Icon getIcon(String path);

    /**
     * @return the resource bundle of the rule
     */
    ResourceBundle getResourceBundle();

    /**
     * @param key the key of the text
     * @return the text of the key in the rule's resource bundle
     */
    String getString(String key);
}
