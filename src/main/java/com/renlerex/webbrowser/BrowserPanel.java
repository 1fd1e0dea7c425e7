package com.renlerex.webbrowser;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionListener;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.paint.Color;

/**
 * JFXPanel to display browser in Java FX view/scene.
 */
@ExtensionInterface
public final class BrowserPanel extends JFXPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Only one listener is kept. A later addActionListener call replaces the earlier one, and
     * passing null clears it.
     */
    private ActionListener listener;
    /**
     * A new panel starts in offline mode until setOffline(false) is called.
     */
    private boolean isOffline = true;

    /**
     * static factory method used to create browser panel with browser displaying external links.
     *
     * @param homePage domain of the application, and home page.
     * @param parameters parameters to be added to links if they don't have the parameters.
     * @return initialized browser panel.
     */
    public static BrowserPanel getExternalLinksBrowserPanel (String homePage, String parameters) {
        // The panel is returned before its scene exists. setScene runs later on the JavaFX thread,
        // so callers hold an empty panel until that task has run.
        BrowserPanel browserPanel = new BrowserPanel();

        // JavaFX methods (web access particularly) needs to be ran in JFX thread.
        Platform.runLater(() -> {
            ExternalLinksBrowser browser =
                    new ExternalLinksBrowser(browserPanel, homePage, parameters);
            // The scene starts at 750 by 500, and the colour is the scene fill shown wherever the
            // browser does not paint.
            Scene scene = new Scene(browser, 750, 500, Color.web("#666970"));
            browserPanel.setScene(scene);
        });

        return browserPanel;
    }

    /**
     * static factory method used to create browser panel with browser displaying application's html pages.
     *
     * @param homePage home page.
     * @param fallBackHtml fallback html.
     * @param errorHtml error html.
     * @return initialized browser panel.
     */
    public static BrowserPanel getInternalLinksBrowserPanel(String homePage, String fallBackHtml, String errorHtml) {
        BrowserPanel browserPanel = new BrowserPanel();

        // JavaFX methods (web access particularly) needs to be ran in JFX thread.
        Platform.runLater(() -> {
            InternalLinksBrowser browser =
                    new InternalLinksBrowser(browserPanel, homePage, fallBackHtml, errorHtml);
            // Same initial size and fill as the external links panel.
            Scene scene = new Scene(browser, 750, 500, Color.web("#666970"));
            browserPanel.setScene(scene);
        });

        return browserPanel;
    }

    /**
     * Method to add the listener for the actionPerformed.
     *
     * @param listener ActionListener for the event.
     */
    public void addActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null until a listener has been added.
     */
    protected ActionListener getActionListener() {
        return this.listener;
    }

    /**
     * method to check the current mode of the Browser: Offline/Online.
     *
     * @return True if Offline.
     */
    public boolean isOffline() {
        return this.isOffline;
    }

    /**
     * method to switch the Browser mode between Offline and Online.
     *
     * @param isOffline target state for Offline flag.
     */
    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

}
