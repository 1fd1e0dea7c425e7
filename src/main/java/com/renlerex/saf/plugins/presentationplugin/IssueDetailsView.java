package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.plugins.presentationplugin.ui.IssueDetailsViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;

import javax.swing.ImageIcon;

@ExtensionInterface
public class IssueDetailsView extends DefaultView {

	private IssueDetailsViewPanel issueDetailsViewPanel;

	public IssueDetailsView() {
		super("ISSUE_DETAILS_VIEW",
			PresentationPlugin.getInstance().getString("IssueDetailsView.NAME"),
			1);
		// The key names an icon path that is resolved relative to PresentationPlugin's class.
		final String locale_text = PresentationPlugin.getInstance().getResources().getString("IssueDetailsView.ICON");
		final URL locale_url = PresentationPlugin.class.getResource(locale_text);
		final ImageIcon icon = new ImageIcon(locale_url);
		setIcon(icon);
		// Creating the panel here means the getter returns this same instance from then on.
		setViewPanel(getIssueDetailsViewPanel());
	}

	public IssueDetailsViewPanel getIssueDetailsViewPanel() {
		if (issueDetailsViewPanel == null) {
			issueDetailsViewPanel = new IssueDetailsViewPanel(this);
		}
		return issueDetailsViewPanel;
	}
}
