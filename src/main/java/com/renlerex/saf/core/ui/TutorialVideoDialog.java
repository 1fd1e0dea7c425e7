/*
 * Dialog that lists layout videos in a one-column table and opens the chosen ones in the system
 * browser. The table and its model are assigned before initialize(), and getCustomComponent
 * depends on both being non-null. A double-click on a row opens that video and hides the dialog at
 * once, while OK opens the selected row. The OK button starts disabled, and a mouse press on a row
 * updates it.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.LayoutVideos.LayoutVideo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * OK-cancel dialog for selecting layout videos to open
 * 
 *
 */
@ExtensionInterface
public final class TutorialVideoDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final SafTable table;
    private JPanel panel;
    private FileTableModel tableModel;

    public TutorialVideoDialog(Vector<LayoutVideo> files)
    {
        super(Application.getResources().getString("TutorialVideoDialog.Title"));

        this.table = new SafTable();
        this.tableModel = new FileTableModel(files);

        initialize();

        // The same 300 by 400 size is used as both the preferred and the minimum size, so the
        // dialog opens at that size and cannot be shrunk below it.
        Dimension minimumSize = new Dimension(300,400);        

        this.setPreferredSize(minimumSize);
        this.setMinimumSize(minimumSize);     

    }

    @Override
    protected JComponent getCustomComponent()
    {
        this.panel = new JPanel(new BorderLayout());

        this.table.setTableHeader(null);
        // Each row is 20 pixels taller than the default so the two-line renderer, with the name
        // above the URL, fits.
        this.table.setRowHeight(this.table.getRowHeight() + 20);
        this.table.setModel(this.tableModel);

        this.table.setDefaultRenderer(Object.class, new URLAndPathRenderer());
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent me)
            {
                int row = table.rowAtPoint(me.getPoint());
                int col = table.columnAtPoint(me.getPoint());

                // rowAtPoint returns -1 below the last row, so a press in empty table space leaves
                // the OK button as it was. The table has one column, so col is 0 for every press
                // on a row.
                if (row != -1 && col == 0) {

                    if (table.getSelectedRowCount() > 0) {
                        getOkButton().setEnabled(true);
                    } else {
                        getOkButton().setEnabled(false);
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent me)
            {
                int row = table.rowAtPoint(me.getPoint());
                int col = table.columnAtPoint(me.getPoint());

                // The size and bounds checks guard the get(row) below. A double-click opens only
                // the clicked row and hides the dialog without going through okPressed.
                if (tableModel.getFiles().size() > 0 &&
                    (row != -1) &&
                    (row < tableModel.getRowCount())) {

                    if ((me.getClickCount() == 2) && col == 0) {
                        openVideo(tableModel.getFiles().get(row));
                        setVisible(false);
                    }
                }

            }
        });

        this.panel.add(Ui.createScrollPane(this.table, 8), BorderLayout.CENTER);

        getOkButton().setEnabled(false);

        return this.panel;
    }

    private void openVideo(LayoutVideo file) 
    {
        try {
            // The call to BrowserLauncher.openURL may throw a IOException (checked exception).
            // This exception is managed by the surrounding try-catch block.
            BrowserLauncher.openURL(file.getUrl().toString());
        } catch (IOException | UnsupportedOperationException e) {
            // A failure to open is printed and reported to the user, and the remaining selected
            // videos are still tried.
            e.printStackTrace();
            // The error dialog is parented on the content panel and shows the URL text followed by
            // the exception message.
            JOptionPane.showMessageDialog(this.panel,
                    "Could not open " + file.getUrl() + "\n" + e.getMessage(),
                    Application.getResources().getString("TutorialVideoDialog.Title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected void okPressed()
    {
        // Row indices are used as positions in files without any view-to-model conversion. With
        // SINGLE_SELECTION set in getCustomComponent, this loop opens at most one video.
        super.okPressed();

        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            openVideo(tableModel.getFiles().get(selectedRows[i]));
        }
    }

    /**
     * Read-only one-column model that keeps the vector it was given and reads rows straight from
     * it.
     */
    private static final class FileTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;
        private final Vector<LayoutVideo> files;

        public FileTableModel(Vector<LayoutVideo> files)
        {
            this.files = files;
        }

        /**
         * @return the <code>files</code>
         */
        public Vector<LayoutVideo> getFiles()
        {
            return this.files;
        }

        @Override
        public int getRowCount()
        {
            return this.files.size();
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Returning Object.class makes the table use the URLAndPathRenderer registered for
            // Object.
            return Object.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // A row index past the end yields null instead of throwing, and any column other than
            // 0 also yields null.
            LayoutVideo file = rowIndex < this.files.size() ? this.files
                    .get(rowIndex) : null;

            if (columnIndex == 0) {
                return file;
            }

            return null;
        }
    }
}
