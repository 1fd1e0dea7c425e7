package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Installs the font of the user interface.
 */
@ExtensionInterface
public final class Fonts {

    private static boolean installed = false;

    private Fonts() {
    }

    /**
     * Sets the plain variant of the look and feel's label font as the font of every component
     * type, so that all text uses one family. Runs once.
     */
    public static synchronized void installUserInterfaceFont() {
        if (installed) {
            return;
        }
        installed = true;
        UIDefaults defaults = UIManager.getDefaults();
        Font base = defaults.getFont("Label.font");
        if (base == null) {
            return;
        }
        FontUIResource font = new FontUIResource(base.deriveFont(Font.PLAIN));
        Enumeration<Object> keys = defaults.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (key instanceof String && ((String) key).endsWith(".font")
                    && defaults.get(key) instanceof FontUIResource) {
                UIManager.put(key, font);
            }
        }
    }
}
