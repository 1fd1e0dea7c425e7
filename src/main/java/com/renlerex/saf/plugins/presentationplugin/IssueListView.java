/*
 * Sets up the issue list view: an IssueListViewPanel plus a toolbar whose flag toggle passes its
 * state to the presentation list model's updateSlideList. It also serves as a
 * ProblemStateInterfaceSelector with priority 1, handing out the panel's selected items.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.presentationplugin.ui.IssueListViewPanel;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationListModel;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.ImageIcon;

/**
 * Issue list view.
 */
@ExtensionInterface
public class IssueListView extends DefaultView implements ProblemStateInterfaceSelector,
	Comparable<ProblemStateInterfaceSelector> {

	private IssueListViewPanel issueListViewPanel = null;
	private FlagToggleAction flagToggleAction = new FlagToggleAction();
	/**
	 * Resolved once when the class is initialised, so the plugin instance and its resources must
	 * exist by then.
	 */
	private static final ImageIcon flagIcon = Icons.getIcon(
			PresentationPlugin.getInstance().getResources().getString("IssueSorterViewFlag.SMALL_ICON"));

	public IssueListViewPanel getIssueListViewPanel() {
		if (issueListViewPanel == null) {
			issueListViewPanel = new IssueListViewPanel(this);
		}
		return issueListViewPanel;
	}

	public IssueListView() {
		super("ISSUE_LIST_VIEW",
			PresentationPlugin.getInstance().getString("ISSUES.NAME"),
			0);
		final String iconPath = PresentationPlugin.getInstance().getResources().getString("ISSUES.SMALL_ICON");
		final ImageIcon icon = Icons.getIcon(iconPath);
		setIcon(icon);

		// Viewer sessions get only the flag toggle; other sessions also get the panel's add-slide
		// action and a separator before it.
		if (!Session.isViewer()) {
			DefaultViewToolBar toolbar = new DefaultViewToolBar("");

			toolbar.add(PresentationPlugin.getInstance().getPanel().getAddSlideAction());
			toolbar.addSeparator();

			toolbar.add(flagToggleAction);
			setToolBar(toolbar);
		} else {
			DefaultViewToolBar toolbar = new DefaultViewToolBar("");
			toolbar.add(flagToggleAction);
			setToolBar(toolbar);
		}
		// The panel is created here, which getSelectedPsis relies on because it reads the field
		// directly.
		setViewPanel(getIssueListViewPanel());
	}

	public void update(PluginStateChangedEvent e) {
	}

	class FlagToggleAction extends AbstractToggleAction {
		private static final long serialVersionUID = 1L;

		public FlagToggleAction() {
			super(flagIcon, PresentationPlugin.getInstance().getString("IssueList.MarkedOnlyToggleAction.NAME"));
			setEnabled(true);
		}

		@Override
		public void buttonSelectedStateChanged(boolean selected) {
			PresentationListModel model = PresentationPlugin.getInstance().getPanel().getListModel();
			if (selected) {
				model.updateSlideList(true);
			} else {
				model.updateSlideList(false);
			}
		}
	}

	public FlagToggleAction getFlagToggleAction() {
		return flagToggleAction;
	}

	@Override
	public ProblemStateInterface[] getSelectedPsis() {
		return issueListViewPanel.getSelectedPsis();
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public int compareTo(ProblemStateInterfaceSelector o) {
		// Subtracting priorities orders lower values first, so this view at 1 sorts before the
		// sorter view at 2.
		return this.getPriority() - o.getPriority();
	}
}
