/*
 * Assembles the ruleset manager screen as a singleton perspective and runs the background loading
 * and the string import and export behind it. getInstance builds the one object, and the
 * constructor sorts the eight views by name. The first loadLayouts call starts loading the rule
 * libraries on a worker thread. Each later setVisible(true) re-checks the loaded rulesets and
 * refreshes the views, and getToolBar wires the shared search field and help button. The inner
 * classes supply an editor panel for generic plugin tasks with a rule-association dialog, plus
 * actions that move localized ruleset strings to and from properties files using keys derived from
 * file positions.
 */
package com.renlerex.csm;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.actions.SearchRSMAction;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETEditingView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETInfoView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETLibraryView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETParametersView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSearchView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSitesView;
import com.renlerex.csm.plugins.csmmodelfactoryplugin.CSMModelFactoryPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.ExtensionManagerView;
import com.renlerex.csm.plugins.loadlibplugin.LoadConstraintLibrariesPlugin;
import com.renlerex.csm.ui.ExportStringsDialog;
import com.renlerex.csm.ui.ImportStringsDialog;
import com.renlerex.csm.ui.RSMPerspectivePanel;
import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.GenericPluginTask;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.SearchInterface;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.SearchField;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.checkingplugin.rule.Rule;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ruleset Perspective.
 *
 */
@ExtensionInterface
public final class CSMPerspective extends Perspective
{
	/** Singleton instance. */
	private static CSMPerspective instance = null;

	/** Currently loaded model factory plugin. */
	private CSMModelFactoryPlugin modelFactoryPlugin = null;
	/** Currently loaded load constraint libraries plugin. */
	private LoadConstraintLibrariesPlugin loadLibrariesPlugin = null;
	/** Currently loaded CSET backend plugin. */
	private CSETHandlingPlugin csetHandlingPlugin = null;

	/** Action command used when the search is started from the search bar */
	private static final String SEARCH_RSM_COMMAND = "SearchRSMActionCommand";

	/**
	 * Flag whether the rule libraries have been started loading. This is set on the first call to
	 * {@link #loadLayouts()}.
	 */
	private boolean started;

	/** Flag to check for first visibility */
	private boolean firstVisibility = true;

	/** Panel of this perspective, created on first request */
	private RSMPerspectivePanel perspectivePanel = null;
	/**
	 * Shared search box. getToolBar copies its text into the search action on every edit, and
	 * pressing Enter in it runs that action.
	 */
	private final SearchField searchField;

	/** A help button which starts help view */
	private final ToolBarButton helpButton;

	/**
	 * Default constructor.
	 */
	private CSMPerspective()
	{
		// "RSM" is the id that getLayoutFileName builds the layout file name from.
		super("RSM", "Ruleset Manager", 1);

		// The constructor is private, so getInstance is the only caller in this class, and it
		// calls only while instance is null. A second construction fails here.
		if (instance != null) {
			throw new IllegalStateException("CSMPerspective is a singleton");
		}

		// Assigned before the rest of the setup, so a getInstance call made during the remaining
		// construction returns this object instead of failing the guard above.
		instance = this;
		helpAction = new OpenHelpAction();
		searchField = new SearchField();
		// Built after helpAction is assigned, because the button takes its action from
		// getHelpAction().
		helpButton = new ToolBarButton(getHelpAction(), true, false);
		setStatusVisible(false);

		// Add the views of this perspective, sorted by name.
		IView[] views = new IView[] {
			CSETSitesView.getInstance(),
			CSETEditingView.getInstance(),
			CSETInfoView.getInstance(),
			CSETParametersView.getInstance(),
			CSETLibraryView.getInstance(),
			CSETSearchView.getInstance(),
			AccountExtensionsView.getInstance(),
			ExtensionManagerView.getInstance()
		};
		// compare casts both arguments to IView and delegates to compareViews, which orders by
		// getName() with String.compareTo. That order is case-sensitive, so "Zeta" sorts before
		// "alpha" because uppercase letters have lower char values.
		Arrays.sort(views, new Comparator() {
			public int compareViews(IView view, IView other) {
				return view.getName().compareTo(other.getName());
			}

			@Override
			public int compare(Object o, Object o1)
			{
				return compareViews((IView)o, (IView)o1);
			}
		});

		// The sorted array fixes the order in which the views are handed to the perspective.
		setViews(views);
	}

	/**
	 * Creates the singleton on first use. The constructor stores itself in instance, so the result
	 * of the new expression is not kept.
	 */
	public static CSMPerspective getInstance()
	{
		if (instance == null)
		{
			new CSMPerspective();
		}
		return instance;
	}

	/**
	 * Opens the default layout bundled with this perspective.
	 */
	public void restoreDefaultLayouts()
	{
		// getResourceAsStream returns null when the resource is not on the classpath, and that
		// value is passed to openLayout unchanged.
		openLayout(CSMPerspective.class.getResourceAsStream("/com/renlerex/csm/res/defaultLayout.xml"));
	}

	//###################################################################################

	public PerspectivePanel getPerspectivePanel()
	{
		// Created on the first request and reused by every later call.
		if (perspectivePanel == null)
		{
			perspectivePanel = new RSMPerspectivePanel(this);
		}
		return perspectivePanel;
	}

