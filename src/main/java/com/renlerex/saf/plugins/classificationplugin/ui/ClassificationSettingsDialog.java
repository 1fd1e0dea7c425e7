/*
 * Edits one classification in a non-modal dialog with tabs for general settings, rules, and tables
 * of unclassified and classified model components. All edits go to a working copy,
 * dataClassification, made in the constructor; okPressed and the save actions copy it back into
 * the edited classification through applyChanges. The two component tables are built by
 * ClassifiedTableModel.rebuildRows, which groups entities with identical column values into rows
 * and takes each name from a manual entry, an IFC reference or the rules, in that order. Manual
 * names typed in those tables are recorded by row index in modifiedRows, folded into
 * classifiedEntities by syncManualClassifications, and written to the model on OK. Selection
 * changes in any table collect the matching components by material and pass them to the component
 * viewer and the visualizer.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.FilterTablePanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.TipManager;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafCheckBox;
import com.renlerex.saf.core.ui.SafDatePicker;
import com.renlerex.saf.core.ui.SafRadioButton;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.core.ui.ShowInfoAction;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationColumn;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginStateChangedEvent;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.classificationplugin.ClassificationVisualizationTask;
import com.renlerex.saf.plugins.classificationplugin.Classifies;
import com.renlerex.saf.plugins.classificationplugin.ComponentClassificationColumn;
import com.renlerex.saf.plugins.classificationplugin.DateConstraints;
import com.renlerex.saf.plugins.classificationplugin.NumericConstraints;
import com.renlerex.saf.plugins.classificationplugin.SpaceClassification;
import com.renlerex.saf.plugins.classificationplugin.listmodels.InfoClassGetter;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.MaterialTableCellRenderer;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.autocomplete.ComboBoxCellEditor;

/**
 * The tab pane returned by getCustomComponent is the dialog body, and getButtons adds the two save
 * buttons in front of the inherited ones for super users.
 */
