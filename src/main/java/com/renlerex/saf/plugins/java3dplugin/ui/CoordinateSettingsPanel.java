/*
 * Builds the settings panel for the model's global coordinate settings: getSettingUI swaps in a
 * custom editor for ModelSetting values and leaves every other setting to the base panel. The
 * editor holds one checkbox and six number spinners and fills them from a copy of the setting's
 * value. On commit it builds a fresh GlobalCoordinateSettings from them and hands it to the
 * setting. The angle is shown in degrees but stored in radians, so show and commit convert in
 * opposite directions.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.sae.renlerex.construction.GlobalCoordinateSettings;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Settings panel of the markup coordinates: whether markups show global coordinates, and the
 * offset, rotation angle (in degrees) and pivot of the model's global coordinate system.
 */
@ExtensionInterface
public final class CoordinateSettingsPanel extends SettingsPanel
{
    private static final long serialVersionUID = 1L;


    public CoordinateSettingsPanel(SettingGroup group, ResourceBundle bundle, String prefix)
    {
        super(group, bundle, prefix);
    }

    @Override
    protected SettingsPanel.SettingUI getSettingUI(final Setting setting, final String resourceKeySubString)
    {
        // Only ModelSetting gets the custom editor; its labels come from the plugin's resources
        // through getText, so the resource key substring is not passed on.
        if (setting instanceof ModelSetting)
        {
            return new CoordinateSettingUI((ModelSetting) setting);
        }
        return super.getSettingUI(setting, resourceKeySubString);
    }

    private final class CoordinateSettingUI extends JPanel implements SettingsPanel.SettingUI
    {
        private static final long serialVersionUID = 1L;

        private final ModelSetting setting;
        private final JCheckBox useGlobal = new JCheckBox();
        /**
         * The spinner order is fixed and shared by the constructor's names, show and commit: 0 to
         * 2 are offset x, y, z, 3 is the angle in degrees, and 4 to 5 are pivot x, y.
         */
        private final JSpinner[] fields = new JSpinner[6];

        private CoordinateSettingUI(ModelSetting setting)
        {
            // Two columns, label then control, with rows added as needed.
            super(new GridLayout(0, 2, 4, 2));
            this.setting = setting;
            final String[] names = {"OffsetX", "OffsetY", "OffsetZ", "Angle", "PivotX", "PivotY"};
            add(new JLabel(getText("UseGlobal")));
            add(useGlobal);
            for (int i = 0; i < fields.length; i++)
            {
                // Each spinner starts at 0.0, steps by 1.0 and accepts values from -1e12 to 1e12.
                fields[i] = new JSpinner(new SpinnerNumberModel(0.0, -1e12, 1e12, 1.0));
                add(new JLabel(getText(names[i])));
                add(fields[i]);
            }
            // Fills the spinners from the setting's current value, so the editor opens showing
            // what is stored.
            show(setting.getValue());
        }

        private String getText(String name)
        {
            return com.renlerex.saf.plugins.java3dplugin.Java3dPlugin.getInstance()
                .getString("CoordinateSettingsPanel." + name);
        }

        private void show(GlobalCoordinateSettings settings)
        {
            // Reads from a fresh copy filled by set rather than from the argument, so the null
            // that reset passes goes to set instead of being dereferenced here.
            GlobalCoordinateSettings shown = new GlobalCoordinateSettings();
            shown.set(settings);
            useGlobal.setSelected(shown.isUseGlobal());
            fields[0].setValue(shown.getOffset().x);
            fields[1].setValue(shown.getOffset().y);
            fields[2].setValue(shown.getOffset().z);
            // The stored angle is in radians; for example, a stored π/2 shows as 90.0.
            fields[3].setValue(Math.toDegrees(shown.getAngle()));
            fields[4].setValue(shown.getPivot().x);
            fields[5].setValue(shown.getPivot().y);
        }

        private double value(int index)
        {
            // Spinner values come back as Object; casting to Number and calling doubleValue covers
            // whichever Number subtype the model holds.
            return ((Number) fields[index].getValue()).doubleValue();
        }

        @Override
        public void commit()
        {
            // A new settings object is built on every commit, so the object previously handed to
            // the setting is not changed.
            GlobalCoordinateSettings settings = new GlobalCoordinateSettings();
            settings.setUseGlobal(useGlobal.isSelected());
            settings.setOffset(new Point3d(value(0), value(1), value(2)));
            // Converts back to radians; a spinner value of 180 is stored as π.
            settings.setAngle(Math.toRadians(value(3)));
            settings.setPivot(new Point2d(value(4), value(5)));
            setting.setValue(settings);
        }

        @Override
        public void cancel()
        {
            // Cancel discards the edits by reloading the setting's last committed value.
            show(setting.getValue());
        }

        @Override
        public void reset()
        {
            // Shows what set produces from null without committing; the setting itself changes
            // only on a later commit.
            show(null);
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            // Passes the state on to the checkbox and every spinner, because disabling this
            // container alone leaves its child components enabled.
            super.setEnabled(enabled);
            useGlobal.setEnabled(enabled);
            for (JSpinner field : fields)
            {
                field.setEnabled(enabled);
            }
        }
    }
}
