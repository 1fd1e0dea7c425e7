package com.renlerex.sae.util;

import com.renlerex.resource.Resource;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.filechooser.FileFilter;

/**
 * This class implements a filter, that is able to recognize any number of file
 * types. This implements the FileFilter of Swing and also the FileFilter of the
 * IO package.
 *
 * @see javax.swing.filechooser.FileFilter
 * @see java.io.FileFilter
 */
@ExtensionInterface
public class FileTypeFilter extends FileFilter implements java.io.FileFilter {

    /**
     * The descriptions are read through SaeRes when this class loads, so those resources must be
     * available by then.
     */
    public static final FileTypeFilter ALL_EXCEL_FILES_FILTER =
            new FileTypeFilter(new String[] { "xlsx", "xls" }, SaeRes.getString("FileTypeFilter.MICROSOFT_EXCEL_WORKSHEET"));

    public static final FileTypeFilter EXCEL_1997_FILE_FILTER =
            new FileTypeFilter(new String[] {"xls"}, SaeRes.getString("FileTypeFilter.MICROSOFT_EXCEL_WORKSHEET_1997"));

    public static final FileTypeFilter EXCEL_2007_FILE_FILTER =
            new FileTypeFilter(new String[] {"xlsx"}, SaeRes.getString("FileTypeFilter.MICROSOFT_EXCEL_WORKSHEET_2007"));

    /**
     * Opening lists the combined xlsx/xls filter first. Saving offers only single-extension
     * filters, with 2007 first.
     */
    public static final FileTypeFilter[] EXCEL_FILE_FILTERS_FOR_OPENING = { ALL_EXCEL_FILES_FILTER, EXCEL_2007_FILE_FILTER, EXCEL_1997_FILE_FILTER };
    public static final FileTypeFilter[] EXCEL_FILE_FILTERS_FOR_SAVING = { EXCEL_2007_FILE_FILTER, EXCEL_1997_FILE_FILTER };

    public static final FileTypeFilter PDF_FILE_FILTER =
            new FileTypeFilter("pdf", SaeRes.getString("FileTypeFilter.PDF"));
	
	public static final FileTypeFilter RTF_FILE_FILTER =
			new FileTypeFilter("rtf", SaeRes.getString("FileTypeFilter.RTF"));

    public static final FileTypeFilter XML_FILE_FILTER =
            new FileTypeFilter("xml", SaeRes.getString("FileTypeFilter.XML"));

    public static final FileTypeFilter BCFZIP_FILE_FILTER =
            new FileTypeFilter("bcfzip", SaeRes.getString("FileTypeFilter.BCFZIP"));

    /**
     * Reuses the BCFZIP description key, so both filters show the same text apart from the
     * extension list.
     */
    public static final FileTypeFilter BCF_FILE_FILTER = new FileTypeFilter("bcf", SaeRes.getString("FileTypeFilter.BCFZIP"));

    /**
     * Has no description, so getDescription returns only "(.dxf)".
     */
    public static final FileTypeFilter DXF_FILTER = new FileTypeFilter("dxf");

    /**
     * Lowercase extensions in insertion order; the first one is the default extension.
     */
    private final ArrayList<String> extensions = new ArrayList<String>();
    private String description = null;
    /**
     * Built lazily by getDescription. Every method that changes extensions, description or the
     * list flag resets it to null.
     */
    private String cachedDescription = null;
    private boolean includeExtensionList = true;

    public static boolean isXlsx(File file) {
        // Case-sensitive, so "A.XLSX" gives false even though acceptName would accept it.
        return file == null ? false : file.getName().endsWith(".xlsx");
    }

    public static boolean isXls(File file) {
        return file == null ? false : file.getName().endsWith(".xls");
    }

    public static FileTypeFilter getExcelFilter(File file) {
        // Anything not ending in ".xls", including null, gets the 2007 filter.
        return (file != null) && isXls(file) ? EXCEL_1997_FILE_FILTER : EXCEL_2007_FILE_FILTER;
    }

