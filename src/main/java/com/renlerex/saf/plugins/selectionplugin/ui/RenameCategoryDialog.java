package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Asks for a new name of a model category, starting from the current one.
 */
@ExtensionInterface
public class RenameCategoryDialog extends AddCategoryDialog
{
    private static final long serialVersionUID = 1L;

    public RenameCategoryDialog(String category)
    {
        super(SelectionPlugin.getInstance().getString("RenameCategoryDialog.TITLE"), category == null ? "" : category);
    }
}
