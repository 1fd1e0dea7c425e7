/*
 * Builds a Swing form that edits a list of settings, one labelled row per setting in a two-column
 * grid, and keeps per-setting editors that stage changes until the dialog commits them. The
 * constructors add every setting through addSetting, which asks getSettingUI for an editor, places
 * its label and component, and records both in the maps keyed by setting. Each editor pushes the
 * user's pending value into the setting's edit value as it changes, and writes the real value only
 * on commit. Boolean and enum editors also report their pending value to updateRestartState, which
 * shows a red notice while any restart-relevant setting differs from its committed value.
 */
package com.renlerex.saf.core.settings.ui;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.settings.AbstractSetting;
import com.renlerex.saf.core.settings.BooleanSetting;
import com.renlerex.saf.core.settings.ColorSetting;
import com.renlerex.saf.core.settings.DoubleSetting;
import com.renlerex.saf.core.settings.EnumSetting;
import com.renlerex.saf.core.settings.IntSetting;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.StringSetting;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * SettingsPanel is a generic panel that can contain a group of settings. It creates
 * user interface components corresponding to the settings it is initialized with.
 *
 */
@ExtensionInterface
public class SettingsPanel extends PluginSettingsPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Fully transparent colour (alpha 0); the restart notice uses it so the label keeps its size
     * in the layout while invisible, and showing it later does not shift the other rows.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Grid holding the label and editor rows; it sits at the top of this panel so the rows stay
     * packed together.
     */
    private final JPanel panel = new JPanel(new GridBagLayout());

    /**
     * Editor for each shown setting, in the order the settings were added; BooleanSettingUI looks
     * up child editors here to enable or disable them.
     */
    protected final LinkedHashMap<Setting, SettingUI> settingsMap =
        new LinkedHashMap<Setting, SettingUI>();

    protected final LinkedHashMap<Setting, JLabel> labelsMap =
        new LinkedHashMap<Setting, JLabel>();

    /**
     * Restart-relevant settings whose pending value differs from the committed one; the notice is
     * red exactly while this set is non-empty.
     */
    private final HashSet<Setting> restartSettings = new HashSet<Setting>();

    /**
     * Every non-hidden setting passed to addSetting that has an editor, in order. cancel, commit
     * and reset walk this list.
     */
    private final ArrayList<Setting> settings = new ArrayList<Setting>();

    /**
     * Shared constraints for the label column; their gridy doubles as the row cursor and is
     * advanced after every added row.
     */
    private final GridBagConstraints left;

    private final GridBagConstraints right;

    /**
     * Notice shown at the bottom when a changed setting needs a restart.
     */
    private final JLabel restartLabel =
        new JLabel(Application.getResources().getString("SettingsPanel.restartNeeded"));

    public SettingsPanel()
    {
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Starts invisible by colour rather than by removal, so it can be turned on and off
        // without relayout.
        restartLabel.setForeground(TRANSPARENT);
        restartLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        setLayout(new BorderLayout());

        add(panel, BorderLayout.NORTH);
        // Empty filler in the centre takes up any extra height, so the grid stays at its preferred
        // size at the top.
        add(new JPanel(), BorderLayout.CENTER);
        add(restartLabel, BorderLayout.SOUTH);

        // The first row has no top inset; addSetting raises the top inset to 10 after the first
        // row so later rows are spaced apart.
        left = new GridBagConstraints();
        left.gridx = 0;
        left.gridy = 0;
        left.weightx = 0;
        left.weighty = 0;
        left.anchor = GridBagConstraints.WEST;
        left.fill = GridBagConstraints.NONE;
        left.insets = new Insets(0, 0, 0, 0);

        right = new GridBagConstraints();
        right.gridx = 1;
        right.gridy = 0;
        right.weightx = 1;
        right.weighty = 0;
        right.anchor = GridBagConstraints.WEST;
        right.fill = GridBagConstraints.HORIZONTAL;
        // The left inset of 10 separates the editor column from its label; weightx 1 lets the
        // editor take the spare width.
        right.insets = new Insets(0, 10, 0, 0);
    }

    /**
     * Constructs a new SettingsPanel which contains the given settings.
     *
     * @param settings the Settings whose values can be edited in the panel
     * @param resources where resources are looked up, this might be used for Settings which have not
     *                  been provided with custom strings for UI
     * @param baseKey prefix for the resource keys
     */
    public SettingsPanel(Collection<Setting> settings, ResourceBundle resources, String baseKey)
    {
        // The array keeps the collection's iteration order, which becomes the row order.
        this(settings.toArray(new Setting[settings.size()]), resources, baseKey);
    }

    /**
     * Constructs a new SettingsPanel which contains the given settings.
     *
     * @param settings the Settings whose values can be edited in the panel
     * @param resources where resources are looked up, this might be used for Settings which have not
     *                  been provided with custom strings for UI
     * @param baseKey prefix for the resource keys
     */
    public SettingsPanel(Setting[] settings, ResourceBundle resources, String baseKey)
    {
        this();

        boolean restartNeeded = false;

        for (Setting setting : settings)
        {
            addSetting(setting, resources, baseKey);
            // Checked for every passed setting, including hidden ones and ones without an editor.
            restartNeeded |= setting.isRestartNeeded();
        }

        // With no restart-relevant setting the notice can never apply, so its space is given up
        // entirely.
        if (!restartNeeded)
        {
            remove(restartLabel);
        }

        // A second pass is needed because a child setting may come after its parent in the array,
        // so its label and editor exist only once all settings are added; setSelected in the
        // checkbox constructor does not fire the action that normally does this.
        for (Setting setting : settings)
        {
            if (setting instanceof BooleanSetting)
            {
                BooleanSetting bs = (BooleanSetting)setting;
                boolean value = bs.getValue().booleanValue();

                for (Setting cs : bs.getChildSettings())
                {
                    JLabel label = labelsMap.get(cs);
                    SettingUI sui = settingsMap.get(cs);

                    if (label != null)
                    {
                        // A child is enabled only if it is enabled itself and its parent checkbox
                        // is on; children without a row (hidden or unsupported) are skipped.
                        label.setEnabled(cs.isEnabled() && value);
                    }

                    if (sui != null)
                    {
                        sui.setEnabled(cs.isEnabled() && value);
                    }
                }
            }
        }
    }

    /**
     * Same as the array constructor, then names the panel from the group's resource entry.
     */
    public SettingsPanel(SettingGroup group, ResourceBundle resources, String baseKey)
    {
        this(group.getSettings(), resources, baseKey);

        // For baseKey "Foo." and group key "grid" the key is "Foo.grid.NAME"; if the bundle lacks
        // it, the key string itself becomes the name.
        String name = baseKey + group.getKey() + ".NAME";

        try
        {
            name = resources.getString(name);
        }
        catch (MissingResourceException e)
        {
            System.err.println(e.getMessage());
        }

        setName(name);
    }

    /**
     * Called by the boolean and enum editors with the value the user just picked; settings that do
     * not need a restart are ignored.
     */
    private void updateRestartState(AbstractSetting<?> setting, Object value)
    {
        // setting | changed | restartNeeded
        // true    | true    | add
        // true    | false   | remove
        // false   | true    | -
        // false   | false   | -

        if (setting.isRestartNeeded())
        {
            // Compares against the committed value, so switching back to it clears the entry; the
            // set makes repeated changes harmless.
            if (value.equals(setting.getValue()))
            {
                // not changed, undo any changes
                restartSettings.remove(setting);
            }
            else
            {
                // changed since previous value, add to changed settings
                restartSettings.add(setting);
            }

            // Recomputed after every change, so the notice reflects all pending restart-relevant
            // changes, not only this one.
            if (restartSettings.isEmpty())
            {
                // undo the color
                restartLabel.setForeground(TRANSPARENT);
            }
            else
            {
                restartLabel.setForeground(Color.RED);
            }
        }
    }

    /**
     * Resolves the label text and tooltip, then delegates to the name-based overload.
     */
    public void addSetting(Setting setting, ResourceBundle resources, String baseKey)
    {
        String name, toolTip;

        if (setting.isUseCustomStrings())
        {
            name = setting.getName();
            toolTip = setting.getDescription();
        }
        else
        {
            // For baseKey "Foo." and key "size" the keys are "Foo.size.NAME" and
            // "Foo.size.SHORT_DESCRIPTION".
            name = baseKey + setting.getKey() + ".NAME";
            toolTip = baseKey + setting.getKey() + ".SHORT_DESCRIPTION";

            try
            {
                name = resources.getString(name);
            }
            catch (MissingResourceException e)
            {
                // On a missing entry the message goes to standard error and the key string itself
                // is shown in place of the text.
                System.err.println(e.getMessage());
            }

            try
            {
                toolTip = resources.getString(toolTip);
            }
            catch (MissingResourceException e)
            {
                System.err.println(e.getMessage());
            }
        }

        addSetting(setting, name, toolTip);
    }

    /**
     * Adds one row: hidden settings and settings without an editor add nothing and are left out of
     * commit, cancel and reset.
     */
    public void addSetting(Setting setting, String name, String toolTip)
    {
        if (setting.isHidden())
        {
            return;
        }

        // The setting is recorded only once its editor is found, so every listed setting has one.
        SettingUI ui = getSettingUI(setting, name);

        if (ui == null)
        {
            return;
        }

        settings.add(setting);

        JLabel label = new JLabel(name);
        label.setToolTipText(toolTip);

        // Ordinary rows place the label and editor side by side using the shared constraints;
        // GridBagLayout copies constraints on add, so mutating them afterwards only affects later
        // rows.
        GridBagConstraints lc = left;
        GridBagConstraints rc = right;

        // None of the editors built here implement TableSettingsUI, so this branch applies only to
        // editors returned by an overriding getSettingUI.
        if (ui instanceof TableSettingsUI)
        {
            // The label spans both columns on its own row and the editor goes on the next row,
            // spanning both and filling in both directions. With left.gridy at 3, the label lands
            // on row 3 and the editor on row 4, and after the common increments below both cursors
            // are at 5.
            lc = new GridBagConstraints(left.gridx, left.gridy++, 2, 1, 1, 0,
                                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                        new Insets(10, 0, 10, 0), 0, 0);
            rc = new GridBagConstraints(left.gridx, left.gridy, 2, 1, 1, 1,
                                        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0);

            // Keeps the right cursor in step with the extra row just taken by the left one.
            right.gridy++;
        }

        panel.add(label, lc);
        labelsMap.put(setting, label);

        // Editors that are not components are recorded but not placed in the grid.
        if (ui instanceof JComponent)
        {
            JComponent comp = (JComponent)ui;
            comp.setToolTipText(toolTip);
            panel.add(comp, rc);
        }

        settingsMap.put(setting, ui);

        // Both cursors advance together, so each ordinary row gets its own grid line.
        left.gridy++;
        right.gridy++;

        // The shared Insets object is changed in place, giving every row after the first a
        // 10-pixel gap above.
        left.insets.top = 10;
        right.insets.top = 10;

        // Disabled wins over read-only; read-only only stops editing for editors that are text
        // fields, such as StringSettingUI and IntSettingUI.
        if (!setting.isEnabled())
        {
           ui.setEnabled(false);
           label.setEnabled(false);
        }
        else if (setting.isReadOnly())
        {
            if (ui instanceof JTextField)
            {
                ((JTextField)ui).setEditable(false);
            }
        }
    }

    /**
     * @return the <code>SettingUI</code> for this <code>Setting</code>, or <code>null</code> if
     * none can be found
     */
    protected SettingUI getSettingUI(Setting setting, String name)
    {
        // Picks the editor by the setting's runtime type, checked in the order below; the first
        // matching branch wins. An integer setting gets a slider or a text field depending on
        // isSlider.
        SettingUI ui = null;

        if (setting instanceof DoubleSetting)
        {
            DoubleSetting ds = (DoubleSetting)setting;

            ui = new DoubleSettingUI(ds);
        }
        else if (setting instanceof IntSetting)
        {
            IntSetting is = (IntSetting)setting;

            if (is.isSlider())
            {
                ui = new IntSliderSettingUI(is);
            }
            else
            {
                ui = new IntSettingUI(is);
            }
        }
        else if (setting instanceof StringSetting)
        {
            StringSetting ss = (StringSetting)setting;

            ui = new StringSettingUI(ss);
        }
        else if (setting instanceof EnumSetting)
        {
            EnumSetting es = (EnumSetting)setting;

            ui = new EnumSettingUI(es);
        }
        else if (setting instanceof BooleanSetting)
        {
            BooleanSetting bs = (BooleanSetting)setting;

            ui = new BooleanSettingUI(bs);
        }
        else if (setting instanceof ColorSetting)
        {
            ColorSetting cs = (ColorSetting)setting;

            ui = new ColorSettingUI(cs, name, this);
        }
        else
        {
            // Unknown types yield null, which makes addSetting skip the setting.
            System.err.print("Unsupported setting Class: " + setting.getClass());
        }

        return ui;
    }

    /**
     * @see com.renlerex.saf.core.PluginSettingsPanel#cancel()
     */
    @Override
    public void cancel()
    {
        // Every listed setting has an editor in settingsMap, so the lookup cannot come back empty
        // here.
        for (Setting setting : settings)
        {
            settingsMap.get(setting).cancel();
        }
    }

    /**
     * @see com.renlerex.saf.core.PluginSettingsPanel#commit()
     */
    @Override
    public boolean commit()
    {
        // Writes each editor's current widget value into its setting, in row order.
        for (Setting setting : settings)
        {
            settingsMap.get(setting).commit();
        }

        // Always reports success; no editor here can veto the commit.
        return true;
    }

    /**
     * @see com.renlerex.saf.core.PluginSettingsPanel#reset()
     */
    @Override
    public void reset()
    {
        // Puts each editor's widget back to the setting's default, without writing the setting
        // itself.
        for (Setting setting : settings)
        {
            settingsMap.get(setting).reset();
        }
    }

    /**
     * Text field for a StringSetting, optionally limited to the setting's maximum length.
     */
    private final class StringSettingUI extends JTextField implements SettingUI, ActionListener
    {
        private static final long serialVersionUID = 1L;

        private final StringSetting setting;

        private StringSettingUI(StringSetting s)
        {
            // 20 is the preferred width in columns, not a length limit.
            super(20);

            setting = s;

            // The length-limiting document is installed only when the setting sets a real maximum.
            if (setting.getMaximumLength() < Integer.MAX_VALUE)
            {
                setDocument(new FixedSizeDocument());
            }

            setText(setting.getValue());

            addActionListener(this);
        }

        /**
         * Read-only settings keep their value; the widget's text is not written back.
         */
        @Override
        public void commit()
        {
            if (!setting.isReadOnly())
            {
                setting.setValue(getText());
            }
        }

        /**
         * Changes only the displayed text; the setting's edit value stays as it was until Enter or
         * commit.
         */
        @Override
        public void reset()
        {
            setText(setting.getDefaultValue());
        }

        /**
         * Reverts the setting's edit value to the committed value; the text in the field is not
         * changed.
         */
        @Override
        public void cancel()
        {
            setting.setEditValue(setting.getValue());
        }

        /**
         * Update this value in the setting model whenever
         * the user hits Enter.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            setting.setEditValue(getText());
        }

        /**
         * Document that truncates inserted text so the total never exceeds the setting's maximum
         * length.
         */
        private final class FixedSizeDocument extends PlainDocument
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                int length = getLength();

                // With a maximum of 10 and 8 characters already present, inserting "abcd" keeps
                // only "ab".
                if ((length + str.length()) > setting.getMaximumLength())
                {
                    str = str.substring(0, setting.getMaximumLength() - length);
                }

                super.insertString(offs, str, a);
            }

            /**
             * Removal is passed through unchanged; only insertion is limited.
             */
            @Override
            public void remove(int offs, int len) throws BadLocationException
            {
                super.remove(offs, len);
            }
        }
    }

    private final class DoubleSettingUI extends ValueWithUnitField implements SettingUI
    {
        private static final long serialVersionUID = 1L;

        private final DoubleSetting setting;

        private DoubleSettingUI(DoubleSetting s)
        {
            // The number format comes from the setting's format type through UnitSettingUtils.
            super(UnitSettingUtils.getFormatByType(s.getFormat()));

            setting = s;

            setValue(setting.getValue());
        }

        @Override
        public void commit()
        {
            // Uses the last successfully parsed value; text that never parsed is not written.
            setting.setValue(((Number)getValue()).doubleValue());
        }

        @Override
        public void reset()
        {
            setValue(setting.getDefaultValue());
        }

        @Override
        public void cancel()
        {
            setting.setEditValue(setting.getValue());
        }

        /**
         * Each successful parse also pushes the value into the setting's edit value, so the change
         * takes effect before commit.
         */
        @Override
        public void commitEdit()
        {
            try
            {
                super.commitEdit();
                // A ParseException from the line above skips this update, leaving the previous
                // value in place.
                setting.setEditValue(((Number)getValue()).doubleValue());
            }
            catch (ParseException e)
            {
                // ignore
            }
        }
    }

    private final class IntSliderSettingUI extends JSlider implements SettingUI, ChangeListener
    {
        private static final long serialVersionUID = 1L;

        private final IntSetting setting;

        private IntSliderSettingUI(IntSetting s)
        {
            // Range and start position come straight from the setting's minimum, maximum and
            // current value.
            super(s.getMin(), s.getMax(), s.getValue());

            setOpaque(false);

            setMajorTickSpacing(s.getMajorTics());
            setMinorTickSpacing(s.getMinorTics());

            setPaintLabels(true);
            setPaintTicks(true);

            // Not focusable, so the slider is changed only with the mouse.
            setFocusable(false);

            setting = s;

            addChangeListener(this);
        }

        @Override
        public void commit()
        {
            setting.setValue(getValue());
        }

        /**
         * Setting the value fires stateChanged, so resetting also pushes the default into the
         * setting's edit value.
         */
        @Override
        public void reset()
        {
            setValue(setting.getDefaultValue());
        }

        @Override
        public void cancel()
        {
            setting.setEditValue(setting.getValue());
        }

        /**
         * Update the model on each change to see the effect immediately.
         */
        @Override
        public void stateChanged(ChangeEvent e)
        {
            setting.setEditValue(getValue());
        }
    }

    /**
     * Integer text field for an IntSetting.
     */
    private final class IntSettingUI extends JFormattedTextField implements SettingUI, ActionListener
    {
        private static final long serialVersionUID = 1L;

        private final IntSetting setting;

        private IntSettingUI(IntSetting s)
        {
            // Pattern "#" formats whole numbers without grouping or fraction digits.
            super(new DecimalFormat("#"));

            setting = s;
            setValue(setting.getValue());

            putClientProperty("JSlider.isFilled", Boolean.TRUE);

            addActionListener(this);
        }

        @Override
        public void commit()
        {
            // The parsed value may be any Number, so intValue() drops a fractional part.
            setting.setValue(((Number)getValue()).intValue());
        }

        @Override
        public void reset()
        {
            setValue(setting.getDefaultValue());
        }

        @Override
        public void cancel()
        {
            setting.setEditValue(setting.getValue());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Pushes the field's current value into the edit value when the user presses Enter.
            setting.setEditValue(((Number)getValue()).intValue());
        }
    }

    private final class BooleanSettingUI extends JCheckBox implements SettingUI, ActionListener
    {
        private static final long serialVersionUID = 1L;

        private final BooleanSetting setting;

        /**
         * The initial check state is the committed value; setSelected fires no action event, so
         * children are enabled by the panel's constructor instead.
         */
        private BooleanSettingUI(BooleanSetting s)
        {
            setting = s;
            setOpaque(false);

            setSelected(setting.getValue());

            addActionListener(this);
        }

        @Override
        public void commit()
        {
            // Commits the box's current state directly, whether or not an action event has run.
            setting.setValue(isSelected());
        }

        @Override
        public void reset()
        {
            // setSelected fires no action, so the edit value, restart notice and children are not
            // updated here.
            setSelected(setting.getDefaultValue());
        }

        @Override
        public void cancel()
        {
            setting.setEditValue(setting.getValue());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Read once so the edit value, restart state and child enablement all use the same
            // state.
            final boolean selected = isSelected();

            setting.setEditValue(selected);

            updateRestartState(setting, selected);

            for (Setting cs : setting.getChildSettings())
            {
                // enable or disable children
                SettingUI sui = settingsMap.get(cs);

                if (sui != null)
                {
                    // Same rule as in the panel's constructor: a child is enabled only when it is
                    // enabled itself and this box is checked.
                    sui.setEnabled(cs.isEnabled() && selected);
                }

                JLabel label = labelsMap.get(cs);

                if (label != null)
                {
                    label.setEnabled(cs.isEnabled() && selected);
                }
            }
        }
    }

    private class EnumSettingUI extends JComboBox implements SettingUI, ItemListener
    {
        private static final long serialVersionUID = 1L;

        private final EnumSetting setting;

        private EnumSettingUI(EnumSetting s)
        {
            // The choices come from the setting's value list, in that order.
            super(s.getValues());

            setting = s;

            setSelectedItem(setting.getValue());

            addItemListener(this);
        }

        @Override
        public void commit()
        {
            // The selected item is written as-is into the setting.
            setting.setValue(getSelectedItem());
        }

        @Override
        public void reset()
        {
            setSelectedItem(setting.getDefaultValue());
        }

        @Override
        public void cancel()
        {
            setting.setEditValue(setting.getValue());
        }

        /**
         * A selection change fires one event for the deselected item and one for the selected
         * item; both read the current selection, so the second call repeats the first.
         */
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            setting.setEditValue(getSelectedItem());

            updateRestartState(setting, getSelectedItem());
        }
    }

    /**
     * Static nested class, so the dialog's owner component is passed in rather than taken from the
     * enclosing panel.
     */
    private static class ColorSettingUI extends JPanel implements SettingUI, MouseListener
    {
        private static final long serialVersionUID = 1L;

        private final ColorSetting setting;

        private final JLabel colorLabel = new JLabel();

        private final String title;

        private final JComponent parentComponent;

        /**
         * The user's pending colour, kept apart from the label's background because the background
         * turns grey while disabled.
         */
        private Color color;

        private ColorSettingUI(ColorSetting s, String title, JComponent parentComponent)
        {
            super(new BorderLayout());

            setting = s;
            this.title = title;
            this.parentComponent = parentComponent;
            color = setting.getValue();

            colorLabel.setBackground(color);
            colorLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
            colorLabel.setOpaque(true);
            colorLabel.setMinimumSize(new Dimension(45, 18));
            colorLabel.setPreferredSize(new Dimension(45, 18));
            colorLabel.addMouseListener(this);

            updateToolTip();

            add(colorLabel, BorderLayout.WEST);
        }

        /**
         * The tooltip shows the red, green and blue components only; alpha is not shown.
         */
        private void updateToolTip()
        {
            String toolTip = "("
                + "R=" + color.getRed()
                + ", G=" + color.getGreen()
                + ", B=" + color.getBlue()
                + ")";
            colorLabel.setToolTipText(toolTip);
        }

        @Override
        public void commit()
        {
            setting.setValue(color);
        }

        @Override
        public void reset()
        {
            // Restores the default colour in the widget only; the setting is written on commit.
            color = setting.getDefaultValue();
            colorLabel.setBackground(color);
        }

        @Override
        public void cancel()
        {
            setting.setEditValue(setting.getValue());
        }

        /**
         * While disabled the swatch shows light grey but the pending colour is kept, so
         * re-enabling brings it back.
         */
        @Override
        public void setEnabled(boolean val)
        {
            if (val)
            {
                colorLabel.setBackground(color);
            }
            else
            {
                colorLabel.setBackground(Color.LIGHT_GRAY);
            }

            super.setEnabled(val);
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (isEnabled())
            {
                // The chooser starts from the swatch colour, which equals the pending colour
                // because this runs only while enabled.
                Color oldColor = colorLabel.getBackground();
                Color newColor = JColorChooser.showDialog(parentComponent, title, oldColor);

                // The chooser returns null when the user cancels, which leaves everything
                // unchanged.
                if (newColor != null)
                {
                    color = newColor;
                    colorLabel.setBackground(color);
                    updateToolTip();
                    setting.setEditValue(color);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // not implemented
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // not implemented
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            // not implemented
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            // not implemented
        }
    }

    /**
     * Marker interface: SettingUI extending this interface get a table layout in
     * SettingsPanel.
     */
    public interface TableSettingsUI
        extends SettingUI
    {
        // marker interface
    }

    /**
     * Contract for every editor: commit writes the widget value into the setting, cancel reverts
     * the setting's edit value, reset shows the default, and setEnabled is called for parent and
     * child enabling.
     */
    public interface SettingUI
    {
        void commit();

        void cancel();

        void reset();

        void setEnabled(boolean enabled);
    }
}
