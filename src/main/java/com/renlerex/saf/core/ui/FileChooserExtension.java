package com.renlerex.saf.core.ui;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * File chooser of the application: it starts at a file or folder with the given filters, shows
 * the icons registered for file extensions, asks before a file is overwritten, and adds the
 * filter's extension to a name typed without one.
 */
@ExtensionInterface
public class FileChooserExtension extends JFileChooser
{
    private static final long serialVersionUID = 1L;

    private static final Map<String, Icon> ICONS = new HashMap<String, Icon>();

    /**
     * Shows the given icon for the files with the extension.
     *
     * @param extension the extension, with or without the dot
     */
    public static void registerIcon(String extension, Icon icon)
    {
        if (extension != null)
        {
            synchronized (ICONS)
            {
                ICONS.put(normalize(extension), icon);
            }
        }
    }

    private static String normalize(String extension)
    {
        String e = extension.toLowerCase(Locale.ROOT);
        return e.startsWith(".") ? e.substring(1) : e;
    }

    public FileChooserExtension(File file, FileTypeFilter... filters)
    {
        this(null, file, filters);
    }

    /**
     * @param title the title of the dialog, or null
     * @param file the folder to start in, or the file to propose
     * @param filters the file filters; the first is selected
     */
    public FileChooserExtension(String title, File file, FileTypeFilter... filters)
    {
        super();
        if (title != null)
        {
            setDialogTitle(title);
        }
        if (filters != null && filters.length > 0)
        {
            for (FileTypeFilter filter : filters)
            {
                if (filter != null)
                {
                    addChoosableFileFilter(filter);
                }
            }
            if (filters[0] != null)
            {
                setFileFilter(filters[0]);
            }
        }
        if (file != null)
        {
            if (file.isDirectory())
            {
                setCurrentDirectory(file);
            }
            else
            {
                setSelectedFile(file);
            }
        }
        setFileView(new FileView()
        {
            @Override
            public Icon getIcon(File f)
            {
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                if (f.isDirectory() || dot < 0)
                {
                    return null;
                }
                synchronized (ICONS)
                {
                    return ICONS.get(normalize(name.substring(dot + 1)));
                }
            }
        });
    }

    /**
     * The selected file, with the extension of the selected filter added when its name has none
     * that the filter accepts.
     */
    public File getFileWithExtension()
    {
        File file = getSelectedFile();
        if (file == null)
        {
            return null;
        }
        FileFilter filter = getFileFilter();
        if (filter instanceof FileTypeFilter)
        {
            FileTypeFilter typeFilter = (FileTypeFilter) filter;
            String extension = typeFilter.getDefaultExtension();
            if (!typeFilter.acceptName(file) && extension != null && extension.length() > 0)
            {
                file = new File(file.getParentFile(), file.getName() + "." + normalize(extension));
            }
        }
        return file;
    }

    /**
     * Shows a save dialog. When the chosen file exists, the user is asked whether to replace it;
     * a No shows the dialog again.
     *
     * @return true when a file was chosen
     */
    public boolean showSaveAsDialog(Component parent)
    {
        while (showSaveDialog(parent) == APPROVE_OPTION)
        {
            File file = getFileWithExtension();
            if (file == null)
            {
                return false;
            }
            if (!file.exists() || JOptionPane.showConfirmDialog(parent,
                SaeRes.getString("FILEALREADYEXIST"), getDialogTitle(), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
            {
                setSelectedFile(file);
                return true;
            }
        }
        return false;
    }
}
