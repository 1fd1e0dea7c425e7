/*
 * Turns checking results and presentations into report files through static methods. createReport
 * writes only the first selected format, and createReports writes one shared XML file and then
 * derives every selected format from it. writeXmlReport builds an smcReport JDOM document with
 * product model info, an optional header, a table of contents and the ReportFiller's content; the
 * PDF, RTF and spreadsheet reporters read that XML back. Both entry points store their filter in
 * the static filter field before any XML is built, because matchesFilters reads that field while
 * slide rows are added. Checked exceptions caught in those paths are rethrown unchecked through
 * rethrow.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.lowagie.text.DocumentException;
import com.renlerex.bcf.BCFAgent;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.IBCFXMLReportable;
import com.renlerex.bcf.interfaces.UnsupportedVersionException;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintResultInterface;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.KeepsGate;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.ReportFormat;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationContentFilter;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationReportFiller;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.saf.plugins.presentationplugin.wrappers.BCFObjectFactory;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for reporting utilities.
 */
@ExtensionInterface
public class Reporting
    {
    /**
     * Read once, when the class loads, from the system property Reporting.keepXml. When true, the
     * intermediate XML is not deleted, and createReport also prints that file's path to standard
     * output.
     */
    private static boolean keepXmlReport = Boolean.getBoolean( "Reporting.keepXml" );

    private static Logger logger =
        LoggerFactory.getLogger( Reporting.class );
    
    private Reporting()
        {
        // Should not be instantiated.
        }

    /**
     * The filter applied to the most recent report being computed.
     */
    private static ItemFilter filter;

    /**
     * A null filter accepts everything. Otherwise the answer comes from whichever report last
     * stored its filter, so this is only meaningful while a createReport or createReports call is
     * running.
     */
    public static boolean matchesFilters( ConstraintResultInterface cri )
        {
        return filter == null || filter.accept( cri );
        }

    /**
     * The null check is needed here because the two-argument overload calls accept on its filter
     * without checking for null.
     */
    public static boolean hasMatchingChildren( ConstraintResultInterface cri )
        {
        return filter == null || hasMatchingChildren( filter, cri );
        }

    /**
     * Only cri itself is tested against the filter; none of its children are visited. The filter
     * must not be null.
     */
    public static boolean hasMatchingChildren( ItemFilter filter, ConstraintResultInterface cri )
        {
        return filter.accept( cri );
        }

    /**
     * Checks if any constraint model in the current project has a "no outline" template
     *
     * @return If false, output of outline nodes to the PDF/RTF reports must be suppressed.
     */
    private static boolean isOutlineEnabled()
        {
        // Returns false at the first model whose report template equals "no outline". An empty
        // model list returns true.
        for ( ConstraintModel model : CheckingPlugin.getInstance().getModels() )
            {
            if ( "no outline".equals( model.getReportTemplate() ) )
                {
                return false;
                }
            }
        return true;
        }

    /**
     * The root carries version 2.0 and gets its children in this order: ProductModelInfo, an
     * optional Header, TOC, then whatever rf adds. Any failure is rethrown unchecked, so callers
     * see checked exceptions without a declaration.
     */
    private static void writeXmlReport(
            ReportingSettings settings,
            ItemFilter filter,
            File fle,
            ReportFiller rf,
            HeaderElement[] header
            )
        {
        try
            {
            String user = Session.getUserName();
            String organization = Session.getOrganizationName();
            // Build document, two key-elements, and rootelement
            Element root = new SafElement( "smcReport" );
            root.setAttribute( "version", "2.0" );
            Document doc = new Document( root );
            // Each SModel found under the current model becomes one Model entry under Models.
            final SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            Element productModelName = new SafElement( "ModelName" );
            productModelName.setAttribute( "Version", Application.getVersionNumber() );
            productModelName.addContent( model.getDisplayName() );
            Element productModelDate = new SafElement( "CreationDate" );
            // The creation date uses the user's configured date format, not a fixed pattern.
            productModelDate.addContent( UnitSettingPlugin.getInstance().getDateFormat().format( new Date() ) );
            Element productModelUser = new SafElement( "AuthorName" );
            productModelUser.addContent( user );
            Element productModelOrganization = new SafElement( "OrganizationName" );
            productModelOrganization.addContent( organization );

            Element productModelSchemas = new SafElement( "Models" );
            SModel[] smodels = model.findAll( SModel.class );
            for ( int i = 0; i < smodels.length; i++ )
                {
                Element productModelSchema = new SafElement( "Model" );
                String shortName = smodels[i].getShortName();
                String name = smodels[i].getName();
                // The two IFC header properties are cast to String and may be absent.
                String timeStamp = (String) smodels[i].getPropertyValue( "IFC_FILE_NAME", "TIME_STAMP" );
                String schemaName = (String) smodels[i].getPropertyValue( "IFC_FILE_SCHEMA", "SCHEMA_NAME" );
                String applicationName = smodels[i].getApplicationName();
                // Null values become empty strings, so every Model element always has all five
                // attributes.
                productModelSchema.setAttribute( "ShortName", ( shortName != null ) ? shortName : "" );
                productModelSchema.setAttribute( "Name", ( name != null ) ? name : "" );
                productModelSchema.setAttribute( "TimeStamp", ( timeStamp != null ) ? timeStamp : "" );
                productModelSchema.setAttribute( "IfcSchemaName", ( schemaName != null ) ? schemaName : "" );
                productModelSchema.setAttribute( "Application", ( applicationName != null ) ? applicationName : "" );
                productModelSchemas.addContent( productModelSchema );
                }

            Element pmi = new SafElement( "ProductModelInfo" );
            pmi.addContent( productModelName );
            pmi.addContent(  productModelDate );
            pmi.addContent(  productModelUser );
            pmi.addContent(  productModelOrganization );
            pmi.addContent(  productModelSchemas );
            root.addContent( pmi );

            // A null header array writes no Header element at all. An empty array writes an empty
            // Header element.
            if ( header != null )
                {
                Element headerElement = new SafElement( "Header" );
                root.addContent( headerElement );

                for ( int i = 0; i < header.length; i++ )
                    {
                    HeaderElement element = header[i];
                    String style = element.getStyle();
                    String data = element.getData();
                    Element line = new SafElement( "Line" );
                    line.setText( data );
                    if ( style != null )
                        {
                        line.setAttribute( "style", style );
                        }
                    headerElement.addContent( line );
                    }
                }

            //-----------------------------------------------------------------
            // Table of Contents
            //-----------------------------------------------------------------
            if ( settings.isPresentation() )
                {
                // Presentation mode takes the presentations from a PresentationContentFilter if
                // one was passed. Otherwise it takes the panel's current presentations, and falls
                // back to all presentations when the panel shows none.
                Presentation[] presentations;
                // If Filter Contains Only Selected Presentation
                if ( filter instanceof PresentationContentFilter )
                    {
                    presentations = ( ( PresentationContentFilter )filter ).getPresentations();
                    }
                // If All Presentations Select
                else
                    {
                    presentations = PresentationPlugin.getInstance().getPanel().getCurrentPresentations();
                    if ( presentations.length == 0 )
                        {
                        presentations = PresentationUtils.getAllPresentations();
                        }
                    }
                // The TOC is added before rf fills the body, so it comes first in document order.
                root.addContent( buildPresentationToc( presentations ) );
                }
            else
                {
                // Outside presentation mode the TOC lists constraint models and their rule status
                // instead of slides.
                root.addContent( buildModelToc() );
                }

            // The filler appends the report body under the same root, after the TOC.
            rf.fill( root );

            XMLOutputter outputter = new XMLOutputter( Format.getPrettyFormat() );
            // The output directory comes from the settings, but fle may lie elsewhere, for example
            // the temporary file that createReport passes in.
            File outdir = new File( settings.getPath() );

            // mkdir creates only the last directory level, and its result is ignored. A failure
            // only shows when the FileOutputStream below cannot be opened.
            if ( !outdir.exists() )
                {
                outdir.mkdir();
                }

            // The underlying stream is closed in finally, so the file handle is released even if
            // the output throws.
            FileOutputStream fos = new FileOutputStream( fle );
            try
                {
                outputter.output( doc, new BufferedOutputStream( fos ) );
                }
            finally
                {
                fos.close();
                }
            }
        catch ( Throwable thrown )
            {
            // rethrow never returns normally. Writing throw in front of the call tells the
            // compiler that this path ends here.
            throw rethrow( thrown );
            }
        }

    /**
     * Only the first entry of settings.getFormats() is honoured. An empty array fails with an
     * index exception, which is rethrown like any other failure.
     */
    public static void createReport(
            ReportingSettings settings,
            ItemFilter filter,
            File fle,
            ReportFiller rf,
            boolean openReport,
            HeaderElement[] header
            ) throws IOException, JDOMException, DocumentException
        {
        try
            {
            Reporting.filter = filter;
            ReportFormat[] formats = settings.getFormats();
            // Further selected formats are ignored here. createReports is the method that handles
            // several formats.
            ReportFormat format = formats[0];
            boolean openFolderOnly = false;

            // XML is written directly to fle. When openReport is set, the containing folder is
            // opened rather than the file.
            if ( format == ReportFormat.XML )
                {
                writeXmlReport( settings, filter, fle, rf, header );
                openFolderOnly = openReport;
                }

            String message = null;
            // && binds tighter than ||, so this reads PDF or RTF or (EXCEL and not presentation).
            // A PDF in presentation mode therefore still goes through the XML path, while EXCEL in
            // presentation mode falls through to the template branch below.
            if ( ( format == ReportFormat.PDF ) ||
                 ( format == ReportFormat.RTF ) ||
                 ( format == ReportFormat.EXCEL ) && !settings.isPresentation() )
                {
                // Create a temporary file for the report xml
                File tmpxml = File.createTempFile( "reportTemp", ".xml" );
                // PDF, RTF and spreadsheet output are all rendered from this temporary XML, not
                // from the model directly.
                writeXmlReport( settings, filter, tmpxml, rf, header );

                // The outline flag is computed after the XML is written and is passed to both the
                // PDF and the RTF renderer.
                boolean isOutlineEnabled = isOutlineEnabled();
                switch ( format )
                    {
                    case PDF:
                        (new PdfOrRtfReporter( tmpxml, isOutlineEnabled )).reportPDF( fle, settings );
                        break;
                    case RTF:
                        (new PdfOrRtfReporter( tmpxml, isOutlineEnabled )).reportRTF( fle, settings );
                        break;
                    case EXCEL:
                        (new SpreadsheetReport( tmpxml )).writeReport( fle, settings );
                        break;
                    }

                // The temporary XML is kept only when the Reporting.keepXml property is true, and
                // its path is then printed.
                if ( !keepXmlReport )
                    {
                    tmpxml.delete();
                    }
                else
                    {
                    System.out.println( "Report generated from: "+tmpxml.getAbsolutePath() );
                    }
                }
            else if ( format == ReportFormat.EXCEL && settings.isPresentation() )
                {
                // Presentation-mode Excel output is built straight from the filter without any
                // XML. Its warning text is shown in a dialog after export.
                XlsTemplateReporter xlsTemplateReporter = new XlsTemplateReporter();
                xlsTemplateReporter.generate( fle, settings, filter );
                message = xlsTemplateReporter.getWarningMessage();
                }
            else if ( format == ReportFormat.BCF )
                {
                // BCF is written only in presentation mode. For other settings this branch
                // produces no file.
                if ( settings.isPresentation() )
                    {
                    BCFReporter bcfr = new BCFReporter( fle, settings );
                    bcfr.report( filter );
                    openFolderOnly = openReport;
                    }
                }
            else if ( format == ReportFormat.BCF2 )
                {
                if ( settings.isPresentation() )
                    {
                    // The -use-bcf-Interface command-line switch selects export through BCFAgent
                    // as version 2.0. Without it, BCFv2Reporter writes the file.
                    if( Application.hasCommandLineArgument( "-use-bcf-Interface" ) )
                        {
                        // Slides pass through the same filter, then are converted to exportable
                        // objects by the factory before the agent writes them.
                        List<Slide> filteredSlides = collectFilteredSlides( filter );
                        BCFObjectFactory factory = new BCFObjectFactory();
                        IBCFXMLReportable[] report = PresentationPluginPanel.getObjects2Export( filteredSlides
                            .toArray( new Slide[filteredSlides.size()] ), factory );
                        try
                            {
                            new BCFAgent().exportBCF( BCFVersion.v2_0, fle, PresentationPluginPanel.getProject(), report );
                            }
                        catch( UnsupportedVersionException e )
                            {
                            // An unsupported version is only logged at debug level. No file
                            // results, and the caller receives no error.
                            logger.debug( "{}", e.getMessage(), e );
                            }
                        }
                    else
                        {
                        BCFv2Reporter bcfr2 = new BCFv2Reporter( fle, settings );
                        bcfr2.report( filter );
                        }
                    openFolderOnly = openReport;
                    }
                }
            else if( format == ReportFormat.BCF2_1 )
                {
                if( settings.isPresentation() )
                    {
                        // BCF 2.1 always goes through BCFAgent, whatever the command-line switch
                        // says.
                        List<Slide> filteredSlides = collectFilteredSlides( filter );
                        BCFObjectFactory factory = new BCFObjectFactory();
                        IBCFXMLReportable[] report = PresentationPluginPanel.getObjects2Export( filteredSlides
                            .toArray( new Slide[filteredSlides.size()] ), factory );
                        try
                            {
                            new BCFAgent().exportBCF( BCFVersion.v2_1, fle, PresentationPluginPanel.getProject(), report );
                            }
                        catch( UnsupportedVersionException e )
                            {
                            logger.debug( "{}", e.getMessage(), e );
                            }
                        // As with the other BCF formats, opening the report shows the folder
                        // instead of the archive.
                        openFolderOnly = openReport;
                    }
                }

            // The tracked event name is the enum name with a prefix, for example EXPORT_FORMAT_PDF
            // for a PDF export.
            if ( format != null )
                {
                AnalyticsPlugin.getInstance().track(
                        "EXPORT_FORMAT_" + format.name(),
                        "plugins.checkingplugin.Reporting" );
                }
            // message is set only by the presentation-mode Excel branch, so this dialog can appear
            // only for that format.
            if ( message != null && message.length() > 0 )
                {
                JOptionPane.showMessageDialog( Application.getApplication().getFrame(), message, null, JOptionPane.WARNING_MESSAGE );
                }

            // openFolderOnly was set only for XML and BCF output. Every other format opens fle
            // itself.
            if ( openReport )
                {
                if ( openFolderOnly )
                    {
                    BrowserLauncher.openURL( fle.getParentFile() );
                    }
                else
                    {
                    BrowserLauncher.openURL( fle );
                    }
                }
            }
        catch ( Throwable thrown )
            {
            throw rethrow( thrown );
            }
        }

    /**
     * Formats are handled in a fixed order: BCF, BCF2, BCF2_1, PDF, RTF, EXCEL. The order in the
     * settings array makes no difference. Each output file lies in the settings path and is named
     * by its format's getFileName. With openReport set, each PDF, RTF and Excel file is opened
     * separately; BCF files are never opened. Unlike createReport, exceptions thrown by the
     * reporters propagate directly.
     */
    public static void createReports(
            ReportingSettings settings,
            ItemFilter filter,
            String reportFileName,
            ReportFiller rf,
            boolean openReport,
            HeaderElement[] header
            ) throws IOException, JDOMException, DocumentException
        {
        Reporting.filter = filter;
        File outdir = new File( settings.getPath() );
        File xmlFile = new File( outdir, reportFileName + ".xml" );
        // The shared XML is written first because the PDF, RTF and spreadsheet reporters below all
        // read xmlFile.
        writeXmlReport( settings, Reporting.filter, xmlFile, rf, header );

        final List<ReportFormat> formatList = Arrays.asList( settings.getFormats() );
        // The outline flag is computed once and reused for both the PDF and the RTF output.
        boolean isOutlineEnabled = isOutlineEnabled();
        if ( formatList.contains( ReportFormat.BCF ) )
            {
            // As in createReport, BCF output is produced only in presentation mode.
            File fle = new File( outdir, ReportFormat.BCF.getFileName( reportFileName ) );
            if ( settings.isPresentation() )
                {
                BCFReporter bcfr = new BCFReporter( fle, settings );
                bcfr.report( filter );
                }
            }
        if ( formatList.contains( ReportFormat.BCF2 ) )
            {
            File fle = new File( outdir, ReportFormat.BCF2.getFileName( reportFileName ) );
            if ( settings.isPresentation() )
                {
                // The same switch as in createReport chooses between BCFAgent version 2.0 export
                // and BCFv2Reporter.
                if ( Application.hasCommandLineArgument( "-use-bcf-Interface" ) )
                    {
                    List<Slide> filteredSlides = collectFilteredSlides( filter );
                    BCFObjectFactory factory = new BCFObjectFactory();
                    IBCFXMLReportable[] report = PresentationPluginPanel.getObjects2Export( filteredSlides
                        .toArray( new Slide[filteredSlides.size()] ), factory );
                    try
                        {
                        new BCFAgent().exportBCF( BCFVersion.v2_0, fle, PresentationPluginPanel.getProject(), report );
                        }
                    catch( UnsupportedVersionException e )
                        {
                        // A version the agent rejects is logged at debug level only, and the
                        // remaining formats are still produced.
                        logger.debug( "{}", e.getMessage(), e );
                        }
                    }
                else
                    {
                    BCFv2Reporter bcfr2 = new BCFv2Reporter( fle, settings );
                    bcfr2.report( filter );
                    }
                }
            }
        if ( formatList.contains ( ReportFormat.BCF2_1 ) )
            {
            File fle = new File( outdir, ReportFormat.BCF2_1.getFileName( reportFileName ) );
            if ( settings.isPresentation() )
                {
                // BCF 2.1 always uses BCFAgent, as in createReport.
                List<Slide> filteredSlides = collectFilteredSlides( filter );
                BCFObjectFactory factory = new BCFObjectFactory();
                IBCFXMLReportable[] report = PresentationPluginPanel.getObjects2Export( filteredSlides
                    .toArray( new Slide[filteredSlides.size()] ), factory );
                try
                    {
                    new BCFAgent().exportBCF( BCFVersion.v2_1, fle, PresentationPluginPanel.getProject(), report );
                    }
                catch( UnsupportedVersionException e )
                    {
                    logger.debug( "{}", e.getMessage(), e );
                    }
                }
            }
        if ( formatList.contains( ReportFormat.PDF ) )
            {
            File fle = new File( outdir, ReportFormat.PDF.getFileName( reportFileName ) );
            (new PdfOrRtfReporter( xmlFile, isOutlineEnabled )).reportPDF( fle, settings );
            if ( openReport )
                {
                BrowserLauncher.openURL( fle );
                }
            }
        if ( formatList.contains( ReportFormat.RTF ) )
            {
            File fle = new File( outdir, ReportFormat.RTF.getFileName( reportFileName ) );
            (new PdfOrRtfReporter( xmlFile, isOutlineEnabled )).reportRTF( fle, settings );
            if ( openReport )
                {
                BrowserLauncher.openURL( fle );
                }
            }

        if ( formatList.contains( ReportFormat.EXCEL ) )
            {
            File fle = new File( outdir, ReportFormat.EXCEL.getFileName( reportFileName ) );
            // Model reports render the spreadsheet from the shared XML. Presentation reports use
            // the template reporter, which reads the filter directly; any warning it collects is
            // not shown on this path.
            if ( !settings.isPresentation() )
                {
                (new SpreadsheetReport( xmlFile )).writeReport( fle, settings );
                }
            else
                {
                (new XlsTemplateReporter()).generate( fle, settings, filter );
                }
            if ( openReport )
                {
                BrowserLauncher.openURL( fle );
                }
            }
        // The shared XML stays only if XML was one of the selected formats or the
        // Reporting.keepXml property is true.
        if ( !formatList.contains( ReportFormat.XML ) && !keepXmlReport )
            {
            xmlFile.delete();
            }
        }

    /**
     * A PresentationContentFilter supplies its own presentations. Any other filter, including
     * null, gets a newly constructed one, whose presentation list is used instead. Each slide of
     * those presentations is kept unless a non-null filter rejects it, so a null filter keeps
     * every slide.
     */
    private static List<Slide> collectFilteredSlides( ItemFilter filter )
        {
        PresentationContentFilter pcFilter;
        if( filter instanceof PresentationContentFilter )
            {
            pcFilter = (PresentationContentFilter)filter;
            }
        else
            {
            pcFilter = new PresentationContentFilter();
            }
        Presentation[] pres = pcFilter.getPresentations();
        List<Slide> report = new ArrayList<Slide>();
        for( Presentation presentation : pres )
            {
            Collection<Slide> slides = presentation.getSlides();
            for( Slide slide : slides )
                {
                if( filter != null && !filter.accept( slide ) )
                    {
                    continue;
                    }
                report.add( slide );
                }
            }
        return report;
        }

    /**
     * Builds one DisplayTable per presentation, named after it, with a header row of four
     * localized column titles (number, picture, comment, notes) followed by one row per issue
     * viewpoint.
     */
    private static Element buildPresentationToc( Presentation[] presentations )
        {
        Element toc = new SafElement( "TOC" );
        for ( Presentation presentation : presentations )
            {
            Element displayTable = new SafElement( "DisplayTable" );
            displayTable.setAttribute( "name", presentation.getDisplayName() );
            // The bundle is fetched again for each presentation, but every header cell's title
            // comes from the same keys.
            ResourceBundle resources = CheckingPlugin.getInstance().getResources();
            Element headerRow = new SafElement( "TableRow" );
            headerRow.setAttribute( "rowtype", "HEADER" );
            displayTable.addContent( headerRow );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                    .getString( "Reporting.NUMBER" ) ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                    .getString( "Reporting.PICTURE" ) ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                    .getString( "Reporting.COMMENT" ) ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                    .getString( "Reporting.NOTES" ) ) ) );
            addPresentationRows( displayTable, presentation );
            toc.addContent( displayTable );
            }
        return toc;
        }

    /**
     * Rows are numbered from 1 within each presentation. The count runs across slides: a slide
     * with two viewpoints followed by one with a single viewpoint yields rows 1, 2 and 3. A slide
     * with no viewpoints adds no rows.
     */
    private static void addPresentationRows( Element displayTable, Presentation pres )
        {
        Base64.Encoder encoder = Base64.getMimeEncoder();
        int index = 1;
        // Rejected slides are removed through the iterator from the collection returned by
        // getSlides itself, not from a copy made here.
        Collection<Slide> slides = pres.getSlides();
        for ( Iterator<Slide> iter = slides.iterator(); iter.hasNext(); )
            {
            Slide sld = iter.next();
            if ( !matchesFilters( sld ) )
                {
                // The filter used is the one stored by the running report, read through
                // matchesFilters.
                iter.remove();
                }
            }
        // Surviving slides are ordered by PresentationReportFiller's sort and then treated as
        // Problem to reach their viewpoints.
        Object[] sorted = ( new PresentationReportFiller() ).sortCollection( slides );
        for ( int i = 0; i < sorted.length; i++ )
            {
            Problem sld = (Problem)sorted[i];
            List<IssueViewpoint> ivps = sld.getIssueViewpoints();
            for ( IssueViewpoint ivp : ivps )
                {
                Element row = new SafElement( "TableRow" );
                displayTable.addContent( row );
                Element cell;
                cell = new SafElement( "TableCell" );
                // Post-increment writes the current number and then advances it for the next row.
                cell.addContent( new Text( Integer.toString( index++ ) ) );
                cell.setAttribute( "celltype", "NUMBER" );
                row.addContent( cell );

                String data = "";
                // A missing viewpoint, snapshot or empty PNG leaves the IMAGE cell with empty text
                // instead of failing.
                if ( ivp != null )
                    {
                    Snapshot snapshot = ivp.getSnapshot();
                    if ( snapshot != null )
                        {
                        byte[] bytes = snapshot.getPngBytes();
                        if ( bytes != null && bytes.length > 0 )
                            {
                            // The MIME encoder splits the Base64 text into lines of at most 76
                            // characters, separated by CRLF.
                            data = encoder.encodeToString( bytes );
                            }
                        }
                    }
                cell = new SafElement( "TableCell" );
                cell.setAttribute( "celltype", "IMAGE" );
                cell.addContent( new Text( data ) );

                row.addContent( cell );

                // Whether the comment text includes author and date follows the presentation
                // plugin's current report settings.
                final boolean showName = PresentationPlugin.getInstance().isShowAuthorInReports();
                final boolean showDate = PresentationPlugin.getInstance().isShowDateInReports();
                String comment = (ivp==null)?"":ivp.getComments().toString( showName, showDate );

                cell = new SafElement( "TableCell" );
                cell.addContent( new Text( comment ) );
                row.addContent( cell );

                // The fourth column, NOTES, is always written empty so that each row has as many
                // cells as the header.
                cell = new SafElement( "TableCell" );
                cell.addContent( new Text( "" ) );
                row.addContent( cell );
                }
            }
        }

    /**
     * Constraint models are described by their descriptive name. Every other entity uses its
     * display name.
     */
    static String describeEntity( Entity entity )
        {
        String desctiption;
        String name = "";
        if ( entity instanceof ConstraintModel )
            {
            desctiption = ( (ConstraintModel)entity ).getDesciptiveName();
            }
        else
            {
            desctiption = entity.getDisplayName();
            }
        return desctiption;
        }

    /**
     * Used when listing a model's direct entities. It drops blocking gate-keeper constraints and
     * any entity with a KeepsGate relation from getRelated(KeepsGate.class, false). Those
     * relations are followed instead by collectChildEntities for non-blocking constraints.
     */
    private static final EntityFilterInterface ungatedEntityFilter = new EntityFilterInterface()
        {
        private static final long serialVersionUID = 1L;
        
        public boolean accept( Entity entity )
            {
            if ( entity instanceof Constraint && ( (Constraint)entity ).isBlockingGateKeeper() )
                return false;
            if ( !entity.getRelated( KeepsGate.class, false ).isEmpty() )
                return false;
            return true;
            }
        };

    
    /**
     * A model yields its entities that pass ungatedEntityFilter. A non-blocking constraint yields
     * the entities related to it through KeepsGate. Any other entity, or a blocking constraint,
     * yields an empty list. In every case the result is sorted by index.
     */
    static List<Entity> collectChildEntities( Entity entity )
        {
        List<Entity> childEntities = new ArrayList<Entity>();

        if ( entity instanceof ConstraintModel )
            {
            Enumeration<Entity> entities = ( (ConstraintModel)entity ).getEntities( Entity.class, ungatedEntityFilter, false );
            while ( entities.hasMoreElements() )
                {
                childEntities.add( entities.nextElement() );
                }
            }
        else if ( entity instanceof Constraint )
            {
            Constraint constraint = (Constraint)entity;
            if ( !constraint.isBlockingGateKeeper() )
                childEntities.addAll( constraint.getRelated( KeepsGate.class, Entity.class ) );
            }
        Collections.sort( childEntities, indexComparator );
        return childEntities;
        }

    /**
     * Orders entities by ascending integer index, by subtraction: indices 3 and 7 give -4, so 3
     * comes first. The raw Comparator forwards to compareByIndex with casts to Entity.
     */
    private static final Comparator<Entity> indexComparator = new Comparator()
        {

        public int compareByIndex( final Entity t1, final Entity t2 )
            {
            return t1.getIndex().getIntValue() - t2.getIndex().getIntValue();
            }

        public int compare( Object arg0, Object arg1 )
            {
            return compareByIndex( (Entity)arg0, (Entity)arg1 );
            }
        };

    /**
     * Builds one DisplayTable per constraint model. Its header row holds the model name and six
     * localized titles (accepted, rejected, major, normal, minor, comment), and addEntityRows
     * starts filling it at level 0.
     */
    private static Element buildModelToc()
        {
        List<ConstraintModel> models = CheckingPlugin.getInstance().getModels();
        Element toc = new SafElement( "TOC" );
        for ( ConstraintModel model : models )
            {
            Element displayTable = new SafElement( "DisplayTable" );
            toc.addContent( displayTable );
            Element headerRow = new SafElement( "TableRow" );
            headerRow.setAttribute( "rowtype", "HEADER" );
            displayTable.addContent( headerRow );

            ResourceBundle resources = CheckingPlugin.getInstance().getResources();
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( model
                .getDisplayName() ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                .getString( "Reporting.ACCEPTED" ) ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                .getString( "Reporting.REJECTED" ) ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                .getString( "Reporting.MAJOR" ) ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                .getString( "Reporting.NORMAL" ) ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                .getString( "Reporting.MINOR" ) ) ) );
            headerRow.addContent( new SafElement( "TableCell" ).setContent( new Text( resources
                .getString( "Reporting.COMMENT" ) ) ) );
            addEntityRows( displayTable, model, 0 );
            }
        return toc;
        }

    /**
     * Recursively adds rows for every descendant. A constraint's row gets its depth plus one, so a
     * model's direct rule is at level 1 and that rule's gated children are at level 2. Each child
     * is then recursed into whatever its type, which lets nested models and gated entities appear
     * under their parent.
     */
    private static void addEntityRows( Element displayTable, Entity entity, int level )
        {
        // Add Column Headers If This Is A ConstraintModel (Not In The Same Sheet
        // As Rules!)
        if ( level > 0 && entity instanceof ConstraintModel )
            {
            ConstraintModel model = (ConstraintModel)entity;
            Element headerRow = new SafElement( "TableRow" );
            headerRow.setAttribute( "rowtype", "HEADER" );
            String[] columns = getStatusColumns( (ConstraintControlInterface)model );
            for ( int index = 0; index < columns.length; index++ )
                {
                Element cell = new SafElement( "TableCell" );
                String columnValue = columns[index];
                cell.addContent( new Text( columnValue != null ? columnValue : "" ) );
                headerRow.addContent( cell );
                }
            headerRow.setAttribute( "level", Integer.toString( level ) );
            displayTable.addContent( headerRow );
            }
        final List<Entity> entities = collectChildEntities( entity );
        for ( Entity ent : entities )
            {
            if ( ent instanceof Constraint )
                {
                Constraint constraint = (Constraint)ent;
                // Each rule row uses the same seven status columns as the header, with null slots
                // written as empty text.
                String[] columns = getStatusColumns( (ConstraintControlInterface)constraint );
                Element row = new SafElement( "TableRow" );
                for ( int index = 0; index < columns.length; index++ )
                    {
                    Element cell = new SafElement( "TableCell" );
                    String columnValue = columns[index];
                    cell.addContent( new Text( columnValue != null ? columnValue : "" ) );
                    row.addContent( cell );
                    }
                row.setAttribute( "level", Integer.toString( level + 1 ) );
                displayTable.addContent( row );
                }
            addEntityRows( displayTable, ent, level + 1 );
            }
        }

    /**
     * Returns seven slots in this order: name, accepted, rejected, major, normal, minor, comment.
     * The comment slot is never set, and unset slots stay null. Example: a result of ISSUES with a
     * REJECTED decision and a MAJOR issue gives [name, null, "X", "x", null, null, null].
     */
    private static String[] getStatusColumns( ConstraintControlInterface entity )
        {
        int index = 0;
        String[] rowData = new String[7];
        ConstraintResultsEnumeration status = entity.getResult();
        rowData[index] = ( (IComponent)entity ).getDisplayName();
        index++;
        // OK is shown for ACCEPTED or PASSED, or for ISSUES when no issue has a REJECTED or
        // UNDEFINED decision. IRRELEVANT shows "-", and any other result leaves the slot empty.
        if ( status == ConstraintResultsEnumeration.ACCEPTED ||
             status == ConstraintResultsEnumeration.PASSED ||
             ( status == ConstraintResultsEnumeration.ISSUES
               && !entity.hasState( null, DecisionState.REJECTED ) && !entity.hasState( null, DecisionState.UNDEFINED ) ) )
            {
            rowData[index] = "OK";
            }
        else if ( status == ConstraintResultsEnumeration.IRRELEVANT )
            {
            rowData[index] = "-";
            }
        index++;
        // X appears only when the result is ISSUES and at least one decision is REJECTED.
        if ( status == ConstraintResultsEnumeration.ISSUES && entity.hasState( null, DecisionState.REJECTED ) )
            {
            rowData[index] = "X";
            }
        index++;
        // The three severity columns each get an x when the entity has any issue of that severity,
        // whatever its decision state.
        if ( entity.hasState( IssueSeverity.MAJOR, null ) )
            {
            rowData[index] = "x";
            }
        index++;
        if ( entity.hasState( IssueSeverity.NORMAL, null ) )
            {
            rowData[index] = "x";
            }
        index++;
        if ( entity.hasState( IssueSeverity.MINOR, null ) )
            {
            rowData[index] = "x";
            }
        return rowData;
        }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
        {
        // The cast is unchecked, so nothing is verified at runtime, and the original throwable,
        // checked or not, is thrown as it is.
        throw (T)thrown;
        }
    }
