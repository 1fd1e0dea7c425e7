/*
 * Builds a non-modal search dialog over the application frame and turns its text field, checkboxes
 * and list selections into a RulesetSearchFilter. The constructor only lays out components.
 * setVisible refills the classification list from ClassificationPlugin each time the dialog is
 * shown. performSearch reads the current state of every control and passes the filter to the
 * results panel of the search view. Close only hides the dialog, so the same instance can be shown
 * again with its earlier choices kept.
 */
package com.renlerex.csm.ui;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSearchView;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Searches rules and rulesets by text, discipline, component type and classification in the
 * libraries, the ruleset sites and the workspace; the results are shown in the search view.
 */
@ExtensionInterface
public final class SearchRulesetManagerDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    private final JTextField textField = new JTextField(30);
    /**
     * Field initializers call the static box helper, so CSETHandlingPlugin must already have an
     * instance when the dialog is built. At start the three sources and the ruleset and rule name
     * fields are checked; the description, support tag and parameter fields are not.
     */
    private final JCheckBox libraries = box("SearchRulesetManagerDialog.Libraries", true);
    private final JCheckBox rulesets = box("SearchRulesetManagerDialog.Rulesets", true);
    private final JCheckBox workspace = box("SearchRulesetManagerDialog.Workspace", true);
    private final JCheckBox rulesetName = box("SearchRulesetManagerDialog.RulesetName", true);
    private final JCheckBox rulesetDescription = box("SearchRulesetManagerDialog.RulesetDescription", false);
    private final JCheckBox ruleName = box("SearchRulesetManagerDialog.RuleName", true);
    private final JCheckBox ruleDescription = box("SearchRulesetManagerDialog.RuleDescription", false);
    private final JCheckBox supportTag = box("SearchRulesetManagerDialog.SupportTag", false);
    private final JCheckBox parameterName = box("SearchRulesetManagerDialog.ParameterName", false);
    private final JCheckBox parameterDescription = box("SearchRulesetManagerDialog.ParameterDescription", false);
    /**
     * Disciplines and component types are filled once, from BuildingIndustryDomains.
     * Classifications starts with an empty DefaultListModel that setVisible fills, and the cast in
     * setVisible works only because of this model type.
     */
    private final JList<Object> disciplines = new JList<>(BuildingIndustryDomains.getAllDomains());
    private final JList<Object> componentTypes = new JList<>(BuildingIndustryDomains.getAllClasses());
    private final JList<Object> classifications = new JList<>(new DefaultListModel<>());

    public SearchRulesetManagerDialog()
    {
        super(Application.getApplication().getFrame(), getString("SearchRulesetManagerDialog.Title"), false);

        JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        textPanel.add(new JLabel(getString("SearchRulesetManagerDialog.Text")));
        textPanel.add(textField);

        // One row of two equal columns: the sources to search on the left, the fields to search on
        // the right.
        JPanel options = new JPanel(new GridLayout(1, 2));
        options.add(group("SearchRulesetManagerDialog.SearchIn", libraries, rulesets, workspace));
        options.add(group("SearchRulesetManagerDialog.SearchFields", rulesetName, rulesetDescription, ruleName,
            ruleDescription, supportTag, parameterName, parameterDescription));

        componentTypes.setCellRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                boolean focus)
            {
                // Elements of this list are Class objects. The renderer shows each one's localized
                // class name instead of its toString, while the selection still returns the Class
                // objects themselves.
                return super.getListCellRendererComponent(list, SEntity.getLocalizedClassName((Class<?>) value), index,
                    selected, focus);
            }
        });
        // Three equal columns with 5-pixel gaps, one each for disciplines, component types and
        // classifications.
        JPanel lists = new JPanel(new GridLayout(1, 3, 5, 5));
        lists.add(list("SearchRulesetManagerDialog.Disciplines", disciplines));
        lists.add(list("SearchRulesetManagerDialog.ComponentTypes", componentTypes));
        lists.add(list("SearchRulesetManagerDialog.Classifications", classifications));

        JPanel center = new JPanel(new BorderLayout());
        center.add(options, BorderLayout.NORTH);
        center.add(lists, BorderLayout.CENTER);

        JButton searchButton = new JButton(getString("SearchRulesetManagerDialog.Search"));
        // The search reads the field's text at the moment of the click. Being the root pane's
        // default button, this button is also triggered by Enter anywhere in the dialog.
        searchButton.addActionListener(e -> performSearch(textField.getText()));
        JButton closeButton = new JButton(getString("SearchRulesetManagerDialog.Close"));
        // The dialog is hidden, not disposed, so the checkbox and list selections survive until it
        // is shown again.
        closeButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(searchButton);
        buttons.add(closeButton);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(textPanel, BorderLayout.NORTH);
        content.add(center, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(searchButton);
        pack();
    }

    private static String getString(String key)
    {
        // Every label of the dialog is looked up by key in the CSETHandlingPlugin resources.
        return CSETHandlingPlugin.getInstance().getString(key);
    }

    private static JCheckBox box(String key, boolean selected)
    {
        return new JCheckBox(getString(key), selected);
    }

    private static JPanel group(String key, JCheckBox... boxes)
    {
        // Zero rows and one column make GridLayout stack the boxes vertically, one row per box,
        // however many are passed.
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.setBorder(BorderFactory.createTitledBorder(getString(key)));
        for (JCheckBox box : boxes)
        {
            panel.add(box);
        }
        return panel;
    }

    private static JPanel list(String key, JList<Object> list)
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(getString(key)));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Lists the classifications that are open now.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // The model is cleared before refilling so that showing the dialog again does not list
            // duplicates. Names are added, not Classification objects, so the selected values are
            // Strings.
            DefaultListModel<Object> model = (DefaultListModel<Object>) classifications.getModel();
            model.clear();
            for (Classification classification : ClassificationPlugin.getInstance().getClassifications())
            {
                model.addElement(classification.getName());
            }
        }
        // The list is filled before super.setVisible, so it is already current when the dialog
        // appears.
        super.setVisible(visible);
    }

    public void setSearchText(String text)
    {
        // Sets only the field's text; no search runs until performSearch is called.
        textField.setText(text);
    }

    /**
     * Searches with the given text and the choices of the dialog, and shows the results in the
     * search view.
     */
    public void performSearch(String text)
    {
        // Each list selection becomes a HashSet, so an empty selection gives an empty set and a
        // null text becomes "". The ten booleans are passed by position, so their order must match
        // the parameters of RulesetSearchFilter; swapping two compiles but searches the wrong
        // field. The cast throws ClassCastException if the search view's panel is not a
        // ResultsPanel.
        RulesetSearchFilter filter = new RulesetSearchFilter(new HashSet<>(disciplines.getSelectedValuesList()),
            new HashSet<>(componentTypes.getSelectedValuesList()),
            new HashSet<>(classifications.getSelectedValuesList()), text == null ? "" : text,
            libraries.isSelected(), rulesets.isSelected(), workspace.isSelected(), rulesetName.isSelected(),
            rulesetDescription.isSelected(), ruleName.isSelected(), ruleDescription.isSelected(),
            supportTag.isSelected(), parameterName.isSelected(), parameterDescription.isSelected());
        ((ResultsPanel) CSETSearchView.getInstance().getViewPanel()).setResults(filter);
    }
}
