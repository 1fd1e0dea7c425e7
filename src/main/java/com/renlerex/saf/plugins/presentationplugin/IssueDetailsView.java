/*
 * Registers the issue details view under the id ISSUE_DETAILS_VIEW, with a localized name and an
 * icon from the plugin's resources. It shows an IssueDetailsViewPanel that
 * getIssueDetailsViewPanel creates on first use; the constructor calls that getter, so each view
 * gets one panel.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.plugins.presentationplugin.ui.IssueDetailsViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;

@ExtensionInterface
public class IssueDetailsView extends DefaultView {

	private IssueDetailsViewPanel issueDetailsViewPanel;

	public IssueDetailsView() {
		super("ISSUE_DETAILS_VIEW",
			PresentationPlugin.getInstance().getString("IssueDetailsView.NAME"),
			1);
		final String iconPath = PresentationPlugin.getInstance().getResources().getString("IssueDetailsView.ICON");
		final ImageIcon icon = Icons.getIcon(iconPath);
		setIcon(icon);
		setViewPanel(getIssueDetailsViewPanel());
	}

	public IssueDetailsViewPanel getIssueDetailsViewPanel() {
		if (issueDetailsViewPanel == null) {
			issueDetailsViewPanel = new IssueDetailsViewPanel(this);
		}
		return issueDetailsViewPanel;
	}
}
