/*
 * Exports to BCF, in viewer sessions, the slides of the current presentation that the session
 * author has commented on; in other sessions it asks for report settings and builds a presentation
 * report in the background. performAction branches on Session.isViewer(), the same test the
 * constructor uses to pick the action's resource key. The report path shows a dialog and continues
 * only on OK. It then saves the lazily created ReportingSettings and hands a MarkedSlideFilter,
 * built at that moment, to a SwingWorker that calls Reporting.createReport and shows any failure
 * in a message box. reactToPluginEvent enables the action only while at least one presentation
 * exists.
 */
package com.renlerex.saf.plugins.presentationplugin.actions;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.resource.RecentResourceUtils;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationContentFilter;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.presentationplugin.ui.CommentSupportUI;
import com.renlerex.saf.plugins.presentationplugin.ui.CreatePresentationReportDialog;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class ReportPresentationAction
    extends AbstractPluginAction<PresentationPlugin>
{
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportPresentationAction.class);

    /**
     * Created on first use by getReportingSettings; the same instance is then handed to every
     * report dialog, so its values carry over between report requests.
     */
    private ReportingSettings reportingSettings = null;


    public ReportPresentationAction(PresentationPlugin plugin)
    {
        // Viewer sessions get a separate resource key, matching the BCF export branch that
        // performAction takes for viewers.
        super(plugin, Session.isViewer() ? "ReportPresentationAction.BCF" : "ReportPresentationAction", 0);
    }


    /**
     * Lazily builds the settings with argument true and caches them in the field, so every later
     * call returns the same object.
     */
    private ReportingSettings getReportingSettings()
    {
        if (this.reportingSettings == null) {
            this.reportingSettings = new ReportingSettings(true);
        }
        return this.reportingSettings;
    }

    @Override
    public void performAction(ActionEvent e)
    {
        // Does nothing while disabled; reactToPluginEvent disables the action whenever no
        // presentation exists.
        if (!isEnabled()) {
            return;
        }

        // Viewer: export to BCF
        if (Session.isViewer()) {
            exportSlidesToBcf();
            return;
        }

        // Otherwise: generate report
        generateReport();
    }


    /** Export slides to BCF */
    private void exportSlidesToBcf()
    {
        PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
        Presentation pres = panel.getCurrentPresentation();
        // With no current presentation the export silently does nothing and no message is shown.
        if (pres == null) {
            return;
        }
        // Get the slides commented by the session author
        Slide[] slides = getCommentedSlides(pres);
        // An empty result means the session author commented on no slide, so the user gets a
        // warning instead of an empty export.
        if (slides.length > 0) {
            panel.exportBFC(pres, slides);
        } else {
            JOptionPane.showMessageDialog(
                panel, plugin.getString("NoSlidesCommentedByUser"), "", JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Get slides commented by the session author */
    private Slide[] getCommentedSlides(Presentation pres)
    {
        // Slides with no issue viewpoint are skipped, and the result keeps the iteration order of
        // getSlides.
        Collection<Slide> slides = pres.getSlides();
        List<Slide> selectedSlides = new ArrayList<>();
        for (Slide slide : slides) {
            IssueViewpoint markup = slide.getIssueViewpoint();
            if (markup != null) {
                // Add the slide to the export slide collection if the session author has commented on it
                for (Comment comment : markup.getComments()) {
                    if (CommentSupportUI.isSessionAuthor(comment.getAuthor())) {
                        selectedSlides.add(slide);
                        // Stops at the first matching comment, so a slide the author commented on
                        // several times is still added only once.
                        break;
                    }
                }
            }
        }
        return selectedSlides.toArray(new Slide[selectedSlides.size()]);
    }

    /** Generate report from slides */
    private void generateReport()
    {
        PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
        Presentation pres = panel.getCurrentPresentation();
        // A missing presentation does not stop report generation; it only makes the report name
        // fall back to "Report".
        final String reportName = pres == null ? "Report" : pres.getName();
        final PresentationPluginPanel finalPanel = panel;
        File defaultTemplateFolder = plugin.getDefaultTemplateFolder();
        String typeString = ResourceType.PresentationReportTemplate.name();
        // Recent templates are looked up in the plugin's default template folder, restricted to
        // Excel files, and offered to the dialog.
        List<Resource> recentTemplates = RecentResourceUtils.getRecentResources(
            defaultTemplateFolder,
            FileTypeFilter.ALL_EXCEL_FILES_FILTER,
            typeString);

        Vector<Resource> foundTemplates = new Vector<>(recentTemplates);

        final CreatePresentationReportDialog dialog =
            new CreatePresentationReportDialog(null, getReportingSettings(), reportName, foundTemplates);
        Ui.centerInContainer(dialog, PresentationPlugin.getInstance().getPanel());
        dialog.setVisible(true);
        // Only an OK result continues; cancelling leaves the settings unsaved and creates no
        // report.
        if (dialog.getButton() != OkCancelDialog.OK) {
            return;
        }

        // Settings are saved before the background work starts, so they are kept even if report
        // creation later fails.
        getReportingSettings().saveSettings();
        // The filter copies the marked slides now, on the calling thread, so marks changed while
        // the worker runs do not affect this report.
        final MarkedSlideFilter slideFilter = new MarkedSlideFilter(dialog.isReportMarked());
        new SwingWorker("Report Presentation") {

            @Override
            public Object construct()
            {
                ResourceBundle resources = getPlugin().getResources();
                String startMessage = resources.getString("ReportPresentationAction.CreatingReports");
                PerspectiveStatus status = Application.getApplication().getStatus();
                status.startProgress(startMessage, 0);

                // The report file's parent directory becomes both the stored report path and the
                // panel's last BCF folder.
                String parent = dialog.getReportFile().getParent();
                dialog.getReportingSettings().setPath(parent);
                finalPanel.setLastBCFFolder(new File(parent));

                // Write the chosen template to recent templates
                ReportingSettings.ReportFormat[] selectedFormats = dialog.getReportingSettings().getFormats();
                // The chosen template is recorded as a recent resource only when Excel is the
                // single selected format; with any other format or with several formats, the
                // recent list is left alone.
                if (selectedFormats.length == 1 && selectedFormats[0] == ReportingSettings.ReportFormat.EXCEL) {
                    Resource xlsTemplateResource =
                        dialog.getReportingSettings().getXlsTemplateResource();
                    String typeStringForRecentResource = ResourceType.PresentationReportTemplate.name();
                    if (xlsTemplateResource != null) {
                        RecentResource.addRecentResources(typeStringForRecentResource, 0, xlsTemplateResource);
                    } else {
                        LOGGER.error("The template could not be found");
                    }
                }

                PresentationPlugin plugin = getPlugin();
                try {

                    // Do the actual creation of the report
                    Reporting.createReport(
                        dialog.getReportingSettings(),
                        slideFilter,
                        dialog.getReportFile(),
                        plugin.getReportFiller(),
                        true,
                        null);

                } catch (FileNotFoundException e) {
                    // Path not valid or cannot be created
                    String title = resources.getString("ReportPresentationAction.Error");
                    String errorMsg = resources.getString("ReportPresentationAction.PathNotFound");
                    errorMsg = errorMsg + "\n" + e.getMessage();
                    JOptionPane.showMessageDialog(Application.getApplication().getFrame(), errorMsg, title,
                        JOptionPane.ERROR_MESSAGE);
                } catch (Exception e) {
                    e.printStackTrace();

                    String title = resources.getString("ReportPresentationAction.Error");
                    String errorMsg = resources.getString("ReportPresentationAction.ReportGenerationNotSuccessful");
                    errorMsg = errorMsg + "\n" + e.getMessage();
                    JOptionPane.showMessageDialog(Application.getApplication().getFrame(), errorMsg, title,
                        JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Runs after success and after either caught error, closing the progress entry
                    // opened above and clearing the plugin's busy flag.
                    status.endProgress(startMessage);
                    plugin.setBusy(false);
                }

                return null;
            }

        }.start();
    }


    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event)
    {
        // Enabled only while at least one presentation exists, whatever the event was.
        setEnabled(PresentationUtils.getAllPresentations().length > 0);
    }

    /**
     * Content filter for presentation reports for only filtering marked slides
     */
    private class MarkedSlideFilter
        extends PresentationContentFilter
    {
        /**
         * Filled only when markedOnly is true; otherwise it stays empty and accept never consults
         * it.
         */
        private final HashSet<Slide> markedSlides = new HashSet<>();
        private final boolean markedOnly;


        MarkedSlideFilter(boolean _markedOnly)
        {
            markedOnly = _markedOnly;

            if (_markedOnly) {
                // Initialize the filter with the marked slides of the list
                markedSlides.addAll(PresentationPlugin.getInstance().getPanel().getListModel().getMarkedSlides());
            }
        }


        @Override
        public boolean accept(Object o)
        {
            // Objects that are not slides are always rejected, even when markedOnly is false. For
            // example, with markedOnly true and slides A and B marked at construction, A is
            // accepted, an unmarked slide C is rejected, and a non-slide object is rejected.
            if (o instanceof Slide) {

                Slide slide = (Slide)o;

                // If not showing marked slides only, allow all slides
                if (!markedOnly) {
                    return true;
                }

                // Only accept marked slides
                if (markedSlides.contains(slide)) {
                    return true;
                }
            }
            return false;

        }
    }
}
