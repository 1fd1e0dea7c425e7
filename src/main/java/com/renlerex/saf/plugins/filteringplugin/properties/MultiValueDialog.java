/*
 * Modal dialog for editing a set of filter values: a one-column table holds the chosen values, an
 * Add action offers the remaining candidates in a second dialog, and a Remove action deletes rows.
 * Whenever setSelectedValues replaces the rows, they are deduplicated and sorted by
 * ValueComparator, and the values passed as selected are then highlighted. When candidates exist
 * but nothing is chosen yet, the add dialog opens by itself. Callers read the result through
 * getValues, which returns a copy of the rows.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.ui.EntityCellRenderer;
import com.renlerex.sae.ui.EntityListCellRenderer;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

@ExtensionInterface
final class MultiValueDialog extends OkCancelDialog {

    private static final ResourceBundle resources = FilteringPlugin.getInstance().getResources();

    private static final long serialVersionUID = 1L;

    private final SafTable table = new SafTable();

    private final SelectedValuesTableModel tablemodel;

    /**
     * Every candidate value; addValues offers only those not already in the table.
     */
    private final Vector<Object> allValues;

    private final AddAction addAction = new AddAction();

    private final RemoveAction removeAction = new RemoveAction();

    MultiValueDialog(final Frame owner, Vector<Object> values, Collection<Object> selectedValues) {
        super(owner, resources.getString("MultiValueDialog.Title"));
        this.allValues = values;
        initialize();
        Vector<Object> selected = new Vector<>(selectedValues);
        tablemodel = new SelectedValuesTableModel(selected);
        table.setModel(tablemodel);
        // Loads the initial values as rows, deduplicated and sorted, with no row selected.
        setSelectedValues(selected, new Vector<Object>());
        // Open the selection dialog if possible/suitable
        if (!values.isEmpty() && selected.isEmpty()) {
            // Deferred with invokeLater so the add dialog opens after construction has finished,
            // not from inside the constructor.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    addValues();
                }
            });
        }
    }

    @Override
    protected JComponent getCustomComponent() {
        final JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints cs = new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0);

        DefaultViewToolBar tb = new DefaultViewToolBar();
        tb.add(addAction);
        tb.add(removeAction);
        panel.add(tb, cs);

        // The header is hidden because the table has one unnamed column; EntityCellRenderer draws
        // every cell.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setTableHeader(null);
        table.setDefaultRenderer(Object.class, new EntityCellRenderer());

        // The second grid row takes all extra height, so the table grows with the dialog while the
        // toolbar keeps its size.
        cs.gridy++;
        cs.weighty = 1.0;
        panel.add(Ui.createScrollPane(table, 10), cs);

        return panel;
    }

    /**
     * Replaces the rows with selectableValues, then selects each row whose value is in
     * selectedValues. setValueIsAdjusting brackets the loop so selection listeners can treat the
     * added intervals as one change. Remove is enabled only while rows exist.
     */
    void setSelectedValues(Vector selectableValues, Collection<Object> selectedValues) {
        tablemodel.setValues(selectableValues);
        @SuppressWarnings("unchecked")
        final HashSet<Object> values = new HashSet<>(selectedValues);
        table.getSelectionModel().setValueIsAdjusting(true);
        for (int i = 0; i < tablemodel.getRowCount(); i++) {
            if (values.contains(tablemodel.getValueAt(i, 0))) {
                table.getSelectionModel().addSelectionInterval(i, i);
            }
        }
        table.getSelectionModel().setValueIsAdjusting(false);
        removeAction.setEnabled(!tablemodel.values.isEmpty());
    }

    Vector<Object> getValues() {
        return new Vector<>(tablemodel.values);
    }

    private void addValues() {
        // Candidates are allValues minus the rows already present, compared by equals.
        HashSet<Object> values = new HashSet<>(allValues);
        for (Object obj : tablemodel.values) {
            values.remove(obj);
        }
        if (values.size() > 0) {
            SelectionDialog dlg = new SelectionDialog();
            dlg.populateList(values);
            Ui.setLocationRelativeToComponent(dlg, this, 0.5, 0.15, false);
            dlg.setVisible(true);
            // On OK the chosen values are appended and, after setSelectedValues deduplicates and
            // sorts, exactly those rows are selected; Cancel leaves the table unchanged.
            if (dlg.getButton() == OkCancelDialog.OK) {
                final List added = Arrays.asList(dlg.getSelectedValues());
                Vector selectableValues = tablemodel.getValues();
                selectableValues.addAll(added);
                setSelectedValues(selectableValues, added);
            }
        } else {
            // With no candidates left, a null row is appended and selected so the user can type a
            // value into it, since null cells are editable; if a null row already exists the set
            // merges the two.
            Vector selectableValues = tablemodel.getValues();
            Vector selectedValues = new Vector();
            selectedValues.add(null);
            selectableValues.add(null);
            setSelectedValues(selectableValues, selectedValues);
        }
    }

    /**
     * Splits clipboard text on line breaks, trims each line and drops blank ones, so "a\n b \n\n"
     * gives [a, b]. Any failure, such as a clipboard without text, is printed and yields an empty
     * Vector.
     */
    private static Vector<Object> readClipboardValues() {
        Vector<Object> values = new Vector<>();
        try {
            final Object tmp = Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
            if (tmp instanceof String) {
                StringTokenizer st = new StringTokenizer((String) tmp, "\n");
                while (st.hasMoreTokens()) {
                    final String token = st.nextToken().trim();
                    if (token.length() > 0) {
                        values.add(token);
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    private final class RemoveAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;

        private RemoveAction() {
            super("MultivalueDialog.RemoveAction", resources, 1);
        }

        @Override
        public void performAction(ActionEvent arg0) {
            // Removes the selected rows, or the last row when none is selected; the action is then
            // disabled if the table became empty, so it does not run on an empty table.
            tablemodel.removeRows(table.getSelectedRows());
            setEnabled(!tablemodel.values.isEmpty());
        }
    }

    private final class AddAction extends AbstractSafAction {

        private static final long serialVersionUID = 1L;

        private AddAction() {
            super("MultivalueDialog.AddAction", resources, 1);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent arg0) {
            addValues();
        }
    }

    private final class SelectedValuesTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private Vector<Object> values;

        /**
         * Copies the collection; duplicates survive here and are removed only once setValues runs.
         */
        public SelectedValuesTableModel(Collection<Object> values) {
            this.values = new Vector<>(values);
        }

        /**
         * Returns the live Vector; addValues appends to it and then passes it to setValues, which
         * builds a new one.
         */
        private final Vector<Object> getValues() {
            return values;
        }

        private final void setValues(Vector<Object> selectedValues) {
            // The HashSet removes duplicates, so at most one null row survives, and the sort
            // restores a fixed order after the unordered set.
            final HashSet<Object> values = new HashSet<>(selectedValues);
            this.values = new Vector<>(values);
            Collections.sort(this.values, new ValueComparator());
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return values.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return values.size() > 0 ? values.get(rowIndex) : null;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex >= 0 && rowIndex < values.size()) {
                // Edits write in place without re-sorting or firing an event, so an edited row
                // keeps its position until the next setValues.
                values.set(rowIndex, aValue);
            }
        }

        private void removeRows(int[] rowIndices) {
            if (rowIndices.length == 0) {
                // nothing selected: remove the last row
                values.remove(tablemodel.values.size() - 1);
            } else {
                // Removes from the highest index down so that earlier removals do not shift the
                // indices still to be removed; the selection [1, 3] removes row 3, then row 1.
                for (int i = rowIndices.length - 1; i >= 0; i--) {
                    values.remove(rowIndices[i]);
                }
            }
            fireTableDataChanged();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (rowIndex >= 0 && rowIndex < values.size()) {
                Object value = values.get(rowIndex);
                // Only null and String rows are editable, so typed or pasted text can be corrected
                // while entity values stay fixed.
                return value == null || value instanceof String;
            }
            return false;
        }
    }

    private final class SelectionDialog extends OkCancelDialog {

        private static final long serialVersionUID = 1L;

        private JList valueList = null;

        private SelectionDialog() {
            super(resources.getString("SelectionDialog.Title"));
            initialize();
        }

        @Override
        protected JComponent getCustomComponent() {
            return new JScrollPane(getValueList());
        }

        private JList getValueList() {
            if (valueList == null) {
                valueList = new JList();
                // A fixed height taken from one label line lets the list size its rows without
                // measuring each cell.
                valueList.setFixedCellHeight((int) new JLabel("M").getPreferredSize().getHeight());
                valueList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                valueList.setCellRenderer(new EntityListCellRenderer());
                valueList.addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyPressed(KeyEvent e) {
                        // Ctrl+V puts the pasted lines before the current items and selects just
                        // the pasted range; the list [X, Y] with clipboard "a\nb" becomes [a, b,
                        // X, Y] with rows 0 to 1 selected. Nothing changes if the clipboard gave
                        // no lines.
                        if (e.getKeyCode() == KeyEvent.VK_V && e.isControlDown()) {
                            Vector<Object> pasted = readClipboardValues();
                            int newValues = pasted.size();
                            ListModel model = valueList.getModel();
                            for (int i = 0; i < model.getSize(); i++) {
                                pasted.add(model.getElementAt(i));
                            }
                            if (newValues > 0) {
                                valueList.setListData(pasted);
                                valueList.getSelectionModel().clearSelection();
                                valueList.getSelectionModel().setSelectionInterval(0, newValues
                                        - 1);
                            }
                        }
                    }
                });
            }
            return valueList;
        }

        private void populateList(Collection<Object> values) {
            Vector<Object> list = new Vector<>(values);
            // Sorted with ValueComparator so the choices appear in the same order as the table
            // rows.
            Collections.sort(list, new ValueComparator());
            getValueList().setListData(list);
        }

        private Object[] getSelectedValues() {
            return getValueList().getSelectedValues();
        }
    }

    private final class ValueComparator implements Comparator<Object> {

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Object o1, Object o2) {
            // Order: null comes before everything; same-class Comparables use their natural order;
            // Class objects of GEntity subclasses compare by localized class name; other
            // same-class values compare by toString; values of different classes compare by the
            // difference of their classes' hash codes.
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            if (o1.getClass() == o2.getClass()) {
                if (o1 instanceof Comparable) {
                    return ((Comparable<Object>) o1).compareTo(o2);
                } else if (o1 instanceof Class
                        && GEntity.class.isAssignableFrom((Class) o1)
                        && GEntity.class.isAssignableFrom((Class) o2)) {
                    // The recursive call gets two Strings, so it ends in the Comparable branch.
                    return compare(
                            GEntity.getLocalizedClassName((Class<? extends GEntity>) o1),
                            GEntity.getLocalizedClassName((Class<? extends GEntity>) o2));
                }
                return compare(o1.toString(), o2.toString());
            }
            return o1.getClass().hashCode() - o2.getClass().hashCode();
        }
    }
}
