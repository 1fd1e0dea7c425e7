package com.renlerex.webbrowser;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Browser implementation with JavaFX WebView.
 */

class Browser extends Region {

    private static final String USER_AGENT = "Mozilla/5.0";

    private static final Logger LOG = LoggerFactory.getLogger(Browser.class);

    final WebView browser = new WebView();
    protected BrowserPanel browserPanel;
    private String fallBackHtml = null;
    private String errorHtml = null;

    private ResourceBundle bundle;

    public Browser(final BrowserPanel browserPanel) {
        this.browserPanel = browserPanel;

        //apply the styles
        getStyleClass().add("browser");

        Platform.setImplicitExit(false); // keep the JavaFX runtime alive when the whole JavaFX ui is invisible

        browser.setContextMenuEnabled(false);

        getChildren().add(browser);

        // Identify as a generic browser.
        browser.getEngine().setUserAgent(USER_AGENT);
    }


    /**
     * Checks the status of the given URL and loads either the page itself,
     * the error page or the fallback page, then notifies the panel's action listener.
     *
     * @param url The web page URL address.
     */
    protected void browse(String url) {
        // Which of the page, the error page or the fallback is loaded depends only on this
        // response, taken before the engine loads anything.
        HttpResponseStatusContents response = HttpResponseStatusContents.getUrl(url);

        if (browserPanel != null) {
            if (response.statusOk())  {
                browserPanel.setOffline(false);
                browser.getEngine().load(url);
            } else if (response.responseReceived() && response.statusError()) {
                browserPanel.setOffline(true);
                browser.getEngine().loadContent(getErrorHtml(response.getStatus()));
            } else {
                //network connection problem
                browserPanel.setOffline(true);
                browser.getEngine().loadContent(getFallBackHtml());
            }
        }

        browserPanel.revalidate();
        browserPanel.repaint();

        // Listeners run later on the Swing event thread, after the relayout request, and get a
        // null event.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (browserPanel.getActionListener() != null) {
                    browserPanel.getActionListener().actionPerformed(null);
                }
            }
        });

    }

    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // The WebView always fills the whole region.
        layoutInArea(browser, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
    }

    @Override protected double computePrefWidth(double height) {
        return 750;
    }

    @Override protected double computePrefHeight(double width) {
        return 500;
    }

    /**
     * Hides the embedded browser panel on the Swing event thread.
     */
    protected void hideBrowserPanel() {
        // Swing components are changed only on the event thread, whichever thread calls this.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                browserPanel.setVisible(false);
            }
        });
    }


    /**
     * Fallback HTML is used if there are no page content available, like when
     * the internet connection is down.
     *
     * @return HTML string
     */
    private String getFallBackHtml() {
        // Only null selects the bundle default; an empty string set here is shown as it is.
        return fallBackHtml != null //
                ? fallBackHtml //
                : this.getString("DEFAULT_FALLBACK_HTML");
    }

    /**
     * Error HTML is used if there are http error codes and some error page
     * needs to be shown.
     *
     * @return HTML string
     */
    private String getErrorHtml(int status) {
        String template = errorHtml != null //
                ? errorHtml //
                : this.getString("DEFAULT_ERROR_HTML");
        // replaceAll treats the placeholder as a regex and replaces every occurrence, so status
        // 404 turns each "<error_code>" into "404".
        return template.replaceAll("<error_code>", Integer.toString(status));
    }

    /**
     * Fallback HTML is used if there are no page content available, like when
     * the internet connection is down.
     *
     * @param html HTML string
     */
    protected void setFallBackHtml(String html) {
        this.fallBackHtml = html;
    }

    /**
     * Error HTML is used if there are http error codes and some error page
     * needs to be shown.
     *
     * @param html HTML string
     */
    protected void setErrorHtml(String html) {
        this.errorHtml = html;
    }

    /**
     * Fetches message content from resource bundle (properties file) using the
     * given id.
     *
     * @param id string that identifies the property.
     *
     * @return localized message
     */
    protected String getString(String id) {
        // The bundle is loaded on first use and cached. A missing key throws
        // MissingResourceException.
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("com.renlerex.webbrowser.browser");
        }
        return bundle.getString(id);
    }
}
