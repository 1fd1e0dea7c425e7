package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SSpatialElement;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.ObjectSelectedEvent;
import com.renlerex.sae.ui.ObjectSelectedListener;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Standard component viewer panel
 */
@ExtensionInterface
public class DefaultComponentViewerPanel
	extends JPanel
	implements ObjectSelectedListener
{
	/**
	 * Default border for object name label.
	 */
	public static final Border NAME_LABEL_BORDER = BorderFactory.createEmptyBorder(5, 5, 10, 5);

	/**
	 * For long serial
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Tabbed pane for all component views
	 */
	private JTabbedPane tabbedPane = null;

	/**
	 * Factory to create component view extensions
	 */
	private final DefaultComponentViewFactory factory;

	/**
	 * Label with component name
	 */
	private JLabel nameLabel = null;

	/**
	 * Renderer providing the component icons
	 */
	private ComponentIconRenderer componentIconRenderer = new ComponentIconRenderer();

	/**
	 * Action from components to selections
	 */
	private final AddToSelectionActionExtension addToSelectionAction =
		new AddToSelectionActionExtension();
	private final RemoveFromSelectionActionExtension removeFromSelectionAction =
		new RemoveFromSelectionActionExtension();
	private final SetToSelectionActionExtension setToSelectionAction =
		new SetToSelectionActionExtension();

	/**
	 * Updates the selection action states when the selected tab changes.
	 */
	private class ActionStateListener
		implements ChangeListener
	{
		/**
		 * Enables component list actions for selections related to single component views.
		 */
		public void stateChanged(final ChangeEvent e)
		{
			updateActionStates();
		}
	}

	/**
	 * Toolbar with object navigation
	 */
	private final ObjectBrowserToolBar toolbar = new ObjectBrowserToolBar(this);

	/**
	 * Creates the panel with the name label and the tab change listener.
	 *
	 * @param compFactory
	 *        factory creating the component tabs
	 */
	public DefaultComponentViewerPanel(final DefaultComponentViewFactory compFactory)
	{
		super();
		this.factory = compFactory;
		setLayout(new BorderLayout());
		add(getNameLabel(), BorderLayout.NORTH);
		// The listener is attached to the tab model, so switching tabs re-evaluates which
		// selection actions are enabled.
		getTabbedPane().getModel().addChangeListener(new ActionStateListener());
	}

	/**
	 * The actions enabled/disabled with updateActionState.
	 *
	 * @return An array of action managed by this instance.
	 */
	AbstractAction[] getSelectionActions()
	{
		// A new array is made on each call, but it always holds the same three action instances.
		return new AbstractAction[] {addToSelectionAction, removeFromSelectionAction,
			setToSelectionAction};
	}

	/**
	 * Returns the object navigation tool bar.
	 *
	 * @return Tool bar
	 */
	public ObjectBrowserToolBar getToolBar()
	{
		return toolbar;
	}

	/**
	 * Tab pane for the view factories
	 *
	 * @return Tab pane for the view factories
	 */
	JTabbedPane getTabbedPane()
	{
		// The tabbed pane is created on first use because the constructor already needs it before
		// any other setup.
		if (tabbedPane == null)
		{
			tabbedPane = new JTabbedPane();
		}
		return tabbedPane;
	}

	/**
	 * Label for object name
	 *
	 * @return Label for object name
	 */
	public JLabel getNameLabel()
	{
		if (nameLabel == null)
		{
			nameLabel = new JLabel();
			nameLabel.setBorder(NAME_LABEL_BORDER);
			nameLabel.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// Only a double-click reacts. It points the 3D camera at the toolbar's current
					// object, and only when that object is an SEntity.
					if (e.getClickCount() == 2)
					{
						Object obj = toolbar.getObject();
						if (obj instanceof SEntity)
						{
							Java3dPlugin.getInstance().getCamera().lookAtComponent((SEntity)obj, true);
						}
					}
				}
			});
		}
		return nameLabel;
	}

	/**
	 * Rebuilds the GUI for the new component selection.
	 * Object is related to the selection the view is updated with.
	 */
	public void objectSelected(final ObjectSelectedEvent ose)
	{
		// The selected tab's title is remembered before the tabs are rebuilt, so the tab with the
		// same title can be reselected afterwards. An index of -1 means no tab was selected.
		final int tabIndex = getTabbedPane().getSelectedIndex();
		final String tabName = tabIndex >= 0 ? getTabbedPane().getTitleAt(tabIndex) : null;

		// add panels (with tabs for each factory)
		clearTabs();
		// A null object is passed on to the factory. A non-IObject in the event throws
		// ClassCastException.
		IObject obj = (IObject) ose.getObject();
		factory.createComponentTabs(obj);
		selectTab(tabName);

		String labelName = "";
		Icon icon = null;
		// A null or deleted object leaves the label blank and without an icon.
		if (obj != null && !obj.isDeleted())
		{
			labelName = obj.getDisplayName();
			icon = componentIconRenderer.getObjectLeafIcon(obj);
		}
		nameLabel.setText(labelName);
		nameLabel.setToolTipText(labelName);
		nameLabel.setIcon(icon);

		// This must run after the tabs are rebuilt, because the enabled state depends on the newly
		// selected tab.
		updateActionStates();
	}

	/**
	 * Set tab selection (to last selected if possible)
	 * @param tabName
	 */
	void selectTab(String tabName)
	{
		final int count = getTabbedPane().getTabCount();
		// A null or unmatched title leaves JTabbedPane's own selection in place, which is the
		// first tab added.
		if(tabName != null)
			for (int i = 0; i < count; i++)
			{
				final String t = getTabbedPane().getTitleAt(i);
				if (tabName.equals(t))
				{
					getTabbedPane().setSelectedIndex(i);
					break;
				}
			}
	}

	/**
	 * Removes all tabs.
	 */
	void clearTabs()
	{
		// The tabbed pane is detached while it has no tabs, so an object without tabs shows only
		// the name label. addTab attaches it again.
		this.remove(getTabbedPane());
		getTabbedPane().removeAll();
		revalidate();
		repaint();
	}

	/**
	 * Adds a tab, showing the tabbed pane when the first tab is added.
	 * @param title - tab title
	 * @param tab - component in tab
	 * @param color - tab text color
	 */
	void addTab(final String title, final Component tab, final Color color)
	{
		final int count = getTabbedPane().getTabCount();
		if (count == 0)
		{
			// The pane is attached only when the first tab is added, matching clearTabs, which
			// detaches it.
			this.add(getTabbedPane(), BorderLayout.CENTER);
			revalidate();
			repaint();
		}
		getTabbedPane().addTab(title, tab);
		if (color != null)
		{
			// count is the index of the tab just appended, because it follows the count existing
			// tabs.
			getTabbedPane().setForegroundAt(count, color);
		}
	}

	/**
	 * Without text color.
	 * @param title - tab title
	 * @param tab - component in tab
	 */
	void addTab(final String title, final Component tab)
	{
		addTab(title, tab, null);
	}

	/**
	 * Selection from the relation or space boundary tab if one is present.
	 * Otherwise the current object is used if it is an element, a spatial element or a PDF entity.
	 *
	 * @return The current selection performed by the user in this instance
	 */
	@SuppressWarnings("rawtypes")
	private Collection getSelectedItems()
	{
		// A non-empty selection in a relation or space boundary tab wins. Otherwise the toolbar
		// object is used, and only if it is an element, a spatial element or a PDF entity.
		Collection objs = Collections.EMPTY_LIST;
		Component selection = getTabbedPane().getSelectedComponent();
		if (selection instanceof RelationPanel)
		{
			objs = ((RelationPanel) selection).getSelection();
		}
		else if (selection instanceof SpaceBoundaryPanel)
		{
			objs = ((SpaceBoundaryPanel) selection).getSelectedBoundaries();
		}
		if (objs.isEmpty())
		{ // We didn't change the collection from empty
			Object obj = toolbar.getObject();
			if (obj instanceof SElement || obj instanceof SSpatialElement || PdfUtils.isPdfEntity(obj))
			{
				// A new list is made because Collections.EMPTY_LIST rejects additions.
				objs = new ArrayList(1);
				((ArrayList)objs).add(obj);
			}
		}
		return objs;
	}

	/**
	 * Calculates wanted enabled states for each action and sets the action state.
	 */
	void updateActionStates()
	{
		boolean hasSelection = !getSelectedItems().isEmpty();
		AbstractAction[] actions = getSelectionActions();
		for (int i = 0; i < actions.length; i++)
		{
			// All three actions share one state: they are enabled only when getSelectedItems is
			// non-empty.
			actions[i].setEnabled(hasSelection);
		}
	}

	/**
	 * Adds a selection state.
	 *
	 */
	private class AddToSelectionActionExtension
		extends AddToSelectionAction
	{

		/**
		 * For long serial
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The action works on the same items its enabled state was computed from.
		 */
		public Collection getIncrement()
		{
			return getSelectedItems();
		}
	}

	/**
	 * Removes a selection state.
	 *
	 */
	private class RemoveFromSelectionActionExtension
		extends RemoveFromSelectionAction
	{
		/**
		 * For long serial
		 */
		private static final long serialVersionUID = 1L;

		public Collection getIncrement()
		{
			return getSelectedItems();
		}
	}

	/**
	 * Sets the selection to the currently selected component.
	 *
	 */
	private class SetToSelectionActionExtension
		extends SetToSelectionAction
	{
		/**
		 * For long serial
		 */
		private static final long serialVersionUID = 1L;

		public Collection getIncrement()
		{
			return getSelectedItems();
		}
	}

	/**
	 * So we'll have no icon instead of the default leaf icon
	 *
	 */
	private static class ComponentIconRenderer
		extends ItemTreeCellRenderer
	{
		/**
		 * For long serial
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Returns no icon in place of the default leaf icon.
		 */
		@Override
		public Icon getLeafIcon(Class cl)
		{
			Icon result = super.getLeafIcon(cl);
			// The comparison is by identity, so only the shared default leaf icon is replaced by
			// null and any other icon is kept.
			if (result == DEFAULT_LEAF_ICON)
				result = null;
			return result;
		}
	}
}
