/*
 * Writes a BCF report of all presentations of the open model to the configured path. The version
 * string picks the BCF format, and the path must be accepted by that format. At least one
 * presentation must also exist before the shared ReportingSettings are set to that single format
 * and Reporting.createReport is called. Failures are logged rather than thrown, so a batch keeps
 * going after a failed report.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.lowagie.text.DocumentException;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.checkingplugin.ReportFiller;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.ReportFormat;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationContentFilter;
import com.renlerex.saf.plugins.presentationplugin.PresentationContentFilter.Content;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;

import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class BCFReportTask extends BatchTask {
    
    private final String version;
    private final String reportPath;
    private final ReportingSettings settings;
    
    private static final Logger logger = LoggerFactory.getLogger(BCFReportTask.class);
    
    /**
     * Creates a task for generating a BCF report.
     *
     * @param path  the path to the file to export to
     * @param version  the BCF version to export to
     * @param settings  report settings
     */
    public BCFReportTask(String path, String version, ReportingSettings settings) {
        this.version = version;
        this.reportPath = path;
        this.settings = settings;
    }
    
    @Override
    public void run() {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();

        // Without an open model the task logs and returns before touching the settings.
        if (model == null) {
            logger.error("Can't run BCFReportTask. No model open.");
            return;
        }
        try {
            // Only "2" and "2.1" are recognised; any other value, including null, selects the
            // plain BCF format.
            ReportFormat bcfFormat = ReportFormat.BCF;
            if ("2".equals(version)) {
                bcfFormat = ReportFormat.BCF2;
            } else if ("2.1".equals(version)) {
                bcfFormat = ReportFormat.BCF2_1;
            }
            // A path the chosen BCF format does not accept (.bcfzip for 1.0 and 2.0, .bcf for
            // 2.1) makes the task do nothing, without any log.
            if (bcfFormat.accept(reportPath)) {
                PresentationContentFilter presentationFilter =
                        new PresentationContentFilter(Content.AllPresentations);
                if (presentationFilter.getPresentations().length > 0) {
                    ReportFiller reportFiller = PresentationPlugin.getInstance().getReportFiller();
                    // The settings object passed in is changed in place: its format list is
                    // replaced by this single BCF format.
                    settings.setFormats(new ReportFormat[]{bcfFormat});
                    // Parent folders are created first so createReport can write to a path whose
                    // directory does not exist yet.
                    createFoldersFor(reportPath);
                    Reporting.createReport(settings,
                                  presentationFilter,
                                  new File(reportPath),
                                  reportFiller,
                                  false,
                                  null);
                    logger.info("Created BCFReport {}.", reportPath);
                } else {
                    logger.warn("Could not create BCFReport. No presentation found.");
                }
            }
        } catch (JDOMException jDOMException) {
            logger.error("Failed to run BCFReportTask.", jDOMException);
        } catch (IOException iOException) {
            logger.error("Failed to run BCFReportTask.", iOException);
        } catch (DocumentException documentException) {
            logger.error("Failed to run BCFReportTask.", documentException);
        }
    }
}
