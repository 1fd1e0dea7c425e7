/*
 * Base for property references that supplies their table display and editing. Rendering goes
 * through a renderer delegate, a shared default renderer unless a subclass overrides it, and the
 * resulting label gets its own text as tooltip. Editing uses a per-instance editor that is built
 * lazily as a text-field editor or installed through setEditorDelegate. getTableCellEditor returns
 * that stored editor directly, so it is null until one of those two methods has run.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

@ExtensionInterface
public abstract class AbstractPropertyReference
    implements PropertyReference {

    static final long serialVersionUID = 7390803986618148091L;

    /**
     * Static, so one renderer instance is shared by every reference that does not override
     * getRendererDelegate.
     */
    private static TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
    /**
     * Transient, so it is not carried through serialization; after deserialization it is null
     * until getEditorDelegate rebuilds it.
     */
    private transient TableCellEditor cellEditor = null;

    public TableCellRenderer getRendererDelegate() {
        return defaultRenderer;
    }

    public TableCellEditor getEditorDelegate() {
        // Built on first request only; later calls return the same editor.
        if (cellEditor == null) {
            cellEditor = new DefaultCellEditor(new JTextField());
        }
        return cellEditor;
    }

    public void setEditorDelegate(TableCellEditor editor) {
        // A null argument is ignored and the previous editor is kept.
        if (editor != null) {
            // DefaultCellEditor instances are switched to start editing on a double click; other
            // editor types are stored unchanged.
            if (editor instanceof DefaultCellEditor) {
                ((DefaultCellEditor) editor).setClickCountToStart(2);
            }
            cellEditor = editor;
        }
    }

    /**
     * Sets the tooltip of label components to the text they display, so that clipped text can be
     * read in full.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                                                   boolean focused, int row, int column) {
        Component comp =
            getRendererDelegate().getTableCellRendererComponent(table, value,
                                                                selected, focused,
                                                                row, column);
        if (comp instanceof JLabel) {
            ((JLabel) comp).setToolTipText(((JLabel) comp).getText());
        }
        return comp;
    }

    @Override
    public TableCellEditor getTableCellEditor(Class<?> valueType, OperatorInterface operator) {
        // Returns the field as is, without the lazy creation in getEditorDelegate, so the result
        // can be null.
        return cellEditor;
    }
}