	/**
	 * Returns whether the loading of the rule libraries has been started by {@link #loadLayouts()}.
	 *
	 * @return True iff {@link #loadLayouts()} has started loading the rule libraries.
	 */
	public boolean isStarted()
	{
		return started;
	}

	/**
	 * Loads the layouts. Overridden to load the rule libraries when it's the first time as side effect.
	 * @see Perspective#loadLayouts()
	 * @see #loadRuleLibraries()
	 */
	@Override
	public boolean loadLayouts()
	{
		// loadRuleLibraries sets started, so only the first call starts the library load. The
		// layouts are then loaded while the worker is still running.
		if(!started)
		{
			loadRuleLibraries();
		}
		return super.loadLayouts();
	}

	/**
	 * Returns the file name that will be used to store the views layout.
	 *
	 * @return The name of the layout file.
	 */
	protected String getLayoutFileName()
	{
		// With id "RSM" and a PREFERENCE_VERSION of v, the name is "RSM-v-Layout.xml", so a new
		// preference version reads and writes a different layout file.
		return getId() + "-" + Application.PREFERENCE_VERSION + "-Layout.xml";
	}

	/**
	 * Load rule libraries in a background thread. Called from {@link #loadLayouts()}.
	 */
	private void loadRuleLibraries()
	{
		// construct runs on the worker thread and returns null because no result is used.
		SwingWorker worker = new SwingWorker("Load rule libraries")
		{
			public Object construct()
			{
				// Gives the worker thread the application's class loader before the plugin is
				// initialised, rather than the loader the thread inherited.
				Thread.currentThread().setContextClassLoader(Application.getClassLoader());
				// init runs before the library tree refresh so the tree is filled from the
				// initialised plugin.
				getCsetHandlingPlugin().init();

				// Make sure the library tree is loaded
				CSETLibraryView.getInstance().getTree().updateTable();

				return null;
			}
		};

		// Set on the calling thread before the worker starts, so isStarted reports that loading
		// began, not that it finished.
		started = true;
		worker.start();
	}

	//###################################################################################

	/**
	 * Returns the backend plugin.
	 *
	 * @return CSET backend plugin.
	 */
	public CSETHandlingPlugin getCsetHandlingPlugin()
	{
		// The plugin is looked up once and cached. A null lookup result is not cached and is
		// looked up again on the next call. The two getters below follow the same rule.
		if (csetHandlingPlugin == null)
		{
			csetHandlingPlugin = (CSETHandlingPlugin)Application.getApplication().getPlugin(CSETHandlingPlugin.class);
		}
		return csetHandlingPlugin;
	}

	public LoadConstraintLibrariesPlugin getLoadLibrariesPlugin()
	{
		if (loadLibrariesPlugin == null)
		{
			loadLibrariesPlugin = (LoadConstraintLibrariesPlugin)Application.getApplication().getPlugin(LoadConstraintLibrariesPlugin.class);
		}
		return loadLibrariesPlugin;
	}

	public CSMModelFactoryPlugin getModelFactoryPlugin()
	{
		if (modelFactoryPlugin == null)
		{
			modelFactoryPlugin = (CSMModelFactoryPlugin)(Object)Application.getApplication().getPlugin(CSMModelFactoryPlugin.class);
		}
		return modelFactoryPlugin;
	}

	//###################################################################################

	@Override
	public void setVisible(boolean visible)
	{
		// Called for both showing and hiding. firstVisibility is cleared at the end of every call,
		// so the first call, whether true or false, only skips the modification check.
		super.setVisible(visible);

		// When becoming visible again, check the loaded rulesets for modifications.
		if(visible && !firstVisibility)
		{
			// The loop works on a copy, so it does not depend on whether checkModificationTime
			// changes the plugin's model list.
			CSETHandlingPlugin cpi = CSETHandlingPlugin.getInstance();
			// Iterate over a copy of the model list.
			for(ConstraintModel cm : new ArrayList<ConstraintModel>(cpi.getModels()))
			{
				cpi.checkModificationTime(cm);
			}
		}

		if (visible)
		{
			// A deleted current model is cleared before the refresh below, so the editing tree and
			// sites view are rebuilt without it.
			ConstraintModel currentModel = CSETHandlingPlugin.getInstance().getCurrentModel();
			// Clear the current model if it has been deleted
			if (currentModel != null && currentModel.isDeleted())
			{
				CSETHandlingPlugin.getInstance().setCurrentModel(null);
			}

			// Both views are refreshed on every showing, including the first.
			CSETEditingView.getInstance().getTree().updateTable();
			CSETSitesView.getInstance().update();

			// Set the factory for generic plugin task editor panels.
			GenericPluginTask.setPanelFactory(GenericTaskPanelFactory.INSTANCE);

		}

		// After the first visibility, transition back to normal operation.
		firstVisibility = false;
	}

	@Override
	public SearchInterface getSearchInterface()
	{
		// The framework search goes to the selection plugin's action, which is separate from the
		// SearchRSMAction used by the search field.
		return SelectionPlugin.getInstance().getSearchToSelectionAction();
	}