@ExtensionInterface
public class ClassificationSettingsDialog extends OkCancelDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * saveAction and saveAsAction exist only for super users and are null otherwise, so every use
	 * of them is guarded by isSuperUser.
	 */
	private final SaveAction saveAction;
	private final SaveAsAction saveAsAction;
	private JButton saveButton;
	private JButton saveAsButton;

	private final RemoveColumnAction removeColumnAction = new RemoveColumnAction();
	private final NewColumnAction newColumnAction = new NewColumnAction();
	private final RefreshAction refreshAction = new RefreshAction();
	private final VisualizationToggleAction visualizationToggleAction = new VisualizationToggleAction();
	private final ShowSelectionBasketAction showSelectionBasketAction = new ShowSelectionBasketAction();

	/**
	 * classification is the object being edited and is written only through applyChanges;
	 * dataClassification is the copy that the tables, check boxes and editors change while the
	 * dialog is open.
	 */
	private Classification classification = null;
	private Classification dataClassification = null;
	private ClassificationTable classificationSettingsTable = null;
	private ClassifiedTable notClassifiedTable = null;
	private ClassifiedTable classifiedTable = null;
	private JCheckBox showUnclassifieCheckBox = null;
	private JCheckBox lockCheckBox = null;
	private SafCheckBox multipleNamesCheckBox = null;
	private SafCheckBox datesAsNamesCheckBox = null;
	private ClassificationMethodRadioButton firstmatchButton = null;
	private ClassificationMethodRadioButton bestmatchButton = null;
	private ClassificationMethodRadioButton allMatchingButton = null;
	private DefaultNamesTable defaultNamesTable;

	private ClassificationParametersPanel parametersPanel = null;

	/**
	 * Editor for classification-name cells; it is fetched again from dataClassification whenever
	 * the name mode changes, because SetClassificationNameAction casts it to the multi-name or
	 * single-name editor type according to the current mode.
	 */
	private ClassificationTableCellEditorInterface classificationTableCellEditor;

	/**
	 * One combo-box editor shared by every component-class column of the rules table; its class
	 * list is rebuilt by refreshComboModel on tab changes and after an import.
	 */
	private final ClassEditor classEditor = new ClassEditor(new JComboBox<>());

	private final ClassifiedTableModel classifiedTableModel;
	private final ClassifiedTableModel notClassifiedTableModel;

	/**
	 * Filled once by the constructor's model scan: entities with no reference, with an IFC
	 * reference, and with a manual name, each keyed by entity.
	 */
	private final HashSet<Entity> notClassifiedEntities = new HashSet<Entity>();
	private final HashMap<Entity, String> ifcClassificationReferences = new HashMap<Entity, String>();
	/**
	 * classifiedEntities maps each manually named entity to its name; syncManualClassifications
	 * updates it from edited rows and okPressed writes it into the classification.
	 * savedClassifiedEntities is the constructor-time snapshot that okPressed compares with it to
	 * detect manual changes.
	 */
	private final HashMap<Entity, String> classifiedEntities = new HashMap<Entity, String>();
	private final HashMap<Entity, String> savedClassifiedEntities = new HashMap<Entity, String>();

	private JTabbedPane tabbedPane;
	private final Tabs[] tabs;
	/**
	 * True when the edited classification is not imported and has an empty name or a name the
	 * plugin does not know; okPressed then adds it to the model and to the current
	 * classifications.
	 */
	private boolean isNewClassification;

	private final boolean isSuperUser = DefaultPlugIn.isSMCMainUser();

	/**
	 * Gates OK, and for super users both save actions, on a non-blank name. Example: a name of two
	 * spaces trims to empty, so all three are disabled. Most edit listeners call this so the
	 * buttons follow every change.
	 */
	void updateOkEnabled() {
		boolean textNotEmpty = getParametersPanel().getTextField().getText().trim().length() > 0;
		if (isSuperUser) {
			saveAction.setEnabled(textNotEmpty);
			saveAsAction.setEnabled(textNotEmpty);
		}
		getOkButton().setEnabled(textNotEmpty);
	}

	@Override
	protected Vector<JButton> getButtons() {
		Vector<JButton> buttonsVector = super.getButtons();
		// Inserting both at index 0 puts the second inserted button first, so the order becomes
		// saveAsButton, saveButton, then the inherited buttons. Without a super user or the
		// General tab both fields stay null, and the tab listener then skips them.
		if (isSuperUser && containsTab(Tabs.General, tabs)) {
			saveButton = new JButton(saveAsAction);
			saveAsButton = new JButton(saveAction);
			buttonsVector.insertElementAt(saveButton, 0);
			buttonsVector.insertElementAt(saveAsButton, 0);
		}
		return buttonsVector;
	}

	/**
	 * Creates new ClassificationSettingsDialog
	 *
	 * @param classification  classification to be edited
	 * @param visibleTab      defines which tab is set visible at the beginning
	 * @param tabs            tabs will be shown
	 * @param useSelectionSet filter the entities based on selection basket
	 */
	public ClassificationSettingsDialog(Classification classification, Tabs visibleTab, Tabs[] tabs, boolean useSelectionSet) {
		super(buildDialogTitle(classification));

		// Example: a non-imported classification named "Walls" that the plugin cannot find by that
		// name counts as new, as does one with an empty name; an imported one never does.
		isNewClassification = !classification.isImported() && (classification.getName().length() == 0
				|| ClassificationPlugin.getInstance().getClassification(classification.getName()) == null);

		this.tabs = tabs;
		showSelectionBasketAction.setSelected(useSelectionSet);

		setModal(false);

		this.classification = classification;
		// The copy receives every edit; the edited classification changes only when applyChanges
		// runs.
		dataClassification = classification.createCopy();

		// Created before initialize because isUnLocked reads lockCheckBox directly and is called
		// while the tables and popup menus are being built.
		getLockCheckBox();

		classificationTableCellEditor = (ClassificationTableCellEditorInterface) dataClassification.getTableCellEditor();

		// Both row models listen to the rules model so that a structure change there, such as a
		// rule column added or removed, also renews their columns.
		classifiedTableModel = new ClassifiedTableModel(true);
		notClassifiedTableModel = new ClassifiedTableModel(false);

		dataClassification.getTableModel().addTableModelListener(classifiedTableModel);
		dataClassification.getTableModel().addTableModelListener(notClassifiedTableModel);

		// Both fields are final, so each branch assigns them; they are set before
		// updateEnableStates below, which enables or disables them for super users.
		if (isSuperUser) {
			saveAction = new SaveAction();
			saveAsAction = new SaveAsAction();
		} else {
			saveAction = null;
			saveAsAction = null;
		}

		initialize();

		if (this.classification.getName() == null || this.classification.getName().length() == 0) {
			setFocusComponent(getParametersPanel().getTextField());
		}

		updateEnableStates();

		// Column auto-resize is re-evaluated for all three tables on every resize, since whether
		// the columns fit depends on the viewport width.
		addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
				// nothing to do here
			}

			@Override
			public void componentResized(ComponentEvent e) {
				adjustColumnResize(getSettingsTable());
				adjustColumnResize(getUnclassifiedTable());
				adjustColumnResize(getClassifiedTable());
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				// nothing to do here
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				// nothing to do here
			}
		});

		// The first tip callout is shown only when editing is allowed.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent event) {
				if (isUnLocked()) {
					TipManager.showNextCallout(ClassificationSettingsDialog.this, true);
				}
			}
		});

		// Collect all elements that (still) present in the model

		Class<?>[] searchClasses = dataClassification.getClassificationClasses();
		// Each entity of the searched classes that passes the copy's filter is sorted by its
		// existing reference in the edited classification: none, IFC or manual; references from
		// any other source are not recorded. With no open model all three collections stay empty.
		SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		if (model != null) {
			for (int i = 0; i < searchClasses.length; i++) {
				Enumeration<?> entities = model.getEntities(searchClasses[i], dataClassification.getFilter());
				while (entities.hasMoreElements()) {
					Entity entity = (Entity) entities.nextElement();
					ClassificationReference cr = classification.getClassificationReference(entity);
					if (cr == null) {
						notClassifiedEntities.add(entity);
					} else if (cr.getSource() == ClassificationReference.Source.IFC) {
						ifcClassificationReferences.put(entity, cr.getName());
					} else if (cr.getSource() == ClassificationReference.Source.MANUAL) {
						classifiedEntities.put(entity, cr.getName());
					}
				}
			}
		}
		// Snapshot taken before any table edit, so okPressed can tell whether manual names
		// changed.
		savedClassifiedEntities.putAll(classifiedEntities);

		// refreshTables first folds pending row edits into classifiedEntities, then rebuilds both
		// component tables.
		refreshTables();

		// Set initial panel visible

		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			if (tabbedPane.getTitleAt(i).equals(visibleTab.toString())) {
				tabbedPane.setSelectedIndex(i);
				break;
			}
		}

	}

	@Override
	protected void okPressed() {
		// Pending manual edits must be folded into classifiedEntities before the comparison with
		// the saved snapshot below.
		syncManualClassifications();

		classification.setSortOrder(dataClassification.getSortColumn(), dataClassification.getSortOrder());

		// These values are captured before applyChanges, which writes into this same
		// classification object; changed holds the previous show-unclassified flag.
		boolean changed = classification.isShowUnclassified();
		String name = classification.getName();
		Vector<?> filters = classification.getFilters();

		Classification dialogClassification = applyChanges();

		boolean isDataModified = dialogClassification.apply();

		// isSettingsChanged, computed next, is false only for an existing classification whose
		// show-unclassified flag, name and filters are all unchanged; a new classification always
		// counts as changed.
		String dialogClassificationName = dialogClassification.getName();
		// New name or changed settings
		boolean isSettingsChanged = !isNewClassification && changed == dialogClassification.isShowUnclassified()
				&& name.equals(dialogClassificationName) && filters.equals(dialogClassification.getFilters())
				? false
				: true;

		// Refresh model
		if (!savedClassifiedEntities.equals(classifiedEntities)) {
			// When manual names differ from the snapshot, all manual references are replaced by
			// the current map, each set with an empty third argument and the MANUAL source, and
			// the change counts as a settings change.
			dialogClassification.removeManualSettings();
			Set<Entity> set = classifiedEntities.keySet();
			for (Entity entity : set) {
				dialogClassification.setClassification(entity, classifiedEntities.get(entity), "",
						ClassificationReference.Source.MANUAL);
			}
			isSettingsChanged = true;
		}

		// Set model modified
		if (!isDataModified && isSettingsChanged) {
			// The model is marked modified here only when apply reported no data change but
			// settings did change.
			ProductModelHandlingPlugin.getInstance().setModelModified(true);
		}

		ClassificationPlugin classificationPlugin = ClassificationPlugin.getInstance();

		// If a classification with same name already exists and it's not this same classification, it can't be saved with same name
		Classification currentClassification = classificationPlugin.getClassification(dialogClassificationName);
		// A different classification already holds the new name: the user is told, the old name is
		// put back when the name field is editable, and the dialog stays open. applyChanges and
		// apply have already run on the classification at this point.
		if (currentClassification != null && currentClassification != dialogClassification) {
			JOptionPane.showMessageDialog(this,
					ClassificationPlugin.getInstance().getString("ClassificationSettingsDialog.ClassificationAlreadyExists", dialogClassificationName));
			JTextField nameField = getParametersPanel().getTextField();
			if (nameField.isEditable()) {
				nameField.setText(name);
				dialogClassification.setName(name);
			}
			return;
		}

		// A rename makes the plugin refresh its list of current classifications.
		if (!name.equals(dialogClassificationName)) {
			classificationPlugin.updateCurrentClassifications();
		}

		ClassificationPluginPanel classificationPluginPanel = classificationPlugin.getClassificationPanel();
		classificationPluginPanel.setSelectedClassification(dialogClassification);
		classificationPluginPanel.visualizeSelected();

		// Panel data is refreshed only when rule data changed or the classification is new, while
		// the state-changed event below fires when either data or settings changed.
		if (isDataModified || isNewClassification) {
			classificationPluginPanel.updateData();
		}

		if (isNewClassification) {
			classificationPlugin.addClassificationToModel(dialogClassification);
			classificationPlugin.addToCurrentClassifications(dialogClassification);
		}

		if (isDataModified || isSettingsChanged) {
			classificationPlugin.firePlugInStateChangedEvent(
					new ClassificationPluginStateChangedEvent(classificationPlugin, classificationPlugin,
							4, dialogClassification));
		}
		classificationPlugin.updateToolbar();

		super.okPressed();
	}

	@Override
	public void setVisible(boolean visible) {
		// Any call that hides the dialog unregisters it from the plugin for the edited
		// classification.
		super.setVisible(visible);
		if (!visible) {
			ClassificationPlugin.getInstance().unregisterSettingsDialog(classification);
		}
	}

	/**
	 * Drops deleted entities from every row of both component tables and removes rows left with no
	 * entities. Rows are walked from the end so removing row i does not shift rows not yet
	 * visited, and each removal fires its own delete event.
	 */
	public void removeDeletedEntities() {
		ClassifiedTableModel[] models = new ClassifiedTableModel[] { classifiedTableModel, notClassifiedTableModel };

		ArrayList<Entity> toBeRemoved = new ArrayList<Entity>();
		for (ClassifiedTableModel model : models) {
			for (int i = model.getRowCount() - 1; i >= 0; i--) {
				ClassificationRow row = model.rows.get(i);
				toBeRemoved.clear();
				for (Entity entity : row.entities) {
					if (entity.isDeleted()) {
						toBeRemoved.add(entity);
					}
				}
				row.entities.removeAll(toBeRemoved);
				if (row.entities.isEmpty()) {
					model.rows.remove(i);
					model.fireTableRowsDeleted(i, i);
				}
			}
		}
	}

	/**
	 * The sync must come before rebuildRows: modifiedRows holds indices into the current rows,
	 * which rebuildRows discards and re-sorts.
	 */
	private void refreshTables() {
		HashMap<Entity, String> manualClassifications = syncManualClassifications();
		classifiedTableModel.rebuildRows(manualClassifications);
		notClassifiedTableModel.rebuildRows(manualClassifications);

		adjustColumnResize(getUnclassifiedTable());
		adjustColumnResize(getClassifiedTable());
	}

	/**
	 * For each row edited since the last sync, a non-empty name is stored for every entity of that
	 * row, and a null or empty name removes them. Each model's set of edited rows is then cleared.
	 * The returned map is the classifiedEntities field itself, not a copy.
	 */
	private HashMap<Entity, String> syncManualClassifications() {
		ClassifiedTableModel[] models = new ClassifiedTableModel[] { classifiedTableModel, notClassifiedTableModel };
		for (ClassifiedTableModel model : models) {
			for (Integer row : model.modifiedRows) {
				ClassificationRow classificationRow = model.rows.get(row);
				String manualName = classificationRow.getManualName();
				if (manualName != null && !manualName.isEmpty()) {
					for (Entity entity : classificationRow.entities) {
						classifiedEntities.put(entity, manualName);
					}
				} else {
					for (Entity entity : classificationRow.entities) {
						classifiedEntities.remove(entity);
					}
				}
			}
			model.modifiedRows.clear();
		}
		return classifiedEntities;
	}

	private DefaultNamesTable getDefaultNamesTable() {
		if (defaultNamesTable == null) {
			defaultNamesTable = new DefaultNamesTable();
		}
		return defaultNamesTable;
	}

	/**
	 * Create the JPanel that collects all the classification parameters that are used to name the building components.
	 *
	 * @return JPanel
	 */
	private ClassificationParametersPanel getParametersPanel() {
		// Built once; the anonymous subclass hooks name edits into updateOkEnabled.
		if (parametersPanel == null) {
			// Create the panel
			parametersPanel = new ClassificationParametersPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void nameListener() {
					super.nameListener();
					updateOkEnabled();
				}
			};

			// Space classifications do not allow filter edits; applyChanges and the tab listener
			// then skip copying filters.
			if (dataClassification instanceof SpaceClassification) {
				parametersPanel.getFilterPanel().setEnabled(false);
			}

			// The four check boxes stack in grid column 1 from row 5 downward, each one row below
			// the previous.
			GridBagConstraints cte = new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE,
					new Insets(5, 5, 0, 0), 1, 1);
			parametersPanel.add(getLockCheckBox(), cte);

			cte.gridy++;
			parametersPanel.add(getMultipleNamesCheckBox(), cte);

			cte.gridy++;
			parametersPanel.add(getDatesAsNamesCheckBox(), cte);

			cte.gridy++;
			parametersPanel.add(getShowUnclassifiedCheckBox(), cte);

			parametersPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			// Default format classification names
			GridBagConstraints cte2 = new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHEAST,
					GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0);

			// Grid column 2 holds the info button in row 0 and, below it, the default names panel
			// spanning eight rows and filling both directions.
			DefaultViewToolBar toolBar = new DefaultViewToolBar();
			String description = ClassificationPlugin.getInstance().getString("ClassificationRulesGeneralInfo");
			ShowInfoAction showInfoAction = new ShowInfoAction(description, 1);
			toolBar.add(showInfoAction);
			parametersPanel.add(toolBar, cte2);

			cte2.gridy++;
			cte2.weighty = 1;
			cte2.gridheight = 8;
			cte2.weightx = 0.5;
			cte2.fill = GridBagConstraints.BOTH;
			cte2.anchor = GridBagConstraints.NORTHWEST;

			JPanel defaultNamesPanel = getDefaultNamesTable().createPanelWithToolBar(true, true, true, -1);
			defaultNamesPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			// Only the width of 300 matters here; the height is the panel's current height, which
			// is zero before layout.
			defaultNamesPanel.setPreferredSize(new Dimension(300, defaultNamesPanel.getHeight()));

			JPanel namesPanel = new JPanel(new BorderLayout());
			namesPanel.setBorder(BorderFactory.createTitledBorder(
					ClassificationPlugin.getInstance().getString("ClassificationParametersPanel.DefaultClassificationNames")));
			namesPanel.add(defaultNamesPanel, BorderLayout.CENTER);
			parametersPanel.add(namesPanel, cte2);
			// The visualization toggle is added to the default names toolbar only when a model is
			// open.
			if (ProductModelHandlingPlugin.getInstance().isModel()) {
				toolBar = getDefaultNamesTable().getToolBar();
				toolBar.addSeparator();
				toolBar.add(visualizationToggleAction);
			}

			// Data
			parametersPanel.setClassification(dataClassification);

			// Name
			boolean enabled = isSuperUser;
			// Name editing starts enabled for super users only; a classification whose stored name
			// differs from its localized name shows the localized one and is never editable, which
			// also disables the multiple-names and dates-as-names check boxes below. The third
			// argument to setName also needs an unlocked dialog and a non-imported classification.
			boolean fileIcon = isSuperUser;
			boolean enableCheckBox = isUnLocked() && !dataClassification.isImported();
			JTextField textField = parametersPanel.getTextField();
			if (!dataClassification.getName().equals(dataClassification.getLocalizedName())) {
				enabled = false;
				textField.setText(dataClassification.getLocalizedName());
			} else {
				textField.setText(dataClassification.getName());
			}
			// Caret at 0 so a long name shows its start.
			textField.setCaretPosition(0);

			parametersPanel.setName(enabled, fileIcon, enableCheckBox);

			// Multiple names
			getMultipleNamesCheckBox().setEnabled(enabled);

			// Dates as names
			getDatesAsNamesCheckBox().setEnabled(enabled);

			// All matching method is only available with multiple names
			getAllMatchingButton().setVisible(dataClassification.isMultiName());

		}

		return parametersPanel;
	}

	/**
	 * Applies lock, super-user and model state to the actions and controls. Example: for a normal
	 * user with the lock checked, the column, refresh and method controls are disabled, while the
	 * two toggles still depend only on an open model. OK needs a name unless the classification is
	 * imported; Save also needs a modified classification.
	 */
	private void updateEnableStates() {
		boolean enable = isUnLocked();
		removeColumnAction.setEnabled(enable && classification.getClassificationColumns().size() > 0);
		newColumnAction.setEnabled(enable);
		refreshAction.setEnabled(enable);
		boolean isModelOpen = ProductModelHandlingPlugin.getInstance().isModel();
		visualizationToggleAction.setEnabled(isModelOpen);
		showSelectionBasketAction.setEnabled(isModelOpen);

		getShowUnclassifiedCheckBox().setEnabled(enable);
		getLockCheckBox().setEnabled(isSuperUser);

		getFirstMatchButton().setEnabled(enable);
		getBestMatchButton().setEnabled(enable);

		boolean nameNotNull = dataClassification.getName() != null && !dataClassification.getName().isEmpty();

		if (isSuperUser) {
			saveAsAction.setEnabled(nameNotNull);
			saveAction.setEnabled(nameNotNull && classification.isModified());
		}

		getOkButton().setEnabled(nameNotNull || classification.isImported());

		getDefaultNamesTable().setEnableStates(true);
		getSettingsTable().setEnableStates(true);
	}

	/**
	 * Rules tab: the rules table with its toolbar on top and the method panel beneath. The new and
	 * remove column actions go in at toolbar positions 2 and 3, and the info button is appended
	 * last, pushed right by its BorderLayout.
	 */
	private JPanel createRulesPanel() {
		ClassificationTable table = getSettingsTable();
		JPanel rulesPanel = table.createPanelWithToolBar(true, true, true, -1);
		rulesPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		rulesPanel.setPreferredSize(new Dimension(600, 400));
		DefaultViewToolBar toolBar = table.getToolBar();
		toolBar.add(newColumnAction, 2);
		toolBar.add(removeColumnAction, 3);
		if (ProductModelHandlingPlugin.getInstance().isModel()) {
			toolBar.addSeparator();
			toolBar.add(visualizationToggleAction);
		}

		DefaultViewToolBar helpToolBar = new DefaultViewToolBar("");
		helpToolBar.setLayout(new BorderLayout());
		ShowInfoAction showInfoAction = new ShowInfoAction(
				ClassificationPlugin.getInstance().getString("ClassificationRulesInfo"), 1);
		ToolBarButton infoButton = new ToolBarButton(showInfoAction);
		infoButton.setBorder(null);
		helpToolBar.add(infoButton, BorderLayout.EAST);
		toolBar.add(helpToolBar, toolBar.getComponentCount());

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);

		panel.add(rulesPanel, gbc);
		// The second row holds the method panel with zero vertical weight, so extra height goes to
		// the rules table; its insets leave a 10-pixel margin on the left, right and bottom.
		gbc.gridy++;
		gbc.weighty = 0;

		gbc.weighty = 0.0d;
		gbc.insets.top = 0;
		gbc.insets.bottom = 10;
		gbc.insets.left = 10;
		gbc.insets.right = 10;
		panel.add(createMethodPanel(), gbc);
		return panel;
	}

	private JPanel createMethodPanel() {
		// The group keeps the three method buttons mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		JRadioButton firstMatchButton = getFirstMatchButton();
		JRadioButton bestMatchButton = getBestMatchButton();
		JRadioButton allMatchingButton = getAllMatchingButton();
		bg.add(firstMatchButton);
		bg.add(bestMatchButton);
		bg.add(allMatchingButton);

		// Selecting a button deselects the previous one, so each change fires twice; only the
		// selected button writes its method into the working copy, while both events refresh the
		// OK state.
		ItemListener listener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				ClassificationMethodRadioButton button = (ClassificationMethodRadioButton) evt.getSource();
				if (button.isSelected()) {
					dataClassification.setClassificationMethod(button.getMethod());
				}
				updateOkEnabled();
			}
		};
		bestMatchButton.addItemListener(listener);
		firstMatchButton.addItemListener(listener);
		allMatchingButton.addItemListener(listener);
		// Create the panel

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0);
		panel.add(firstMatchButton, gbc);
		gbc.gridx++;
		panel.add(bestMatchButton, gbc);

		gbc.gridx++;
		panel.add(allMatchingButton, gbc);

		gbc.gridx++;
		gbc.weightx = 1.0;
		// The trailing empty panel absorbs all horizontal space, keeping the buttons at the left.
		panel.add(new JPanel(), gbc);

		panel.setBorder(BorderFactory.createTitledBorder(
				ClassificationPlugin.getInstance().getString("ClassificationSettingsDialog.Method")));

		return panel;
	}

	/**
	 * Each method button is created once; ClassificationMethodRadioButton selects itself when its
	 * key matches the working copy's current method.
	 */
	private ClassificationMethodRadioButton getFirstMatchButton() {
		if (firstmatchButton == null) {
			firstmatchButton = new ClassificationMethodRadioButton("FirstMatch",
					Classification.ClassificationMethod.FirstMatch);
		}

		return firstmatchButton;
	}

	private ClassificationMethodRadioButton getBestMatchButton() {
		if (bestmatchButton == null) {
			bestmatchButton = new ClassificationMethodRadioButton("BestMatch",
					Classification.ClassificationMethod.BestMatch);
		}
		return bestmatchButton;
	}

	private ClassificationMethodRadioButton getAllMatchingButton() {
		if (allMatchingButton == null) {
			allMatchingButton = new ClassificationMethodRadioButton("AllMatching",
					Classification.ClassificationMethod.AllMatching);
		}
		return allMatchingButton;
	}

	/**
	 * Unclassified or classified tab: the refresh, visualization, basket and naming actions and
	 * the table popup exist only with an open model; without one the panel shows just the info
	 * button and the table.
	 */
	private JPanel createClassifiedPanel(ClassifiedTable table, String infoText) {
		DefaultViewToolBar toolBar = new DefaultViewToolBar("");
		if (ProductModelHandlingPlugin.getInstance().isModel()) {
			toolBar.add(refreshAction);
			toolBar.addSeparator();
			toolBar.add(visualizationToggleAction);
			toolBar.add(showSelectionBasketAction);
			toolBar.addSeparator();
			toolBar.add(table.setClassificationNameAction);
			toolBar.add(table.removeClassificationNameAction);
			addTablePopupMenu(table, table.setClassificationNameAction, table.removeClassificationNameAction);
		}
		JPanel panel = new JPanel(new BorderLayout(0, 3));
		JPanel headerPanel = createHeaderPanel(toolBar, infoText);
		panel.add(headerPanel, BorderLayout.NORTH);

		JScrollPane scrollPane = Ui.createScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(600, 400));
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		return panel;
	}

	/**
	 * The popup is built once per table, with the naming actions only if the dialog is unlocked at
	 * that time and the equal-value action always. Each opening records the clicked column for
	 * VisualizeEqualAction, which is enabled only while rows are selected.
	 */
	private void addTablePopupMenu(final JTable table, SetClassificationNameAction setClassificationNameAction, RemoveClassificationNameAction removeClassificationNameAction) {

		final PopupMenu popup = new PopupMenu();
		if (isUnLocked()) {
			popup.add(setClassificationNameAction);
			popup.add(removeClassificationNameAction);
		}
		VisualizeEqualAction visualizeEqualAction = new VisualizeEqualAction(table, popup); // Always visible
		popup.add(visualizeEqualAction);

		table.addMouseListener(new PopupMenuListener() {
			@Override
			public void showPopup(MouseEvent e) {
				visualizeEqualAction.popup.setLocation(e.getLocationOnScreen());
				visualizeEqualAction.popup.show(e.getComponent(), e.getX(), e.getY());
				visualizeEqualAction.popup.setPressedColumn(table.columnAtPoint(e.getPoint()));
				visualizeEqualAction.setEnabled(table.getSelectedRowCount() > 0);
			}
		});
	}

	private JPanel createHeaderPanel(DefaultViewToolBar toolbar, String infoText) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(toolbar, BorderLayout.WEST);

		DefaultViewToolBar rightToolbar = new DefaultViewToolBar();
		String description = ClassificationPlugin.getInstance().getString(infoText);
		ShowInfoAction showInfoAction = new ShowInfoAction(description, 1);
		rightToolbar.add(showInfoAction);
		panel.add(rightToolbar, BorderLayout.EAST);
		return panel;
	}

	private ClassifiedTable getClassifiedTable() {
		if (classifiedTable == null) {
			classifiedTable = new ClassifiedTable(classifiedTableModel);
		}
		return classifiedTable;
	}

	/**
	 * Returns the table that holds the not classified building elements.
	 *
	 * @return the not classified JTable.
	 */
	private ClassifiedTable getUnclassifiedTable() {
		if (notClassifiedTable == null) {
			notClassifiedTable = new ClassifiedTable(notClassifiedTableModel);
		}
		return notClassifiedTable;
	}

	/**
	 * Tabs are added in the fixed order General, Rules, Unclassified, Classified, keeping only
	 * those in the tabs array; the two component tabs also need an open model.
	 */
	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			if (containsTab(Tabs.General, tabs)) {
				tabbedPane.addTab(Tabs.General.toString(), getParametersPanel());
			}
			if (containsTab(Tabs.Rules, tabs)) {
				tabbedPane.addTab(Tabs.Rules.toString(), createRulesPanel());
			}
			if (ProductModelHandlingPlugin.getInstance().isModel()) {
				if (containsTab(Tabs.Unclassified, tabs)) {
					tabbedPane.addTab(Tabs.Unclassified.toString(), createClassifiedPanel(getUnclassifiedTable(), "UnClassifiedTableInfo"));
				}
				if (containsTab(Tabs.Classified, tabs)) {
					tabbedPane.addTab(Tabs.Classified.toString(), createClassifiedPanel(getClassifiedTable(), "ClassifiedTableInfo"));
				}
			}
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Save buttons are shown only on tabs flagged showSaveButtons and only for
					// savable classifications.
					Tabs currentTab = Tabs.fromTitle(tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()));
					if (saveButton != null && saveAsButton != null) {
						saveButton.setVisible(currentTab.showSaveButtons && dataClassification.isSavable());
						saveAsButton.setVisible(currentTab.showSaveButtons && dataClassification.isSavable());
					}

					if (isUnLocked()) {
						TipManager.showNextCallout(ClassificationSettingsDialog.this, tabbedPane.getSelectedIndex() == 0);
					}

					// This indexes the tabs array by pane position, so it relies on the array
					// listing the tabs in the order the pane adds them and holding no tab the pane
					// leaves out.
					Tabs tab = ClassificationSettingsDialog.this.tabs[tabbedPane.getSelectedIndex()];
					if (tab == Tabs.Classified || tab == Tabs.Unclassified) {
						refreshTables();
					}

					visualizeSelection();
					classEditor.refreshComboModel();

					if (currentTab != Tabs.General) { // Filters are set in parametersPanel
						// Leaving General for any other tab copies its filters into the working
						// copy, so later table rebuilds classify with them.
						FilterTablePanel filterPanel = getParametersPanel().getFilterPanel();
						if (filterPanel.isEnabled()) {
							dataClassification.setFilters(filterPanel.getFilters());
						}
					}
				}
			});
		}
		return tabbedPane;
	}

	/**
	 * Linear scan; true when tab appears anywhere in tabs.
	 */
	private boolean containsTab(Tabs tab, Tabs... tabs) {
		for (Tabs selectedTab : tabs) {
			if (selectedTab == tab) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see com.renlerex.sae.ui.OkCancelDialog#getCustomComponent()
	 */
	@Override
	protected JComponent getCustomComponent() {
		return getTabbedPane();
	}

	/**
	 * The file name wins over the classification name, and the chosen text is cut to 20 characters
	 * plus "..." when longer. Example: a 25-character file name becomes its first 20 characters
	 * followed by "...", shown in parentheses after the localized title. With neither a file nor a
	 * name, the title is left bare.
	 */
	private static String buildDialogTitle(Classification clscation) {
		String title = ClassificationPlugin.getInstance().getString("ClassificationSettingsDialog.TITLE");
		File file = clscation.getFile();
		String rulesetName = "";
		if (file != null) {
			rulesetName = file.getName();
		} else if (clscation.getName() != null && !clscation.getName().isEmpty()) {
			rulesetName = clscation.getName();
		}
		if (rulesetName.length() > 0) {
			if (rulesetName.length() > 20) {
				rulesetName = rulesetName.substring(0, 20) + "...";
			}
			title += " (" + rulesetName + ")";
		}
		return title;
	}

	/**
	 * Get the check box for showing undefined types.
	 *
	 * @return the show undefined components check box.
	 */
	private JCheckBox getShowUnclassifiedCheckBox() {
		// The check box state is only read by applyChanges; its listener just refreshes OK.
		if (showUnclassifieCheckBox == null) {
			showUnclassifieCheckBox = new ClassificationCheckBox("Unclassified");
			showUnclassifieCheckBox.setSelected(dataClassification.isShowUnclassified());
			showUnclassifieCheckBox.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					updateOkEnabled();
				}
			});
		}

		return showUnclassifieCheckBox;
	}

	/**
	 * Toggling the lock re-evaluates OK and the set and remove name actions of both component
	 * tables; asking for the tables creates them if they are not built yet.
	 */
	private JCheckBox getLockCheckBox() {
		if (lockCheckBox == null) {
			lockCheckBox = new ClassificationCheckBox("LOCK");
			lockCheckBox.setSelected(dataClassification.isLocked());
			lockCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					updateOkEnabled();
					getClassifiedTable().setClassificationNameAction.updateEnabledState();
					getClassifiedTable().removeClassificationNameAction.updateEnabledState();
					getUnclassifiedTable().setClassificationNameAction.updateEnabledState();
					getUnclassifiedTable().removeClassificationNameAction.updateEnabledState();
				}
			});
		}
		return lockCheckBox;
	}

	private SafCheckBox getMultipleNamesCheckBox() {
		if (multipleNamesCheckBox == null) {
			multipleNamesCheckBox = new ClassificationCheckBox("MultipleNames");
			multipleNamesCheckBox.setSelected(dataClassification.isMultiName());
			// The flag is written into the working copy before refreshAfterNameModeChange, so
			// every refresh step sees the new mode.
			multipleNamesCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					updateOkEnabled();
					dataClassification.setMultiName(multipleNamesCheckBox.isSelected());
					refreshAfterNameModeChange();

				}
			});
		}

		return multipleNamesCheckBox;
	}

	private SafCheckBox getDatesAsNamesCheckBox() {
		if (datesAsNamesCheckBox == null) {
			datesAsNamesCheckBox = new ClassificationCheckBox("DatesAsNames");
			datesAsNamesCheckBox.setSelected(dataClassification.isDatesAsClassificationNames());
			datesAsNamesCheckBox.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent arg0) {
					updateOkEnabled();
					dataClassification.setDatesAsClassificationNames(datesAsNamesCheckBox.isSelected());
					refreshAfterNameModeChange();
				}
			});
		}
		return datesAsNamesCheckBox;
	}

	// refresh ui after change of name type (as date, multiple name)
	private void refreshAfterNameModeChange() {
		refreshDefaultNames();
		refreshSettingsTable();
		updateClassificationMethod();
		fireStructureChanged();
	}

	// refresh rule/name editor and default name editor
	private void refreshDefaultNames() {
		getDefaultNamesTable().updateDateEditor();
		classificationTableCellEditor = (ClassificationTableCellEditorInterface) dataClassification.getTableCellEditor();
		classificationTableCellEditor.refreshDefaults();
	}

	/**
	 * Cells are trimmed before the rebuild, so the component tables are classified with the
	 * trimmed names.
	 */
	private void refreshSettingsTable() {
		getSettingsTable().trimClassificationValues();
		refreshTables();
	}

	// allMatching not allowed with single name
	private void updateClassificationMethod() {
		if (!multipleNamesCheckBox.isSelected() && dataClassification.getClassificationMethod() == Classification.ClassificationMethod.AllMatching) {
			dataClassification.setClassificationMethod(Classification.ClassificationMethod.FirstMatch);
			getFirstMatchButton().setSelected(true);
		}

		allMatchingButton.setVisible(dataClassification.isMultiName());
	}

	private void fireStructureChanged() {
		((Classification.ClassificationTableModel) getSettingsTable().getModel()).fireTableStructureChanged();
	}

	protected ColumnAction getNewColumnAction() {
		return newColumnAction;
	}

	protected ColumnAction getRemoveColumnAction() {
		return removeColumnAction;
	}

	/**
	 * Returns the classification settings table.
	 *
	 * @return the classificationSettingsTable.
	 */
	private ClassificationTable getSettingsTable() {
		if (classificationSettingsTable == null) {
			classificationSettingsTable = new ClassificationTable(dataClassification.getTableModel());
		}
		return classificationSettingsTable;
	}

	/**
	 * Save the atributes to the classification object.
	 */
	private Classification applyChanges() {
		// Name
		JTextField nameField = getParametersPanel().getTextField();
		// Each field is copied only where the dialog allows editing it: the name and description
		// when their fields are editable, the filters when the filter panel is enabled.
		if (nameField.isEditable()) {
			classification.setName(nameField.getText());
		}

		// Description
		HtmlEditorPanel descriptionField = getParametersPanel().getDescriptionConditionsJSP();
		if (descriptionField.isEditable()) {
			classification.setDescription(descriptionField.getText());
		}

		// Filters
		FilterTablePanel filterPanel = getParametersPanel().getFilterPanel();
		if (filterPanel.isEnabled()) {
			classification.setFilters(filterPanel.getFilters());
		}

		// Check box states and the method go straight to the classification, then rule and
		// default-name data are taken from the working copy. The object returned is the one passed
		// to the constructor.
		classification.lock(getLockCheckBox().isSelected());
		classification.setMultiName(getMultipleNamesCheckBox().isSelected());
		classification.setDatesAsClassificationNames(getDatesAsNamesCheckBox().isSelected());
		classification.setShowUnclassified(getShowUnclassifiedCheckBox().isSelected());
		classification.setClassificationMethod(dataClassification.getClassificationMethod());
		classification.setData(dataClassification);
		classification.setDefaultData(dataClassification);
		if (isSuperUser) {
			// For super users the modified flag mirrors the Save action, which a successful save
			// disables.
			classification.setModified(saveAction.isEnabled());
		}

		return classification;
	}

	/**
	 * Looks only at the first related reference that belongs to the edited classification: it is
	 * returned when its source is IFC, otherwise the result is null.
	 */
	private ClassificationReference findIfcReference(Entity entity) {
		Collection<?> classRelations = entity.getRelated(Classifies.class, false, ClassificationReference.class);
		for (Object o : classRelations) {
			ClassificationReference reference = (ClassificationReference) o;
			if (reference.getClassification() == classification) {
				if (reference.getSource() == ClassificationReference.Source.IFC) {
					return reference;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Gathers the components behind the current selection, grouped by material, for visualization.
	 * On Rules, every model entity is classified against only the selected rule rows; on the
	 * component tabs, each selected row adds its entities under the row's material; on General,
	 * each classified row whose names include a selected default name adds its entities under that
	 * name's material.
	 */
	private HashMap<MaterialInfo, Collection<SEntity>> collectSelectedEntities() {
		HashMap<MaterialInfo, Collection<SEntity>> entityMap = new HashMap<MaterialInfo, Collection<SEntity>>();
		String tabName = getTabbedPane().getTitleAt(getTabbedPane().getSelectedIndex());
		if (Tabs.Rules.toString().equals(tabName)) {
			int[] selectedRows = getSettingsTable().getSelectedRows();
			SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
			if (model != null && selectedRows.length > 0) {
				Class<?>[] searchClasses = dataClassification.getClassificationClasses();
				for (int i = 0; i < searchClasses.length; i++) {
					Enumeration<?> entities = model.getEntities(searchClasses[i], dataClassification.getFilter());
					while (entities.hasMoreElements()) {
						Object entity = entities.nextElement();
						if (entity instanceof SEntity) {
							SEntity e = (SEntity) entity;
							// Passing the selected row indices limits matching to those rules;
							// entities matching none of them yield no name and are skipped.
							String className = dataClassification.classify(e, selectedRows);
							if (className != null && className.length() > 0) {
								ArrayList<SEntity> entityList = new ArrayList<SEntity>();
								entityList.add(e);
								addToEntityMap(entityMap, dataClassification.getMaterialInfo(className), entityList);
							}
						}
					}
				}
			}
		} else {
			ClassificationTable table = null;
			ClassifiedTableModel model = null;
			if (Tabs.Classified.toString().equals(tabName)) {
				table = getClassifiedTable();
				model = classifiedTableModel;
			} else if (Tabs.Unclassified.toString().equals(tabName)) {
				table = getUnclassifiedTable();
				model = notClassifiedTableModel;
			} else if (Tabs.General.toString().equals(tabName)) {
				DefaultNamesTable defaultNamesTable = getDefaultNamesTable();
				int[] selectedRows = defaultNamesTable.getSelectedRows();
				HashSet<String> defaultNames = new HashSet<String>();
				for (int row : selectedRows) {
					String name = (String) defaultNamesTable.getValueAt(row, 0);
					if (name != null && name.length() > 0) {
						defaultNames.add(name);
					}
				}
				if (!defaultNames.isEmpty()) {
					// Rebuilt first so classifiedTableModel reflects the current rules and manual
					// names before matching.
					refreshTables();
					for (ClassificationRow classificationRow : classifiedTableModel.rows) {
						String name = (String) classificationRow.values[classifiedTableModel.getNameColumn()];
						// Example: a row holding two names, the second of which is selected in the
						// default names table, is grouped under the second name's material.
						String findMatchingName = findMatchingName(name, defaultNames);
						if (findMatchingName != null) {
							addToEntityMap(entityMap, dataClassification.getMaterialInfo(findMatchingName),
									classificationRow.entities);
						}
					}
				}
			}
			if (table != null) {
				int[] selectedRows = table.getSelectedRows();
				for (int row : selectedRows) {
					ClassificationRow classificationRow = model.rows.get(row);
					addToEntityMap(entityMap, classificationRow.getMaterialInfo(),
							classificationRow.entities);
				}
			}
		}

		return entityMap;
	}

	/**
	 * Returns the first of the names packed in multiName that appears in names, in their stored
	 * order, or null when none does.
	 */
	private static String findMatchingName(String multiName, Set<String> names) {
		for (String name : ClassificationReference.toMultiNameArray(multiName)) {
			if (names.contains(name)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * The first list for a material is a copy, so later addAll calls never change a row's own
	 * entities list.
	 */
	private static void addToEntityMap(HashMap<MaterialInfo, Collection<SEntity>> entityMap,
			MaterialInfo materialInfo, ArrayList<SEntity> entities) {
		Collection<SEntity> selectedEntities = entityMap.get(materialInfo);
		if (selectedEntities == null) {
			entityMap.put(materialInfo, new ArrayList<SEntity>(entities));
		} else {
			selectedEntities.addAll(entities);
		}
	}

	/**
	 * Opens the first entity of the first group in the component viewer and, when the
	 * visualization toggle is on, sends all groups to the visualizer as one task. Which group is
	 * first follows HashMap iteration order.
	 */
	private void visualizeSelection() {
		if (ProductModelHandlingPlugin.getInstance().isModel()) {
			Map<MaterialInfo, Collection<SEntity>> map = collectSelectedEntities();
			if (!map.isEmpty()) {
				Iterator<Collection<SEntity>> iterator = map.values().iterator();
				if (iterator.hasNext()) {
					Collection<SEntity> entities = iterator.next();
					if (!entities.isEmpty()) {
						ComponentViewerPlugin.getInstance().viewComponent((IObject) entities.iterator().next());
					}
				}
				if (visualizationToggleAction.isSelected()) {
					ClassificationVisualizationTask task = new ClassificationVisualizationTask(map, true);
					VisualizationPlugin.getInstance().getVisualizer().visualize(task);
				}
			}
		}
	}

	/**
	 * Double-click handler: merges all groups into one set, so each component appears once, and
	 * points the 3D camera at them.
	 */
	private void lookAtSelection() {
		Collection<Collection<SEntity>> collection = collectSelectedEntities().values();
		if (!collection.isEmpty()) {
			Set<SEntity> set = new HashSet<SEntity>();
			for (Collection<SEntity> c : collection) {
				set.addAll(c);
			}

			Java3dPlugin.getInstance().getCamera().lookAtComponents(set, true);
		}
	}

	/**
	 * Turns auto-resize off when the table's preferred width exceeds its parent's width, so a
	 * horizontal scrollbar can appear, and otherwise lets subsequent columns absorb resizing.
	 * Example: a parent 500 wide and a preferred width of 620 give AUTO_RESIZE_OFF; 400 gives
	 * AUTO_RESIZE_SUBSEQUENT_COLUMNS. A table not yet in a container is left alone.
	 */
	private void adjustColumnResize(JTable table) {
		if (table.getParent() != null) {
			int maxWidth = table.getParent().getWidth();
			double preferredWidth = table.getPreferredSize().getWidth();
			int newAutoResizeMode = JTable.AUTO_RESIZE_OFF;
			if (maxWidth < preferredWidth) {
				newAutoResizeMode = JTable.AUTO_RESIZE_OFF;
			} else {
				newAutoResizeMode = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS;
			}
			if (newAutoResizeMode != table.getAutoResizeMode()) {
				table.setAutoResizeMode(newAutoResizeMode);
			}
		}
	}

	/**
	 * Super users are never locked out; other users are while the lock check box is selected.
	 */
	public boolean isUnLocked() {
		return isSuperUser || !lockCheckBox.isSelected();
	}

	/**
	 * Table used for the rules and, through ClassifiedTable, for both component tables. When
	 * unlocked at creation it adds header editing (rename, drag to swap columns, popup menu); it
	 * also sets renderers for names and constraints, double-click camera focus, and Excel import
	 * and export of rows.
	 */
	class ClassificationTable extends SafTable implements InfoClassGetter, MouseMotionListener, ListSelectionListener {

		private static final long serialVersionUID = 1L;

		private ClassificationTable(TableModel model) {
			super(model);

			model.addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					// A first row of -1 is TableModelEvent.HEADER_ROW, sent on structure changes;
					// the new headers are then cut to 20 characters.
					if (e != null && e.getFirstRow() == -1) {
						// Structure was changed, fix column header size
						TableColumnModel columnModel = getColumnModel();
						for (int i = 0; i < columnModel.getColumnCount(); i++) {
							TableColumn column = columnModel.getColumn(i);
							Object obj = column.getHeaderValue();
							String name = obj.toString();
							if (name.length() > 20) {
								column.setHeaderValue(Utils.shortenStringToMaxLength(name, 20));
							}
						}
					}
				}
			});
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// Header listeners are attached only if the dialog is unlocked when the table is
			// created; unlocking later does not add them.
			if (isUnLocked()) {
				TableHeaderMouseListener tableHeaderListener = new TableHeaderMouseListener();
				addMouseListener(tableHeaderListener);
				getTableHeader().addMouseListener(tableHeaderListener);
				getTableHeader().addMouseMotionListener(this);
			}

			setDefaultRenderer(Class.class, Ui.getClassTableCellRenderer());
			setDefaultRenderer(String.class, new ClassificationNameRenderer());
			setDefaultRenderer(NumericConstraints.class, new NumericRenderer());
			setDefaultRenderer(DateConstraints.class, new NumericRenderer());

			getSelectionModel().addListSelectionListener(this);
			// A double-click anywhere in the table points the camera at the selection.
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						lookAtSelection();
					}
				}
			});

			setAddRowAction(new InsertRowAction());
			ImportClassificationFromExcelAction importAction = new ImportClassificationFromExcelAction(getRequirementSolutionMap());
			importAction.setDefaultPath(ApplicationPaths.getPath("classification_settings_directory", null));
			setImportAction(importAction);
			getExportToExcelAction().setDefaultPath(ApplicationPaths.getPath("classification_settings_directory", null));
		}

		private final class ImportClassificationFromExcelAction extends ImportFromExcelAction {

			private static final long serialVersionUID = 1L;

			private ImportClassificationFromExcelAction(DataSourceRequirementSolutionMap dataSourceRequirementSolutionMap) {
				super(dataSourceRequirementSolutionMap);
			}

			@Override
			public void performAction(ActionEvent e) {
				// An open editor is removed first so it cannot write its value over imported rows;
				// afterwards the class combo list is rebuilt.
				if (classificationSettingsTable.isEditing()) {
					classificationSettingsTable.removeEditor();
				}
				super.performAction(e);
				classEditor.refreshComboModel();
			}
		}

		@Override
		public String[] getSheetNames() {
			// Example: a classification named "Doors" exports one sheet named "Doors_" followed by
			// the localized rules label.
			return new String[] { getParametersPanel().getTextField().getText() + "_" + ClassificationPlugin.getInstance().getString("ClassificationSettingsDialog.Rules") };
		}

		@Override
		public Object convertValue(Object value, int row, int column) {
			// Import conversion for the name column: in multi-name mode the separators are
			// converted, in dates mode the text is parsed as a date and kept as text when parsing
			// fails; other columns use the base conversion.
			if (isClassificationColumn(column) && value instanceof String) {
				if (dataClassification.isMultiName()) {
					return ClassificationReference.changeSeparators((String) value, true);
				} else if (dataClassification.isDatesAsClassificationNames()) {
					try {
						return UnitSettingPlugin.getInstance().getDateOnlyFormat().parse((String) value);
					} catch (ParseException e) {
						return value;
					}
				}
			}
			return super.convertValue(value, row, column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return isUnLocked() && super.isCellEditable(row, column);
		}

		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			// Starting an edit in the rules table also re-evaluates OK.
			if (getModel() instanceof Classification.ClassificationTableModel) {
				updateOkEnabled();
			}
			List<ClassificationColumn> columns = dataClassification.getClassificationColumns();
			// Rule columns get the shared class combo when they are component-class columns and
			// the column's own editor otherwise; the name column right after them gets a fresh
			// name editor built from the columns and the current name editor; any other column
			// gets none.
			if (column >= 0 && column <= columns.size() - 1) {
				ClassificationColumn classificationColumn = columns.get(column);
				if (classificationColumn instanceof ComponentClassificationColumn) {
					return classEditor;
				} else {
					return classificationColumn.getCellEditor(dataClassification, this);
				}
			} else if (isClassificationColumn(column)) {
				return new ClassifcationNameCellEditor(columns, classificationTableCellEditor);
			}
			return null;
		}

		/**
		 * The name column sits directly after the rule columns. Example: three rule columns put it
		 * at index 3.
		 */
		protected boolean isClassificationColumn(int column) {
			return column == dataClassification.getClassificationColumns().size();
		}

		/**
		 * Sorting the rules table reorders the rules model itself.
		 */
		protected void sortByColumn(int column, SortOrder sortOrder) {
			Classification.ClassificationTableModel model = dataClassification.getTableModel();
			model.sort(column, sortOrder);
		}

		/**
		 * Used when leaving multi-name mode: each multi-name cell is replaced by its first name.
		 */
		protected void trimClassificationValues() {
			int col = dataClassification.getTableModel().getClassificationColumnIndex();
			TableModel model = getModel();
			for (int i = 0; i < model.getRowCount(); i++) {
				Object value = model.getValueAt(i, col);
				if (value instanceof String) {
					String value2 = (String) value;
					// 9650 is the multi-name marker character
					if (value2.indexOf(9650) != -1) {
						model.setValueAt(ClassificationReference.getFirstName(value2), i, col);
					}
				}
			}
		}

		@Override
		public DataSourceRequirementSolutionMap getRequirementSolutionMap() {
			return ClassificationPlugin.getInstance().getDataSourceRequirementSolutionMap();
		}

		@Override
		public DataSourceRequirement getDataSourceRequirement() {
			return dataClassification.getDataSourceRequirement();
		}

		@Override
		public void convertDataSourceSolution(DataSourceSolution dataSourceSolution) {
			dataClassification.convertDataSourceSolution(dataSourceSolution);
		}

		/**
		 * New rows copy the selected row, or the last row when none is selected; an empty table
		 * gets the classification's default row. Example: 5 rows and no selection copies row 4.
		 */
		@Override
		public Vector<Object> getDataRow() {
			Classification.ClassificationTableModel model = (Classification.ClassificationTableModel) getSettingsTable().getModel();
			int previousRow = getSettingsTable().getSelectedRow();
			if (previousRow == -1 && model.getRowCount() > 0) {
				previousRow = model.getRowCount() - 1;
			}
			if (previousRow >= 0 && previousRow < model.getRowCount()) {
				return dataClassification.createRowCopy(previousRow);
			} else {
				return dataClassification.createDefaultRow();
			}
		}

		@Override
		public void setEnableStates(boolean parameterEnabled) {
			super.setEnableStates(parameterEnabled && isUnLocked());
		}

		/**
		 * Swapping, renaming and replacing change the rules model, then rebuild the component
		 * tables, whose columns mirror the rules, then refresh OK; replaceColumn does so only when
		 * the model reports no error, and returns that error text.
		 */
		protected void swapColumns(int startColumn, int endColumn) {
			Classification.ClassificationTableModel model = dataClassification.getTableModel();
			model.swapColumns(startColumn, endColumn);
			refreshTables();
			updateOkEnabled();
		}

		protected void renameColumn(String newName, int colIndex) {
			Classification.ClassificationTableModel model = dataClassification.getTableModel();
			model.setColumnName(colIndex, newName);
			refreshTables();
			updateOkEnabled();
		}

		protected String replaceColumn(ClassificationColumn oldColumn,
				ClassificationColumn newColumn) {
			Classification.ClassificationTableModel model = dataClassification.getTableModel();
			String error = model.replaceColumn(oldColumn, newColumn);
			if (error == null) {
				refreshTables();
				updateOkEnabled();
			}
			return error;
		}

		/**
		 * The popup is created on first use; isDragged and pressedColumnIndex carry a header drag
		 * from press to release.
		 */
		private ClassificationPopupMenu classificationPopupMenu = null;
		private boolean isDragged = false;
		private int pressedColumnIndex = -1;

		private ClassificationPopupMenu getPopupMenu() {
			if (classificationPopupMenu == null) {
				classificationPopupMenu = new ClassificationPopupMenu(ClassificationSettingsDialog.this, this,
						dataClassification);
			}
			return classificationPopupMenu;
		}

		/**
		 * @see com.renlerex.saf.plugins.classificationplugin.listmodels.InfoClassGetter#getInfoClass()
		 */
		@Override
		public Class<?> getInfoClass() {
			// Gives the component class for the selected row: the value of the first
			// component-class column, or the classification's first class when no such column
			// exists.
			int classColumn = -1;
			List<ClassificationColumn> columns = dataClassification.getClassificationColumns();
			for (int i = 0; i < columns.size(); i++) {
				ClassificationColumn column = columns.get(i);
				if (column instanceof ComponentClassificationColumn) {
					classColumn = i;
					break;
				}
			}
			if (classColumn < 0) {
				return dataClassification.getClassificationClasses()[0];
			} else {
				return (Class<?>) getValueAt(getSelectedRow(), classColumn);
			}
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			super.setValueAt(aValue, row, column);
			if (isClassificationColumn(column)) {
				classificationTableCellEditor.refreshDefaults();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// Header drags are ignored in viewer sessions.
			if (!Session.isViewer() && e.getSource() == getTableHeader()) {
				isDragged = true;
			}
		}

		@Override
		public boolean isEditable() {
			return isUnLocked() && super.isEditable();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// nothing to do here
		}

		@Override
		public void tableChanged(TableModelEvent event) {
			// OK is refreshed on rules-model changes only while the dialog is visible, the table
			// has rows and a name is entered.
			if (event.getSource() == dataClassification.getTableModel() && ClassificationSettingsDialog.this.isVisible()
					&& getSettingsTable().getRowCount() > 0
					&& getParametersPanel().getTextField().getText().trim().length() > 0) {
				updateOkEnabled();
			}
			super.tableChanged(event);
		}

		@Override
		public void valueChanged(ListSelectionEvent event) {
			super.valueChanged(event);
			// Visualization waits until the selection stops adjusting, so a mouse drag or a batch
			// from VisualizeEqualAction triggers it once.
			if (!event.getValueIsAdjusting()) {
				visualizeSelection();
			}
		}

		private final class TableHeaderMouseListener extends PopupMenuListener {
			@Override
			public void showPopup(MouseEvent e) {
				getPopupMenu().show(e);
				adjustColumnResize(ClassificationTable.this);
			}

			@Override
			public void mouseClicked(MouseEvent event) {
				if (!Session.isViewer() && event.getSource() == getTableHeader() && SwingUtilities.isLeftMouseButton(event)) {
					if (event.getClickCount() == 2) {
						// Only rule columns can be renamed; the name column and anything after it
						// have an index of at least breakIndex.
						int breakIndex = dataClassification.getTableModel().getClassificationColumnIndex(); // also classification column not accepted
						ClassificationTable table = getSettingsTable();
						int index = table.columnAtPoint(event.getPoint());
						if (index < breakIndex) {
							getPopupMenu().renameColumn(event);
						}
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (!Session.isViewer() && e.getSource() == getTableHeader()) {
					Point p = e.getPoint();
					// columnAtPoint on the table works with a header point because the table and
					// its header share x coordinates.
					pressedColumnIndex = columnAtPoint(p);
					super.mousePressed(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!Session.isViewer() && e.getSource() == getTableHeader()) {
					// A left-button drag ending on another column swaps those two columns in the
					// rules model and rebuilds the component tables; after any left-button drag
					// the flag is reset, swapped or not.
					if (isDragged && SwingUtilities.isLeftMouseButton(e)) {
						int dropColumnIndex = columnAtPoint(e.getPoint());
						if (pressedColumnIndex != dropColumnIndex) {
							dataClassification.getTableModel().swapColumns(pressedColumnIndex, dropColumnIndex);
							if (dataClassification.isModified()) {
								updateOkEnabled();
							}
							refreshTables();
						}
						isDragged = false;
					}
					super.mouseReleased(e);
				}
			}
		}

		private final class InsertRowAction extends AddRowAction {

			private static final long serialVersionUID = 1L;

			@Override
			public void performAction(ActionEvent evt) {
				super.performAction(evt);
			}
		}

		/**
		 * Shows names with their display separators and entities by display name.
		 */
		public final class ClassificationNameRenderer extends DefaultTableCellRenderer {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if (value instanceof String) {
					value = ClassificationReference.changeSeparators((String) value, true);
				} else if (value instanceof Entity) {
					value = ((Entity) value).getDisplayName();
				}
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		}

		/**
		 * Renders rule constraints. Dates and numbers are formatted by the unit format for the
		 * column's quantity type and right-aligned, and stay blank when no format applies. Text
		 * other than "*" is parsed as a date or numeric constraint according to the column's
		 * property; text that does not parse is drawn red, and the raw text becomes the tooltip.
		 */
		private final class NumericRenderer extends DefaultTableCellRenderer {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				// Called first so the base renderer applies selection colours and font; text,
				// alignment and foreground are then overwritten below.
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				String text = null;
				String tooltip = null;
				Color foregroundColor = Color.BLACK;
				if ((value instanceof java.util.Date) || (value instanceof Number)) {

					PropertyReference pr = dataClassification.getClassificationColumns().get(column).getPropertyReference();
					if (pr != null) {
						Format converter = UnitSettingUtils.getFormatByType(pr.getQuantityType());
						if (converter != null) {
							text = converter.format(value);
							setHorizontalAlignment(SwingConstants.RIGHT);
						}
					}
				} else if (value instanceof String) {
					text = value.toString().trim();
					setHorizontalAlignment(SwingConstants.LEFT);
					if (!"*".equals(text)) {
						ClassificationColumn classificationColumn = dataClassification.getClassificationColumns().get(column);
						PropertyReference pr = classificationColumn.getPropertyReference();
						if (pr != null) {
							if (isDateProperty(pr)) {
								DateConstraints dc = DateConstraints.parse(text);
								tooltip = text;
								foregroundColor = dc != null ? Color.BLACK : Color.RED;
							} else {
								NumericConstraints nc = NumericConstraints.parse(text, pr.getQuantityType());
								tooltip = text;
								foregroundColor = nc != null ? Color.BLACK : Color.RED;
							}

						}
					}
				}
				setText(text);
				setToolTipText(tooltip);
				setForeground(foregroundColor); // set alternative color for invalid numeric values
				return this;
			}

			/**
			 * A property counts as date-valued when its quantity type is DateFormat, or when it
			 * refers to a classification that uses dates as names.
			 */
			private boolean isDateProperty(PropertyReference pr) {
				if (pr.getQuantityType() == DateFormat.class) {
					return true;
				}
				if (pr instanceof ClassificationPropertyReference) {
					Classification classification = ((ClassificationPropertyReference) pr).getClassification();
					return classification != null && classification.isDatesAsClassificationNames();
				}
				return false;
			}
		}

	}

	/**
	 * Table for the unclassified and classified tabs; each owns set-name and remove-name actions
	 * bound to its own selection.
	 */
	private final class ClassifiedTable extends ClassificationTable {
		private static final long serialVersionUID = 1L;

		private final SetClassificationNameAction setClassificationNameAction;
		private final RemoveClassificationNameAction removeClassificationNameAction;

		private ClassifiedTable(ClassifiedTableModel model) {
			super(model);
			setClassificationNameAction = new SetClassificationNameAction(this);
			removeClassificationNameAction = new RemoveClassificationNameAction(this);
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// nothing to do here
		}

		@Override
		protected boolean isClassificationColumn(int column) {
			return column == ((ClassifiedTableModel) getModel()).getNameColumn();
		}

		/**
		 * The sort is also stored in the working copy, so rebuildRows reapplies it and okPressed
		 * copies it to the classification.
		 */
		@Override
		protected void sortByColumn(int column, SortOrder sortOrder) {
			((ClassifiedTableModel) getModel()).sortRows(column, sortOrder);
			dataClassification.setSortOrder(column, sortOrder);
		}

		/**
		 * Requires the lock check box to be clear regardless of super-user status, on top of the
		 * inherited checks.
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			return !lockCheckBox.isSelected() && super.isCellEditable(row, column);
		}
	}

	/**
	 * One grouped line in a component table. values holds each rule column's value for the entity,
	 * then the name, the material and the source; with two rule columns that is indices 0 and 1,
	 * then 2, 3 and 4. entities lists every entity that produced the same values.
	 */
	private static final class ClassificationRow {
		private final Object[] values;
		private final int valueHash;
		private ArrayList<SEntity> entities = null;

		private ClassificationRow(SEntity entity, List<ClassificationColumn> columns, String className,
				MaterialInfo materialInfo, ClassificationReference.Source source) {
			values = new Object[columns.size() + 3];
			int i = 0;
			while (i < values.length - 3) {
				values[i] = columns.get(i++).getValue(entity);
			}
			values[i++] = className;
			values[i++] = materialInfo;
			values[i++] = source;
			// The hash is fixed here, while setValueAt later changes values without updating it;
			// rows are used as HashMap keys only while rebuildRows builds them.
			valueHash = Arrays.hashCode(values);
		}

		private ClassificationReference.Source getSource() {
			return (ClassificationReference.Source) values[getSourceIndex()];
		}

		private int getSourceIndex() {
			return values.length - 1;
		}

		private MaterialInfo getMaterialInfo() {
			return (MaterialInfo) values[values.length - 2];
		}

		/**
		 * Returns the name slot whatever the row's source is.
		 */
		private String getManualName() {
			return (String) values[values.length - 3];
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof ClassificationRow) {
				ClassificationRow other = (ClassificationRow) object;
				return this.valueHash == other.valueHash && Arrays.equals(this.values, other.values);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return this.valueHash;
		}

		private void addEntity(SEntity entity) {
			if (entities == null) {
				entities = new ArrayList<SEntity>();
			}
			entities.add(entity);
		}

		/**
		 * Sorts rows on one column in the requested order, breaking ties with every other column
		 * in ascending order.
		 */
		private final static class RowComparator implements Comparator {
			private final int columnIndex;
			private final SortOrder sortOrder;

			private RowComparator(int columnIndex, SortOrder sortOrder) {
				this.columnIndex = columnIndex;
				this.sortOrder = sortOrder;
			}

			/**
			 * Nulls sort first in ascending order. Class values compare by localized class name;
			 * values of one Comparable class compare directly, strings ignoring case; a remaining
			 * tie, including values of unrelated types, falls back to toString. Example: "abc" and
			 * "ABC" tie ignoring case, so plain toString order puts "ABC" first. Descending
			 * negates the result.
			 */
			private static int compareValues(Object o1, Object o2, SortOrder order) {
				int cv = 0;
				if (o1 == o2) {
					return 0;
				} else if (o1 == null) {
					cv = -1;
				} else if (o2 == null) {
					cv = 1;
				} else {
					if (o1.getClass() == Class.class) {
						o1 = SEntity.getLocalizedClassName((Class<?>) o1);
					}
					if (o2.getClass() == Class.class) {
						o2 = SEntity.getLocalizedClassName((Class<?>) o2);
					}
					if (o1.getClass() == o2.getClass() && o1 instanceof Comparable) {
						if (o1.getClass() == String.class) {
							cv = ((String) o1).compareToIgnoreCase((String) o2);
						} else {
							cv = ((Comparable) o1).compareTo(o2);
						}
					}
					if (cv == 0) {
						cv = o1.toString().compareTo(o2.toString());
					}
				}
				return order == SortOrder.ASCENDING ? cv : -cv;
			}

			public int compareRows(ClassificationRow row1, ClassificationRow row2) {
				int cv = compareValues(row1.values[columnIndex], row2.values[columnIndex], sortOrder);
				// Break ties by comparing the remaining columns in ascending order.
				for (int i = 0; cv == 0 && i < row1.values.length; i++) {
					if (i != columnIndex) {
						cv = compareValues(row1.values[i], row2.values[i], SortOrder.ASCENDING);
					}
				}
				return cv;

			}

			@Override
			public int compare(Object arg0, Object arg1) {
				return compareRows((ClassificationRow) arg0, (ClassificationRow) arg1);
			}
		}
	}

	/**
	 * Row model for one component tab; isClassified selects the named rows, shown with a source
	 * column, or the unnamed ones. It listens to the rules model to follow its structure changes.
	 * modifiedRows records indices of rows whose name was edited until syncManualClassifications
	 * consumes them.
	 */
	private final class ClassifiedTableModel extends AbstractTableModel implements javax.swing.event.TableModelListener {
		private static final long serialVersionUID = 1L;
		private final Vector<ClassificationRow> rows = new Vector<ClassificationRow>(512);
		private final HashSet<Integer> modifiedRows = new HashSet<Integer>();
		private final boolean isClassified;

		private ClassifiedTableModel(boolean isClassified) {
			this.isClassified = isClassified;
		}

		/**
		 * Rebuilds rows from the whole filtered model, or from the selection basket when that
		 * toggle is on. A name comes from the manual map first, then from an IFC reference, then
		 * from the rules of a fresh copy of the working classification. Equal rows merge into one,
		 * and the result is sorted by the stored sort column. With no model the rows stay empty.
		 */
		private void rebuildRows(HashMap<Entity, String> manualClassifications) {
			rows.clear();

			SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
			if (model != null) {
				Classification clone = dataClassification.createCopy();
				List<ClassificationColumn> columns = dataClassification.getClassificationColumns();
				HashMap<ClassificationRow, ClassificationRow> rowsHashMap = new HashMap<ClassificationRow, ClassificationRow>();
				Enumeration<?> entities = null;
				if (showSelectionBasketAction.isSelected()) {
					entities = enumerateEntities(SelectionPlugin.getInstance().getSelection().iterator());
				} else {
					entities = model.getEntities(SEntity.class, clone.getFilter());
				}

				while (entities.hasMoreElements()) {
					SEntity entity = (SEntity) entities.nextElement();

					if (showSelectionBasketAction.isSelected()) {
						// Selection set can have different kind of entities so manual filtering is required.
						if (!clone.getFilter().accept(entity)) {
							continue;
						}
					}
					ClassificationReference.Source source = null;
					String classString = null;

					if (manualClassifications != null) {
						classString = manualClassifications.get(entity);
						if (classString != null) {
							source = ClassificationReference.Source.MANUAL;
						}
					}

					if (classString == null) {
						ClassificationReference reference = findIfcReference(entity);
						if (reference != null) {
							classString = reference.getName();
							source = ClassificationReference.Source.IFC;
						}
					}

					if (classString == null) {
						classString = clone.classify(entity);
						if (classString != null) {
							source = ClassificationReference.Source.SETTING;
						}
					}

					// Named entities go only to the classified model and unnamed ones only to the
					// other. Example: the unclassified model skips an entity with a manual name.
					if (isClassified && classString != null || !isClassified && classString == null) {
						MaterialInfo materialInfo = clone.getMaterialInfo(classString);
						ClassificationRow classificationRow = new ClassificationRow(entity, columns, classString,
								materialInfo, source);
						ClassificationRow existing = rowsHashMap.get(classificationRow);
						if (existing != null) {
							classificationRow = existing;
						} else {
							rowsHashMap.put(classificationRow, classificationRow);
						}
						classificationRow.addEntity(entity);
					}
				}
				rows.addAll(rowsHashMap.values());
				// Math.abs turns a negative stored sort column into an index; values out of range
				// fall back to column 0 in sortRows.
				sortRows(Math.abs(dataClassification.getSortColumn()), dataClassification.getSortOrder());
			}
			// The structure change fires even with no model, so both tables redraw empty with the
			// current columns.
			this.fireTableStructureChanged();
		}

		/**
		 * Adapts the selection iterator to the Enumeration that rebuildRows reads; each element is
		 * cast to SEntity.
		 */
		private Enumeration<SEntity> enumerateEntities(final Iterator<IComponent> iterator) {
			return new Enumeration<SEntity>() {
				@Override
				public boolean hasMoreElements() {
					return iterator.hasNext();
				}

				public SEntity next() {
					return (SEntity) iterator.next();
				}

				@Override
				public SEntity nextElement() {
					return next();
				}
			};
		}

		private void sortRows(int columnIndex, SortOrder sortOrder) {
			if (columnIndex < 0 || columnIndex >= getColumnCount()) {
				columnIndex = 0;
			}
			Collections.sort(rows, new ClassificationRow.RowComparator(columnIndex, sortOrder));
			fireTableDataChanged();
		}

		/**
		 * The source column is the last visible column of the classified model; the unclassified
		 * model returns -1, which setValueAt still accepts to store a source.
		 */
		private int getSourceColumn() {
			return isClassified ? getColumnCount() - 1 : -1;
		}

		private int getNameColumn() {
			return dataClassification.getClassificationColumns().size();
		}

		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			return rows.size();
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			// Visible columns are the rule columns plus the name, plus the source in the
			// classified model; the material is never shown. Example: 2 rule columns give 4
			// columns when classified and 3 otherwise.
			return getNameColumn() + (isClassified ? 2 : 1);
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int col) {

			if (col >= 0 && col < dataClassification.getClassificationColumns().size()) {
				return dataClassification.getClassificationColumns().get(col).getName();
			} else if (col == getNameColumn()) {
				ClassificationPlugin instance = ClassificationPlugin.getInstance();
				return dataClassification.isMultiName() ? instance.getString("classificationNames")
						: instance.getString("classificationName");
			} else if (isClassified && col == getSourceColumn()) {
				return ClassificationPlugin.getInstance().getString("source");
			}
			return "";
		}

		/**
		 * @see javax.swing.table.TableModel#getValueAt(int,int)
		 */
		@Override
		public Object getValueAt(int row, int column) {
			if (row >= 0 && row < rows.size()) {
				ClassificationRow classificationRow = rows.get(row);
				// The visible source column maps to the last values slot, skipping the material.
				// Example: with 2 rule columns, visible column 3 reads values[4].
				if (column < classificationRow.values.length) {
					if (isClassified && column == getSourceColumn()) {
						column = classificationRow.getSourceIndex();
					}
					return classificationRow.values[column];
				}
			}
			return null;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			if (column >= 0 && column < dataClassification.getClassificationColumns().size()) {
				return dataClassification.getClassificationColumns().get(column).getColumnClass();
			} else {
				return String.class;
			}
		}

		/**
		 * @see javax.swing.table.TableModel#isCellEditable(int,int)
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the name column is editable.
			if (column == getNameColumn()) {
				return true;
			}
			return false;
		}

		/**
		 * True when exactly one value is null, or both are non-null and unequal. Example: (null,
		 * null) gives false and ("A", null) gives true.
		 */
		private boolean valuesDiffer(Object value1, Object value2) {
			return (value1 == null && value2 != null) || (value1 != null && value2 == null)
					|| (value2 != null && !value2.equals(value1));
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Name edits are trimmed and a blank name becomes null. A real change marks the row
			// edited and sets a new source: MANUAL for a name, none for a cleared one. A row that
			// was MANUAL instead becomes SETTING when the rules give the value being replaced, or
			// else IFC, with the IFC name restored, when its first entity has an IFC reference.
			ClassificationRow classificationRow = rows.get(row);
			if (column == getNameColumn()) {
				if (value instanceof String) {
					value = value.toString().trim();
					if (value.toString().isEmpty()) {
						value = null;
					}
				}
				Object oldValue = classificationRow.values[column];
				classificationRow.values[column] = value;
				fireTableCellUpdated(row, column);

				if (valuesDiffer(value, oldValue)) {
					modifiedRows.add(row);

					ClassificationReference.Source source = classificationRow.getSource();
					ClassificationReference.Source newSource = value != null ? ClassificationReference.Source.MANUAL : null;
					if (source == ClassificationReference.Source.MANUAL) {
						SEntity entity = classificationRow.entities.get(0);
						String className = dataClassification.classify(entity);
						if (className != null && className.equals(oldValue)) {
							newSource = ClassificationReference.Source.SETTING;
						} else {
							ClassificationReference reference = findIfcReference(entity);
							if (reference != null) {
								newSource = ClassificationReference.Source.IFC;
								// This nested call runs the name path again for the IFC name while
								// the row's source is still MANUAL, before the outer call stores
								// its own source.
								setValueAt(reference.getName(), row, getNameColumn());
							}
						}
					}
					setValueAt(newSource, row, getSourceColumn());
					if (isClassified) {
						getClassifiedTable().removeClassificationNameAction.updateEnabledState();
					} else {
						getUnclassifiedTable().removeClassificationNameAction.updateEnabledState();
					}
					classificationTableCellEditor.refreshDefaults();
				}
			} else if (column == getSourceColumn() && valuesDiffer(classificationRow.getSource(), value)) {
				// The source slot changes only when it differs; the event fires only in the
				// classified model, the one that shows a source column.
				classificationRow.values[classificationRow.getSourceIndex()] = value;
				if (isClassified) {
					fireTableCellUpdated(row, column);
				}
			}
		}

		@Override
		public void tableChanged(TableModelEvent evt) {
			// Structure changes of the rules model arrive as UPDATE events over all columns; this
			// model then announces its own structure change so its column count and names follow.
			if (evt.getType() == TableModelEvent.UPDATE && evt.getColumn() == TableModelEvent.ALL_COLUMNS) {
				this.fireTableStructureChanged();
			}
		}
	}

	/**
	 * Combo-box editor for component-class columns, listing classes through the class list
	 * renderer.
	 */
	private class ClassEditor extends ComboBoxCellEditor {
		private static final long serialVersionUID = 1L;

		private final JComboBox comboBox;

		private ClassEditor(JComboBox comboBox) {
			super(comboBox);
			this.comboBox = comboBox;
			this.comboBox.setRenderer(Ui.getClassListCellRenderer());
		}

		/**
		 * Offers Entity first, then every building-industry class when the General filters include
		 * Entity, or just the filters' component classes otherwise.
		 */
		private void refreshComboModel() {
			if (comboBox != null) {
				Vector<Object> classes = new Vector<Object>();
				classes.add(Entity.class);
				Vector<?> componentClasses = FilteringUtils.getComponentClasses(
						getParametersPanel().getFilterPanel().getFilters());
				if (componentClasses.contains(Entity.class)) {
					Class<?>[] buildingElementClasses = BuildingIndustryDomains.getAllClasses();
					for (Class<?> buildingElementClass : buildingElementClasses) {
						classes.add(buildingElementClass);
					}
				} else {
					classes.addAll(componentClasses);
				}
				comboBox.setModel(new DefaultComboBoxModel<Object>(classes));
			}
		}

	}

	private final class NewColumnAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		private NewColumnAction() {
			super("NewColumnAction");
		}

		@Override
		public void performAction(ActionEvent event) {
			if (isEnoughModules()) {
				addColumnAt(getSelectedColumnIndex(event));
			}
		}

		/**
		 * Opens the property chooser and, after it closes with OK, adds the chosen column at
		 * addIndex. A non-null error text from addColumn is shown, cut to 25 characters, in the
		 * already-exists warning, and nothing else is refreshed. Otherwise the remove action is
		 * enabled and the resize mode, OK state and tables are refreshed, also when no column was
		 * chosen.
		 */
		private void addColumnAt(int addIndex) {
			String dialogTitle = ClassificationPlugin.getInstance()
					.getString("ClassificationPropertyChooserDialog.NEW_COLUMN_TITLE");
			ClassificationPropertyChooserDialog ccd = new ClassificationPropertyChooserDialog(
					dialogTitle,
					dataClassification,
					new ComponentClassificationColumn());
			ccd.prepare();
			Window owner = SwingUtilities.getWindowAncestor(getSettingsTable());

			Ui.centerInContainer(ccd, owner);
			ccd.setVisible(true);
			if (ccd.getButton() == OkCancelDialog.OK) {
				ClassificationColumn newColumn = ccd.getChosenColumn();
				if (newColumn != null) {
					String errorMessage = dataClassification.getTableModel().addColumn(newColumn, addIndex);
					if (errorMessage != null) {
						String columnName = Utils.shortenStringToMaxLength(errorMessage, 25);
						String msg = ClassificationPlugin.getInstance()
								.getString("ClassificationPopupMenu.Already_exist", new Object[] { columnName });

						String header = "";
						JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(getSettingsTable()),
								msg, header, JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
				removeColumnAction.setEnabled(true);
				adjustColumnResize(getSettingsTable());
				updateOkEnabled();
				refreshTables();
			}
		}
	}

	private final class RemoveColumnAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		private RemoveColumnAction() {
			super("RemoveColumnAction");
		}

		@Override
		public void performAction(ActionEvent event) {
			if (isEnoughModules()) {
				removeColumnAt(getSelectedColumnIndex(event));
			}
		}

		/**
		 * Only indexes of rule columns are accepted; the action disables itself once no rule
		 * column remains.
		 */
		private void removeColumnAt(int removeIndex) {
			List<ClassificationColumn> columns = dataClassification.getClassificationColumns();

			if (removeIndex >= 0 && removeIndex < columns.size()) {
				ClassificationColumn column = columns.get(removeIndex);
				dataClassification.getTableModel().removeColumn(column);
				adjustColumnResize(getSettingsTable());
				setEnabled(dataClassification.getClassificationColumns().size() > 0);
				updateOkEnabled();
				refreshTables();
			}
		}
	}

	private final class RefreshAction extends AbstractSafAction {

		private static final long serialVersionUID = 1L;

		private RefreshAction() {
			super("ClassificationSettingsDialog.RefreshAction", ClassificationPlugin.getInstance().getResources(), 1);
		}

		@Override
		public void performAction(ActionEvent e) {
			refreshTables();
		}
	}

	/**
	 * Starts selected, so selections are visualized by default; toggling re-runs the visualization
	 * while the action is enabled.
	 */
	private final class VisualizationToggleAction extends AbstractToggleAction {
		private static final long serialVersionUID = 1L;

		private VisualizationToggleAction() {
			super("VisualizationToggleAction", ClassificationPlugin.getInstance().getResources(), 0);
			setSelected(true);
		}

		@Override
		public void buttonSelectedStateChanged(boolean selected) {
			if (isEnabled()) {
				visualizeSelection();
			}
		}
	}

	/**
	 * Toggling rebuilds the component tables from the basket or from the whole model.
	 */
	private final class ShowSelectionBasketAction extends AbstractToggleAction {
		private static final long serialVersionUID = 1L;

		private ShowSelectionBasketAction() {
			super("ClassificationSettingsDialog.ShowSelectionBasketAction", ClassificationPlugin.getInstance().getResources(), 0);
		}

		@Override
		public void buttonSelectedStateChanged(boolean selected) {
			if (isEnabled()) {
				refreshTables();
			}

		}
	}

	/**
	 * Base for the column actions; their resource keys get the "ClassificationPopupMenu." prefix.
	 */
	protected abstract class ColumnAction extends AbstractSafAction {

		private static final long serialVersionUID = 1L;

		protected ColumnAction(String actionName) {
			super("ClassificationPopupMenu." + actionName, ClassificationPlugin.getInstance().getResources(),
					1);
		}

		/**
		 * From a toolbar button, the settings table's selected column, or 0 when none is selected;
		 * from a table header, the column the header popup was opened on; from anything else, 0.
		 */
		protected int getSelectedColumnIndex(ActionEvent event) {
			Component invoker = null;
			if (event != null && event.getSource() instanceof Component) {
				invoker = getInvoker((Component) event.getSource());
			}
			int index = 0;
			if (invoker instanceof ToolBarButton) { // action is initiated from toolbar
				int colIndex = getSettingsTable().getSelectedColumn();
				index = colIndex != -1 ? colIndex : index;
			} else if (invoker instanceof JTableHeader) { // action is initiated from header
				ClassificationTable table = (ClassificationTable) ((JTableHeader) invoker).getTable();
				index = table.getPopupMenu().getColumnIndex();
			}
			return index;
		}
	}

	private final class RemoveClassificationNameAction extends AbstractSafAction implements ListSelectionListener {

		private static final long serialVersionUID = 1L;

		private final ClassifiedTable table;

		private RemoveClassificationNameAction(ClassifiedTable table) {
			super("ClassificationSettingsDialog.RemoveClassificationNameAction", ClassificationPlugin.getInstance().getResources(),
					1);
			this.table = table;

			ListSelectionModel selectionModel = table.getSelectionModel();
			selectionModel.addListSelectionListener(this);
		}

		/**
		 * @see com.renlerex.saf.core.AbstractSafAction#performAction(java.awt.event.ActionEvent)
		 */
		@Override
		public void performAction(ActionEvent e) {
			// For each selected MANUAL row, the name is reset to what the rules give for its first
			// entity, which also updates its source through the model. The row then leaves
			// modifiedRows so the next sync does not store that name as manual, and its entities
			// leave classifiedEntities. Only the classified model is rebuilt afterwards.
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows.length > 0) {
				table.removeEditor();
				ClassifiedTableModel model = (ClassifiedTableModel) table.getModel();
				for (int row : selectedRows) {
					ClassificationRow classificationRow = model.rows.get(row);
					if (classificationRow.getSource() == ClassificationReference.Source.MANUAL) {
						ArrayList<SEntity> entities = classificationRow.entities;
						String className = dataClassification.classify(entities.get(0));
						table.setValueAt(className, row, model.getNameColumn());
						model.modifiedRows.remove(row);
						for (int i = entities.size() - 1; i >= 0; i--) {
							classifiedEntities.remove(entities.get(i));
						}
					}
				}
				HashMap<Entity, String> manualClassifications = syncManualClassifications();
				classifiedTableModel.rebuildRows(manualClassifications);

			}
		}

		/**
		 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
		 */
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				updateEnabledState();
			}
		}

		/**
		 * Enabled when at least one selected row has a manual name.
		 */
		private void updateEnabledState() {
			boolean enableAction = false;
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows.length > 0) {
				ClassifiedTableModel model = (ClassifiedTableModel) table.getModel();
				for (int i : selectedRows) {
					ClassificationRow row = model.rows.get(i);
					if (row.getSource() == ClassificationReference.Source.MANUAL) {
						enableAction = true;
						break;
					}
				}
			}
			setEnabled(enableAction);
		}
	}

	private final class SetClassificationNameAction extends AbstractSafAction implements ListSelectionListener {

		private static final long serialVersionUID = 1L;

		private final ClassifiedTable table;

		private SetClassificationNameAction(ClassifiedTable table) {
			super("ClassificationSettingsDialog.SetClassificationNameAction", ClassificationPlugin.getInstance().getResources(), 1);
			this.table = table;

			setEnabled(false);

			ListSelectionModel selectionModel = table.getSelectionModel();
			selectionModel.addListSelectionListener(this);
		}

		@Override
		public void performAction(ActionEvent evt) {
			// The first selected row's name prefills the dialog. Multi-name mode reuses the name
			// cell editor as a dialog; otherwise a single-name dialog opens centred on the
			// invoking window. On OK the trimmed name is written through the table to every
			// selected row.
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows.length > 0) {
				table.removeEditor();
				Window anchor = getWindowComponentFromEvent(evt);
				ClassifiedTableModel model = (ClassifiedTableModel) table.getModel();
				String name = (String) table.getValueAt(selectedRows[0], model.getNameColumn());
				String classNameString = null;
				if (dataClassification.isMultiName()) {
					ClassificationPlugin instance = ClassificationPlugin.getInstance();
					// To use the combobox editor as a dialog
					MultiClassificationTableCellEditor editor = (MultiClassificationTableCellEditor) classificationTableCellEditor;
					if (editor.showNameDialog(
							instance.getString("ClassificationSettingsDialog.NameSettingDialog.Multi.Title"), name,
							evt).getButton() == OkCancelDialog.OK) {
						classNameString = classificationTableCellEditor.getCellEditorValue().toString();
					}
				} else {
					SingleNameSettingDialog dialog = new SingleNameSettingDialog(anchor, name);
					Ui.setLocationRelativeToComponent(dialog, anchor, 0.5, 0.5, true);
					dialog.setVisible(true);
					if (dialog.getButton() == OkCancelDialog.OK) {
						classNameString = dialog.getEnteredName();
					}
				}

				if (classNameString != null) {
					String newName = classNameString.trim();
					for (int row : selectedRows) {
						table.setValueAt(newName, row, model.getNameColumn());
					}
					table.removeClassificationNameAction.updateEnabledState();
				}
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				updateEnabledState();
			}
		}

		/**
		 * Enabled for any selection while the lock box is clear; unlike isUnLocked, super users
		 * get no bypass here.
		 */
		private void updateEnabledState() {
			setEnabled(table.getSelectedRowCount() > 0 && !lockCheckBox.isSelected());
		}

		/**
		 * Asks for one name: a date picker in dates-as-names mode, otherwise the name editor's
		 * combo box, preselected with the current name.
		 */
		private final class SingleNameSettingDialog extends OkCancelDialog {
			private static final long serialVersionUID = 1L;

			private final String defaultName;

			private SafDatePicker datePicker = null;

			private SingleNameSettingDialog(java.awt.Window dialog, String name) {
				super(dialog, ClassificationPlugin.getInstance().getString(
						"ClassificationSettingsDialog.NameSettingDialog.Title"));
				this.defaultName = name;
				initialize();
			}

			/**
			 * In dates mode returns the picked date in the date-only format, or null when none is
			 * picked; otherwise the name editor's current value as text.
			 */
			private String getEnteredName() {
				String result;
				if (datePicker == null) {
					result = classificationTableCellEditor.getCellEditorValue().toString();
				} else {
					Date date = datePicker.getDate();
					result = date == null ? null
							: UnitSettingPlugin.getInstance().getDateOnlyFormat().format(date);
				}
				return result;
			}

			@Override
			protected JComponent getCustomComponent() {
				JPanel content = new JPanel(new BorderLayout());
				if (dataClassification.isDatesAsClassificationNames()) {
					datePicker = new SafDatePicker();
					if (defaultName != null) {
						try {
							// A default name that is not a date leaves the picker empty.
							Date date = UnitSettingPlugin.getInstance().getDateOnlyFormat().parse(defaultName);
							datePicker.setDate(date);
						} catch (ParseException e) {
						}
					}
					content.add(datePicker);
				} else {
					JComponent component = ((ClassificationTableCellEditor) classificationTableCellEditor).getComboBox();
					((JComboBox) component).setSelectedItem(defaultName);
					setFocusComponent(component);
					content.add(component, BorderLayout.NORTH);
				}
				return content;
			}
		}
	}

	/**
	 * Popup that remembers the column it was opened on; -1 before it is first opened.
	 */
	private final class PopupMenu extends JPopupMenu {
		private static final long serialVersionUID = 1L;

		private int pressedColumnIndex = -1;

		private void setPressedColumn(int pressedColumnIndex) {
			this.pressedColumnIndex = pressedColumnIndex;
		}

		private int getPressedColumn() {
			return pressedColumnIndex;
		}
	}

	/**
	 * Extends the selection to every row that shares a value with a selected row in the clicked
	 * column.
	 */
	private final class VisualizeEqualAction extends ColumnAction {
		private static final long serialVersionUID = 1L;
		private final JTable table;
		private final PopupMenu popup;

		private VisualizeEqualAction(JTable table, PopupMenu popup) {
			super("VisualizeEqualAction");
			this.table = table;
			this.popup = popup;
		}

		/**
		 * @see com.renlerex.saf.core.AbstractSafAction#performAction(java.awt.event.ActionEvent)
		 */
		@Override
		public void performAction(ActionEvent e) {
			int[] selectedRows = table.getSelectedRows();
			int columnIndex = popup.getPressedColumn();

			if (selectedRows.length > 0 && columnIndex >= 0 && columnIndex < table.getColumnCount()) {
				ListSelectionModel selectionModel = table.getSelectionModel();
				// The adjusting flag spans the loop so selection listeners, and so
				// visualizeSelection, react once at the end. Example: with a "Wall" row selected
				// in the clicked column, every other "Wall" row is added. Only the rows selected
				// beforehand are expanded.
				selectionModel.setValueIsAdjusting(true);
				for (int row : selectedRows) {
					Object value = table.getValueAt(row, columnIndex);
					for (int i = 0; i < table.getRowCount(); i++) {
						Object value2 = table.getValueAt(i, columnIndex);
						if (i != row && (value == value2 || (value != null && value.equals(value2)))) {
							selectionModel.addSelectionInterval(i, i);
						}
					}
				}
				selectionModel.setValueIsAdjusting(false);
			}
		}
	}

	/**
	 * Default names table on the General tab: names in column 0 and materials in column 1, with
	 * Excel import and export, insertion and removal; any edit refreshes the defaults of the name
	 * editor.
	 */
	private final class DefaultNamesTable extends SafTable {
		private static final long serialVersionUID = 1L;

		private DefaultNamesTable() {
			super(dataClassification.getDefaultNamesTableModel());
			MaterialTableCellRenderer nameRenderer = new MaterialTableCellRenderer();
			nameRenderer.setNullText(ClassificationPlugin.getInstance()
					.getString("ClassificationSettingsDialog.ComponentsColor"));
			setDefaultRenderer(MaterialInfo.class, nameRenderer);

			addMouseListener(new DefaultNamesMouseListener());
			ImportDefaultNamesFromExcelAction importAction = new ImportDefaultNamesFromExcelAction(getRequirementSolutionMap());
			importAction.setDefaultPath(ApplicationPaths.getPath("classification_settings_directory", null));
			setImportAction(importAction);
			getExportToExcelAction().setDefaultPath(ApplicationPaths.getPath("classification_settings_directory", null));
			setAddRowAction(new InsertRowAction());
			setRemoveRowAction(new RemoveAction());

			updateDateEditor();
		}

		@Override
		public Object convertValue(Object value, int row, int column) {
			// In dates mode, imported text that parses as a date becomes a Date; otherwise the
			// text is kept as is.
			if (value != null && column == 0 && dataClassification.isDatesAsClassificationNames()) {
				try {
					return UnitSettingPlugin.getInstance().getDateOnlyFormat().parse(value.toString());
				} catch (ParseException e) {
					return value;
				}
			} else {
				return super.convertValue(value, row, column);
			}
		}

		/**
		 * In dates mode String cells edit with a date picker; otherwise passing null removes the
		 * String-specific editor, so the table's general editor applies.
		 */
		public void updateDateEditor() {
			if (dataClassification.isDatesAsClassificationNames()) {
				setDefaultEditor(String.class, new ClassificationDatePickerCellEditor());
			} else {
				setDefaultEditor(String.class, null);
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return isUnLocked() && column == 0;
		}

		@Override
		public String[] getSheetNames() {
			return new String[] { getParametersPanel().getTextField().getText() + "_" + ClassificationPlugin.getInstance().getString("ClassificationSettingsDialog.Names") };
		}

		/**
		 * Prefills a new row with a name used in the classified table but not yet listed, or null
		 * when there is none.
		 */
		@Override
		public Vector<Object> getDataRow() {
			String name = findUnusedName();
			return dataClassification.createDefaultNameRow(name);
		}

		/**
		 * Rebuilds the tables first, then splits each classified row's name into single names.
		 */
		private HashSet<String> collectUsedNames() {
			refreshTables();
			HashSet<String> usedNames = new HashSet<String>();
			for (ClassificationRow row : classifiedTableModel.rows) {
				final String manualName = row.getManualName();
				usedNames.addAll(Arrays.asList(ClassificationReference.toMultiNameArray(manualName)));
			}
			return usedNames;
		}

		/**
		 * Iteration runs over a HashSet, so which unused name is chosen among several is not
		 * fixed. Example: used names {A, B} and defaults {A} give B.
		 */
		private String findUnusedName() {
			HashSet<String> usedNames = collectUsedNames();
			HashSet<String> defaultNames = collectDefaultNames();
			for (String usedName : usedNames) {
				if (!defaultNames.contains(usedName)) {
					return usedName;
				}
			}
			return null;
		}

		private final HashSet<String> collectDefaultNames() {
			final HashSet<String> defaultNames = new HashSet<String>();
			for (int i = 0; i < getRowCount(); i++) {
				defaultNames.add((String) getValueAt(i, 0));
			}
			return defaultNames;
		}

		@Override
		public DataSourceRequirementSolutionMap getRequirementSolutionMap() {
			return ClassificationPlugin.getInstance().getDefaultNamesDataSourceRequirementSolutionMap();
		}

		@Override
		public DataSourceRequirement getDataSourceRequirement() {
			return dataClassification.getDefaultNamesDataSourceRequirement();
		}

		@Override
		public void convertDataSourceSolution(DataSourceSolution dataSourceSolution) {
			dataClassification.convertDefaultDataSourceSolution(dataSourceSolution);
		}

		@Override
		public void valueChanged(ListSelectionEvent event) {
			super.valueChanged(event);
			if (!event.getValueIsAdjusting()) {
				visualizeSelection();
			}
		}

		/**
		 * A left click on a name only refreshes OK. A double left click or a right click on a
		 * material cell opens the colour dialog, starting from the default material when the cell
		 * is empty; OK stores the new material and REMOVE clears it. Nothing reacts while locked.
		 */
		private final class DefaultNamesMouseListener extends MouseAdapter {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (isUnLocked()) {
					int row = defaultNamesTable.rowAtPoint(event.getPoint());

					if (row >= 0 && row <= defaultNamesTable.getRowCount()) {
						int column = defaultNamesTable.columnAtPoint(event.getPoint());

						if (column == 0 && SwingUtilities.isLeftMouseButton(event)) {
							updateOkEnabled();
						}

						else if (column == 1 && ((SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2)
								|| SwingUtilities.isRightMouseButton(event))) {

							TableModel model = defaultNamesTable.getModel();
							MaterialInfo materialInfo = (MaterialInfo) model.getValueAt(row, column);

							ClassificationColorDialog colorDialog = new ClassificationColorDialog();
							Ui.centerInContainer(colorDialog, ClassificationSettingsDialog.this);
							if (materialInfo == null) {
								materialInfo = MaterialInfo.DEFAULT_MATERIAL;
							}
							colorDialog.setMaterialInfo(materialInfo);
							colorDialog.setVisible(true);
							if (colorDialog.getButton() == OkCancelDialog.OK) {
								model.setValueAt(colorDialog.getMaterialInfo(), row, column);
								updateOkEnabled();
							}

							else if (colorDialog.getButton() == ClassificationColorDialog.REMOVE) {
								model.setValueAt(null, row, column);
								updateOkEnabled();
							}

						}
					}

				}
			}

		}

		private final class InsertRowAction extends AddRowAction {

			private static final long serialVersionUID = 1L;

			@Override
			public void performAction(ActionEvent evt) {
				// The target index is the selected row, or the old row count when none is
				// selected, and the check after insertion reads that index as the new row. A new
				// row left without a name, because findUnusedName found none, is selected and
				// opened for editing.
				TableModel model = defaultNamesTable.getModel();
				int row = defaultNamesTable.getSelectedRow();
				if (row == -1) { // no row is selected
					row = model.getRowCount();
				}

				super.performAction(evt);

				String value = (String) model.getValueAt(row, 0);
				if (value == null) {
					selectAndEditRow(row);
				}
			}

			/**
			 * The editor component fetched here gets a visible caret and focus when it is a text
			 * field, so typing can start at once.
			 */
			private void selectAndEditRow(int row) {
				defaultNamesTable.getSelectionModel().setSelectionInterval(row, row);
				defaultNamesTable.editCellAt(row, 0);

				TableModel tableModel = defaultNamesTable.getModel();
				Object editedValue = tableModel.getValueAt(row, 0);
				TableCellEditor celleditor = defaultNamesTable.getCellEditor(row, 0);
				Component editor = celleditor.getTableCellEditorComponent(defaultNamesTable, editedValue, true, row, 0);
				if (editor instanceof JTextField) {
					JTextField textEditor = (JTextField) editor;
					textEditor.getCaret().setVisible(true);
					textEditor.requestFocusInWindow();
				}
			}
		}

		private final class ImportDefaultNamesFromExcelAction extends ImportFromExcelAction {

			private static final long serialVersionUID = 1L;

			private ImportDefaultNamesFromExcelAction(DataSourceRequirementSolutionMap solutionMap) {
				super(solutionMap);
			}

			@Override
			public void performAction(ActionEvent e) {
				// An open edit is discarded before the import so it cannot overwrite imported
				// rows.
				if (defaultNamesTable.isEditing()) {
					defaultNamesTable.removeEditor();
				}
				super.performAction(e);
			}
		}

		private final class RemoveAction extends RemoveRowAction {

			private static final long serialVersionUID = 1L;

			@Override
			public void performAction(ActionEvent evt) {
				super.performAction(evt);
				classificationTableCellEditor.refreshDefaults();
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			super.setValueAt(value, row, column);
			classificationTableCellEditor.refreshDefaults();
		}

		@Override
		public void setEnableStates(boolean parameterEnabled) {
			super.setEnableStates(parameterEnabled && isUnLocked());
		}

		@Override
		public boolean isEditable() {
			return isUnLocked() && super.isEditable();
		}

		@Override
		public void tableChanged(TableModelEvent event) {
			// Same rule as the rules table: OK is refreshed only while visible, with rules present
			// and a name entered.
			if (event.getSource() == dataClassification.getDefaultNamesTableModel() && ClassificationSettingsDialog.this.isVisible()
					&& getSettingsTable().getRowCount() > 0
					&& getParametersPanel().getTextField().getText().trim().length() > 0) {
				updateOkEnabled();
			}
			super.tableChanged(event);
		}

	}

	private final class ClassificationMethodRadioButton extends SafRadioButton {
		private static final long serialVersionUID = 1L;
		private final Classification.ClassificationMethod method;

		private ClassificationMethodRadioButton(String key, Classification.ClassificationMethod method) {
			super("ClassificationSettingsDialog." + key, ClassificationPlugin.getInstance().getResources());
			this.method = method;
			setFocusable(false);
			// The keys are the enum constant names, so only the button for the working copy's
			// current method starts selected; the buttons take no focus.
			setSelected(key.equals(dataClassification.getClassificationMethod().name()));
		}

		/**
		 * @return Returns the method.
		 */
		private Classification.ClassificationMethod getMethod() {
			return method;
		}

	}

	private final class ClassificationCheckBox extends SafCheckBox {
		private static final long serialVersionUID = 1L;

		private ClassificationCheckBox(String key) {
			super("ClassificationSettingsDialog." + key, ClassificationPlugin.getInstance()
					.getResources());
		}
	}

	private final class SaveAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;

		private SaveAction() {
			super(
					"ClassificationSettingsDialog.SaveAction",
					ClassificationPlugin.getInstance().getResources(), 1);

		}

		@Override
		public void performAction(ActionEvent evt) {
			// An open edit in the default names table is discarded before applying. A successful
			// save disables this action until updateOkEnabled enables it again, and applyChanges
			// reads that state as the modified flag.
			if (defaultNamesTable.isEditing()) {
				defaultNamesTable.removeEditor();
			}
			boolean saved = ClassificationPlugin.getInstance().saveClassification(
					applyChanges(), getWindowComponentFromEvent(evt));
			setEnabled(!saved);
		}
	}

	private final class SaveAsAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;

		private SaveAsAction() {
			super(
					"ClassificationSettingsDialog.SaveAsAction",
					ClassificationPlugin.getInstance().getResources(), 1);
		}

		/**
		 * On a successful save-as the title is rebuilt from the classification, Save is disabled,
		 * a state-changed event fires and the plugin panel refreshes its data.
		 */
		@Override
		public void performAction(ActionEvent evt) {
			if (defaultNamesTable.isEditing()) {
				defaultNamesTable.removeEditor();
			}
			ClassificationPlugin instance = ClassificationPlugin.getInstance();
			Classification cls = applyChanges();
			if (cls != null
					&& ClassificationPlugin.getInstance().saveAsClassification(
							cls, AbstractSafAction.getWindowComponentFromEvent(evt))) {
				ClassificationSettingsDialog.this.setTitle(buildDialogTitle(cls));
				saveAction.setEnabled(false);
				instance.firePlugInStateChangedEvent(new ClassificationPluginStateChangedEvent(
						ClassificationPlugin.getInstance(), ClassificationPlugin.getInstance(),
						3, cls));
				instance.getClassificationPanel().updateData();
			}
		}
	}

	/**
	 * Titles are looked up once, when the enum is first used; showSaveButtons tells the tab
	 * listener whether the save buttons may appear. SETTING_TABS and MODIFICATION_TABS are the two
	 * usual tab sets.
	 */
	public enum Tabs {

		General("ClassificationSettingsDialog.TAB_GENERAL.TITLE", true),
		Rules("ClassificationSettingsDialog.TAB_AUTOMATIC.TITLE", true),
		Unclassified("ClassificationSettingsDialog.TAB_UNCLASSIFIED.TITLE", false),
		Classified("ClassificationSettingsDialog.TAB_CLASSIFIED.TITLE", false);

		public final static Tabs[] SETTING_TABS = new Tabs[] { General, Rules };
		public final static Tabs[] MODIFICATION_TABS = new Tabs[] { Unclassified, Classified };
		private final String name;
		private boolean showSaveButtons;

		Tabs(String titleKey, boolean showSaveButtons) {
			this.showSaveButtons = showSaveButtons;
			name = ClassificationPlugin.getInstance().getString(titleKey);
		}

		@Override
		public String toString() {
			return name;
		}

		public static Tabs[] getSettingTabs() {
			return SETTING_TABS;
		}

		public static Tabs[] getModificationTabs() {
			return MODIFICATION_TABS;
		}

		/**
		 * Reverse of toString; null when no tab has that title.
		 */
		private static Tabs fromTitle(String title) {
			for (Tabs tab : Tabs.values()) {
				if (tab.toString().equals(title)) {
					return tab;
				}
			}
			return null;
		}
	}

}
