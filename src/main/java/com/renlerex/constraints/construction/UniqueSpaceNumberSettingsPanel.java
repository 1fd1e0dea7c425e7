package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.FilterParameterSettingPanel;
import com.renlerex.sae.greenox.PropertyParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.ui.WholeNumberField;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafCheckBox;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Setting panel for the unique space number checks.
 */
@ExtensionInterface
final class UniqueSpaceNumberSettingsPanel extends ConstraintSettingsPanel implements
	ParameterChangedListener {
    private static final long serialVersionUID = 1L;

    /** The constraint for this panel. */
    private final UniqueSpaceNumberConstraint rule;

    /**
     * If true, actions on radiobuttons do not affect the hidden parameters. Used when modifying the
     * selections according to the space number format tokens or restoring parameters from the stored
     * values.
     */
    private boolean stopRadioButtonActions = false;

    /**
     * Radiobuttons used for modifying the parameter whether the space numbers must be unique inside
     * of a whole model, on a floor, or inside of a group.
     */
    private final JRadioButton modelRadioButton = new JRadioButton(),
	    floorRadioButton = new JRadioButton(), groupRadioButton = new JRadioButton();

    /** Panel for editing and showing the space number format. */
    private final IdentifierPanel formatPanel;

    /**
     * The copy of the space number format at the time when the parameters value were loaded into
     * this panel. Used for "cancel".
     */
    private final SpaceNumberFormat numberFormatCopyForCancel;

    /** Creates a panel for editing unique space number parameters. */
    UniqueSpaceNumberSettingsPanel(final UniqueSpaceNumberConstraint rule) {
	this.rule = rule;
	// Token actions change the rule's format in place, so this copy taken at load time is the only
	// way back for cancel. Without it, cancel could not undo added, moved, removed or edited
	// tokens.
	this.numberFormatCopyForCancel = new SpaceNumberFormat(rule.getSpaceNumberFormat());
	// This must be assigned before initLayout, which adds it to the layout and reaches
	// refreshSample through syncRadioButtons.
	this.formatPanel = this.new IdentifierPanel();
	// The panel listens to every control parameter, so any edit clears results and notifies the
	// parent.
	for (final ConstraintParameter param : rule.getControlParameters()) {
	    param.getSettingParameterPanel().addConstraintParameterChangedListener(this);
	}
	this.initLayout();
	this.formatPanel.refreshSample();
    }


    /**
     * Refreshes the sample shown by the format panel and notifies the parent window of the
     * parameter change.
     */
    private void refreshFormatAndNotify() {
	this.formatPanel.refreshSample();
	super.notifyParameterChange();
    }


    @Override
    public void parameterChanged(final ParameterChangedEvent event) {
	// Any parameter change makes the earlier check results stale.
	this.rule.resetChecked(); // clear old results
	super.notifyParameterChange();
	// The enabled states are recomputed because both the unique-value flag and the filters feed
	// setControlsEnabled.
	this.setControlsEnabled(this.isEnabled());
	// This is an identity comparison. Only changes to the checked-components parameter itself
	// update the property class and the scope.
	if (event.getParameter() == this.rule.cpCheckedComponents) {
	    final List<Class<?>> classes = new ArrayList<Class<?>>(
		    this.rule.cpCheckedComponents.getComponentClasses());
	    // setEntityClass determines the component classes to show in the property param ui
	    ((PropertyParameterSettingPanel) this.rule.cpCheckedProperty.getSettingParameterPanel())
		    .setEntityClass(classes.size() == 1 ? (Class) classes.get(0) : Entity.class);

	    // unselect "inside group" radiobutton when incompatible with filters
	    if (!this.hasSpaceOrEntityFilter() && this.groupRadioButton.isSelected()) {
		this.modelRadioButton.setSelected(true);
		this.onRadioButtonAction(null);
	    }
	}
    }


    /**
     * Sets whether this panel is enabled.
     * 
     * @param enable {@code true} to enable this panel
     */
    private void setControlsEnabled(final boolean enable) {
	final boolean hasSpaceOrEntity = this.hasSpaceOrEntityFilter();
	// The scope radio buttons and the whitespace and case options depend on the unique-value check
	// being on. The format panel follows only enable, so it stays editable when that check is off.
	final boolean localEnabled = enable && this.rule.cpCheckUniqueValue.getBooleanValue();

	this.modelRadioButton.setEnabled(localEnabled);
	this.floorRadioButton.setEnabled(localEnabled);
	// The group scope needs a filter for spaces or for all entities.
	this.groupRadioButton.setEnabled(localEnabled
		// the group radiobutton is usable only when there is a filter for spaces or entities
		&& hasSpaceOrEntity);
	this.formatPanel.setEnabled(enable);
	this.rule.cpAllowWhiteSpaces.getSettingParameterPanel().setEnabled(localEnabled);
	this.rule.cpCaseSens.getSettingParameterPanel().setEnabled(localEnabled);
    }


    /** Returns whether the checked components contain a filter for spaces or for all entities. */
    private boolean hasSpaceOrEntityFilter() {
	final Collection<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
	this.rule.cpCheckedComponents.getFilters(filters);
	boolean hasSpaceOrEntity = false;
	for (final ClassAndPropertyFilter filter : filters) {
	    final Class<?> clazz = filter.getClazz();
	    // This compares exact classes, so a filter on a subclass of SSpace does not count. Empty
	    // filters give false.
	    if (clazz == SSpace.class || clazz == Entity.class) {
		hasSpaceOrEntity = true;
		break;
	    }
	}
	return hasSpaceOrEntity;
    }


    /** Initializes the layout of this panel. */
    private void initLayout() {
	this.setLayout(new GridBagLayout());
	// The column has horizontal weight, so every row stretches to the panel width.
	final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);

	final FilterParameterSettingPanel checkedComponentsPanel = (FilterParameterSettingPanel) this.rule.cpCheckedComponents
		.getSettingParameterPanel();
	checkedComponentsPanel.setIncludeType(true);
	this.add(checkedComponentsPanel.getValueComponent(), con);

	con.gridy++;
	con.gridwidth = 1;
	this.add(this.createPropertyPanel(), con);

	con.gridy++;
	this.add(this.createRadioPanel(), con);

	con.gridy++;
	// Only the last row has vertical weight, so the rows above stay pinned to the top.
	con.weighty = 1.0;
	this.add(this.formatPanel, con);

	// sync the visible radiobuttons to the hidden parameter
	this.syncRadioButtons();

	// The listeners are attached only after the initial sync, so building the panel does not write
	// into cpUniqueArea.
	final ActionListener actionListener = new ActionListener() {
	    @Override
	    public void actionPerformed(final ActionEvent event) {
		UniqueSpaceNumberSettingsPanel.this.onRadioButtonAction(event);
	    }
	};
	this.modelRadioButton.addActionListener(actionListener);
	this.floorRadioButton.addActionListener(actionListener);
	this.groupRadioButton.addActionListener(actionListener);
    }


    /**
     * Propagates non-stopped radiobutton actions into changes in the radiobuttons' parameter.
     * 
     * @param actionEvent not used
     */
    private void onRadioButtonAction(final ActionEvent actionEvent) {
	// This guards against feedback. While syncRadioButtons sets the buttons from cpUniqueArea,
	// their actions must not write back into cpUniqueArea.
	if (this.stopRadioButtonActions) {
	    return;
	}
	// These item strings must match the ones read in syncRadioButtons. If no button is selected,
	// the model keeps its current item.
	final DefaultComboBoxModel model = this.rule.cpUniqueArea.getEnumValue();
	if (this.modelRadioButton.isSelected()) {
	    model.setSelectedItem("model");
	} else if (this.floorRadioButton.isSelected()) {
	    model.setSelectedItem("floor");
	} else if (this.groupRadioButton.isSelected()) {
	    model.setSelectedItem("group");
	}
    }


    /**
     * Creates a panel used for the radio buttons for choosing whether the space identifiers must be
     * unique in the whole model, inside one floor or inside one group.
     * 
     * @return the radiobutton panel
     */
    private JPanel createRadioPanel() {
	final JPanel radioPanel = new JPanel(new GridBagLayout());
	radioPanel.setBorder(BorderFactory.createTitledBorder(this.rule.getString("SpaceIndefier.TITLE")));

	this.modelRadioButton.setText(this.rule.getString("wholeModel"));
	this.modelRadioButton.setToolTipText(this.rule.getString("wholeModelDesc"));
	this.floorRadioButton.setText(this.rule.getString("floor"));
	this.floorRadioButton.setToolTipText(this.rule.getString("floorDesc"));
	this.groupRadioButton.setText(this.rule.getString("insideGroup"));
	this.groupRadioButton.setToolTipText(this.rule.getString("insideGroupDesc"));

	// The ButtonGroup keeps at most one scope selected at a time.
	final ButtonGroup group = new ButtonGroup();
	group.add(this.modelRadioButton);
	group.add(this.floorRadioButton);
	group.add(this.groupRadioButton);

	// GridBagLayout copies the constraints on each add, so the same con object can be changed and
	// reused. Columns 0 and 1 hold the unique-value checkbox and its label, and then the three
	// radio buttons spanning both columns.
	final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
	radioPanel.add(this.rule.cpCheckUniqueValue.getSettingParameterPanel().getValueComponent(), con);

	con.gridx = 1;
	con.insets.left = 4;
	con.insets.bottom = 10;
	radioPanel.add(this.rule.cpCheckUniqueValue.getSettingParameterPanel().getNameComponent(), con);

	con.gridy++;
	con.gridx = 0;
	con.insets.top = 0;
	con.gridwidth = 2;
	con.insets.left = 10;
	con.insets.bottom = 0;
	radioPanel.add(this.modelRadioButton, con);

	con.insets.top = 5;
	con.gridy++;
	radioPanel.add(this.floorRadioButton, con);

	con.gridy++;
	con.insets.bottom = 10;
	radioPanel.add(this.groupRadioButton, con);

	// Columns 2 and 3, beside the model and floor rows, hold the whitespace and case-sensitivity
	// options.
	con.gridx = 2;
	con.gridy = 1;
	// The checkbox columns get no extra width. The name columns take the spare horizontal space.
	con.weightx = 0.0;
	con.gridwidth = 1;
	con.insets.top = 10;
	con.insets.left = 10;
	con.insets.bottom = 0;
	radioPanel.add(this.rule.cpAllowWhiteSpaces.getSettingParameterPanel().getValueComponent(), con);
	con.gridx = 3;
	con.weightx = 1.0;
	con.insets.left = 5;
	radioPanel.add(this.rule.cpAllowWhiteSpaces.getSettingParameterPanel().getNameComponent(), con);

	con.gridy = 2;
	con.gridx = 2;
	con.weightx = 0.0;
	con.insets.top = 10;
	con.insets.left = 10;
	radioPanel.add(this.rule.cpCaseSens.getSettingParameterPanel().getValueComponent(), con);
	con.gridx = 3;
	con.weightx = 1.0;
	con.insets.left = 5;
	radioPanel.add(this.rule.cpCaseSens.getSettingParameterPanel().getNameComponent(), con);

	return radioPanel;
    }


    /**
     * Creates a panel used choosing a property that the space numbers should check.
     * 
     * @return the property panel
     */
    private JPanel createPropertyPanel() {
	final JPanel panel = new JPanel(new GridBagLayout());
	final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0);
	panel.add(this.rule.cpCheckedProperty.getSettingParameterPanel().getNameComponent(), con);
	con.gridx++;
	con.weightx = 1.0;
	con.insets.left = 5;
	panel.add(this.rule.cpCheckedProperty.getSettingParameterPanel().getValueComponent(), con);
	return panel;
    }


    /** Sets the states of the radiobuttons according to the hidden cp */
    private void syncRadioButtons() {
	// The flag is reset in finally so that an exception here cannot leave the radio buttons
	// permanently ignored.
	try {
	    this.stopRadioButtonActions = true;
	    final DefaultComboBoxModel model = this.rule.cpUniqueArea.getEnumValue();
	    final Object selectedItem = model.getSelectedItem();
	    // An item other than the three known strings leaves the buttons as they were.
	    if ("model".equals(selectedItem)) {
		this.modelRadioButton.setSelected(true);
	    } else if ("floor".equals(selectedItem)) {
		this.floorRadioButton.setSelected(true);
	    } else if ("group".equals(selectedItem)) {
		this.groupRadioButton.setSelected(true);
	    }
	    this.formatPanel.refreshSample();
	    this.setControlsEnabled(this.isEnabled());
	} finally {
	    this.stopRadioButtonActions = false;
	}
    }


    @Override
    public boolean setConstraintValues() {
	// Edits are written straight into the parameters and the format as they happen, so there is
	// nothing left to apply here.
	return true;
    }


    @Override
    public void cancelParameterValues() {
	// Cancelling restores the check state first, then every parameter panel, then the token
	// format.
	this.rule.cancelCheck();
	for (final ConstraintParameter cp : this.rule.getControlParameters()) {
	    cp.getSettingParameterPanel().cancel();
	}
	// A fresh copy is handed to the rule so that edits made after this cancel cannot reach the
	// saved copy, and a second cancel restores the same state.
	this.rule.setSpaceNumberFormat(new SpaceNumberFormat(this.numberFormatCopyForCancel));
	// This rebuilds the token buttons. Their popup listeners hold the format object they were
	// built from, and setSpaceNumberFormat has just replaced that object.
	this.formatPanel.refreshSample();
	// This runs last so the radio buttons show the cpUniqueArea value that the panel cancels above
	// have just restored.
	this.syncRadioButtons();
    }


    @Override
    public void setEditable(final boolean isEditable) {
	this.setEnabled(isEditable);
	for (final ConstraintParameter cp : this.rule.getControlParameters()) {
	    cp.getSettingParameterPanel().setEnabled(isEditable);
	}
	// This runs after the loop above has enabled every parameter panel. It disables the whitespace
	// and case panels again when the unique-value check is off.
	this.setControlsEnabled(isEditable);
    }

    /**
     * Panel for editing and showing the identifier format.
     */
    private final class IdentifierPanel extends JPanel {

	private static final long serialVersionUID = 1L;


	private final FormatPanel formatPanel;


	private final JLabel sampleLabel = new JLabel();


	private IdentifierPanel() {
	    this.setLayout(new GridBagLayout());
	    this.setBorder(BorderFactory.createTitledBorder(UniqueSpaceNumberSettingsPanel.this.rule.getString("Format.TITLE")));
	    final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		    GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0);

	    final String label1 = UniqueSpaceNumberSettingsPanel.this.rule.getString("IdentifierPanel.Format");
	    this.add(new JLabel(label1), con);
	    con.gridx++;
	    this.formatPanel = new FormatPanel();
	    this.add(this.formatPanel, con);

	    con.gridx = 0;
	    con.gridy++;
	    final String label2 = UniqueSpaceNumberSettingsPanel.this.rule.getString("IdentifierPanel.Sample");
	    this.add(new JLabel(label2), con);
	    con.gridx++;
	    this.add(this.sampleLabel, con);

	    // An empty filler in column 2 spans both rows and takes the spare space, keeping the
	    // labels and tokens at the top left.
	    con.gridy = 0;
	    con.gridx = 2;
	    con.gridheight = 2;
	    con.weightx = 1.0;
	    con.weighty = 1.0;
	    con.fill = GridBagConstraints.HORIZONTAL;
	    this.add(new JPanel(), con);
	}


	/** Rebuilds the token buttons and sets the sample number to the displayed sample label. */
	private void refreshSample() {
	    // The token list may have changed, so the buttons are rebuilt before the sample text is
	    // read.
	    this.formatPanel.rebuildButtons();
	    this.sampleLabel.setText(UniqueSpaceNumberSettingsPanel.this.rule.getSpaceNumberFormat().getDisplayText());
	}


	@Override
	public void setEnabled(final boolean enabled) {
	    // JPanel.setEnabled does not reach child components, so the inner format panel is enabled
	    // explicitly.
	    super.setEnabled(enabled);
	    this.formatPanel.setEnabled(enabled);
	}
    }

    /**
     * Panel for showing a set of format tokens with the corresponding editing actions.
     */
    private final class FormatPanel extends JPanel {

	private static final long serialVersionUID = 1L;


	private final ComboButtonBar addCBB = new ComboButtonBar(ComboButtonBar.EMPTY);


	/** The actions that add a token of a specific type to the format. */
	private final AddTokenAction[] actions;


	private FormatPanel() {
	    this.setLayout(new FlowLayout());
	    this.actions = new AddTokenAction[] { this.new AddTokenAction(AlphabetToken.class), //
		    this.new AddTokenAction(FixedToken.class), //
		    this.new AddTokenAction(NumberToken.class) //
	    };
	    // The add bar uses the same action instances that setEnabled toggles.
	    this.addCBB.setActions(this.actions);
	    this.rebuildButtons();
	}


	/** Recreates the initial buttons of the panel. */
	private void rebuildButtons() {
	    // All token buttons are dropped and recreated in list order, with the add bar kept last.
	    // updateUI then makes the new children lay out and repaint.
	    this.removeAll();
	    final SpaceNumberFormat format = UniqueSpaceNumberSettingsPanel.this.rule.getSpaceNumberFormat();
	    final java.util.List<Token> tokens = format.getTokens();
	    for (final Token token : tokens) {
		final EditTokenAction editTokenAction = new EditTokenAction(token, this);
		// "Name" is the Action.NAME key, so the button shows the token's label.
		editTokenAction.putValue("Name", token.getLabel());
		final JButton insertTokenBT = new JButton(editTokenAction);
		insertTokenBT.addMouseListener(new PopupMenuListener() {
		    @Override
		    public void showPopup(final MouseEvent event) {
			// token that was clicked
			final EditTokenAction clickedAction = (EditTokenAction) ((JButton) event.getSource()).getAction();
			final ArrayList<Token> itemList = format.getTokens();
			// The position is looked up when the popup opens, so it follows moves and removals
			// made since the buttons were built. indexOf returns the first element equal to the
			// token.
			final int index = itemList.indexOf(clickedAction.token);
			// For tokens [A, B, C] with B clicked, index is 1. Insert-left adds at 1, before B,
			// and insert-right adds at 2, between B and C. For the last token sameIndex equals the
			// list size, and AddTokenAction then appends, which gives the same result.
			final int sameIndex = index + 1;
			final JPopupMenu popupMenu = new JPopupMenu();

			popupMenu.add(new RemoveTokenAction(index));
			// Moving left is offered only when a left neighbour exists, and moving right only when
			// a right one exists. A single token gets only the remove and insert items.
			if (index > 0) {
			    popupMenu.add(new MoveTokenAction(index, true));
			}
			if (index < itemList.size() - 1) {
			    popupMenu.add(new MoveTokenAction(index, false));
			}
			// items for inserting before or after the clicked one
			final JMenu insertLeftMenuItem = new JMenu(UniqueSpaceNumberSettingsPanel.this.rule.getString("InsertLeftItem.NAME"));
			final JMenu insertRightMenuItem = new JMenu(UniqueSpaceNumberSettingsPanel.this.rule
				.getString("InsertRightItem.NAME"));
			popupMenu.add(insertLeftMenuItem);
			popupMenu.add(insertRightMenuItem);
			// add action for each token class
			insertLeftMenuItem.add(FormatPanel.this.new AddTokenAction(AlphabetToken.class, true, index));
			insertRightMenuItem.add(FormatPanel.this.new AddTokenAction(AlphabetToken.class, false, sameIndex));
			insertLeftMenuItem.add(FormatPanel.this.new AddTokenAction(NumberToken.class, true, index));
			insertRightMenuItem.add(FormatPanel.this.new AddTokenAction(NumberToken.class, false, sameIndex));
			insertLeftMenuItem.add(FormatPanel.this.new AddTokenAction(FixedToken.class, true, index));
			insertRightMenuItem.add(FormatPanel.this.new AddTokenAction(FixedToken.class, false, sameIndex));
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
		    }
		});
		this.add(insertTokenBT);
	    }
	    this.add(this.addCBB);
	    this.updateUI();
	}


	@Override
	public void setEnabled(final boolean enable) {
	    super.setEnabled(enable);
	    // The enabled state is pushed to every token button and to the add bar. The shared actions
	    // are updated as well, so the add bar's entries follow it.
	    for (int i = 0; i < this.getComponentCount(); i++) {
		this.getComponent(i).setEnabled(enable);
	    }
	    for (int i = 0; i < this.actions.length; i++) {
		this.actions[i].setEnabled(enable);
	    }
	}

	/**
	 * Action for creating tokens of a given type and adding them to the end of the list or at a
	 * given index.
	 */
	private final class AddTokenAction extends AbstractSafAction {
	    private static final long serialVersionUID = 1L;

	    /** The class of the token. */
	    private final Class<? extends Token> tokenClass;

	    /** Position for the new token, or -1 to add it to the end. */
	    private int index;


	    /**
	     * Creates an action for adding tokens of a given class to the end of the list.
	     * 
	     * @param tokenClass the class of tokens
	     */
	    private AddTokenAction(final Class<? extends Token> tokenClass) {
		// The resource key is built from the class name, for example "AddTokenAction.NumberToken".
		super("AddTokenAction." + tokenClass.getSimpleName(), UniqueSpaceNumberSettingsPanel.this.rule.getResourceBundle(),
			1);
		this.tokenClass = tokenClass;
		// -1 means the new token is appended.
		this.index = -1;
		super.setEnabled(true);
	    }


	    /**
	     * Creates an action for adding tokens of a given class to a list at the given index.
	     * 
	     * @param tokenClass the class of tokens
	     * @param left {@code true} if it is to be placed before the given index, {@code false}
	     *            otherwise
	     * @param index the index for the new token
	     */
	    private AddTokenAction(final Class<? extends Token> tokenClass, final boolean left, final int index) {
		super("AddTokenAction." + tokenClass.getSimpleName(), UniqueSpaceNumberSettingsPanel.this.rule.getResourceBundle(),
			1);
		this.tokenClass = tokenClass;
		this.index = index;
		super.setEnabled(true);
	    }


	    /**
	     * Creates a new token of the class given in the constructor.
	     * 
	     * @return the created token
	     */
	    private Token createToken() {
		Token token = null;
		try {
		    // newInstance needs an accessible no-argument constructor. If it fails, null is
		    // returned and performAction changes nothing.
		    token = this.tokenClass.newInstance();
		} catch (final InstantiationException e) {
		    e.printStackTrace();
		} catch (final IllegalAccessException e) {
		    e.printStackTrace();
		}
		return token;
	    }

	    @Override
	    public void performAction(final ActionEvent ev) {
		final Token token = this.createToken();
		if (token != null) {
		    final SpaceNumberFormat tokenFormat = UniqueSpaceNumberSettingsPanel.this.rule.getSpaceNumberFormat();
		    // An index equal to the size or out of range falls through to append. An index of -1
		    // always appends.
		    if (this.index >= 0 && this.index < tokenFormat.getTokens().size()) {
			tokenFormat.getTokens().add(this.index, token);
		    } else {
			tokenFormat.getTokens().add(token);
		    }
		    UniqueSpaceNumberSettingsPanel.this.refreshFormatAndNotify();
		}
	    }
	}

	/**
	 * Action for moving tokens left or right.
	 */
	private final class MoveTokenAction extends AbstractSafAction {
	    private static final long serialVersionUID = 1L;

	    /** Original position of the token. */
	    private final int index;

	    /** If true, moves the token left. */
	    private final boolean left;


	    /**
	     * Creates an action for moving the given token left or right.
	     * 
	     * @param index the token index
	     * @param left {@code true} if it is to be placed left of the current left neighbor,
	     *            {@code false} for the right neighbor.
	     */
	    private MoveTokenAction(final int index, final boolean left) {
		super(left ? "MoveTokenAction.Left" : "MoveTokenAction.Right", UniqueSpaceNumberSettingsPanel.this.rule
			.getResourceBundle(), 1);
		this.index = index;
		this.left = left;
		super.setEnabled(true);
	    }

	    @Override
	    public void performAction(final ActionEvent ev) {
		final java.util.List<Token> tokens = UniqueSpaceNumberSettingsPanel.this.rule.getSpaceNumberFormat().getTokens();
		final Token token = tokens.get(this.index);
		// This swaps the token with its neighbour. Moving index 2 left exchanges positions 1 and
		// 2. The neighbour must exist, or get throws IndexOutOfBoundsException; the popup offers
		// only directions that are valid when it opens.
		final int index2 = this.left ? this.index - 1 : this.index + 1;
		final Token token2 = tokens.get(index2);
		tokens.set(this.index, token2);
		tokens.set(index2, token);
		UniqueSpaceNumberSettingsPanel.this.refreshFormatAndNotify();
	    }

	}


	/**
	 * Action for removing tokens with a index.
	 */
	private class RemoveTokenAction extends AbstractSafAction {
	    private static final long serialVersionUID = 1L;

	    /** The visual index of the token. */
	    private final int index;


	    /**
	     * Creates an action for removing the given token.
	     * 
	     * @param index the index of the token
	     */
	    private RemoveTokenAction(final int index) {
		super("RemoveTokenAction", UniqueSpaceNumberSettingsPanel.this.rule.getResourceBundle(),
			1);
		this.index = index;
		super.setEnabled(true);
	    }


	    @Override
	    public void performAction(final ActionEvent ev) {
		// index is an int, so List.remove(int) removes by position, not by object.
		UniqueSpaceNumberSettingsPanel.this.rule.getSpaceNumberFormat().getTokens().remove(this.index);
		UniqueSpaceNumberSettingsPanel.this.refreshFormatAndNotify();
	    }

	}

    }

    /**
     * Base class for Token editing dialogs.
     */
    private abstract class TokenDialog extends OkCancelDialog {
	private static final long serialVersionUID = 1L;

	private JCheckBox isOptionalCheckBox;


	/** The token associated with the dialog. */
	private final Token token;


	/**
	 * Creates a dialog for editing the token.
	 * 
	 * @param owner component the dialog is centered over
	 * @param token the token to modify in the dialog
	 */
	private TokenDialog(final Window owner, final Token token) {
	    // The title key follows the token class, for example "EditTokenAction.FixedToken.NAME".
	    super(owner, UniqueSpaceNumberSettingsPanel.this.rule.getString("EditTokenAction." + token.getClass().getSimpleName()
		    + ".NAME"));
	    this.token = token;
	    this.initialize();
	}


	@Override
	protected JComponent getCustomComponent() {
	    final JPanel panel = new JPanel(new GridBagLayout());
	    final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
	    this.isOptionalCheckBox = new JCheckBox(UniqueSpaceNumberSettingsPanel.this.rule.getString("TokenDialog.Optional"));
	    this.isOptionalCheckBox.setSelected(this.getToken().isOptional());
	    panel.add(this.isOptionalCheckBox, con);
	    return panel;
	}


	@Override
	protected void okPressed() {
	    // The base class writes only the optional flag. Subclasses write their own fields after
	    // this call returns.
	    super.okPressed();
	    this.getToken().setOptional(this.isOptionalCheckBox.isSelected());
	    UniqueSpaceNumberSettingsPanel.this.refreshFormatAndNotify();
	}


	/**
	 * Returns the token associated with this dialog.
	 * 
	 * @return the token
	 */
	protected Token getToken() {
	    return this.token;
	}

    }

    /**
     * Dialog for editing a NumberToken.
     */
    private final class NumberTokenDialog extends TokenDialog {
	private static final long serialVersionUID = 1L;

	private MinAndMaxNumberOfPanel minAndMaxNumberOfPanel;

	private JCheckBox startWithSameNumberCB;

	private JCheckBox consecutiveCB;


	/**
	 * Creates a dialog for editing the token parameters.
	 * 
	 * @param owner component the dialog is centered over
	 * @param token the token to modify in the dialog
	 */
	private NumberTokenDialog(final Window owner, final NumberToken token) {
	    super(owner, token);
	}


	/**
	 * Gets the token ({@link Token}) associated with this dialog.
	 * 
	 * @return the number token
	 */
	protected NumberToken getNumberToken() {
	    // The cast always succeeds because the only constructor takes a NumberToken.
	    return (NumberToken) super.getToken();
	}


	@Override
	protected void okPressed() {
	    super.okPressed();
	    final NumberToken numberToken = this.getNumberToken();
	    numberToken.setMinNrDigits(this.minAndMaxNumberOfPanel.getMinNumber());
	    numberToken.setMaxNrDigits(this.minAndMaxNumberOfPanel.getMaxNumber());
	    numberToken.setStartWithSameNumber(this.startWithSameNumberCB.isSelected());
	    numberToken.setConsecutive(this.consecutiveCB.isSelected());
	}


	@Override
	protected JComponent getCustomComponent() {
	    final NumberToken numberToken = this.getNumberToken();
	    final ResourceBundle rb = UniqueSpaceNumberSettingsPanel.this.rule.getResourceBundle();
	    this.startWithSameNumberCB = new SafCheckBox("mustStartSameNumber", rb);
	    this.startWithSameNumberCB.setSelected(numberToken.isStartWithSameNumber());
	    this.consecutiveCB = new SafCheckBox("mustBeConsecutive", rb);
	    this.consecutiveCB.setSelected(numberToken.isConsecutive());
	    this.minAndMaxNumberOfPanel = new MinAndMaxNumberOfPanel(numberToken.getMinNrDigits(), numberToken.getMaxNrDigits(),
		    UniqueSpaceNumberSettingsPanel.this.rule.getString("NumberTokenDialog.MinNumberOfDigits"),
		    UniqueSpaceNumberSettingsPanel.this.rule.getString("NumberTokenDialog.MaxNumberOfDigits"));
	    final JPanel panel = new JPanel(new GridBagLayout());
	    final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0);
	    panel.add(this.minAndMaxNumberOfPanel, con);
	    con.gridy++;
	    con.insets.bottom = 0;
	    panel.add(this.startWithSameNumberCB, con);
	    con.gridy++;
	    panel.add(this.consecutiveCB, con);
	    con.gridy++;
	    con.weighty = 1.0;
	    con.insets.top = 10;
	    // The base part, the optional checkbox, goes in the last row. weighty 1.0 lets that row
	    // take the spare height.
	    panel.add(super.getCustomComponent(), con);
	    return panel;
	}


	@Override
	protected Token getToken() {
	    return this.getNumberToken();
	}
    }

    /**
     * Dialog for editing a FixedToken.
     */
    private final class FixedTokenDialog extends TokenDialog {
	private static final long serialVersionUID = 1L;

	private JTextField valueField;


	/**
	 * Creates a dialog for editing the token parameters.
	 * 
	 * @param owner component the dialog is centered over
	 * @param token the token to modify in the dialog
	 */
	private FixedTokenDialog(final Window owner, final FixedToken token) {
	    super(owner, token);
	}


	/**
	 * Gets the token ({@link Token}) associated with this dialog.
	 * 
	 * @return the fixed token
	 */
	protected FixedToken getFixedToken() {
	    // The cast always succeeds because the only constructor takes a FixedToken.
	    return (FixedToken) super.getToken();
	}


	@Override
	protected void okPressed() {
	    super.okPressed();
	    this.getFixedToken().setText(this.valueField.getText());
	}


	@Override
	protected JComponent getCustomComponent() {
	    final JPanel panel = new JPanel(new GridBagLayout());
	    final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
		    GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0);
	    panel.add(new JLabel(UniqueSpaceNumberSettingsPanel.this.rule.getString("FixedTokenDialog.FixedText")), con);

	    con.gridx++;
	    con.weightx = 1.0;
	    con.insets.right = 0;
	    con.fill = GridBagConstraints.HORIZONTAL;
	    this.valueField = new JTextField(this.getFixedToken().getText(), 10);
	    panel.add(this.valueField, con);

	    con.gridy++;
	    con.gridx = 0;
	    con.weighty = 1.0;
	    con.insets.top = 10;
	    con.gridwidth = 2;
	    panel.add(super.getCustomComponent(), con);
	    return panel;
	}


	@Override
	protected Token getToken() {
	    return this.getFixedToken();
	}
    }

    /**
     * Dialog for editing a AlphabetToken.
     */
    private final class AlphabetTokenDialog extends TokenDialog {
	private static final long serialVersionUID = 1L;

	private MinAndMaxNumberOfPanel minAndMaxNumberOfPanel;


	/**
	 * Creates a dialog for editing the token parameters.
	 * 
	 * @param owner component the dialog is centered over
	 * @param token the token to modify in the dialog
	 */
	private AlphabetTokenDialog(final Window owner, final AlphabetToken token) {
	    super(owner, token);
	}


	/**
	 * Gets the token ({@link Token}) associated with this dialog.
	 * 
	 * @return the alphabet token
	 */
	protected AlphabetToken getAlphabetToken() {
	    // The cast always succeeds because the only constructor takes an AlphabetToken.
	    return (AlphabetToken) super.getToken();
	}


	@Override
	protected void okPressed() {
	    super.okPressed();
	    this.getAlphabetToken().setMinNrCharacters(this.minAndMaxNumberOfPanel.getMinNumber());
	    this.getAlphabetToken().setMaxNrCharacters(this.minAndMaxNumberOfPanel.getMaxNumber());
	}


	@Override
	protected JComponent getCustomComponent() {
	    final AlphabetToken alphabetToken = this.getAlphabetToken();
	    this.minAndMaxNumberOfPanel = new MinAndMaxNumberOfPanel(alphabetToken.getMinNrCharacters(),
		    alphabetToken.getMaxNrCharacters(),
		    UniqueSpaceNumberSettingsPanel.this.rule.getString("AlphabetTokenDialog.MinNumberOfCharacters"),
		    UniqueSpaceNumberSettingsPanel.this.rule.getString("AlphabetTokenDialog.MaxNumberOfCharacters"));
	    final JPanel panel = new JPanel(new GridBagLayout());
	    final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
	    panel.add(this.minAndMaxNumberOfPanel, con);
	    con.gridy++;
	    con.weighty = 1.0;
	    con.insets.top = 10;
	    panel.add(super.getCustomComponent(), con);
	    return panel;
	}


	@Override
	protected Token getToken() {
	    return this.getAlphabetToken();
	}
    }

    /**
     * Panel for editing a minimum and maximum number of digits/figures.
     */
    private final class MinAndMaxNumberOfPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final WholeNumberField minNumberField;

	private final WholeNumberField maxNumberField;


	/**
	 * Creates a panel for defining a minimum and maximum number of digits/figures.
	 * 
	 * @param minNumber the min number to be used
	 * @param maxNumber the max number to be used
	 * @param minLabel the label for min value
	 * @param maxLabel the label for max value
	 */
	private MinAndMaxNumberOfPanel(final int minNumber, final int maxNumber, final String minLabel, final String maxLabel) {
	    super(new GridBagLayout());
	    this.minNumberField = new WholeNumberField(minNumber, 5);
	    this.maxNumberField = new WholeNumberField(maxNumber, 5);

	    final GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
		    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
	    this.add(new JLabel(minLabel), con);
	    con.gridy++;
	    con.insets.top = 10;
	    this.add(new JLabel(maxLabel), con);

	    con.gridy = 0;
	    con.gridx++;
	    con.weightx = 1.0;
	    con.insets.right = 0;
	    con.insets.top = 0;
	    this.add(this.minNumberField, con);
	    con.gridy++;
	    con.insets.top = 10;
	    this.add(this.maxNumberField, con);
	}


	/**
	 * Returns the min value set by the user for this min max panel.
	 * 
	 * @return the minNumber
	 */
	private int getMinNumber() {
	    return this.minNumberField.getValue();
	}


	/**
	 * Returns the max value set by the user for this min max panel.
	 * 
	 * @return the maxNumber
	 */
	private int getMaxNumber() {
	    return this.maxNumberField.getValue();
	}


    }

    /**
     * Action for editing a Token by showing a dialog for it.
     */
    private final class EditTokenAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/** The token used as a button for this action. */
	private final Token token;


	/**
	 * Creates an action associated with the given token and panel.
	 * 
	 * @param token the token represented by the action
	 * @param formatPanel the format panel
	 */
	private EditTokenAction(final Token token, final FormatPanel formatPanel) {
	    this.token = token;
	}


	@Override
	public void actionPerformed(final ActionEvent ev) {
	    final Window parent = AbstractSafAction.getWindowComponentFromEvent(ev);
	    TokenDialog dialog = null;
	    // Only the three known token types get a dialog. Any other type leaves dialog null and
	    // shows nothing.
	    if (this.token instanceof AlphabetToken) {
		final AlphabetToken alphabetToken = (AlphabetToken) this.token;
		dialog = UniqueSpaceNumberSettingsPanel.this.new AlphabetTokenDialog(parent, alphabetToken);
	    } else if (this.token instanceof FixedToken) {
		final FixedToken fixedToken = (FixedToken) this.token;
		dialog = UniqueSpaceNumberSettingsPanel.this.new FixedTokenDialog(parent, fixedToken);
	    } else if (this.token instanceof NumberToken) {
		final NumberToken numberToken = (NumberToken) this.token;
		dialog = UniqueSpaceNumberSettingsPanel.this.new NumberTokenDialog(parent, numberToken);
	    }
	    Ui.centerInContainer(dialog, parent);
	    if (dialog != null) {
		dialog.setVisible(true);
	    }
	    // This refreshes again after setVisible returns. It covers the values the subclass
	    // okPressed methods write after TokenDialog's own refresh, and it also runs when the
	    // dialog is cancelled.
	    UniqueSpaceNumberSettingsPanel.this.refreshFormatAndNotify();

	}


	@Override
	public String toString() {
	    // The token description is used as the action's text form.
	    return this.token.getDescription();
	}
    }
}
