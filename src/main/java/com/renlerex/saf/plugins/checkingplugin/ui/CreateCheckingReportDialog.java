/*
 * Dialog for one checking report, holding a ReportSettingsPanel built from the given
 * ReportingSettings. The panel shows the stored format, content flags, parameter flag and page
 * options. On OK its commit writes them all back into the settings, then takes the report title
 * from the dialog and gives it the file filters for the chosen format. The panel's link back to
 * the dialog is set only after the super constructor returns, so commit relies on construction
 * having finished. The default file name joins the model name and the report title.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.util.reporting.ui.AbstractCreateReportDialog;
import com.renlerex.saf.core.util.reporting.ui.ReportOptionsPanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.ReportFormat;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.RuleReportContentFlags;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Dialog for writing a checking report: the format (PDF, RTF, Excel or XML), the results to
 * include by severity and decision, whether rule parameters are written, and the page setup.
 */
@ExtensionInterface
public class CreateCheckingReportDialog
    extends AbstractCreateReportDialog<CreateCheckingReportDialog.ReportSettingsPanel>
{
    private static final long serialVersionUID = 1L;

    private final String productModelName;

    /**
     * @param title the dialog title, null for the default one
     * @param settings the checking report settings, changed on OK
     * @param productModelName the name of the checked model, which starts the file name
     */
    public CreateCheckingReportDialog(String title, ReportingSettings settings, String productModelName)
    {
        // The stored path becomes the starting file, and the stored title the starting report
        // title.
        super(title, new ReportSettingsPanel(settings), settings.getTitle(), new File(settings.getPath()),
            CheckingPlugin.getInstance());
        this.productModelName = productModelName;
        // The panel has to exist before the super call, which cannot refer to this dialog, so the
        // link back is set here; commit dereferences it.
        getCommitablePanel().dialog = this;
    }

    public ReportingSettings getSettings()
    {
        return getCommitablePanel().settings;
    }

    /**
     * @return the result toggles, whose filter selects the results written
     */
    public ResultFilteringButtons getFilteringButtons()
    {
        return getCommitablePanel().filteringButtons;
    }

    @Override
    protected String getDefaultFileName()
    {
        // For example, model "Tower" and title "Checking Report" give "Tower Checking Report".
        return productModelName + " " + getReportTitle();
    }

    static class ReportSettingsPanel extends CommitablePanel
    {
        private static final long serialVersionUID = 1L;

        private final ReportingSettings settings;

        /**
         * These check boxes go into one ButtonGroup below, so at most one format is selected at a
         * time.
         */
        private final FormatCheckBox[] formatButtons = { new FormatCheckBox(ReportFormat.PDF),
            new FormatCheckBox(ReportFormat.RTF), new FormatCheckBox(ReportFormat.EXCEL),
            new FormatCheckBox(ReportFormat.XML) };

        /**
         * applyFilters does nothing here: in this dialog the toggles only hold a choice, which
         * commit reads through getSelectedFlags.
         */
        private final ResultFilteringButtons filteringButtons = new ResultFilteringButtons()
        {
            @Override
            public void applyFilters()
            {
            }
        };

        private final JCheckBox parametersBox;

        private final ReportOptionsPanel optionsPanel;

        private CreateCheckingReportDialog dialog;

        ReportSettingsPanel(ReportingSettings settings)
        {
            this.settings = settings;
            CheckingPlugin plugin = CheckingPlugin.getInstance();

            JPanel formatPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            formatPanel.setBorder(BorderFactory.createTitledBorder(
                Application.getResources().getString("ReportDialog.ReportType")));
            ButtonGroup group = new ButtonGroup();
            // Only the first stored format is shown; when no format is stored, PDF is used.
            ReportFormat current = settings.getFormats() != null && settings.getFormats().length > 0
                ? settings.getFormats()[0] : ReportFormat.PDF;
            for (FormatCheckBox button : formatButtons) {
                group.add(button);
                formatPanel.add(button);
                button.setSelected(button.getFormat() == current);
                // Any change of format enables or disables the page options to suit it.
                button.addItemListener(e -> updateControlStates());
            }
            if (group.getSelection() == null) {
                formatButtons[0].setSelected(true);
            }

            JPanel contentPanel = new JPanel(new GridLayout(0, 1));
            contentPanel.setBorder(BorderFactory.createTitledBorder(
                plugin.getString("CreateCheckingReportDialog.Content")));
            // Buttons, actions and enum constants are paired by index, so the filtering buttons
            // must supply one button and one action per RuleReportContentFlags value, in enum
            // order.
            List<RuleReportContentFlags> enabled = Arrays.asList(settings.getEnabledRuleReportContentFlags());
            AbstractButton[] toggles = filteringButtons.getButtons();
            RuleReportContentFlags[] flags = RuleReportContentFlags.values();
            for (int i = 0; i < flags.length; i++) {
                filteringButtons.getActions()[i].setSelected(enabled.contains(flags[i]));
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
                row.add(toggles[i]);
                // Each label's text is looked up under a key built from the flag's enum name.
                row.add(new javax.swing.JLabel(plugin.getString("CreateCheckingReportDialog." + flags[i].name())));
                contentPanel.add(row);
            }
            parametersBox = new JCheckBox(plugin.getString("CreateCheckingReportDialog.ReportParameters"),
                settings.isReportParameters());
            contentPanel.add(parametersBox);

            optionsPanel = new ReportOptionsPanel(settings);

            setLayout(new BorderLayout(5, 5));
            add(formatPanel, BorderLayout.NORTH);
            add(contentPanel, BorderLayout.WEST);
            add(optionsPanel, BorderLayout.CENTER);
            // Sets the starting enabled state now that the options panel exists.
            updateControlStates();
        }

        private ReportFormat getSelectedFormat()
        {
            for (FormatCheckBox button : formatButtons) {
                if (button.isSelected()) {
                    return button.getFormat();
                }
            }
            // PDF is the fallback when no box is selected.
            return ReportFormat.PDF;
        }

        /**
         * Page setup and image quality apply to PDF and RTF only.
         */
        private void updateControlStates()
        {
            ReportFormat format = getSelectedFormat();
            // Excel and XML are not paged, so both page setup and image quality are disabled for
            // them.
            boolean paged = format == ReportFormat.PDF || format == ReportFormat.RTF;
            optionsPanel.setPageSetupEnabled(paged);
            optionsPanel.setImageQualityEnabled(paged);
        }

        private FileTypeFilter[] getFileFilters()
        {
            switch (getSelectedFormat()) {
                case RTF:
                    return new FileTypeFilter[] { FileTypeFilter.RTF_FILE_FILTER };
                case EXCEL:
                    // Excel can offer more than one file filter for saving; the other formats have
                    // one each.
                    return FileTypeFilter.getExcelFileFiltersForSaving();
                case XML:
                    return new FileTypeFilter[] { FileTypeFilter.XML_FILE_FILTER };
                default:
                    return new FileTypeFilter[] { FileTypeFilter.PDF_FILE_FILTER };
            }
        }

        @Override
        public boolean commit()
        {
            // Only one format is stored, as a one-element array, matching the constructor, which
            // shows only the first.
            settings.setFormats(new ReportFormat[] { getSelectedFormat() });
            settings.setEnabledRuleReportContentFlags(filteringButtons.getSelectedFlags());
            settings.setReportParameters(parametersBox.isSelected());
            optionsPanel.commit();
            // The title is read from the dialog after the options commit, and the file filters are
            // set last, from the format just stored.
            settings.setTitle(dialog.getReportTitle());
            dialog.setFilters(getFileFilters());
            // OK is never refused; no input is checked here.
            return true;
        }

        @Override
        public void cancel()
        {
        }
    }
}
