/*
 * Shows a small undecorated popup with an entity's icon and name above a two-column table of
 * property names and rendered values. Callers fill it with updateValues and then display it with
 * showBelow, because createPanel builds a new panel from the label, icon, text and table rows
 * stored by the last update. Showing and hiding the Swing popup always run on the event thread
 * through invokeLater. A shared timer can close the popup after a given time, and any mouse press
 * on the label, table or panel closes it at once.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.ui.Colors;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.AbstractPropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Provides layered popup showing entity information
 */
@ExtensionInterface
public final class InfoPopup
{
    /**
     * Reused by every panel that createPanel builds, so its icon and text are reset there on each
     * build.
     */
    private final JLabel infoLabel = new JLabel();
    /**
     * Zero rows and two columns: the first holds the display name or property reference, the
     * second the rendered value.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(0, 2);
    private final SafTable table = new SafTable(tableModel);

    private Popup popup = null;

    private Icon icon = null;
    private String text = "";

    /**
     * Shared by the table, the label and each new panel, so a click anywhere on the popup closes
     * it.
     */
    private final MouseAdapter hideListener = new MouseAdapter()
    {
        @Override
        public void mousePressed(MouseEvent aE)
        {
            hide();
        }
    };

    private boolean visible = false;

    /**
     * One daemon timer serves every instance, so pending hide tasks never keep the JVM running.
     */
    private static final Timer timer = new Timer(true);
    /**
     * Kept so that a later show can cancel the pending hide before it closes the new popup.
     */
    private TimerTask hideTask = null;


    public InfoPopup()
    {
        table.addMouseListener(hideListener);

        infoLabel.addMouseListener(hideListener);
        infoLabel.setHorizontalAlignment(SwingUtilities.CENTER);
    }

    private void setIcon(Icon aIcon)
    {
        icon = aIcon;
    }

    private void setText(String aText)
    {
        text = (aText == null) ? "" : aText;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Does nothing if no popup has been shown yet; otherwise it hides the current popup later on
     * the event thread, which makes it callable from the timer thread.
     */
    public void hide()
    {
        if (popup != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    popup.hide();
                    visible = false;
                }
            });
        }
    }

    /**
     * The old popup is hidden and replaced on the event thread, because PopupFactory gives a new
     * Popup for each content panel.
     */
    private void showPopup(final JPanel aPanel, final int aX, final int aY, long aDisplayTimeMilliseconds)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (popup != null)
                {
                    popup.hide();
                }
                popup = PopupFactory.getSharedInstance().getPopup(null, aPanel, aX, aY);
                popup.show();
                visible = true;
            }
        });

        // A display time of zero or less leaves the popup open until hide is called or it is
        // clicked.
        if (hideTask != null)
        {
            hideTask.cancel();
        }
        if (aDisplayTimeMilliseconds > 0)
        {
            hideTask = new HideTask();
            timer.schedule(hideTask, aDisplayTimeMilliseconds);
        }
    }

    /**
     * The reference location is in screen coordinates, as PopupFactory expects, and the popup
     * opens 23 pixels below it.
     */
    public void showBelow(Point aReferenceLocation, long aDisplayTimeMilliseconds)
    {
        showPopup(createPanel(), aReferenceLocation.x, aReferenceLocation.y + 23, aDisplayTimeMilliseconds);
    }

    private boolean hasContent()
    {
        return icon != null || text.length() > 0;
    }

    private boolean hasRows()
    {
        return table.getRowCount() > 0;
    }

    private JPanel createPanel()
    {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Colors.white);
        panel.addMouseListener(hideListener);

        if (hasContent())
        {
            infoLabel.setIcon(icon);
            infoLabel.setText(text);
            panel.add(infoLabel, BorderLayout.NORTH);
        }
        else
        {
            infoLabel.setIcon(null);
            infoLabel.setText("");
        }

        final boolean hasRows = hasRows();
        // The bottom padding of 5 is only added when the table fills the bottom of the panel.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 3, hasRows ? 5 : 0, 3));
        if (hasRows)
        {
            infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            panel.add(table, BorderLayout.SOUTH);
        }

        // Each column's preferred width is its widest cell text plus 20 pixels, capped at 300: a
        // widest text of 100 pixels gives 120, and one of 290 gives 300.
        int maximumCol1Width = 0;
        int maximumCol2Width = 0;
        final FontMetrics fontMetrics = table.getFontMetrics(table.getFont());

        // Maximum width of content for each column is computed separately.
        for (int row = 0; row<table.getRowCount(); row++)
        {
            final int col1Width = SwingUtilities.computeStringWidth(fontMetrics, table.getValueAt(row, 0).toString());
            maximumCol1Width = Math.max(col1Width, maximumCol1Width);

            final int col2Width = SwingUtilities.computeStringWidth(fontMetrics, table.getValueAt(row, 1).toString());
            maximumCol2Width = Math.max(col2Width, maximumCol2Width);
        }

        final TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(Math.min(300, maximumCol1Width + 20));
        columnModel.getColumn(1).setPreferredWidth(Math.min(300, maximumCol2Width + 20));

        return panel;
    }

    public void updateValues(SEntity aEntity, InfoPopupData[] aInfoPopupDatas)
    {
        // Old rows are dropped straight from the data vector, so each update replaces the table
        // rather than adding to it.
        tableModel.getDataVector().clear();

        if (!aEntity.isDeleted())
        {
            for (InfoPopupData infoPopupData : aInfoPopupDatas)
            {
                final Vector<Object> tableData = new Vector<Object>();
                final PropertyReference propertyReference = infoPopupData.getPropertyReference();
                String displayName = (String)infoPopupData.getDisplayName();

                // With no display name the PropertyReference object itself goes in the cell, so
                // the table shows its string form.
                tableData.add(displayName != null ? displayName : propertyReference);

                Object value = renderValue(propertyReference, propertyReference.getValue(aEntity));
                // A null or empty rendered value is shown as the plugin's localized
                // "InfoPopup.NotAvailable" text.
                if (value == null || "".equals(value))
                {
                    value = Java3dPlugin.getInstance().getString("InfoPopup.NotAvailable");
                }
                tableData.add(value);

                tableModel.addRow(tableData);
            }
            tableModel.fireTableDataChanged();

            setIcon(aEntity.getIcon());

            String displayName = aEntity.getDisplayName();
            // Names shorter than 30 characters stay whole; a name of 30 or more keeps its first 30
            // characters plus "...", so a 45-character name becomes 33 characters.
            setText(displayName.length() < 30 ? displayName : (displayName.substring(0, 30) + "..."));
        }
        else
        {
            setIcon(null);
            setText("");
        }
    }

    /**
     * Returns the text that the reference's own renderer delegate would display in a JLabel cell;
     * any other reference type or component leaves the raw value unchanged.
     */
    private Object renderValue(final PropertyReference aPropertyReference, Object aValue)
    {
        if (aPropertyReference instanceof AbstractPropertyReference)
        {
            final AbstractPropertyReference abstractPropertyReference = (AbstractPropertyReference)aPropertyReference;
            final TableCellRenderer rendererDelegate = abstractPropertyReference.getRendererDelegate();

            final Component component = rendererDelegate.getTableCellRendererComponent(table, aValue, false, false, 0, 0);
            if (component instanceof JLabel)
            {
                aValue = ((JLabel)component).getText();
            }
        }
        return aValue;
    }


    private final class HideTask extends TimerTask
    {
        public void run()
        {
            hide();
        }
    }
}
