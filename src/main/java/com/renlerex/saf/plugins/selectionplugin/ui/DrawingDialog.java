/*
 * Keeps a single modeless dialog that lists the model's drawings in a table above an alignment
 * editor. Selecting rows loads their values into the editor. Apply writes the edited values into
 * each selected drawing through PdfUtils, marks the model modified and reloads. Product model
 * events reach the dialog through the static reactToPluginEvent, which reloads the table or hides
 * the dialog when no model is open.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.DrawingAlignmentData;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * The drawings dialog: the PDF drawings of the model in a table, and the alignment (scale,
 * rotation, tilt, position) of the selected ones, which Apply stores in the drawings.
 */
@ExtensionInterface
public final class DrawingDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until getInstance is first called, and reactToPluginEvent relies on that to skip
     * all work before then.
     */
    private static DrawingDialog instance = null;

    private final DrawingPanelTable drawingTable = new DrawingPanelTable();

    private final DrawingAlignmentPanel alignmentPanel = new DrawingAlignmentPanel();

    /**
     * A field rather than a local because showSelected enables and disables it along with the
     * editor.
     */
    private final JButton applyButton;

    private DrawingDialog()
    {
        super(Application.getApplication().getFrame(),
            SelectionPlugin.getInstance().getString("DrawingDialog.TITLE"), ModalityType.MODELESS);
        applyButton = new JButton(SelectionPlugin.getInstance().getString("DrawingDialog.Apply"));
        applyButton.addActionListener(e -> apply());
        JButton closeButton = new JButton(SelectionPlugin.getInstance().getString("DrawingDialog.Close"));
        closeButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(applyButton);
        buttons.add(closeButton);

        // Reacting only when getValueIsAdjusting is false updates the editor once per finished
        // selection, not at every step of a mouse drag.
        drawingTable.getTable().getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showSelected();
            }
        });
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, drawingTable, alignmentPanel);
        split.setResizeWeight(0.5);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(700, 650);
        drawingTable.reload();
        // Matches the editor and Apply button to the freshly loaded table, so they start disabled
        // when no row is selected.
        showSelected();
    }

    /**
     * @return the dialog, created on the first call
     */
    public static DrawingDialog getInstance()
    {
        if (instance == null) {
            instance = new DrawingDialog();
        }
        return instance;
    }

    /**
     * Reloads the drawings when the product model changes; does nothing before the dialog is made.
     */
    public static void reactToPluginEvent(PluginStateChangedEvent event)
    {
        if (instance != null && event instanceof ModelHandlingPluginStateChangedEvent
            && event.getPlugin() == ProductModelHandlingPlugin.getInstance()) {
            // With no model open there are no drawings to show, so the dialog is hidden instead of
            // reloaded.
            if (ProductModelHandlingPlugin.getInstance().getCurrentModel() == null) {
                instance.setVisible(false);
            }
            else {
                instance.drawingTable.reload();
            }
        }
    }

    /**
     * Selects the given drawings in the table.
     */
    public void setSelectedDrawings(SEntity[] drawings)
    {
        // Reloading first means the given drawings are looked up among the drawings of the current
        // model.
        drawingTable.reload();
        drawingTable.selectDrawings(Arrays.asList(drawings));
    }

    private void showSelected()
    {
        DrawingAlignmentData[] selected = drawingTable.getSelectedDrawings();
        alignmentPanel.setEnabled(selected.length > 0);
        applyButton.setEnabled(selected.length > 0);
        // With no selection, setData is skipped, so the disabled panel keeps the values it last
        // showed.
        if (selected.length > 0) {
            alignmentPanel.setData(selected);
        }
    }

    private void apply()
    {
        for (DrawingAlignmentData data : drawingTable.getSelectedDrawings()) {
            // Each selected drawing takes the panel's values before PdfUtils stores it.
            alignmentPanel.updateData(data);
            PdfUtils.setDrawingAlignmentData(data);
        }
        // Set once after the loop, however many drawings were written.
        ProductModelHandlingPlugin.getInstance().setModelModified(true);
        drawingTable.reload();
        // The table is reloaded so its rows show the stored values, and the editor is then synced
        // with the selection again.
        showSelected();
    }
}
