package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Shows the progress of reading one DWG file in the status bar, from 0 to 100 percent. It is
 * started on creation and ended by {@link #end()}.
 */
@ExtensionInterface
public final class DwgMonitor
{
    private final String message;

    /**
     * @param message progress message, which already names the file's place in the batch
     * @param files number of files in the import batch
     */
    public DwgMonitor(String message, int files)
    {
        this.message = message;
        getStatus().startProgress(message, 100);
    }

    public void setProgress(int percent)
    {
        getStatus().updateProgress(message, percent);
    }

    public void end()
    {
        getStatus().endProgress(message);
    }

    private static PerspectiveStatus getStatus()
    {
        return Application.getApplication().getStatus();
    }
}
