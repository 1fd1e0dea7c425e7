package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;

/**
 * A check box whose text and tool tip are read from resources: key + ".NAME" and key +
 * ".SHORT_DESCRIPTION". Without a ".NAME" entry the text of the key itself is used.
 */
@ExtensionInterface
public class SafCheckBox extends JCheckBox
{
    private static final long serialVersionUID = 1L;

    public SafCheckBox(String key, ResourceBundle resources)
    {
        super(text(resources, key));
        setToolTipText(get(resources, key + ".SHORT_DESCRIPTION"));
        setOpaque(false);
    }

    static String text(ResourceBundle resources, String key)
    {
        String text = get(resources, key + ".NAME");
        if (text == null)
        {
            text = get(resources, key);
        }
        return (text != null) ? text : key;
    }

    static String get(ResourceBundle resources, String key)
    {
        try
        {
            return (resources != null) ? resources.getString(key) : null;
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
}
