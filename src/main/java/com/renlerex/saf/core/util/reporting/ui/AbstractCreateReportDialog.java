package com.renlerex.saf.core.util.reporting.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog with a report title field and an options panel. On OK it commits the panel and asks for
 * an output file, which is then available from getReportFile.
 */
@ExtensionInterface
public abstract class AbstractCreateReportDialog<T extends CommitablePanel>
        extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /** A panel that implements the {@link CommitablePanel} interface to hold all the required panels in it. */
    private T m_commitablePanel;

    /** Label for the title field */
    private final JLabel maTitleLabel;
    /** report title */
    private final JTextField maTitleField;

    /** The file type filters to be used with the file chooser. */
    private FileTypeFilter[] m_fileFilter;

    /** The default folder for the report output */
    private final File m_defaultFolder;

    /** The resulting report file. */
    private File m_reportFile;

    private DefaultPlugIn m_plugin;

    /**
     * Constructor for the report creation dialog.
     * 
     * @param parent parent frame for the dialog
     * @param title title of the dialog window
     * @param commitablePanel the panel implementing the CommitablePanel to be used in the dialog.
     * @param initialTitle the initial report title
     * @param defaultFolder the default folder for the report file
     * @param fileFilters the file filters which should be used for saving/opening
     */
    public AbstractCreateReportDialog(Frame parent,
                                      String title,
                                      T commitablePanel,
                                      String initialTitle,
                                      File defaultFolder,
                                      FileTypeFilter... fileFilters)
    {
        // This constructor leaves m_plugin null.
        super(parent, title);
        m_commitablePanel = commitablePanel;
        m_defaultFolder = defaultFolder;
        m_fileFilter = fileFilters;

        ResourceBundle reportResources = Application.getResources();
        maTitleLabel = new JLabel(reportResources.getString("AbstractCreateReportDialog.titleLabel.Name"));
        maTitleLabel.setToolTipText(reportResources.getString("AbstractCreateReportDialog.titleLabel.Tooltip"));
        maTitleField = new JTextField(initialTitle);

        // Called last, after every field used by the dialog has been assigned.
        initialize();
    }

    /**
     * Constructor for the reporting dialog, takes the title of the dialog from Application.getResources()
     * if none is given.
     *
     * @param title title of the dialog window
     * @param commitablePanel the panel implementing the CommitablePanel to be used in the dialog.
     * @param initialTitle the initial report title
     * @param defaultFolder the default folder for the report file
     * @param plugIn the plugin using this dialog
     * @param fileFilters the file filters which should be used for saving/opening
     */
    public AbstractCreateReportDialog(String title,
                                      T commitablePanel,
                                      String initialTitle,
                                      File defaultFolder,
                                      DefaultPlugIn plugIn,
                                      FileTypeFilter... fileFilters)

    {
        // A null title falls back to the ReportDialog.TITLE resource.
        super(title != null ? title : Application.getResources().getString("ReportDialog.TITLE"));
        m_commitablePanel = commitablePanel;
        m_defaultFolder = defaultFolder;
        m_fileFilter = fileFilters;
        m_plugin = plugIn;

        ResourceBundle reportResources = Application.getResources();
        maTitleLabel = new JLabel(reportResources.getString("AbstractCreateReportDialog.titleLabel.Name"));
        maTitleLabel.setToolTipText(reportResources.getString("AbstractCreateReportDialog.titleLabel.Tooltip"));
        maTitleField = new JTextField(initialTitle);

        initialize();
    }

    /**
     * @param commitablePanel the panel to set
     */
    public void setCommitablePanel(T commitablePanel)
    {
        m_commitablePanel = commitablePanel;
    }

    /**
     * @return the panel with reporting options
     */
    public T getCommitablePanel()
    {
        return m_commitablePanel;
    }

    /**
     * Sets the file type filter(s) for the file chooser.
     * @param fileTypeFilters one or more file type filters to use
     */
    protected void setFilters(FileTypeFilter... fileTypeFilters)
    {
        // The first filter decides the proposed file extension and the icon in okPressed. With
        // null filters, OK does nothing further.
        m_fileFilter = fileTypeFilters;
    }

    @Override
    protected JComponent getCustomComponent()
    {
        // Rename the Ok button to the save report title
        getOkButton().setText(Application.getResources().getString("AbstractCreateReportDialog.saveReport.Title"));

        JPanel panel = new JPanel(new GridBagLayout());
        Insets insets = new Insets(0, 0, 0, 0);
        // Row 0 has the label in column 0 and the title field spanning columns 1 to 3, taking the
        // extra width. Row 1 has the options panel across columns 0 and 1, growing in both
        // directions.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                                                     GridBagConstraints.WEST,
                                                                                     GridBagConstraints.NONE, insets,
                                                                                     0, 0);
        // add the title field
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        panel.add(maTitleLabel, constraints);
        constraints.gridx += 1;
        constraints.weightx = 1;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(5, 5, 5, 0);
        panel.add(maTitleField, constraints);

        // add the options panel
        constraints.gridwidth = 2;
        constraints.gridy += 1;
        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        // Resets to the shared zero insets so the options panel has no margin.
        constraints.insets = insets;
        panel.add(m_commitablePanel, constraints);

        return panel;
    }

    @Override
    protected void okPressed()
    {
        // Get the output settings from the report panel
        m_commitablePanel.commit();

        // Default extension
        ResourceBundle resources = Application.getResources();
        // Stays empty, with a null icon, when the plug-in matches none of the branches below. Both
        // are still passed to registerIcon.
        String extension = "";

        // Icon 
        Icon icon = null;

        //  Default folder location
        File reportFolderLocation = null;

        // Without filters, super.okPressed is never called, so the dialog stays open and
        // m_reportFile is unchanged. The panel has still been committed.
        if (m_fileFilter != null) {
            ImageIcon excelIcon = Icons.getIcon("/icons/file/excel_16x16.png");
            ImageIcon pdfIcon = Icons.getIcon("/icons/file/pdf_16x16.png");
            Icon rtfIcon = ExternalDataPlugin.getInstance().getIcon("/com/renlerex/sae/greenox/res/images/rtf_16.png");


            // Default folder depends on plugin using this dialog.
            if (m_plugin == PresentationPlugin.getInstance()) {
                // Uses the configured presentation directory, or the default folder's path when
                // none is configured. m_defaultFolder must be non-null here, as in the other
                // plug-in branches.
                reportFolderLocation = new File(ApplicationPaths.getPath("presentation_report_directory",
                                                                         m_defaultFolder.getAbsolutePath()));
                // Gives ".bcfzip" only when the first filter is the BCFZIP filter, otherwise
                // ".bcf".
                extension = m_fileFilter[0].equals(FileTypeFilter.BCFZIP_FILE_FILTER) ? ".bcfzip" : ".bcf";
                icon = m_plugin.getIcon("bcf_icon.png");

                if (!m_fileFilter[0].equals(FileTypeFilter.BCFZIP_FILE_FILTER) && !m_fileFilter[0].equals(FileTypeFilter.BCF_FILE_FILTER)) {
                    extension = m_fileFilter[0].equals(FileTypeFilter.getExcelFileFiltersForSaving()[0]) ? ".xlsx"
                            : ".xls";
                    icon = excelIcon;

                    if (!".xlsx".equalsIgnoreCase(extension) || !".xls".equalsIgnoreCase(extension)) {
                        if (m_fileFilter[0].equals(FileTypeFilter.RTF_FILE_FILTER)) {
                            extension = ".rtf";
                            icon = rtfIcon;
                        } else if (m_fileFilter[0].equals(FileTypeFilter.PDF_FILE_FILTER)) {
                            extension = ".pdf";
                            icon = pdfIcon;
                        }
                    }
                } else {
                    String reportFolderString = ApplicationPaths.getPath("presentation_report_directory", null);

                    if (reportFolderString == null) {
                        reportFolderLocation = PresentationPlugin.getInstance().getPanel().getLastBCFFolder();
                    } else {
                        reportFolderLocation = new File(reportFolderString);
                    }
                }
            } else if (m_plugin == ItoPlugin.getInstance()) {
                // Gives ".xlsx" when the first filter is the first of the Excel save filters,
                // otherwise ".xls".
                extension = m_fileFilter[0].equals(FileTypeFilter.getExcelFileFiltersForSaving()[0]) ? ".xlsx"
                        : ".xls";
                icon = excelIcon;

                reportFolderLocation = new File(ApplicationPaths.getPath("ito_report_directory",
                                                                         m_defaultFolder.getAbsolutePath()));
            } else if (m_plugin == CheckingPlugin.getInstance()) {
                extension = m_fileFilter[0].equals(FileTypeFilter.getExcelFileFiltersForSaving()[0]) ? ".xlsx"
                        : ".xls";
                icon = excelIcon;

                reportFolderLocation = new File(ApplicationPaths.getPath("checking_report_directory",
                                                                         m_defaultFolder.getAbsolutePath()));

                if (!".xlsx".equalsIgnoreCase(extension) || !".xls".equalsIgnoreCase(extension)) {
                    if (m_fileFilter[0].equals(FileTypeFilter.RTF_FILE_FILTER)) {
                        extension = ".rtf";
                        icon = rtfIcon;
                    } else if (m_fileFilter[0].equals(FileTypeFilter.PDF_FILE_FILTER)) {
                        extension = ".pdf";
                        icon = pdfIcon;
                    }
                }
            }

            // The proposed file name takes its extension from the first filter's default
            // extension, not from the extension variable, which is used only for the icon. For
            // example, title "Model check" with "xlsx" gives "Model check.xlsx".
            String fileExtension = m_fileFilter[0].getDefaultExtension();
            if (reportFolderLocation != null) {
                m_reportFile = new File(reportFolderLocation, getDefaultFileName() + "." + fileExtension);
            } else {
                // Used when no plug-in branch chose a folder. A null m_defaultFolder gives a bare
                // relative file name.
                m_reportFile = new File(m_defaultFolder, getDefaultFileName() + "." + fileExtension);
            }

            FileChooserExtension chooser = new FileChooserExtension(resources.getString("AbstractCreateReportDialog.saveReport.Title"),
                                                                            m_reportFile, m_fileFilter);

            // Register the icon for the chosen extension
            FileChooserExtension.registerIcon(extension, icon);
            // Cancelling leaves the dialog open, and m_reportFile keeps the proposed default file
            // rather than null. While super.okPressed runs, m_reportFile still holds the proposed
            // file; the chosen file is stored afterwards.
            if (chooser.showSaveAsDialog(this)) {
                super.okPressed();
                m_reportFile = chooser.getFileWithExtension();
            }
        }
    }

    /**
     * Default file name for the report file. Can be overridden in the subclasses.
     */
    protected String getDefaultFileName()
    {
        // The title is returned exactly as typed. Characters that are invalid in file names are
        // not removed, and an empty title gives a name made only of the extension.
        return getReportTitle();
    }

    /**
     * @return the title defined by the user
     */
    public String getReportTitle()
    {
        return maTitleField.getText();
    }

    /**
     * @return the resulting report file
     */
    public File getReportFile()
    {
        return m_reportFile;
    }

    /**
     * For setting the report file in the case the file dialog appears on top of another
     * file dialog.
     *
     * @param file the file to be set
     */
    public void setReportFile(File file)
    {
        // Overwritten by the next okPressed that reaches the file chooser.
        m_reportFile = file;
    }

    /**
     * Checkbox with additional information about the form of the report to be generated.
     */
    public static class FormatCheckBox extends JRadioButton
    {
        private static final long serialVersionUID = 2908760841900879245L;
        private final ReportingSettings.ReportFormat m_format;

        /**
         * Uses the format's toString as the label and keeps the format so a selected button can be
         * mapped back to it.
         */
        public FormatCheckBox(ReportingSettings.ReportFormat format)
        {
            super(format.toString());
            m_format = format;
        }

        public ReportingSettings.ReportFormat getFormat()
        {
            return m_format;
        }
    }
}
