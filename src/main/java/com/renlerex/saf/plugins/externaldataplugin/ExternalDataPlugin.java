package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;

/**
 * Used for implementing plugin hooks for data export from SAF to Excel.
 * Used for implementing methods which open other applications, like Excel.
 */
@ExtensionInterface
public class ExternalDataPlugin extends DefaultPlugIn
{
    /** This class is Singleton.
     It's impossible to create more than one instance. */
    private static ExternalDataPlugin instance = null;

    /** Used to keep the preferences of the user for this plugin,
     in this case the default folder.*/
    private Preferences preferences = Preferences.userNodeForPackage(ExternalDataPlugin.class);

    /** The default folder where files are saved.*/
    private File defaultFolder = null;

    /** Used for filtering the sheets for Excel export: not working for names with some
     special characters.*/
    protected static final String FORBIDDEN_SHEET_CHARS = "/\\*?[]{}:";

    /** The Excel palette colours by their index.*/
    private static final Map<Integer, HSSFColor> colorsByIndex = HSSFColor.getIndexHash();

    /** Method which allows us to get the only instance of this class.
     If this instance is not set yet, we have to create it: only first time.

     @return - the unique instance of the class.*/
    public static ExternalDataPlugin getInstance()
    {
        // The first call creates the instance, and the constructor registers the Excel file icons.
        if (instance == null) {
            instance = new ExternalDataPlugin();
        }
        return instance;
    }

    /** Constructor of the class.
     It registers the file icon: in this case the icon of Excel*/
    private ExternalDataPlugin()
    {
        // The same icon is registered for both the .xls and .xlsx extensions.
        ImageIcon excelIcon = Icons.getIcon("/icons/file/excel_16x16.png");
        SafOpenDialog.registerIcon(".xls", excelIcon);
        SafOpenDialog.registerIcon(".xlsx", excelIcon);
    }

