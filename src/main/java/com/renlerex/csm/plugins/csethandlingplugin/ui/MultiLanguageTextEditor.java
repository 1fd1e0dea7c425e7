/*
 * Builds a dialog that shows, for each given language, a name text field and an HTML description
 * editor, filled from two LocalizedString objects. When OK is pressed, it writes the edited texts
 * back into those same objects. The constructor stores the strings and the language list before
 * calling initialize(), and getCustomComponent lays out one titled panel per language. Two maps
 * link each language to its fields so okPressed can read them back. okPressed closes the dialog as
 * OK only if at least one text changed and as cancel otherwise, so callers can treat an OK result
 * as a real edit.
 */
package com.renlerex.csm.plugins.csethandlingplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The purpose of this class is to provide a text editor dialog box in order to display and set the
 * text of a translatable string.
 */
@ExtensionInterface
public class MultiLanguageTextEditor
    extends OkCancelDialog
{
    private static final long serialVersionUID = -4052780397448261088L;

    /**
     * Edited in place: okPressed puts every name field's text back into this object.
     */
    private LocalizedString names;
    
    private final LocalizedString descriptions;
    
    private String[] languages;
    
    /**
     * Filled by populateLanguageRows with one entry per language; a language listed twice keeps
     * only its later field here, and okPressed walks this map, not the language array.
     */
    HashMap<String, JTextField> languageToTextFieldMap =
            new HashMap<String, JTextField>();
    
    /**
     * Keyed like the name map, but holds the HTML editors for the descriptions.
     */
    HashMap<String, HtmlEditorPanel> languageToDescriptionFieldMap =
            new HashMap<String, HtmlEditorPanel>();
    
    /**
     * Creates a new dialog in order to edit a translatable string.
     * 
     * @param names The translatable name, that can be edited with the dialog.
     * @param descriptions The translatable description, that can be edited with the dialog.
     * @param title The dialog's title.
     * @param languages The languages for which editing fields are shown.
     */
    public MultiLanguageTextEditor(LocalizedString names, LocalizedString descriptions, String title, String[] languages)
    {
        super(title);
        this.names = names;
        this.descriptions = descriptions;
        this.languages = languages;
        
        // Called last so that the languages, names and descriptions read by getCustomComponent are
        // already set.
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel();
        populateLanguageRows(panel);
        JScrollPane scrollpane = new JScrollPane(panel);
        // Drops the scroll pane's border, since each language row already draws a titled border.
        scrollpane.setBorder(null);
        return scrollpane;
    }

    private void populateLanguageRows(Container panel)
    {
        panel.setLayout(new GridBagLayout());
        
        for (int i = 0; i < this.languages.length; ++i)
        {
            JPanel languagePanel = new JPanel(new GridBagLayout());
            languagePanel.setBorder(BorderFactory.createTitledBorder(this.languages[i]));
            
            // Both constraint objects are reused for the second row after the first add;
            // GridBagLayout clones constraints on add, so changing gridy, weighty and insets
            // afterwards does not move components already placed. Labels sit in column 0 with no
            // horizontal weight and fields in column 1 with weightx 1.0, so extra width goes to
            // the fields.
            GridBagConstraints titleConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0);
            GridBagConstraints textFieldConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5,5,0,5), 0, 0);
            
            languagePanel.add(new JLabel("Name"), titleConstraints);
            JLabel descriptionLabel = new JLabel("Decsription");
            ++titleConstraints.gridy;
            // Row 1 gets weighty 1.0, so extra height goes to the description row rather than the
            // name row.
            titleConstraints.weighty = 1.0;
            titleConstraints.insets.top = 31;
            titleConstraints.insets.bottom = 5;
            languagePanel.add(descriptionLabel, titleConstraints);
            
            // The field starts with the name's value for this language and is 20 columns wide.
            String title = this.names.getValue(this.languages[i]);
            JTextField rowTextField = new JTextField(title, 20);
            this.languageToTextFieldMap.put(this.languages[i], rowTextField);
            languagePanel.add(rowTextField, textFieldConstraints);
            
            String description = this.descriptions.getValue(this.languages[i]);
            HtmlEditorPanel htmlPanel = new HtmlEditorPanel(true, true);
            htmlPanel.setText(description);
            this.languageToDescriptionFieldMap.put(this.languages[i], htmlPanel);
            
            ++textFieldConstraints.gridy;
            textFieldConstraints.weighty = 1.0;
            textFieldConstraints.insets.bottom = 5;
            languagePanel.add(htmlPanel, textFieldConstraints);
            
            // Each language panel goes in row i of the outer grid, and rows after the first get a
            // 5-pixel top gap, e.g. i = 0 has top inset 0 and i = 2 has top inset 5.
            panel.add(languagePanel, new GridBagConstraints(0, i, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(i == 0 ? 0 : 5, 0, 0, 0), 0, 0));
        }
    }

    @Override
    protected void okPressed() 
    {
        boolean modified = false;
        String value1 = null;
        String value2 = null;
        // Every field is written back even when unchanged; modified only records whether any text
        // differs.
        for (String key : this.languageToTextFieldMap.keySet()) 
        {
            value1 = this.names.get(key);
            value2 = this.languageToTextFieldMap.get(key).getText();
            this.names.put(key, this.languageToTextFieldMap.get(key).getText());
            // A change counts when the new text differs from the old text. Filling a language that
            // had no value (old is null) with non-empty text also counts.
            if (value2 != null && (value1 == null ? value2.length() > 0 : value1.compareTo(value2) != 0))
            {
                modified = true;
            }
        }
        
        value1 = null;
        value2 = null;
        for (String key : this.languageToDescriptionFieldMap.keySet()) 
        {
            value1 = this.descriptions.get(key);
            value2 = this.languageToDescriptionFieldMap.get(key).getText();
            this.descriptions.put(key, this.languageToDescriptionFieldMap.get(key).getText());
            // Applies the same change rule as for names, here to the HTML description text.
            if (value2 != null && (value1 == null ? value2.length() > 0 : value1.compareTo(value2) != 0))
            {
                modified = true;
            }
        }
        
        // Ending as OK only on a real change lets the caller mark the model modified just then; an
        // unchanged dialog ends as cancel even though the texts were written back.
        if (modified)
            super.okPressed();
        else
            super.cancelPressed();
    }
}
