/*
 * Register dialog whose login page runs in an embedded browser panel. createMainPanel stacks a
 * header, the browser panel and the remember-me/proxy panel in one GridBagLayout column. The login
 * page receives a viewer-button link and label as query parameters. Links in the custom scheme
 * reach handleBrowserCallback through a callback registered with the URL stream handler. That
 * method parses each link into a CallBackAction, which sets the login or viewer flag and hides the
 * dialog, exits the application, or opens the proxy settings. BrowserVisibilityListener hides the
 * remember-me/proxy panel while the browser is offline and repacks the dialog.
 */
package com.renlerex.sae.smp;

import com.renlerex.icons.Icons;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.saf.core.ui.Colors;
import com.renlerex.smp.RegisterDialogParameters;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.webbrowser.BrowserPanel;
import com.renlerex.webbrowser.RenlerexURLStreamHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Class represents the OAuth Register Dialog to users.
 *
 */
@ExtensionInterface
public final class OAuthRegisterDialog extends RegisterDialog {

	private static final long serialVersionUID = 1L;
	private static final ImageIcon logoIcon = Icons.getIcon("/icons/application/renlerex_logo.png");
	private static final Color backgroundColor = Colors.white;

	private JPanel rememberMeAndProxyPanel;

	OAuthRegisterDialog(Frame owner, Licensing licensing, Products product, String errorMessage, boolean isSmvProUpgrade, RegisterDialogParameters parameters) {
		super(owner, licensing, product, isSmvProUpgrade, parameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JPanel createMainPanel(Products product, boolean isSmvProUpgrade) {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBackground(Colors.white);
		JPanel headerPanel = createHeaderPanel();
		// Kept in a field so BrowserVisibilityListener can show or hide it later.
		rememberMeAndProxyPanel = createRememberMeAndProxyPanel(!isSmvProUpgrade);
		rememberMeAndProxyPanel.setBackground(backgroundColor);
		// Assigned to the browserPanel field, which is not declared in this class, wrapped in an
		// Optional.
		browserPanel = Optional.of(createBrowserPanel(product));

		GridBagConstraints tmpGbc = new GridBagConstraints();
		tmpGbc.gridx = 0;
		tmpGbc.gridy = 0;

		// The header spans both columns with zero weight, so spare space goes to the rows below
		// it.
		tmpGbc.gridwidth = 2;
		tmpGbc.gridheight = 1;
		tmpGbc.weightx = 0.0;
		tmpGbc.weighty = 0.0;
		tmpGbc.anchor = GridBagConstraints.NORTHWEST;
		tmpGbc.fill = GridBagConstraints.BOTH;
		tmpGbc.ipadx = 0;
		tmpGbc.ipady = 0;
		mainPanel.add(headerPanel, tmpGbc);

		tmpGbc.gridy++;
		// The browser row takes weight 1.0 both ways, so it absorbs any resizing; the insets give
		// it a 50-pixel margin on the top, left and right.
		tmpGbc.weightx = 1.0;
		tmpGbc.weighty = 1.0;
		tmpGbc.insets = new Insets(50, 50, 0, 50);
		mainPanel.add(browserPanel.get(), tmpGbc);

		tmpGbc.gridy++;
		// The same constraints object is reused, so the third row keeps weight 1.0 and BOTH fill
		// and changes only the anchor and insets.
		tmpGbc.anchor = GridBagConstraints.SOUTHEAST;
		tmpGbc.insets = new Insets(10, 15, 10, 10);
		mainPanel.add(rememberMeAndProxyPanel, tmpGbc);

		return mainPanel;
	}

	private JPanel createHeaderPanel() {
		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.setBackground(Colors.blueDarker);
		JLabel iconLabel = new JLabel();
		iconLabel.setBorder(BorderFactory.createEmptyBorder(30, 20, 30, 0));
		iconLabel.setIcon(logoIcon);
		headerPanel.add(iconLabel, BorderLayout.WEST);

		JLabel headerLabel = new JLabel(SaeRes.getString("OAuthRegisterDialog.HeaderText").toUpperCase());
		headerLabel.setForeground(Colors.blueSky);
		headerLabel.setFont(createHeaderFont());
		headerLabel.setBorder(BorderFactory.createEmptyBorder(30, 0, 30, 20));
		headerPanel.add(headerLabel, BorderLayout.EAST);

		return headerPanel;
	}

	private Font createHeaderFont() {
		Map<TextAttribute, Object> attributes = new HashMap<>();
		// TRACKING widens the letter spacing relative to the font size, and SIZE is in points.
		attributes.put(TextAttribute.TRACKING, 0.13153846153846155);
		attributes.put(TextAttribute.SIZE, 13.0);
		return new Font(attributes);
	}

	private BrowserPanel createBrowserPanel(Products product) {
		String viewerText = SaeRes.getString("RegisterDialog.Viewer");

		if(Products.SMV_PRO.equals(product)) {
			viewerText = SaeRes.getString("RegisterDialog.FreeViewer");
		}
		String urlString = "";
		try {
			// The viewer link and its label are UTF-8 URL-encoded query parameters; for example, a
			// label with a space is sent with a plus sign in its place.
			urlString = parameters.getLoginUiUrl() + "?button-url=" + URLEncoder.encode("renlerex://startAsViewer", StandardCharsets.UTF_8.name()) + "&button-text=" + URLEncoder.encode(viewerText, StandardCharsets.UTF_8.name());
		}
		catch(UnsupportedEncodingException e) {
			// We are not going to end up here.
			LOG.error("We are not going to end up here.", e);
			// The fallback is the bare login URL without the button parameters.
			urlString = parameters.getLoginUiUrl();
		}
		BrowserPanel result = BrowserPanel.getInternalLinksBrowserPanel(urlString, parameters.getFallBackHtml(), parameters.getErrorHtml());

		// renlerex: links in the browser are routed to handleBrowserCallback.
		RenlerexURLStreamHandler.registerCallback(action -> {
			handleBrowserCallback(action);
		});
		// Every action event from the browser re-checks its offline state to show or hide the
		// remember-me/proxy panel.
		result.addActionListener(new BrowserVisibilityListener(result));

		result.setVisible(true);
		result.setPreferredSize(new Dimension(1000, 500));

		return result;
	}

	/**
	 * close exits the JVM with status 0. The viewer and login actions set their flag before hiding
	 * the dialog, so the caller can read the flag once the dialog closes. proxySetting keeps this
	 * dialog open, and undefined actions do nothing.
	 */
	private void handleBrowserCallback(String action) {
		CallBackAction parsedAction = parseCallBackAction(action);
		switch(parsedAction) {
			case close:
				LOG.info("Application closed from Register Dialog");
				System.exit(0);
				break;
			case startInViewerMode:
				isViewerPressed = true;
				setVisible(false);
				break;
			case login:
				isRegisterPressed = true;
				setVisible(false);
				break;
			case proxySetting:
				launchProxySettingsDialog();
				break;
			default:
				break;
		}
	}

	private CallBackAction parseCallBackAction(String action) {
		// Normalizes the login callback into a parseable URI.
		action = action.replaceAll("renlerex:login", "renlerex://login");
		String browser = "";
		String command = "";

		try {
			URI uri = new URI(action);
			browser = uri.getAuthority();
			command = uri.getQuery();
		}
		catch(URISyntaxException e) {
			LOG.error("Action in the browser can not be processed: {}", action);
			e.printStackTrace();
		}

		if("login".equals(browser)) {
			// The whole raw query string becomes the access token; no key=value parsing is done.
			accessToken = command;
			return CallBackAction.login;
		}
		if("startAsViewer".equals(browser)) {
			return CallBackAction.startInViewerMode;
		}
		if("offline".equals(browser)) {
			// An offline link with any other command falls through to undefined.
			if("close".equals(command)) {
				return CallBackAction.close;
			}
			if("proxy".equals(command)) {
				return CallBackAction.proxySetting;
			}
		}
		LOG.error("Browser is: {}. Action is: {}", browser, command);

		return CallBackAction.undefined;
	}

	/**
	 * undefined covers every link that matches no known authority and command.
	 */
	private enum CallBackAction {
		close, login, proxySetting, startInViewerMode, undefined;
	}

	private class BrowserVisibilityListener implements ActionListener {

		BrowserPanel browserPanel;

		BrowserVisibilityListener(BrowserPanel browserPanel) {
			this.browserPanel = browserPanel;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The controls are shown only while the browser is online.
			rememberMeAndProxyPanel.setVisible(!browserPanel.isOffline());
			rememberMeAndProxyPanel.revalidate();
			rememberMeAndProxyPanel.repaint();
			// The pack is deferred to a later event so it runs after the revalidation; the minimum
			// size is then pinned to the packed size, so the dialog cannot shrink below it.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					pack();
					setMinimumSize(getPreferredSize());
				}
			});
		}
	}
}
