/*
 * Turns popup-trigger mouse events on a table or list into a context-menu request. Before the
 * subclass's showPopup runs, the row under the pointer becomes the selection, so the menu acts on
 * what was clicked. Subclasses only decide how and where the menu appears.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListModel;

@ExtensionInterface
public abstract class PopupMenuListener
extends MouseAdapter
{
    @Override
    public void mousePressed( MouseEvent e )
    {
        if (e.isPopupTrigger()) {
            selectClickedItem(e);
            showPopup( e );
        }
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
        // Checked on release as well as on press because which of the two is the popup trigger
        // depends on the platform.
        if (e.isPopupTrigger()) {
            selectClickedItem(e);
            showPopup( e );
        }
    }

    /**
     * In a table, a right-click on a row that is already part of a multi-row selection keeps that
     * selection, and a click on an unselected row replaces it with just that row. A click outside
     * all rows (row -1) leaves the selection unchanged. In a list, the element at the reported
     * index is selected by value and scrolled into view.
     */
    private void selectClickedItem( MouseEvent e )
    {
        Object src = e.getSource();
        if (src instanceof JTable) {
            final JTable table = (JTable)src;
            boolean selected = false;
            int row = table.rowAtPoint( e.getPoint() );
            if (row >= 0 && row < table.getRowCount()) {
                int[] selrows = table.getSelectedRows();
                for (int i = 0; i < selrows.length; ++i) {
                    if (selrows[i] == row) {
                        selected = true;
                        break;
                    }
                }
                if (!selected) {
                    table.getSelectionModel().setSelectionInterval( row, row );
                }
            }
        } else if (src instanceof JList) {
            final JList<?> list = (JList<?>)src;
            int row = list.locationToIndex( e.getPoint() );
            ListModel<?> model = list.getModel();
            if (model != null && row >= 0 && row < model.getSize()) {
                list.setSelectedValue( model.getElementAt( row ), true );
            }
        }
    }

    public abstract void showPopup( MouseEvent e );

}
