package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.CharacterSetChooserPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.charset.Charset;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;

/**
 * Helpers that build common user interface parts.
 */
@ExtensionInterface
public final class CoreUtils
{
    /** The preferences key of the chosen character set. */
    public static final String CHARSET_KEY = "charset";

    private CoreUtils()
    {
    }

    /**
     * A chooser of the character sets of the platform and the given extra names, showing the one
     * stored under "charset" in the preferences, or else the platform default.
     *
     * @param preferences where the chosen character set is stored
     * @param extraCharsets names offered before the platform's character sets, for example PDF
     *            encodings
     */
    public static CharacterSetChooserPanel createCharsetChooser(Preferences preferences,
        String... extraCharsets)
    {
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (String name : extraCharsets)
        {
            model.addElement(name);
        }
        for (String name : Charset.availableCharsets().keySet())
        {
            model.addElement(name);
        }
        CharacterSetChooserPanel chooser = new CharacterSetChooserPanel(model, false);
        chooser.getJComboBox().setSelectedItem(
            preferences.get(CHARSET_KEY, Charset.defaultCharset().name()));
        return chooser;
    }
}
