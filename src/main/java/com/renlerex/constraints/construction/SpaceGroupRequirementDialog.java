/*
 * Edits one space group requirement in a four-column table of type, name, number and count.
 * setRequirement loads the requirement's rows into a fresh table model, and the toolbar buttons
 * add blank rows or remove the selected one. okPressed builds a new requirement from all rows,
 * offers non-blank values to the owning constraint as possible choices, and writes the result into
 * column 3 of the constraint's table at rowNumber.
 */
package com.renlerex.constraints.construction;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

@ExtensionInterface
public class SpaceGroupRequirementDialog
    extends OkCancelDialog
{
  private static final long serialVersionUID = 1L;

  private final JScrollPane scrollPane = new JScrollPane();
  private final JTable spaceTypeTable = new SafTable(new DefaultTableModel());

  private SpaceGroupContainmentConstraint constraint;
  private SpaceGroupRequirement activeRequirement;
  /**
   * The row of the constraint's table that receives the edited requirement; it stays -1 until
   * setRequirement is called.
   */
  int rowNumber = -1;
  /**
   * Column titles, filled in getCustomComponent and used as headers whenever populateTable builds
   * a model.
   */
  private final String[] columns = new String[4];
  
  public SpaceGroupRequirementDialog(Frame frameParent,
                                     SpaceGroupContainmentConstraint parentConstraint,
                                     boolean modalityType)
  {
    super(frameParent,Constraint.getString(SpaceGroupContainmentConstraint.class, "tittle"));
    this.constraint = parentConstraint;
    initialize();
    setSize(400, 300);
  }

  protected JComponent getCustomComponent()
  {
    // texts
    columns[0]= Constraint.getString(SpaceGroupContainmentConstraint.class, "spaceTypeColumn");
    columns[1]= Constraint.getString(SpaceGroupContainmentConstraint.class, "spaceNameColumn");
    columns[2] = Constraint.getString(SpaceGroupContainmentConstraint.class, "spaceNumberColumn");
    columns[3] = Constraint.getString(SpaceGroupContainmentConstraint.class, "countColumn");
    ToolBarButton addButton =
        new ToolBarButton(Icons.getIcon("/icons/table_controls/row_insert_before_16x16.png"));
    ToolBarButton removeButton =
        new ToolBarButton(Icons.getIcon("/icons/table_controls/row_delete_16x16.png"));

    addButton.setToolTipText(Constraint.getString(SpaceGroupContainmentConstraint.class,
                                                  "addTooltTip"));
    addButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        addRowAction(e);
      } // actionPerformed()
    }); // addActionListener

    removeButton.setToolTipText(Constraint.getString(SpaceGroupContainmentConstraint.class,
                                                     "removeToolTip"));
    removeButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        removeSelectedRow(e);
      } // actionPerformed()
    }); // addActionListener

    DefaultViewToolBar toolBar = new DefaultViewToolBar("Buttons");
    toolBar.setOrientation(SwingConstants.VERTICAL);

    toolBar.add(addButton);
    toolBar.add(removeButton);

    scrollPane.getViewport().add(spaceTypeTable, null);

    // Editors are keyed by the marker classes at the end of this file; populateTable assigns those
    // classes to columns 0 to 2, so each column gets its own editor.
    spaceTypeTable
        .setDefaultEditor(SpaceType.class, ConstraintUtils.getSpaceTypeCellEditor());
    spaceTypeTable
        .setDefaultEditor(SpaceName.class, ConstraintUtils.getSpaceNameCellEditor());
    spaceTypeTable
    .setDefaultEditor(SpaceNumber.class, ConstraintUtils.getSpaceNumberCellEditor());
    JPanel basePanel = new JPanel(new BorderLayout());

    basePanel.add(scrollPane, BorderLayout.CENTER);
    basePanel.add(toolBar, BorderLayout.EAST);

    return basePanel;
  }

  public void setRequirement(SpaceGroupRequirement activeRequirement, int rowNumber)
  {
    this.activeRequirement = activeRequirement;
    this.rowNumber = rowNumber;
    populateTable();
  }

  /**
   * A new model replaces the table's model on every call. Each stored vector becomes one row, in
   * order.
   */
  private void populateTable()
  {
    Vector spaces = activeRequirement.getSpaces();
    Enumeration spaceRows = spaces.elements();

    DefaultTableParameterModel spaceTypeModel = new DefaultTableParameterModel(columns);
    spaceTypeModel.setRowCount(spaces.size());
    // This local row counter hides the rowNumber field, which keeps the target row in the
    // constraint's table.
    int rowNumber = 0;
    while (spaceRows.hasMoreElements())
    {
      Vector space = (Vector) spaceRows.nextElement();
      String type = (String) space.get(0);
      String name = (String) space.get(1);
      String number = (String) space.get(2);
      Integer count = (Integer) space.get(3);

      spaceTypeModel.setValueAt(type, rowNumber, 0);
      spaceTypeModel.setValueAt(name, rowNumber, 1);
      spaceTypeModel.setValueAt(number, rowNumber, 2);
      spaceTypeModel.setValueAt(count, rowNumber, 3);
      rowNumber++;
    }

    // An empty requirement still shows one blank row with count 1 for the user to edit.
    if(spaceTypeModel.getRowCount()==0)
    {
      spaceTypeModel = new DefaultTableParameterModel(columns);
      spaceTypeModel.setRowCount(1);
      spaceTypeModel.setValueAt("", 0, 0);
      spaceTypeModel.setValueAt("", 0, 1);
      spaceTypeModel.setValueAt("", 0, 2);
      spaceTypeModel.setValueAt(new Integer(1), 0, 3);
    }
    
    spaceTypeModel.setColumnClass(0, SpaceType.class);
    spaceTypeModel.setColumnClass(1, SpaceName.class);
    spaceTypeModel.setColumnClass(2, SpaceNumber.class);
    spaceTypeModel.setColumnClass(3, Integer.class);

    spaceTypeTable.setModel(spaceTypeModel);
  }

  /**
   * Every table row is saved, blank ones included. New and loaded blank rows hold empty strings,
   * so the trim checks decide which values are offered to the constraint.
   */
  @Override
  protected void okPressed()
  {
    Vector vectorSpaces = new Vector();

    DefaultTableParameterModel tableModel =
        (DefaultTableParameterModel) spaceTypeTable.getModel();
    for (int curRow = 0; curRow < tableModel.getRowCount(); curRow++)
    {
      String type = (String) tableModel.getValueAt(curRow, 0);
      String name = (String) tableModel.getValueAt(curRow, 1);
      String number = (String) tableModel.getValueAt(curRow, 2);
      Integer count = (Integer) tableModel.getValueAt(curRow, 3);

      Vector space = new Vector();
      space.add(0, type);
      space.add(1, name);
      space.add(2, number);
      space.add(3, count);
      vectorSpaces.add(space);

      if (!type.trim().isEmpty())
        constraint.addPossibleSpaceType(type);

      if (!name.trim().isEmpty())
        constraint.addPossibleSpaceName(name);
      
      if (!number.trim().isEmpty())
        constraint.addPossibleSpaceNumber(number);
    }
    SpaceGroupRequirement spaceGroupRequirement = new SpaceGroupRequirement(vectorSpaces);

    // A new requirement object replaces the cell instead of changing activeRequirement.
    constraint.getTableParameter().getTableModel()
        .setValueAt(spaceGroupRequirement, rowNumber, 3);

    // The settings panel is notified before super.okPressed finishes the dialog.
    constraint.getTableParameter().getSettingParameterPanel().notifyParameterChange();
    super.okPressed();
  }

  /**
   * The new row matches the blank row populateTable creates: empty strings and a count of 1.
   */
  private void addRowAction(ActionEvent e)
  {
    Vector space = new Vector();
    space.add(0, ""); //type
    space.add(1, ""); //name
    space.add(2, ""); //space number
    space.add(3, new Integer(1)); //count

    DefaultTableParameterModel tableModel =
        (DefaultTableParameterModel) spaceTypeTable.getModel();
    tableModel.addRow(space);
  }

  /**
   * Nothing is removed when no row is selected; otherwise only the first selected row is removed.
   */
  private void removeSelectedRow(ActionEvent e)
  {
    DefaultTableParameterModel tableModel =
        (DefaultTableParameterModel) spaceTypeTable.getModel();
    if (tableModel.getRowCount() > 0)
    {
      int selectedRow = spaceTypeTable.getSelectedRow();
      if (selectedRow > -1)
        tableModel.removeRow(selectedRow);
    }
    spaceTypeTable.setModel(tableModel);
  }

  /**
   * Marker class used only as a column class, so the type column gets its own cell editor.
   */
  private static class SpaceType
  {
    // dummy
  }

  private static class SpaceName
  {
    // dummy
  }
  private static class SpaceNumber
  {
    // dummy
  }
}
