package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.saf.core.ui.AbstractMultiFileSavePanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JTable;

/**
 * Lists the modified models of a model handling plugin; committing saves the checked ones (a model
 * without a file through Save As).
 *
 * @param <T> model type
 */
@ExtensionInterface
public class MultiModelSavePanel<T extends IModel> extends AbstractMultiFileSavePanel<T>
{
    private static final long serialVersionUID = 1L;

    private final ModelHandlingPlugin<T> plugin;

    /**
     * @param models the modified models
     * @param hasTitledBorder true to show the title as a border
     * @param defaultSaveState whether the models start checked for saving
     */
    @SuppressWarnings("unchecked")
    public MultiModelSavePanel(ModelHandlingPlugin<T> plugin, Collection<?> models, boolean hasTitledBorder,
        String title, Icon icon, boolean defaultSaveState)
    {
        super(title, icon, (Collection<T>) models, hasTitledBorder, defaultSaveState);
        this.plugin = plugin;
        setName(title);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean commit()
    {
        boolean saved = true;
        JTable table = getTable();
        for (int row = 0; row < table.getRowCount(); row++)
        {
            if (Boolean.TRUE.equals(table.getModel().getValueAt(row, 0)))
            {
                saved &= plugin.getSaveAction().saveModel((T) table.getModel().getValueAt(row, 1), this);
            }
        }
        return saved;
    }

    @Override
    protected File getFile(T model)
    {
        return plugin.getFile(model);
    }

    @Override
    protected String getDisplayName(T model)
    {
        return model.getDisplayName();
    }
}
