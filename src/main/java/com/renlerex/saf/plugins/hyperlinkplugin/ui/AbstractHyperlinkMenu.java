/*
 * Builds a Swing menu of the hyperlinks attached to whatever items a subclass reports as selected.
 * Each time the popup opens or its component count is queried, rebuildMenu clears and recreates
 * the contents: an optional New entry, a Show submenu of every hyperlink collected for the
 * selection, and, when editable, Edit and Remove submenus limited to links directly related to the
 * selection. Subclasses supply the selection, its validity and the filters. The inner actions open
 * dialogs and pass all model changes to HyperlinkPlugin, together with the product model-handling
 * plugin and its current model.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.SafMenu;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

@ExtensionInterface
public abstract class AbstractHyperlinkMenu extends SafMenu
{
	private static final long serialVersionUID = 1L;

    /**
     * One-element read-only list holding the fixed filter, shared by every subclass; wrapping it
     * with unmodifiableList keeps callers from altering it.
     */
    protected final static List<HyperlinkFilter<Item>> fixedFilterList;
    
    static
    {
        List<HyperlinkFilter<Item>> list = new ArrayList<HyperlinkFilter<Item>>(1);
        list.add(HyperlinkFilter.FixedFilter.INSTANCE);
        fixedFilterList = Collections.unmodifiableList(list);
    }
	
	/**
	 * Controls whether the New, Edit and Remove entries are built; the no-argument constructor
	 * sets it only outside viewer sessions.
	 */
	private final boolean isEditable;

	protected AbstractHyperlinkMenu(boolean isEditable)
	{
		super(HyperlinkPlugin.getInstance().getString("AbstractHyperlinkMenu.Hyperlinks.NAME"));
		
		this.isEditable = isEditable;
		String iconName = "/icons/file/hyperlink_manager_16x16.png";
		// The icon is set only when the resource exists on the classpath; any Exception or Error
		// while loading it is printed to stderr, and the menu keeps no icon.
		if (AbstractHyperlinkMenu.class.getResource(iconName) != null)
		{
		    try
		    {
		        setIcon(Icons.getIcon(iconName));
		    }
		    catch (Exception e)
		    {
		        System.err.print(e);
		    }
		    catch (Error e)
		    {
		        System.err.print(e);
		    }
		}
	}

	protected AbstractHyperlinkMenu()
	{
		this(!Session.isViewer());
	}

	protected abstract boolean isValidSelection();
	
	protected abstract Collection<Item> getSelectedItems();

	protected abstract Collection<HyperlinkFilter<Item>> getSelectedFilters();

	/**
	 * The double cast through the raw type lets a caller bind any T, but the instance returned is
	 * always ProductModelHandlingPlugin.getInstance().
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <T extends Model> ModelHandlingPlugin<T> getModelHandlingPlugin()
	{
		return (ModelHandlingPlugin<T>)(ModelHandlingPlugin)ProductModelHandlingPlugin.getInstance(); 
	}

	protected Model getCurrentModel()
	{
		return getModelHandlingPlugin().getCurrentModel();
	}

	protected Hyperlink[] getHyperlinks()
	{
		return getHyperlinks(null);
	}

	protected Hyperlink[] getHyperlinks(Collection<HyperlinkFilter<Item>> filters)
	{
		return getHyperlinks(filters, false);
	}
	
	/**
	 * For each selected item, collects either the links directly related through HyperlinksTo at
	 * depth 1 (related true) or every link HyperlinkPlugin.collectHyperlinks finds. It then keeps
	 * only links with at least one filter in filters and merges the results. Example: items X and
	 * Y both carry link A and only Y carries B, so the merged set is {A, B}, each listed once,
	 * ordered by Hyperlink.getSortedHyperlinks.
	 */
	protected Hyperlink[] getHyperlinks(Collection<HyperlinkFilter<Item>> filters,
            boolean related)
	{
		Collection<Hyperlink> all = new HashSet<Hyperlink>();

		for (Item item : getSelectedItems())
		{
			// A fresh set per item lets the filter step remove candidates before they are merged
			// into the shared result.
			Collection<Hyperlink> hyperlinks = new HashSet<Hyperlink>();

            // First get the links that are related to this item
            if (related)
            {
                item.getRelated(HyperlinksTo.class, false, Hyperlink.class, 1, hyperlinks);
            }
            else
            {
                    HyperlinkPlugin.getInstance().collectHyperlinks(item, hyperlinks);
			}
			
			// Then collect all hyperlinks matching the given filter
			
			Iterator<Hyperlink> it = hyperlinks.iterator();
			while (it.hasNext())
			{
				Hyperlink hyperlink = it.next();

				// Null means no filtering, but an empty collection removes every link, because
				// contains never matches.
				boolean keep = filters == null;
				if (!keep)
				{
					for (HyperlinkFilter<Item> filter2 : hyperlink.getFilters())
					{
						if (filters.contains(filter2))
						{
							keep = true;
							break;
						}
					}
				}
				
				if (!keep)
				{
					it.remove();
				}
			}

			all.addAll(hyperlinks);
		}
		
		return Hyperlink.getSortedHyperlinks(all);
	}
	
	@Override
	public int getMenuComponentCount()
	{
		// Rebuilding here lets Swing see an up-to-date count even before the popup opens; every
		// call rebuilds the whole menu.
		rebuildMenu();

		return super.getMenuComponentCount();
	}

	@Override
	public void setPopupMenuVisible(boolean b)
	{
		// Only opening rebuilds; hiding passes straight through.
		if (b)
		{
			rebuildMenu();
		}

		super.setPopupMenuVisible(b);
	}

	private void rebuildMenu()
	{
		removeAll();

		NewHyperlinkAction action = new NewHyperlinkAction();

		boolean enabled = isValidSelection();
		if (isEditable)
		{
			action.setEnabled(enabled);
            // When the selection is invalid, the New entry is still added but disabled, so it
            // stays visible.
            add(action);
		}

		Hyperlink[] hyperlinks = getHyperlinks();
		// Edit and Remove are built only inside this branch, so they never appear when the Show
		// list is empty.
		if (hyperlinks.length > 0)
		{
            SafMenu showMenu = new SafMenu(HyperlinkPlugin.getInstance().getString(
                    "AbstractHyperlinkMenu.Show.NAME")); //$NON-NLS-1$
            add(showMenu);
			
			for (Hyperlink hyperlink : hyperlinks)
			{
                JMenuItem menuItem = showMenu.add(new ShowHyperlinkAction(hyperlink));
				if (!hyperlink.isValid())
				{
					// Invalid links stay listed but are drawn in red; the same applies to the Edit
					// and Remove entries below.
					menuItem.setForeground(Color.RED);
				}
			}

			// Edit and Remove list only links directly related to the selection, which can be
			// fewer than those shown above.
			hyperlinks = getHyperlinks(null, true);
            if (isEditable && hyperlinks.length > 0)
            {
                SafMenu editMenu = new SafMenu(HyperlinkPlugin.getInstance().getString(
                        "AbstractHyperlinkMenu.Edit.NAME")); //$NON-NLS-1$
                SafMenu removeMenu =
                        new SafMenu(HyperlinkPlugin.getInstance().getString(
                                "AbstractHyperlinkMenu.Remove.NAME")); //$NON-NLS-1$

                editMenu.setIcon(Icons.getIcon("/icons/toolbar/edit_hyperlink_16x16.png"));
                removeMenu.setIcon(Icons.getIcon("/icons/toolbar/remove_hyperlink_16x16.png"));

                add(editMenu);
                add(removeMenu);
				
				for (Hyperlink hyperlink : hyperlinks)
				{
                    JMenuItem editMenuItem = editMenu.add(new EditHyperlinkAction(hyperlink));
                    JMenuItem removeMenuItem = removeMenu.add(new RemoveHyperlinkAction(hyperlink));
					if (!hyperlink.isValid())
					{
						editMenuItem.setForeground(Color.RED);
                        removeMenuItem.setForeground(Color.RED);
					}
				}
			}
		}
	}
	
	/**
	 * Base for the per-link actions: the link's display name and URL go to the AbstractSafAction
	 * constructor, and the action is forced enabled. Show passes action type 0, while Edit and
	 * Remove pass 1.
	 */
	private abstract class AbstractHyperlinkAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		protected final Hyperlink link;

		protected AbstractHyperlinkAction(Hyperlink link, int actionType)
		{
			super(link.getDisplayName(), link.getUrl(), null, actionType);

			this.link = link;
			setEnabled(true);
		}
	}

	private class NewHyperlinkAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 9150007461278650111L;

		NewHyperlinkAction()
		{
			// Label and other resources come from the plugin's resources under the key
			// "NewHyperlinkAction".
			super("NewHyperlinkAction", HyperlinkPlugin.getInstance().getResources(),
				1);
		}

		@Override
		public void performAction(ActionEvent event)
		{
			HyperlinkEditorDialog dialog =
					new HyperlinkEditorDialog(Application.getApplication().getFrame());
			Ui.centerInContainer(dialog, getWindowComponentFromEvent(event));
			dialog.setVisible(true);
			
			// Only OK changes the model: a link with the dialog's values is added to the current
			// model for the selected items and filters. Cancel leaves the model unchanged.
			if (dialog.getButton() == OkCancelDialog.OK)
			{
				String url = dialog.getUrl();
				String topic = dialog.getTopic();
				boolean relative = dialog.isRelative();
        boolean file = dialog.isFile();
        Collection<Item> items = getSelectedItems();
				
				HyperlinkPlugin.getInstance().addHyperlink(getModelHandlingPlugin(), getCurrentModel(), url, topic,
            relative, file, getSelectedFilters(), items);
			}
		}
	}
	
    private class ShowHyperlinkAction extends AbstractHyperlinkAction
	{
		private static final long serialVersionUID = 1L;

		private ShowHyperlinkAction(Hyperlink link)
		{
			super(link, 0);
		}

		@Override
		public void performAction(ActionEvent e)
		{
			try
			{
				// If opening fails with an IOException, the trace is printed and an error dialog
				// shows the URL and the exception text, titled with the link's name.
				link.open();
			}
			catch (IOException f)
			{
				f.printStackTrace();
				JOptionPane.showMessageDialog(getWindowComponentFromEvent(e),
						link.getUrl() + "\n" + f.toString(), link.getDisplayName(),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private class EditHyperlinkAction extends AbstractHyperlinkAction
	{
		private static final long serialVersionUID = 1L;

        EditHyperlinkAction(Hyperlink link)
		{
			super(link, 1);
		}

		@Override
		public void performAction(ActionEvent event)
		{
			final ApplicationFrame parent = Application.getApplication().getFrame();
			// The dialog is prefilled from the link and centered on the main frame, not on the
			// event's window as in the New action.
			HyperlinkEditorDialog dialog = new HyperlinkEditorDialog(link);
			Ui.centerInContainer(dialog, parent);
			dialog.setVisible(true);

		    if (dialog.getButton() == OkCancelDialog.OK)
			{
				String url = dialog.getUrl();
				String topic = dialog.getTopic();
				boolean relative = dialog.isRelative();
				boolean file = dialog.isFile();

				@SuppressWarnings("unchecked")
				SortedSet<Item> relatedElements = link.getRelated(HyperlinksTo.class);
				relatedElements.removeAll(getSelectedItems());

				final HyperlinkPlugin plugin = HyperlinkPlugin.getInstance();

				if (!relatedElements.isEmpty())
				{
					final int n = relatedElements.size();
		
                    final int userDecision =
                            JOptionPane.showConfirmDialog(
                                    parent,
                                    plugin.getString(
                                            "AbstractHyperlinkMenu.EditHyperlinkAction.InformMultipleLinks.Message", n), //$NON-NLS-1$
                                    plugin.getString(
                                            "AbstractHyperlinkMenu.EditHyperlinkAction.InformMultipleLinks.Title"), //$NON-NLS-1$
                                    JOptionPane.YES_NO_CANCEL_OPTION);

					// Yes modifies the shared link in place, so every related item sees the
					// change. Cancel or closing the dialog changes nothing.
					if (userDecision == JOptionPane.YES_OPTION)
					{
                        plugin.modifyHyperlink(getModelHandlingPlugin(), getCurrentModel(), link,
                                url, topic, relative, file);
					}
					else if (userDecision == JOptionPane.NO_OPTION)
					{
                        // No splits the link: a new link with the edited values is added to the
                        // selected items, then the old link is removed from them only, so
                        // unselected items keep the original.
                        Collection<Item> selectedItems = getSelectedItems();

                        plugin.addHyperlink(getModelHandlingPlugin(), getCurrentModel(), url,
                                topic, relative, file, getSelectedFilters(), selectedItems);

                        plugin.removeHyperlink(getModelHandlingPlugin(), link, getSelectedFilters(),
                            selectedItems);
					}
				}
				else
				{
                    // The link is used only by the selection, so it is modified in place without
                    // asking.
                    plugin.modifyHyperlink(getModelHandlingPlugin(), getCurrentModel(), link, url,
                            topic, relative, file);
				}
			}
		}
	}

	private class RemoveHyperlinkAction extends AbstractHyperlinkAction
	{
		private static final long serialVersionUID = 1L;

		RemoveHyperlinkAction(Hyperlink link)
		{
            super(link, 1);
		}
		
		@Override
		public void performAction(ActionEvent event)
		{
            // Removes the link from the selected items under the selected filters, without any
            // confirmation.
            HyperlinkPlugin.getInstance().removeHyperlink(getModelHandlingPlugin(), link,
                    getSelectedFilters(), getSelectedItems());
		}		
	}
}