    /**
     * Nothing to release on exit.
     */
    @Override
    public void exit()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
    }

    /** Method which allows us to get the default folder.
     @return - the default folder where saved the file.*/
    public File getDefaultFolder()
    {
        if (defaultFolder == null) {
            // A stored path is used only while it still names an existing directory. Otherwise
            // null is returned and the lookup is repeated on the next call.
            String path = preferences.get("DEFAULT_FOLDER", null);
            if (path != null) {
                File pathFile = new File(path);
                if (pathFile.isDirectory() && pathFile.exists()) {
                    defaultFolder = pathFile;
                }
            }
        }
        return defaultFolder;
    }

    /** Method which allows us to set the default folder.

    @param folder - the folder which is considered to be default*/
    public void setDefaultFolder(File folder)
    {
        // A null folder or a non-directory is ignored, and the previous default is kept both in
        // memory and in preferences.
        if (folder != null && folder.isDirectory()) {
            defaultFolder = folder;
            preferences.put("DEFAULT_FOLDER", folder.getAbsolutePath());
        }
    }

    /** Method which allows us to load the file where the text are saved for the
     plug in.

    @param locale the locale
    @return - the file from where we can load the text.*/
    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle(
            "com.renlerex.saf.plugins.externaldataplugin.res.ExternalDataPlugin",
            locale);
    }

    /** Create the file name, ask for the file path, and create the export file.
        If the file path parameter is null, the default file path obtained from the
        plugin is used.

    @param parentComponent - the component which call this function
    @param fileName - name of the file
    @param filePath - the path of the file
    @return - the file where the data are saved.*/
    protected File getExportFile(
        final Component parentComponent,
        String fileName,
        String filePath)
    {
        File file = null;
        // Create the name with default extension
        fileName = fileName + "." + FileTypeFilter.EXCEL_2007_FILE_FILTER.getDefaultExtension();

        // Get the path and name for the export file
        if (filePath != null) {
            // The file only pre-fills the dialog; the user's choice replaces it below.
            file = new File(filePath, fileName);
        } else {
            // getDefaultFolder may return null. File then treats fileName as a path relative to
            // the working directory.
            file = new File(getDefaultFolder(), fileName);
        }

        // Create the file chooser and set the title
        FileChooserExtension exportFileDialog =
            new FileChooserExtension(
                getResources().getString("ExportToExcel.CHOOSE_FILE"),
                file,
                FileTypeFilter.getExcelFileFiltersForSaving());

        if (exportFileDialog.showSaveAsDialog(parentComponent)) {
            file = exportFileDialog.getFileWithExtension();
        } else {
            // Cancelling the dialog yields null, and callers skip the export.
            file = null; // deselect.
        }

        return file;
    }

    /** Method which allows us to save the table model into a file with Excel format.

    @param component - the component which call the report
    @param tables - the tables which have to be exported
    @param sheetNames - the names of the pages
    @param folder - the folder where the file will be saved*/
    public void exportTableToExcel(
        final Component component,
        final TableModel[] tables,
        final String[] sheetNames,
        final String folder)
    {
        // The first sheet name also becomes the suggested file name, so sheetNames must have at
        // least one element.
        final File file = getExportFile(component, sheetNames[0], folder);
        if (file != null) {
            exportTableToExcelFile(component, file, tables, sheetNames);
        }
    }

    /**
     * Method which allows us to return a MaterialInfo
     * @param index - index of wanted HSSFColor
     * @param transparency - the transparency (alpha channel) expressed as a float value between 0 (transparent) and 1.
     * @return A corresponding material.
     */
    public static MaterialInfo getMaterialInfo(short index, float transparency)
    {
        MaterialInfo materialInfo = null;
        // An index missing from the palette yields null. Transparency 0.5 becomes 50; the cast
        // truncates, so 0.555 becomes 55.
        HSSFColor tempcolor = colorsByIndex.get(new Integer(index));
        if (tempcolor != null) {
            short[] components = tempcolor.getTriplet();
            materialInfo = new MaterialInfo(components[0], components[1], components[2],
                                            (int)(transparency*100));
        }
        return materialInfo;
    }

    /**
     * Obtain the nearest color that Excel has from a given SAF color.
     * @param matInfo A color and a transparency.
     * @return the nearest excel color, as an index.
     */
    private short findNearestColorIndex(MaterialInfo matInfo)
    {
        // MaterialInfo components are scaled from 0..1 to 0..255 before comparison. The largest
        // squared distance is 3 × 255² = 195075, which fits in an int.
        short nearestColorIndex = 0;
        int lowestDistance = Integer.MAX_VALUE;
        for (Integer index : colorsByIndex.keySet()) {
            HSSFColor tempcolor = colorsByIndex.get(index);
            short[] components = tempcolor.getTriplet();
            int diffRed = components[0] - (int)(matInfo.red * 255);
            int diffGreen = components[1] - (int)(matInfo.green * 255);
            int diffBlue = components[2] - (int)(matInfo.blue * 255);
            // The squared distance is enough for comparing, so sqrt is skipped
            int distance = diffRed * diffRed + diffGreen * diffGreen + diffBlue * diffBlue;
            // Strict less-than keeps the first palette entry met when two entries are equally
            // near.
            if (distance < lowestDistance) {
                lowestDistance = distance;
                nearestColorIndex = index.shortValue();
            }
        }
        return nearestColorIndex;
    }

    /** The actual method which allows us to save the table model into a file
     with Excel format.

    @param component - the component which call the report.
    @param file - the file where the data will be saved.
  */
    public void exportTableToExcelFile(
        Component component,
        File file,
        TableModel[] tables,
        String[] sheetNames)
    {
        // Only a name ending in the 1997 extension gets the legacy .xls format; every other name
        // is written as .xlsx.
        Workbook wb =
            file.getName().endsWith(FileTypeFilter.EXCEL_1997_FILE_FILTER.getDefaultExtension())
                ? new HSSFWorkbook() : new XSSFWorkbook();
        for (int i = 0; i < tables.length; i++) {
            StringBuilder sb = new StringBuilder();
            String sheetName = sheetNames[i];
            // Forbidden characters are dropped, not replaced, so "Q1:Doors" becomes "Q1Doors".
            for (int c = 0; c < sheetName.length(); c++) {
                char ch = sheetName.charAt(c);
                if (FORBIDDEN_SHEET_CHARS.indexOf(ch) == -1) {
                    sb.append(ch);
                }
            }
            if (sb.length() > 31) {
                //Sheet names need to be at or below 31 characters.
                sb.setLength(31);
                // A 40-character name keeps its first 28 characters followed by "...", giving
                // exactly 31.
                sb.setCharAt(30, '.');
                sb.setCharAt(29, '.');
                sb.setCharAt(28, '.');
            }

            String safeSheetName = sb.toString();

            Sheet sheet = wb.createSheet(safeSheetName);
            TableModel table = tables[i];
            // Create header row
            Row row = sheet.createRow(0);

            // Format the column headings
            for (int c = 0; c < table.getColumnCount(); c++) {
                Cell cell = row.createCell(c);
                cell.setCellValue(table.getColumnName(c));
            }

            // Fill the data in the rows
            // The style to set data to percentage
            final CellStyle percentageStyle = wb.createCellStyle();
            // These styles are created once per sheet and shared by every matching cell in it.
            percentageStyle.setDataFormat((short) 10);

            // The style to set data to number
            final CellStyle numberStyle = wb.createCellStyle();
            numberStyle.setDataFormat((short) 2);

            // The style to set data to date
            final CellStyle dateCellStyle = wb.createCellStyle();
            dateCellStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));

            for (int r = 0; r < table.getRowCount(); r++) {
                row = sheet.createRow(r + 1);
                for (int col = 0; col < table.getColumnCount(); col++) {
                    Cell cell = row.createCell(col);
                    // Check the column type
                    Class columnClass = table.getColumnClass(col);
                    Object value = table.getValueAt(r, col);
                    if (value != null) {
                        if (value instanceof Date) {
                            cell.setCellValue((Date) value);
                            // Date cells share the date style of the sheet.
                            cell.setCellStyle(dateCellStyle);
                        } else if (value instanceof MaterialInfo) {
                            MaterialInfo matInfo = (MaterialInfo) value;
                            short colorindex = findNearestColorIndex(matInfo);
                            CellStyle colorCellStyle = wb.createCellStyle();
                            colorCellStyle.setFillForegroundColor(colorindex);
                            colorCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                            // A colour cell shows the nearest palette fill, and its value is the
                            // transparency number, formatted like the percentage style.
                            colorCellStyle.setDataFormat((short) 10);
                            cell.setCellStyle(colorCellStyle);
                            //set value
                            cell.setCellValue(matInfo.transparency);
                        } else if (value instanceof Number) {
                            // The declared column class, not the runtime value class, decides how
                            // a number is written.
                            if (Integer.class == columnClass || Double.class == columnClass) {
                                cell.setCellValue(((Number) value).doubleValue());
                            } else if (PercentFormat.class == columnClass) {
                                // For PercentFormat columns the value must be a Double; any other
                                // Number throws ClassCastException.
                                cell.setCellValue(((Double) value).doubleValue());
                                cell.setCellStyle(percentageStyle);
                            } else if (UnitFormat.class.isAssignableFrom(columnClass) &&
                                value instanceof Number) {
                                // Unit values are held internally and converted back to the
                                // external unit of the column class for the sheet.
                                cell.setCellValue(UnitSettingUtils.
                                    getExternalValue(((Number) value).doubleValue(),
                                                     columnClass));
                                cell.setCellStyle(numberStyle);
                            } else {
                                cell.setCellValue(value.toString());
                            }
                        } else {
                            cell.setCellValue(value.toString());
                        }
                    } else {
                        // Null values are written as empty strings, so every column index in every
                        // row gets a cell.
                        cell.setCellValue("");
                    }
                }
            }
        }
        // Write to the file
        FileOutputStream fileOut = null;
        boolean written = false;
        // The default folder is updated and the file opened only after a successful write. A
        // FileNotFoundException shows the path to the user, while other IOExceptions are
        // printed, and shown to the user when the file was not written.
        try {
            fileOut = new FileOutputStream(file);
            wb.write(fileOut);
            fileOut.flush();
            fileOut.close();
            written = true;
            setDefaultFolder(file.getParentFile());
            BrowserLauncher.openURL(file);
        } catch (FileNotFoundException fnfe) {
            ResourceBundle resources = getResources();
            JOptionPane.showMessageDialog(
                component,
                MessageFormat.format(resources.getString("ExportToExcel.FNF"), file.getAbsolutePath()),
                resources.getString("ExportToExcel.FNF_TITLE"),
                JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            e.printStackTrace();
            if (!written) {
                JOptionPane.showMessageDialog(
                    component,
                    e.toString(),
                    null,
                    JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
    }
}