    public static FileTypeFilter getExcelFilter(Resource resource) {
        return (resource != null) && resource.getName().endsWith(".xls") ? EXCEL_1997_FILE_FILTER : EXCEL_2007_FILE_FILTER;
    }

    /**
     * Creates a file filter without any extensions.
     */
    public FileTypeFilter() {
    }

    /**
     * Creates a file filter from the given string. The string is treated as a
     * file type. Strings specifying the extension must be in lowercase! Do not
     * include the "." in the extension!
     *
     * @param extension extension for the file type
     */
    public FileTypeFilter(String extension) {
        // The cast selects the String overload instead of the String[] one.
        this(extension, (String) null);
    }

    /**
     * Creates a file filter from the given string. The string is treated as a
     * file type. Strings specifying the extension must be in lowercase! Do not
     * include the "." in the extension!
     *
     * You can provide an optional description.
     *
     * @param extension extension for the file type
     * @param description optional description of the extension
     */
    public FileTypeFilter(String extension, String description) {
        this();

        if ( extension != null ){
            addExtension(extension);
        }
        if ( description != null ){
            setDescription(description);
        }
    }

    /**
     * Creates a file filter from the given string array. The string array
     * contains the different extension of one file type. Strings specifying the
     * extensions must be in lowercase! Do not include the "." in the extension!
     *
     * <p>
     * <b>Example:</b> new FileTypeFilter(new String[]{ "xml", "xls" });
     *
     * @param extensionArray array of extensions for the file type
     */
    public FileTypeFilter(String[] extensionArray) {
        this(extensionArray, (String) null);
    }

    /**
     * Creates a file filter from the given string array. The string array
     * contains the different extension of one file type. Strings specifying the
     * extensions must be in lowercase! Do not include the "." in the extension!
     *
     * You can provide an optional description.
     *
     * <p>
     * <b>Example:</b> new FileTypeFilter(new String[]{ "xml", "xls" });
     *
     * @param extensionArray array of extensions for the file type
     * @param description optional description of the extension
     */
    public FileTypeFilter(String[] extensionArray, String description) {
        this();

        // A null array throws NullPointerException, and so does a null element in addExtension.
        for (int i = 0; i < extensionArray.length; i++) {
            addExtension(extensionArray[i]);
        }

        if ( description != null ){
            setDescription(description);
        }
    }

    /**
     * Also accepts directories.
     *
     * @param f the file
     * @return whether the file is acceptable
     * @see java.io.FileFilter
     * @see javax.swing.filechooser.FileFilter
     */
    @Override
    public boolean accept(File f) {
        if (f != null) {
            // Directories are always accepted so a file chooser can navigate into them. A null
            // file is rejected.
            if (f.isDirectory()) {
                return true;
            }
            return acceptName(f);
        }
        return false;
    }

    /**
     * Does not accept directories.
     *
     * @param file the file
     * @return whether the files filename is acceptable
     */
    public boolean acceptName(File file) {
        return acceptName(file.getName());
    }

