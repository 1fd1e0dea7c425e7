/*
 * Builds the dialog for starting a new presentation: it collects a name, a tracking-ID prefix and
 * one source, chosen from a group of mutually exclusive radio buttons (blank, BCF, an optional BCF
 * connector button, Excel, ITO or checking results). The constructor first scans every checking
 * model for problems and makes one check box per model, then wires the radio buttons, and only
 * then calls initialize, which reaches the lazily built panels through getCustomComponent. The
 * panel getters create their component on first call and cache it, and the public getters read the
 * finished widgets, so callers query the choices only after the dialog is shown. The rule-set
 * check boxes and the ITO combo are enabled only while their radio button is selected.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.actions.ConvertToPresentationAction;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.presentationplugin.BCFAccessor;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

@ExtensionInterface
public final class NewPresentationDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1;

    private JLabel nameLabel = null;
    private JLabel prefixLabel = null;
    private JTextField nameField = null;
    private JTextField prefixField = null;
    private JPanel panel = null;
    private JPanel checkBoxPanel = null;
    private JPanel itoPanel = null;
    private JScrollPane scrollPane;
    /**
     * Checking models in the order returned by the checking plugin. Index i here, in entities and
     * in checkBoxes all refer to the same model.
     */
    private final Entity[] ruleSets;
    /**
     * Problems found for each rule set, filled in the constructor and later merged by getProblems.
     */
    private final ArrayList[] entities;
    private final JCheckBox[] checkBoxes;
    /**
     * Check boxes of models that have at least one problem; only these are toggled by the results
     * radio button, while boxes of models with no problems stay disabled.
     */
    private final Vector<JCheckBox> activeCheckBoxes = new Vector<>();
    private final JRadioButton blank =
        new JRadioButton(PresentationPlugin.getInstance().getString("NewPresentationDialog.NEW"));
    private final JRadioButton fromResults = new JRadioButton(PresentationPlugin.getInstance()
        .getString("NewPresentationDialog.FromResults"));
    private final JRadioButton fromITO = new JRadioButton(PresentationPlugin.getInstance()
        .getString("NewPresentationDialog.FromITO"));
    private final JRadioButton fromBCF = new JRadioButton(PresentationPlugin.getInstance()
        .getString("NewPresentationDialog.FromBCF"));
    private final JRadioButton fromExcel = new JRadioButton(PresentationPlugin.getInstance()
        .getString("NewPresentationDialog.FromExcel"));
    /**
     * Stays null when the plugin has no BCF accessor; every use checks for null first.
     */
    private JRadioButton fromBCFConnector = null;

    private final ButtonGroup buttonGroup = new ButtonGroup();
    private final FromResultsItemListener itemLister = new FromResultsItemListener();
    /**
     * Created only inside getITOPanel, so it exists only when some ITO model has rows.
     */
    private JComboBox itoCombo;

    /**
     * Constructor.
     */
    public NewPresentationDialog()
    {
        super(PresentationPlugin.getInstance().getResources().getString(
            "NewPresentationDialog.TITLE"));

        // Copies the models into an array so they can be indexed alongside the parallel arrays
        // below.
        List models = CheckingPlugin.getInstance().getModels();
        ruleSets = (Entity[])models.toArray(new Entity[models.size()]);
        entities = new ArrayList[ruleSets.length];
        checkBoxes = new JCheckBox[ruleSets.length];

        for (int i = 0; i < ruleSets.length; i++)
        {
            entities[i] = new ArrayList();
            // Fills entities[i] with the problems of this rule set; the count then appears in the
            // label, e.g. "Rules (3)".
            ConvertToPresentationAction.findProblems(ruleSets[i], entities[i]);

            String title =
                ruleSets[i].getDisplayName() + " (" + entities[i].size() //$NON-NLS-1$
                    + ")"; //$NON-NLS-1$
            checkBoxes[i] = new JCheckBox(title);
            // A model without problems gets a permanently disabled, unchecked box.
            checkBoxes[i].setEnabled(!entities[i].isEmpty());
            checkBoxes[i].setFocusable(false);
            if (checkBoxes[i].isEnabled())
            {
                activeCheckBoxes.add(checkBoxes[i]);
                // Models with problems start checked but disabled, so they are preselected and
                // become editable only once the results source is chosen.
                checkBoxes[i].setSelected(true);
                checkBoxes[i].setEnabled(false);
            }

        }

        final PresentationPlugin plugin = PresentationPlugin.getInstance();
        blank.setToolTipText(plugin.getString("NewPresentationDialog.NEW.Tooltip"));
        blank.setFocusable(false);
        buttonGroup.add(blank);

        fromBCF.setToolTipText(plugin.getString("NewPresentationDialog.FromBCF.Tooltip"));
        fromBCF.setFocusable(false);
        buttonGroup.add(fromBCF);

        BCFAccessor bcf = plugin.getBCFAccessor();
        if (bcf != null)
        {
            // The accessor supplies its own radio button, which joins the same group so it stays
            // exclusive with the built-in sources.
            fromBCFConnector = bcf.getNewPresentationRadioButton();
            buttonGroup.add(fromBCFConnector);
        }

        fromExcel.setToolTipText(plugin.getString("NewPresentationDialog.FromExcel.Tooltip"));
        fromExcel.setFocusable(false);
        buttonGroup.add(fromExcel);

        fromResults.setToolTipText(plugin.getString("NewPresentationDialog.FromResults.Tooltip"));
        fromResults.setFocusable(false);
        fromResults.addItemListener(new ItemListener()
        {
            // Fires on both selection and deselection, so the active boxes are enabled while
            // results is the chosen source and disabled again when another source is picked.
            public void itemStateChanged(ItemEvent p_e)
            {
                boolean b = fromResults.isSelected();
                for (Iterator iter = activeCheckBoxes.iterator(); iter.hasNext();)
                {
                    JCheckBox box = (JCheckBox)iter.next();
                    box.setEnabled(b);
                }
            }
        });
        buttonGroup.add(fromResults);

        fromITO.setToolTipText(plugin.getString("NewPresentationDialog.FromITO.Tooltip"));
        fromITO.setFocusable(false);
        fromITO.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent p_e)
            {
                // The combo is usable only while the ITO source is selected.
                itoCombo.setEnabled(p_e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        buttonGroup.add(fromITO);

        // Selecting blank before initialize gives the dialog a default source and leaves the
        // results boxes and the ITO combo disabled.
        blank.setSelected(true);

        initialize();

        // Fixes the width at 360 while keeping the height produced by initialize, and uses that
        // size as the minimum.
        setSize(360, getHeight());
        setMinimumSize(getSize());
    }

    /*
     * (non-Javadoc)
     * @see com.renlerex.sae.ui.OkCancelDialog#getCustomComponent()
     */
    protected JComponent getCustomComponent()
    {
        // Returns the cached main panel as the dialog's content.
        return getMainPanel();
    }

    /**
     * This method initializes nameLabel.
     * @return javax.swing.JLabel
     */
    private JLabel getNameLabel()
    {
        if (nameLabel == null)
        {
            String title = "NewPresentationDialog.NameLabel.TEXT";
            String text = PresentationPlugin.getInstance().getString(title);
            title = "NewPresentationDialog.NameLabel.TOOLTIP";
            String tooltip = PresentationPlugin.getInstance().getString(title);
            nameLabel = new JLabel(text);
            nameLabel.setToolTipText(tooltip);
        }
        return nameLabel;
    }

    /**
     * This method initializes prefixLabel.
     * @return javax.swing.JLabel
     */
    private JLabel getPrefixLabel()
    {
        if (prefixLabel == null)
        {
            String title = "NewPresentationDialog.PrefixLabel.TEXT";
            String text = PresentationPlugin.getInstance().getString(title);
            title = "NewPresentationDialog.PrefixLabel.TOOLTIP";
            String tooltip = PresentationPlugin.getInstance().getString(title);
            prefixLabel = new JLabel(text);
            prefixLabel.setToolTipText(tooltip);
        }
        return prefixLabel;
    }

    private static String getDefaultName()
    {
        // Counts existing presentations plus one, e.g. three existing presentations give the
        // default name followed by " 4".
        int count = PresentationUtils.getAllPresentations().length + 1;
        return PresentationPlugin.getInstance().getString("NewPresentationAction.DEFAULT_NAME") +
            " " + count;
    }

    /**
     * This method initializes nameField.
     * @return javax.swing.JTextField
     */
    private JTextField getNameField()
    {
        if (nameField == null)
        {
            nameField = new JTextField(getDefaultName());
            nameField.setColumns(25);
        }
        return nameField;
    }

    /**
     * This method initializes prefixField.
     * @return javax.swing.JTextField
     */
    private JTextField getPrefixField()
    {
        if (prefixField == null)
        {
            String text = "";
            // Prefills the prefix with that of the last presentation in the list, or an empty
            // string when none exist.
            Presentation[] presentations = PresentationUtils.getAllPresentations();
            if (presentations.length > 0)
            {
                text = presentations[presentations.length - 1].getTrackingIdPrefix();
            }
            prefixField = new JTextField(text);
            prefixField.setColumns(10);
        }
        return prefixField;
    }

    /**
     * This method initializes scrollPane.
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane(getCheckBoxPanel(),
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setBorder(null);
            // Matches the viewport background to the dialog so the scrolled list looks the same as
            // the unscrolled panel.
            scrollPane.getViewport().setBackground(getBackground());
            Dimension size = getCheckBoxPanel().getSize();
            // Caps the visible height at 180 pixels; the rest of the list is reached by scrolling.
            scrollPane.setPreferredSize(new Dimension(size.width, 180));
        }
        return scrollPane;
    }

    /**
     * This method initializes checkBoxPanel.
     * @return javax.swing.JPanel
     */
    public JPanel getCheckBoxPanel()
    {
        if (checkBoxPanel == null)
        {
            checkBoxPanel = new JPanel(new GridBagLayout());
            ResourceBundle rb = PresentationPlugin.getInstance().getResources();
            checkBoxPanel.setBorder(new CompoundBorder(BorderFactory.createTitledBorder(rb
                .getString("NewPresentationDialog.CheckBoxPanel.TEXT")), BorderFactory
                .createEmptyBorder(5, 5, 5, 5)));
            // One constraint object is reused for every row; GridBagLayout copies constraints on
            // add, so changing gridy afterwards does not affect boxes already placed.
            GridBagConstraints cc =
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
            for (int i = 0; i < checkBoxes.length; i++)
            {
                if (i == checkBoxes.length - 1)
                {
                    // Only the last row takes extra vertical space, which keeps the boxes packed
                    // at the top of the panel.
                    cc.weighty = 1;
                }
                checkBoxPanel.add(checkBoxes[i], cc);
                cc.gridy++;
            }
            // The results source can be chosen only when at least one model has problems.
            if (activeCheckBoxes.size() > 0)
            {
                fromResults.setEnabled(true);
            }
            else
            {
                fromResults.setEnabled(false);
            }
        }
        return checkBoxPanel;
    }

    private JPanel getMainPanel()
    {
        if (panel == null)
        {
            panel = new JPanel(new GridBagLayout());
            GridBagConstraints cc = new GridBagConstraints();

            cc.gridy = 0;
            cc.gridx = 0;
            cc.anchor = GridBagConstraints.WEST;
            cc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(getNameLabel(), cc);

            // Column 1 gets all horizontal weight, so the name field, and the prefix field in the
            // same column, stretch with the dialog while the labels keep their width.
            cc.gridx = 1;
            cc.weightx = 1;
            cc.insets = new Insets(0, 10, 0, 0);
            panel.add(getNameField(), cc);

            cc.gridx = 0;
            cc.gridy++;
            cc.weightx = 0;
            cc.insets = new Insets(5, 0, 0, 0);
            panel.add(getPrefixLabel(), cc);

            cc.gridx = 1;
            cc.weightx = 0;
            cc.insets = new Insets(5, 10, 0, 0);
            panel.add(getPrefixField(), cc);

            cc.gridx = 0;
            cc.gridy++;
            // The source panel spans both columns and takes all spare vertical space.
            cc.gridwidth = 2;
            cc.weighty = 1;
            cc.fill = GridBagConstraints.BOTH;
            cc.anchor = GridBagConstraints.NORTHWEST;
            cc.insets = new Insets(10, 0, 0, 0);
            panel.add(createSourcePanel(), cc);

        }
        return panel;
    }

    /**
     * Builds a fresh panel on every call; getMainPanel calls it once and caches the result.
     * Sources are stacked one per row in a fixed order: blank, BCF, optional connector, Excel, ITO
     * and its combo, then results and its check boxes.
     */
    private Component createSourcePanel()
    {
        JPanel sourcePanel = new JPanel(new GridBagLayout());
        sourcePanel.setBorder(new TitledBorder(""));

        GridBagConstraints sourcePanelConstraints = new GridBagConstraints();
        sourcePanelConstraints.gridy = 0;
        sourcePanelConstraints.gridx = 0;
        sourcePanelConstraints.gridwidth = 1;
        sourcePanelConstraints.weightx = 1;
        sourcePanelConstraints.anchor = GridBagConstraints.NORTHWEST;
        sourcePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        sourcePanelConstraints.insets = new Insets(10, 10, 0, 10);

        sourcePanel.add(blank, sourcePanelConstraints);
        sourcePanelConstraints.gridy++;

        // Later rows use a smaller top gap than the first one; the following radio buttons reuse
        // these insets until the results row changes them.
        sourcePanelConstraints.insets = new Insets(5, 10, 0, 10);
        sourcePanel.add(fromBCF, sourcePanelConstraints);
        sourcePanelConstraints.gridy++;

        if (fromBCFConnector != null)
        {
            sourcePanelConstraints.insets = new Insets(5, 10, 0, 10);
            sourcePanel.add(fromBCFConnector, sourcePanelConstraints);
            sourcePanelConstraints.gridy++;
        }

        sourcePanel.add(fromExcel, sourcePanelConstraints);
        sourcePanelConstraints.gridy++;

        sourcePanel.add(fromITO, sourcePanelConstraints);
        sourcePanelConstraints.gridy++;
        
        // Without any ITO rows the combo panel is never built and the ITO source is disabled, so
        // it cannot be selected.
        if( hasItoRows() )
        {
            sourcePanel.add( getITOPanel(), sourcePanelConstraints );
            sourcePanelConstraints.gridy++;
        }
        else
        {
            fromITO.setEnabled( false );
        }

        // The results row gets a bottom gap because it may be the last row when there are no
        // models.
        sourcePanelConstraints.insets = new Insets(5, 10, 10, 10);
        sourcePanel.add(fromResults, sourcePanelConstraints);

        // With zero models the check box panel is never built, so getCheckBoxPanel never sets the
        // results button's state.
        if (checkBoxes.length > 0)
        {
            sourcePanelConstraints.gridy++;
            sourcePanelConstraints.weighty = 1;
            sourcePanelConstraints.anchor = GridBagConstraints.NORTHWEST;
            sourcePanelConstraints.fill = GridBagConstraints.BOTH;
            sourcePanelConstraints.insets = new Insets(0, 10, 10, 10);
            sourcePanel.add(getCheckBoxComponent(), sourcePanelConstraints);

        }

        // Sets the results button here too, so it is disabled even when the check box panel was
        // skipped.
        fromResults.setEnabled(activeCheckBoxes.size() > 0);

        return sourcePanel;
    }

    
    /**
     * Returns true as soon as any ITO model has at least one row, and false when there are no
     * models.
     */
    private boolean hasItoRows()
    {
        final ItoPlugin itoPlugin = ItoPlugin.getInstance();
        for( final ItoSettings settings : itoPlugin.getModels() )
        {
            if( settings.getRows().length > 0 )
            {
                return true;
            }
        }
        return false;
    }
    
    private Component getCheckBoxComponent()
    {
        final Component retValue;
        // More than ten models, e.g. twelve, are wrapped in the scroll pane with its 180-pixel
        // height; ten or fewer are shown directly.
        if (checkBoxes.length > 10)
        {
            retValue = getScrollPane();
        }
        else
        {
            retValue = getCheckBoxPanel();
        }
        return retValue;
    }

    
    /**
     * Reads the combo built by getITOPanel, so it needs the ITO panel to have been created;
     * returns the settings behind the chosen entry.
     */
    public ItoSettings getSelectedITO()
    {
        return ((ItoModelItem)itoCombo.getSelectedItem()).getSettings();
    }
    

    /**
     * This method initializes itoPanel.
     * @return javax.swing.JPanel
     */
    public JPanel getITOPanel()
    {
        if (itoPanel == null)
        {
            itoPanel = new JPanel(new GridBagLayout());
            ResourceBundle rb = PresentationPlugin.getInstance().getResources();
            itoPanel.setBorder(new CompoundBorder(BorderFactory.createTitledBorder(rb
                .getString("NewPresentationDialog.ITOPanel.TEXT")), BorderFactory.createEmptyBorder(
                5, 5, 5, 5)));
            GridBagConstraints cc =
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

            final ItoPlugin plugin = ItoPlugin.getInstance();
            final ItoSettings current = plugin.getCurrentModel();
            ItoModelItem selected = null;
                  
            final ArrayList< ItoModelItem > list = new ArrayList<>();
            // Lists only models that have rows, keeping the plugin's order.
            for( final ItoSettings settings : plugin.getModels() )
            {
                final ItoModelItem item = new ItoModelItem(settings);
                
                if (item.rowCount > 0)
                {
                    list.add(item);
                    // Compares by identity, so the current model is preselected only if that exact
                    // object is listed; otherwise the combo keeps its default first entry.
                    if (current == settings)
                    {
                        selected = item;
                    }
                }
            }
            
            itoCombo = new JComboBox(list.toArray(new ItoModelItem[list.size()]));
            if (selected != null)
            {
                itoCombo.setSelectedItem(selected);
            }
            cc.weighty = 1;
            // Fixes the combo width at 300 pixels while keeping its natural height.
            itoCombo.setPreferredSize(new Dimension(300, itoCombo.getPreferredSize().height));
            itoPanel.add(itoCombo, cc);

            // Starts disabled; the ITO radio button's listener enables it.
            itoCombo.setEnabled(false);
        }
        return itoPanel;
    }

    public String getPresentationName()
    {
        String name = getNameField().getText().trim();
        // A blank or all-space name falls back to the default name, computed at the time of the
        // call.
        return name.length() == 0 ? getDefaultName() : name;
    }

    public String getTrackingIDPrefix()
    {
        // Trimmed, and may be empty.
        return getPrefixField().getText().trim();
    }

    /**
     * Returns the rule sets whose boxes are checked, in model order. Since active boxes start
     * checked, this holds every model with problems unless the user unchecks some, whatever source
     * is selected.
     */
    public Collection getRuleSets()
    {
        ArrayList list = new ArrayList(64);
        for (int i = 0; i < ruleSets.length; i++)
        {
            if (checkBoxes[i].isSelected())
            {
                list.add(ruleSets[i]);
            }
        }
        return list;
    }

    /**
     * Concatenates the problem lists of the checked rule sets, e.g. checked sets with 3 and 2
     * problems give 5 entries.
     */
    public ArrayList getProblems()
    {
        ArrayList list = new ArrayList(64);
        for (int i = 0; i < ruleSets.length; i++)
        {
            if (checkBoxes[i].isSelected())
            {
                list.addAll(entities[i]);
            }
        }
        return list;
    }

    public boolean isNew()
    {
        return blank.isSelected();
    }
    
    public boolean isFromBCF()
    {
        return fromBCF.isSelected();
    }
    
    public boolean isFromResults()
    {
        return fromResults.isSelected();
    }

    public boolean isFromITO()
    {
        return fromITO.isSelected();
    }
    
    public boolean isFromExcel()
    {
        return fromExcel.isSelected();
    }
    
    /**
     * Returns false when no connector button was supplied.
     */
    public boolean isFromBCFConnector()
    {
        if(fromBCFConnector != null)
        {
            return fromBCFConnector.isSelected();
        }
        return false;
    }

    /**
     * Reacts only to selection events, enabling the active check boxes when results becomes
     * selected.
     */
    private final class FromResultsItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent p_e)
        {
            if (p_e.getStateChange() == ItemEvent.SELECTED)
            {
                boolean b = fromResults.isSelected();
                for (Iterator iter = activeCheckBoxes.iterator(); iter.hasNext();)
                {
                    JCheckBox box = (JCheckBox)iter.next();
                    box.setEnabled(b);
                }
            }
        }
    }

    /**
     * Combo entry that pairs ITO settings with a row count taken once at construction, so later
     * changes to the rows are not reflected in its label.
     */
    private class ItoModelItem
    {
        private final ItoSettings settings;
        private final int rowCount;
 
        ItoSettings getSettings()
        {
            return settings;
        }

        public ItoModelItem(ItoSettings settings)
        {
            this.settings = settings;
            rowCount = this.settings.getRows().length;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            if (settings == null)
            {
                return ""; //$NON-NLS-1$
            }
            // Shown in the combo as the display name with the row count, e.g. "Model (4)".
            return settings.getDisplayName() + " (" + rowCount + ")"; //$NON-NLS-1$//$NON-NLS-2$
        }
    }
}
