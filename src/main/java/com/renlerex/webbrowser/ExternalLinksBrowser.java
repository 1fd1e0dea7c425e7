package com.renlerex.webbrowser;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * JavaFX browser displaying external links.
 */
@ExtensionInterface
public class ExternalLinksBrowser extends Browser {
    private static final Logger logger = LoggerFactory.getLogger(ExternalLinksBrowser.class);

    String domain;
    String parameters;

    public ExternalLinksBrowser(BrowserPanel browserPanel, String domain, String parameters) {
        super(browserPanel);

        this.domain = domain;
        this.parameters = parameters;

        // Listener registration is queued on the JavaFX thread, so it runs after the current task
        // rather than here.
        Platform.runLater(() -> {
            // Listen when the load task becomes finished.
            final Worker<Void> loadWorker = browser
                    .getEngine()
                    .getLoadWorker();

            final LoadStateListener loadListener = new LoadStateListener();
            loadWorker
                    .stateProperty()
                    .addListener(loadListener);
        });

        // Load the home page with the parameters.

        String homeUrl = domain;
        // The home page gets the configured parameters; null or empty parameters leave the domain
        // unchanged.
        homeUrl = BrowserUtils.addParametersAsString(homeUrl, parameters);

        browse(homeUrl);
    }

    // Inner class for listening to browser load state changes.
    private final class LoadStateListener implements ChangeListener<Worker.State> {

        @Override
        public void changed(ObservableValue<? extends Worker.State> observable,
                Worker.State oldValue, Worker.State newValue) {

            // This runs on every successful load, so each newly loaded page gets its own
            // listeners.
            if (newValue == Worker.State.SUCCEEDED) {

                EventListener listener = new EventListener() {
                    @Override
                    public void handleEvent(Event event) {
                        if (StringUtils.equals(event.getType(), "click")) {
                            if (event.getCurrentTarget() instanceof Element) {
                                Element element = (Element) event.getCurrentTarget();
                                // The cast relies on element listeners being added only to
                                // A-elements; the document listener takes the other branch.
                                String href = ((HTMLAnchorElement) element).getHref();

                                // The domain test is a substring match. Any href containing the
                                // domain text anywhere stays in this view, and all others open in
                                // the system browser.
                                if (!href.contains(domain)) {
                                    // External link
                                    try {
                                        Desktop.getDesktop().browse(URI.create(href));
                                    } catch (IOException e) {
                                        logger.error("Problem opening default browser", e);
                                    } finally {
                                        // Navigation in this view is cancelled even when opening
                                        // the system browser failed.
                                        event.preventDefault();
                                    }
                                }
                            } else if (event.getCurrentTarget() instanceof Document) {
                                // Here we can add new click listeners after dynamically added content.
                                Document document = (Document) event.getCurrentTarget();
                                // Every document-level click rescans all anchors. The same
                                // listener object is passed again, and DOM discards a duplicate
                                // registration with the same type and phase.
                                addClickListeners(this, document);
                            }
                        }
                    }
                };

                // We must subscribe click event also for whole document, so that
                // we don't miss dynamically added click events.
                Document document = browser
                        .getEngine()
                        .getDocument();

                ((EventTarget)document).addEventListener("click", listener, true);

                // Adds click listeners for link elements.
                addClickListeners(listener, document);

            } else if (newValue == Worker.State.FAILED) {

                // A failed load hides the panel when one was given.
                if (browserPanel != null) {
                    hideBrowserPanel();
                }
            }
        }

        /**
         * Adds the parameters to domain based links that have no parameters yet,
         * and adds the click listener to all A-elements. External links keep
         * their href.
         *
         * @param listener listener which will be added to A-elements.
         * @param document document to look for A-elements.
         */
        private void addClickListeners(EventListener listener, Document document) {
            NodeList anchors = document.getElementsByTagName("a");
            for (int i = 0; i < anchors.getLength(); ++i) {
                Node node = anchors.item(i);
                // Links are rewritten only when parameters are configured. The click listener
                // below is added either way.
                if (node.hasAttributes() && parameters != null && !parameters.isEmpty()) {
                    NamedNodeMap attribs = node.getAttributes();
                    Attr hrefAttribute = (Attr)attribs.getNamedItem("href");
                    if (hrefAttribute != null) {
                        String href = hrefAttribute.getValue();
                        if (!href.contains(domain)) {
                            // External link
                        } else {
                            // Domain links that already carry any query keep it as is; only links
                            // without one get the configured parameters.
                            if (!BrowserUtils.hasParameters(href)) {
                                hrefAttribute.setValue(BrowserUtils.addParametersAsString(href, parameters));
                            }
                        }
                    }
                }

                if (node instanceof EventTarget) {
                    EventTarget eventTarget = (EventTarget) node;
                    // Anchors listen in the bubbling phase, unlike the capturing document
                    // listener.
                    eventTarget.addEventListener("click", listener, false);
                }
            }
        }
    }
}
