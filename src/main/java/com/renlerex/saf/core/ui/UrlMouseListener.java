package com.renlerex.saf.core.ui;

import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Mouse listener for tables that handles clicking of URLs and file paths.
 *
 */
@ExtensionInterface
public class UrlMouseListener extends MouseAdapter
{
    private final JTable table;
    private final int column;

    /**
     * columnAtPoint only returns -1 or a valid index, so -2 never matches and the listener then
     * does nothing.
     */
    public static final int NO_URL_LISTENER = -2;
    public static final int ALL_COLUMN_URL_LISTENER = -1;


    /**
     * @param table the table where this adapter is listening to
     * @param column the column where the mouse adapter should listen for urls.
     * Use value >= 0 for a single column or the ALL_COLUMN_URL_LISTENER value to listen to all columns
     * or the NO_URL_LISTENER value to not listen anything. 
     */
    public UrlMouseListener(JTable table, int column)
    {
        this.table = table;
        this.column = column;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        final Point p = e.getPoint();
        final int row = table.rowAtPoint(p);
        // Clicks below the last row are ignored.
        if (row == -1) {
            return;
        }

        final int clickedColumn = table.columnAtPoint(p);
        if ((clickedColumn >= 0 && column == ALL_COLUMN_URL_LISTENER) || column == clickedColumn) {

            Object value = table.getValueAt(row, clickedColumn);

            // StringProperty cells are unwrapped so that the value's own text is tested as a URL
            // or path.
            if (value instanceof StringProperty) {
                value = ((StringProperty)value).getValue();
            }
            
            // Conversion to string value first in order to handle properties
            String urlString = null;
            if (value != null) {
                urlString = value.toString();
            }

            if (urlString != null && (Utils.isUrl(urlString) || Utils.isFile(urlString))) {
                // The renderer is asked for its component only to get the font, so the text width
                // can be measured the way the cell draws it.
                final Component tableCellComponent = 
                    table.getCellRenderer(row, clickedColumn)
                         .getTableCellRendererComponent(table, urlString, false, false, row, clickedColumn);

                // this is the way to check the mouse cursor is on the URL string display place
                final FontMetrics metrics = tableCellComponent.getFontMetrics(tableCellComponent.getFont());
                final int stringLength = SwingUtilities.computeStringWidth(metrics, urlString);
                // Only clicks on the drawn text count, measured from the cell's left edge. For
                // example, with the cell at x=100 and text 80 px wide, clicks at x<180 open the
                // link.
                if (table.getCellRect(row, clickedColumn, false).x + stringLength > p.x) {
                    // Web URLs are checked first; everything else is treated as a file path.
                    try {
                        // BrowserLauncher#openUrl declares IOException that must be processed below.
                        // Check if it is a web link or a local file
                        if (Utils.isUrl(urlString)) {
                            BrowserLauncher.openURL(urlString);
                        } else {
                            // Open for the given absolute path
                            File file = new File(urlString);
                            boolean found = false;
                            // A relative path is tested against the process working directory
                            // first.
                            if (file.exists()) {
                                BrowserLauncher.openURL(file);
                                found = true;
                            } else {
                                // Try relative to the current model path
                                if (!file.isAbsolute()) {
                                    // As a fallback, a relative path is resolved against the
                                    // directory of the current root model's file.
                                    final File modelFile = ProductModelHandlingPlugin.getInstance()
                                                                                     .getCurrentModel().getRootModel().getFile();
                                    // If the model has no file or no parent directory, the
                                    // fallback is skipped and the not-found warning follows.
                                    if (modelFile != null && modelFile.getParent() != null) {
                                        final File absolutePath = 
                                            Utils.getAbsoluteFromRelativePath(urlString, modelFile.getParentFile());
                                        if (absolutePath.exists()) {
                                            BrowserLauncher.openURL(absolutePath);
                                            found = true;
                                        }                                       
                                    }
                                }
                            }
                            
                            // If no file was found, report this to the user.
                            if (!found) {
                                // The warning is shown for any path that did not resolve, whether
                                // absolute or relative.
                                final String title = Application.getResources().getString(
                                                                      "UrlMouseListener.FILE_NOT_FOUND.Title");
                                final String message = 
                                    MessageFormat.format(
                                                         Application.getResources().getString(
                                                                                              "UrlMouseListener.FILE_NOT_FOUND.Msg"), urlString);
                                JOptionPane.showMessageDialog(table, message, title, JOptionPane.WARNING_MESSAGE);
                            }
                        }

                    } catch (IOException ioe) {
                        // Launch failures are only printed; the user sees no dialog for them.
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }
}