    /**
     * Does not accept directories.
     *
     * @param fileName the filename
     * @return whether the filename is acceptable
     */
    public boolean acceptName(String fileName) {
        // Lowercasing makes matching case-insensitive, because stored extensions are lowercase
        // too.
        String lowerName = fileName.toLowerCase();
        int i = lowerName.lastIndexOf('.');

        // i > 0 rejects names that start with their only dot, such as ".xls".
        if (i > 0) {
            // Names starting with "~$" are never accepted, whatever their extension.
            if (!lowerName.startsWith("~$")) {
                for (String extension : extensions) {
                    // The extension must start right after the last dot. For "a.xlsx", i is 1 and
                    // 6 - 4 - 1 = 1, so "xlsx" matches; "xls" gives 2 and fails.
                    if ((i == lowerName.length() - extension.length() - 1) &&
                            lowerName.endsWith(extension)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gets the first extension of the filter, also if many extensions are
     * registered. If no extension exists, return the empty string;
     *
     * @return the first extension
     */
    public String getDefaultExtension() {
        if (!extensions.isEmpty()) {
            return extensions.get(0);
        } else {
            return "";
        }
    }

    /**
     * Gets an array of strings that contains all registered extensions.
     *
     * @return the array with the extensions
     */
    public String[] getExtensions() {
        // Returns a new array, so changes to it do not affect the filter.
        return extensions.toArray(new String[extensions.size()]);
    }


    public void addExtension(String extension) {
        // Duplicates are kept and appear twice in the description.
        extensions.add(extension.toLowerCase());
        cachedDescription = null;
    }

    public void addExtensions(String... extensions) {
        for (String extension : extensions) {
            addExtension(extension);
        }
    }

    /**
     * Gets the description of this filter. If there is no description set, a
     * string containing all extensions separated by ', ' will be returned. <br>
     * The default behavior is, that the string containing the extension list
     * will be appended to the actual description. To change the behavior, see
     * {@link #setExtensionListInDescription}.
     *
     * @return the description including the extensions
     * @see javax.swing.filechooser.FileFilter
     * @see #setExtensionListInDescription
     */
    @Override
    public String getDescription() {
        if (cachedDescription == null) {
            // With description "PDF" and extension "pdf" this builds "PDF (.pdf)". With no
            // extensions it builds "PDF ()", or "()" when there is no description either.
            if (description == null || isExtensionListInDescription()) {
                cachedDescription = (description == null ? "(" : description + " (");
                Iterator<String> extIterator = extensions.iterator();
                if (extIterator.hasNext()) {
                    cachedDescription += "." + extIterator.next();
                    while (extIterator.hasNext()) {
                        cachedDescription += ", ." + extIterator.next();
                    }
                }
                cachedDescription += ")";
            } else {
                // The extension list is left out only when a description is set.
                cachedDescription = description;
            }
        }
        return cachedDescription;
    }

    /**
     * Sets the descrption for this extension.
     *
     * @param description the new description of the filter
     * @see #setExtensionListInDescription
     */
    public void setDescription(String description) {
        this.description = description;
        this.cachedDescription = null;
    }

    /**
     * Determines whether the extension list (.jpg, .png, e.g.) should be
     * included in the description. The default is that the extension list will
     * be added.
     *
     * @param flag true to include the extension list
     * @see javax.swing.filechooser.FileFilter#getDescription()
     */
    public void setExtensionListInDescription(boolean flag) {
        this.includeExtensionList = flag;
        cachedDescription = null;
    }

    /**
     * States wheter the description contains the extension list.
     *
     * @return true if the extenions a contained in the description
     * @see javax.swing.filechooser.FileFilter#getDescription()
     */
    public boolean isExtensionListInDescription() {
        return includeExtensionList;
    }


    /**
     * Switch the extension of the returned <code>File </code> according to the
     * active filters default extension. If there has not been a default
     * extension assigned from the filter, then switch to a empty file
     * extension.
     *
     * @param file The file, whose extension is located and replaced
     * @return the file with the replaced extension
     */
    public File switchExtension(File file) {
        File parentDir = file.getParentFile();
        String fileName = file.getName();

        // Keeps everything up to and including the last dot, so "a.b.xls" with default "xlsx"
        // becomes "a.b.xlsx".
        int i = fileName.lastIndexOf(".");
        String newFileName = (i < 0 ? fileName + "." : fileName.substring(0, i + 1)) + getDefaultExtension();
        return new File(parentDir, newFileName);
    }


    // TODO: move following to somewhere else.
    public static FileTypeFilter[] getExcelFileFiltersForSaving() {
        // Callers get the shared array itself, so it must not be modified.
        return EXCEL_FILE_FILTERS_FOR_SAVING;
    }

    public static FileTypeFilter[] getExcelFileFiltersForOpening() {
        return EXCEL_FILE_FILTERS_FOR_OPENING;
    }


}
