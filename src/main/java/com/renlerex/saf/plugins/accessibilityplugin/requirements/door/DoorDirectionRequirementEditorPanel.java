/*
 * Swing panel for choosing a DoorDirectionRequirement's direction from a single combo box. Combo
 * positions 0, 1 and 2 stand for DIR_1TO2, DIR_2TO1 and DIR_1TOOUT. They display the space class 2
 * label, the space class 1 label and a localized outside text. The box starts disabled, and
 * setEnabled re-syncs it from the requirement. getRequirement writes the selection back into the
 * requirement passed to the constructor.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * UI class for a {@link DoorDirectionRequirement}
 */
@ExtensionInterface
public class DoorDirectionRequirementEditorPanel
    extends AccessibilityRequirementEditorPanel
    implements Highlightable
{
    private static final long serialVersionUID = 1L;
    private DoorDirectionRequirement requirement = null;
    private JComboBox<String> directionCB = null;
    /**
     * Display labels for the two space classes; they stay empty until setSpaceClass1 or
     * setSpaceClass2 replaces the matching combo entry.
     */
    private String spaceClass1 = "";
    private String spaceClass2 = "";
    private String OUTSIDE = "";

    public DoorDirectionRequirementEditorPanel(DoorDirectionRequirement requirement)
    {
        this.requirement = requirement;
        buildLayout();
    }

    private void buildLayout()
    {
        ResourceBundle resource = AccessibilityPlugin.getInstance().getResources();
        // Must be loaded before getDirectionCB is first called below, because the combo takes this
        // text as its third entry when it is created.
        OUTSIDE = resource.getString("DoorDirectionRequirement.OUTSIDE");

        JLabel typeLBL = new JLabel();
        typeLBL.setText(resource.getString("DoorDirectionRequirement.DIRECTION"));
        GridBagConstraints typeLBLconstr = new GridBagConstraints();
        typeLBLconstr.gridx = 0;
        typeLBLconstr.gridy = 0;
        typeLBLconstr.anchor = GridBagConstraints.WEST;
        typeLBLconstr.insets = new Insets(0, 0, 0, 5);
        GridBagConstraints typeCBconstr = new GridBagConstraints();
        typeCBconstr.fill = GridBagConstraints.HORIZONTAL;
        typeCBconstr.gridx = 1;
        typeCBconstr.gridy = 0;
        typeCBconstr.weightx = 1.0;
        typeCBconstr.anchor = GridBagConstraints.NORTHWEST;
        setLayout(new GridBagLayout());
        add(typeLBL, typeLBLconstr);
        add(getDirectionCB(), typeCBconstr);
    }

    @Override
    public AccessibilityRequirement getRequirement()
    {
        int index = 0;
        // With no selection the requirement falls back to index 0, which is DIR_1TO2.
        if (getDirectionCB().getSelectedIndex() >= 0) {
            index = getDirectionCB().getSelectedIndex();
        }
        requirement.setDirection(DoorDirectionRequirement.ALL_DIRS[index]);
        return requirement;
    }

    public JComboBox<String> getDirectionCB()
    {
        if (directionCB == null) {
            directionCB = new JComboBox<>(DoorDirectionRequirement.ALL_DIRS);
            String[] dirNames = {this.spaceClass2, this.spaceClass1, this.OUTSIDE};
            directionCB = new JComboBox<>(dirNames);
            // A direction outside ALL_DIRS gives -1, which leaves the combo without a selection.
            int pos = Arrays.asList(DoorDirectionRequirement.ALL_DIRS).indexOf(requirement.getDirection());
            directionCB.setSelectedIndex(pos);

            // Disabled initially
            directionCB.setEnabled(false);

            // The renderer gets a fixed preferred size of 80 by 20 for the entries.
            ComboBoxRenderer renderer = new ComboBoxRenderer();
            renderer.setPreferredSize(new Dimension(80, 20));
            directionCB.setRenderer(renderer);
        }
        return directionCB;
    }

    /**
     * Enabling or disabling both discards any unsaved choice and reselects the requirement's
     * stored direction.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        getDirectionCB().setEnabled(enabled);

        // Reset data to current state
        int sel = Arrays.asList(DoorDirectionRequirement.ALL_DIRS).indexOf(requirement.getDirection());
        this.directionCB.setSelectedIndex(sel);
    }

    /**
     * Marks the combo by switching its background between yellow and white.
     */
    @Override
    public void setHighlighted(boolean highlighted)
    {
        Color bg = Color.WHITE;
        if (highlighted) {
            bg = Color.YELLOW;
        }
        getDirectionCB().setBackground(bg);
    }

    public String getSpaceClass1()
    {
        return spaceClass1;
    }

    public String getSpaceClass2()
    {
        return spaceClass2;
    }

    public void setSpaceClass1(String name)
    {
        this.spaceClass1 = name;
        // Space class 1 fills position 1, the DIR_2TO1 entry. The box then jumps to position 0, so
        // setting this label resets the choice to DIR_1TO2.
        directionCB.removeItemAt(1);
        directionCB.insertItemAt(name, 1);
        directionCB.setSelectedIndex(0); // Selects first item
    }

    public void setSpaceClass2(String name)
    {
        this.spaceClass2 = name;
        // Space class 2 fills position 0, the DIR_1TO2 entry, and the selection is reset to that
        // entry as well.
        directionCB.removeItemAt(0);
        directionCB.insertItemAt(name, 0);
        directionCB.setSelectedIndex(0); // Selects first item
    }
}
