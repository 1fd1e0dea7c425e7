/*
 * Shows the SREs of AccountExtensionTableModel in a single-selection table and keeps that
 * selection and the extension manager's current SRE in step. A user's selection goes through
 * selectionChanged, which makes the chosen SRE current and fires CurrentSREChanged. update handles
 * events coming the other way: it adds and selects a new or opened SRE, and that selection runs
 * the same path. Rows are converted between view and model indices in both directions, so sorting
 * the table never changes which SRE a row means.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.ui;

import com.renlerex.csm.plugins.extensionmanagerplugin.AccountExtensionTableModel;
import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SREPluginStateChangedEvent;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the open SREs. Selecting one makes it the current SRE of the extension manager; its name
 * can be edited in the list.
 */
@ExtensionInterface
public class AccountExtensionsViewPanel extends ViewPanel
{
    private static final long serialVersionUID = 1L;

    private final AccountExtensionTableModel tableModel = new AccountExtensionTableModel();
    private final SafTable extensionsTable = new SafTable();

    public AccountExtensionsViewPanel(IView view)
    {
        super(view);
        extensionsTable.setModel(tableModel);
        extensionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The flag column gets MissingLinkRenderer and is capped at 25 pixels, so it stays a
        // narrow marker beside the other columns.
        extensionsTable.getColumnModel().getColumn(AccountExtensionTableModel.FLAG_COLUMN)
            .setCellRenderer(new MissingLinkRenderer());
        extensionsTable.getColumnModel().getColumn(AccountExtensionTableModel.FLAG_COLUMN).setMaxWidth(25);
        extensionsTable.getSelectionModel().addListSelectionListener(e -> {
            // Adjusting events are skipped, so a drag across rows sets the current SRE once, when
            // the selection settles, and not once for each row passed.
            if (!e.getValueIsAdjusting())
            {
                selectionChanged();
            }
        });
        setPanel(new JScrollPane(extensionsTable));
    }

    private void selectionChanged()
    {
        ExtensionManagerPlugin plugin = ExtensionManagerPlugin.getInstance();
        SRE selected = getCurrentSre();
        // The identity check sends no event when the row already holds the current SRE. A cleared
        // selection gives null and leaves the plugin's SRE unchanged.
        if (selected != null && selected != plugin.getSre())
        {
            plugin.setSre(selected);
            plugin.firePlugInStateChangedEvent(new SREPluginStateChangedEvent(this, plugin,
                SREPluginStateChangedEvent.Type.CurrentSREChanged, selected));
        }
    }

    public SafTable getExtensionsTable()
    {
        return extensionsTable;
    }

    /**
     * @return the SRE selected in the list, or null
     */
    public SRE getCurrentSre()
    {
        int row = extensionsTable.getSelectedRow();
        // getSelectedRow gives a view index, so it is converted to a model index before the model
        // is asked for the SRE.
        return row < 0 ? null : (SRE) tableModel.getSelectedObject(extensionsTable.convertRowIndexToModel(row));
    }

    /**
     * @return the open SREs
     */
    public List<SRE> getSres()
    {
        return tableModel.getSres();
    }

    /**
     * A new or opened SRE is listed and selected; other events refresh the list.
     */
    public void update(SREPluginStateChangedEvent event)
    {
        SRE sre = event.getSre();
        switch (event.getType())
        {
            case SREIsNew:
            case SREIsOpened:
                if (sre != null)
                {
                    // addSRE returns a model index, which is turned into a view row before
                    // selecting it; that selection fires the listener, which makes the SRE
                    // current.
                    int row = extensionsTable.convertRowIndexToView(tableModel.addSRE(sre));
                    extensionsTable.setRowSelectionInterval(row, row);
                }
                break;
            default:
                // Other event types, such as a rename or a save, only need the rows redrawn.
                extensionsTable.repaint();
                break;
        }
    }
}
