/*
 * Collects a hyperlink's address, topic and file options; callers read them back through the
 * getters after OK. The relative option is usable only while the address is a file. Three places
 * keep this in step: the file box listener, the editing constructor and the browse handler. OK is
 * refused while the trimmed address is empty.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits a hyperlink: its address (a URL or a file, which may be stored relative to the model's
 * file) and its topic. OK needs an address.
 */
@ExtensionInterface
public class HyperlinkEditorDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final JTextField urlField = new JTextField(30);
    private final JTextField topicField = new JTextField(30);
    private final JCheckBox fileBox = new JCheckBox();
    private final JCheckBox relativeBox = new JCheckBox();

    /**
     * A dialog for a new hyperlink.
     */
    public HyperlinkEditorDialog(Window owner)
    {
        super(owner, getString("HyperlinkEditorDialog.TITLE"));
        fileBox.setText(getString("HyperlinkEditorDialog.File"));
        relativeBox.setText(getString("HyperlinkEditorDialog.Relative"));
        // The listener reacts only to user clicks, because setSelected in code fires no action
        // event. Any code that selects fileBox must therefore enable this box itself.
        fileBox.addActionListener(e -> relativeBox.setEnabled(fileBox.isSelected()));
        // A new hyperlink starts as a URL, so relative stays off until the file box is ticked.
        relativeBox.setEnabled(false);
        setFocusComponent(urlField);
        initialize();
    }

    /**
     * A dialog that shows the values of a hyperlink.
     */
    public HyperlinkEditorDialog(Hyperlink hyperlink)
    {
        // The base constructor runs first, with the application frame as owner; the fields then
        // take the hyperlink's values.
        this(Application.getApplication().getFrame());
        urlField.setText(hyperlink.getUrl());
        topicField.setText(hyperlink.getTopic());
        fileBox.setSelected(hyperlink.isFile());
        relativeBox.setSelected(hyperlink.isRelative());
        // Set directly because the setSelected call on fileBox above does not trigger its
        // listener.
        relativeBox.setEnabled(hyperlink.isFile());
    }

    private static String getString(String key)
    {
        return HyperlinkPlugin.getInstance().getString(key);
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JButton browse = new JButton(getString("HyperlinkEditorDialog.Browse"));
        browse.addActionListener(e -> browse());
        JPanel urlPanel = new JPanel(new BorderLayout(4, 0));
        urlPanel.add(urlField, BorderLayout.CENTER);
        urlPanel.add(browse, BorderLayout.EAST);
        // Zero rows with two columns means rows grow as needed. This gives label and field pairs,
        // with the two check boxes sharing the last row; six components make three rows.
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.add(new JLabel(getString("HyperlinkEditorDialog.Url")));
        panel.add(urlPanel);
        panel.add(new JLabel(getString("HyperlinkEditorDialog.Topic")));
        panel.add(topicField);
        panel.add(fileBox);
        panel.add(relativeBox);
        return panel;
    }

    private void browse()
    {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            // Stores the absolute path and marks the link as a file, so relative can then be
            // chosen.
            urlField.setText(file.getAbsolutePath());
            fileBox.setSelected(true);
            relativeBox.setEnabled(true);
        }
    }

    @Override
    protected void okPressed()
    {
        // Trimmed, so an address made only of spaces also counts as empty.
        if (getUrl().isEmpty())
        {
            JOptionPane.showMessageDialog(this, getString("HyperlinkEditorDialog.NoUrl"), getTitle(),
                JOptionPane.WARNING_MESSAGE);
            // Returning before super.okPressed skips the base OK handling while the address is
            // missing.
            return;
        }
        super.okPressed();
    }

    public String getUrl()
    {
        // Callers get the address without leading or trailing spaces.
        return urlField.getText().trim();
    }

    public String getTopic()
    {
        return topicField.getText().trim();
    }

    public boolean isFile()
    {
        return fileBox.isSelected();
    }

    /**
     * @return true if a file is to be stored relative to the model's file
     */
    public boolean isRelative()
    {
        return fileBox.isSelected() && relativeBox.isSelected();
    }
}
