/*
 * Builds a dialog that picks the ITO columns for slide titles and descriptions and sets four
 * options for how rows become slides. The constructor fills two combo boxes from the settings'
 * columns, creates the check boxes, and calls initialize() once all controls exist.
 * getCustomComponent lays them out on a grid, and getParameters turns the current choices into a
 * PresentationFromItoParameters. The static getRelationSlideCount counts slides by grouping rows
 * with PresentationFromITOTask.collectSelectedChildRows.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.batchplugin.tasks.PresentationFromITOTask;
import com.renlerex.saf.plugins.batchplugin.tasks.PresentationFromItoParameters;
import com.renlerex.saf.plugins.itoplugin.data.CustomColorColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoRow;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.itoplugin.data.RelationColumn;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks how a presentation is made from an ITO table: the columns of the slide titles and
 * descriptions, and how the rows' components go into the slides.
 */
@ExtensionInterface
public class NewPresentationFromITODialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept so that getParameters can pass the same settings on to the task.
     */
    private final ItoSettings settings;

    /**
     * Typed Object because the list holds a leading empty String as well as ItoColumn entries.
     */
    private final JComboBox<Object> titleColumn = new JComboBox<>();

    private final JComboBox<Object> descColumn = new JComboBox<>();

    private final JCheckBox incPreviousRow;

    private final JCheckBox linkComponents;

    private final JCheckBox linkCompRelations;

    private final JCheckBox autoZoom;

    public NewPresentationFromITODialog(ItoSettings settings, String displayName)
    {
        super(Application.getApplication().getFrame(),
            PresentationPlugin.getInstance().getString("NewPresentationFromITODialog.TITLE", displayName));
        this.settings = settings;
        PresentationPlugin plugin = PresentationPlugin.getInstance();
        // The empty entry comes first, so by default no column is chosen, and column() maps it to
        // null.
        titleColumn.addItem("");
        descColumn.addItem("");
        for (ItoColumn column : settings.getColumns())
        {
            titleColumn.addItem(column);
            descColumn.addItem(column);
        }
        incPreviousRow = new JCheckBox(plugin.getString("NewPresentationFromITODialog.IncPreviousRow"));
        // Linking components and auto zoom start checked; the other two boxes start unchecked.
        linkComponents = new JCheckBox(plugin.getString("NewPresentationFromITODialog.LinkComponents"), true);
        linkCompRelations = new JCheckBox(plugin.getString("NewPresentationFromITODialog.LinkCompRelations"));
        // The box can only be used when the settings have at least one relation column.
        linkCompRelations.setEnabled(!PresentationFromITOTask.getRelationColumns(settings).isEmpty());
        autoZoom = new JCheckBox(plugin.getString("NewPresentationFromITODialog.AutoZoom"), true);
        // Comes after every check box is assigned; getCustomComponent adds them to the panel and
        // would add nulls if it ran earlier.
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        PresentationPlugin plugin = PresentationPlugin.getInstance();
        JPanel panel = new JPanel(new GridBagLayout());
        // One constraints object serves every add; gridx keeps its relative default, so each add
        // goes to the next cell of the row set by gridy.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        panel.add(new JLabel(plugin.getString("NewPresentationFromITODialog.TitleColumn")), gbc);
        panel.add(titleColumn, gbc);
        gbc.gridy++;
        panel.add(new JLabel(plugin.getString("NewPresentationFromITODialog.DescColumn")), gbc);
        panel.add(descColumn, gbc);
        // Each check box spans both the label and the combo column and takes its own row: the
        // title is row 0, the description row 1, and the boxes rows 2 to 5.
        gbc.gridwidth = 2;
        for (JCheckBox box : new JCheckBox[] { incPreviousRow, linkComponents, linkCompRelations, autoZoom })
        {
            gbc.gridy++;
            panel.add(box, gbc);
        }
        return panel;
    }

    /**
     * The choices of the dialog, for a {@link PresentationFromITOTask}.
     */
    public PresentationFromItoParameters getParameters()
    {
        // A selected but disabled relations box still gives false, so the option only applies when
        // relation columns exist.
        return new PresentationFromItoParameters(settings, column(titleColumn), column(descColumn),
            incPreviousRow.isSelected(), linkComponents.isSelected(),
            linkCompRelations.isSelected() && linkCompRelations.isEnabled(), autoZoom.isSelected());
    }

    private static ItoColumn column(JComboBox<Object> box)
    {
        Object selected = box.getSelectedItem();
        // The empty entry, or anything that is not a column, gives null, which means no column was
        // chosen.
        return selected instanceof ItoColumn ? (ItoColumn) selected : null;
    }

    /**
     * The number of slides a presentation gets from the ITO when the related components of its
     * relation columns are shown: rows that follow a row and have a value in a relation column
     * go into that row's slide.
     */
    public static int getRelationSlideCount(ItoSettings settings, ArrayList<RelationColumn> relationColumns)
    {
        ItoRow[] rows = settings.getRows();
        ArrayList<CustomColorColumn> colorColumns = PresentationFromITOTask.getColumns(settings, CustomColorColumn.class);
        int count = 0;
        // Each outer pass counts one slide for row i and then jumps i to the index that
        // collectSelectedChildRows returns. For example, if it returns 2 for i = 0, rows 1 and 2
        // join that slide and the next slide starts at row 3. The collected list is thrown away,
        // and no rows gives 0.
        for (int i = 0; i < rows.length; ++i)
        {
            count++;
            i = PresentationFromITOTask.collectSelectedChildRows(i, rows, colorColumns, relationColumns,
                new ArrayList<ItoRow>());
        }
        return count;
    }
}
