/*
 * Writes an Excel coordination report of all presentations of the open model. run first checks for
 * an open model, an output path the Excel format accepts and at least one presentation. It then
 * sets the shared ReportingSettings to Excel, with a title from the file name and an optional
 * template, and calls Reporting.createReport with any headers given through setHeaders. Checked
 * report failures are logged, not thrown.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.lowagie.text.DocumentException;
import com.renlerex.resource.Resource;
import com.renlerex.saf.plugins.checkingplugin.HeaderElement;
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
public final class CoordinationReportTask extends BatchTask {
    private final Resource templateResource;
    private final String outputPath;
    private final ReportingSettings settings;
    /**
     * Stays null unless setHeaders is called before run; the value is passed to createReport as it
     * is.
     */
    private HeaderElement[] headers = null;
    
    private static final Logger logger = LoggerFactory.getLogger(CoordinationReportTask.class);
    
    /**
     * Creates a task for generating a Coordination report.
     *
     * @param outputPath  the output path
     * @param template  the template resource
     * @param settings  report settings
     */
    public CoordinationReportTask(String outputPath, Resource template, ReportingSettings settings) {
        this.outputPath = outputPath;
        this.templateResource = template;
        this.settings = settings;
    }
    
    public void setHeaders(HeaderElement[] headers) {
        this.headers = headers;
    }
    
    @Override
    public void run() {
        if (ProductModelHandlingPlugin.getInstance().getCurrentModel() == null) {
            logger.error("No model to report.");
            return;
        }
        try {
            // A path the Excel format does not accept makes the task do nothing, without a log.
            if (ReportingSettings.ReportFormat.EXCEL.accept(outputPath)) {
                PresentationContentFilter extractor =
                    new PresentationContentFilter(Content.AllPresentations);
                if (extractor.getPresentations().length > 0) {
                    // Folders are created before the File is built and the report written, so a
                    // new output directory works.
                    createFoldersFor(outputPath);
                    File file = new File(outputPath);
                    settings.setFormats(new ReportFormat[]{ReportFormat.EXCEL});
                    String fileName = file.getName();
                    // The title is the file name up to its last dot, e.g. "site.report.xlsx" gives
                    // "site.report".
                    String title = fileName.substring(0, fileName.lastIndexOf("."));
                    settings.setTitle(title);
                    // The template is set only when its name is also accepted as Excel; otherwise
                    // the settings keep whatever template they already had.
                    if (ReportFormat.EXCEL.accept(templateResource.getName())) {
                        settings.setXlsTemplateResource(templateResource);
                    }
                    ReportFiller f = PresentationPlugin.getInstance().getReportFiller();
                    Reporting.createReport(settings,
                                  extractor,
                                  file,
                                  f,
                                  false,
                                  headers);
                    logger.info("CoordinationReport created {}.", outputPath);
                } else {
                    logger.warn("Could not create coordinationreport. No presentation found.");
                }
            }
        } catch (JDOMException jDOMException) {
            logger.error("CoordinationReportTask failed to run: ", jDOMException);
        } catch (IOException iOException) {
            logger.error("CoordinationReportTask failed to run: ", iOException);
        } catch (DocumentException documentException) {
            logger.error("CoordinationReportTask failed to run: ", documentException);
        }
    }
}
