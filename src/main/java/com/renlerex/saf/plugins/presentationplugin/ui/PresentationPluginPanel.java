/*
 * Shows the open presentations in a sorted table and drives the slides of the selected ones
 * through actions for navigating, editing, marking, copying and pasting, and importing or
 * exporting BCF. Selecting presentation rows fills PresentationListModel through updateSlideList.
 * The slide table itself is borrowed from the issue list view. slideSelectionHasChanged is the hub
 * that every slide change passes through: it shows the viewpoint, updates the component viewer,
 * enables or disables the actions and refreshes the status bar. The panel switches between an
 * empty card and a normal card by presentation count, so modelOpened and modelClosed must run when
 * models open and close to fill and clear the tables. BCF versions 1.0, 2.0 and 2.1 are routed
 * either to BCFAgent or to the older reporter and importer classes, depending on the version and
 * the -use-bcf-Interface command line argument.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.bcf.BCFAgent;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.IBCFXMLReportable;
import com.renlerex.bcf.interfaces.IProjectExtension;
import com.renlerex.bcf.interfaces.UnsupportedVersionException;
import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ComponentProblemState;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.DummyViewpoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.PresentedIn;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.ui.ItemTableCellRenderer;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.ActionLabel;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.core.util.reporting.AbstractReport;
import com.renlerex.saf.plugins.checkingplugin.BCFReporter;
import com.renlerex.saf.plugins.checkingplugin.BCFv2Reporter;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.checkingplugin.actions.ConvertToPresentationAction;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingPluginUI;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.actions.RunDataSourceWizardAction;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.AbstractHyperlinkMenu;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.BCFAccessor;
import com.renlerex.saf.plugins.presentationplugin.BCFProject;
import com.renlerex.saf.plugins.presentationplugin.BCFv2Importer;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.saf.plugins.presentationplugin.IssueDetailsView;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationImportUtils;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationPluginStateChangedEvent;
import com.renlerex.saf.plugins.presentationplugin.PresentationPluginStateEventTypes;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.presentationplugin.wrappers.BCFObjectFactory;
import com.renlerex.saf.plugins.presentationplugin.wrappers.WProject;
import com.renlerex.saf.plugins.presentationplugin.wrappers.WProjectExtension;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presentation view panel. It listens to its own component hierarchy so that the toolbar text and
 * the status bar indicators are refreshed whenever it is added, removed, shown or hidden.
 */
