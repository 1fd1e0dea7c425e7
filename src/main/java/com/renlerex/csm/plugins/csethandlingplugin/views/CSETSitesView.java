/*
 * Keeps a list of folders (sites) holding .cset files, shows them in a CSETHandlingTree and stores
 * their paths in user preferences as one "|"-separated string. loadDefaultSites reads that string,
 * or builds a default from the user data directory, inside a SwingWorker. It then adds the sites
 * in finished() and fires CSETS_LOADED. The add, close and refresh toolbar actions work on the
 * same sites vector, and add and close call storeSites so the preferences follow the list. A tree
 * selection handler enables refresh and close only while a site node is selected.
 */
package com.renlerex.csm.plugins.csethandlingplugin.views;

import com.renlerex.icons.Icons;
import com.renlerex.csm.CSMPerspective;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.CSETSite;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.IObjectTreeTableSelectionListener;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.event.TreeSelectionEvent;

// This view shows the CSET sites in a tree structure
@ExtensionInterface
public final class CSETSitesView
	extends DefaultView
	implements RuleOrRuleSetSelectionInterface
{
	/**
	 * Created lazily by getInstance; the private constructor also assigns it.
	 */
	private static CSETSitesView instance = null;

	/**
	 * The tree which presents the sites.
	 */
	private final CSETHandlingTree tree;

	/**
	 * The list of CSET sites.
	 */
	private final Vector<CSETSite> sites = new Vector<CSETSite>();

	/**
	 * Keeps the different sites in the user preferences.
	 */
	private final Preferences preferences =
		Preferences.userNodeForPackage(CSETSitesView.class);

	/**
	 * The preference key for the site locations.
	 */
	private static final String SITES_PREFERENCE_KEY =
		"sites-" + Application.PREFERENCE_VERSION;

	/**
	 * The refresh sites action.
	 */
	private final RefreshSitesAction refreshSitesAction = new RefreshSitesAction();

	/**
	 * The close site action.
	 */
	private final CloseSiteAction closeSiteAction = new CloseSiteAction();

	/**
	 * The add site action.
	 */
	private final AddSiteAction addSiteAction = new AddSiteAction();

	/**
	 * The CSET filter.
	 */
	public static final FilenameFilter CSET_FILTER = new FilenameFilter()
	{
		@Override
		public boolean accept(final File aFile, final String aName)
		{
			// Case-sensitive suffix match: "a.cset" is accepted and "a.CSET" is not.
			return aName.endsWith(".cset");
		}
	};

	public static CSETSitesView getInstance()
	{
		if (instance == null) {
			instance = new CSETSitesView(CSMPerspective.getInstance().getCsetHandlingPlugin());			
		}
		return instance;
	}

	private CSETSitesView(final CSETHandlingPlugin aPlugin)
	{
		super("com.renlerex.csm.CSM" + ".sites",
			  aPlugin.getResources().getString("CSETSitesView.NAME"),
			  1);
		
		// Assigned before the tree and actions are built, so getInstance calls made during the
		// rest of construction return this object.
		instance = this;

		tree = new CSETHandlingTree(aPlugin, 0);
		// Both start disabled; TreeSelectionHandler enables them once a site node is selected.
		refreshSitesAction.setEnabled(false);
		closeSiteAction.setEnabled(false);
		tree.getTreeSelectionModel().addTreeSelectionListener(new TreeSelectionHandler());
		final ViewPanel panel = new ViewPanel(this);
		setViewPanel(panel);
		setIcon(Icons.getIcon(
				  aPlugin.getResources().getString("CSETSitesView.SMALL_ICON")));
		panel.setPanel(Ui.createScrollPane(tree, -1, false));
		setToolBar(createToolBar());
	}

	/**
	 * Creates the tool bar and adds actions to it.
	 *
	 * @return The tool bar.
	 */
	protected JToolBar createToolBar()
	{
		final ResourceBundle resources = CSETHandlingPlugin.getInstance().getResources();
		final DefaultViewToolBar toolBar = new DefaultViewToolBar(
			resources.getString("CSETSitesView.Sites"));
		toolBar.add(refreshSitesAction);
		toolBar.add(addSiteAction);
		toolBar.add(closeSiteAction);
		return toolBar;
	}

	@Override
	public CSETHandlingTree getTree()
	{
		return tree;
	}

	/**
	 * Loads the rule folders from preferences, creates corresponding
	 * sites, and adds the sites to the site list.
	 */
	public void loadDefaultSites()
	{
		// construct() does the preference reading and folder scanning; finished() applies the
		// result to the list; start() is called at the end.
		final SwingWorker worker = new SwingWorker("Load rule folders")
		{
			@Override
			public Object construct()
			{
				final Vector<CSETSite> loaded = new Vector<CSETSite>();
				// The fixed site is always first in the loaded list, so loaded is never empty.
				loaded.add(CSETSite.getFixedSite());
				final ResourceBundle resources = CSETHandlingPlugin.getInstance().getResources();
				// Null means nothing has been stored under this key yet, so the default folders
				// are computed below.
				String sitesPref = preferences.get(SITES_PREFERENCE_KEY, null);
				if (sitesPref == null) {
					// Load the default site.
					final String cset = resources.getString("CSETSitesView." +
															 "DefaultCsetFolder");
					final File defaultSite = new File(Application.getUserDataDirectory(), cset);
					// The default folder goes into the string even if it does not exist; the
					// existence check below filters it out.
					sitesPref = defaultSite.getAbsolutePath();
					if (defaultSite.exists()) {
						final File[] files = defaultSite.listFiles();
						if (files != null) {
							for (File currentFile : files) {
								// Example: a default folder with subfolders A (holding x.cset) and
								// B (no .cset) yields "default|default/A". Only direct subfolders
								// are scanned.
								if ((currentFile != null) && (currentFile.isDirectory())) {
									// Check if we have a constraint set. If so, add its parent folder.
									String[] enabledFiles = currentFile.list(CSET_FILTER);
									if ((enabledFiles != null) && (enabledFiles.length > 0)) {
										sitesPref += "|" + currentFile.getAbsolutePath();
									}
								}
							}
						}
					}
				}
				// sitesPref is non-null at this point on every path, since the default branch
				// assigns it.
				if (sitesPref != null) {
					// StringTokenizer skips empty tokens, so the trailing "|" written by
					// storeSites adds no entry. Paths that no longer exist or are not directories
					// are dropped.
					final StringTokenizer st = new StringTokenizer(sitesPref, "|");
					while (st.hasMoreElements()) {
						final String next = st.nextToken();
						final File nextFile = new File(next);
						if (nextFile.exists() && nextFile.isDirectory()) {
							loaded.add(new CSETSite(nextFile));
						}
					}
				}

				return loaded;
			}

			@Override
			public void finished()
			{
				// The list and the tree are changed here, on the event thread, where the actions
				// and the tree read the list.
				sites.addAll((Vector<CSETSite>) getValue());
				// Always true, because loaded holds the fixed site; the event carries the first
				// site in the list.
				if (sites.size() > 0 ) {
					CSETHandlingPlugin.getInstance().firePlugInStateChangedEvent
					(new CSETHandlingPluginStateChangedEvent(getTree(),
							CSETHandlingPlugin.getInstance(), sites.get(0), 
							CSETHandlingPluginEventEnumeration.CSETS_LOADED));
				}
			}

		};
		worker.start();
	}

	/**
	 * Returns the first site whose isSMCSite is true, in list order, or null if there is none.
	 */
	public CSETSite getSMCSite()
	{
		for (final CSETSite site : sites) {
			if (site.isSMCSite()) {
				return site;
			}
		}
		return null;
	}

	public Collection<CSETSite> getSites()
	{
		// Returns the live vector, not a copy, so a caller's changes affect the tree and
		// storeSites.
		return sites;
	}

	public void storeSites()
	{
		// 30 characters per site is only an initial capacity; the builder grows as needed.
		final StringBuilder sb = new StringBuilder(sites.size() * 30);
		for (final CSETSite site : sites) {
			// SMC sites are not persisted. Example: two other sites at /a and /b store "/a|/b|".
			if (!site.isSMCSite()) {
				sb.append(site.getFolder().getAbsolutePath());
				sb.append("|");
			}
		}
		// Overwrites the whole stored value with the current list.
		preferences.put(SITES_PREFERENCE_KEY, sb.toString());
	}

	@Override
	public void update(final PluginStateChangedEvent evt)
	{
		if (evt instanceof ModelHandlingPluginStateChangedEvent
				&& evt.getPlugin() == CSETHandlingPlugin.getInstance()) {
			final ModelHandlingPluginStateChangedEvent mev =
				(ModelHandlingPluginStateChangedEvent) evt;
			final ModelHandlingPluginStateEventTypes type = mev.getType();
			if (type == ModelHandlingPluginStateEventTypes.MODEL_REVERTED ||
			    type == ModelHandlingPluginStateEventTypes.MODEL_CREATED) {
				update();
			}
		} else if (evt instanceof CSETHandlingPluginStateChangedEvent) {
			final CSETHandlingPluginStateChangedEvent cev =
				(CSETHandlingPluginStateChangedEvent)evt;
			if (cev.getType() == CSETHandlingPluginEventEnumeration.CURRENT_CSET_CHANGED) {
				update();
			}
		}
	}

	/**
	 * Updates the CSETs of all the sites in the list, and updates the table.
	 */
	public void update()
	{
		// Every site re-reads its sets before the tree is rebuilt once.
		for (final CSETSite site : sites) {
			site.update();
		}

		getTree().updateTable();
	}


	public File getFolder(final ConstraintModel aSet)
	{
		for (final CSETSite site : sites) {
			// The first site in list order that contains the set wins; null if no site contains
			// it.
			if (site.getConstraintSets().contains(aSet)) {
				return site.getFolder();
			}
		}
		return null;
	}

	@Override
	public void selectAndScrollTo(final ConstraintControlInterface cci)
	{
		tree.selectAndScrollToUserObject(cci);
	}

	/******************************************************************
	 * CloseSiteAction class.
	 ******************************************************************/

	/**
	 * CloseSiteAction closes the selected site.
	 *
	 */
	private class CloseSiteAction
		extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public CloseSiteAction()
		{
			final ResourceBundle resources = CSETHandlingPlugin.getInstance().getResources();
			this.putValue(Action.SHORT_DESCRIPTION,
						  resources.getString("CSETSitesView.CloseSite"));
			this.putValue(Action.SMALL_ICON,
						  Icons.getIcon(
							  	resources.getString("CSETSitesView.CloseSite.SMALL_ICON")));
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Find the selected site.
			final Object selection = getTree().getSelection();
			// The selection can be a node other than a site; only a CSETSite is closed.
			if (selection instanceof CSETSite) {
				final CSETSite site = (CSETSite) selection;
				// If close() returns false, the site stays in the list and the preferences are
				// unchanged.
				if (site.close()) {
					sites.remove(site);
					getTree().updateTable();
					storeSites();
				}
			}
		}
	}

	/******************************************************************
	 * AddSiteAction class.
	 ******************************************************************/

	/**
	 * AddSiteAction adds new sites.
	 *
	 */
	private class AddSiteAction
		extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public AddSiteAction()
		{
			final ResourceBundle resources = CSETHandlingPlugin.getInstance().getResources();
			this.putValue(Action.SHORT_DESCRIPTION,
						  resources.getString("CSETSitesView.AddSite"));
			this.putValue(Action.SMALL_ICON,
						  Icons.getIcon(
							  	resources.getString("CSETSitesView.AddSite.SMALL_ICON")));
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			final ResourceBundle resources = CSETHandlingPlugin.getInstance().getResources();

			// Show the select folder dialog.
			final File folder = Ui.getDirectory(
				getViewPanel(),
				resources.getString("CSETSitesView.SelecteCsetFolder"),
				resources.getString("CSETSitesView.OK"),
				Application.getUserDataDirectory());
			// Null when no folder was chosen, in which case nothing changes.
			if (folder != null) {
				// Check if the folder has already been added.
				boolean alreadyAdded = false;
				for (final CSETSite site : sites) {
					// SMC sites are skipped. File.equals compares pathnames, so the same folder
					// reached through different path text is not treated as a duplicate.
					if (!site.isSMCSite() && site.getFolder().equals(folder)) {
						alreadyAdded = true;

						final String msg =
							MessageFormat.format(resources.getString("CSETSitesView.SiteAlreadyOpen"),
												 folder.getAbsolutePath());
						JOptionPane.showMessageDialog(Application.getApplication().getFrame(),
													  msg,
													  resources.getString("CSETSitesView.ExistingSite"),
													  JOptionPane.WARNING_MESSAGE);
					}
				}
				// A new site is appended at the end, then the tree is rebuilt and the list
				// persisted.
				if (!alreadyAdded) {
					sites.add(new CSETSite(folder));
					getTree().updateTable();
					storeSites();
				}
			}
		}
	}

	/******************************************************************
	 * RefreshSitesAction class.
	 ******************************************************************/

	/**
	 * RefreshSitesAction refreshes the sites.
	 *
	 */
	private class RefreshSitesAction
		extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public RefreshSitesAction()
		{
			final ResourceBundle resources = CSETHandlingPlugin.getInstance().getResources();
			this.putValue(Action.SHORT_DESCRIPTION,
						  resources.getString("CSETSitesView.Refresh"));
			this.putValue(Action.SMALL_ICON,
						  Icons.getIcon(
							  	resources.getString("CSETSitesView.Refresh.SMALL_ICON")));
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Calls the outer update(), which refreshes every site, not only the selected one.
			update();
		}
	}

	/******************************************************************
	 * TreeSelectionHandler class.
	 ******************************************************************/

	/**
	 * TreeSelectionHandler handles tree selection events.
	 *
	 */
	private class TreeSelectionHandler
		extends IObjectTreeTableSelectionListener
	{
		@Override
		public void valueChanged(final TreeSelectionEvent aEvent)
		{
			// Acts only when the base listener's selectionChanged reports a change in the selected
			// rows.
			if (selectionChanged(tree.getSelectedRows())) {
				final boolean siteSelected = tree.isSiteNodeSelected();
				refreshSitesAction.setEnabled(siteSelected);
				closeSiteAction.setEnabled(siteSelected);
			}
		}
	}
}
