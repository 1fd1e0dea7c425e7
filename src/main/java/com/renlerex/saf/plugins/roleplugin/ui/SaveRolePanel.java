/*
 * Shows the given roles in the table of AbstractMultiFileSavePanel, under the role plugin's title
 * and icon. commit saves for each row whose first column holds TRUE and reports whether every save
 * succeeded.
 */
package com.renlerex.saf.plugins.roleplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.saf.core.ui.AbstractMultiFileSavePanel;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.Collection;

import javax.swing.JTable;

/**
 * Offers the modified role for saving when the program or the role is closed.
 *
 * @param <T> the resource type of the role
 */
@ExtensionInterface
public class SaveRolePanel<T extends Resource> extends AbstractMultiFileSavePanel<T>
{
    private static final long serialVersionUID = 1L;

    public SaveRolePanel(Collection<T> roles)
    {
        // The same title string serves as the panel's caption and, below, as its component name.
        super(RolePlugin.getInstance().getString("SaveRolePanel.Title"), RolePlugin.getInstance().getIcon(), roles,
            true);
        setName(RolePlugin.getInstance().getString("SaveRolePanel.Title"));
    }

    @Override
    public boolean commit()
    {
        JTable table = getTable();
        boolean saved = true;
        // saveChangedRole takes no row argument, so it runs once per ticked row whichever role
        // that row shows. The &= keeps false after any failed save while still trying the
        // remaining rows, and with no rows ticked the result is true.
        for (int row = 0; row < table.getRowCount(); row++)
        {
            if (Boolean.TRUE.equals(table.getModel().getValueAt(row, 0)))
            {
                saved &= RolePlugin.getInstance().saveChangedRole();
            }
        }
        return saved;
    }

    @Override
    protected File getFile(T role)
    {
        // Only roles stored as a ResourceFile have a file; any other role gives null.
        return role instanceof ResourceFile ? ((ResourceFile) role).getFile() : null;
    }

    @Override
    protected String getDisplayName(T role)
    {
        return role.getName();
    }
}
