/*
 * Shows hyperlinks, hyperlink templates and related entities in a multi-select tree table, and
 * lets the user act on them. The caller sets a root node. After that, update() refilters the tree
 * from that root and enables find-and-replace when the current model holds a hyperlink. Mouse
 * clicks go to TreeTableMouseListener, which opens links and aims the 3D camera, and popups appear
 * only when showPopupMenu is set. Selection changes go to SelectionChangeListener, which enables
 * the menu actions and, when showInfo is set, shows the selected object in the component viewer.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.IObjectTreeTableSelectionListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.core.ui.AbstractFindReplaceDialog;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SafTreeTable;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.ClassAndIdentityFilter;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkTemplate;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;

@ExtensionInterface
public class HyperlinkPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * When true, each selection change sends the first selected row's user object to the component
	 * viewer, if that object is an IObject.
	 */
	private boolean showInfo = false;
	/**
	 * Controls whether the popup menu is shown, and whether the selection listener recomputes the
	 * enabled state of the menu's actions.
	 */
	private boolean showPopupMenu = false;
	
	/**
	 * Kept alongside the model's root so update() can reapply the filter; it stays null until
	 * setRoot is called.
	 */
	protected IObjectTreeTableNode root;
	
	protected final IObjectTreeTable treeTable;
	protected final IObjectTreeTableModel treeTableModel = new IObjectTreeTableModel();
	
	/**
	 * The panel's getObjectIcon also uses this renderer to look up leaf icons for filter nodes.
	 */
	protected final ItemTreeCellRenderer itemTreeCellRenderer = new HyperlinkTreeCellRenderer();
	protected SafPopupMenu popupMenu;
	
	/**
	 * Each action is created once per panel. The popup menu and the selection listener both use
	 * these same instances, and the listener toggles their enabled state.
	 */
	private final RemoveHyperlinkAction removeHyperlinkAction = new RemoveHyperlinkAction();
	private final FindReplaceAction findReplaceAction = new FindReplaceAction();
	private final AssignSelectionAction assignSelectionAction = new AssignSelectionAction();
	private final UnAssignSelectionAction unAssignSelectionAction = new UnAssignSelectionAction();
	
	public HyperlinkPanel()
	{
		super(new BorderLayout());
		
		treeTable = new SafTreeTable(treeTableModel);
		treeTable.setLargeModel(true);
		treeTable.setTreeCellRenderer(itemTreeCellRenderer);
		treeTable.setTableHeader(null);
		treeTable.addMouseListener(new TreeTableMouseListener());
		// Several rows may be selected at once, so the selection getters below return collections.
		treeTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		add(Ui.createScrollPane(treeTable, -1, false), BorderLayout.CENTER);
		
	    // Selection
		addSelectionListener(new SelectionChangeListener());
	}
	
	public void setShowInfo(boolean showInfo)
	{
		this.showInfo = showInfo;
	}
	
	public void setPopupMenu(boolean showPopupMenu)
	{
		this.showPopupMenu = showPopupMenu;
	}
	
	public void setRoot(IObjectTreeTableNode root)
	{
		this.root = root;
		// Both must point at the same node: update() filters through the field, while the tree
		// draws from the model.
		treeTableModel.setRoot(root);
	}
	
	public IObjectTreeTableNode getRoot()
	{
		return root;
	}
	
	/**
	 * Update tree and menus
	 */
	public void update()
	{
		// With no root, the tree step is skipped but the find-replace action is still refreshed.
		if (root != null) {
			// Refilters the whole tree against the model with a filter that accepts every item,
			// then redraws.
			root.applyFilter(ItemFilter.ACCEPT_ALL, treeTableModel);
			repaint();
		}
		
		SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		// With no model loaded, the action keeps whatever enabled state it had before.
		if (model != null) {
			// A null result means the model has no Hyperlink, which disables find-and-replace.
			findReplaceAction.setEnabled(model.find(Hyperlink.class) != null);
		}
	}
	
	public void expandAll()
	{
		treeTable.expandAll();
	}

	IObjectTreeTable getTreeTable()
	{
		return treeTable;
	}
	
	/**
	 * Collects the entities a double click aims the camera at. For each selected hyperlink it adds
	 * the entities linked through HyperlinksTo, then it adds any entities selected directly. The
	 * set drops duplicates, so an entity that is selected itself and also reached through a
	 * selected link appears once.
	 */
	Collection<SEntity> getSelectedEntities()
	{
		HashSet<SEntity> out = new HashSet<>();
		Collection<Hyperlink> entities =
		        treeTable.getSelectedUserObjects(false, Hyperlink.class, true);
		for (Hyperlink entity : entities) {
			out.addAll(entity.getRelated(HyperlinksTo.class, true, SEntity.class));
		}
		
		out.addAll(treeTable.getSelectedUserObjects(false, SEntity.class, true));
		
		return out;
	}
	
	Vector<Object> getSelectedHyperlinks()
	{
		return new Vector<Object>(treeTable.getSelectedUserObjects(false, Hyperlink.class, true));
	}
	
	/**
	 * Hyperlinks come first, then templates, in one vector; the remove action and the selection
	 * listener use it.
	 */
	Vector<Object> getSelectedHyperlinksAndTemplates()
	{
		Vector<Object> out = new Vector<Object>();
		
		out.addAll(treeTable.getSelectedUserObjects(false, Hyperlink.class, true));
		out.addAll(treeTable.getSelectedUserObjects(false, HyperlinkTemplate.class, true));
		
		return out;
	}
	
	void addSelectionListener(IObjectTreeTableSelectionListener listener)
	{
		treeTable.getTreeSelectionModel().addTreeSelectionListener(listener);
	}
	
    /**
     * Icons for filter and problem nodes; a null return tells the renderer to fall back to its own
     * icon. A ClassAndIdentityFilter shows the leaf icon of the class it filters on.
     */
    protected Icon getObjectIcon(Object object)
    {
        if (object instanceof ClassAndIdentityFilter) {
            ClassAndIdentityFilter filter = (ClassAndIdentityFilter) object;
            return itemTreeCellRenderer.getLeafIcon(
                    filter.getFilterClass());
        }

        if (object instanceof Problem) {
            return ((Problem) object).getIcon();
        }

        if (object instanceof ProblemCategory) {
            return ((ProblemCategory) object).getIcon();
        }
        return null;
    }
	
	/**
	 * Built on the first popup and reused afterwards. The edit action comes from the plugin's
	 * view, while the other actions belong to this panel.
	 */
	private SafPopupMenu getPopupMenu()
	{
		if (popupMenu == null) {
			popupMenu = new SafPopupMenu();
			
			popupMenu.add(HyperlinkPlugin.getInstance().getView().getEditHyperlinkAction());
			popupMenu.add(removeHyperlinkAction);
			popupMenu.addSeparator();
			popupMenu.add(assignSelectionAction);
			popupMenu.add(unAssignSelectionAction);
			popupMenu.addSeparator();
			popupMenu.add(findReplaceAction);
		}
		
		return popupMenu;
	}
	
	/**
	 * Replace-all rewrites URLs across every hyperlink in the current model, not only the selected
	 * ones.
	 */
	private final class FindReplaceDialog extends AbstractFindReplaceDialog
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Constructs new FindReplaceDialog
		 */
		public FindReplaceDialog()
		{
			super(HyperlinkPlugin.getInstance().getString("FindReplaceDialog.TITLE"), false,
					false, true);
		}
		
		/**
		 * Fills the find and replace combos with the hyperlink url
		 * 
		 * @param hyperlink The hyperlink to fill data from
		 */
		public void fillFromHyperlink(Hyperlink hyperlink)
		{
			// Adds the URL to both combos and selects it there, so find and replace start from the
			// same text.
			String url = hyperlink.getUrl();
			findComboBox.addItem(url);
			findComboBox.setSelectedItem(hyperlink.getUrl());
			
			replaceComboBox.addItem(url);
			replaceComboBox.setSelectedItem(hyperlink.getUrl());
		}
		
		@Override
		protected void find(String findString, boolean matchCase)
		{
			// Do nothing
		}
		
		@Override
		protected void replace(String findString, String replaceString, boolean matchCase)
		{
			// Do nothing
		}
		
		@Override
		protected int replaceAll(String findString, String replaceString, boolean matchCase)
		{
			int count = 0;
			
			ProductModelHandlingPlugin modelPlugin = ProductModelHandlingPlugin.getInstance();
			SModel model = modelPlugin.getCurrentModel();
			HashSet<Hyperlink> changed = new HashSet<Hyperlink>();
			
			if (model != null) {
				
				// getReplacedString comes from the base dialog. A link counts only when it yields
				// a non-null string that differs from its URL; for example, with three links of
				// which one changes, 1 is returned.
				for (Hyperlink link : model.findAll(Hyperlink.class)) {
					String url = link.getUrl();
					String replacedString = getReplacedString(url);
					if (replacedString != null && !url.equals(replacedString)) {
						link.setUrl(replacedString);
						count++;
						changed.add(link);
					}
				}
				
				// The model plugin is notified only when at least one URL was rewritten.
				if (count > 0) {
					// notify the model plugin of model modification
					modelPlugin.setModelModified(false);
				}
			}
			
			return count;
		}
	}
	
	private final class HyperlinkTreeCellRenderer extends ItemTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

        private final String ctrlClick =
		        HyperlinkPlugin.getInstance().getString("HyperlinkPanel.CtrlClick");
		
		public HyperlinkTreeCellRenderer()
		{
			super();
		}
		
		@Override
		public Icon getObjectIcon(Object object)
		{
			// Templates always get the plugin icon, ahead of the panel's own icon lookup and the
			// base renderer.
			if (object instanceof HyperlinkTemplate) {
				return HyperlinkPlugin.getInstance().getIcon();
			}

            Icon icon = HyperlinkPanel.this.getObjectIcon(object);
			if (icon != null) {
				return icon;
			}
			
			return super.getObjectIcon(object);
		}
		
		@Override
		public String getToolTipText()
		{
			// The tooltip follows the row under the mouse, not the selection.
			Object currentObject = treeTable.getUserObjectAtMouseCursor();
			
			// For a hyperlink, the tooltip is HTML with the URL as link text plus the ctrl-click
			// hint.
			if (currentObject instanceof Hyperlink) {
				Hyperlink h = (Hyperlink) currentObject;
				String url = h.getUrl();
				
				String toolTip =
				        "<html><a href=\"" + url + "\">" + h.getUrl() + "</a><br><b>"
				                + ctrlClick + "</b></html>";
				return toolTip;
			} else if (currentObject instanceof HyperlinkTemplate) {
				HyperlinkTemplate temp = (HyperlinkTemplate) currentObject;
				
				// In a leaf panel, a temporary Hyperlink built from the template and the panel's
				// current item supplies the URL shown. This only happens when that item is an
				// SEntity; otherwise the default tooltip is used.
				if (HyperlinkPanel.this instanceof HyperlinkAsLeafPanel) {
					HyperlinkAsLeafPanel panel = (HyperlinkAsLeafPanel) HyperlinkPanel.this;
					Item item = panel.getCurrentItem();
					if (item instanceof SEntity) {
						SEntity entity = (SEntity) item;
						Hyperlink h = new Hyperlink((HyperlinkTemplate) currentObject, entity);
						
						String toolTip =
						        "<html><a href=\"" + temp.getURL(entity) + "\">" + h.getUrl()
						                + "</a><br><b>" + ctrlClick + "</b></html>";
						return toolTip;
					}
				} else {
					// check location
					Resource resource = temp.getResource();
					// Outside a leaf panel, a template shows its resource location, but only when
					// that resource exists.
					if (resource != null && resource.exists()) {
						return ResourceUtils.getPrettyLocation(resource, true, true);
					}
				}
				
			}
			
			return super.getToolTipText();
		}
	}
	
	private final class RemoveHyperlinkAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		protected RemoveHyperlinkAction()
		{
			super("RemoveHyperlinkAction", HyperlinkPlugin.getInstance().getResources(), 1);
		}
		
		@Override
		public void performAction(ActionEvent ev)
		{
			// Removes each selected link or template through the plugin; any other selected
			// objects are ignored.
			Vector<Object> hss = getSelectedHyperlinksAndTemplates();
			if (!hss.isEmpty()) {
				HyperlinkPlugin hp = HyperlinkPlugin.getInstance();
				for (Object hs : hss) {
					if (hs instanceof Hyperlink) {
						hp.removeHyperlink((Hyperlink) hs);
					} else if (hs instanceof HyperlinkTemplate) {
						hp.removeHyperlinkTemplate((HyperlinkTemplate) hs);
					}
				}
			}
		}
	}
	
	private final class UnAssignSelectionAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		
		protected UnAssignSelectionAction()
		{
			super("UnAssignSelectionAction", HyperlinkPlugin.getInstance().getResources(), 1);
		}
		
		@Override
		public void performAction(ActionEvent ev)
		{
			// Works on the application-wide selection basket, not the tree selection. Each
			// hyperlink selected in the tree is unassigned from the basket's items using the fixed
			// filter.
			SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
			Set<Item> selection = (Set) selectionPlugin.getSelection();
			// An empty basket only shows an information message titled with the action's name.
			if (selection.isEmpty()) {
				String title = (String) getValue(Action.NAME);
				String message =
				        HyperlinkPlugin.getInstance().getString(
				                "HyperlinkPanel.EmptySelectionBasket");
				JOptionPane.showMessageDialog(HyperlinkPanel.this, message, title,
				        JOptionPane.INFORMATION_MESSAGE);
			} else {
				Collection<Hyperlink> selectedHyperlinks =
				        treeTable.getSelectedUserObjects(false, Hyperlink.class);
				if (!selectedHyperlinks.isEmpty()) {
					HyperlinkPlugin hp = HyperlinkPlugin.getInstance();
					for (Hyperlink hyperlink : selectedHyperlinks) {
						hp.unassignHyperlink(hyperlink, selection,
						        HyperlinkFilter.FixedFilter.INSTANCE);
					}
				}
			}
		}
	}
	
	private final class AssignSelectionAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		
		protected AssignSelectionAction()
		{
			super("AssignSelectionAction", HyperlinkPlugin.getInstance().getResources(), 1);
		}
		
		@Override
		public void performAction(ActionEvent ev)
		{
			// Counterpart of the unassign action: each hyperlink selected in the tree is assigned
			// to the basket's items using the fixed filter.
			SelectionPlugin selectionPlugin = SelectionPlugin.getInstance();
			Set<Item> selection = (Set) selectionPlugin.getSelection();
			// An empty basket shows the same information message and assigns nothing.
			if (selection.isEmpty()) {
				String title = (String) getValue(Action.NAME);
				String message =
				        HyperlinkPlugin.getInstance().getString(
				                "HyperlinkPanel.EmptySelectionBasket");
				JOptionPane.showMessageDialog(HyperlinkPanel.this, message, title,
				        JOptionPane.INFORMATION_MESSAGE);
			} else {
				Collection<Hyperlink> selectedHyperlinks =
				        treeTable.getSelectedUserObjects(false, Hyperlink.class);
				if (!selectedHyperlinks.isEmpty()) {
					HyperlinkPlugin hp = HyperlinkPlugin.getInstance();
					for (Hyperlink hyperlink : selectedHyperlinks) {
						hp.assignHyperlink(hyperlink, selection, HyperlinkFilter.FixedFilter.INSTANCE);
					}
				}
			}
		}
	}
	
	private final class FindReplaceAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Dialog to show
		 */
		private FindReplaceDialog dialog = null;
		
		protected FindReplaceAction()
		{
			super("FindReplaceAction", HyperlinkPlugin.getInstance().getResources(), 1);
		}
		
		@Override
		public void performAction(ActionEvent ev)
		{
			// One dialog per action, created and centered over the panel on first use, then
			// reused.
			if (dialog == null) {
				dialog = new FindReplaceDialog();
				Ui.centerInContainer(dialog, HyperlinkPanel.this);
			}
			
			Collection<Hyperlink> hyperlinks =
			        treeTable.getSelectedUserObjects(false, Hyperlink.class);
			// If hyperlinks are selected, only the first one returned by the iterator seeds the
			// combos. With none selected, the dialog opens with its previous contents.
			if (!hyperlinks.isEmpty()) {
				Hyperlink next = hyperlinks.iterator().next();
				dialog.fillFromHyperlink(next);
			}
			
			dialog.setVisible(true);
		}
	}
	
	private final class TreeTableMouseListener extends PopupMenuListener
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			try {
				// A single click opens a link only when Utils reports it as a multi-select click;
				// plain clicks just select.
				if (e.getClickCount() == 1) {
					if (Utils.isMultiSelectEvent(e)) {
						Object currentObject =
						        treeTable.getUserObjectAtPoint(e.getPoint());
						if (currentObject instanceof Hyperlink) {
							Hyperlink h = (Hyperlink) currentObject;
							h.open();
						} else if (currentObject instanceof HyperlinkTemplate
						        && HyperlinkPanel.this instanceof HyperlinkAsLeafPanel) {
							// A template has no URL of its own, so it opens through a temporary
							// Hyperlink for the leaf panel's current entity.
							HyperlinkAsLeafPanel panel =
							        (HyperlinkAsLeafPanel) HyperlinkPanel.this;
							Item item = panel.getCurrentItem();
							if (item instanceof SEntity) {
								(new Hyperlink((HyperlinkTemplate) currentObject, (SEntity) item))
								        .open();
							}
						}
					}
				} else if (e.getClickCount() == 2) { // scroll to selected objects
					// A double click aims the 3D camera at the selected entities, including those
					// reached through selected hyperlinks.
					Collection<SEntity> entities = getSelectedEntities();
					if (!entities.isEmpty()) {
						Java3dPlugin.getInstance().getCamera()
						        .lookAtComponents(entities, true);
					}
				}
			} catch (IOException e1) {
				// An IOException from opening a link is shown in an error dialog; any other
				// exception is only printed.
				e1.printStackTrace();
				JOptionPane.showMessageDialog(HyperlinkPanel.this, e1.toString(),
						HyperlinkPlugin.getInstance().getString("HyperlinkPlugin.NAME"),
						JOptionPane.ERROR_MESSAGE);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Runs after the handling above, even after a caught exception, so the base listener
			// still receives every click.
			super.mouseClicked(e);
		}
		
		@Override
		public void showPopup(MouseEvent e)
		{
			// Deciding when a popup is triggered is left to the base listener; this override only
			// gates it on showPopupMenu.
			if (showPopupMenu) {
				getPopupMenu().show(treeTable, e.getX(), e.getY());
			}
		}
	}
	
	private class SelectionChangeListener extends IObjectTreeTableSelectionListener
	{
		@Override
		public void valueChanged(TreeSelectionEvent event)
		{
			// Nothing is updated unless the base listener's selectionChanged check returns true
			// for the selected rows.
			if (selectionChanged(treeTable.getSelectedRows())) {
				if (showPopupMenu) {
					// enable actions based on selection and current hyperlinks
					Vector<Object> hssAndHts = getSelectedHyperlinksAndTemplates();
					Vector<Object> hss = getSelectedHyperlinks();
					
					// (I) edit hyperlink action
					Object[] hyperlinks = HyperlinkPlugin.getInstance().getUnprotectedLinks();
					// Enabling edit depends on whether the plugin has unprotected links, not on
					// the tree selection.
					boolean editEnabled = hyperlinks.length > 0;
					HyperlinkPlugin.getInstance().getView().getEditHyperlinkAction()
					        .setEnabled(editEnabled);
					// (II) remove hyperlink action
					boolean xEnabled = hssAndHts.size() > 0;
					// Remove needs at least one selected link or template; assign and unassign
					// need at least one selected hyperlink.
					removeHyperlinkAction.setEnabled(xEnabled);
					// (III) assign and unassign selection actions
					boolean enabled = hss.size() > 0;
					assignSelectionAction.setEnabled(enabled);
					unAssignSelectionAction.setEnabled(enabled);
				}
				
    			if (showInfo) {
	                // getSelectedRow gives the first selected row, or -1 when nothing is selected.
	                int row = treeTable.getSelectedRow();
	                if (row >= 0) {
	                    Object treeNode = treeTable.getValueAt(row, 0);
	                    if (treeNode != null) {
	                        // Column 0 holds the tree node; its user object is viewed only when it
	                        // is an IObject.
	                        Object userObject = ((IObjectTreeTableNode)treeNode).getUserObject();
	                        if (userObject instanceof IObject) {
	                            ComponentViewerPlugin.getInstance().viewComponent((IObject)userObject, true);
	                        }
	                    }
	                }
    			}
			}
		}
	}

}
