/*
 * Writes the checking results of a batch run to a PDF file, an RTF file, or both. The constructor
 * turns five switches into content flags. Before writing, run checks that a model and at least one
 * ruleset are open. It then stores the flags in the shared settings, builds a result filter from
 * them, and writes PDF first and then RTF. The same settings object is reconfigured for each
 * format, so the two passes must not overlap.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.HeaderElement;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.RuleReportContentFlags;
import com.renlerex.saf.plugins.checkingplugin.ui.ResultFilteringButtons;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch task that writes the checking results to a PDF report, an RTF report, or both. Only
 * the results of the chosen severities and decisions are written.
 */
@ExtensionInterface
public final class WriteReportTask extends BatchTask
{
    private static final Logger logger = LoggerFactory.getLogger( WriteReportTask.class );

    private final String pdfPath;
    private final String rtfPath;
    private final ReportingSettings settings;
    private final RuleReportContentFlags[] contentFlags;
    /**
     * Stays null until setHeaders is called, and is passed to the report as it stands.
     */
    private HeaderElement[] headers = null;

    public WriteReportTask( String pdfPath, String rtfPath, ReportingSettings settings, boolean major,
            boolean normal, boolean minor, boolean rejected, boolean accepted )
    {
        this.pdfPath = pdfPath;
        this.rtfPath = rtfPath;
        this.settings = settings;
        // The order is fixed regardless of input. For example, major and accepted true with the
        // rest false give [CRITICAL, ACCEPTED]; all false give an empty array.
        List<RuleReportContentFlags> flags = new ArrayList<>();
        if ( major )
        {
            flags.add( RuleReportContentFlags.CRITICAL );
        }
        if ( normal )
        {
            flags.add( RuleReportContentFlags.MODERATE );
        }
        if ( minor )
        {
            flags.add( RuleReportContentFlags.LOW );
        }
        if ( rejected )
        {
            flags.add( RuleReportContentFlags.REJECTED );
        }
        if ( accepted )
        {
            flags.add( RuleReportContentFlags.ACCEPTED );
        }
        this.contentFlags = flags.toArray( new RuleReportContentFlags[flags.size()] );
    }

    public void setHeaders( HeaderElement[] headers )
    {
        this.headers = headers;
    }

    @Override
    public void run()
    {
        if ( ProductModelHandlingPlugin.getInstance().getCurrentModel() == null )
        {
            logger.error( "No model open for report." );
            return;
        }
        if ( CheckingPlugin.getInstance().getModels().isEmpty() )
        {
            logger.error( "No ruleset open for report." );
            return;
        }
        // The settings and the filter receive the same flags, so both passes use one choice of
        // severities and decisions.
        settings.setEnabledRuleReportContentFlags( contentFlags );
        ItemFilter filter = ResultFilteringButtons.createFilter( contentFlags );
        write( ReportingSettings.ReportFormat.PDF, pdfPath, filter );
        write( ReportingSettings.ReportFormat.RTF, rtfPath, filter );
    }

    private void write( ReportingSettings.ReportFormat format, String path, ItemFilter filter )
    {
        // A path this format does not accept skips the format with no log line, so each path is
        // written only in a format it accepts.
        if ( !format.accept( path ) )
        {
            return;
        }
        try
        {
            createFoldersFor( path );
            // Narrows the settings to this one format, replacing whatever the previous pass set.
            settings.setFormats( new ReportingSettings.ReportFormat[] { format } );
            Reporting.createReport( settings, filter, new File( path ),
                    CheckingPlugin.getInstance().getReportFiller(), false, headers );
            logger.info( "Report created. ({})", path );
        }
        catch ( Exception ex )
        {
            // Any failure is logged and swallowed, so a failed PDF pass still lets the RTF pass
            // and the later tasks run.
            logger.error( "Failed to run WriteReportTask.", ex );
        }
    }
}
