/*
 * Writes a report of the presentations in the currently open model to a PDF file, an RTF file, or
 * both. run first checks that a model is open and that the presentation filter finds at least one
 * presentation. For each path that its report format accepts, it prepares folders for the path,
 * calls setFormats on the shared settings with that single format, and then calls
 * Reporting.createReport with the same filter, filler and headers. Every checked exception is
 * logged rather than thrown, so run always returns normally.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.lowagie.text.DocumentException;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.checkingplugin.HeaderElement;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationContentFilter;
import com.renlerex.saf.plugins.presentationplugin.PresentationReportFiller;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;

import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class GeneralReportTask extends BatchTask
{

    /**
     * Each path is written only if the matching ReportFormat accepts it, so either report can be
     * skipped by giving a path that its format rejects.
     */
    private final String pdfPath;
    private final String rtfPath;
    /**
     * The same settings object is reused for both reports; setFormats is called on it before each
     * one, so after run its formats hold the last format written.
     */
    private final ReportingSettings settings;
    /**
     * Optional header elements handed unchanged to every createReport call; null until setHeaders
     * is called.
     */
    private HeaderElement[] headers = null;

    private static final Logger logger = LoggerFactory.getLogger( GeneralReportTask.class );


    public GeneralReportTask( String pdfPath, String rtfPath,
            ReportingSettings settings )
    {
        this.pdfPath = pdfPath;
        this.rtfPath = rtfPath;
        this.settings = settings;
    }

    /**
     * Takes effect only if called before run, because run reads the field when it creates the
     * reports.
     */
    public void setHeaders( HeaderElement[] headers )
    {
        this.headers = headers;
    }

    @Override
    public void run()
    {
        SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if ( currentModel == null )
        {
            logger.error( "No model open for report." );
            return;
        }

        try
        {
            PresentationReportFiller reportFiller = new PresentationReportFiller( true );
            // The filter is built before the emptiness check below; the same filter instance then
            // feeds both the PDF and the RTF report.
            PresentationContentFilter presentationContentFilter = new PresentationContentFilter(
                    PresentationContentFilter.Content.AllPresentations );

            // Collects the written paths for the final log line; if both paths are rejected it
            // stays empty and the log reads "Report created. ()".
            String reportsCreated = "";
            if ( presentationContentFilter.getPresentations().length > 0 )
            {
                if ( ReportingSettings.ReportFormat.PDF.accept( pdfPath ) )
                {
                    createFoldersFor( pdfPath );
                    // Limiting the formats to PDF before this call means createReport produces
                    // only that format for this file; the RTF branch sets the formats again for
                    // its own file.
                    settings.setFormats( new ReportingSettings.ReportFormat[] {
                            ReportingSettings.ReportFormat.PDF } );
                    File pdfReportFile = new File( pdfPath );
                    Reporting.createReport( settings, presentationContentFilter,
                            pdfReportFile, reportFiller, false, headers );
                    reportsCreated = pdfPath;
                }
                if ( ReportingSettings.ReportFormat.RTF.accept( rtfPath ) )
                {
                    createFoldersFor( rtfPath );
                    File rtfReportFile = new File( rtfPath );
                    settings.setFormats( new ReportingSettings.ReportFormat[] {
                            ReportingSettings.ReportFormat.RTF } );
                    // An exception thrown while the PDF report is created skips this RTF report
                    // too, because both share one try block.
                    Reporting.createReport( settings, presentationContentFilter, rtfReportFile,
                            reportFiller, false, headers );
                    // If both reports were written the log shows, for example, "a.pdf and b.rtf";
                    // if the PDF was skipped it shows only the RTF path.
                    if ( reportsCreated.isEmpty() )
                    {
                        reportsCreated = rtfPath;
                    }
                    else
                    {
                        reportsCreated = reportsCreated + " and " + rtfPath;
                    }
                }
                logger.info( "Report created. ({})", reportsCreated );
            }
            else
            {
                logger.warn( "Could not create report. No presentation found." );
            }
        }
        catch ( IOException ex )
        {
            logger.error( "Failed to run GeneralReportTask.", ex );
        }
        catch ( JDOMException ex )
        {
            logger.error( "Failed to run GeneralReportTask.", ex );
        }
        catch ( DocumentException ex )
        {
            logger.error( "Failed to run GeneralReportTask.", ex );
        }

    }

}
