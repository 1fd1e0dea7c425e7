package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.ui.ComboBoxPanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog.ContainerOption;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A combo box wrapper class for class name selection. On the combo box appears a list of class
 * names, and selection dialog to choose a class name.
 */
@ExtensionInterface
public class ComboBoxClassDialogPanel extends ComboBoxPanel
{
    private final BuildingIndustryDomains domains[];
    private final boolean includeAny;
    private final boolean includeType;
    private final ContainerOption includeContainers;

    private final static long serialVersionUID = 1L;

    /**
     * Creates a new class selection combo box panel.
     * 
     * @param buildingIndustryDomain The building industry domain the classes should be listed from.
     */
    public ComboBoxClassDialogPanel(BuildingIndustryDomains buildingIndustryDomain)
    {
        // Like the other short constructors, this shows the Any row and no containers group or
        // type row.
        this(new BuildingIndustryDomains[] { buildingIndustryDomain }, true, ContainerOption.None,
            false);
    }

    /**
     * Creates a new class selection combo box panel.
     * 
     * @param domains The building industry domains the classes should be listed from.
     */
    public ComboBoxClassDialogPanel(BuildingIndustryDomains domains[])
    {
        this(domains, true, ContainerOption.None, false);
    }

    /**
     * Creates a new class selection combo box panel.
     * 
     * @param domains the building industry domains the classes should be listed from.
     * @param includeAny if <code>true</code> include Any selection to the root.
     */
    public ComboBoxClassDialogPanel(BuildingIndustryDomains domains[], boolean includeAny)
    {
        this(domains, includeAny, ContainerOption.None, false);
    }

    /**
     * Creates a new class selection combo box panel.
     * 
     * @param domains the building industry domains the classes should be listed from.
     * @param includeAny if <code>true</code> include Any selection to the root.
     * @param includeContainers containers selection option.
     * @param includeType if <code>true</code> type option is enabled. false otherwise.
     */
    public ComboBoxClassDialogPanel(
        BuildingIndustryDomains domains[],
        boolean includeAny,
        ClassSelectionDialog.ContainerOption includeContainers,
        boolean includeType)
    {
        super(false);
        this.domains = domains;
        this.includeAny = includeAny;
        this.includeContainers = includeContainers;
        this.includeType = includeType;
        // The items are Class objects, so a class-aware renderer is needed to display them.
        this.getJComboBox().setRenderer(Ui.getClassListCellRenderer());
    }

    @Override
    protected OkCancelDialog createDialog()
    {
        // The dialog is always single-select, because dialogOkPressed puts only one class from
        // getSelected() into the combo box.
        return new ClassSelectionDialog(this.domains, false, includeAny, includeContainers,
            includeType);
    }

    @Override
    protected void dialogOkPressed()
    {
        // When no usable row is selected, getSelected() returns null and the combo box is left
        // unchanged. Otherwise the class is added and made the current item.
        Class selectedClass = ((ClassSelectionDialog)this.getDialog()).getSelected();
        if (selectedClass != null)
        {
            this.getJComboBox().addItem(selectedClass);
            this.getJComboBox().setSelectedItem(selectedClass);
        }
    }

}
