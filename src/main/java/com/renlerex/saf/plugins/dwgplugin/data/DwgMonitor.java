package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Shows the progress of reading one DWG file in the status bar, from 0 to 100 percent. The
 * progress appears with the first report from the reader and goes with {@link #end()}.
 */
@ExtensionInterface
public final class DwgMonitor
{
    private final String message;
    private boolean started = false;

    /**
     * @param message progress message, which already names the file's place in the batch
     * @param files number of files in the import batch
     */
    public DwgMonitor(String message, int files)
    {
        this.message = message;
    }

    public void setProgress(int percent)
    {
        if (!started) {
            started = getStatus().startProgress(message, 100);
        }
        getStatus().updateProgress(message, percent);
    }

    public void end()
    {
        if (started) {
            getStatus().endProgress(message);
            started = false;
        }
    }

    private static PerspectiveStatus getStatus()
    {
        return Application.getApplication().getStatus();
    }
}
