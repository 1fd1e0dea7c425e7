/*
 * Shows an IssueSorterViewPanel and acts as a ProblemStateInterfaceSelector with priority 2, so
 * compareTo sorts it after lower-priority selectors such as the issue list view. It stays enabled
 * in viewer-pro sessions even when the base view reports it disabled. Its selection is the panel's
 * current slides.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.presentationplugin.ui.IssueSorterViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;

@ExtensionInterface
public class IssueSorterView extends DefaultView implements ProblemStateInterfaceSelector,
	Comparable<ProblemStateInterfaceSelector> {

	private IssueSorterViewPanel issueSorterViewPanel;

	public IssueSorterView() {
		super("ISSUE_SORTER_VIEW",
			PresentationPlugin.getInstance().getString("IssueSorter.NAME"),
			1);
		final String iconPath = PresentationPlugin.getInstance().getResources().getString("IssueSorter.SMALL_ICON");
		final ImageIcon icon = Icons.getIcon(iconPath);
		setIcon(icon);
		setViewPanel(getIssueSorterViewPanel());
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled() || Session.isViewerPro();
	}

	public IssueSorterViewPanel getIssueSorterViewPanel() {
		if (issueSorterViewPanel == null) {
			issueSorterViewPanel = new IssueSorterViewPanel(this);
		}
		return issueSorterViewPanel;
	}

	public void update(PluginStateChangedEvent e) {

	}

	@Override
	public ProblemStateInterface[] getSelectedPsis() {
		// Reads the field directly; the constructor has already created the panel through the
		// getter.
		return issueSorterViewPanel.getCurrentSlides();
	}

	@Override
	public int compareTo(ProblemStateInterfaceSelector o) {
		return this.getPriority() - o.getPriority();
	}

	@Override
	public int getPriority() {
		return 2;
	}


}
