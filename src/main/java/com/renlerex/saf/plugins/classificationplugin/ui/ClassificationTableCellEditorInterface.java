package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.table.TableCellEditor;

/**
 * Editor of the name column of a classification's rules.
 */
@ExtensionInterface
public interface ClassificationTableCellEditorInterface extends TableCellEditor
{
    /**
     * Reads the default names of the classification again.
     */
    void refreshDefaults();
}
