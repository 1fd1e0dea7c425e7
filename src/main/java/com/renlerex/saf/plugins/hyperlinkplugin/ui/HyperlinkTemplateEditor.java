/*
 * Shows a dialog that edits one hyperlink template. The constructor copies the template's topic,
 * type and script into three Swing fields before the dialog is initialized. getCustomComponent
 * lays the fields out. Only okPressed writes the edited values back into the template and marks it
 * modified, so closing the dialog any other way leaves the template untouched.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Edits a hyperlink template: its topic, its type (open a URL, run a file, stand-alone) and the
 * script that computes the address of an entity. OK writes the values into the template.
 */
@ExtensionInterface
public class HyperlinkTemplateEditor extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * The dialog edits this template in place; getTemplate returns the same object, not a copy.
     */
    private final HyperlinkTemplate template;

    private final JTextField topicField = new JTextField(30);
    private final JComboBox<HyperlinkTemplate.Type> typeBox = new JComboBox<>(HyperlinkTemplate.Type.values());
    private final JTextArea scriptArea = new JTextArea(12, 50);

    public HyperlinkTemplateEditor(HyperlinkTemplate template)
    {
        super(Application.getApplication().getFrame(),
            HyperlinkPlugin.getInstance().getString("HyperlinkTemplateEditor.TITLE"));
        this.template = template;
        topicField.setText(template.getTopic());
        // A template with no type shows Url, so the combo box always has a selection and okPressed
        // never writes a null type.
        typeBox.setSelectedItem(template.getType() != null ? template.getType() : HyperlinkTemplate.Type.Url);
        scriptArea.setText(template.getJavaScript());
        setFocusComponent(topicField);
        // The fields are filled and the focus component is set before initialize runs.
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        HyperlinkPlugin plugin = HyperlinkPlugin.getInstance();
        // Zero rows with two columns lets the grid grow by pairs: each label sits left of its
        // field.
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
        fields.add(new JLabel(plugin.getString("HyperlinkTemplateEditor.Topic")));
        fields.add(topicField);
        fields.add(new JLabel(plugin.getString("HyperlinkTemplateEditor.Type")));
        fields.add(typeBox);
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.add(fields, BorderLayout.NORTH);
        panel.add(new JScrollPane(scriptArea), BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void okPressed()
    {
        // Only the topic is trimmed; the script is stored exactly as typed, including leading and
        // trailing whitespace.
        template.setTopic(topicField.getText().trim());
        template.setType((HyperlinkTemplate.Type) typeBox.getSelectedItem());
        template.setJavaScript(scriptArea.getText());
        // The template is flagged as changed on OK, even when no value differs from before.
        template.setModified(true);
        // The values are written before the superclass's OK handling runs.
        super.okPressed();
    }

    /**
     * @return the edited template
     */
    public HyperlinkTemplate getTemplate()
    {
        return template;
    }
}
