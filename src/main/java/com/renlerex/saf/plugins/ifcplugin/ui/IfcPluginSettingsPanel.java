/*
 * Edits two settings of the IFC plug-in: the property sets ignored on import and the character set
 * of IFC files. reset copies the plug-in's current values into the text area and combo box, and
 * commit parses them back into the plug-in. The constructor builds the layout and then calls
 * reset, so the panel opens with the stored values.
 */
package com.renlerex.saf.plugins.ifcplugin.ui;

import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Settings panel of the IFC plug-in: the property sets that are ignored on import, one name or
 * pattern a line, and the character set of the IFC files.
 */
@ExtensionInterface
public final class IfcPluginSettingsPanel
    extends PluginSettingsPanel
{
    private static final long serialVersionUID = 1L;

    private final IfcPlugin plugin;

    private final JTextArea ignoredPropertySetsArea = new JTextArea(8, 30);

    /**
     * Lists every charset the JVM offers, by canonical name and in sorted order, since
     * availableCharsets returns a sorted map.
     */
    private final JComboBox<String> charsetBox =
        new JComboBox<>(Charset.availableCharsets().keySet().toArray(new String[0]));

    public IfcPluginSettingsPanel(IfcPlugin plugin)
    {
        this.plugin = plugin;
        ResourceBundle res = plugin.getResources();
        setName(res.getString("IfcPluginSettingsPanel.Name"));
        setLayout(new BorderLayout());

        JPanel ignoredPanel = new JPanel(new BorderLayout());
        ignoredPanel.setBorder(BorderFactory.createTitledBorder(
            res.getString("IfcPluginSettingsPanel.IgnoredPropertySets")));
        ignoredPanel.add(new JScrollPane(ignoredPropertySetsArea), BorderLayout.CENTER);
        add(ignoredPanel, BorderLayout.CENTER);

        JPanel charsetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        charsetPanel.add(new JLabel(res.getString("IfcPluginSettingsPanel.Charset")));
        charsetPanel.add(charsetBox);
        add(charsetPanel, BorderLayout.SOUTH);

        // Called last, after both widgets have been added.
        reset();
    }

    @Override
    public boolean commit()
    {
        // Blank lines are dropped; every other line is one property set name or pattern.
        List<String> ignored = new ArrayList<>();
        // Splitting on an optional carriage return accepts both Windows and Unix line endings. For
        // example, "Pset_A\r\n\r\n  Pset_B " gives the list [Pset_A, Pset_B].
        for (String line : ignoredPropertySetsArea.getText().split("\\r?\\n")) {
            if (line.trim().length() > 0) {
                ignored.add(line.trim());
            }
        }
        plugin.setIgnoredPropertysets(ignored);
        plugin.setCharSet((String) charsetBox.getSelectedItem());
        // No input is rejected: commit always reports success.
        return true;
    }

    @Override
    public void reset()
    {
        // Joining with "\n" matches the split in commit, so an unedited panel commits the same
        // list it was given.
        ignoredPropertySetsArea.setText(String.join("\n", plugin.getIgnoredPropertysets()));
        charsetBox.setSelectedItem(plugin.getCharset().name());
    }
}