@ExtensionInterface
public class PresentationPluginPanel extends ViewPanel implements HierarchyListener
{
	private static final Logger LOG = LoggerFactory.getLogger(PresentationPluginPanel.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Background colour for selected presentation rows in PresentationTableCellRenderer. The field
	 * is static and package-visible, so changing it affects every panel instance.
	 */
	static Color highlightColor = new Color(165, 210, 255);

	/**
	 * Each action is created once per panel and shared by the popup menus, the toolbars and the
	 * key bindings, so calling setEnabled on one field updates every Swing component bound to it.
	 */
	private final FirstSlideAction firstSlideAction = new FirstSlideAction();
	private final PreviousSlideAction previousSlideAction = new PreviousSlideAction();
	private final NextSlideAction nextSlideAction = new NextSlideAction();
	private final PreviousViewPointAction previousViewPointAction = new PreviousViewPointAction();
	private final NextViewpointAction nextViewPointAction = new NextViewpointAction();
	private final LastSlideAction lastSlideAction = new LastSlideAction();
	/**
	 * One class serves both directions: the flag picks the resource key and the Boolean written to
	 * column 0 of the slide model.
	 */
	private final MarkSlidesAction markSlidesAction = new MarkSlidesAction(true);
	private final MarkSlidesAction unmarkSlidesAction = new MarkSlidesAction(false);
	private final AddSlideAction addSlideAction = new AddSlideAction();
	private final RemoveSlideAction removeSlideAction = new RemoveSlideAction();
	/**
	 * addViewpointAction and editSlideAction share EditSlideAction. Only the true flag makes
	 * performAction add a new viewpoint to the source problem.
	 */
	private final EditSlideAction addViewpointAction = new EditSlideAction(true);
	private final EditSlideAction editSlideAction = new EditSlideAction(false);
	/**
	 * Copy and cut share one class. The cut flag travels into SlideTransferable, where
	 * PasteSlideAction reads it to decide between moving and duplicating.
	 */
	private final CopyOrCutSlideAction copySlideAction = new CopyOrCutSlideAction(false);
	private final CopyOrCutSlideAction cutSlideAction = new CopyOrCutSlideAction(true);
	private final PasteSlideAction pasteSlideAction = new PasteSlideAction();

	private final UpdatePresentationFromBCFAction updatePresentationFromBCFAction =
		new UpdatePresentationFromBCFAction();
	private final UpdatePresentationFromResultsAction updatePresentationFromResultsAction =
		new UpdatePresentationFromResultsAction();
	private final SearchPresentationAction searchPresentationAction = new SearchPresentationAction();
	private final ShowInResultsAction showInResultsAction = new ShowInResultsAction();
	private final ImportBCFAction importBCFAction = new ImportBCFAction();
	/**
	 * Typed as the base wizard action. ImportExcelAction overrides performAction to seed the
	 * requirement map and convert the chosen table afterwards.
	 */
	private final RunDataSourceWizardAction importExcelAction = new ImportExcelAction();
	private final RenamePresentationAction renamePresentationAction = new RenamePresentationAction();
	private final ChangePrefixAction changePrefixAction = new ChangePrefixAction();

	private final UpdateSlideAction updateSlideAction = new UpdateSlideAction();

	private final SlideHyperlinkMenu hyperlinkMenu = new SlideHyperlinkMenu();

	/**
	 * The slides of the last copy or cut. It stays null until the first copy or cut, and
	 * updateActionStates keeps paste disabled while it is null or holds no live slides.
	 */
	private SlideTransferable slideTransferable = null;

	/**
	 * The three selection actions take their increment from collectVisibleComponents, so they act
	 * on the components visible in the viewpoints of the selected slides, not on the slides
	 * themselves.
	 */
	private final SetToSelectionAction setToSelectionAction = new SetToSelectionAction(1)
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Collection getIncrement()
		{
			return PresentationPluginPanel.this.collectVisibleComponents();
		}
	};
	private final AddToSelectionAction addToSelectionAction = new AddToSelectionAction(1)
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Collection getIncrement()
		{
			return PresentationPluginPanel.this.collectVisibleComponents();
		}
	};
	private final RemoveFromSelectionAction removeFromSelectionAction =
		new RemoveFromSelectionAction(1)
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Collection getIncrement()
		{
			return PresentationPluginPanel.this.collectVisibleComponents();
		}
	};

	/**
	 * Created lazily by getSlideShowControls. updateStatusBarIndicators treats null as a toolbar
	 * that is not showing.
	 */
	private PresentationControlToolBar controlToolBar = null;

	/**
	 * Built lazily by getPresentationList, which also installs the selection listener that keeps
	 * the slide list in step.
	 */
	private SafTable presentationList = null;

	/**
	 * Holds the slides of every selected presentation. Its row indices are the model indices that
	 * the slide table converts to and from view indices.
	 */
	private PresentationListModel listModel = null;
	private PresentationTableModel presentationTableModel = null;

	/**
	 * Not created here: getSlideList fetches the table owned by the issue list view panel and
	 * caches it.
	 */
	private IssueListTable slideList = null;

	private SafPopupMenu slideListPopup = null;
	private SafPopupMenu presentationPopup = null;

	private JPanel presentationPanel = null;

	/**
	 * Shown in column 0 beside every presentation name.
	 */
	private final Icon presentationIcon =
		Icons.getIcon("/icons/presentation/presentation_item_16x16.png");

	private JPanel normalPanel = null;

	/**
	 * Preferences for persisting last presentation BCF folder
	 */
	private final Preferences userPref = Preferences.userNodeForPackage(PresentationPlugin.class);
	/**
	 * Last BCF folder
	 */
	private File lastBCFFolder = null;

	/**
	 * Both cards are added up front, and the presentation table is built eagerly through
	 * getNormalPanel. updateCard later only switches between them. Registering as a
	 * HierarchyListener routes hierarchy changes to hierarchyChanged.
	 */
	public PresentationPluginPanel(IView view)
	{
		super(view);
		addCard(getEmptyPanel(), "EMPTY_CARD");
		addCard(getNormalPanel(), "NORMAL_CARD");
		addHierarchyListener(this);
	}

	private void updateCard()
	{
		// The empty card appears whenever the presentation table has no rows, for example after
		// modelClosed or after removing the last presentation. Callers invoke this after every add
		// or remove.
		if (getPresentationList().getModel().getRowCount() == 0)
		{
			showCard("EMPTY_CARD");
		}
		else
		{
			showCard("NORMAL_CARD");
		}
	}

	/**
	 * Returns the normal panel, creates it if it does not exist yet.
	 *
	 * @return JPanel containing normal panel
	 */
	private JPanel getNormalPanel()
	{
		if (normalPanel == null)
		{
			normalPanel = createPresentationPanel();
		}
		return normalPanel;
	}

	/**
	 * Creates empty panel, will be shown always when no presentation exists
	 */
	@Override
	protected JPanel createEmptyPanel()
	{
		// The empty card offers only the plugin's new-presentation action, shown as a clickable
		// label.
		return ActionLabel.createActionLabelPanel(
			PresentationPlugin.getInstance().getNewPresentationAction());
	}

	/**
	 * Gets the slide show controls
	 *
	 * @return the slide show controls
	 */
	public PresentationControlToolBar getSlideShowControls()
	{
		// Created on first request, so clearSlideShowControls must not be called before this
		// getter has run once.
		if ( controlToolBar == null )
		{
			controlToolBar = new PresentationControlToolBar();
		}

		return controlToolBar;
	}

	/**
	 * Clears the slide show controls
	 */
	public void clearSlideShowControls()
	{
		// Only hides the toolbar; the instance and its state are kept for the next show.
		controlToolBar.setVisible(false);
	}

	/**
	 * Returns the slide hyperlink menu
	 *
	 * @return the slide hyperlink menu
	 */
	SlideHyperlinkMenu getHyperlinkMenu()
	{
		return this.hyperlinkMenu;
	}

	/**
	 * Returns the "first slide" action
	 *
	 * @return the "first slide" action
	 */
	Action getFirstSlideAction()
	{
		return firstSlideAction;
	}

	/**
	 * Returns the "previous slide" action
	 *
	 * @return the "previous slide" action
	 */
	Action getPreviousSlideAction()
	{
		return previousSlideAction;
	}

	/**
	 * Returns the "next slide" action
	 *
	 * @return the "next slide" action
	 */
	Action getNextSlideAction()
	{
		return nextSlideAction;
	}

	/**
	 * Returns the "last slide" action
	 *
	 * @return the "last slide" action
	 */
	Action getLastSlideAction()
	{
		return lastSlideAction;
	}

	/**
	 * Returns the "edit slide" action
	 *
	 * @return the "edit slide" action
	 */
	EditSlideAction getEditSlideAction()
	{
		return editSlideAction;
	}

	/**
	 * Returns the "previous viewpoint" action
	 *
	 * @return the "previous viewpoint" action
	 */
	Action getPreviousViewPointAction()
	{
		return previousViewPointAction;
	}

	/**
	 * Returns the "next viewpoint" action
	 *
	 * @return the "next viewpoint" action
	 */
	Action getNextViewPointAction()
	{
		return nextViewPointAction;
	}

	/**
	 * Returns the "mark slides" action
	 *
	 * @return the "mark slides" action
	 */
	public MarkSlidesAction getMarkSlidesAction()
	{
		return markSlidesAction;
	}

	/**
	 * Returns the "unmark slides" action
	 *
	 * @return the "unmark slides" action
	 */
	public MarkSlidesAction getUnmarkSlidesAction()
	{
		return unmarkSlidesAction;
	}

	/**
	 * Returns the "add slide" action
	 *
	 * @return the "add slide" action
	 */
	public Action getAddSlideAction()
	{
		return addSlideAction;
	}

	/**
	 * Returns the "update slide" action
	 *
	 * @return the "update slide" action
	 */
	public UpdateSlideAction getUpdateSlideAction()
	{
		return updateSlideAction;
	}

	/**
	 * Returns the "remove slide" action
	 *
	 * @return the "remove slide" action
	 */
	public RemoveSlideAction getRemoveSlideAction()
	{
		return removeSlideAction;
	}

	/**
	 * Returns the "copy slide" action
	 *
	 * @return the "copy slide" action
	 */
	public CopyOrCutSlideAction getCopySlideAction()
	{
		return copySlideAction;
	}

	/**
	 * Returns the "cut slide" action
	 *
	 * @return the "cut slide" action
	 */
	public CopyOrCutSlideAction getCutSlideAction()
	{
		return cutSlideAction;
	}

	/**
	 * Returns the "paste slide" action
	 *
	 * @return the "paste slide" action
	 */
	public PasteSlideAction getPasteSlideAction()
	{
		return pasteSlideAction;
	}

	/**
	 * Returns the "search presentation for related problems" action
	 *
	 * @return the related problems search action
	 */
	public SearchPresentationAction getSearchPresentationAction()
	{
		return searchPresentationAction;
	}

	/**
	 * Returns the "show in results" action
	 *
	 * @return the "show in results" action
	 */
	public ShowInResultsAction getShowInResultsAction()
	{
		return showInResultsAction;
	}

	public void reactToPluginEvent(PluginStateChangedEvent plugManEvent)
	{
		// Enabled whenever the model holds any presentation, whatever is selected. The selection
		// listener of the presentation list narrows this again to "current presentation selected".
		addSlideAction.setEnabled(PresentationUtils.getAllPresentations().length > 0);
	}

	/**
	 * Returns the presentation table model
	 *
	 * @return the presentation table model
	 */
	public PresentationTableModel getPresentationTableModel()
	{
		// Lazily created; the same instance backs the presentation table and the renderer.
		if (presentationTableModel == null)
		{
			presentationTableModel = new PresentationTableModel();
		}
		return presentationTableModel;
	}

	/**
	 * Returns a comparator comparing presentation by title
	 *
	 * @return the presentations-by-title comparator
	 */
	public Comparator<Presentation> getPresentationByTitle()
	{
		// A raw anonymous Comparator returned under the typed signature. compare casts both
		// arguments, so the list must contain only Presentation objects. Names are compared with
		// String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha" because
		// upper-case letters have lower code points. A null name throws.
		return new Comparator()
		{
			public int compareByName(final Presentation p1, final Presentation p2)
			{
				return p1.getName().compareTo(p2.getName());
			}

			@Override
			public int compare(final Object p1, final Object p2)
			{
				return compareByName((Presentation)p1, (Presentation)p2);
			}
		};
	}

	/**
	 * Returns the presentation list
	 *
	 * @return the presentation list
	 */
	public JTable getPresentationList()
	{
		if ( presentationList == null )
		{
			// changeSelection is overridden so that the clicked row becomes the current
			// presentation before the selection model fires. getValueAt returns null for an
			// out-of-range row, so the current presentation can become null here.
			presentationList = new SafTable(getPresentationTableModel())
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void changeSelection(
					int rowIndex, int columnIndex, boolean toggle, boolean extend)
				{
					getPresentationTableModel().setCurrentPresentation((Presentation) getPresentationTableModel().getValueAt(rowIndex, 0));

					super.changeSelection(rowIndex, columnIndex, toggle, extend);
				}
			};
			// No header and no grid, so the table looks like a plain list.
			presentationList.setTableHeader(null);
			presentationList.setShowGrid(false, false);
			String tooltip = PresentationPlugin.getInstance().getResources().getString("PresentationComboBox.ToolTip");
			presentationList.setToolTipText(tooltip);

			// Both column classes use the same renderer type, which branches on the column index.
			presentationList.setDefaultRenderer(Presentation.class, new PresentationTableCellRenderer());
			presentationList.setDefaultRenderer(Icon.class, new PresentationTableCellRenderer());

			presentationList.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					@Override
					public void valueChanged(final ListSelectionEvent e)
					{
						// Intermediate events during a drag are ignored, so the slide list is
						// reloaded once per finished gesture.
						if (!e.getValueIsAdjusting())
						{
							// Equal first and last indices mean a single row changed, and that row
							// becomes current. For range changes the current presentation stays
							// whatever changeSelection or the popup set.
							if (e.getFirstIndex() == e.getLastIndex())
							{
								getPresentationTableModel().setCurrentPresentation(
									(Presentation) getPresentationTableModel().getValueAt(e.getFirstIndex(), 0));
							}

							// Reloads the slide list from every selected presentation.
							// slideSelectionHasChanged(true) runs as part of this.
							updateSlideList();

							// Search is enabled only if the reloaded slide list has rows.
							searchPresentationAction.setEnabled(getSlideList().getRowCount() > 0);
							// Add-slide requires the current presentation's own row to be
							// selected. indexOf gives -1 when the current presentation is null or
							// not in the list, and isRowSelected(-1) is false, so add-slide is
							// then disabled.
							boolean isSelected = presentationList
							.isRowSelected(getPresentationTableModel().indexOf(getCurrentPresentation()));
							addSlideAction.setEnabled(isSelected);
						}
					}
				});
			// Column 1 is narrowed to 20 pixels to hold only the synchronize icon.
			presentationList.setColumnWidth(1, 20, true);
			presentationList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			presentationList.addMouseListener(new PresentationListMouseListener());
			// Removing the table's own "find" entry from its action map leaves the search action,
			// bound through Ui.mapAction, as the handler for the key.
			presentationList.getActionMap().remove("find");
			Ui.mapAction(presentationList, getSearchPresentationAction(), 0);
		}
		return presentationList;
	}

	/**
	 * Creates the presentation panel
	 *
	 * @return the presentation panel
	 */
	private JPanel createPresentationPanel()
	{
		// Wraps the presentation table in a scroll pane. The result is built once and then cached
		// in presentationPanel.
		if ( presentationPanel == null )
		{
			presentationPanel = new JPanel(new BorderLayout());
			presentationPanel.add(Ui.createScrollPane(getPresentationList(), -1, false), BorderLayout.CENTER);
		}

		return presentationPanel;
	}

	/**
	 * Returns the slide list
	 *
	 * @return the slide list
	 */
	public IssueListTable getSlideList()
	{
		// The issue list view must exist before the first call. Every slide operation in this
		// panel goes through the table returned here.
		if ( slideList == null )
		{
			// The Presentation slide list
			slideList =
				PresentationPlugin.getInstance().getIssueListView().getIssueListViewPanel().getSlideList();
		}

		return slideList;
	}

	/**
	 * Returns the Issue Sorter slide list panel
	 *
	 * @return the Issue Sorter slide list
	 */
	public IssueSorterListsPanel getIssueSorterListPanel()
	{
		// Looked up anew on each call rather than cached. PasteSlideAction uses the sorter panel,
		// not the slide table, as its target.
		return PresentationPlugin.getInstance().getIssueSorterView().getIssueSorterViewPanel().
			getSlideListScrollPane();
	}

	/**
	 * Changes the selected slide
	 *
	 * @param slide slide to be selected
	 */
	void selectSlide(final Slide slide)
	{
		// Wraps the single slide in a one-element list so the multi-slide path does the work.
		selectSlides(Arrays.asList(new Slide[] { slide }));
	}

	/**
	 * Changes the selected slides
	 *
	 * @param slides slides to be selected
	 */
	void selectSlides(final Collection<Slide> slides)
	{
		// The selection is rebuilt from scratch: every model row whose slide is in the collection
		// gets selected, with each model index converted to a view index because the table may be
		// sorted. Example: with 5 rows sorted in reverse, slides at model rows 1 and 3 become view
		// rows 3 and 1. Every row is checked with contains, so the cost grows with rows times
		// slides.
		PresentationListModel listModel = getListModel();
		int slideCount = listModel.getRowCount();

		JTable slideList = getSlideList();
		ListSelectionModel selectionModel = slideList.getSelectionModel();
		selectionModel.clearSelection();

		for ( int i = 0; i < slideCount; ++i )
		{
			if ( slides.contains(listModel.get(i)) )
			{
				// row position in list: i must be converted to match
				// any possible row sorter in the table
				int index = slideList.convertRowIndexToView(i);
				selectionModel.addSelectionInterval(index, index);
			}
		}
		// The event fires even when no slide matched, so listeners must handle an empty selection.
		PresentationPlugin.getInstance().firePlugInStateChangedEvent(
				new PresentationPluginStateChangedEvent(
						this,
						PresentationPlugin.getInstance(),
						PresentationPluginStateEventTypes.SLIDE_SELECTION_CHANGED));
	}

	/**
	 * Selects the previous viewpoint.
	 */
	private void selectPreviousViewpoint()
	{
		// Steps back one place in the slide's viewpoint list. Nothing happens when there is no
		// single selected slide, when the viewpoint is null, when it is already the first, or when
		// it is missing from the list, since indexOf then returns -1, which fails the index > 0
		// test.
		Slide slide = getCurrentSlide();
		if ( slide == null )
		{
			return;
		}

		List issueViewpoints = slide.getIssueViewpoints();
		IssueViewpoint issueViewpoint = slide.getIssueViewpoint();
		if (issueViewpoint != null)
		{
			int index = issueViewpoints.indexOf(issueViewpoint);
			if (index > 0)
			{
				--index;
				setCurrentSlideViewpoint(index);
			}
		}
	}

	/**
	 * Selects the next viewpoint.
	 */
	private void selectNextViewpoint()
	{
		// Steps forward one place. Example: 3 viewpoints with the current one at index 2 gives
		// index 3, which is not below size 3, so nothing changes. A current viewpoint missing from
		// the list gives -1 + 1 = 0 and moves to the first viewpoint.
		Slide slide = getCurrentSlide();
		if ( slide == null )
		{
			return;
		}

		List issueViewpoints = slide.getIssueViewpoints();
		IssueViewpoint issueViewpoint = slide.getIssueViewpoint();
		if ( issueViewpoint != null )
		{
			int index = issueViewpoints.indexOf(issueViewpoint);
			++index;
			if ( issueViewpoints.size() > index )
			{
				setCurrentSlideViewpoint(index);
			}
		}
	}

	/**
	 * Sets the selected viewpoint to be shown the current slide.
	 *
	 * @param index the index of the viewpoint
	 */
	void setCurrentSlideViewpoint(final int index)
	{
		// Applies the viewpoint, then refreshes the slide detail panel of the issue details view,
		// then fires a slide-data change, so both panels show the new viewpoint.
		setSlideViewpoint(getCurrentSlide(), index);
		// Update IssueDetailsView's slideDetailPanel
		PresentationPlugin.getInstance().
			getIssueDetailsView().getIssueDetailsViewPanel().getSlideDetailPanel().updatePanel();
		PresentationUtils.fireSlideDataChanged(this);
	}

	/**
	 * Sets the selected viewpoint to be shown by a slide.
	 *
	 * @param slide the slide
	 * @param index the index of the viewpoint
	 */
	void setSlideViewpoint(final Slide slide, final int index)
	{
		// The same index is applied to the slide and to its source problem, which assumes their
		// viewpoint lists run in parallel. Each range check is separate: with 3 slide viewpoints,
		// 2 source viewpoints and index 2, only the slide changes.
		if ( slide == null )
		{
			return;
		}

		List issueViewpoints = slide.getIssueViewpoints();
		if ( (index >= 0) && (index < issueViewpoints.size()) )
		{
			IssueViewpoint newIssueViewpoint = (IssueViewpoint)issueViewpoints.get(index);
			if ( newIssueViewpoint != null )
			{
				slide.setIssueViewpoint(newIssueViewpoint);
			}
		}

		ProblemStateInterface source = slide.getSource();
		if ( source != null )
		{
			List sourceIssueViewpoints = source.getIssueViewpoints();
			if ( (index >= 0) && (index < sourceIssueViewpoints.size()) )
			{
				IssueViewpoint newIssueViewpoint = (IssueViewpoint)sourceIssueViewpoints.get(index);
				if ( newIssueViewpoint != null )
				{
					source.setIssueViewpoint(newIssueViewpoint);
				}
			}
		}
		// Reselecting with toggle true makes slideSelectionHasChanged call show() on the newly
		// chosen viewpoint.
		setSelectedSlide(slide, true);

		ProductModelHandlingPlugin.getInstance().setModelModified(false);
		repaintPresentationList();
	}

	SafPopupMenu getSlideListPopup()
	{
		// Built once and cached. The separator after add and edit is added only if either action
		// was enabled at that first build.
		if ( slideListPopup == null )
		{

			slideListPopup = new SafPopupMenu();
			slideListPopup.add(addSlideAction);
			slideListPopup.add(editSlideAction);
			if ( addSlideAction.isEnabled() || editSlideAction.isEnabled() )
			{
				slideListPopup.addSeparator();
			}
			slideListPopup.add(addViewpointAction);
			slideListPopup.add(updateSlideAction);
			slideListPopup.addSeparator();
			slideListPopup.add(markSlidesAction);
			slideListPopup.add(unmarkSlidesAction);
			slideListPopup.addSeparator();
			slideListPopup.add(copySlideAction);
			slideListPopup.add(cutSlideAction);
			slideListPopup.add(pasteSlideAction);
			slideListPopup.add(removeSlideAction);
			slideListPopup.addSeparator();
			slideListPopup.add(addToSelectionAction);
			slideListPopup.add(removeFromSelectionAction);
			slideListPopup.add(setToSelectionAction);
			slideListPopup.addSeparator();
			slideListPopup.add(showInResultsAction);
			// In non-viewer sessions a new SlideHyperlinkMenu instance is added after a separator.
			// Its items come from getSelectedItems of that menu.
			if ( !Session.isViewer() )
			{
				slideListPopup.addSeparator();
				SlideHyperlinkMenu hyperlinkMenu = new SlideHyperlinkMenu();
				hyperlinkMenu.setEnabled( !Session.isViewer() );
				slideListPopup.add(hyperlinkMenu);
			}
		}
		return slideListPopup;
	}

	/**
	 * Returns the actions in the issue tool bar
	 *
	 * @return the related actions
	 */
	public Action[] getSlideListActions()
	{
		// Viewer sessions get an empty toolbar, so slides cannot be added from there.
		return ( Session.isViewer()
		         ? new Action[0]
		         : new Action[] { addSlideAction } );
	}

	/**
	 * Returns the presentation popup menu
	 */
	private SafPopupMenu getPresentationPopup()
	{
		if (presentationPopup == null)
		{
			// Built once and cached. Enablement is set before each show by
			// PresentationListMouseListener.showPopup.
			presentationPopup = new SafPopupMenu();
			PresentationPlugin instance = PresentationPlugin.getInstance();

			presentationPopup.add(instance.getSlideShowAction());
			presentationPopup.add(instance.getNewPresentationAction());
			presentationPopup.add(instance.getRemovePresentationAction());

			if (!Session.isViewer())
			{
				presentationPopup.addSeparator();
			}

			presentationPopup.add(updatePresentationFromBCFAction);
			presentationPopup.add(updatePresentationFromResultsAction);

			// The BCF accessor is consulted only at the first build. A synchronize action supplied
			// later is not added to the cached menu.
			BCFAccessor accessor = PresentationPlugin.getInstance().getBCFAccessor();
			if (accessor != null)
			{
				Action syncAction = accessor.getSynchronizeAction();
				if (syncAction != null)
				{
					presentationPopup.add(syncAction);
				}
			}

			if (!Session.isViewer())
			{
				presentationPopup.addSeparator();
			}

			presentationPopup.add(renamePresentationAction);
			presentationPopup.add(changePrefixAction);

			presentationPopup.addSeparator();
			presentationPopup.add(searchPresentationAction);
		}
		return presentationPopup;
	}

	/**
	 * Returns the list model
	 *
	 * @return the list model
	 */
	public PresentationListModel getListModel()
	{
		// Lazily created; shared by all slide selection, navigation and marking code.
		if ( listModel == null )
		{
			listModel = new PresentationListModel();
		}
		return listModel;
	}

	/**
	 * Collects the components that are visible in the selected slides.
	 *
	 * @return the collection that contains the visible components
	 */
	private Collection<?> collectVisibleComponents()
	{
		// Unites in one set the components visible in the current viewpoint of each selected
		// slide. Slides without a viewpoint or visualization contribute nothing. With no selection
		// the shared immutable Collections.EMPTY_SET is returned, so callers must not add to it.
		Slide[] slides = getCurrentSlides();
		if ( slides.length > 0 )
		{
			HashSet components = new HashSet(513);
			for ( int i = 0; i < slides.length; ++i )
			{
				IssueViewpoint iv = slides[i].getIssueViewpoint();
				Visualization slideViz = ((iv == null) ? null : iv.getVisualization());
				if ( slideViz != null )
				{
					slideViz.getVisibleComponents(components);
				}
			}
			return components;
		}
		else
		{
			return Collections.EMPTY_SET;
		}
	}

	/**
	 * Creates a new presentation
	 *
	 * @param title the presentation title
	 * @param description the presentation description
	 * @param addSlide true to add a new slide, otherwise false
	 * @return the new presentation
	 */
	public Presentation newPresentation(
		final String title, final String description, final boolean addSlide )
	{
		// The presentation is created in the presentations model first and only then shown in the
		// table.
		Presentation newPresentation =
			PresentationUtils.getPresentationsModel().createPresentation(title,
																		 description);
		addToPesentationList(newPresentation, addSlide);
		return newPresentation;
	}

	public void addToPesentationList( final Presentation newPresentation, boolean addSlide )
	{
		// add re-sorts the list, so the row is found afterwards. Math.max turns an indexOf of -1
		// into row 0.
		getPresentationTableModel().add(newPresentation);
		int row = Math.max(0, getPresentationTableModel().indexOf(newPresentation));
		// Selecting the row fires the selection listener, which reloads the slides. The current
		// presentation is then set explicitly, in case that listener saw a range change.
		getPresentationList().getSelectionModel().setSelectionInterval(row, row);
		getPresentationTableModel().setCurrentPresentation(newPresentation);

		// At least one presentation exists now, so the presentation-level actions are enabled.
		addSlideAction.setEnabled(true);

		PresentationPlugin instance = PresentationPlugin.getInstance();

		instance.getRemovePresentationAction().setEnabled(true);
		instance.getSlideShowAction().setEnabled(true);
		instance.getReportPresentationAction().setEnabled(true);

		if ( addSlide )
		{
			// isEnabled was just set true, so AddSlideAction's guard lets this call through even
			// with a null event.
			addSlideAction.actionPerformed(null);
		}

		// Switches to the normal card when this is the first presentation.
		updateCard();
		getListModel().updateSlideList();
	}

	/**
	 * Removes a presentation
	 *
	 * @param presentation presentation to be removed
	 */
	public void removePresentation(final Presentation presentation)
	{
		// Removed from the table first, then from the presentations model.
		getPresentationTableModel().remove(presentation);
		PresentationUtils.getPresentationsModel().removePresentation(presentation);
		// If rows remain, the first row is selected, which fires the listener and reloads the
		// slides. Every dependent action is enabled only while at least one presentation remains.
		boolean enable = getPresentationList().getModel().getRowCount() > 0;
		if (enable)
		{
			getPresentationList().getSelectionModel().setSelectionInterval(0, 0);
		}
		addSlideAction.setEnabled(enable);

		PresentationPlugin instance = PresentationPlugin.getInstance();

		instance.getRemovePresentationAction().setEnabled(enable);
		instance.getSlideShowAction().setEnabled(enable);
		instance.getReportPresentationAction().setEnabled(enable);

		updateCard();
	}

	/**
	 * Returns the currently selected presentation
	 *
	 * @return current presentation
	 */
	public Presentation getCurrentPresentation()
	{
		// The table model's current presentation is set by clicks, the popup and the selection
		// listener, so it can differ from the set of selected rows.
		return getPresentationTableModel().getCurrentPresentation();
	}

	/**
	 * Returns the selected presentations
	 *
	 * @return selected presentations
	 */
	public Presentation[] getSelectedPresentations()
	{
		// Reads the presentationList field directly and keeps only cells that hold a Presentation.
		int[] selectedRows = presentationList.getSelectedRows();
		ArrayList<Presentation> selection = new ArrayList<Presentation>(selectedRows.length);
		for (int rowIndex : selectedRows)
		{
			Object value = presentationList.getValueAt(rowIndex, 0);
			if (value instanceof Presentation)
			{
				selection.add((Presentation) value);
			}
		}
		return selection.toArray(new Presentation[selection.size()]);
	}

	/**
	 * Returns the presentations selected in the presentation list
	 *
	 * @return current presentations
	 */
	public Presentation[] getCurrentPresentations()
	{
		// Casts every selected row's column-0 value without filtering. updateSlideList and
		// getProject use this to decide which presentations are involved.
		JTable presentationList = getPresentationList();
		int[] rows = presentationList.getSelectedRows();
		Presentation[] presentations = new Presentation[rows.length];
		for (int i = 0; i < presentations.length; ++i)
		{
			presentations[i] = (Presentation) presentationList.getValueAt(rows[i], 0);
		}
		return presentations;
	}

	/**
	 * Returns the current slide
	 *
	 * @return current slide
	 */
	public Slide getCurrentSlide()
	{
		JTable slideList = getSlideList();
		// A slide counts as current only when exactly one row is selected; zero or several rows
		// give null.
		if ( slideList.getSelectedRowCount() == 1 )
		{
			int viewRow = slideList.getSelectedRow();
			// Convert the view row to match any possible sorter of the slide list
			return getListModel().getElementAt(slideList.convertRowIndexToModel(viewRow));
		}
		return null;
	}

	/**
	 * Returns the index of the current slide in the list model.
	 *
	 * @return the index of the current slide in the underlying model,
	 * 	or <code>-1</code> if no slides is selected
	 */
	public int getCurrentSlideIndexInModel()
	{
		// A multi-row selection also yields -1, so showNextSlide and the previous and next actions
		// do nothing then.
		JTable slideList = getSlideList();
		if ( slideList.getSelectedRowCount() == 1 )
		{
			return slideList.convertRowIndexToModel(slideList.getSelectedRow());
		}
		return -1;
	}

	/**
	 * Returns the current slides
	 *
	 * @return current slides
	 */
	public Slide[] getCurrentSlides()
	{
		JTable slideList = getSlideList();
		// Selected view rows are mapped to model rows in view order, so the array follows what the
		// user sees.
		int[] rows = slideList.getSelectedRows();
		Slide[] slides = new Slide[rows.length];
		int slideIdx = 0;
		for (int rowIdx : rows)
		{
			int row = slideList.convertRowIndexToModel(rowIdx);
			slides[slideIdx++] = getListModel().getElementAt(row);
		}
		return slides;
	}

	/**
	 * Method to be called by plug-ins that want to perform clean-up actions at
	 * model close.
	 */
	public void modelClosed()
	{
		// Clears both models and returns to the empty card. Run on model close so no stale
		// presentation stays listed.
		getPresentationTableModel().clear();
		getListModel().setPresentations(null);
		updateCard();
	}

	/**
	 * Method called by plug-ins when models have been opened.
	 */
	public void modelOpened()
	{
		// The list model is emptied before the table is refilled, so slides of the old model are
		// not shown meanwhile.
		Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		getListModel().setPresentations(null);

		Presentation[] presentations = PresentationUtils.getAllPresentations();

		getPresentationTableModel().clear();
		for (int i = 0; i < presentations.length; i++)
		{
			getPresentationTableModel().add(presentations[i]);
			// Every slide visualization that has no model yet is attached to the current model, so
			// later viewpoint display and snapshots can work against it.
			for (Problem problem : presentations[i].getSlides())
			{
				IssueViewpoint iv = problem.getIssueViewpoint();
				if (iv != null)
				{
					Visualization v = iv.getVisualization();
					if ((v != null) && (v.getModel() == null))
					{
						model.add(v);
					}
				}
			}
		}
		// The table is sorted by title, so row 0, selected and made current here, is the first
		// presentation alphabetically.
		if (presentations.length > 0)
		{
			getPresentationList().getSelectionModel().setSelectionInterval(0, 0);
			getPresentationTableModel().setCurrentPresentation(
				(Presentation) getPresentationTableModel().getValueAt(0, 0));
		}
		updateCard();

		// Load the slide snapshots in the issue thumbnail size in the background
		warmUpPresentationSnapshotThumbnailCache(
			PresentationPlugin.getInstance().getIssueThumbnailSizeDimension());
	}

	/**
	 * Updates the panel state after the slide selection has changed.
	 *
	 * @param slide the selected slide
	 * @param toggleViewpoint true to show the viewpoint of the selected slide
	 */
	public void setSelectedSlide(final Problem slide, final boolean toggleViewpoint)
	{
		// A null or non-Slide problem leaves the table selection as it is, but the panel state is
		// still refreshed from whatever is selected.
		if ( slide instanceof Slide )
		{
			selectSlide((Slide) slide);
		}
		slideSelectionHasChanged(toggleViewpoint);
	}

	/**
	 * Selects the slide at the given model index, on the event dispatch thread.
	 *
	 * @param index the model index of the slide
	 */
	private void showSlideAt(final int index)
	{
		// Converts the model index to a view index before selecting. The work runs at once on the
		// event dispatch thread and is queued otherwise. An invalid index makes JTable throw; when
		// run directly, the exception reaches the caller, which is why showNextSlide catches it.
		Runnable runMe = new Runnable()
		{
			@Override
			public void run()
			{
				int index2check = getSlideList().convertRowIndexToView(index);
				getSlideList().setRowSelectionInterval(index2check, index2check);
				slideSelectionHasChanged(true);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			runMe.run();
		}
		else
		{
			SwingUtilities.invokeLater(runMe);
		}
	}

	/**
	 * This method is called when the slide selection changes.
	 *
	 * @param toggleViewpoint true to show the viewpoint of the selected slide
	 */
	public void slideSelectionHasChanged(final boolean toggleViewpoint)
	{
		// The viewpoint is shown only when toggleViewpoint is true, and the toolbar text is set
		// only when a viewpoint exists. The component viewer shows the slide, or is cleared when
		// there is no single selection.
		Problem slide = getCurrentSlide();
		if (slide != null)
		{
			IssueViewpoint iv = slide.getIssueViewpoint();
			if (iv != null)
			{
				if (toggleViewpoint)
				{
					iv.show();
				}
				setSlideShowControlText(slide);
			}
			ComponentViewerPlugin.getInstance().viewComponent(slide);
		}
		else
		{
			ComponentViewerPlugin.getInstance().clearView();
		}

		// Converted to model indices because updateActionStates compares them with the list
		// model's row count.
		int[] indices = getSlideList().getSelectedRows();
		for (int i = 0; i < indices.length; i++)
		{
			indices[i] = getSlideList().convertRowIndexToModel(indices[i]);
		}
		// Single-slide actions such as edit and update need exactly one selected row; remove and
		// the selection actions need at least one.
		boolean slideSelected = (slide != null);
		boolean slidesSelected = (indices.length > 0);
		removeSlideAction.setEnabled(slidesSelected);
		updateSlideAction.setEnabled(slideSelected);
		addToSelectionAction.setEnabled(slidesSelected);
		removeFromSelectionAction.setEnabled(slidesSelected);
		setToSelectionAction.setEnabled(slidesSelected);
		editSlideAction.setEnabled(slideSelected);
		addViewpointAction.setEnabled(slideSelected);
		// The mark actions inspect the selection's mark states themselves rather than using a
		// plain flag.
		markSlidesAction.checkEnabled();
		unmarkSlidesAction.checkEnabled();
		getSlideShowControls().setProblemStateInterface(slide);
		updateActionStates(indices);
		updateStatusBarIndicators(slide);
	}

	/**
	 * Sets the text of the slide show control tool bar
	 */
	public void setSlideShowControlText(final ProblemStateInterface psi)
	{
		// Goes through Ui.runInEventQueue, so worker threads such as the BCF import can call it.
		Ui.runInEventQueue(new Runnable()
		{
			@Override
			public void run()
			{
				getSlideShowControls().setToolbarText(psi);
			}
		});
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e)
	{
		// Any hierarchy change triggers this. Without a single slide the indicators get null,
		// which updateStatusBarIndicators turns into empty strings.
		Slide slide = getCurrentSlide();
		if (slide != null)
		{
			setSlideShowControlText(slide);
		}
		updateStatusBarIndicators(slide);
	}

	/**
	 * Updates the status bar indicators according to the given selected slide.
	 *
	 * @param slide the selected slide
	 */
	public void updateStatusBarIndicators(final ProblemStateInterface slide)
	{
		final PerspectiveStatus status = Application.getApplication().getStatus();
		// When neither the panel nor the slide show toolbar is on screen, the three indicators are
		// blanked so another view's status is not overwritten with slide data.
		if ( !isShowing() && ((controlToolBar == null) || !controlToolBar.isShowing()) )
		{
			if ( status != null )
			{
				status.updateIndicator("SlideTrackingId", "");
				status.updateIndicator("Slide", "");
				status.updateIndicator("SlideStatus", "");
			}
		}
		else
		{
			int[] slideIndices = getSlideList().getSelectedRows();
			for (int i = 0; i < slideIndices.length; i++)
			{
				slideIndices[i] = getSlideList().convertRowIndexToModel(slideIndices[i]);
			}

			boolean singleSelection = (slideIndices.length == 1);
			boolean multipleSelection = (slideIndices.length > 1);
			int slideCount = getListModel().getRowCount();
			String position = "";
			String status2String = "";
			String trackingId2String = "";

			if ( singleSelection )
			{
				if ( slide != null )
				{
					ResourceBundle resources =
						PresentationPlugin.getInstance().getResources();
					status2String = MessageFormat.format(resources.getString(
						"PresentationStatusBar.Status.Format"),
														 slide.getCoordination().getResolution());
					// The tracking ID is filled only for Slide instances; any other
					// ProblemStateInterface is formatted with an empty string.
					trackingId2String = MessageFormat.format(resources.getString(
						"PresentationStatusBar.TrackingID.Format"),
															 (slide != null && slide instanceof Slide) ?
															 ((Slide)slide).getTrackingWithPrefix() : "");
					position = (slideIndices[0] + 1) + "/" + slideCount;
				}
			}
			else if ( multipleSelection )
			{
				position = "*/" + slideCount;
			}
			status.updateIndicator("SlideTrackingId", trackingId2String);
			status.updateIndicator("Slide", position);
			status.updateIndicator("SlideStatus", status2String);
		}
	}

	/**
	 * The first and last model indices stand for the ends of the selection. Example with 5 slides:
	 * only row 2 selected enables all four navigation actions; rows 0 and 4 disable all four; no
	 * selection disables previous and next but enables first and last.
	 */
	private void updateActionStates(final int[] slideIndices)
	{
		boolean slideSelected = (slideIndices.length > 0);
		int slideCount = getListModel().getRowCount();
		boolean isBackwardActionEnabled =
			(slideSelected && slideIndices[0] > 0);
		boolean isForwardActionEnabled =
			(slideSelected && (slideIndices[slideIndices.length - 1] < slideCount - 1));
		boolean isStartActionEnabled =
			!slideSelected || (slideSelected && isBackwardActionEnabled);
		boolean isEndActionEnabled =
			!slideSelected || (slideSelected && isForwardActionEnabled);

		previousSlideAction.setEnabled(isBackwardActionEnabled);
		nextSlideAction.setEnabled(isForwardActionEnabled);
		firstSlideAction.setEnabled(isStartActionEnabled);
		lastSlideAction.setEnabled(isEndActionEnabled );
		cutSlideAction.setEnabled(slideSelected);
		copySlideAction.setEnabled(slideSelected);
		// getSlidesForPaste also drops deleted slides from the transferable as a side effect, so
		// paste turns off once every held slide has been deleted.
		pasteSlideAction.setEnabled(slideTransferable != null &&
									slideTransferable.getSlidesForPaste().length > 0 && slideSelected);
	}

	/**
	 * Updates the slide list panel with data from the current presentation.
	 */
	public void updateSlideList()
	{
		// The slides of every selected presentation go into one list. toggle true then shows the
		// viewpoint if exactly one slide ends up selected.
		getListModel().setPresentations(getCurrentPresentations());
		slideSelectionHasChanged(true);
	}

	protected boolean showNextSlide(final boolean wrapAround)
	{
		boolean nextSlideFound = false;

		// Returns false when no single slide is selected. Example: with 4 slides and current slide
		// 3, wrapAround true shows slide 0 and returns true, while wrapAround false returns false.
		int currentIndex = getCurrentSlideIndexInModel();
		if ( currentIndex < 0 )
		{
			return false;
		}

		int slideCount = getListModel().getRowCount();
		if ( currentIndex < (slideCount - 1) )
		{
			try
			{
				// Exceptions from showSlideAt are swallowed and the slide still counts as found.
				showSlideAt(++currentIndex);
			}
			catch ( Exception e )	// NOPMD
			{
				;						// ignored
			}
			nextSlideFound = true;
		}
		else if ( wrapAround && (slideCount > 0) )
		{
			try
			{
				showSlideAt(0);
			}
			catch (Exception e)	// NOPMD
			{
				;						// ignored
			}
			nextSlideFound = true;
		}
		return nextSlideFound;
	}

	/**
	 * Returns BCF folder
	 *
	 * @return the BCF folder
	 */
	public File getLastBCFFolder()
	{
		// Read from preferences once, then cached. A missing or empty preference falls back to the
		// user data directory. A stored path is used as it is, without checking that it still
		// exists.
		if (lastBCFFolder == null)
		{
			String bcfFolderPath = userPref.get("last-bcf-folder", null);
			if ((bcfFolderPath == null) || bcfFolderPath.isEmpty())
			{
				lastBCFFolder = Application.getUserDataDirectory();
			}
			else
			{
				lastBCFFolder = new File(bcfFolderPath);
			}
		}
		return lastBCFFolder;
	}

	/**
	 * Sets BCF folder
	 *
	 * @param folder the BCF folder
	 */
	public void setLastBCFFolder(File folder)
	{
		// A null folder is ignored, so a file with no parent keeps the previous folder both in
		// memory and in preferences.
		if (folder != null)
		{
			lastBCFFolder = folder;
			userPref.put("last-bcf-folder", folder.getAbsolutePath());
		}
	}

	/**
	 * Creates a BFC file based on given presentation and the slides in it.
	 *
	 * @param presentation Presentation
	 * @param slides Selected set of slides
	 */
	public void exportBFC(final Presentation presentation, final Slide[] slides)
	{
		// Does nothing without a presentation or slides. The user then picks the version;
		// cancelling the dialog returns null and aborts.
		if ( ( presentation == null ) || ( slides == null ) || ( slides.length == 0 ) )
		{
			return;
		}

		PresentationPlugin instance = PresentationPlugin.getInstance();

		String version = (String) JOptionPane.showInputDialog(Application.getApplication().getFrame(),
				instance.getString("SelectBCFVersion.MSG"),
				instance.getString("SelectBCFVersion.TITLE"),
				JOptionPane.PLAIN_MESSAGE, null, new String[]{"1.0", "2.0", "2.1"}, "2.0");
		if (version == null)
		{
			return;
		}

		ReportingSettings rs = new ReportingSettings(true);
		FileChooserExtension fc;
		String bcfFileName = "";
		// Version 2.1 offers the BCF file filter, while 1.0 and 2.0 offer the BCF zip filter. The
		// chosen filter's default extension also builds the suggested file name.
		if (StringUtils.equals(version, "2.1"))
		{
			bcfFileName = FileTypeFilter.BCF_FILE_FILTER.getDefaultExtension();
			fc = new FileChooserExtension(getLastBCFFolder(), FileTypeFilter.BCF_FILE_FILTER);
			fc.setFileFilter(FileTypeFilter.BCF_FILE_FILTER);
		}
		else
		{
			bcfFileName = FileTypeFilter.BCFZIP_FILE_FILTER.getDefaultExtension();
			fc = new FileChooserExtension(getLastBCFFolder(), FileTypeFilter.BCFZIP_FILE_FILTER);
			fc.setFileFilter(FileTypeFilter.BCFZIP_FILE_FILTER);
		}
		fc.setDialogTitle(instance.getString("ExportBCFAction.TITLE"));

		// The suggested name is the presentation name plus the extension, for example
		// "Review.<ext>".
		bcfFileName = presentation.getName() + "." + bcfFileName;

		if (getLastBCFFolder() != null)
		{
			fc.setSelectedFile(new File(getLastBCFFolder(), bcfFileName));
		}
		else
		{
			fc.setSelectedFile(new File(bcfFileName));
		}
		fc.setMultiSelectionEnabled(false);

		if ( fc.showSaveDialog( this ) != JFileChooser.APPROVE_OPTION )
		{
			return;
		}

		File default_XBCF = fc.getFileWithExtension();
		// The chosen file's parent folder is remembered before exporting, even if the export
		// fails.
		setLastBCFFolder(default_XBCF.getParentFile());

		boolean success = false;
		try
		{
			// 2.1 always exports through BCFAgent, using the wrapper objects from
			// getObjects2Export and the project from getProject. 2.0 uses BCFAgent only with the
			// -use-bcf-Interface argument and otherwise BCFv2Reporter, whose result decides
			// success. 1.0 uses BCFReporter and counts as success once report returns.
			if (StringUtils.equals(version, "2.1"))
			{
				try
				{
					BCFAgent agent = new BCFAgent();
					agent.exportBCF(BCFVersion.fromString(version), default_XBCF, getProject(),
							getObjects2Export(slides, new BCFObjectFactory()));
					success = true;
				}
				catch (UnsupportedVersionException ex)
				{
					success = false;
					LOG.debug("{}", ex.getMessage(), ex);
				}
			}
			else if (StringUtils.equals(version, "2.0"))
			{
				if (Application.hasCommandLineArgument("-use-bcf-Interface"))
				{
					try
					{
						BCFAgent agent = new BCFAgent();
						agent.exportBCF(BCFVersion.fromString(version), default_XBCF, getProject(),
								getObjects2Export(slides, new BCFObjectFactory()));
						success = true;
					}
					catch (UnsupportedVersionException ex)
					{
						success = false;
						LOG.debug("{}", ex.getMessage(), ex);
					}
				}
				else
				{
					BCFv2Reporter bcfv2 = new BCFv2Reporter(default_XBCF, rs);
					success = bcfv2.report(slides);
				}
			}
			else if (StringUtils.equals(version, "1.0"))
			{
				BCFReporter bcf = new BCFReporter(default_XBCF, rs);
				bcf.report(slides);
				success = true;
			}
		}
		catch (IOException ioe)
		{
			// An I/O failure is reported in a dialog and the output folder is not opened.
			AbstractReport.showIOExceptionMessage(this, default_XBCF, ioe);
			ioe.printStackTrace();
		}
		if (success)
		{
			try
			{
				// Only after a successful export is the containing folder opened through
				// BrowserLauncher.
				BrowserLauncher.openURL(default_XBCF.getParentFile());
			} catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private boolean importBcfFile(final File default_XBCF, Presentation presentation)
		throws IOException, UnsupportedVersionException
	{
		boolean success = false;
		// The version is read from the file itself, not chosen by the user. An unrecognized
		// version falls through every branch and returns false.
		String version = PresentationUtils.getBCFVersion(default_XBCF);
		// The selected view row, or -1 with no selection, is passed to BCFv2Importer as the slide
		// index offset.
		int slideIndexOffset = getSlideList().getSelectedRow();
		if ("2.1".equals(version))
		{
			ArrayList bcfComments = new ArrayList();
			BCFObjectFactory factory = new BCFObjectFactory();
			factory.setPresentation(presentation);
			// The factory is bound to the target presentation so that the objects the agent
			// creates end up in it.
			IProjectExtension project = factory.createProjectExtension(factory.createProject(), "");
			PerspectiveStatus status = Application.getApplication().getStatus();
			String progressString = PresentationPlugin.getInstance().getString("BCFImporter.ImportingBcf");
			// Progress is shown at 50 of 100 during the agent call and ended in finally, even if
			// the import throws.
			status.startProgress(progressString, 100);
			try
			{
				status.updateProgress(progressString, 50);
				BCFAgent agent = new BCFAgent();
				agent.importBCF(factory, default_XBCF, project, bcfComments);
				// After a successful agent import, the presentation's project is replaced by the
				// one built from the file.
				presentation.setProject(factory.createProjectExtension(project));
			}
			finally
			{
				// The factory is unbound in finally, so a failed import does not leave it pointing
				// at this presentation.
				factory.setPresentation(null);
				status.endProgress(progressString);
			}
			success = true;
		}
		else if ("2.0".equals(version))
		{
			if (Application.hasCommandLineArgument("-use-bcf-Interface"))
			{
				ArrayList bcfComments = new ArrayList();
				BCFObjectFactory factory = new BCFObjectFactory();
				factory.setPresentation(presentation);
				IProjectExtension project = factory.createProjectExtension(factory.createProject(), "");
				PerspectiveStatus status = Application.getApplication().getStatus();
				String progressString = PresentationPlugin.getInstance().getString("BCFImporter.ImportingBcf");
				status.startProgress(progressString, 100);
				try
				{
					status.updateProgress(progressString, 50);
					BCFAgent agent = new BCFAgent();
					agent.importBCF(factory, default_XBCF, project, bcfComments);
					presentation.setProject(factory.createProjectExtension(project));
				}
				finally
				{
					factory.setPresentation(null);
					status.endProgress(progressString);
				}
				success = true;
			}
			else
			{
				// 2.0 without the -use-bcf-Interface argument, and 1.0 below, both use
				// BCFv2Importer, whose result decides success.
				BCFv2Importer importer = new BCFv2Importer(default_XBCF);
				success = importer.importSlides(presentation, slideIndexOffset);
			}
		}
		else if ("1.0".equals(version))
		{
			BCFv2Importer importer = new BCFv2Importer(default_XBCF);
			success = importer.importSlides(presentation, slideIndexOffset);
		}
		return success;
	}

	/**
	 * Collects BCFReportable objects in given slides.
	 *
	 * @param slides Slide [] of slides
	 * @return the reportable objects of the slides
	 */
	public static IBCFXMLReportable[] getObjects2Export(Slide[] slides, BCFObjectFactory factory)
	{
		// Per slide, the topic comes first, then for each viewpoint the viewpoint object, unless
		// it is a dummy, followed by its comments. Example: viewpoint A with 2 comments and dummy
		// D with 1 comment "x" give the topic, A, two comments with A's guid and one comment with
		// a null guid, so 5 objects.
		List<IBCFXMLReportable> bcfobjects = new java.util.ArrayList<IBCFXMLReportable>();
		for (Slide slide : slides)
		{
			String topicGuid = slide.getGuid().toString();
			bcfobjects.add(factory.createTopic(slide));
			for (IssueViewpoint viewpoint : slide.getIssueViewpoints())
			{
				String guid = viewpoint.getGuid();
				if (!DummyViewpoint.isDummyViewpoint(viewpoint))
				{
					bcfobjects.add(factory.create(viewpoint, slide));
				}
				else
				{
					// Comments of a dummy viewpoint get a null viewpoint guid, since no viewpoint
					// object is exported for them.
					guid = null;
				}
				CommentSupport comments = viewpoint.getComments();
				// A viewpoint whose single comment has empty text contributes no comments; a
				// viewpoint with no comments adds none either.
				if (comments.size() == 1)
				{
					Comment comment = comments.get(0);
					if (comment.getText().isEmpty())
					{
						continue;
					}
				}
				for (Comment comment : comments)
				{
					bcfobjects.add(factory.create(comment, topicGuid, guid));
				}
			}
		}
		return bcfobjects.toArray(new IBCFXMLReportable[bcfobjects.size()]);
	}

	/**
	 * Fetches WProject represent for current BCF records
	 *
	 * @return given project, null if none
	 */
	public static WProjectExtension getProject()
	{
		// Static, so it uses the plugin's panel and that panel's selected presentations, not an
		// instance passed in. Returns null when findProject finds nothing.
		PresentationPlugin instance = PresentationPlugin.getInstance();
		BCFProject bcfProj = findProject(instance.getPanel().getCurrentPresentations());
		if (bcfProj != null)
		{
			return new WProjectExtension(new WProject(bcfProj.getId(), bcfProj.getName()), "");
		}
		return null;
	}

	/**
	 * Returns the BCF project of the given presentations, asking the user to choose
	 * when there are several; null if none
	 */
	private static BCFProject findProject(Presentation[] presentations)
	{
		// A project counts only if it has a non-empty name or schema. Duplicates collapse through
		// HashSet equality.
		final HashSet<BCFProject> projects = new HashSet<BCFProject>(3);
		for (Presentation presentation : presentations)
		{
			BCFProject project = presentation.getProject();
			if ((project != null) && (!project.getName().isEmpty() || !project.getSchema().isEmpty()))
			{
				projects.add(project);
			}
		}
		BCFProject retVal = null;
		// One project is returned directly. With several, the user picks one when modal popups are
		// allowed, and cancelling gives null. Otherwise the first project in HashSet iteration
		// order is taken, and that order is not defined by insertion.
		if (projects.size() == 1)
		{
			retVal = projects.iterator().next();
		}
		else if (projects.size() > 1)
		{
			if (Application.getApplication().showModalPopupDialogs())
			{
				CheckingPlugin instance = CheckingPlugin.getInstance();
				retVal = (BCFProject) JOptionPane.showInputDialog(Application.getApplication().getFrame(),
						instance.getString("SelectBCFProject.MSG"),
						instance.getString("SelectBCFProject.TITLE"),
						JOptionPane.WARNING_MESSAGE, null, projects.toArray(), projects.iterator().next());
			}
			else
			{
				retVal = projects.iterator().next();
			}
		}
		return retVal;
	}

	/**
	 * Brings up the file open dialog and imports a BCF file into the current
	 * presentation.
	 */
	public void importBCF()
	{
		// Runs the import action with a null event, the same path as the menu entry.
		importBCFAction.actionPerformed(null);
	}

	public void importExcel()
	{
		// Runs the Excel import through the wizard action with a null event.
		importExcelAction.actionPerformed(null);
	}

	private void repaintPresentationList() {
		// Needed after changes to slides, names or viewpoints because the renderer shows the slide
		// count and colours the current presentation.
		getPresentationList().repaint();
	}

	/**
	 * Updates the given presentation from a BCF file of the given version.
	 */
	public void updatePresentationFromBCF(File file, Presentation presentation, boolean addNewSlides,
		boolean removeMissingFromModel, boolean updateModifiedSlide, String version)
	{
		// The version is supplied by the caller. The three flags reach only the BCFv2Importer
		// paths; the agent path receives just the file and the presentation. With an unrecognized
		// version nothing is imported, but the modified flag is still set and the list refreshed.
		try
		{
			if (StringUtils.equals(version, "2.1"))
			{
				importBcfWithAgent(file, presentation);
			}
			else if (StringUtils.equals(version, "2.0"))
			{
				if (Application.hasCommandLineArgument("-use-bcf-Interface"))
				{
					importBcfWithAgent(file, presentation);
				}
				else
				{
					new BCFv2Importer(file).importSlides(presentation, addNewSlides, removeMissingFromModel);
				}
			}
			else if (StringUtils.equals(version, "1.0"))
			{
				new BCFv2Importer(file).importSlides(presentation, addNewSlides, removeMissingFromModel,
					updateModifiedSlide);
			}
			// Any exception is reported to the user, and the list is refreshed either way.
			ProductModelHandlingPlugin.getInstance().setModelModified(false);
		}
		catch (IOException ioe)
		{
			// I/O errors get the file-specific message; any other exception gets the generic BCF
			// import error dialog.
			AbstractReport.showIOExceptionMessage(this, file, ioe);
			ioe.printStackTrace();
		}
		catch (Exception e)
		{
			PresentationPlugin instance = PresentationPlugin.getInstance();
			JOptionPane.showMessageDialog(null,
										  instance.getString("BCFImporter.Message", file),
										  instance.getString("BCFImporter.Title"),
										  JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		finally
		{
			// Refreshes through the plugin's panel in finally, so the slide list reflects whatever
			// was imported before a failure.
			PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
			panel.updateSlideList();
			panel.repaint();
		}
	}

	/**
	 * Used by the 2.1 path and the flagged 2.0 path. Progress sits at 50 of 100 for the whole
	 * agent call and is ended in finally, even on failure.
	 */
	private void importBcfWithAgent(File file, Presentation presentation)
		throws IOException, UnsupportedVersionException
	{
		ArrayList bcfComments = new ArrayList();
		BCFObjectFactory factory = new BCFObjectFactory();
		factory.setPresentation(presentation);
		IProjectExtension project = factory.createProjectExtension(factory.createProject(), "");
		PerspectiveStatus status = Application.getApplication().getStatus();
		String progressString = PresentationPlugin.getInstance().getString("BCFImporter.ImportingBcf");
		status.startProgress(progressString, 100);
		try
		{
			status.updateProgress(progressString, 50);
			new BCFAgent().importBCF(factory, file, project, bcfComments);
		}
		finally
		{
			status.endProgress(progressString);
		}
	}

	public void updateSlideShowControl(ProblemStateInterface psi, boolean update)
	{
		// Only slides update the toolbar text; other problem states are ignored.
		if (psi instanceof Slide)
		{
			setSlideShowControlText(psi);
		}
	}

	/**
	 * Loads the snapshot images of all slides in the given size in a background
	 * thread, stopping after one minute.
	 *
	 * @param size the thumbnail size
	 */
	public void warmUpPresentationSnapshotThumbnailCache(Dimension size)
	{
		// Width and height are copied into finals for the anonymous thread. The thread counts
		// slides first and returns without logging when there are none.
		final int width = size.width;
		final int height = size.height;
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Presentation[] presentations = PresentationUtils.getAllPresentations();
				int slideCount = 0;
				for (Presentation presentation : presentations)
				{
					slideCount += presentation.getSlides().size();
				}
				if (slideCount > 0)
				{
					long startTime = System.currentTimeMillis();
					long timeLimit = 60000L;
					int warmedUp = 0;
					for (int i = 0; i < presentations.length; i++)
					{
						for (Slide slide : presentations[i].getSlides())
						{
							IssueViewpoint iv = slide.getIssueViewpoint();
							Snapshot snapshot = (iv == null) ? null : iv.getSnapshot();
							if (snapshot != null)
							{
								// The image is requested only for its side effect in Snapshot; the
								// result is discarded.
								snapshot.getImage(width, height);
								warmedUp++;
							}
							// The 60000 ms limit, that is 60 s, is checked after each slide. The
							// inner break leaves only the slide loop, so the same check is
							// repeated to stop the presentation loop.
							if (System.currentTimeMillis() - startTime > timeLimit)
							{
								break;
							}
						}
						if (System.currentTimeMillis() - startTime > timeLimit)
						{
							break;
						}
					}
					LOG.info("{} out of {} snapshots warmed up in {} s",
						new Object[] {Integer.valueOf(warmedUp), Integer.valueOf(slideCount),
							Long.valueOf((System.currentTimeMillis() - startTime) / 1000L)});
				}
			}
		}, "Snapshot warmup");
		// Minimum priority keeps the warmup from competing with the event dispatch thread.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Updates the current presentation from a BCF file chosen by the user.
	 */
	private final class UpdatePresentationFromBCFAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private UpdatePresentationFromBCFAction()
		{
			super("PresentationPluginPanel.UpdatePresentationFromBCF",
				  PresentationPlugin.getInstance().getResources(), 1);
			// Starts enabled; showPopup then enables it only when the clicked row holds a
			// presentation.
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent event)
		{
			Presentation presentation = PresentationPlugin.getInstance().getPanel().getCurrentPresentation();
			// Adds new slides, keeps slides missing from the file, and updates modified slides.
			updateFromChosenFile(presentation, true, false, true);
		}

		private void updateFromChosenFile(Presentation presentation, boolean addNewSlides, boolean removeMissingFromModel, boolean updateModifiedSlide)
		{
			String title = PresentationPlugin.getInstance().getString("ImportBCFAction.TITLE");
			PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();

			JFileChooser fc = new JFileChooser();
			fc.setDialogTitle(title);
			fc.setFileFilter(FileTypeFilter.BCFZIP_FILE_FILTER);
			// The last setFileFilter call, with the BCF file filter, sets the active filter.
			fc.setFileFilter(FileTypeFilter.BCF_FILE_FILTER);
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			fc.setMultiSelectionEnabled(false);
			fc.setCurrentDirectory(panel.getLastBCFFolder());

			if (fc.showOpenDialog(getPresentationList()) == JFileChooser.APPROVE_OPTION)
			{
				File file = fc.getSelectedFile();
				panel.setLastBCFFolder(file.getParentFile());
				try
				{
					// The version is detected from the chosen file, and the import then runs on
					// the event dispatch thread.
					panel.updatePresentationFromBCF(
							file, presentation, addNewSlides, removeMissingFromModel, updateModifiedSlide,
							PresentationUtils.getBCFVersion(file));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Updates the current presentation from the checking results chosen in a
	 * dialog.
	 */
	private final class UpdatePresentationFromResultsAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private UpdatePresentationFromResultsAction()
		{
			super("PresentationPluginPanel.UpdatePresentationFromResults",
				  PresentationPlugin.getInstance().getResources(), 1);
		}

		@Override
		public void performAction(ActionEvent event)
		{
			// Reading the button right after setVisible(true) returns requires the dialog to block
			// until it closes.
			final Presentation presentation = getCurrentPresentation();
			if (presentation == null)
			{
				return;
			}
			final UpdateFromResultsDialog dialog = new UpdateFromResultsDialog(presentation);
			Ui.centerInContainer(dialog, getPresentationList());
			dialog.setVisible(true);
			if (dialog.getButton() == OkCancelDialog.OK)
			{
				// The update runs on a SwingWorker thread, and the panel and model flag are
				// refreshed only if updatePresentation reports a change.
				new SwingWorker("Update presentation")
				{
					@Override
					public Object construct()
					{
						boolean removeAll = dialog.removeNonExistingSlides.isSelected();
						boolean addNew = dialog.addNewSlidesFromResults.isSelected();

						ArrayList<ConstraintControlInterface> accepted = new ArrayList<ConstraintControlInterface>();
						ArrayList<ProblemStateInterface> ruleSetIssues = new ArrayList<ProblemStateInterface>();
						// The dialog's arrays are parallel by index. Example: with rule sets [A,
						// B, C] and A and C checked, accepted is [A, C] and the issues are
						// problems[0] plus problems[2].
						for (int i = 0; i < dialog.ruleSets.length; i++)
						{
							if (dialog.checkBoxes[i].isSelected())
							{
								accepted.add(dialog.ruleSets[i]);
								ruleSetIssues.addAll(dialog.problems[i]);
							}
						}
						if (PresentationUtils.updatePresentation(
								presentation, accepted, ruleSetIssues, removeAll, addNew))
						{
							PresentationPluginPanel.this.updateSlideList();
							PresentationPluginPanel.this.repaint();
							ProductModelHandlingPlugin.getInstance().setModelModified(false);
						}
						return null;
					}
				}.start();
			}
		}

		/**
		 * One check box per loaded rule set, and two options for adding new slides and removing
		 * missing ones. checkBoxes, ruleSets and problems share index i.
		 */
		private final class UpdateFromResultsDialog extends OkCancelDialog
		{
			private static final long serialVersionUID = 1L;

			private final JCheckBox addNewSlidesFromResults = new JCheckBox(PresentationPlugin.
				getInstance().getString("UpdatePresentationFromResultsAction."
										+ "addNewSlidesFromResults"), true);
			private final JCheckBox removeNonExistingSlides = new JCheckBox(PresentationPlugin.
				getInstance().getString("UpdatePresentationFromResultsAction."
										+ "removeNonExistingSlides"), false);

			private JPanel checkBoxPanel = null;

			private final JCheckBox[] checkBoxes;
			private final ConstraintModel[] ruleSets;
			private final ArrayList<ProblemStateInterface>[] problems;

			private UpdateFromResultsDialog(Presentation presentation)
			{
				super(PresentationPlugin.getInstance().getString("UpdatePresentationFromResultsAction."
																 + "UpdateFromResultsDialog.Title"));
				List loadedModels = CheckingPlugin.getInstance().getModels();
				ruleSets = (ConstraintModel[]) loadedModels.toArray(new ConstraintModel[loadedModels.size()]);
				problems = new ArrayList[ruleSets.length];

				checkBoxes = new JCheckBox[ruleSets.length];
				for (int i = 0; i < ruleSets.length; i++)
				{
					problems[i] = new ArrayList<ProblemStateInterface>();
					ConvertToPresentationAction.findProblems(ruleSets[i], problems[i]);
					// Labels show the problem count, for example "Walls (12)". A rule set with no
					// problems is disabled and unchecked.
					String name = ruleSets[i].getDisplayName() + " (" + problems[i].size() + ")";
					checkBoxes[i] = new JCheckBox(name)
					{
						private static final long serialVersionUID = 1L;

						@Override
						protected void fireItemStateChanged(ItemEvent e)
						{
							// After normal notification, checking any rule set forces "add new
							// slides" on; unchecking leaves it as it is.
							super.fireItemStateChanged(e);
							if (isSelected())
							{
								addNewSlidesFromResults.setSelected(true);
							}
						}
					};
					boolean noProblems = problems[i].isEmpty();
					checkBoxes[i].setEnabled(!noProblems);
					boolean presentedInPresentation = false;
					if (!noProblems)
					{
						// Preselected only when the rule set is already related to this
						// presentation through PresentedIn.
						presentedInPresentation = ruleSets[i].getRelated(PresentedIn.class).contains(presentation);
					}
					checkBoxes[i].setSelected(presentedInPresentation);
					checkBoxes[i].setFocusable(false);
				}
				initialize();
			}

			public JPanel getCheckBoxPanel()
			{
				if (checkBoxPanel == null)
				{
					checkBoxPanel = new JPanel(new BorderLayout());
					checkBoxPanel.setBorder(new CompoundBorder(
							BorderFactory.createTitledBorder(PresentationPlugin.
							getInstance().getString("UpdatePresentationFromResultsAction."
													+ "AddIssuesFromCheckingResults.Title")),
							BorderFactory.createEmptyBorder(5, 5, 5, 5)));
					JPanel temp = new JPanel(new GridBagLayout());
					// One column grid. gridy is incremented before each add, so the first box sits
					// at row 1.
					GridBagConstraints gbc = new GridBagConstraints(
							0, 0, 1, 1, 1D, 0D, GridBagConstraints.
							NORTHWEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0);
					for (int i = 0; i < checkBoxes.length; i++)
					{
						checkBoxes[i].isEnabled();
						gbc.gridy++;
						if (i == (checkBoxes.length - 1))
						{
							// The last box gets vertical weight, so the boxes stay at the top when
							// the panel grows.
							gbc.weighty = 1D;
						}
						temp.add(checkBoxes[i], gbc);
					}

					// More than five rule sets are wrapped in a scroll pane with a preferred
					// height of 180.
					if (checkBoxes.length > 5)
					{
						JScrollPane sp = new JScrollPane(temp);
						sp.setBorder(null);
						Dimension size = temp.getSize();
						sp.setPreferredSize(new Dimension(size.width, 180));
						checkBoxPanel.add(sp, BorderLayout.CENTER);
					}
					else
					{
						checkBoxPanel.add(temp, BorderLayout.CENTER);
					}
				}
				return checkBoxPanel;
			}

			@Override
			protected JComponent getCustomComponent()
			{
				JPanel panel = new JPanel(new GridBagLayout());
				// The two option boxes sit above the rule-set panel, the second with a top inset
				// of 5. Only the rule-set panel takes extra height.
				GridBagConstraints gbc = new GridBagConstraints(
						0, 0, GridBagConstraints.REMAINDER, 1,
						1D, 1D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0);
				gbc.weighty = 0D;
				gbc.weightx = 1D;
				panel.add(addNewSlidesFromResults, gbc);

				gbc.insets.top = 5;
				gbc.gridy++;
				panel.add(removeNonExistingSlides, gbc);

				gbc.gridy++;
				gbc.weighty = 1D;
				panel.add(getCheckBoxPanel(), gbc);
				return panel;
			}
		}
	}

	/**
	 * The "rename presentation" action
	 */
	private final class RenamePresentationAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private RenamePresentationAction()
		{
			super("RenamePresentationAction", PresentationPlugin.getInstance().getResources(), 1);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			// Cancelling or entering only spaces leaves the name unchanged. Otherwise the trimmed
			// text is used, so "  Plan  " becomes "Plan", and a rename event is fired.
			Presentation presentation = getCurrentPresentation();
			if (presentation != null)
			{
				String title = PresentationPlugin.getInstance().getResources().getString("RenamePresentationAction.DIALOG_TITLE");
				String oldName = presentation.getName();
				String name = (String) JOptionPane.showInputDialog(
					getPresentationList(), "", title, JOptionPane.QUESTION_MESSAGE, null, null, oldName);
				if (name != null && name.trim().length() > 0)
				{
					presentation.setName(name.trim());
					getPresentationList().repaint();
					PresentationUtils.firePresentationRenamed(this);
					ProductModelHandlingPlugin.getInstance().setModelModified(false);
				}
			}
		}
	}

	/**
	 * The "change tracking id prefix" action
	 */
	private final class ChangePrefixAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private ChangePrefixAction()
		{
			super("ChangePrefixAction", PresentationPlugin.getInstance().getResources(), 1);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			// Unlike rename, the prefix is not trimmed and may be empty. Only cancelling, which
			// returns null, leaves it as it is. A slide-data change is fired so the views showing
			// slides refresh.
			Presentation presentaton = getCurrentPresentation();
			if (presentaton != null)
			{
				String title = PresentationPlugin.getInstance().getResources().getString("ChangePrefixAction.DIALOG_TITLE");
				String oldPrefix = presentaton.getTrackingIdPrefix();
				String prefix = (String) JOptionPane.showInputDialog(
					getPresentationList(), "", title, JOptionPane.QUESTION_MESSAGE, null, null, oldPrefix);
				if (prefix != null)
				{
					presentaton.setTrackingIdPrefix(prefix);
					getPresentationList().repaint();
					ProductModelHandlingPlugin.getInstance().setModelModified(false);
					PresentationUtils.fireSlideDataChanged(this);
				}
			}
		}
	}

	/**
	 * The "edit slide" action
	 */
	final class EditSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private final boolean createNewViewPoint;

		private EditSlideAction(final boolean createNewViewPoint)
		{
			// The flag picks the resource key. Only the edit variant gets an Enter accelerator,
			// triggered on key release.
			super((createNewViewPoint ? "ViewPointPanel.AddViewpointAction" :
				   "EditSlideAction"),
				  PresentationPlugin.getInstance().getResources(),
				  (createNewViewPoint ? 0 : 1));
			this.createNewViewPoint = createNewViewPoint;
			if (!createNewViewPoint)
			{
				putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true));
			}
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			editSlide(getCurrentSlide(), createNewViewPoint, false);
		}

		/**
		 * Shows the issue details view for the slide and optionally adds a new
		 * viewpoint to its source problem.
		 *
		 * @param slide the slide to be edited
		 * @param createNewViewPoint true to create a new viewpoint
		 * @param viewpointOnly true to show only viewpoint editor
		 * @return always true
		 */
		boolean editSlide(
			Slide slide, boolean createNewViewPoint, boolean viewpointOnly)
		{
			int outcome = 0;
			// A null slide only repaints the list. Otherwise the issue details view is made
			// visible first, so editing happens there.
			if (slide != null)
			{
				// only to show issue details view
				IssueDetailsView issueDetailsView =
					PresentationPlugin.getInstance().getIssueDetailsView();
				if (!issueDetailsView.isVisible())
				{
					issueDetailsView.setVisible(true);
				}
				if (createNewViewPoint)
				{
					ProblemStateInterface source = Problem.getSourceProblem(slide);
					// The new viewpoint is captured from the current model through update, takes
					// its location from the source problem and becomes the source's current
					// viewpoint.
					IssueViewpoint issueViewpoint = new IssueViewpoint();
					issueViewpoint.update(ProductModelHandlingPlugin.getInstance().getCurrentModel());
					issueViewpoint.setLocation(source.getLocation());
					source.setIssueViewpoint(issueViewpoint);
					Problem.markProblemModified(source);
					// propagateIssueViewPoints gets a copy of the source's viewpoint list, taken
					// after the new viewpoint was set.
					ArrayList modified = new ArrayList(source.getIssueViewpoints());
					Problem.propagateIssueViewPoints(
						source, source.getIssueViewpoint(), modified);
					PresentationUtils.fireSlideDataChanged(this);
				}
			}

			repaintPresentationList();
			return true;
		}
	}

	/**
	 * The "update slide" action
	 */
	final class UpdateSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private UpdateSlideAction()
		{
			super("UpdateSlideAction", PresentationPlugin.getInstance().getResources(), 0);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, true));
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			// Runs on a SwingWorker thread, reading the current slide there. Slides without a
			// model are skipped, and any exception is printed.
			new SwingWorker("UpdateSlideAction")
			{
				@Override
				public Object construct()
				{
					try
					{
						Slide slide = getCurrentSlide();
						if (slide != null)
						{
							if (slide.getModel() != null)
							{
								IssueViewpoint issueViewpoint = slide.getIssueViewpoint();
								// The guid is cleared, then the viewpoint is recaptured from the
								// slide's model and copied into the source's current viewpoint.
								issueViewpoint.setGuid(null);
								issueViewpoint.update(slide.getModel());
								ProblemStateInterface update = slide.getSource();
								if ( update != null)
								{
									IssueViewpoint updateVP = update.getIssueViewpoint();
									if (updateVP != null)
									{
										updateVP.set(issueViewpoint);
										Problem.markProblemModified(update);
									}
								}
								Problem.markProblemModified(slide);
								PresentationUtils.fireSlideDataChanged(this);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return null;
				}
			}.start();
		}
	}

	/**
	 * The "add slide" action, adds a new slide to the active presentation.
	 */
	final class AddSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		/** The panel the slides are added in; the worker reads it. */
		final PresentationPluginPanel panel = PresentationPluginPanel.this;

		private AddSlideAction()
		{
			super("AddSlideAction", PresentationPlugin.getInstance().getResources(), 1);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK, true));
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			// Guarded by isEnabled, so callers such as addToPesentationList must enable the action
			// before calling it directly.
			if (isEnabled()) {
				addSlide();
			}
		}

		private void addSlide()
		{
			// The actual slide creation happens in AddSlideWorker, started from here.
			AddSlideWorker worker = new AddSlideWorker(this, "AddSlideAction");
			worker.start();
		}
	}

	/**
	 * The "remove slide" action
	 */
	final class RemoveSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private RemoveSlideAction()
		{
			super("RemoveSlideAction", PresentationPlugin.getInstance().getResources(), 1);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			// Asks once with a singular or plural message. On yes, removes the slides from the
			// list model in reverse selection order.
			Slide[] slides = getCurrentSlides();
			if ( slides.length > 0 )
			{
				PresentationPlugin instance =
					PresentationPlugin.getInstance();
				String message = instance.getString((slides.length == 1) ?
													"RemoveSlideAction.Question.MESSAGE.ONE" :
													"RemoveSlideAction.Question.MESSAGE.MULTIPLE");
				String title = instance.getString("RemoveSlideAction.Question.TITLE");
				if (JOptionPane.showConfirmDialog(getWindowComponentFromEvent(event),
												  message,
												  title,
												  JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.YES_OPTION)
				{
					for (int i = slides.length - 1; i >= 0; --i)
					{
						getListModel().removeSlide((Problem) slides[i]);
					}
					// null is not a Slide, so the table selection is left to the list model, and
					// only the panel state is refreshed. Slide show stays enabled while slides
					// remain.
					setSelectedSlide(null, false);
					instance.getSlideShowAction().setEnabled(getListModel().getRowCount() > 0);
					ProductModelHandlingPlugin.getInstance().setModelModified(false);
				}
			}
		}
	}

	/**
	 * The "mark slides" action.
	 */
	public final class MarkSlidesAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private boolean mark = true;

		private MarkSlidesAction(final boolean mark)
		{
			super((mark ? "MarkSlidesAction" : "UnmarkSlidesAction"),
				  PresentationPlugin.getInstance().getResources(), 1);
			this.mark = mark;
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			if (isEnabled())
			{
				applyMark(getSlideList(), mark);
			}
		}

		private void applyMark(final JTable slideList, boolean mark)
		{
			// For each selected row, the Boolean goes into column 0 of the slide table model at
			// the converted model index.
			int[] indices = slideList.getSelectedRows();
			for (int i = 0; i < indices.length; ++i)
			{
				slideList.getModel().setValueAt(Boolean.valueOf(mark),
												slideList.convertRowIndexToModel(indices[i]), 0);
			}
		}

		public void checkEnabled()
		{
			// Uses the slideList field. Mark is enabled if some selected slide is unmarked, and
			// unmark if some is marked.
			setEnabled(slideList.atLeastOneMarkStateInSelection(!mark));
		}
	}

	/**
	 * The "copy slide" and "cut slide" action
	 */
	final class CopyOrCutSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		private final boolean cut;

		CopyOrCutSlideAction(final boolean cut)
		{
			super((cut ? "CutSlideAction" : "CopySlideAction"),
				  PresentationPlugin.getInstance().getResources(), 1);
			this.cut = cut;
			// Ctrl+X or Ctrl+C on key release. Enabled at start, but updateActionStates overrides
			// this on the first selection change.
			putValue("AcceleratorKey",
					 KeyStroke.getKeyStroke((cut ? KeyEvent.VK_X : KeyEvent.VK_C), InputEvent.CTRL_MASK, true));
			setEnabled(true);
		}

		@Override
		public void performAction(final ActionEvent e)
		{
			Slide[] slides = getCurrentSlides();
			if ((slides != null) && (slides.length > 0))
			{
				// Replaces any earlier copy or cut. Paste is enabled at once, and
				// updateActionStates recomputes this on the next selection change.
				slideTransferable = new SlideTransferable(slides, cut);
				pasteSlideAction.setEnabled(true);
			}
		}
	}

	/**
	 * Holds the slides that were copied or cut for pasting.
	 */
	private static class SlideTransferable implements Transferable
	{
		/**
		 * Kept only in the panel's field, not placed on a clipboard by the code shown. The flavor
		 * is compared by identity, so only this constant matches.
		 */
		private static final DataFlavor SLIDE_FLAVOR = new DataFlavor(Problem[].class, "Slide");

		private final ArrayList<Slide> slides;
		/**
		 * Mutable, because the first paste after a cut clears it and later pastes then duplicate.
		 */
		private boolean cut;

		SlideTransferable(Slide[] slides, boolean cut)
		{
			this.slides = new ArrayList<Slide>(Arrays.asList(slides));
			this.cut = cut;
		}

		@Override
		public Object getTransferData(DataFlavor flavor)
		{
			// Returns the transferable itself for any flavor.
			return this;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { SLIDE_FLAVOR };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return flavor == SLIDE_FLAVOR;
		}

		private boolean isCut()
		{
			return cut;
		}

		private void clearCut()
		{
			cut = false;
		}

		/**
		 * Drops the deleted slides and returns the remaining ones.
		 */
		private Slide[] getSlidesForPaste()
		{
			// Deleted slides are removed from the held list for good. Example: 3 held, 1 deleted,
			// returns 2 and keeps 2.
			Iterator iterator = slides.iterator();
			while (iterator.hasNext())
			{
				if (((Problem) iterator.next()).isDeleted())
				{
					iterator.remove();
				}
			}
			return slides.toArray(new Slide[slides.size()]);
		}
	}

	/**
	 * The "paste slide" action
	 */
	final class PasteSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		public PasteSlideAction()
		{
			super("PasteSlideAction", PresentationPlugin.getInstance().getResources(), 1);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, true));
			setEnabled(true);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			Slide slide;
			if (slideTransferable != null)
			{
				// The paste target is the first slide selected in the issue sorter panel, not in
				// the slide table. Without one, nothing is pasted.
				slide = getIssueSorterListPanel().getFirstSelectedSlide();
				if (slide == null)
				{
					return;
				}
				// The target's sorter key is cast to Integer and used as the insertion position in
				// the target's presentation.
				int position = (Integer) slide.getSorterKey();
				Presentation presentation = slide.getPresentation();
				Slide[] slides = slideTransferable.getSlidesForPaste();
				if (!slideTransferable.isCut())
				{
					Model model = presentation.getModel();
					for (int i = 0; i < slides.length; i++)
					{
						// A copy builds a new Slide per source in the target presentation's model.
						// A cut inserts the same objects and clears the flag.
						slides[i] = new Slide(model, slides[i]);
					}
				}
				else
				{
					slideTransferable.clearCut();
				}
				presentation.insertSlides(slides, position);
				ProductModelHandlingPlugin.getInstance().setModelModified(false);

				if (getListModel().isShowOnlyMarkedIssues())
				{
					// add all pasted slides to the marked slide list
					getListModel().getMarkedSlides().addAll(Arrays.asList(slides));
				}

				// Listeners are notified before the pasted slides are added to the sorter
				// selection.
				PresentationUtils.fireSlideAdded(this);

				for (Slide newSlide : slides)
				{
					getIssueSorterListPanel().addToSelection(newSlide);
				}
			}
		}
	}

	private final class PreviousViewPointAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private PreviousViewPointAction()
		{
			super("PreviousViewPointAction", PresentationPlugin.getInstance().getResources(), 0);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			selectPreviousViewpoint();
		}
	}

	private final class NextViewpointAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private NextViewpointAction()
		{
			super("NextViewpointAction", PresentationPlugin.getInstance().getResources(), 0);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			selectNextViewpoint();
		}
	}

	private final class PreviousSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private PreviousSlideAction()
		{
			super("BackwardAction", PresentationPlugin.getInstance().getResources(), 0);
			setEnabled(false);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			// -1, meaning no single selection, and the first slide both fail the test, so nothing
			// happens.
			int slideIndex = getCurrentSlideIndexInModel();
			if (slideIndex > 0 && slideIndex < getListModel().getRowCount())
			{
				showSlideAt(--slideIndex);
			}
		}
	}

	private final class NextSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private NextSlideAction()
		{
			super("ForwardAction", PresentationPlugin.getInstance().getResources(), 0);
			setEnabled(false);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			int slideIndex = getCurrentSlideIndexInModel();
			// Moves only when a single slide is selected and it is not the last.
			if (slideIndex >= 0 && slideIndex < getListModel().getRowCount() - 1)
			{
				showSlideAt(++slideIndex);
			}
		}
	}

	/**
	 * Shows the last slide
	 */
	private final class LastSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private LastSlideAction()
		{
			super("EndAction", PresentationPlugin.getInstance().getResources(), 0);
			setEnabled(false);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			// Targets the last model row, whatever the current selection.
			showSlideAt(getListModel().getRowCount() - 1);
		}
	}

	private final class FirstSlideAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private FirstSlideAction()
		{
			super("StartAction", PresentationPlugin.getInstance().getResources(), 0);
			setEnabled(false);
		}

		@Override
		public void performAction(final ActionEvent event)
		{
			// Targets model row 0, which showSlideAt converts to its view position.
			showSlideAt(0);
		}
	}

	/**
	 * The "import BCF" action
	 */
	private final class ImportBCFAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private ImportBCFAction()
		{
			super("ImportBCFAction", PresentationPlugin.getInstance().getResources(), 1);
			setEnabled(true);
		}

		@Override
		public void performAction(ActionEvent event)
		{
			String title = PresentationPlugin.getInstance().getString("ImportBCFAction.TITLE");

			// Both BCF filters are offered, starting in the remembered folder.
			FileChooserExtension fc = new FileChooserExtension(title, getLastBCFFolder(), new FileTypeFilter[] {FileTypeFilter.BCF_FILE_FILTER, FileTypeFilter.BCFZIP_FILE_FILTER});
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			fc.setMultiSelectionEnabled(false);
			fc.setCurrentDirectory(getLastBCFFolder());

			if (fc.showOpenDialog(PresentationPluginPanel.this) == JFileChooser.APPROVE_OPTION)
			{
				final File file = fc.getSelectedFile();
				// The folder is remembered as soon as the file is chosen, before the import runs.
				setLastBCFFolder(file.getParentFile());

				// The import runs on a SwingWorker thread so the dialog closes at once.
				new SwingWorker("Import Bcf")
				{
					@Override
					public Object construct()
					{
						importFile(file);
						return null;
					}
				}.start();
			}
		}

		private void importFile(File file)
		{
			boolean importSuccess = false;
			// Imports into the current presentation; with none selected, nothing happens and no
			// message is shown.
			Presentation newPresentation = getCurrentPresentation();
			if ( newPresentation != null )
			{
				try
				{
					importSuccess = importBcfFile(file, newPresentation);
					// Refreshes actions without showing a viewpoint, then repaints both tables so
					// the new slide counts appear.
					slideSelectionHasChanged(false);
					getSlideList().repaint();
					getPresentationList().repaint();
				}
				catch (IOException ioe)
				{
					AbstractReport.showIOExceptionMessage(PresentationPluginPanel.this, file, ioe);
					LOG.error("Error in importing of the BCF file: {}", file.getAbsolutePath(), ioe);
				}
				catch (Exception e)
				{
					LOG.error("Error while importing of the BCF file: {}", file.getAbsolutePath(), e);
				}
				finally
				{
					if ( importSuccess )
					{
						PresentationPlugin.getInstance().getPanel().getListModel().updateSlideList();
					}
					else
					{
						PresentationPlugin.getInstance().getPanel().removePresentation(newPresentation);
					}
				}
				// A false result or an exception both end in the generic BCF import error dialog.
				if ( !importSuccess )
				{
					PresentationPlugin instance = PresentationPlugin.getInstance();
					JOptionPane.showMessageDialog(null,
												  instance.getString("BCFImporter.Message", file),
												  instance.getString("BCFImporter.Title"),
												  JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	private final class ImportExcelAction extends RunDataSourceWizardAction
	{
		private static final long serialVersionUID = 1L;

		public ImportExcelAction()
		{
			super(ExternalDataPlugin.getInstance(),
					PresentationPlugin.getInstance().getDataSourceRequirementSolutionMap());
		}

		@Override
		public void performAction(ActionEvent e)
		{
			// The shared requirement map is cleared and seeded with the plugin's requirement
			// mapped to null before the wizard runs.
			DataSourceRequirementSolutionMap solution = this.getRequirementSolutionMap();
			solution.clear();
			solution.put(PresentationPlugin.getInstance().getDataSourceRequirement(), null);

			super.performAction(e);

			// Reading the selected solution right after the wizard call requires the wizard to
			// have finished. A null solution means nothing is converted.
			DataSourceSolution dss = solution.getSelectedDataSourceSolution();
			if (dss != null) {
				PresentationImportUtils.convertTableModelToPresentation(dss.getTableModel());
			}
		}
	}

	/**
	 * The "search presentation for related problems" action
	 */
	public final class SearchPresentationAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		private PresentationSearchDialog presentationSearchDialog = null;

		private SearchPresentationAction()
		{
			super("SearchPresentationAction", PresentationPlugin.getInstance().getResources(), 0);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK, true));
		}

		@Override
		public void performAction(ActionEvent event)
		{
			if ( isEnabled() )
			{
				// Created and centred only on first use, then reused. Invoking the action while
				// the dialog is showing does nothing.
				if ( presentationSearchDialog == null )
				{
					presentationSearchDialog = new PresentationSearchDialog();
					Ui.centerInContainer(
						presentationSearchDialog, getWindowComponentFromEvent(event));
				}
				if ( !presentationSearchDialog.isShowing() )
				{
					presentationSearchDialog.setVisible(true);
				}
			}
		}
	}

	/**
	 * The "show in results" action
	 */
	public final class ShowInResultsAction extends AbstractSafAction implements Runnable
	{
		private static final long serialVersionUID = 1L;

		private ShowInResultsAction()
		{
			super("ShowInResultsAction", PresentationPlugin.getInstance().getResources(), 0);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK, true));
		}

		@Override
		public void performAction(ActionEvent event)
		{
			if ( isEnabled() )
			{
				// Deferred with invokeLater; run then does the work.
				SwingUtilities.invokeLater(this);
			}
		}
		/**
		 * Selects problems referred from the selected slides in the "Checking Results"-view.
		 */
		@Override
		public void run()
		{
			Slide[] slides = PresentationPlugin.getInstance().getPanel().getCurrentSlides();
			// Tries the slides in selection order and stops at the first whose source could be
			// selected, so at most one source is selected in the results view.
			for ( int i = 0, len = slides.length; i < len; ++i )
			{
				if ( CheckingPluginUI.select(slides[i].getSource()) )
				{
					// Leave if something could be selected
					return;
				}
			}
		}
	}

	/**
	 * Interceptor for the popup invocation.
	 */
	private final class PresentationListMouseListener
		extends PopupMenuListener
	{
		@Override
		public void mouseClicked(final MouseEvent event)
		{
			super.mouseClicked(event);
			// A single left click in column 1 on a row holding a presentation runs the synchronize
			// action with a null event. The clicked row itself is not passed to the action.
			if ( SwingUtilities.isLeftMouseButton(event) &&
					(event.getClickCount() == 1) &&
					(event.getSource() == getPresentationList()) &&
					(getPresentationList().columnAtPoint(event.getPoint()) == 1) )
			{
				BCFAccessor bcfAccessor = PresentationPlugin.getInstance().getBCFAccessor();
				int rowIndex = getPresentationList().rowAtPoint(event.getPoint());
				Presentation presentation = (Presentation)getPresentationTableModel().getValueAt(rowIndex, 0);
				if ((bcfAccessor != null) && (presentation != null))
				{
					Action action = bcfAccessor.getSynchronizeAction();
					if (action != null)
					{
						action.actionPerformed(null);
					}
				}
			}
		}

		@Override
		public void showPopup(final MouseEvent event)
		{
			// The clicked row becomes current even though the selection is unchanged. Clicking
			// outside the rows gives row -1 and a null presentation, which disables the actions.
			int rowIndex = getPresentationList().rowAtPoint(event.getPoint());
			Presentation presentation = (Presentation)getPresentationTableModel().getValueAt(rowIndex, 0);
			getPresentationTableModel().setCurrentPresentation(presentation);
			boolean enabled = (presentation != null);
			renamePresentationAction.setEnabled(enabled);
			changePrefixAction.setEnabled(enabled);
			PresentationPlugin.getInstance().getRemovePresentationAction().setEnabled(enabled);
			updatePresentationFromBCFAction.setEnabled(enabled);
			// Short-circuit evaluation keeps getRelated from running on null. The action is
			// enabled only for presentations with PresentedIn relations.
			updatePresentationFromResultsAction.setEnabled(enabled && !presentation.getRelated(PresentedIn.class, false).isEmpty());
			searchPresentationAction.setEnabled(presentation != null && !presentation.getSlides().isEmpty());

			BCFAccessor bcfAccessor = PresentationPlugin.getInstance().getBCFAccessor();
			if (bcfAccessor != null)
			{
				Action action = bcfAccessor.getSynchronizeAction();
				if (action != null)
				{
					action.setEnabled(enabled);
				}
			}

			getPresentationPopup().show((Component)event.getSource(),
										event.getX(), event.getY());
		}
	}

	class PresentationTableCellRenderer extends ItemTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The synchronize icon and tooltip are looked up once. synchLoaded is set even when the
		 * action is null, so the lookup is never retried.
		 */
		private boolean synchLoaded = false;
		private Icon synchIcon = null;
		private String synchTooltip = null;

		private void loadSynchronizeIcon(BCFAccessor accessor)
		{
			if (!synchLoaded && accessor != null)
			{
				Action syncAction = accessor.getSynchronizeAction();
				if (syncAction != null)
				{
					synchIcon = (Icon) syncAction.getValue(Action.SMALL_ICON);
					synchTooltip = (String) syncAction.getValue(Action.SHORT_DESCRIPTION);
				}
				synchLoaded = true;
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex)
		{
			Component c = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, rowIndex, columnIndex);
			// Clears the icon, text and tooltip the base renderer set, so each column fills only
			// what it needs.
			setIcon(null);
			setText(null);
			setToolTipText(null);

			if (isSelected)
			{
				c.setBackground(highlightColor);
				c.setForeground(Color.BLACK);
			}

			// The current presentation's row uses the table's selection colours, which override
			// the highlight colour set just above.
			if (getPresentationTableModel().getValueAt(rowIndex, 0).
					equals(getPresentationTableModel().getCurrentPresentation()))
			{
				c.setForeground(table.getSelectionForeground());
				c.setBackground(table.getSelectionBackground());
			}

			if (columnIndex == 0)
			{
				if (value instanceof Presentation)
				{
					Presentation p = (Presentation) value;
					// Shows toString plus the slide count, for example "Review (4)", escaped
					// through getHtmlEscapedString.
					StringBuilder sb = new StringBuilder();
					sb.append(p.toString());
					sb.append(" (").append(p.getSlides().size()).append(')');
					String text = com.renlerex.util.string.StringUtils.getHtmlEscapedString(sb.toString(), true);

					setIcon(presentationIcon);
					setText(text);
				}
			}
			else if (columnIndex == 1)
			{
				// The icon appears only while an accessor exists and the row holds a presentation.
				BCFAccessor accessor = PresentationPlugin.getInstance().getBCFAccessor();
				Object presentationData = table.getValueAt(rowIndex, 0);
				if (accessor != null && presentationData instanceof Presentation)
				{
					loadSynchronizeIcon(accessor);
					setIcon(synchIcon);
					setToolTipText(synchTooltip);
				}
			}
			return c;
		}
	}

	/**
	 * The model for presentation lists table
	 */
	class PresentationTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Kept sorted by title after every add. The current presentation is tracked separately and
		 * is not cleared when removed from the list.
		 */
		private final ArrayList<Presentation> list = new ArrayList<Presentation>();
		private Presentation currentPresentation = null;

		public void add(Presentation presentation)
		{
			list.add(presentation);
			// The whole list is re-sorted, and rows 0 to size-1 are reported as inserted. Example:
			// adding a fourth presentation reports rows 0 to 3.
			Collections.sort(list, getPresentationByTitle());
			fireTableRowsInserted(0, list.size() - 1);
		}

		public void remove(Presentation presentation)
		{
			list.remove(presentation);
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return list.size();
		}
		@Override
		public int getColumnCount() {
			return 2;
		}
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Column 1 always yields null, since its cell is drawn by the renderer. Out-of-range
			// rows also yield null.
			return (columnIndex == 0
				&& rowIndex > -1 && rowIndex < list.size() ? list.get(rowIndex) : null);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0: return Presentation.class;
				case 1: return Icon.class;
				default: return Object.class;
			}
		}

		public void clear()
		{
			list.clear();
			fireTableDataChanged();
		}

		public int indexOf(Presentation p)
		{
			return list.indexOf(p);
		}

		public void setCurrentPresentation(Presentation presentation)
		{
			currentPresentation = presentation;
			// Repaints because the renderer colours the current row differently.
			getPresentationList().repaint();
		}

		public Presentation getCurrentPresentation()
		{
			return currentPresentation;
		}
	}

	class SlideHyperlinkMenu extends AbstractHyperlinkMenu
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean isValidSelection()
		{
			// Any selected row counts as valid, so the menu also works with several slides
			// selected.
			return (PresentationPluginPanel.this.getSlideList().getSelectedRow() >= 0);
		}

		@Override
		protected Collection<Item> getSelectedItems()
		{
			// Each slide is included along with its source when that is a Problem or
			// ProblemCategory. For a ComponentProblemState, the source's component is included
			// instead, if it is an Item.
			Slide[] slides = PresentationPluginPanel.this.getCurrentSlides();
			Collection<Item> dataItems = new ArrayList<Item>();
			for (Slide s : slides)
			{
				dataItems.add(s);
				ProblemStateInterface psi = s.getSource();
				if (psi != null)
				{
					if (psi instanceof Problem)
					{
						dataItems.add((Item)psi);
					}
					else if (psi instanceof ProblemCategory)
					{
						dataItems.add((Item)psi);
					}
					else if (psi instanceof ComponentProblemState)
					{
						IComponent c = ((ComponentProblemState)psi).getComponent();
						if (c instanceof Item)
						{
							dataItems.add((Item)c);
						}
					}
				}
			}
			return dataItems;
		}

		@Override
		protected Collection<HyperlinkFilter<Item>> getSelectedFilters()
		{
			// Returns the inherited fixedFilterList unchanged.
			return fixedFilterList;
		}
	}
}
