package com.renlerex.csm.plugins.extensionmanagerplugin.ui;

import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.saf.core.ui.AbstractMultiFileSavePanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.Collection;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Panel class for saving to SRE(Renlerex Rule Extension, {@link SRE}).
 */
@ExtensionInterface
public class SaveSREPanel<T> extends AbstractMultiFileSavePanel<T>
{
    private static final long serialVersionUID = 1L;

    /**
     * SRE save panel initialization.
     *
     * @param title   Panel title.
     * @param icon    Panel icon.
     * @param sels    List of SREs to show.
     * @param isExtJar flag passed to the base panel.
     */
    public SaveSREPanel(String title, Icon icon, Vector<?> sels, boolean isExtJar)
    {
        // The raw Collection cast lets a Vector of any element type reach the base constructor.
        super(title, icon, (Collection) sels, isExtJar);
        setOrder(250);
    }

    /**
     * @return the file of the given SRE.
     */
    protected File getFile(Object selectedObject)
    {
        return ((SRE) selectedObject).getFile();
    }

    /**
     * @return the name of the given SRE.
     */
    protected String getDisplayName(Object selectedObject)
    {
        return ((SRE) selectedObject).getSreName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean commit()
    {
        boolean successful = true;

        // Column 0 holds the Boolean save checkbox and column 1 holds the SRE. A null Boolean
        // would throw when unboxed.
        int size = getTable().getRowCount();

        // The loop stops at the first failed save. Later checked rows are then left unsaved, and
        // false is returned.
        for (int i = 0; i < size && successful; i++)
        {
            if ((Boolean) getTable().getValueAt(i, 0))
            {
                SRE sreObj = (SRE) getTable().getValueAt(i, 1);
                ExtensionManagerPlugin plugin = ExtensionManagerPlugin.getInstance();
                if (sreObj != null)
                {
                    // The SRE becomes the plugin's current SRE before it is saved.
                    plugin.setSre(sreObj);

                    File activeFile = sreObj.getFile();

                    // check that the active file exists
                    boolean fileExists = activeFile != null && activeFile.exists();

                    // if the file doesn't exist
                    if (!fileExists)
                    {
                        // With no file, or a file that does not exist on disk, the SRE goes
                        // through saveSreAs.
                        successful = plugin.saveSreAs(sreObj);
                    }
                    else if (fileExists && sreObj.isModified())
                    {
                        successful = plugin.saveSre(sreObj, activeFile);
                    }
                    // if the file exists and has not been modified, nothing needs to be done
                }
            }
        }
        return successful;
    }
}