	public DefaultViewToolBar getToolBar()
	{
		// A new toolbar is built on every call, but searchField and helpButton are the same
		// objects each time, so each call registers another action listener and document listener
		// on the field and another mouse listener on the button.
		DefaultViewToolBar toolBar = new DefaultViewToolBar("Searchbar");
		SearchRSMAction searchRSMAction = CSETHandlingPlugin.getInstance().getSearchRSMAction();
		SearchFieldAction searchFieldAction = new SearchFieldAction();

		toolBar.setOpaque(false);
		toolBar.setThemeSupport(true);

		toolBar.setBorder(BorderFactory.createEmptyBorder(
			Theme.getViewPadding(),
			Theme.getViewPadding(),
			Theme.getViewPadding(),
			Theme.getViewPadding()));

		searchField.setPaintBorder(false);
		// The placeholder text is the search action's name from the CSET handling resource bundle.
		ResourceBundle res = ResourceBundle.getBundle("com.renlerex.csm.plugins.csethandlingplugin.res.CSETHandling");
		String emptyText = res.getString("SearchRSMAction.NAME");

		searchField.setPlaceholder(emptyText);
		FontMetrics fontMetrics = searchField.getFontMetrics(searchField.getFont());
		int stringWidth = SwingUtilities.computeStringWidth(fontMetrics, emptyText);
		Dimension preferredSize = searchField.getPreferredSize();
		// Width is the placeholder's pixel width plus 50, and the height is kept. For example, a
		// 120-pixel placeholder gives a preferred width of 170.
		searchField.setPreferredSize(new Dimension(stringWidth+50, preferredSize.height));

		// Enter in the field runs SearchFieldAction. The button beside it runs the same
		// SearchRSMAction directly.
		searchField.addActionListener(searchFieldAction);
		// Configure the button that starts the search.
		searchField.setButtonAction(searchRSMAction);
		// All three callbacks copy the whole current text, so the action's search text matches the
		// field after insertions, removals and attribute changes alike.
		searchField.addDocumentListener(new DocumentListener(){
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				searchRSMAction.setSearchText(searchField.getText());
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				searchRSMAction.setSearchText(searchField.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				searchRSMAction.setSearchText(searchField.getText());
			}
		});

		toolBar.add(searchField);
		toolBar.add((Component) getAddViewButton());

		// The localization actions appear only when the system property "localize" is exactly
		// "true". An absent property defaults to "false".
		if ("true".equals(System.getProperty("localize", "false")))
		{
			addToolBarAction(new ImportPropertiesStringAction(), toolBar);
			addToolBarAction(new ExportRuleSetStringAction(), toolBar);
		}

		// The help button is added last, after the optional localization buttons.
		toolBar.add(configureHelpButton());

		return toolBar;
	}

	private static void addToolBarAction(AbstractAction action, DefaultViewToolBar toolBar) {
		toolBar.add(toolBar.add(action));
	}

	private ToolBarButton configureHelpButton()
	{
		// Flat button: no fill, focus ring or opacity. Only its text colour changes on hover.
		helpButton.setOpaque(false);
		helpButton.setFocusable(false);
		helpButton.setFocusPainted(false);
		helpButton.setContentAreaFilled(false);
		// Label text comes from the help action's NAME resource, upper-cased.
		helpButton.setText(CSM.getResources().getString("CSMPerspective.OpenHelpAction.NAME").toUpperCase());
		helpButton.setFont(Theme.VIEW_FONT);
		helpButton.setForeground(Theme.UNSELECTED_LAYOUT_COLOR);

		helpButton.addMouseListener(new HelpButtonHoverListener());

		return helpButton;
	}

