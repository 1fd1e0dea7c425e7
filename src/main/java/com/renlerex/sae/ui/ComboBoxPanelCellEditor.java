package com.renlerex.sae.ui;

import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog;
import com.renlerex.saf.plugins.modelhandling.ui.ComboBoxClassDialogPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.ListModel;

/**
 * A table cell editor for using {@link ComboBoxPanel} as the editor<p/>
 *
 * For the editor declaration, see {@link #getComboBoxPanel()}<p/>
 *
 * @see ComboBoxPanel
 */
@ExtensionInterface
public class ComboBoxPanelCellEditor extends DefaultCellEditor
{
    private static final long serialVersionUID = 1L;

    /** The actual editor component */
    private final ComboBoxPanel comboBoxPanel;

    /**
     * Returns the cell editor actual editor component
     * <p/>
     *
     * To use a custom editor component, the panel component called needs to be
     * <pre>
     *     ComboBoxPanelCellEditor cellEditor = new ComboBoxPanelCellEditor(customPanel);
     *     ComboBoxPanel panelEditor = cellEditor.getComboBoxPanel();
     *     panelEditor.setButtonListener(customToggleListener);
     *     JComboBox comboRenderer = panelEditor.getJComboBox();
     *     comboRenderer.setRenderer(customRenderer);
     *     table.setDefaultRenderer(MaterialString.class, new ColoredTableCellRenderer());
     *     table.setDefaultEditor(MaterialString.class, cellEditor);
     * </pre>
     *
     * @return The combo box panel used as an editor.
     */
    public ComboBoxPanel getComboBoxPanel()
    {
        return this.comboBoxPanel;
    }

    /**
     * Default Constructor
     *
     * @param comboBoxPanel The actual editor component
     */
    public ComboBoxPanelCellEditor(ComboBoxPanel comboBoxPanel)
    {
        // DefaultCellEditor is wired to the inner combo box, so editing stops on combo box
        // actions. The panel itself is what the table displays.
        super(comboBoxPanel.getJComboBox());
        this.comboBoxPanel = comboBoxPanel;
    }

    /**
     * Constructor
     *
     * @param cModel        The list model for the combo box list of values
     * @param cListener     The action listener of the editor button
     * @param cEditable     The editability of the combo box
     */
    public ComboBoxPanelCellEditor(ListModel cModel, ActionListener cListener, boolean cEditable)
    {
        this(new CharacterSetChooserPanel(cModel, cEditable));
        // The listener is set after construction, so it is present before the first button press.
        this.comboBoxPanel.setButtonListener(cListener);
    }

    /**
     * Constructor
     *
     * @param cModel        The list model for the combo box list of values
     * @param cEditable     The editability of the combo box
     */
    public ComboBoxPanelCellEditor(ListModel cModel, boolean cEditable)
    {
        this(new CharacterSetChooserPanel(cModel, cEditable));
    }

    /**
     * Constructor
     *
     * @param domain    The building industry domain
     */
    public ComboBoxPanelCellEditor(BuildingIndustryDomains domain)
    {
        // Uses the panel's own default options for this domain.
        this(new ComboBoxClassDialogPanel(domain));
    }

    /**
     * Constructor
     *
     * @param domains       The array of domains
     */
    public ComboBoxPanelCellEditor(BuildingIndustryDomains[] domains)
    {
        this(domains, true, ClassSelectionDialog.ContainerOption.None);
    }

    /**
     * Constructor
     *
     * @param domains       The array of domains
     * @param editable      The editability of the combo box
     */
    public ComboBoxPanelCellEditor(BuildingIndustryDomains[] domains, boolean editable)
    {
        this(domains, editable, ClassSelectionDialog.ContainerOption.None);
    }

    /**
     * Constructor.
     *
     * @param domains       The array of domains
     * @param editable      The editability of the combo box
     * @param emptyOption   Whether an empty option is to be added to the combo box
     */
    public ComboBoxPanelCellEditor(BuildingIndustryDomains[] domains, boolean editable, boolean emptyOption)
    {
        this(domains, editable, ClassSelectionDialog.ContainerOption.None, emptyOption);
    }

    /**
     * Constructor.
     *
     * @param domains       The array of domains
     * @param editable      The editability of the combo box
     * @param containerOption   Additional containers option
     */
    public ComboBoxPanelCellEditor(BuildingIndustryDomains[] domains, boolean editable, ClassSelectionDialog.ContainerOption containerOption)
    {
        // No empty option is added in this variant.
        this(new ComboBoxClassDialogPanel(domains, editable, containerOption, false));
    }

    /**
     * Constructor.
     *
     * @param domains       The array of domains
     * @param editable      The editability of the combo box
     * @param containerOption   Additional containers option
     * @param emptyOption   Whether an empty option is to be added to the combo box
     */
    public ComboBoxPanelCellEditor(BuildingIndustryDomains[] domains, boolean editable, ClassSelectionDialog.ContainerOption containerOption, boolean emptyOption)
    {
        this(new ComboBoxClassDialogPanel(domains, editable, containerOption, emptyOption));
    }

    /**
     * Returns the editor component for a table cell<p/>
     *
     * See {@link javax.swing.JTable#setDefaultEditor} and {@link ComboBoxPanel} for
     * more information about editors and edit cell information, respectively. This method updates
     * the editor component values from the given value and returns the editor component set for
     * the given cell
     *
     * @param table         The table the editor component is set for
     * @param value         The value the editor component is initialized with
     * @param isSelected    Whether the cell is selected
     * @param row           The row index of the cell
     * @param column        The column index of the cell
     */
    @Override
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
        // Initialize the combo box
        this.comboBoxPanel.getJComboBox().addItem(value);
        // The value is added first so it can be selected even if it was not listed, because a
        // non-editable combo box ignores unlisted items. A null value is not added and clears the
        // selection.
        this.comboBoxPanel.getJComboBox().setSelectedItem(value);

        // Return the panel for the combo box
        return this.comboBoxPanel;
    }

    /**
     * Returns the edited value, which is the combo box value
     *
     * @see javax.swing.DefaultCellEditor#getCellEditorValue
     */
    @Override
    public Object getCellEditorValue()
    {
        // The result is the combo box selection, which may differ from the value the cell started
        // with.
        return this.comboBoxPanel.getJComboBox().getSelectedItem();
    }
}
