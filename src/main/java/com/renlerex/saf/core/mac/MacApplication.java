package com.renlerex.saf.core.mac;

import com.renlerex.saf.core.Application;

import java.awt.Desktop;

/**
 * Connects the macOS application menu to the application: Quit exits it the way the Exit action
 * does.
 */
public final class MacApplication
{
    private MacApplication()
    {
    }

    public static void init()
    {
        if (!Desktop.isDesktopSupported())
        {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
        {
            desktop.setQuitHandler((event, response) -> {
                // The application decides itself whether it can exit now.
                response.cancelQuit();
                Application app = Application.getApplication();
                if (app != null)
                {
                    app.exit();
                }
            });
        }
    }
}
