/*
 * Collects the Excel template for a result summary report and hands the rest of the report setup
 * to the base create-report dialog. The settings panel lists recent Excel templates of the summary
 * template resource type and can write a default template for the given rulesets and title. The
 * panel and the dialog refer to each other: the template panel enables or disables the dialog's OK
 * button as the template becomes valid or invalid. On commit, the panel limits the dialog's file
 * filters to the template's Excel format.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.resource.RecentResourceUtils;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.util.reporting.AbstractExcelReport;
import com.renlerex.saf.core.util.reporting.ui.AbstractCreateReportDialog;
import com.renlerex.saf.core.util.reporting.ui.AbstractTemplatePanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ResultSummaryReport;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;

/**
 * Asks for the Excel template and the file of a result summary report.
 */
@ExtensionInterface
public final class ResultSummaryReportDialog
    extends AbstractCreateReportDialog<ResultSummaryReportDialog.ReportSettingsPanel>
{
    private static final long serialVersionUID = 1L;

    /**
     * One resource type name is shared as the key for looking up recent templates and as the
     * template panel's resource type.
     */
    private static final String RESOURCE_TYPE_NAME = ResourceType.SummaryReportTemplate.name();

    /**
     * @param ccis the rulesets and rules the report summarises
     * @param title the initial report title
     */
    public ResultSummaryReportDialog(ConstraintControlInterface[] ccis, String title)
    {
        super(CheckingPlugin.getInstance().getString("ResultSummaryReportDialog.TITLE"),
            new ReportSettingsPanel(ccis, title),
            title,
            CheckingPlugin.getInstance().getLastReportingFolder(),
            CheckingPlugin.getInstance());
        // The panel is built inside the super call, where this cannot be used yet, so the back
        // reference is filled in here. Until then, setIsValidTemplate finds it null and leaves the
        // OK button alone.
        getCommitablePanel().reportDialog = this;
        Resource template = getSelectedTemplate();
        // OK starts disabled when there is no template or its file is missing. After that,
        // setIsValidTemplate keeps the button in step with the template panel.
        getOkButton().setEnabled(template != null && template.exists());
    }

    /**
     * @return the chosen template, or null
     */
    public Resource getSelectedTemplate()
    {
        return getCommitablePanel().templatePanel.getTemplate();
    }

    static class ReportSettingsPanel extends CommitablePanel
    {
        private static final long serialVersionUID = 1L;

        private final SummaryTemplatePanel templatePanel;

        private ResultSummaryReportDialog reportDialog;

        ReportSettingsPanel(ConstraintControlInterface[] ccis, String title)
        {
            // Lists the recently used Excel files of the summary template type, starting from the
            // plugin's default template folder. They are copied into a Vector because the template
            // panel takes one.
            Vector<Resource> templates = new Vector<>(RecentResourceUtils.getRecentResources(
                CheckingPlugin.getInstance().getDefaultTemplateFolder(), FileTypeFilter.ALL_EXCEL_FILES_FILTER,
                RESOURCE_TYPE_NAME));
            // Preselects the most recent template, or nothing when the list is empty.
            templatePanel = new SummaryTemplatePanel(templates, templates.isEmpty() ? null : templates.firstElement(),
                ccis, title);
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createTitledBorder(
                CheckingPlugin.getInstance().getString("ResultSummaryReportDialog.ReportOptions")));
            add(templatePanel, BorderLayout.CENTER);
        }

        @Override
        public boolean commit()
        {
            // Limits the report's file choice to the same Excel format as the template. Commit
            // never refuses.
            reportDialog.setFilters(FileTypeFilter.getExcelFilter(templatePanel.getTemplate()));
            return true;
        }

        @Override
        public void cancel()
        {
        }
    }

    private static class SummaryTemplatePanel extends AbstractTemplatePanel
    {
        private static final long serialVersionUID = 1L;

        private final ConstraintControlInterface[] ccis;

        private final String title;

        SummaryTemplatePanel(Vector<Resource> templates, Resource selected, ConstraintControlInterface[] ccis,
            String title)
        {
            super(RESOURCE_TYPE_NAME, templates, selected);
            this.ccis = ccis;
            this.title = title;
        }

        /**
         * Writes the default summary template, in the format of the file's extension.
         */
        @Override
        protected void createTemplate(File file)
        {
            if (file != null) {
                // A template file with the .xlsx type gets the xlsx format, and any other file
                // gets xls.
                AbstractExcelReport.Format format = FileTypeFilter.isXlsx(file)
                    ? AbstractExcelReport.Format.xlsx : AbstractExcelReport.Format.xls;
                ResultSummaryReport template = new ResultSummaryReport(ccis, title, format);
                template.writeDefaultTemplate();
                // The panel is passed as the parent for any messages while saving.
                template.save(this, file, false);
            }
        }

        @Override
        protected String getDefaultTemplateNameNoExtension()
        {
            return CheckingPlugin.getInstance().getString("ResultSummaryReportDialog.DefaultTemplateName");
        }

        @Override
        protected void setIsValidTemplate(boolean valid)
        {
            // The parent is null before the panel is added, and reportDialog is null while the
            // dialog is still being constructed. In both cases the button state is skipped.
            ReportSettingsPanel settingsPanel = (ReportSettingsPanel) getParent();
            if (settingsPanel != null && settingsPanel.reportDialog != null) {
                settingsPanel.reportDialog.getOkButton().setEnabled(valid);
            }
        }

        @Override
        public File getTemplateFolder()
        {
            File folder = super.getTemplateFolder();
            // Falls back to the plugin's default template folder when the base panel has no
            // folder.
            return folder != null ? folder : CheckingPlugin.getInstance().getDefaultTemplateFolder();
        }
    }
}
