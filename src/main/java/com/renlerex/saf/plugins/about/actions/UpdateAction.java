package com.renlerex.saf.plugins.about.actions;

import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.about.AboutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.net.URLEncoder;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * UpdateAction is used to start the user's browser and access the update web page, in
 * order to obtain information about possible updates to the software.
 */
@ExtensionInterface
public final class UpdateAction extends AbstractPluginAction<AboutPlugin>
{
	private static final long serialVersionUID = 1L;

	public UpdateAction(AboutPlugin plugin)
	{
		super(plugin, "UpdateAction.NAME", "UpdateAction.SHORT_DESCRIPTION", null, 1);
		setEnabled(true);
	}

	/**
	 * Performs the action and calls launchBrowserWithUpdateURL() to open the
	 * update URL in the web browser.
	 */
	@Override
	public void performAction(ActionEvent event)
	{
		launchBrowserWithUpdateURL();
	}

	/**
	 * Redirects the user to the update web page with a URL that contains the product, version, build and language.
	 */
	public void launchBrowserWithUpdateURL()
	{
		// Kept outside the try block so the error dialog can show as much of the URL as was built.
		// It stays empty if encoding fails.
		String url = "";
		try {
			// Tells the update page which version is in use.
			String encodedBuildNumber = URLEncoder.encode(Application.getBuildNumber(), "UTF-8");
			// Each value is encoded separately so that spaces or '&' cannot break the query. For
			// example, "1.2 beta" becomes "1.2+beta".
			String encodedVersionNumber = URLEncoder.encode(Application.getVersionNumber(), "UTF-8");
			String encodedApplicationName = URLEncoder.encode(Application.getApplication().getApplicationName(),
				"UTF-8");
			url = "http://www.updates.example/update/update.php?product=" + encodedApplicationName + "&version="
				+ encodedVersionNumber + "&buildnumber=" + encodedBuildNumber;
			// The default locale's language code, for example "en", selects the language of the
			// update page.
			url = url + "&lang=" + Locale.getDefault().getLanguage();

			BrowserLauncher.openURL(url);
		} catch (Exception exception) {
			String errorMessage = getPlugin().getResources().getString("UpdateAction.LAUNCHING_BROWSER_FAILED");
			JOptionPane.showMessageDialog(Application.getApplication().getFrame(), url, errorMessage,
				JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event) {
		// No need to update here
	}
}
