/*
 * Shows the texts of a rule (Constraint) or ruleset (ConstraintModel) in form fields and writes
 * edits back to it. showEntityInfo fills the fields while the showing flag is set, so any refresh
 * reached during the filling returns at once and stores nothing. Losing focus on the name, author
 * or description field calls refresh(true). When the panel is editable, storeChanges compares the
 * fields with the entity, writes any difference and marks its model modified; the plugin then
 * announces CURRENT_CSET_CHANGED and the entity is shown again. updateEnabled decides editability
 * from both the editable flag and the kind of entity.
 */
package com.renlerex.csm.plugins.csethandlingplugin.ui;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Shows the name, author, version and description of the selected ruleset or rule, and for a rule
 * the condition on which its sub-rules are checked. In the editing tree the texts can be changed;
 * a change is written to the entity when the field loses focus.
 */
@ExtensionInterface
public class InfoPanel extends ViewPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the label texts, and fires the change event together with its current model.
     */
    private final CSETHandlingPlugin plugin;
    private final JTextField nameField = new JTextField();
    private final JTextField authorField = new JTextField();
    private final JTextField versionField = new JTextField();
    private final JTextArea descriptionArea = new JTextArea(6, 20);
    /**
     * The label and panel of the sub-rule condition are visible only while a rule is shown.
     */
    private final JLabel conditionLabel;
    private final SubRuleCheckingConditionPanel conditionPanel;
    /**
     * Only a request: the fields become editable when this is true and the shown entity is a rule
     * or ruleset.
     */
    private boolean editable = false;
    /** Set while an entity is being shown, so that filling the fields stores nothing. */
    private boolean showing = false;

    /**
     * The shown ruleset or rule; null when nothing is selected.
     */
    Object currentEntity = null;

    public InfoPanel(CSETHandlingPlugin plugin, IView view)
    {
        super(view);
        this.plugin = plugin;
        conditionPanel = new SubRuleCheckingConditionPanel(this);
        conditionLabel = new JLabel(plugin.getString("InfoPanel.SubRulesCondition"));

        // Two-column grid with labels in column 0 and fields in column 1; addRow advances gridy
        // after each row, so the rows stack in call order.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0);
        addRow(panel, gbc, "InfoPanel.Name", nameField);
        addRow(panel, gbc, "InfoPanel.Author", authorField);
        addRow(panel, gbc, "InfoPanel.Version", versionField);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        // Only the description row gets vertical weight and fills both ways, so it takes the spare
        // height. The values are reset before the condition row so that row keeps its natural
        // height.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        addRow(panel, gbc, "InfoPanel.Description", new JScrollPane(descriptionArea));
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        // gridy was advanced by the last addRow, so the condition row sits below the description.
        panel.add(conditionLabel, gbc);
        gbc.gridx = 1;
        panel.add(conditionPanel, gbc);
        setPanel(panel);

        // updateEnabled never touches the version field, so it stays read-only for rules and
        // rulesets alike.
        versionField.setEditable(false);
        // One listener is shared by the three editable text fields. The sub-rule condition has no
        // listener here; it is stored along with the texts when one of these fields loses focus.
        FocusAdapter store = new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                refresh(true);
            }
        };
        nameField.addFocusListener(store);
        authorField.addFocusListener(store);
        descriptionArea.addFocusListener(store);
        // Starts empty, with the condition row hidden and the fields read-only.
        showEntityInfo(null);
    }

    /**
     * Mutates the shared constraints: the label gets no horizontal weight and the field gets all
     * of it, so fields take the spare width. gridy is then incremented for the next row.
     */
    private void addRow(JPanel panel, GridBagConstraints gbc, String key, java.awt.Component field)
    {
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        panel.add(new JLabel(plugin.getString(key)), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        panel.add(field, gbc);
        gbc.gridy++;
    }

    public Object getCurrentEntity()
    {
        return currentEntity;
    }

    /**
     * Whether the texts can be changed; only the rulesets of the editing tree can.
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
        updateEnabled();
    }

    private void updateEnabled()
    {
        // Example: with editable true and a ruleset shown, the texts are editable but the
        // condition panel is disabled; with null shown, nothing is editable.
        boolean canEdit = editable && (currentEntity instanceof Constraint || currentEntity instanceof ConstraintModel);
        nameField.setEditable(canEdit);
        authorField.setEditable(canEdit);
        descriptionArea.setEditable(canEdit);
        conditionPanel.setEnabled(canEdit && currentEntity instanceof Constraint);
    }

    /**
     * Shows a ruleset or a rule; anything else empties the panel.
     */
    public void showEntityInfo(Object entity)
    {
        // The finally resets the flag even if show throws, so later refreshes are not blocked for
        // good.
        showing = true;
        try
        {
            show(entity);
        }
        finally
        {
            showing = false;
        }
    }

    private void show(Object entity)
    {
        // Stored first so that updateEnabled at the end judges the new entity.
        currentEntity = entity;
        // Anything that is neither a rule nor a ruleset, null included, leaves these empty
        // strings.
        String name = "";
        String author = "";
        String version = "";
        String description = "";
        boolean isRule = entity instanceof Constraint;
        if (isRule)
        {
            Constraint constraint = (Constraint) entity;
            name = constraint.getName();
            author = constraint.getAuthor();
            version = constraint.getVersion();
            description = constraint.getExplanation();
            conditionPanel.selectCondition(constraint.getSubRulesCheckingCondition());
        }
        else if (entity instanceof ConstraintModel)
        {
            // A ruleset has no version here, so its version field is emptied.
            ConstraintModel rset = (ConstraintModel) entity;
            name = rset.getDesciptiveName();
            author = rset.getAuthor();
            description = rset.getDescription();
        }
        nameField.setText(name);
        authorField.setText(author);
        versionField.setText(version);
        descriptionArea.setText(description);
        // Puts the caret at the start so a long description is shown from its top.
        descriptionArea.setCaretPosition(0);
        conditionLabel.setVisible(isRule);
        conditionPanel.setVisible(isRule);
        updateEnabled();
    }

    /**
     * Shows the current entity again; with store, the edited texts and sub-rule condition are
     * first written to it, its model is marked modified and the change is announced.
     */
    public void refresh(boolean store)
    {
        // While showEntityInfo runs, the fields are only partly filled, so neither storing nor
        // showing again happens then.
        if (showing)
        {
            return;
        }
        // storeChanges runs only when store and editable are both true. The event is fired only
        // when storeChanges reports a change, so a focus loss without edits announces nothing.
        if (store && editable && storeChanges())
        {
            plugin.firePlugInStateChangedEvent(new CSETHandlingPluginStateChangedEvent(this, plugin,
                plugin.getCurrentModel(), CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED));
        }
        // Reloads the fields from the entity, which after a store holds the edited texts.
        showEntityInfo(currentEntity);
    }

    /**
     * @return whether anything changed
     */
    private boolean storeChanges()
    {
        Model model;
        if (currentEntity instanceof Constraint)
        {
            Constraint constraint = (Constraint) currentEntity;
            // A null condition means the panel has none chosen; it is then left out of both the
            // comparison and the write.
            Constraint.SubRulesCheckingCondition condition = conditionPanel.getCondition();
            // Example: name "A" stored and shown, author null stored and "" shown, same
            // explanation, no condition change. All of these match, so false is returned and
            // nothing is written.
            if (equal(constraint.getName(), nameField.getText()) && equal(constraint.getAuthor(), authorField.getText())
                && equal(constraint.getExplanation(), descriptionArea.getText())
                && (condition == null || condition == constraint.getSubRulesCheckingCondition()))
            {
                return false;
            }
            // All three texts are written together, even when only one differs.
            constraint.setName(nameField.getText());
            constraint.setAuthor(authorField.getText());
            constraint.setExplanation(descriptionArea.getText());
            if (condition != null)
            {
                constraint.setSubRulesCheckingCondition(condition);
            }
            // The model may be null; the modified flag is then not set, but true is still
            // returned.
            model = constraint.getModel();
        }
        else if (currentEntity instanceof ConstraintModel)
        {
            ConstraintModel rset = (ConstraintModel) currentEntity;
            if (equal(rset.getDesciptiveName(), nameField.getText()) && equal(rset.getAuthor(), authorField.getText())
                && equal(rset.getDescription(), descriptionArea.getText()))
            {
                return false;
            }
            rset.setDescriptiveName(nameField.getText());
            rset.setAuthor(authorField.getText());
            rset.setDescription(descriptionArea.getText());
            // A ruleset is itself the model to mark modified.
            model = rset;
        }
        else
        {
            return false;
        }
        if (model != null)
        {
            model.setModified(true);
        }
        return true;
    }

    private static boolean equal(String stored, String shown)
    {
        // A null stored value counts as empty, so an unset author shown as an empty field is not
        // taken for a change.
        return (stored == null ? "" : stored).equals(shown);
    }
}
