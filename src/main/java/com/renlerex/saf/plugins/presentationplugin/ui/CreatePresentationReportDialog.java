/*
 * Builds the options dialog for a presentation report and writes the user's choices into one
 * shared ReportingSettings object. ReportSettingsPanel holds three panels side by side.
 * ContentPanel picks all slides or only marked ones, ReportFormatPanel picks one output format and
 * an Excel template, and ReportOptionsPanel holds page and image options. Switching the format
 * re-enables the dependent controls in the options and template panels, and the template panel
 * turns the dialog's OK button on or off through its validity callback. On commit the format and
 * template go into the settings, the dialog gets a file filter matching the format, and the report
 * title is copied in.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.util.reporting.ui.AbstractCreateReportDialog;
import com.renlerex.saf.core.util.reporting.ui.AbstractTemplatePanel;
import com.renlerex.saf.core.util.reporting.ui.ReportOptionsPanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog to configure creation of a BIM Presentation report.
 **/
@ExtensionInterface
public class CreatePresentationReportDialog
        extends AbstractCreateReportDialog<CreatePresentationReportDialog.ReportSettingsPanel> {

    private static final long serialVersionUID = 1L;
    /**
     * Template type handed to AbstractTemplatePanel, so the chooser lists and creates presentation
     * report templates.
     */
    private static final String templateTypeName = ResourceType.PresentationReportTemplate.name();

    public CreatePresentationReportDialog(String title,
                                          ReportingSettings reportingSettings,
                                          String helpTopic,
                                          Vector<Resource> templates) {
        // The settings panel is built before this dialog exists, so its template panel cannot
        // reach the OK button yet; the settings path becomes the dialog's starting file.
        super(title,
              new ReportSettingsPanel(reportingSettings, templates),
              helpTopic,
              new File(reportingSettings.getPath()),
              PresentationPlugin.getInstance());

        // Back-link used by commit, which reads the title and sets filters on the dialog, and by
        // the template panel's validity callback; until this call that callback finds no dialog
        // and leaves the OK button alone.
        getCommitablePanel().setCreatePresentationReportDialog(this);
        // Sets the first OK state, because validity reports made during construction were dropped:
        // OK is off only when the Excel format is chosen and its template is not valid.
        getOkButton().setEnabled(isCoordinationTemplateValid());
    }

    /**
     * Returns the same object passed to the constructor, which commit updates in place.
     */
    public ReportingSettings getReportingSettings() {
        return getCommitablePanel().reportFormatPanel.settings;
    }

    /**
     * A template only matters while the Excel format enables the template panel; for any other
     * format this returns true.
     */
    private boolean isCoordinationTemplateValid() {
        if (getCommitablePanel().reportFormatPanel.coordinationTemplatePanel.isEnabled()) {
            return getCommitablePanel().reportFormatPanel.coordinationTemplatePanel.isValidTemplate();
        } else {
            return true;
        }
    }

    public boolean isReportMarked() {
        return getCommitablePanel().contentPanel.reportMarked.isSelected();
    }

    /**
     * Puts six format boxes in one ButtonGroup so at most one is selected, and listens to its own
     * boxes to keep the dependent controls in step.
     */
    private static class ReportFormatPanel extends JPanel implements ItemListener {

        private static final long serialVersionUID = 1L;
        private final AbstractCreateReportDialog.FormatCheckBox pdfCheckBox = new AbstractCreateReportDialog.FormatCheckBox(ReportingSettings.ReportFormat.PDF);
        private final AbstractCreateReportDialog.FormatCheckBox rtfCheckBox = new AbstractCreateReportDialog.FormatCheckBox(ReportingSettings.ReportFormat.RTF);
        private final AbstractCreateReportDialog.FormatCheckBox xlsCheckBox = new AbstractCreateReportDialog.FormatCheckBox(ReportingSettings.ReportFormat.EXCEL);
        private final AbstractCreateReportDialog.FormatCheckBox bcfCheckBox = new AbstractCreateReportDialog.FormatCheckBox(ReportingSettings.ReportFormat.BCF);
        private final AbstractCreateReportDialog.FormatCheckBox bcfv2CheckBox = new AbstractCreateReportDialog.FormatCheckBox(ReportingSettings.ReportFormat.BCF2);
        private final AbstractCreateReportDialog.FormatCheckBox bcfv2_1CheckBox = new AbstractCreateReportDialog.FormatCheckBox(ReportingSettings.ReportFormat.BCF2_1);

        /**
         * Order in which applySettings searches; the first selected box becomes the single saved
         * format.
         */
        private final AbstractCreateReportDialog.FormatCheckBox[] buttons = {
                pdfCheckBox,
                rtfCheckBox,
                xlsCheckBox,
                bcfv2_1CheckBox,
                bcfv2CheckBox,
                bcfCheckBox };

        private final ReportingSettings settings;
        private CoordinationTemplatePanel coordinationTemplatePanel;
        private final ReportOptionsPanel reportOptionsPanel;

        /**
         * optionsPanel must already exist, because updateControlStates at the end of this
         * constructor calls it.
         */
        ReportFormatPanel(ReportingSettings reportingSettings,
                          Vector<Resource> templates,
                          ReportOptionsPanel optionsPanel) {
            settings = reportingSettings;
            reportOptionsPanel = optionsPanel;
            // With an empty template list the chooser starts with no selection.
            Resource templateResource = templates.isEmpty() ? null : templates.firstElement();
            coordinationTemplatePanel = new CoordinationTemplatePanel(templates, templateResource);

            ButtonGroup group = new ButtonGroup();
            group.add(pdfCheckBox);
            group.add(rtfCheckBox);
            group.add(xlsCheckBox);
            group.add(bcfCheckBox);
            group.add(bcfv2CheckBox);
            group.add(bcfv2_1CheckBox);
            ReportingSettings.ReportFormat[] formats = settings.getFormats();
            // Only the first saved format is shown, and the settings must hold at least one format
            // or this index fails; saved formats [EXCEL, PDF] select only the Excel box.
            ReportingSettings.ReportFormat format = formats[0];
            pdfCheckBox.setSelected(format == ReportingSettings.ReportFormat.PDF);
            rtfCheckBox.setSelected(format == ReportingSettings.ReportFormat.RTF);
            xlsCheckBox.setSelected(format == ReportingSettings.ReportFormat.EXCEL);
            bcfCheckBox.setSelected(format ==ReportingSettings.ReportFormat.BCF);
            bcfv2CheckBox.setSelected(format ==ReportingSettings.ReportFormat.BCF2);
            bcfv2_1CheckBox.setSelected(format ==ReportingSettings.ReportFormat.BCF2_1);

            // Listeners are added after the first selection, so that selection fires nothing here;
            // updateControlStates is called once below instead.
            pdfCheckBox.addItemListener(this);
            rtfCheckBox.addItemListener(this);
            xlsCheckBox.addItemListener(this);
            bcfCheckBox.addItemListener(this);
            bcfv2CheckBox.addItemListener(this);
            bcfv2_1CheckBox.addItemListener(this);

            buildLayout();
            updateControlStates();
        }

        private void buildLayout() {
            setLayout(new GridBagLayout());
            ResourceBundle resources = Application.getResources();
            setBorder(
                    BorderFactory.createTitledBorder(resources.getString("ReportDialog.ReportType")));

            // bcf reports
            GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.NORTHWEST,
                                                           GridBagConstraints.NONE,
                                                           new Insets(10, 5, 5, 5), 0, 0);

            // The constraints object is reused for every add; GridBagLayout copies it on each add,
            // so later edits such as the inset changes leave placed components alone. gridy goes
            // from 0 to 1, so the BCF row is row 1.
            gc.gridx = 0;
            gc.gridy++;
            String bcfLabel = resources.getString("ReportDialog.BcfReport");
            JLabel bcfLabelComp = new JLabel(bcfLabel);
            String tooltip = resources.getString("ReportDialog.BcfReport.Tooltip");
            bcfLabelComp.setToolTipText(tooltip);
            add(bcfLabelComp, gc);
            gc.gridx++;
            // Reduce the vertical spacing between label and format checkbox
            gc.insets.top = 5;
            // BCF, BCF 2 and BCF 2.1 fill columns 1 to 3 of this row.
            add(bcfCheckBox, gc);
            gc.gridx++;
            add(bcfv2CheckBox, gc);
            gc.gridx++;
            add(bcfv2_1CheckBox, gc);

            // pdf/rtf reports
            gc.gridx = 0;
            gc.gridy++;
            gc.gridwidth = 1;
            // Restores the larger top gap for this row's label after the BCF boxes lowered it to
            // 5.
            gc.insets.top = 10;
            String generalLabel = resources.getString("ReportDialog.GeneralReport");
            JLabel generalLabelComp = new JLabel(generalLabel);
            String generalTooltip = resources.getString("ReportDialog.GeneralReport.Tooltip");
            generalLabelComp.setToolTipText(generalTooltip);
            add(generalLabelComp, gc);
            gc.gridx++;
            // Reduce the vertical spacing between label and format checkbox
            gc.insets.top = 5;
            String pdfTooltip = resources.getString("ReportDialog.PDF");
            pdfCheckBox.setToolTipText(pdfTooltip);
            add(pdfCheckBox, gc);
            gc.gridx++;
            String rtfTooltip = resources.getString("ReportDialog.RTF");
            rtfCheckBox.setToolTipText(rtfTooltip);
            add(rtfCheckBox, gc);

            // xls reports
            gc.gridx = 0;
            gc.gridy++;
            gc.gridwidth = 1;
            gc.insets.top = 10;
            String coordinationLabel =
                    resources.getString("ReportDialog.CoordinationReport");
            JLabel coordinationLabelComp = new JLabel(coordinationLabel);
            String coordinationTooltip = resources.getString("ReportDialog.CoordinationReport.Tooltip");
            coordinationLabelComp.setToolTipText(coordinationTooltip);
            add(coordinationLabelComp, gc);
            gc.gridx++;
            // Reduce the vertical spacing between label and format checkbox
            gc.insets.top = 5;
            String xlsTooltip = resources.getString("ReportDialog.CoordinationReport");
            xlsCheckBox.setToolTipText(xlsTooltip);
            add(xlsCheckBox, gc);

            // The last row holds the template panel across all four columns and gives it the spare
            // width and height, so it stretches with the dialog.
            gc.gridx = 0;
            gc.gridy++;
            gc.gridwidth = 4;
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;

            add(coordinationTemplatePanel, gc);
        }

        /**
         * Page setup is on only for PDF or RTF; image quality is off only for the first BCF box,
         * so BCF 2 and 2.1 keep it; the template chooser is on only for Excel.
         */
        private void updateControlStates() {
            boolean pageSetupNeeded = pdfCheckBox.isSelected() || rtfCheckBox.isSelected();
            reportOptionsPanel.setPageSetupEnabled(pageSetupNeeded);
            reportOptionsPanel.setImageQualityEnabled(!bcfCheckBox.isSelected());
            coordinationTemplatePanel.setEnabled(xlsCheckBox.isSelected());
        }

        /**
         * Saves the first selected format as a one-element array; if none is selected the saved
         * formats stay as they were. The template is saved whatever the format.
         */
        private void applySettings() {
            for (AbstractCreateReportDialog.FormatCheckBox button : buttons) {
                if (button.isSelected()) {
                    settings.setFormats(new ReportingSettings.ReportFormat[] {button.getFormat()});
                    break;
                }
            }

            Resource templateResource = coordinationTemplatePanel.getTemplate();
            settings.setXlsTemplateResource(templateResource);
        }

        /**
         * BCF 2.1 maps to BCF_FILE_FILTER, while BCF, BCF 2 and the case with no box selected all
         * fall through to BCFZIP_FILE_FILTER.
         */
        FileTypeFilter getFileFilter() {
            if (pdfCheckBox.isSelected()) {
                return FileTypeFilter.PDF_FILE_FILTER;
            } else if (rtfCheckBox.isSelected()) {
                return FileTypeFilter.RTF_FILE_FILTER;
            } else if (xlsCheckBox.isSelected()) {
                Resource templateResource = coordinationTemplatePanel.getTemplate();

                // The Excel filter depends on the chosen template, which is null when the template
                // list was empty.
                return FileTypeFilter.getExcelFilter(templateResource);
            } else {
                if (bcfv2_1CheckBox.isSelected()) {
                    return FileTypeFilter.BCF_FILE_FILTER;
                } else {
                    return FileTypeFilter.BCFZIP_FILE_FILTER;
                }
            }
        }

        /**
         * A switch fires a deselect and a select event, so this runs twice; the second run sees
         * the final selection.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            updateControlStates();
        }

    }

    /**
     * Root panel that the dialog commits; its format and options panels share one
     * ReportingSettings.
     */
    static class ReportSettingsPanel extends CommitablePanel {

        private static final long serialVersionUID = 1L;
        private ContentPanel contentPanel;
        private ReportFormatPanel reportFormatPanel;
        private CreatePresentationReportDialog createPresentationReportDialog;
        private ReportOptionsPanel reportOptionsPanel;
        private final ReportingSettings settings;

        ReportSettingsPanel(ReportingSettings reportingSettings,
                            Vector<Resource> templates) {
            settings = reportingSettings;
            contentPanel = new ContentPanel();
            // Created before the format panel because that panel's constructor already updates it.
            reportOptionsPanel = new ReportOptionsPanel(reportingSettings);
            reportFormatPanel = new ReportFormatPanel(reportingSettings, templates,
                                                      reportOptionsPanel);

            setLayout(new BorderLayout(5, 5));
            add(contentPanel, BorderLayout.WEST);
            add(reportFormatPanel, BorderLayout.CENTER);
            add(reportOptionsPanel, BorderLayout.EAST);
        }

        private void setCreatePresentationReportDialog(CreatePresentationReportDialog dialog) {
            createPresentationReportDialog = dialog;
        }

        @Override
        public void cancel() {
            // Do nothing
        }

        @Override
        public boolean commit() {
            // The format is saved before the filter is picked, and both read the current boxes;
            // this needs the dialog link set by setCreatePresentationReportDialog, and commit
            // always returns true.
            reportFormatPanel.applySettings();
            createPresentationReportDialog.setFilters(reportFormatPanel.getFileFilter());
            reportOptionsPanel.commit();

            settings.setTitle(createPresentationReportDialog.getReportTitle());
            return true;
        }
    }

    /**
     * Template chooser for the Excel format; it writes a bundled default workbook when a new
     * template is requested and reports validity to the dialog's OK button.
     */
    static class CoordinationTemplatePanel extends AbstractTemplatePanel {

        private static final long serialVersionUID = 1L;

        protected CoordinationTemplatePanel(Vector<Resource> templateResources,
                                            Resource selectedTemplateResource) {
            super(templateTypeName, templateResources, selectedTemplateResource);
        }

        @Override
        protected void createTemplate(File templateFile) {
            // Copies a bundled default template into templateFile; the resource name is a plugin
            // string plus "xlsx" when FileTypeFilter.isXlsx accepts the target, otherwise "xls".
            String resourceName =
                    PresentationPlugin.getInstance()
                                      .getString("CreatePresentationReportDialog.DefaultTemplate");
            resourceName += "." + (FileTypeFilter.isXlsx(templateFile) ? "xlsx" : "xls");
            InputStream in = PresentationPlugin.class.getResourceAsStream(resourceName);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(templateFile);
                // Copies one byte at a time for as long as available() reports bytes left.
                while (in.available() > 0) {
                    out.write(in.read());
                }

                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes again in case an exception skipped the closes above; after a normal run
                // these are second closes.
                closeQuietly(in);
                closeQuietly(out);
            }
        }

        private static void closeQuietly(Closeable stream) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String getDefaultTemplateNameNoExtension() {
            return PresentationPlugin.getInstance()
                                     .getString("CreatePresentationReportDialog.DefaultTemplateName");
        }

        @Override
        protected void setIsValidTemplate(boolean isValidTemplate) {
            // Walks two parents up because this panel sits in ReportFormatPanel, which sits in
            // ReportSettingsPanel, and the cast depends on that nesting. Calls made before the
            // panel is added or before the dialog link is set change nothing.
            if (getParent() != null && getParent().getParent() != null) {
                ReportSettingsPanel reportSettingsPanel =
                        (ReportSettingsPanel) getParent().getParent();
                if (reportSettingsPanel.createPresentationReportDialog != null) {
                    reportSettingsPanel.createPresentationReportDialog.getOkButton().setEnabled(
                            isValidTemplate);
                }
            }
        }

        private boolean isValidTemplate() {
            // Valid exactly when the superclass enables its edit-template button.
            return getEditTemplateButtonStatus();
        }

        @Override
        public File getTemplateFolder() {
            // Falls back to the plugin's default template folder when the superclass gives none.
            File folder = super.getTemplateFolder();
            if (folder == null) {
                folder = PresentationPlugin.getInstance().getDefaultTemplateFolder();
            }
            return folder;
        }

    }

    /**
     * Lets the user report every slide or only marked ones; the marked choice shows a count and is
     * usable only when that count is above zero.
     */
    private static class ContentPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        private final JRadioButton reportAll;
        private final JRadioButton reportMarked;

        ContentPanel() {
            PresentationPlugin plugin = PresentationPlugin.getInstance();
            HashSet markedProblems = plugin.getPanel().getListModel().getMarkedSlides();
            ArrayList problems = (ArrayList) plugin.getPanel()
                                                   .getListModel()
                                                   .getSlides();
            // Keeps only listed slides that are also marked: 5 slides with 2 of them marked give a
            // count of 2, and a count of 0 disables the marked button.
            problems.retainAll(markedProblems);
            // All slides is selected by default, so marked-only applies only when the user picks
            // it.
            reportAll = new JRadioButton(
                    plugin.getString("CreatePresentationReportDialog.ReportAll"), true);

            reportMarked =
                    new JRadioButton(plugin.getString("CreatePresentationReportDialog.ReportMarked",
                                                      problems.size()));
            reportMarked.setEnabled(problems.size() > 0);
            ButtonGroup group = new ButtonGroup();
            group.add(reportAll);
            group.add(reportMarked);

            String title = CheckingPlugin.getInstance().getString("WriteReportAction.Content");
            setLayout(new GridBagLayout());
            setBorder(
                    BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                                                       BorderFactory.createEmptyBorder(0, 5, 0,
                                                                                       5)));

            GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.NORTHWEST,
                                                           GridBagConstraints.NONE,
                                                           new Insets(5, 0, 0, 0), 0, 0);
            add(reportAll, gc);
            gc.gridy++;
            // The last row takes the spare height, which keeps both buttons at the top.
            gc.weighty = 1.0;
            add(reportMarked, gc);
            gc.gridy++;
        }
    }

}