	private static final class SearchFieldAction extends AbstractAction implements ActionListener {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The search action is fetched from the plugin at each press and receives an event
			// with this action as source, id 0 and SEARCH_RSM_COMMAND as command.
			CSETHandlingPlugin.getInstance()
			.getSearchRSMAction().actionPerformed(new ActionEvent(this, 0, CSMPerspective.SEARCH_RSM_COMMAND));
		}

	}

	//###################################################################################

	/**
	 * A help button which highlights when cursor is right above it
	 */
	private final class HelpButtonHoverListener extends MouseAdapter {
		@Override
		public void mouseEntered(MouseEvent e)
		{
			// brighter() gives the hover colour, and mouseExited restores the base colour. repaint
			// makes each change show at once.
			helpButton.setForeground(Theme.UNSELECTED_LAYOUT_COLOR.brighter());
			helpButton.repaint();
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			helpButton.setForeground(Theme.UNSELECTED_LAYOUT_COLOR);
			helpButton.repaint();
		}
	}

	//###################################################################################

	/**
	 * Factory for generic plugin task editor panels.
	 */
	private static class GenericTaskPanelFactory implements GenericPluginTask.GenericPluginTaskPanelFactory
	{
		/** Shared factory instance */
		public static final GenericTaskPanelFactory INSTANCE = new GenericTaskPanelFactory();

		public CommitablePanel createPanel(GenericPluginTask task)
		{
			// GenericTaskEditorPanel is an inner class and needs an enclosing CSMPerspective, so
			// this uses the singleton field. setVisible installs this factory on that instance, so
			// the field is set by then.
			return instance.new GenericTaskEditorPanel(task);
		}
	}

	/**
	 * Editor panel for the name, description and associated rule of a generic plugin task.
	 */
	private class GenericTaskEditorPanel extends CommitablePanel
	{
		private static final long serialVersionUID = 1L;

		private GenericPluginTask task = null;

		/** Panel for editing the task description */
		private final HtmlEditorPanel descriptionPanel = new HtmlEditorPanel(HtmlEditorPanel.EditorType.Editor, true);

		/** Field for editing the task name */
		private final JTextField nameField = new JTextField(50);

		/**
		 * Creates the panel for the given task.
		 *
		 * @param task task to edit
		 */
		public GenericTaskEditorPanel(GenericPluginTask task)
		{
			// Kept for commit and for the association button.
			this.task = task;

			setLayout(new GridBagLayout());
			// Layout: row 0 has the name label and the name field, and the field takes the spare
			// width. Row 1 has the description label, row 2 the description editor, and row 3 the
			// associate button. All cells start with 5-pixel insets.
			GridBagConstraints cons = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);

			String taskNameText = Application.getResources().getString("PluginTaskEditorPanel.TaskName");
			String taskDescriptionText = Application.getResources().getString("PluginTaskEditorPanel.TaskDesc");

			add(new JLabel(taskNameText), cons);
			++cons.gridx;
			// cons is reused for every row, so changed values carry forward. The right inset stays
			// 0 from here on, and the top inset stays 10 from the description label on.
			cons.insets.right = 0;
			cons.weightx = 1.0;
			add(nameField, cons);

			cons.gridx = 0;
			cons.gridwidth = 2;
			cons.weightx = 0;
			++cons.gridy;
			cons.insets.top = 10;
			add(new JLabel(taskDescriptionText), cons);

			++cons.gridy;
			// weighty is not reset afterwards, so the button row below also has weight 1.0 and
			// shares spare height with the editor.
			cons.weighty = 1.0;
			cons.fill = GridBagConstraints.BOTH;
			add(descriptionPanel, cons);

			++cons.gridy;
			cons.fill = GridBagConstraints.NONE;
			cons.gridwidth = 2;
			// The button's action sets the associated rule on the task as soon as its dialog
			// returns OK, independently of commit.
			JButton assosiateRuleButton = new JButton(new AssociateRuleAction(this.task));
			add(assosiateRuleButton, cons);

			// Set current name and description in fields
			descriptionPanel.setText(this.task.getDescription());
			// Fields start from the task's current values. commit writes them back.
			nameField.setText(this.task.getName());
		}

		/* (non-Javadoc)
		 * @see com.renlerex.sae.ui.CommitablePanel#commit()
		 */
		@Override
		public boolean commit()
		{
			// Copies both fields into the task without checks, so an empty name is stored as is.
			// It returns true, so the commit is reported as successful. cancel does nothing
			// because the task is only written here.
			task.setName(nameField.getText());
			task.setDescription(descriptionPanel.getText());
			return true;
		}

		/* (non-Javadoc)
		 * @see com.renlerex.sae.ui.CommitablePanel#cancel()
		 */
		public void cancel()
		{
		}
	}

	//###################################################################################

	private final class AssociateRuleAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;
		private GenericPluginTask curTask;

		protected AssociateRuleAction(GenericPluginTask curTask)
		{
			// Name and other action properties come from the application resources under the
			// "AssociateRuleAction" prefix.
			super("AssociateRuleAction", Application.getResources(), 0);
			setEnabled(true);
			this.curTask = curTask;
		}

		public void performAction(ActionEvent e)
		{
			AssosiateRuleDialog dialog = new AssosiateRuleDialog(Application.getResources().getString("AssociateRuleAction.NAME"), curTask);

			// User selects rule to associate via dialog and presses OK:
			Ui.centerInContainer(dialog, (Container)e.getSource());
			dialog.setVisible(true);
			// The result is read right after setVisible returns. Any button other than OK leaves
			// the task unchanged.
			if (dialog.getButton() == OkCancelDialog.OK)
			{
				// Only the first selected Rule in iteration order is used. An empty selection
				// leaves the existing association in place.
				Collection rules = dialog.getRuleTree().getSelectedUserObjects(false, Rule.class, false);
				if (!rules.isEmpty())
				{
					curTask.setAssociatedRule((Rule)rules.iterator().next());
				}
			}
		}
	}

	private class AssosiateRuleDialog extends OkCancelDialog implements HierarchyListener
	{
		private static final long serialVersionUID = 1L;
		private CSETHandlingTree tree;
		private GenericPluginTask curTask;


		public AssosiateRuleDialog(String title, GenericPluginTask task)
		{
			super(title);
			this.curTask = task;
			// The custom component may leave tree null (see getCustomComponent), which is why
			// hierarchyChanged checks it.
			initialize();

			// We need to update tree and OK button when visible, so add HierarchyListener.
			addHierarchyListener(this);
		}

		public CSETHandlingTree getRuleTree() {
			return tree;
		}

		protected JComponent getCustomComponent()
		{
			JPanel panel = new JPanel(new GridBagLayout());
			// The content area has a fixed preferred size of 520 by 300 pixels.
			panel.setPreferredSize(new java.awt.Dimension(520, 300));

			// The rule tree is built only while the application's current perspective is a
			// CSMPerspective. Otherwise the panel stays empty and getRuleTree returns null.
			Perspective perspective = Application.getApplication().getPerspective();

			if (perspective instanceof CSMPerspective)
			{
				CSMPerspective csmPerspective = (CSMPerspective) perspective;

				CSETHandlingPlugin plugin = csmPerspective.getCsetHandlingPlugin();

				tree = new CSETHandlingTree(plugin, 3);
				tree.setVisibleRowCount(10);

				GridBagConstraints gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.fill = GridBagConstraints.BOTH;
				gridBagConstraints.weightx = 1.0;
				gridBagConstraints.weighty = 1.0;

				panel.add(Ui.createScrollPane(tree), gridBagConstraints);

				// When user selects a rule, update the OK button state.
				tree.addTreeSelectionListener(new TreeSelectionListener()
				{
					@Override
					public void valueChanged(TreeSelectionEvent e)
					{
						// Every selection change re-evaluates the OK button.
						updateOkButtonState();
					}
				});
			}
			return panel;
		}

		@Override
		public void setVisible(boolean show)
		{
			// Delegates unchanged. Showing the dialog triggers hierarchyChanged, which does the
			// selection work.
			super.setVisible(show);
		}

		/** Update Ok Button state to be enabled/disabled depending on tree selection state. */
		private void updateOkButtonState()
		{
			// OK is enabled only when the selection contains at least one Rule. The query uses the
			// same arguments as AssociateRuleAction, so an enabled OK means that action finds a
			// rule.
			Collection userObjects = tree.getSelectedUserObjects(false, Rule.class, false);
			getOkButton().setEnabled(!userObjects.isEmpty());
		}


		@Override
		public void hierarchyChanged(HierarchyEvent e)
		{
			// The bit test reacts only to showing changes and ignores other hierarchy events. Work
			// is done only on becoming visible.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
			{
				if (isShowing() && tree != null)
				{
					// Each time the dialog appears, the task's current rule is selected and
					// scrolled into view, and then the OK state is set from that selection.
					tree.selectAndScrollToUserObject(curTask.getAssociatedRule());

					updateOkButtonState();
				}
			}
		}

	}

	//###################################################################################

	private class ImportPropertiesStringAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;
		private final Logger log = LoggerFactory.getLogger(ImportPropertiesStringAction.class);

		protected ImportPropertiesStringAction()
		{
			// Properties are read from the CSM resources under this prefix. The action's name,
			// tooltip and icon are then set explicitly below.
			super("CSMPerspective.ImportRuleSetStringAction", CSM.getResources(),
				1);
			setEnabled(true);

			ResourceBundle resources = CSM.getResources();

			putValue(Action.NAME, CSM.getResources().getString("CSMPerspective.ImportRuleSetStringAction.NAME"));
			ImageIcon icon = Icons.getIcon(
				resources.getString("CSMPerspective.ImportRuleSetStringAction.ICON"));
			putValue(Action.SHORT_DESCRIPTION, resources.getString(
				"CSMPerspective.ImportRuleSetStringAction.SHORT_DESCRIPTION"));
			// The icon is set only when Icons finds one for the resource's value.
			if(icon != null)
			{
				putValue(Action.SMALL_ICON, icon);
			}

		}

		public void performAction(ActionEvent e)
		{
			ImportStringsDialog dialog = new ImportStringsDialog();

			Ui.centerInContainer(dialog, Application.getApplication().getFrame());
			dialog.setVisible(true);

			// On OK, each chosen language is imported in turn. The loop is inside the try, so a
			// checked exception prints its trace and stops the remaining languages.
			if(dialog.getButton() == OkCancelDialog.OK)
			{
				try
				{
					File targetFolder = dialog.getTargetFolder();
					for (String lang : dialog.getLanguages())
					{
						// "en" maps to a folder named "default" under the target folder. Other
						// languages use their own code as the folder name.
						File langFolder = createLanguageFolder(targetFolder, lang);
						importRuleSetFolder(lang, dialog.getRulesetFolder(), dialog.getPropertiesFolder(), targetFolder, langFolder);
					}
				}
				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				catch (ClassNotFoundException e1)
				{
					e1.printStackTrace();
				}
			}
		}

		/**
		 * Imports the strings of the rulesets in a folder and its subfolders and saves the rulesets into the target folder.
		 */
		private void importRuleSetFolder(String lang, File rsFolder, File propFolder, File targetRoot, File targetFolder)
			throws IOException, ClassNotFoundException
		{
			// listFiles returns null when rsFolder is not a readable directory, and the check
			// below then skips all children.
			File[] files = rsFolder.listFiles();
			File newFolder = null;
			// The suffix matches the export: "en" gives "", so "Folder.properties" is read, and
			// "de" gives "_de", so "Folder_de.properties" is read.
			String suffix = "en".equals(lang)?"":("_"+lang);

			File folderProperties = new File(propFolder, "Folder"+suffix+".properties");
			if(folderProperties.exists())
			{
				PropertyResourceBundle rsFolderProps;
				try (FileInputStream folderIn = new FileInputStream(folderProperties))
				{
					rsFolderProps = new PropertyResourceBundle(folderIn);
				}
				// getString throws MissingResourceException when the file has no folderName key.
				String path = rsFolderProps.getString("folderName");
				newFolder = new File(targetFolder, path);
				// The result of mkdir is ignored, so an already existing folder is reused.
				newFolder.mkdir();
				log.info("Created : {}", newFolder);
			}
			else
			{
				log.warn("File {} not found. Skipping...", folderProperties);
			}

			if(files != null && files.length > 0)
			{
				for(int i=0; i<files.length; i++)
				{
					File child = files[i];
					if(child != null)
					{
						String name = child.getName();
						// propChild mirrors the child's path inside the properties tree. This
						// matches the export, which writes each subfolder's files into a folder
						// named after that subfolder.
						File propChild = new File(propFolder, name);

						if(child.isDirectory())
						{
							// Subfolders are written inside the translated folder created above.
							importRuleSetFolder(lang, child, propChild, targetRoot, newFolder);
						}
						else if(CSETSitesView.CSET_FILTER.accept(rsFolder, name))
						{
							// The properties file is located by the model's name plus the suffix.
							// A missing file throws FileNotFoundException, which ends the import
							// in performAction.
							ConstraintModel cm = (ConstraintModel)Model.openModel(child, false);
							PropertyResourceBundle rsBundle;
							try (FileInputStream rsIn = new FileInputStream(new File(propFolder, cm.getName() + suffix + ".properties")))
							{
								rsBundle = new PropertyResourceBundle(rsIn);
							}
							// The namespace is the file's position in the listing, for example "2"
							// for the third entry, which gives keys like "2.name". The export uses
							// the same index, so keys match only if listFiles returns the entries
							// in the same order both times. Java does not guarantee that order.
							importModelStrings(cm, lang, rsBundle, Integer.toString(i));

							File targetFile = new File(newFolder, name);

							try
							{
								// The saved file is named after the descriptive name in the
								// imported language, sanitised and ending in ".cset", and placed
								// in the parent of targetFile. The original file name is not kept.
								// A save failure is logged and the loop continues.
								Model.saveModel(cm, new File(targetFile.getParent(), sanitizeFileName(cm.getLocalizedDescriptiveName().getValue(lang)) + ".cset"));
							}
							catch (Exception e1)
							{
								log.error("Cannot save ruleset with imported strings to {}", targetFile);
							}

							cm.close();

						}
					}
				}
			}

		}

		private String sanitizeFileName(String filename)
		{
			// The incoming name is echoed to standard output.
			System.out.println(filename);
			// Each of : \ / * ? | < > becomes an underscore. For example, "A/B: C?" becomes "A_B_
			// C_".
			Pattern p = Pattern.compile("[:\\\\/*?|<>]");
			Matcher matcher = p.matcher(filename);
			return matcher.replaceAll("_");
		}

		private File createLanguageFolder(File targetFolder,
			String language)
		{
			// mkdir returns false when the folder already exists, so an existing folder is
			// accepted as well.
			File targetFile = new File(targetFolder, "en".equals(language)?"default":language);
			// mkdir fails for an existing folder, so isDirectory also accepts that case. A path
			// that cannot be created and is not a folder returns null.
			if(targetFile.mkdir() || targetFile.isDirectory())
			{
				System.out.println("Creating folder " + targetFile.toString());
				return targetFile;
			}
			else
			{
				System.out.println("Cannot create folder " + targetFile.toString());
				return null;
			}
		}

		private void importModelStrings(ConstraintModel cm, String lang, PropertyResourceBundle resourceBundle, String namespace)
		{
			// Key layout: the model's strings sit at namespace.name and namespace.description.
			// Nested models append ".id", and constraints append ".id.uid" before .name or
			// .explanation. For example, index 0, sub-model 5 and constraint 7 with uid u give
			// "0.5.7.u.name".
			importModelString(cm, lang, resourceBundle, namespace, "name");
			importModelString(cm, lang, resourceBundle, namespace, "description");

			Enumeration children = cm.getEntities(Entity.class,
				null, false);
			// Only nested ConstraintModels, which are handled recursively, and Constraints are
			// handled. Other entity types are skipped.
			while (children.hasMoreElements())
			{
				Entity child = (Entity) children.nextElement();
				if (child instanceof ConstraintModel)
				{
					importModelStrings((ConstraintModel) child, lang, resourceBundle, namespace.concat("."+((ConstraintModel)child).getId()));
				}
				else if (child instanceof Constraint)
				{
					importConstraintString((Constraint) child, lang, resourceBundle, namespace.concat("."+((Constraint)child).getId()+"."+((Constraint)child).getConstraintUID()), "name");
					importConstraintString((Constraint) child, lang, resourceBundle, namespace.concat("."+((Constraint)child).getId()+"."+((Constraint)child).getConstraintUID()), "explanation");
				}
			}
		}

		private void importModelString(ConstraintModel cm, String lang, PropertyResourceBundle resourceBundle,
			String namespace, String keyBit)
		{
			String key = namespace.concat(".").concat(keyBit);
			// A null bundle or a keyBit other than "name" or "description" changes nothing.
			if (resourceBundle != null)
			{
				if ("name".equals(keyBit))
				{
					LocalizedString localizedName = cm.getLocalizedDescriptiveName();
					// addValue stores the value under lang, which sets that language's text on the
					// model's name.
					if(localizedName != null && resourceBundle.containsKey(key))
					{
						// getString throws MissingResourceException for an absent key. The export
						// writes no line for a missing value, so such a key is skipped.
						localizedName.addValue(lang, resourceBundle.getString(key));
					}
				}
				else if("description".equals(keyBit))
				{
					LocalizedString localizedDescription = cm.getLocalizedDescription();
					if(localizedDescription != null && resourceBundle.containsKey(key))
					{
						localizedDescription.addValue(lang, resourceBundle.getString(key));
					}
				}
			}
		}

		private void importConstraintString(Constraint constraint, String lang, PropertyResourceBundle resourceBundle,
			String namespace, String keyBit)
		{
			String key = namespace.concat(".").concat(keyBit);
			if (resourceBundle != null)
			{
				if ("name".equals(keyBit))
				{
					// Same rules as importModelString, applied to a constraint's name and
					// explanation.
					LocalizedString localizedName = constraint.getLocalizedName();
					if(localizedName != null && resourceBundle.containsKey(key))
					{
						localizedName.addValue(lang, resourceBundle.getString(key));
					}
				}
				else if ("explanation".equals(keyBit))
				{
					LocalizedString localizedExplanation = constraint.getLocalizedExplanation();
					if(localizedExplanation != null && resourceBundle.containsKey(key))
					{
						localizedExplanation.addValue(lang, resourceBundle.getString(key));
					}
				}
			}


		}
	}

	private class ExportRuleSetStringAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;

		protected ExportRuleSetStringAction()
		{
			// Set up the same way as the import action, under the export prefix.
			super("CSMPerspective.ExportRuleSetStringAction", CSM.getResources(),
				1);
			setEnabled(true);

			ResourceBundle resources = CSM.getResources();

			putValue(Action.NAME, CSM.getResources().getString("CSMPerspective.ExportRuleSetStringAction.NAME"));
			ImageIcon icon = Icons.getIcon(resources.getString("CSMPerspective.ExportRuleSetStringAction.ICON"));
			putValue(Action.SHORT_DESCRIPTION, resources.getString(
				"CSMPerspective.ExportRuleSetStringAction.SHORT_DESCRIPTION"));
			if(icon != null)
			{
				putValue(Action.SMALL_ICON, icon);
			}
		}

		public void performAction(ActionEvent e)
		{
			ExportStringsDialog dialog = new ExportStringsDialog();

			Ui.centerInContainer(dialog, Application.getApplication().getFrame());
			dialog.setVisible(true);

			if(dialog.getButton() == OkCancelDialog.OK)
			{
				try
				{
					for (String lang : dialog.getLanguages())
					{
						// Starts each language at the ruleset root with a null folderName, so the
						// root's files go directly into the chosen target folder.
						exportRuleSetFolder(lang, dialog.getRulesetFolder(), dialog.getTargetFolder(), null);
					}
				}
				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				catch (ClassNotFoundException e1)
				{
					e1.printStackTrace();
				}
			}
		}

		/**
		 * Exports the strings of the rulesets in a folder and its subfolders into properties files.
		 */
		@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification="Keep default system encoding")
		private void exportRuleSetFolder(String lang, File rsFolder, File targetFolder, String folderName)
			throws IOException, ClassNotFoundException
		{
			File[] files = rsFolder.listFiles();

			if(folderName != null)
			{
				// A subfolder's files go into a folder of the same name under the parent target.
				// The result of mkdir is ignored, so existing folders are reused.
				targetFolder = new File(targetFolder, folderName);
				targetFolder.mkdir();
			}
			String suffix = "en".equals(lang)?"":("_"+lang);
			// Every folder gets a Folder properties file whose folderName is the folder's current
			// name. Translators change this value, and the import uses it to name the translated
			// folder.
			PrintStream ps = new PrintStream(new File(targetFolder, "Folder"+suffix+".properties"));
			ps.println("folderName = " + targetFolder.getName());
			ps.close();

			if(files != null && files.length > 0)
			{
				for(int i=0; i<files.length; i++)
				{
					File child = files[i];
					if(child != null)
					{
						String name = child.getName();
						if(child.isDirectory())
						{
							exportRuleSetFolder(lang, child, targetFolder, name);
						}
						else if(CSETSitesView.CSET_FILTER.accept(rsFolder, name))
						{
							// try-with-resources closes the stream before the finally block runs,
							// so the model is closed after the file is complete, even when writing
							// fails.
							ConstraintModel cm = (ConstraintModel)Model.openModel(child, false);
							// Write the strings of the ruleset into its own properties file
							try (PrintStream rulesetStream = new PrintStream(new File(targetFolder, cm.getName() + suffix + ".properties")))
							{
								// The file's index in the listing is the namespace, the same
								// derivation the import uses.
								exportModelStrings(cm, lang, rulesetStream, Integer.toString(i));
							}
							finally
							{
								cm.close();
							}

						}
					}
				}
			}
		}

		private void exportModelStrings(ConstraintModel cm, String lang, PrintStream ps, String namespace)
		{
			// The model's descriptive name and description are written first, then its children,
			// in the key layout the import reads.
			LocalizedString localizedName = cm.getLocalizedDescriptiveName();
			LocalizedString localizedDescription = cm.getLocalizedDescription();
			exportLocalizedString(localizedName, lang, ps, namespace, "name");
			exportLocalizedString(localizedDescription, lang, ps, namespace, "description");

			Enumeration children = cm.getEntities(Entity.class,
				null, false);
			while (children.hasMoreElements())
			{
				Entity child = (Entity) children.nextElement();
				if (child instanceof ConstraintModel)
				{
					exportModelStrings((ConstraintModel) child, lang, ps, namespace.concat("."+((ConstraintModel)child).getId()));
				}
				else if (child instanceof Constraint)
				{
					LocalizedString localizedConstraintName = ((Constraint) child).getLocalizedName();
					LocalizedString localizedExplanation = ((Constraint) child).getLocalizedExplanation();

					exportLocalizedString(
						localizedConstraintName,
						lang,
						ps,
						namespace.concat("."+((Constraint)child).getId()+"."+((Constraint)child).getConstraintUID()), "name");

					exportLocalizedString(
						localizedExplanation,
						lang,
						ps,
						namespace.concat("."+((Constraint)child).getId()+"."+((Constraint)child).getConstraintUID()), "explanation");
				}
			}
		}

		/**
		 * Writes the value of the given language as a property line, escaping newlines.
		 */
		private void exportLocalizedString(LocalizedString localizedString, String lang,
			PrintStream ps, String namespace, String keyBit)
		{
			// A null LocalizedString or a missing value for lang writes no line. The import's
			// containsKey check skips such keys.
			if(localizedString == null)
			{
				return;
			}

			String value = localizedString.get(lang);
			if (value != null)
			{
				// Key is namespace + "." + keyBit. For example, namespace "0" with "name" and the
				// value "Foo" writes "0.name = Foo".
				String key = namespace.concat(".".concat(keyBit));
				ps.print(key + " = ");
				// Only newline characters are rewritten. Every other character is written as it
				// is.
				for (int i = 0; i < value.length(); i++)
				{
					char c = value.charAt(i);
					switch (c)
					{
						case '\n':
							// A newline is written as a backslash followed by "n", so the value
							// stays on one line and the properties format reads it back as a
							// newline.
							ps.append('\\');
							// The newline is replaced by 'n', which the append after the switch
							// writes after the backslash. For example, "a" newline "b" is written
							// as a, backslash, n, b.
							c = 'n';
							break;
						default:
							break;
					}
					ps.append(c);
				}
				ps.println();
			}
		}
	}

	private static final class OpenHelpAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private OpenHelpAction()
		{
			// Name and other action properties come from the CSM resources under
			// "CSMPerspective.OpenHelpAction".
			super("CSMPerspective.OpenHelpAction", CSM.getResources(), 1);
			// No icon is set, so the help button shows only the upper-cased text from
			// configureHelpButton.
			putValue(Action.SMALL_ICON, null);
			setEnabled(true);
		}

		public void performAction(final ActionEvent actionevent)
		{
			String helpUrl = resolveHelpUrl();
			// Nothing happens when neither a local file nor the online address yields a URL.
			if (helpUrl != null)
			{
				try
				{
					BrowserLauncher.openURL(helpUrl);
				}
				catch (IOException | UnsupportedOperationException ex)
				{
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, ex.toString(), (String) getValue(Action.NAME),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		/**
		 * Resolves the URL of the help page.
		 */
		private String resolveHelpUrl()
		{
			String helpUrl = null;

			try
			{
				// On Windows the local help is a .chm file, and the URL points to a page inside it
				// using the "::/" path form. On Mac it is a plain HTML page. Other systems skip
				// the local lookup. Any exception is printed and the online fallback follows.
				if (Utils.isWindows)
				{
					if (new File(Application.getInstallationFolder(), "Help/SMC_Help.chm").exists())
					{
						helpUrl = BrowserLauncher.converToURL(
							new File(Application.getInstallationFolder(), "Help/SMC_Help.chm::/html_about_ruleset_manager.htm")).toExternalForm();
					}
				}
				else if (Utils.isMac)
				{
					File helpFile = new File(Application.getInstallationFolder(), "Help/html_about_ruleset_manager.htm");
					if (helpFile.exists())
					{
						helpUrl = BrowserLauncher.converToURL(helpFile).toExternalForm();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// Last resort, get online address
			if (helpUrl == null)
			{
				// Used when no local help file exists or its URL could not be built.
				helpUrl = Application.getApplication().getHelpUrl("html_about_ruleset_manager.htm");
			}
			return helpUrl;
		}

	}
}
