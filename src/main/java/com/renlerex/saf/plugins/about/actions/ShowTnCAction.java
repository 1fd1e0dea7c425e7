/*
 * Shows the application's license text in a modal dialog centered on the main frame, and is
 * enabled only while the AboutPlugin is not busy. Text that starts with <html> after trimming is
 * shown in a read-only HTML pane. Activated links in that pane go to the system browser through
 * HyperlinkHandler, which shows an error dialog when a link has no URL or fails to open. Any other
 * text goes into a read-only text area that wraps at word boundaries.
 */
package com.renlerex.saf.plugins.about.actions;

import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.about.AboutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code ShowTnCAction} is the action for showing the terms and conditions in a modal window.
 */
@ExtensionInterface
public final class ShowTnCAction extends AbstractPluginAction<AboutPlugin>
{
	/**
	 * Holds the component used as parent for error dialogs, so the message appears over the
	 * license text.
	 */
	private final static class HyperlinkHandler implements HyperlinkListener
	{
		private final Component component;

		private HyperlinkHandler(Component component)
		{
			this.component = component;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void hyperlinkUpdate(HyperlinkEvent event)
		{
			// ENTERED and EXITED events from hovering are ignored; only an activated link is
			// opened.
			if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					URL url = event.getURL();
					if (url != null) {
						BrowserLauncher.openURL(url.toExternalForm());
					} else {
						showLinkError();
					}
				} catch (IOException e) {
					showLinkError();
				}
			}
		}

		/**
		 * Show an error dialog that says that a web link cannot be opened.
		 */
		private void showLinkError()
		{
			String errorMessage = Application.getResources().getString("HtmlEditorPanel.CANNOT_OPEN_LINK");
			JOptionPane.showMessageDialog(component, errorMessage);
		}
	}

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory.getLogger(ShowTnCAction.class);

	/**
	 * Creates a new instance of this action.
	 */
	public ShowTnCAction()
	{
		// The owning plugin is looked up from the running application instead of being passed in.
		super((AboutPlugin)Application.getApplication().getPlugin(AboutPlugin.class),
			"ShowTnCAction.NAME", "ShowTnCAction.SHORT_DESCRIPTION", null, 0);
		setEnabled(true);
	}

	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
		setEnabled(!getPlugin().isBusy());
	}

	@Override
	public void performAction(ActionEvent interaction)
	{
		showLicenseDialog();
	}

	private void showLicenseDialog()
	{
		String licenseTerms = Application.getApplication().getLicenseText();

		JTextComponent textField;
		// Stays null for plain text, and a null preferred size on the viewport makes it fall back
		// to the text area's own size of 25 rows by 81 columns.
		Dimension viewportSize = null;
		// Check to see if HTML-string or text-string
		if (licenseTerms != null && licenseTerms.trim().startsWith("<html>")) {
			// A fixed viewport size makes pack() size the dialog around a 600x800
			// view.
			Dimension size = new Dimension(600, 800);
			textField = new JTextPane();
			HyperlinkListener hyperlinkListener = new HyperlinkHandler(textField);
			((JTextPane)textField).addHyperlinkListener(hyperlinkListener);
			((JTextPane)textField).setContentType("text/html");
			textField.setEditable(false);
			textField.setText(licenseTerms);
			viewportSize = size;
			// Moving the caret to the start makes the dialog open at the top of the text.
			textField.setCaretPosition(0);
		} else {
			textField = new JTextArea(licenseTerms, 25, 81);
			((JTextArea)textField).setLineWrap(true);
			((JTextArea)textField).setWrapStyleWord(true);
			textField.setEditable(false);
			textField.setCaretPosition(0);
		}
		JScrollPane scrollPane = new JScrollPane(textField);
		scrollPane.getViewport().setPreferredSize(viewportSize);
		ApplicationFrame parentFrame = Application.getApplication().getFrame();
		JDialog dialog = new JDialog(parentFrame, tryGetString(plugin.getResources(),
			"LicenseDialog.TITLE"), true);
		dialog.add(scrollPane);
		dialog.pack();
		Ui.centerInContainer(dialog, parentFrame);
		// The dialog is modal, so this call blocks until the user closes it.
		dialog.setVisible(true);
	}
}
