/*
 * A Swing panel that lets the user pick which element types are shown, in what colour and
 * transparency, and on which building storeys, then hands a drawing job to the visualization
 * plugin. The table model keeps no data of its own: it reads and writes the row vectors that the
 * constraint returns, so table edits change the constraint's shared data. Pressing the visualize
 * button or toggling the checkbox first saves the storey selection into the constraint. It then
 * starts a TypeVisualizationTask, which hides everything, can show unlisted entities as
 * transparent, and colours the entities of the checked rows that lie on the selected storeys.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.vecmath.Color3f;

/*******************************************************************************
 *
 * Panel for the visualization constraint.
 *
 ******************************************************************************/
@SuppressWarnings({"unchecked", "rawtypes"})
final class ConstructionTypeBasedVisualizationToolsPanel extends ConstraintToolsPanel
{
  private static final long serialVersionUID = 1L;

  // Constraint used with this Panel.
  private final VisualizationInfoInterface constraint;

  // When selected, the task also shows entities whose class is not visualized as transparent;
  // toggling it redraws at once through the visualize button handler.
  private final JCheckBox otherComponentsCheckBox = new JCheckBox();
  private final CTBVS_TableModel dataModel;
  private final JTable typeTable = new JTable();
  private final JScrollPane jScrollPForStories = new JScrollPane();
  // Holds SBuildingStorey objects in comparator order; its multiple selection is copied into the
  // constraint by saveStories before each visualization.
  private final JList storeyList = new JList();

  private final DefaultListCellRenderer storeyListRender = new DefaultListCellRenderer()
  {
    private static final long serialVersionUID = 1L;

    // Storeys are shown by display name instead of toString(); any other value is rendered as the
    // default renderer would render it.
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
      if (value instanceof SBuildingStorey)
        value = ((SBuildingStorey)value).getDisplayName();
      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  };

