/*
 * Builds the Swing panel that shows and edits the role held by RolePlugin: its name, description,
 * root path, default layout set and three resource tables for rulesets, classifications and ITOs.
 * Edits go straight into the current Role and then call setRevertAndSaveActions(true), which
 * enables Revert and, where saving is possible, Save, and also marks the role modified. Opening a
 * role from the drop-down or the Open button runs through OpenRoleAction, which checks for unsaved
 * changes, calls Role.openRole, then refreshes the widgets with update() and the layout set with
 * updateRolesPanel(). Save, Save As and Revert end by disabling the actions again.
 * OpenRoleAction's askSaving flag is turned off around programmatic drop-down selections so that
 * they skip the unsaved-changes prompt.
 */
package com.renlerex.saf.plugins.roleplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.resource.ResourceUtils;
import com.renlerex.saf.core.ui.FileAndPathRenderer;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.saf.plugins.layoutsettingsplugin.actions.RemoveDefaultLayoutSetAction;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.saf.plugins.roleplugin.RolePluginStateChangedEvent;
import com.renlerex.saf.plugins.roleplugin.RoleUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control panel for defining roles.
 */
@ExtensionInterface
public final class RolesPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(RolesPanel.class);

    /**
     * Static singleton shared by the panel and all inner classes; every read of the current role
     * goes through it, so the panel never caches a Role of its own.
     */
    private static final RolePlugin rolePlugin = RolePlugin.getInstance();

    /**
     * Created only by initNameDropDown when isSMCMainUser() is false and stays null otherwise;
     * every use sits behind the same check, a ternary on it, or an identity comparison that
     * tolerates null.
     */
    private JComboBox nameDropDown;

    /**
     * Used only when isSMCMainUser() is true, where it is made read-only and filled by
     * updateNameField with the role name and a location tooltip.
     */
    private final JTextField nameTextField = new JTextField();

    /**
     * Its edits reach the role through descriptionListener; the isSMCMainUser() flag is passed to
     * the editor's constructor.
     */
    private final HtmlEditorPanel descriptionField =
        new HtmlEditorPanel(DefaultPlugIn.isSMCMainUser());

    /**
     * One instance serves both the name drop-down, as its action listener, and the Open button,
     * and it owns the askSaving flag the other actions toggle.
     */
    private final OpenRoleAction openRoleAction = new OpenRoleAction();

    /**
     * Created in createFieldsPanel but added to the layout only for the isSMCMainUser() case.
     */
    private JButton openButton;

    private final SaveAction saveAction = new SaveAction();

    private final SaveAsAction saveAsAction = new SaveAsAction();

    private final RevertAction revertAction = new RevertAction();

    // path field for root path
    private FileChooserPanel pathField;

    // path field for default layout set
    private LayoutFileChooserPanel defaultLayoutsetPanel = new LayoutFileChooserPanel();

    /**
     * Shared by the three resource tables; it holds one icon per file filter, registered in the
     * constructor.
     */
    private final FileAndPathRenderer fileAndPathRenderer;

    private final ResourceTablePanel rulesetPanel;

    private final ResourceTablePanel classificationPanel;

    private final ResourceTablePanel itoPanel;

    /**
     * Kept in a field so update() can detach it while loading a role's text and reattach it
     * afterwards.
     */
    private DocumentListener descriptionListener;

    /**
     * Enabled only while the role has a default layout set that opened; updateRolesPanel,
     * clearLayoutSet and the layout and revert actions switch it through
     * enableRemoveDefaultLayoutSetAction.
     */
    private final RemoveDefaultLayoutSetAction removeDefaultLayoutSetAction =
        new RemoveDefaultLayoutSetAction(LayoutSettingsPlugin.getInstance());

    /**
     * Placed in the fields panel only for isSMCMainUser(), and shown with its text removed so that
     * only the action's icon appears.
     */
    private final ToolBarButton removeLayoutSetButton =
        new ToolBarButton(removeDefaultLayoutSetAction);

    /**
     * Asks RolePlugin each time instead of keeping a reference, so code that runs later, such as
     * the deferred Runnable in setRevertAndSaveActions, sees the role current at that moment.
     */
    private Role getCurrentRole()
    {
        return rolePlugin.getCurrentRole();
    }

    /**
     * Returns action that removes/reverts default layout set to original selected one
     */
    public RemoveDefaultLayoutSetAction getRemoveDefaultLayoutSetAction()
    {
        return removeDefaultLayoutSetAction;
    }

    /**
     * Returns the file chooser panel for layout chooser
     */
    public LayoutFileChooserPanel getLayoutFileChooserPanel()
    {
        return defaultLayoutsetPanel;
    }

    /**
     * Enables or disables the added action which removes or reverts to original layout set
     * 
     * @param enabled
     *            enabled flag
     */
    public void enableRemoveDefaultLayoutSetAction(boolean enabled)
    {
        getRemoveDefaultLayoutSetAction().setEnabled(enabled);
    }

    /**
     * Creates a panel for defining roles.
     */
    public RolesPanel()
    {
        rolePlugin.getRoleFolder();

        setName("ROLES"); // NON-NLS

        // Create border
        setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
            Theme.VIEW_BORDER_COLOR));

        // Rows of the panel: 0 holds the fields, 1 the three tables, 2 a separator and 3 the
        // buttons.
        setLayout(new GridBagLayout());
        // Zero vertical weight keeps the fields row at its preferred height; the 15 pixel bottom
        // inset separates it from the tables.
        GridBagConstraints gc =
            new GridBagConstraints(0, 0, // fill from (0,0)
                1, 1, // grid size
                1.0, 0.0, // weight x and y
                GridBagConstraints.NORTHWEST, // anchor
                GridBagConstraints.BOTH, // fill
                new Insets(0, 0, 15, 0), // insets (top,left,bottom,right)
                0, 0); // padding

        // The only vertical weight of 1.0, so the table row takes all extra height when the panel
        // grows; the same object is reused for the separator below.
        GridBagConstraints gc2 =
            new GridBagConstraints(0, 1, // fill from (0,1)
                1, 1, // grid size
                1.0, 1.0, // weight x and y
                GridBagConstraints.NORTHWEST, // anchor
                GridBagConstraints.BOTH, // fill
                new Insets(10, 20, 10, 10), // insets (top,left,bottom,right)
                0, 0); // padding

        // Anchored to the top right with a 70 pixel right inset, so the button row sits toward the
        // right edge rather than stretching across.
        GridBagConstraints gc3 =
            new GridBagConstraints(0, 3, // fill from (0, 3)
                1, 1, // grid size
                1.0, 0.0, // weight x and y
                GridBagConstraints.NORTHEAST, // anchor
                GridBagConstraints.EAST, // fill
                new Insets(30, 0, 20, 70), // insets (top,left,bottom,right)
                0, 0); // padding

        // One row of three equal columns with 10 pixel gaps, one column per resource table.
        final JPanel panel = new JPanel(new GridLayout(1, 3, 10, 10));

        // Each icon is keyed by the file filter of its plugin, so the renderer can pick the icon
        // that matches a file's type.
        fileAndPathRenderer = new FileAndPathRenderer();
        fileAndPathRenderer.addIcon(CheckingPlugin.RULE_SET_FILTER, Icons
            .getIcon("/icons/file/constraint_set_32x32.png"));
        fileAndPathRenderer.addIcon(ClassificationPlugin.CLASSIFICATION_FILTER,
            Icons.getIcon("/icons/file/classification_32x32.png"));
        fileAndPathRenderer.addIcon(ItoPlugin.ITO_FILE_FILTER, Icons
            .getIcon("/icons/file/ito_32x32.png"));

        // Each table starts from the current role's list, so a current role must exist when the
        // panel is built, or getCurrentRole() fails with a null dereference here.
        rulesetPanel =
            new ResourceTablePanel(getCurrentRole().getRulesets(false),
                ResourceTablePanel.ResourceType.RULESETS, fileAndPathRenderer,
                BooleanStarRenderer.instance, ResourceTablePanel.DialogType.ROLES_PANEL);

        classificationPanel =
            new ResourceTablePanel(getCurrentRole().getClassifications(false),
                ResourceTablePanel.ResourceType.CLASSIFICATIONS, fileAndPathRenderer,
                BooleanStarRenderer.instance, ResourceTablePanel.DialogType.ROLES_PANEL);

        itoPanel =
            new ResourceTablePanel(getCurrentRole().getItos(false), ResourceTablePanel.ResourceType.ITOS,
                fileAndPathRenderer, BooleanStarRenderer.instance,
                    ResourceTablePanel.DialogType.ROLES_PANEL);

        rulesetPanel.addTableClickListener();
        classificationPanel.addTableClickListener();
        itoPanel.addTableClickListener();

        // All three callbacks do the same thing: copy the whole editor text into the role and mark
        // it modified. Inserts, removals and attribute changes therefore all count as edits.
        descriptionListener = new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                getCurrentRole().setDesription(descriptionField.getText());
                setRevertAndSaveActions(true);
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                getCurrentRole().setDesription(descriptionField.getText());
                setRevertAndSaveActions(true);
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                getCurrentRole().setDesription(descriptionField.getText());
                setRevertAndSaveActions(true);
            }
        };

        descriptionField.addDocumentListener(descriptionListener);

        panel.add(rulesetPanel);
        panel.add(classificationPanel);
        panel.add(itoPanel);

        add(createFieldsPanel(), gc);
        add(panel, gc2);
        // Moves gc2 to row 2 and drops its vertical weight, so the separator keeps its natural
        // thin height instead of sharing extra space with the tables.
        gc2.gridy++;
        gc2.weighty = 0.0;
        add(new JSeparator(SwingConstants.HORIZONTAL), gc2);
        // The action buttons go in row 3 with gc3; creating this panel also disables Save and
        // Revert and clears the role's modified flag.
        add(createActionsPanel(), gc3);

        // The panel takes the frame's size less 50 pixels in each direction; a 1280 by 800 frame
        // gives 1230 by 750.
        Dimension size = Application.getApplication().getFrame().getSize();
        setSize(size.width - 50, size.height - 50);
    }

    /**
     * Lays out a grid with labels in column 0, input fields in column 1, which takes all extra
     * width, and column 2 for the Open button and the remove-layout button. Field initializers
     * have already run, so openRoleAction exists when initNameDropDown registers it.
     */
    private JPanel createFieldsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        JLabel nameLabel = new JLabel(rolePlugin.getString("RolesPanel.RoleName.Name"));
        nameLabel.setToolTipText(rolePlugin.getString("RolesPanel.RoleName.Tooltip"));

        JLabel rootPathLabel = new JLabel(rolePlugin.getString("RolesPanel.RootPath.Name"));
        rootPathLabel.setToolTipText(rolePlugin.getString("RolesPanel.RootPath.Tooltip"));

        JLabel descriptionLabel = new JLabel(rolePlugin.getString("RolesPanel.Desciption.Name"));
        descriptionLabel.setToolTipText(rolePlugin.getString("RolesPanel.Desciption.Tooltip"));

        JLabel layoutSetLabel =
            new JLabel(rolePlugin.getString("RolesPanel.DefaultLayoutSet.Name"));
        layoutSetLabel.setToolTipText(rolePlugin.getString("RolesPanel.DefaultLayoutSet.Tooltip"));

        Role currentRole = getCurrentRole();
        // An isSMCMainUser() user sees the role name as read-only text and opens roles with the
        // Open button; other users choose a role from the drop-down.
        if (DefaultPlugIn.isSMCMainUser()) {
            updateNameField(currentRole);
            nameTextField.setEditable(false);
        } else {
            initNameDropDown(currentRole);
        }

        // Created here rather than at declaration; it must exist before the root path is written
        // at the end of this method and before any call to update().
        pathField = new FileChooserPanel();

        // One constraints object is reused for every cell; each step changes only the values that
        // differ from the previous cell.
        GridBagConstraints gc =
            new GridBagConstraints(0, 0, // fill from (0,0)
                1, 1, // grid size
                0.0, 0.0, // weight x and y
                GridBagConstraints.WEST, // anchor
                GridBagConstraints.HORIZONTAL, // fill
                new Insets(20, 20, 0, 0), // insets (top, left, bottom,
                                             // right)
                0, 0); // padding

        panel.add(nameLabel, gc);

        // The description label is anchored to the top-left so it lines up with the top of the
        // taller description editor next to it.
        gc.gridy++;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(15, 20, 0, 0);
        panel.add(descriptionLabel, gc);

        gc.gridy++;
        gc.anchor = GridBagConstraints.WEST;
        panel.add(rootPathLabel, gc);

        gc.gridy++;
        gc.anchor = GridBagConstraints.WEST;
        panel.add(layoutSetLabel, gc);

        // Back to row 0 in column 1; a weightx of 1.0 lets the field column absorb all extra width
        // while the label column stays narrow.
        gc.gridy = 0;
        gc.gridx = 1;
        gc.weightx = 1.0;
        gc.insets = new Insets(20, 15, 0, 0);
        panel.add(DefaultPlugIn.isSMCMainUser() ? nameTextField : nameDropDown, gc);

        gc.gridy++;
        gc.insets = new Insets(10, 15, 0, 0);
        descriptionField.setPromptText(SaeRes.getString("Default.Description"));
        panel.add(descriptionField, gc);

        gc.gridy++;
        panel.add(pathField, gc);

        gc.gridy++;
        panel.add(defaultLayoutsetPanel, gc);

        gc.gridx++;
        removeLayoutSetButton.setText(null);

        // Column 2, row 0 holds the Open button for isSMCMainUser(); otherwise an empty JPanel
        // takes the cell.
        gc.gridy = 0;
        gc.gridx = 2;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.insets = new Insets(20, 5, 0, 0);
        openButton = new JButton(openRoleAction);
        panel.add(DefaultPlugIn.isSMCMainUser() ? openButton : new JPanel(), gc);

        // Row 3 of column 2 puts the remove-layout button next to the default layout set field,
        // with no fill or weight so it keeps its icon size.
        gc.gridy = 3;
        gc.insets = new Insets(15, 5, 0, 0);
        gc.weightx = 0.0;
        gc.fill = GridBagConstraints.NONE;
        if (DefaultPlugIn.isSMCMainUser()) {
            panel.add(removeLayoutSetButton, gc);
        }

        // Without a minimum size, GridBagLayout could shrink the description editor to almost
        // nothing when space is short; this keeps at least 100 by 100.
        descriptionField.setMinimumSize(new Dimension(100, 100));
        // The inner class's private text field is reached directly, which Java allows from the
        // enclosing class.
        pathField.pathField.setText(getCurrentRole().getRootPath().getAbsolutePath());
        return panel;
    }

    /**
     * The empty entry is offered only when no last role is stored under LAST_ROLE_KEY, null or "".
     * The listener is added after the first populate, so building the model and selecting the
     * initial entry do not trigger OpenRoleAction.
     */
    private void initNameDropDown(Role currentRole)
    {
        nameDropDown = new JComboBox();
        nameDropDown.setRenderer(new ComboboxFileRenderer());
        String userName = rolePlugin.getUserPref().get(RolePlugin.LAST_ROLE_KEY, null);
        populateNameDropDown(userName == null || userName.length() == 0, currentRole);
        nameDropDown.addActionListener(openRoleAction);
    }

    /**
     * Buttons run left to right: Save, Save As only for isSMCMainUser(), then Revert. gridx
     * advances past Save As only when it was added, so no empty cell is left.
     */
    private JPanel createActionsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc =
            new GridBagConstraints(0, 0, // fill from (0,0)
                1, 1, // grid size
                0.0, 0.0, // weight x and y
                GridBagConstraints.NORTHWEST, // anchor
                GridBagConstraints.NONE, // fill
                new Insets(0, 5, 0, 0), // insets (top, left, bottom, right)
                0, 0); // padding

        panel.add(new JButton(saveAction), gc);
        gc.gridx++;
        if (DefaultPlugIn.isSMCMainUser()) {
            panel.add(new JButton(saveAsAction), gc);
            gc.gridx++;
        }
        panel.add(new JButton(revertAction), gc);
        // Starts with Save and Revert disabled; as a side effect this also sets the current role's
        // modified flag to false.
        setRevertAndSaveActions(false);
        return panel;
    }

    /**
     * Sets enabled state of revert and save actions according to the enabled parameter.
     *
     * @param enabled
     *          Boolean that indicates whether actions should be enabled or disabled.
     */
    public void setRevertAndSaveActions(final boolean enabled)
    {
        // The role is read when the Runnable runs, not when this method is called. Save needs
        // enabled plus either isSMCMainUser() or a ResourceFile-backed role; a non-main user on a
        // role not backed by a file gets Revert but not Save. The modified flag always follows the
        // argument, so passing false also clears it.
        final Runnable enabler = new Runnable()
        {
            @Override
            public void run()
            {
                revertAction.setEnabled(enabled);
                Role role = getCurrentRole();
                Resource roleResource = role.getRoleResource();
                saveAction.setEnabled(enabled && (DefaultPlugIn.isSMCMainUser() || roleResource instanceof ResourceFile));
                role.setModified(enabled);
            }
        };

        // Swing components must be changed on the event dispatch thread: the work runs inline
        // there and is posted with invokeLater from any other thread.
        if (SwingUtilities.isEventDispatchThread()) {
            enabler.run();
        } else {
            SwingUtilities.invokeLater(enabler);
        }
    }

    /**
     * Resources that are not ResourceFile instances always pass. For a file, Utils.isAncestorOf
     * decides against the role's root path; on failure a warning naming the file, its full path
     * and the root path is shown and false is returned. Example: root /work and file
     * /other/a.layout give the warning and false.
     */
    private boolean isUnderRootPath(Resource resource)
    {
        boolean relativePath = true;
        if (resource instanceof ResourceFile) {
            File theFile = ((ResourceFile)resource).getFile();
            String errorMsg = null;

            File rootPath = rolePlugin.getCurrentRole().getRootPath();
            if (!Utils.isAncestorOf(rootPath, theFile)) {
                errorMsg = "RolesPanel.FileNotUnderRootPath";
            }

            if (errorMsg != null) {
                Object[] messageParams =
                    new Object[] { theFile.getName(), theFile.getAbsolutePath(), rootPath.getAbsolutePath()};
                String message = rolePlugin.getString(errorMsg, messageParams);
                JOptionPane.showMessageDialog(Application.getApplication().getFrame(), message, "",
                    JOptionPane.WARNING_MESSAGE);
            }
            relativePath = errorMsg == null;
        }

        return relativePath;
    }

    private void setRootPath(File rootPath)
    {
        getCurrentRole().setRootPath(rootPath);
    }

    /**
     * Updates the panel according to the new role.
     */
    public void update()
    {
        Role currentRole = getCurrentRole();
        if (DefaultPlugIn.isSMCMainUser()) {
            updateNameField(currentRole);
        } else {
            // The drop-down keeps an empty entry only when rolePlugin.isRole() returns true.
            populateNameDropDown(rolePlugin.isRole(), currentRole);
        }
        updateStatusIndicator();

        File rootPath = currentRole.getRootPath();
        pathField.pathField.setText(rootPath.getAbsolutePath());

        // The listener is detached while the role's own text is loaded, so loading a role neither
        // writes the description back nor marks the role modified.
        descriptionField.removeDocumentListener(descriptionListener);
        descriptionField.setText(currentRole.getDesription());
        descriptionField.addDocumentListener(descriptionListener);
        rulesetPanel.refreshForRole(currentRole, false, false);
        classificationPanel.refreshForRole(currentRole, false, false);
        itoPanel.refreshForRole(currentRole, false, false);
    }

    /**
     * The tooltip is the resource's pretty location followed by its name; a role without a
     * resource gets no tooltip.
     */
    private void updateNameField(Role currentRole)
    {
        if (DefaultPlugIn.isSMCMainUser()) {
            Resource roleResource = currentRole.getRoleResource();
            nameTextField.setText(currentRole.getName());
            String nameTooltip = null;
            if (roleResource != null) {
                nameTooltip = ResourceUtils.getPrettyLocation(roleResource) + roleResource.getName();
            }
            nameTextField.setToolTipText(nameTooltip);
        }
    }

    /**
     * Sorts the filtered role resources with RESOURCE_COMPARATOR and puts them in the model, after
     * a leading null entry when canBeEmpty. Example: three roles with canBeEmpty give an array of
     * length 4, null at index 0 and the roles at 1 to 3. With no roles, the existing model is left
     * unchanged.
     */
    private void populateNameDropDown(boolean canBeEmpty, Role currentRole)
    {
        if (!DefaultPlugIn.isSMCMainUser()) {
            ArrayList<Resource> roles = rolePlugin.filterRoleFiles(rolePlugin.getRoleResources());
            if (roles != null && roles.size() > 0) {
                Collections.sort(roles, Resource.RESOURCE_COMPARATOR);
                int roleNumber = 0;
                Resource[] roleArray;
                if (canBeEmpty) {
                    roleArray = new Resource[roles.size() + 1];
                    roleArray[roleNumber++] = null;
                } else {
                    roleArray = new Resource[roles.size()];
                }
                Iterator<Resource> roleIterator = roles.iterator();
                while (roleIterator.hasNext()) {
                    roleArray[roleNumber] = roleIterator.next();
                    roleNumber++;
                }
                // A DefaultComboBoxModel built from an array selects its first element, so with
                // canBeEmpty the selection starts as the null entry and the check below then moves
                // it to the current role.
                nameDropDown.setModel(new DefaultComboBoxModel(roleArray));
                Object selected = nameDropDown.getSelectedItem();
                Resource currentRoleResource = null;
                if (currentRole != null) {
                    currentRoleResource = currentRole.getRoleResource();
                }
                // setSelectedItem fires an action event to openRoleAction. Prompting is switched
                // off around it only when canBeEmpty; the handler then sees that the resource
                // matches the current role and does not reopen it. A role without a resource
                // selects null, which shows the empty entry when one exists.
                if (selected == null || !selected.equals(currentRoleResource)) {
                    if (canBeEmpty) {
                        openRoleAction.setAskSaving(false);
                    }
                    nameDropDown.setSelectedItem(currentRoleResource);
                    if (canBeEmpty) {
                        openRoleAction.setAskSaving(true);
                    }
                }
                String nameTooltip = null;
                // Only a real Resource gets a tooltip; the empty entry clears it.
                if (nameDropDown.getSelectedItem() instanceof Resource) {
                    Resource currentResource = (Resource)nameDropDown.getSelectedItem();
                    nameTooltip = ResourceUtils.getPrettyLocation(currentResource) + currentResource.getName();
                }
                nameDropDown.setToolTipText(nameTooltip);
            }
        }
    }

    /**
     * The "Task" indicator is blank when there is no role or the role has no resource; otherwise
     * it shows the NewRoleName text formatted with the role name.
     */
    private void updateStatusIndicator()
    {
        PerspectiveStatus perspectiveStatus = Application.getApplication().getStatus();
        Role currentRole = getCurrentRole();
        if (currentRole == null || currentRole.getRoleResource() == null) {
            perspectiveStatus.updateIndicator("Task", "");
        } else {
            String roleName = currentRole.getName();
            perspectiveStatus.updateIndicator("Task", rolePlugin
                .getString("NewRoleName", roleName));
        }
    }

    /**
     * Applies the role's layout set after a role is opened. If the layout resource opens, the
     * field shows the file path relative to the root path, blank when the file is missing, or the
     * location and name for resources that are not files; the resource then becomes the layout
     * plugin's resource and removal is enabled. A failed open clears everything and shows the
     * "open" message, and a role without a layout set is cleared.
     */
    public void updateRolesPanel(Role currentRole)
    {
        StatefulResource layoutSetResource = currentRole.getLayoutFile();
        LayoutSettingsPlugin layoutSettingsPlugin = LayoutSettingsPlugin.getInstance();
        if (layoutSetResource != null) {
            currentRole.setDefaultLayoutFile(layoutSetResource);
            Resource layoutResource = layoutSetResource.getResource();
            if (layoutResource != null) {
                boolean openSuccess = RoleUtils.openLayoutResource(layoutResource, log);
                if (openSuccess) {
                    if (layoutResource instanceof ResourceFile) {
                        File layoutFile = ((ResourceFile)layoutResource).getFile();
                        getLayoutFileChooserPanel().getLayoutFileNameField().setText(
                            layoutFile != null && layoutFile.exists() ? Utils.getRelativePath(layoutFile,
                                currentRole.getRootPath()) : "");
                    } else {
                        getLayoutFileChooserPanel().getLayoutFileNameField().setText(
                            ResourceUtils.getPrettyLocation(layoutResource) + layoutResource.getName());
                    }
                    layoutSettingsPlugin.setLayoutResource(layoutResource);
                    currentRole.setDefaultLayoutFile(layoutSetResource);
                    enableRemoveDefaultLayoutSetAction(true);
                } else {
                    clearLayoutSet(currentRole, layoutSettingsPlugin);
                    layoutSettingsPlugin.showMessageDialog("open", null, layoutResource);
                }
            }
        } else {
            clearLayoutSet(currentRole, layoutSettingsPlugin);
        }
    }

    /**
     * Resets the layout plugin, both layout references on the role, the field and the remove
     * action, so no stale layout remains from the previous role.
     */
    private void clearLayoutSet(Role currentRole, LayoutSettingsPlugin layoutSettingsPlugin)
    {
        layoutSettingsPlugin.setLayoutResource(null);
        currentRole.setLayoutFile(null);
        currentRole.setDefaultLayoutFile(null);
        getLayoutFileChooserPanel().getLayoutFileNameField().setText("");
        enableRemoveDefaultLayoutSetAction(false);
    }

    /**
     * Root path row: the text field is always read-only, and only isSMCMainUser() gets a button
     * that opens the directory chooser, so other users can see the root path but not change it.
     */
    private final class FileChooserPanel
        extends JPanel
    {
        private static final long serialVersionUID = 1L;

        // set path field to read-only (manually using FileChooser)
        private final JTextField pathField = new JTextField();

        private FileChooserPanel()
        {
            setLayout(new GridBagLayout());
            FileChooserAction fileChooserAction = new FileChooserAction(pathField);

            GridBagConstraints gc =
                new GridBagConstraints(0, 0, // fill from (0,0)
                    1, 1, // grid size
                    1.0, 0.0, // weight x and y
                    GridBagConstraints.NORTHWEST, // anchor
                    GridBagConstraints.HORIZONTAL, // fill
                    new Insets(5, 0, 0, 0), // insets (top,left,bottom,right)
                    0, 0); // padding

            add(pathField, gc);
            if (DefaultPlugIn.isSMCMainUser()) {
                gc.gridx++;
                gc.weightx = 0.0;
                gc.fill = GridBagConstraints.NONE;
                gc.insets = new Insets(5, 5, 0, 0);
                ToolBarButton fileChooserButton = new ToolBarButton(fileChooserAction);
                fileChooserButton.setBorderPainted(true);
                add(fileChooserButton, gc);
            }

            pathField.setEditable(false);
        }
    }

    /**
     * Public so code outside the panel can reach its field through getLayoutFileChooserPanel. It
     * is built from a field initializer of RolesPanel, before the constructor body, and its action
     * reads the current role's root path at that point, so a current role must already exist.
     */
    public final class LayoutFileChooserPanel
        extends JPanel
    {
        private static final long serialVersionUID = 1L;

        // set path field to read-only (manually using FileChooser)
        private final JTextField layoutFileNameField = new JTextField();

        public JTextField getLayoutFileNameField()
        {
            return layoutFileNameField;
        }

        private LayoutFileChooserPanel()
        {
            setLayout(new GridBagLayout());
            LayoutFileChooserAction layoutFileChooserAction = new LayoutFileChooserAction(
                layoutFileNameField);

            GridBagConstraints gc =
                new GridBagConstraints(0, 0, // fill from (0,0)
                    1, 1, // grid size
                    1.0, 0.0, // weight x and y
                    GridBagConstraints.NORTHWEST, // anchor
                    GridBagConstraints.HORIZONTAL, // fill
                    new Insets(5, 0, 0, 0), // insets (top,left,bottom,right)
                    0, 0); // padding

            Role currentRole = getCurrentRole();
            if (currentRole != null && currentRole.getLayoutFile() != null) {
                layoutFileNameField.setText(null);
            }

            add(layoutFileNameField, gc);
            if (DefaultPlugIn.isSMCMainUser()) {
                gc.gridx++;
                gc.weightx = 0.0;
                gc.fill = GridBagConstraints.NONE;
                gc.insets = new Insets(5, 5, 0, 0);
                ToolBarButton fileChooserButton = new ToolBarButton(layoutFileChooserAction);
                fileChooserButton.setBorderPainted(true);
                add(fileChooserButton, gc);
            }
            layoutFileNameField.setEditable(false);
        }
    }

    /**
     * Lets the user pick a directory as the role's root path. Cancelling changes nothing;
     * approving sets the root path on the role and as RolePlugin's role folder, refreshes the
     * tables, shows the new path and marks the role modified.
     */
    private final class FileChooserAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private final JTextField path;

        private FileChooserAction(JTextField path)
        {
            super("FileChooserAction", rolePlugin.getResources(), 1); // NON-NLS
            this.path = path;
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent evt)
        {
            JFileChooser chooser = new JFileChooser();
            Role currentRole = getCurrentRole();
            // The dialog opens at the current root path, shows directories only and offers no
            // all-files filter.
            chooser.setCurrentDirectory(currentRole.getRootPath());
            chooser.setDialogTitle(rolePlugin.getString("RolesPanel.RootPathFileChooserTitle"));
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);

            if (chooser.showOpenDialog(Application.getApplication().getFrame()) == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                setRootPath(file);
                rolePlugin.setRoleFolder(file);

                // Refresh the tables
                rulesetPanel.refreshForRole(currentRole, false, false);
                classificationPanel.refreshForRole(currentRole, false, false);
                itoPanel.refreshForRole(currentRole, false, false);

                path.setText(file.getAbsolutePath());
                setRevertAndSaveActions(true);
            }
         }
    }

    /**
     * Lets the user pick a .layout resource as the role's default layout set. chooserDir holds the
     * start directory and begins as the root path of the role that is current when the panel is
     * built.
     */
    private final class LayoutFileChooserAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private final JTextField layoutFileNameField;

        private File chooserDir;

        private LayoutFileChooserAction(JTextField layoutFileNameField)
        {
            super("LayoutFileChooserAction", rolePlugin.getResources(), 1);
            this.layoutFileNameField = layoutFileNameField;
            setEnabled(true);
            chooserDir = rolePlugin.getCurrentRole().getRootPath();
        }

        @Override
        public void performAction(ActionEvent evt)
        {
            FileTypeFilter filter = new FileTypeFilter("layout", SaeRes.getString("FileTypeFilter.LAYOUT")) {
                @Override
                public boolean accept(File file)
                {
                    return super.accept(file);
                }
            };
            LayoutSettingsPlugin layoutSettingsPlugin = LayoutSettingsPlugin.getInstance();
            ImageIcon icon = Icons.getIcon("/icons/file/layout_set_icon_16x16.png");
            SafOpenDialog fileChooser = new SafOpenDialog(Application.getApplication().getFrame(),
                rolePlugin.getString("RolesPanel.LayoutFileChooserTitle"), ResourceType.LayoutSets.name(), filter);
            // Registers the layout icon for the ".layout" extension, so layout files in the dialog
            // show that icon.
            SafOpenDialog.registerIcon(".layout", icon);
            initDialogDirectory(fileChooser);
            if (fileChooser.showOpenDialog() == JFileChooser.APPROVE_OPTION) {
                Resource resource = fileChooser.getSelectedResource();
                if (resource != null) {
                    // isUnderRootPath may already have warned the user; its result decides below
                    // whether the selection is applied.
                    applyLayoutSelection(layoutSettingsPlugin, resource, isUnderRootPath(resource));
                    setRevertAndSaveActions(true);
                }
            }
        }

        /**
         * Applies the resource only if it is under the root path, readable (non-file resources
         * count as readable), exists and ends with ".layout". Under the root path but failing
         * another check shows the "open" message; outside the root path nothing more happens,
         * because the warning was already shown. Nothing happens either when there is no current
         * role.
         */
        private void applyLayoutSelection(LayoutSettingsPlugin layoutSettingsPlugin, Resource resource,
            boolean relativePath)
        {
            final boolean canRead = resource instanceof ResourceFile ? ((ResourceFile)resource).getFile().canRead()
                : true;
            if (relativePath && canRead && resource.exists() && resource.getName().endsWith(".layout")) { // NON-NLS
                StatefulResource layoutSetResource = new StatefulResource(resource, true);
                Role currentRole = rolePlugin.getCurrentRole();
                if (currentRole != null) {
                    boolean openSuccess = RoleUtils.openLayoutResource(resource, log);
                    if (openSuccess) {
                        // File resources are shown relative to the role's root path; other
                        // resources by pretty location and name, the same rule updateRolesPanel
                        // uses.
                        layoutFileNameField.setText(canRead && resource instanceof ResourceFile ? Utils
                            .getRelativePath(((ResourceFile)resource).getFile(), currentRole.getRootPath()) : ResourceUtils.getPrettyLocation(resource) + resource.getName());
                        currentRole.setLayoutFile(layoutSetResource);
                        currentRole.setDefaultLayoutFile(layoutSetResource);
                        enableRemoveDefaultLayoutSetAction(true);
                        layoutSettingsPlugin.setLayoutResource(resource);
                    } else {
                        // A failed open leaves the role's layout references unchanged and only
                        // clears the field and disables removal.
                        layoutFileNameField.setText("");
                        enableRemoveDefaultLayoutSetAction(false);
                        layoutSettingsPlugin.showMessageDialog("open", null, resource);
                    }
                }
            } else if (relativePath) {
                layoutSettingsPlugin.showMessageDialog("open", null, resource);
            }
        }

        /**
         * Chooses the dialog's start directory. chooserDir first falls back to the root path
         * unless its absolute path starts with the root path string; for example, with root /work,
         * /work/sub is kept and /other becomes /work. The dialog's own directory is kept if it
         * exists and lies in or at the root; otherwise it becomes chooserDir when it is null or
         * outside chooserDir.
         */
        private void initDialogDirectory(SafOpenDialog fileChooser)
        {
            File rootPath = rolePlugin.getCurrentRole().getRootPath();
            String rootPathString = rootPath.getAbsolutePath();
            chooserDir = chooserDir.getAbsolutePath().startsWith(rootPathString) ? chooserDir
                : rootPath;

            JFileChooser chooser = fileChooser.getFileChooser();
            File currentDirectory = chooser.getCurrentDirectory();
            if (currentDirectory != null
                && currentDirectory.exists()
                && (Utils.isAncestorOf(rootPath, currentDirectory) || rootPath
                    .equals(currentDirectory))) {
                chooser.setCurrentDirectory(currentDirectory);
            } else if (currentDirectory == null || !Utils.isAncestorOf(chooserDir, currentDirectory)) {
                chooser.setCurrentDirectory(chooserDir);
            }
        }
    }

    /**
     * With a role resource, saves through RolePlugin, and on success disables the actions and
     * turns off the task selection dialog state. A role without a resource goes to Save As for
     * isSMCMainUser(); otherwise nothing is saved. The status and panel are refreshed in every
     * case.
     */
    private final class SaveAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private SaveAction()
        {
            super("SaveAction", rolePlugin.getResources(), 1); // NON-NLS
        }

        @Override
        public void performAction(ActionEvent evt)
        {
            if (getCurrentRole().getRoleResource() != null) {
                if (rolePlugin.saveChangedRole()) {
                    setRevertAndSaveActions(false);
                    RolePlugin.setShowTaskSelectionDialogState(false);
                }
            } else if (DefaultPlugIn.isSMCMainUser()) {
                saveAsAction.actionPerformed(evt);
            }
            updateStatusIndicator();
            update();
        }
    }

    /**
     * Opens a role either from the drop-down selection or, for any other event source such as the
     * Open button, through a file dialog. askSaving lets callers suppress the unsaved-changes
     * prompt while they select entries programmatically.
     */
    private final class OpenRoleAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private boolean askSaving = true;

        private OpenRoleAction()
        {
            super("OpenRoleAction", rolePlugin.getResources(), 1); // NON-NLS

            setEnabled(true);
            // Runs during RolesPanel's field initialization, so the status indicator reflects the
            // current role from the start.
            updateStatusIndicator();
        }

        private void setAskSaving(boolean ask)
        {
            askSaving = ask;
        }

        @Override
        public void performAction(ActionEvent evt)
        {
            Object source = evt.getSource();
            Resource selectedFile = null;

            if (source == nameDropDown) {
                selectedFile = (Resource)nameDropDown.getSelectedItem();
                nameDropDown.transferFocus();

                Role role = getCurrentRole();
                // The unsaved-changes check runs before the resources are compared, so it can
                // prompt even if the entry picked is the current role.
                boolean resourceSelectionAllowed = checkUnsavedChanges();
                if (resourceSelectionAllowed && role == null) {
                    openRoleResource(selectedFile);
                } else if (resourceSelectionAllowed) {
                    Resource roleResource = role.getRoleResource();
                    // Reopens only when the choice differs from the role's resource, so the
                    // programmatic reselection in populateNameDropDown does not reload the role.
                    if (roleResource == null || !roleResource.equals(selectedFile)) {
                        openRoleResource(selectedFile);
                    }
                }
            } else if (checkUnsavedChanges()) {
                // Listeners to RoleAboutToBeClosed can cancel the event, and a canceled event
                // stops the dialog from opening.
                RolePluginStateChangedEvent rpsce = new RolePluginStateChangedEvent(this, rolePlugin,
                    RolePluginStateChangedEvent.Type.RoleAboutToBeClosed);
                rolePlugin.firePlugInStateChangedEvent(rpsce);
                if (!rpsce.isCanceled()) {
                    String title = rolePlugin.getString("RolesPanel.RoleFileChooserTitle");
                    SafOpenDialog fileChooser = new SafOpenDialog(Application.getApplication().getFrame(), title,
                        ResourceType.Role.name(), RolePlugin.ROLE_FILTER);
                    fileChooser.setCurrentDirectory(rolePlugin.getRoleFolder());
                    if (fileChooser.showOpenDialog() == JFileChooser.APPROVE_OPTION) {
                        selectedFile = fileChooser.getSelectedResource();

                        if (selectedFile != null) {
                            Resource resource = selectedFile;
                            if (resource instanceof ResourceFile) {
                                File resourceFile = ((ResourceFile)resource).getFile();

                                // The folder of an existing chosen file becomes the role folder,
                                // so the next Open dialog starts there.
                                if (resourceFile != null && resourceFile.exists()) {
                                    rolePlugin.setRoleFolder(resourceFile.getParentFile());
                                }
                            }

                            openRoleResource(resource);
                        }
                    }
                }
            }
        }

        /**
         * Returns true when the caller may go on to open another role.
         */
        private boolean checkUnsavedChanges()
        {
            boolean ok = true;
            Role currentRole = getCurrentRole();
            // The user is asked only if the role is modified, prompting has not been switched off
            // through setAskSaving, and the role could actually be saved.
            if (currentRole.isModified() && askSaving
                && (DefaultPlugIn.isSMCMainUser() || currentRole.getRoleResource() instanceof ResourceFile)) {
                String title = rolePlugin.getString("RolePlugin.RoleNotSavedTitle");
                String message = rolePlugin.getString("RolePlugin.RoleNotSaved", currentRole.getName());
                int response = JOptionPane.showConfirmDialog(Application.getApplication().getFrame(),
                    message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Yes saves and proceeds only if the save succeeds. No proceeds and drops the
                // edits. Cancel, closing the dialog or a failed save calls update(), which puts the
                // drop-down back on the current role, and then refuses the switch.
                if (response == JOptionPane.YES_OPTION) {
                    if (!rolePlugin.saveChangedRole()) {
                        update();
                        ok = false;
                    }
                } else if (response == JOptionPane.CANCEL_OPTION || response == JOptionPane.CLOSED_OPTION) {
                    update();
                    ok = false;
                }
            }
            return ok;
        }

        /**
         * A null resource, which is the empty drop-down entry, only disables the actions and
         * clears the modified flag. On success the panel, layout set and actions are refreshed in
         * that order. When openRole returns null, non-main users get the drop-down rebuilt with
         * canBeEmpty true, so the selection returns to the current role without a prompt, and then
         * see the error.
         */
        private void openRoleResource(Resource roleResource)
        {
            if (roleResource != null) {
                try {
                    Role role = Role.openRole(roleResource, true);
                    if (role != null) {
                        update();
                        RolesPanel.this.updateRolesPanel(role);
                        setRevertAndSaveActions(false);
                        RolePlugin.setShowTaskSelectionDialogState(false);
                    } else {
                        if (!DefaultPlugIn.isSMCMainUser()) {
                            populateNameDropDown(true, getCurrentRole());
                        }
                        showMissingRoleError(roleResource);
                    }
                } catch (Exception e) {
                    // Any exception while opening is logged and handled like a failed open. The
                    // panel keeps showing the previous role.
                    log.error("Error in reading role: {} \n {}", roleResource.getLocation(), e.getMessage());
                    if (!DefaultPlugIn.isSMCMainUser()) {
                        populateNameDropDown(true, getCurrentRole());
                    }
                    showMissingRoleError(roleResource);
                }
            } else {
                setRevertAndSaveActions(false);
            }
        }

        /**
         * The warning is posted with invokeLater, so it opens after the event currently being
         * handled, such as a drop-down selection, has finished.
         */
        private void showMissingRoleError(final Resource roleResource)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    String roleName = ResourceUtils.getNameFromResource(roleResource);
                    Object[] params =
                        new Object[] { roleName, roleResource.getLocation() };
                    String message = rolePlugin.getString("RolesPanel.RoleFileNotExists", params);
                    JOptionPane.showMessageDialog(Application.getApplication().getFrame(), message,
                        "", JOptionPane.WARNING_MESSAGE);
                }
            });
        }
    }

    /**
     * Saves through Role.saveRoleAs and disables the actions only on success; the name field and
     * status are refreshed either way, since the role's name and resource may now differ.
     */
    private final class SaveAsAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private SaveAsAction()
        {
            super("SaveAsAction", rolePlugin.getResources(), 1); // NON-NLS

            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent evt)
        {
            Role role = getCurrentRole();
            if (role.saveRoleAs(evt)) {
                setRevertAndSaveActions(false);
                RolePlugin.setShowTaskSelectionDialogState(false);
            }
            updateNameField(role);
            updateStatusIndicator();
        }
    }

    /**
     * After confirmation, reloads the role from its resource, or resets it when it has none.
     * askSaving is off throughout, so the update() at the end does not prompt; it is restored on
     * the early return as well. When the reload fails, the panel keeps its contents and only the
     * error is shown.
     */
    private final class RevertAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private RevertAction()
        {
            super("RevertAction", rolePlugin.getResources(), 1); // NON-NLS
        }

        @Override
        public void performAction(ActionEvent evt)
        {
            Role role = getCurrentRole();
            String message = rolePlugin.getString("RolesPanel.DoYouWantToRevert",
                role.getName());
            if (JOptionPane.showConfirmDialog(Application.getApplication().getFrame(), message,
                "",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                openRoleAction.setAskSaving(false);
                Resource roleResource = role.getRoleResource();
                if (roleResource != null) {
                    Role reopened = null;
                    try {
                        reopened = Role.openRole(roleResource, true);
                    } catch (Exception e) {
                        log.error("Error in reading role: {} \n {}", roleResource.getLocation(), e.getMessage());
                    }
                    if (reopened == null) {
                        openRoleAction.setAskSaving(true);
                        openRoleAction.showMissingRoleError(roleResource);
                        return;
                    }
                    role = reopened;
                    RolesPanel.this.rulesetPanel.refreshForRole(role, false, false);
                    RolesPanel.this.classificationPanel.refreshForRole(role, false, false);
                    RolesPanel.this.itoPanel.refreshForRole(role, false, false);
                    pathField.pathField.setText(role.getRootPath().getAbsolutePath());
                    // The description listener is attached here, so this setText can mark the role
                    // modified; the final setRevertAndSaveActions(false) comes later and resets
                    // that flag.
                    descriptionField.setText(role.getDesription());
                    if (role.getLayoutFile() != null) {
                        Resource layoutResource = role.getLayoutFile().getResource();
                        if (layoutResource != null) {
                            boolean openSuccess = RoleUtils.openLayoutResource(layoutResource, log);
                            // If the layout resource does not open, the field and remove action
                            // keep their earlier state.
                            if (openSuccess) {
                                if (layoutResource instanceof ResourceFile) {
                                    File layoutFile = ((ResourceFile)layoutResource).getFile();
                                    defaultLayoutsetPanel.layoutFileNameField
                                        .setText(layoutFile != null && layoutFile.exists() ? Utils
                                            .getRelativePath(layoutFile, role.getRootPath()) : "");
                                } else {
                                    defaultLayoutsetPanel.layoutFileNameField.setText(ResourceUtils
                                        .getPrettyLocation(layoutResource)
                                        + layoutResource.getName());
                                }
                                enableRemoveDefaultLayoutSetAction(true);
                            }
                        }
                    } else {
                        defaultLayoutsetPanel.layoutFileNameField.setText("");
                        enableRemoveDefaultLayoutSetAction(false);
                    }
                } else {
                    // A role with no resource is reset in place: resources cleared, root path set
                    // to null, then read back from the role for display, and the description
                    // emptied on both the role and the editor.
                    role.clearRoleResources();
                    RolesPanel.this.rulesetPanel.refreshForRole(role, false, false);
                    RolesPanel.this.classificationPanel.refreshForRole(role, false, false);
                    RolesPanel.this.itoPanel.refreshForRole(role, false, false);
                    setRootPath((File)null);
                    File rootPath = role.getRootPath();
                    pathField.pathField.setText(rootPath.getAbsolutePath());
                    role.setDesription("");
                    descriptionField.setText("");
                    defaultLayoutsetPanel.layoutFileNameField.setText("");
                }

                // Runs after the direct widget updates, so the name, status and description come
                // from the role as it now is; the later reset of the actions overrides any
                // modified flag raised in the meantime.
                RolesPanel.this.update();
                setRevertAndSaveActions(false);
                openRoleAction.setAskSaving(true);
            }
        }
    }

    /**
     * A single shared instance renders boolean cells as stars for all three tables. Both icons are
     * loaded once from class-path paths read from the plugin's strings.
     */
    private final static class BooleanStarRenderer
        extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private ImageIcon yellowStarIcon;
        private ImageIcon grayStarIcon;

        private static BooleanStarRenderer instance = new BooleanStarRenderer();

        private BooleanStarRenderer()
        {
            final String STAR_FILE_NAME_YELLOW =
                rolePlugin.getString("RolesPanel.BooleanStarRenderer.YellowStar");
            final String STAR_FILE_NAME_GRAY =
                rolePlugin.getString("RolesPanel.BooleanStarRenderer.GrayStar");

            yellowStarIcon = loadIcon(STAR_FILE_NAME_YELLOW);
            grayStarIcon = loadIcon(STAR_FILE_NAME_GRAY);
        }

        private ImageIcon loadIcon(String path)
        {
            ImageIcon icon = null;
            // A path that does not resolve on the class path yields a null icon, and the cell then
            // shows no image.
            URL url = getClass().getResource(path);
            if (url != null) {
                icon = new ImageIcon(url);
            }
            return icon;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The superclass call applies selection colors and borders first; the text is then
            // cleared, so only the icon shows, never "true" or "false".
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            this.setText("");

            if (Boolean.TRUE.equals(value)) {
                setIcon(yellowStarIcon);
                setToolTipText(rolePlugin.getString("RolesPanel.BooleanStarRenderer.YellowStar.Tooltip"));
            } else if (Boolean.FALSE.equals(value)) {
                setIcon(grayStarIcon);
                setToolTipText(rolePlugin.getString("RolesPanel.BooleanStarRenderer.GrayStar.Tooltip"));
            } else {
                // Values that are not Boolean, including null, show no icon.
                setIcon(null);
            }

            return this;
        }
    }

    /**
     * Shows each role resource by the name ResourceUtils derives from it. The tooltip is set on
     * the list itself on every render, so it follows the last rendered entry; the null entry shows
     * as an empty row with no tooltip.
     */
    private final class ComboboxFileRenderer
        extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            String tooltip = null;
            if (value instanceof Resource) {
                Resource resource = (Resource)value;
                value = ResourceUtils.getNameFromResource(resource);
                tooltip = ResourceUtils.getPrettyLocation(resource) + resource.getName();
            }
            list.setToolTipText(tooltip);
            return super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);
        }
    }
}
