/*
 * Base for property references whose values come from a finite set of targets that subclasses
 * supply through getTargetValues. It picks the cell editor per operator. ONE_OF and NONE_OF open a
 * multi-value dialog, unary operators get a read-only field, and other operators get a combo box
 * filled with the target values. Every editor and the renderer are static and shared by all
 * instances, so each request reconfigures the shared editor before returning it. The renderer
 * shows collections as a bracketed list of display names.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.EntityCellRenderer;
import com.renlerex.sae.ui.EntityListCellRenderer;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

@ExtensionInterface
public abstract class DiscretePropertyReference
    extends AbstractPropertyReference {

    static final long serialVersionUID = -8341594006601532140L;

    /**
     * Shared by every instance; its model is replaced on each request and its list renderer is set
     * in the static initializer below.
     */
    private static final DefaultCellEditor comboBoxEditor = new DefaultCellEditor(new JComboBox());
    /**
     * Shared multi-value editor; setValues is called just before it is returned, so it shows the
     * values of the latest request.
     */
    static final ListCellEditor listCellEditor = new ListCellEditor();

    /**
     * Renders collections as readable name lists; see ValueCellRenderer.
     */
    private static final TableCellRenderer valueRenderer = new ValueCellRenderer();

    private static final TableCellEditor readOnlyTextFieldEditor =
        new DefaultCellEditor(new JTextField()) {
            private static final long serialVersionUID = 1L;

            // Unary operators take no operand, so this editor never starts editing.
            @Override
            public boolean isCellEditable(EventObject anEvent) {
                return false;
            }
        };

    /**
     * Operators offered unless a subclass overrides getOperators.
     */
    static final OperatorInterface[] defaultOperators =
        new OperatorInterface[] {Operators.EQUALS, Operators.NOT_EQUALS, Operators.ONE_OF,
            Operators.NONE_OF, Operators.IS_UNDEFINED, Operators.IS_DEFINED};

    static {
        ((JComboBox) comboBoxEditor.getComponent()).setRenderer(new EntityListCellRenderer());
    }

    @Override
    public TableCellRenderer getRendererDelegate() {
        return valueRenderer;
    }

    /**
     * @param valueType the type of the valueset that is being searched
     * @return vector of possible values for the constraint condition
     */
    public abstract Vector<Object> getTargetValues(Class<?> valueType);

    @Override
    public TableCellEditor getTableCellEditor(Class<?> valueType, OperatorInterface operator) {
        // Target values are fetched on every editor request, whatever the operator.
        Vector value = getTargetValues(valueType);
        if (operator == Operators.ONE_OF || operator == Operators.NONE_OF) {
            listCellEditor.setValues(value);
            return listCellEditor;
        } else if (operator.isUnary()) {
            return readOnlyTextFieldEditor;
        } else {
            // A new model is built each time so the shared combo box lists the current targets.
            DefaultComboBoxModel model = new DefaultComboBoxModel(value);
            ((JComboBox) comboBoxEditor.getComponent()).setModel(model);
            return comboBoxEditor;
        }
    }

    @Override
    public OperatorInterface[] getOperators() {
        return defaultOperators;
    }

    public abstract void resetTargetValues();

    /**
     * Editor that lets the user choose several values in a dialog.
     */
    @SuppressWarnings("rawtypes")
    protected static class ListCellEditor
        extends AbstractCellEditor
        implements ActionListener, TableCellEditor {
        private static final long serialVersionUID = 1L;

        private JButton button;
        /**
         * Values being edited. getTableCellEditorComponent seeds them, the dialog replaces them,
         * and getCellEditorValue returns them.
         */
        private Collection<Object> currentValues = null;

        protected static final String EDIT = "edit";

        /**
         * Choices offered in the dialog, set by the owning reference before the editor is
         * returned.
         */
        private Vector<Object> values;

        /**
         * Private, so only the single static instance in the outer class exists.
         */
        private ListCellEditor() {
            // Set up the editor (from the table's point of view),
            // which is a button.
            // This button brings up the value selection dialog,
            // which is the editor from the user's point of view.
            button = new JButton();
            button.setBorder(null);
            button.setActionCommand(EDIT);
            // The editor listens to its own button; a click reaches actionPerformed with the EDIT
            // command.
            button.addActionListener(this);
            button.setBorderPainted(false);
        }

        protected void setValues(Vector<Object> values) {
            this.values = values;
        }

        @Override
        public boolean isCellEditable(EventObject anEvent) {
            if (anEvent instanceof MouseEvent) {
                // Mouse edits need a double click; other events follow the default rule.
                return ((MouseEvent) anEvent).getClickCount() == 2;
            }
            return super.isCellEditable(anEvent);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the button's EDIT command opens the dialog.
            if (EDIT.equals(e.getActionCommand())) {
                // let the user choose the values

                MultiValueDialog dialog =
                    new MultiValueDialog(JOptionPane.getFrameForComponent(button), values,
                                         currentValues);

                // Find a container this dialog should be centered in.
                Object source = e.getSource();
                Container parent = null;
                if (source instanceof Component) {
                    Component component = (Component) source;
                    // Centres over the nearest enclosing JPanel of the button, falling back to the
                    // application frame.
                    parent = SwingUtilities.getAncestorOfClass(JPanel.class, component);
                }
                if (parent == null) {
                    parent = Application.getApplication().getFrame();
                }
                Ui.centerInContainer(dialog, parent);

                dialog.setVisible(true);
                // The choice is read right after setVisible returns.
                int retVal = dialog.getButton();
                // A result of 1 commits the dialog's values and stops editing; any other result
                // cancels, leaving the previous values.
                if (retVal == 1) {
                    currentValues = dialog.getValues();
                    fireEditingStopped();
                } else {
                    fireEditingCanceled();
                }
            }
        }

        @Override
        public Object getCellEditorValue() {
            return currentValues;
        }

        private String getRenderedText(JTable table, int row, int column, Object value) {
            // use the table's cell renderer to determine the button label
            String retVal = "";
            // The table's own renderer produces the label, so the button reads the same as the
            // cell did before editing.
            TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
            Component renderer =
                cellRenderer.getTableCellRendererComponent(table, value, false, false, row,
                                                           column);

            if (renderer instanceof JLabel) {
                retVal = ((JLabel) renderer).getText();
            }

            // Renderers that are not labels give an empty button label.
            return retVal;
        }

        // Implement the one CellEditor method that AbstractCellEditor doesn't.
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                     int row, int column) {
            button.setText(getRenderedText(table, row, column, value));
            // Values are normalised to a collection: a collection is used as is, a single value
            // becomes a one-element list, and null becomes an empty list.
            if (value instanceof Collection) {
                currentValues = (Collection) value;
            } else if (value != null) {
                currentValues = Arrays.asList(value);
            } else {
                // edited a empty collection
                currentValues = new ArrayList<Object>();
            }
            return button;
        }
    }

    private static class ValueCellRenderer
        extends EntityCellRenderer {

        private static final long serialVersionUID = 1L;

        /**
         * Static scratch list reused across calls and cleared each time, so it belongs to the
         * shared renderer instance.
         */
        private static ArrayList<Object> displayNames = new ArrayList<Object>();

        @Override
        @SuppressWarnings("rawtypes")
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {

            if (value instanceof Collection) {
                displayNames.clear();
                for (Object o : ((Collection) value)) {
                    // Each element becomes a display name: IObjects use their display name, and
                    // GEntity or SEntity subclasses use their localized class name. Other elements
                    // pass through unchanged.
                    if (o instanceof IObject) {
                        o = ((IObject) o).getDisplayName();
                    } else if (o instanceof Class && GEntity.class.isAssignableFrom((Class) o)) {
                        o = GEntity.getLocalizedClassName((Class) o);
                    } else if (o instanceof Class && SEntity.class.isAssignableFrom((Class) o)) {
                        o = SEntity.getLocalizedClassName((Class) o);
                    }
                    displayNames.add(o);
                }

                // List toString gives a bracketed form, for example "[Beam, Plate]".
                value = displayNames.toString();
            }

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                                                       column);
        }
    }

}
