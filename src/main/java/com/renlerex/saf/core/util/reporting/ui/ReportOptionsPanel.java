/*
 * Edits the report page setup and image quality in Swing controls. The constructor loads each
 * control from the reporting settings and lays the controls out as label-and-field rows of a grid
 * bag. commit() writes all values back in one go, so nothing reaches the settings until it is
 * called. The two enable methods let a caller grey out the page setup and the image quality
 * separately.
 */
package com.renlerex.saf.core.util.reporting.ui;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.util.reporting.AbstractReport;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.PageSizeEnumeration;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The page setup (page size, orientation, margins) and image quality of a PDF or RTF report.
 * The values are read from the reporting settings and written back by {@link #commit()}.
 */
@ExtensionInterface
public class ReportOptionsPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final transient ReportingSettings settings;

    private final JComboBox<PageSizeEnumeration> pageSize =
        new JComboBox<PageSizeEnumeration>(PageSizeEnumeration.getAll());

    private final JRadioButton portrait;

    private final JRadioButton landscape;

    private final JSpinner left;
    private final JSpinner right;
    private final JSpinner top;
    private final JSpinner bottom;

    private final JComboBox<AbstractReport.ImageQuality> imageQuality =
        new JComboBox<AbstractReport.ImageQuality>(AbstractReport.ImageQuality.values());

    public ReportOptionsPanel(ReportingSettings settings)
    {
        super(new GridBagLayout());
        this.settings = settings;
        ResourceBundle res = Application.getResources();
        setBorder(BorderFactory.createTitledBorder(res.getString("ReportOptionsPanel.Title")));
        // Both buttons start from the same flag, so exactly one of them is selected, and the group
        // keeps it that way.
        portrait = new JRadioButton(res.getString("ReportOptionsPanel.Portrait"), settings.isPortrait());
        landscape = new JRadioButton(res.getString("ReportOptionsPanel.Landscape"), !settings.isPortrait());
        ButtonGroup group = new ButtonGroup();
        group.add(portrait);
        group.add(landscape);
        // If the settings' page size is not among the listed sizes, the selection is left
        // unchanged.
        pageSize.setSelectedItem(settings.getPageSize());
        left = spinner(settings.getMarginLeft());
        right = spinner(settings.getMarginRight());
        top = spinner(settings.getMarginTop());
        bottom = spinner(settings.getMarginBottom());
        imageQuality.setSelectedItem(settings.getImageQuality());

        // row counts the grid rows from 0. The landscape button takes a row of its own with an
        // empty label, so it sits under portrait.
        int row = 0;
        addRow(row++, res.getString("ReportOptionsPanel.PageSize"), pageSize);
        addRow(row++, res.getString("ReportOptionsPanel.Orientation"), portrait);
        addRow(row++, "", landscape);
        addRow(row++, res.getString("ReportOptionsPanel.MarginLeft"), left);
        addRow(row++, res.getString("ReportOptionsPanel.MarginRight"), right);
        addRow(row++, res.getString("ReportOptionsPanel.MarginTop"), top);
        addRow(row++, res.getString("ReportOptionsPanel.MarginBottom"), bottom);
        addRow(row, res.getString("ReportOptionsPanel.ImageQuality"), imageQuality);
    }

    private static JSpinner spinner(float value)
    {
        // Margins run from 0 to 500 in steps of 1 and are held as doubles. A stored margin of 2.5
        // shows as 2.5, and the arrows take it to 3.5 or 1.5. A stored value outside the range
        // makes the model throw IllegalArgumentException.
        return new JSpinner(new SpinnerNumberModel((double) value, 0.0, 500.0, 1.0));
    }

    private void addRow(int row, String label, JComponent field)
    {
        // The label in column 0 keeps its preferred size, while the field in column 1 takes all
        // the extra width and stretches across it. One constraints object can be reused for both
        // because add copies it.
        GridBagConstraints c = new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0);
        add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
    }

    /**
     * Enables the page size, orientation and margins.
     */
    public void setPageSetupEnabled(boolean enabled)
    {
        pageSize.setEnabled(enabled);
        portrait.setEnabled(enabled);
        landscape.setEnabled(enabled);
        left.setEnabled(enabled);
        right.setEnabled(enabled);
        top.setEnabled(enabled);
        bottom.setEnabled(enabled);
    }

    public void setImageQualityEnabled(boolean enabled)
    {
        imageQuality.setEnabled(enabled);
    }

    /**
     * Writes the values to the reporting settings.
     */
    public void commit()
    {
        settings.setPageSize((PageSizeEnumeration) pageSize.getSelectedItem());
        settings.setPortrait(portrait.isSelected());
        // Only portrait is read, since landscape is its complement through the button group. The
        // margins go out in one call, as left, right, top and bottom.
        settings.setMargins(value(left), value(right), value(top), value(bottom));
        settings.setImageQuality((AbstractReport.ImageQuality) imageQuality.getSelectedItem());
    }

    private static float value(JSpinner spinner)
    {
        // The spinner model holds Double values, so the value is read as a Number and narrowed to
        // float; 12.0 becomes 12.0f.
        return ((Number) spinner.getValue()).floatValue();
    }
}