  /**
   * Constructor
   *
   * @param cons the construction type constraint.
   */
  public ConstructionTypeBasedVisualizationToolsPanel(VisualizationInfoInterface cons)
  {
    this.constraint = cons;

    otherComponentsCheckBox.setText(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "showOtherComp"));
    otherComponentsCheckBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ConstructionTypeBasedVisualizationToolsPanel.this.otherComponentsCheckBox_actionPerformed(e);
      }
    });

    final JButton btVisualize = new JButton();
    // Minimum and maximum sizes are fixed here, while the preferred size is copied from the
    // unselect button near the end of the constructor.
    btVisualize.setMaximumSize(new Dimension(99, 27));
    btVisualize.setMinimumSize(new Dimension(99, 27));
    btVisualize.setText(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "visualize"));
    btVisualize.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ConstructionTypeBasedVisualizationToolsPanel.this.btVisualize_actionPerformed(e);
      }
    });

    final JButton btUnselectAll = new JButton();
    btUnselectAll.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ConstructionTypeBasedVisualizationToolsPanel.this.btUnselectAll_actionPerformed(e);
      }
    });

    final JButton btSelectAll = new JButton();
    btSelectAll.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ConstructionTypeBasedVisualizationToolsPanel.this.btSelectAll_actionPerformed(e);
      }
    });

    final JScrollPane scrollPForTable = Ui.createScrollPane(typeTable);
    btUnselectAll.setText(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "unselectAll"));
    btSelectAll.setText(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "selectAll"));

    jScrollPForStories.setPreferredSize(new Dimension(260, 80));
    final JLabel storeyLabel = new JLabel();
    storeyLabel.setToolTipText(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "showedStoriesToolTip"));
    storeyLabel.setText(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "showedStories"));

    final JPanel selectButtonsPanel = new JPanel();
    selectButtonsPanel.setLayout(new GridBagLayout());
    selectButtonsPanel.add(btSelectAll, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    selectButtonsPanel.add(btUnselectAll, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

    // The table sits in grid row 1, spans both columns and takes all extra space; the storey label
    // and select buttons share row 2, the storey list spans rows 3 and 4 in column 0, and the
    // checkbox and visualize button share row 5.
    add(scrollPForTable, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(otherComponentsCheckBox, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    add(btVisualize, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(5, 10, 5, 10), 0, 0));
    add(selectButtonsPanel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    add(jScrollPForStories, new GridBagConstraints(0, 3, 1, 2, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    add(storeyLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(5, 10, 5, 10), 0, 0));

    jScrollPForStories.getViewport().add(storeyList, null);

    // These renderers match getColumnClass: Class cells use the shared class renderer and Color
    // cells are painted as filled swatches.
    typeTable.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
    typeTable.setDefaultRenderer(Color.class, new ColorRenderer(true));

    // Every click is forwarded, and the handler only opens the colour dialog when the selected
    // cell is in the colour column.
    typeTable.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        ConstructionTypeBasedVisualizationToolsPanel.this.typeTable_mouseClicked(e);
      }
    });

    // The constraint must already be assigned here, because the model and setStories both read
    // from it.
    dataModel = new CTBVS_TableModel();
    typeTable.setModel(dataModel);
    btVisualize.setPreferredSize(btUnselectAll.getPreferredSize());
    // Fills the storey list from the target model and restores the selection previously saved in
    // the constraint.
    setStories();

    storeyList.setCellRenderer(storeyListRender);
  }

  // Each row is a Vector from constraint.getVisualizationInfo(), indexed by the column constants:
  // Class at 0, type String at 1, shown Boolean at 2 and Color at 3.
  class CTBVS_TableModel extends AbstractTableModel
  {
    private static final long serialVersionUID = 1L;

    final static int CLASS_COLUMN = 0;
    final static int TYPE_COLUMN = 1;
    final static int SHOWN_COLUMN = 2;
    final static int COLOR_COLUMN = 3;

    public boolean isCellEditable(int row, int column)
    {

      // Only the shown checkbox column is editable in place; colours change through the dialog in
      // typeTable_mouseClicked, which calls setValueAt directly.
      return column == 2;
    }

    public Class getColumnClass(int column)
    {
      switch (column)
      {
      case CLASS_COLUMN:
        return Class.class;
        
      case TYPE_COLUMN:
        return String.class;
        
      case SHOWN_COLUMN:
        // Boolean makes JTable use a checkbox renderer and editor for this column.
        return Boolean.class;
        
      case COLOR_COLUMN:
        return Color.class;
      }

      return Object.class;
    }

    public String getColumnName(int column)
    {
      switch (column) {
        case CLASS_COLUMN:
          return Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "taClass");

        case TYPE_COLUMN:
          return constraint.getTypeColumnName();

        case SHOWN_COLUMN:
          return Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "taIsShown");

        case COLOR_COLUMN:
          return Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "taColor");

      }

      return "";
    }

    public int getColumnCount()
    {
      return 4;
    }

    public int getRowCount()
    {
      // The row count follows the constraint's vector, so outside changes to it appear after
      // updateTableUI rebuilds the table.
      return constraint.getVisualizationInfo().size();
    }

    public Object getValueAt(int row, int column)
    {
      Vector dataVector = constraint.getVisualizationInfo();
      Vector rowVector = (Vector)dataVector.get(row);
      // Every cell read also syncs the first header with constraint.getFirstColumnName(), which
      // replaces the title that getColumnName gives for column 0.
      if (!constraint.getFirstColumnName().equals(typeTable.getColumnModel().getColumn(0).getHeaderValue()))
        typeTable.getColumnModel().getColumn(0).setHeaderValue(constraint.getFirstColumnName());
      return rowVector.get(column);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
      Vector dataVector = constraint.getVisualizationInfo();
      Vector rowVector = (Vector)dataVector.get(rowIndex);
      // The value is stored straight into the constraint's row vector, so setConstraintValues has
      // nothing to copy back.
      rowVector.set(columnIndex, aValue);
      fireTableCellUpdated(rowIndex, columnIndex);
    }
  }

  // Copies the selected storeys in ascending index order into the constraint, where the task later
  // reads them through getSelectedStories.
  private void saveStories()
  {
    Vector selectedStories = new Vector();

    int[] selected = storeyList.getSelectedIndices();
    for (int i = 0; i < selected.length; i++) {
      selectedStories.add(storeyList.getModel().getElementAt(selected[i]));
    }

    constraint.saveSelectedStories(selectedStories);
  }

  private void setStories()
  {

    SBuildingStorey[] stos = constraint.getTargetModel().findAll(SBuildingStorey.class);
    // Sorting gives the list a stable storey order that does not depend on the order in the model.
    Arrays.sort(stos, SBuildingStorey.STOREY_COMPARATOR);
    final DefaultListModel lm = new DefaultListModel();

    for (int i = 0; i < stos.length; i++) {
      lm.add(i, stos[i]);
    }

    Vector selStories = constraint.getSelectedStories();
    Enumeration enu = selStories.elements();
    // The array is sized for the case where every saved storey is found; i counts the actual
    // matches.
    int[] ints = new int[selStories.size()];

    // Example: three saved storeys, one no longer in the model; indexOf gives -1 for it, so i ends
    // at 2 and copyOf keeps only the two valid indices.
    int i = 0;
    while (enu.hasMoreElements()) {
      int st = lm.indexOf(enu.nextElement());
      if (st > -1) {
        ints[i] = st;
        i++;
      }
    }

    storeyList.setModel(lm);
    jScrollPForStories.getViewport().add(storeyList, null);
    // Only the stories found in the model are selected
    storeyList.setSelectedIndices(Arrays.copyOf(ints, i));
  }

  void typeTable_mouseClicked(MouseEvent e)
  {
    // The handler works on the selected cell rather than the click point and converts view indices
    // to model indices before reading the row.
    final int column = typeTable.convertColumnIndexToModel(typeTable.getSelectedColumn());
    final int row = typeTable.convertRowIndexToModel(typeTable.getSelectedRow());
    if (column == CTBVS_TableModel.COLOR_COLUMN) {
      final Color currentColor = (Color)typeTable.getModel().getValueAt(row, column);
      final MaterialSettingDialog dialog = new MaterialSettingDialog(Application.getApplication().getFrame());
      Ui.centerInContainer(dialog, this);
      dialog.setColor(currentColor);
      // Alpha maps to transparency as 1 - alpha/255: alpha 255 gives 0, and alpha 128 gives about
      // 0.498.
      dialog.setTransparency(1 - (currentColor.getAlpha() / 255.0f));
      dialog.setVisible(true);
      // The cell is rewritten only when getButton() returns OK. Any other result leaves the stored
      // colour unchanged.
      if (dialog.getButton() == OkCancelDialog.OK) {
        Color c = dialog.getColor();
        // This is the inverse of the mapping above: a transparency of 0.5 gives round(127.5) = 128
        // as alpha.
        Color ct = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round((255.0f * (1 - dialog
            .getTransparency()))));
        typeTable.getModel().setValueAt(ct, row, column);
      }
    }

    // The table is refreshed after every click, whether or not a colour was changed.
    typeTable.updateUI();
  }

  public void updateTableUI()
  {
    // A structure change rebuilds the columns and rows, so headers and the row count are read
    // again from the constraint.
    dataModel.fireTableStructureChanged();
  }

  public boolean setConstraintValues()
  {
    // No action needed. This panel is only for visualization
    return true;
  }

  // Redraws through visualize, which also saves the current storey selection.
  void setOtherComponentsTransparency()
  {
    visualize();
  }

  void otherComponentsCheckBox_actionPerformed(ActionEvent e)
  {
    btVisualize_actionPerformed(e);
  }

  // Draws the current table state into the visualizer; it reads the table and the constraint when
  // it runs, not when it is built.
  private class TypeVisualizationTask extends VisualizationTask
  {
    Collection components = null;
    private final boolean showTransparent;

    /**
     * A true value means entities whose class is not visualized are drawn as transparent.
     */
    TypeVisualizationTask(boolean hide)
    {
      showTransparent = hide;
    }

    public void visualize(VisualizationInterface v)
    {
      // Everything is hidden first, so only entities that the later steps make visible or colour
      // are shown.
      v.setVisible(false);
      Vector visualizedClasses = new Vector();

      // For any other kind of constraint the list stays empty, so the transparent pass covers
      // every SEntity in the model.
      if (constraint instanceof ConstructionTypeBasedVisualizationConstraint) {
        Vector vec = ((ConstructionTypeBasedVisualizationConstraint)constraint).getVisualizedClasses();
        visualizedClasses.addAll(vec);
      }

      if (showTransparent) {
        showOtherComponentsTransparent(v, visualizedClasses);
      }

      setComponentColors(v);
    }

    /**
     * Matches on the exact runtime class, so a subclass of a visualized class is still made
     * transparent; entities that are not SEntity are skipped.
     */
    private void showOtherComponentsTransparent(VisualizationInterface v, Collection visualizedClasses)
    {
      final Enumeration enu = constraint.getTargetModel().getEntities();
      while (enu.hasMoreElements()) {
        final Entity ent = (Entity)enu.nextElement();
        if (visualizedClasses.contains(ent.getClass())) continue;
        if (!(ent instanceof SEntity)) continue;
        v.setVisible(ent, true);
        v.setTransparent(ent);
      }
    }

    /**
     * For each checked row, scans every entity of constraint.getEntityClass() and keeps those on a
     * selected storey whose class is assignable to the row's class, then applies the type tests.
     */
    private void setComponentColors(VisualizationInterface v)
    {
      final int rows = typeTable.getModel().getRowCount();

      final Class cc = constraint.getEntityClass();

      Vector selStories = constraint.getSelectedStories();
      for (int cr = 0; cr < rows; cr++) {
        final String cuType = (String)typeTable.getModel().getValueAt(cr, CTBVS_TableModel.TYPE_COLUMN);
        if (((Boolean)typeTable.getModel().getValueAt(cr, CTBVS_TableModel.SHOWN_COLUMN)).equals(Boolean.TRUE)) {

          // A fresh enumeration is taken for each checked row, so an entity that matches several
          // rows gets setColor once per row, in row order.
          final Enumeration enu = constraint.getTargetModel().getEntities(cc);

          final Color color = (Color)typeTable.getModel().getValueAt(cr, CTBVS_TableModel.COLOR_COLUMN);
          final Color3f c3f = new Color3f(color);
          // Uses the same alpha-to-transparency mapping as the colour dialog.
          final float transparency = 1 - (color.getAlpha() / 255.0f);

          while (enu.hasMoreElements()) {
            final SEntity ent = (SEntity)enu.nextElement();
            
            SEntity storeyObject = ConstructionUtils.getStoreyObject(ent);
            // Entities whose storey is not among the saved storeys are skipped, so nothing is
            // coloured when no storey is selected.
            if (!selStories.contains(storeyObject)) continue;

            boolean status = false;

            final Class clazz = (Class)typeTable.getModel().getValueAt(cr, CTBVS_TableModel.CLASS_COLUMN);
            if (clazz.isAssignableFrom(ent.getClass())) {
              status = true;
            }
            if (!status) continue;

            // An entity that passes isItemTypeOk is coloured by rows whose type it satisfies; one
            // that fails is coloured only by rows whose type text equals the localized noType,
            // noName or noLayer placeholder.
            final boolean isTypeOk = constraint.isItemTypeOk(ent);
            if (isTypeOk && constraint.isEntityOk(ent, cuType)) {
              v.setColor(ent, c3f, transparency);
            } else if (!isTypeOk && 
                        (cuType.equals(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "noType")) ||
                        cuType.equals(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "noName")) || 
                        cuType.equals(Constraint.getString(ConstructionTypeBasedVisualizationConstraint.class, "noLayer"))))
            {
              v.setColor(ent, c3f, transparency);
            }
          }
        }
      }
    }
  }

  void btVisualize_actionPerformed(ActionEvent e)
  {
    visualize();
  }

  // The stories are saved before the task is built, so its getSelectedStories call sees the list's
  // current selection; the checkbox state is read at this moment.
  private void visualize()
  {
    saveStories();
    final VisualizerInterface visualizer = VisualizationPlugin.getInstance().getVisualizer();
    visualizer.visualize(new TypeVisualizationTask(otherComponentsCheckBox.isSelected()));
  }

  void btUnselectAll_actionPerformed(ActionEvent e)
  {
    final int rowsInModel = typeTable.getModel().getRowCount();

    for (int cuRow = 0; cuRow < rowsInModel; cuRow++) {
      // Going through setValueAt makes each row fire its own cell update, so the checkboxes
      // repaint.
      typeTable.getModel().setValueAt(Boolean.FALSE, cuRow, CTBVS_TableModel.SHOWN_COLUMN);
    }
  }

  void btSelectAll_actionPerformed(ActionEvent e)
  {
    final int rowsInModel = typeTable.getModel().getRowCount();

    for (int cuRow = 0; cuRow < rowsInModel; cuRow++) {
      typeTable.getModel().setValueAt(Boolean.TRUE, cuRow, CTBVS_TableModel.SHOWN_COLUMN);
    }
  }

  /**
   * Renders a color cell with the color as its background.
   */
  class ColorRenderer extends JLabel implements TableCellRenderer
  {
    private static final long serialVersionUID = 1L;

    public ColorRenderer(boolean isBordered)
    {
      setOpaque(true); // MUST do this for background to show up.
    }

    public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus,
        int row, int column)
    {
      setBackground((Color)color);
      return this;
    }
  }
}
