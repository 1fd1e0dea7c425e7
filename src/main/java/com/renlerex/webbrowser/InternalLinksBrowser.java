/*
 * Shows a start page in the inherited browser, with optional fallback and error HTML set first.
 */
package com.renlerex.webbrowser;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * JavaFX browser displaying internal links.
 *
 */
@ExtensionInterface
public class InternalLinksBrowser extends Browser {
    /**
	 * Only a starter page url.
	 *
	 */
	public InternalLinksBrowser(BrowserPanel browserPanel, String startPageUrl) {
        this(browserPanel, startPageUrl, null, null);
    }

	public InternalLinksBrowser(BrowserPanel browserPanel, String startPageUrl, String fallBackHtml, String errorHtml) {
		super(browserPanel);

		setFallBackHtml(fallBackHtml);
		setErrorHtml(errorHtml);

        // Loading comes after the setters, so the first load already has these values.
        browse(startPageUrl);
	}
}
