/*
 * Opens a model by file type as a batch step, from a local path or from a URL, and can then tag
 * the loaded model with a discipline and a short name. openModel tries the path as a local file
 * first. If no such file exists, it asks BatchPlugin.urlFound whether the path is a reachable URL
 * and opens it from there. SMC, IFC and PDF paths go to their plugins through name filters.
 * Afterwards applyDiscipline and applyShortName find the model again through
 * BatchPlugin.findModelLoadedFrom, so setDiscipline and setShortName must be called before run.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.batchplugin.BatchPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class OpenModelTask extends BatchTask
{
    private final String modelPath;
    private final Vector3d translation = new Vector3d();
    /**
     * Optional; null or empty leaves the model's short name unchanged.
     */
    private String shortName;
    /**
     * Optional display name of a building domain; null or empty leaves the model's domain
     * unchanged.
     */
    private String discipline;

    private static final Logger logger = LoggerFactory.getLogger( OpenModelTask.class );


    public OpenModelTask( String path )
    {
        this.modelPath = path;
    }


    @Override
    public void run()
    {
        openModel( modelPath );
    }


    public String getName()
    {
        // The name is the prefix joined to the path with no separator, for example
        // "openModelC:/m.ifc".
        return "openModel" + modelPath;
    }


    public void setDiscipline( String discipline )
    {
        this.discipline = discipline;
    }


    protected void openModel( String path )
    {
        File file = new File( path );
        // A path that is not an existing local file is handled entirely in this branch, which
        // returns in every case.
        if ( !file.exists() )
        {
            try
            {
                if ( BatchPlugin.urlFound( path ) )
                {
                    // new URL throws MalformedURLException, an IOException, so a malformed path
                    // ends up in the catch below with the same message as an unreachable one.
                    URL url = new URL( path );
                    if ( ProductModelHandlingPlugin.SMC_FILTER.acceptName( path ) )
                    {
                        ProductModelHandlingPlugin.getInstance().getOpenAction().openModel( url );
                    }
                    else if ( ProductModelHandlingPlugin.IFC_FILTER.acceptName( path ) )
                    {
                        IfcPlugin.getInstance().getImportIFCAction().importIfcModel( url );
                    }
                    else if ( ProductModelHandlingPlugin.PDF_FILTER.acceptName( path ) )
                    {
                        // A PDF cannot be opened from a URL here; only a warning is logged, and
                        // the code after this still runs.
                        logger.warn( "Could not open PDF from URL" );
                    }

                    logger.info( "Opened model: {}", path );
                    applyDiscipline( path );
                    applyShortName( path );
                    return;
                }
                logger.error( "Could not open model {}", path );
                return;
            }
            catch ( IOException ex )
            {
                logger.error( "Could not open model {}", path );
                return;
            }
        }

        // Dispatch depends only on the file name; a path that no filter accepts opens nothing but
        // is still logged as opened.
        if ( ProductModelHandlingPlugin.SMC_FILTER.acceptName( path ) )
        {
            ProductModelHandlingPlugin.getInstance().getOpenAction().openModel( file );
        }
        else if ( ProductModelHandlingPlugin.IFC_FILTER.acceptName( path ) )
        {
            IfcPlugin.getInstance().getImportIFCAction().importIfcModel( file );
        }
        else if ( ProductModelHandlingPlugin.PDF_FILTER.acceptName( path ) )
        {
            PdfPlugin.getInstance().getImportPdfAction().importPdfFile( file );
        }
        logger.info( "Opened model: {}", path );
        applyDiscipline( path );        // After,
        applyShortName( path );         // check & set discipline or shortname for model
    }


    /**
     * SMC files never get a discipline, and the warning is logged even if no discipline was set.
     * Otherwise the discipline text is matched through getDomainByPrettyName, and the domain is
     * set on the model that findModelLoadedFrom returns for the path. An unknown name or a missing
     * model only logs.
     */
    private void applyDiscipline( String path )
    {
        if ( ProductModelHandlingPlugin.SMC_FILTER.acceptName( path ) )
        {
            logger.warn( "Discipline can not be set for SMC-files." );
        }
        else if ( discipline != null && !discipline.isEmpty() )
        {
            BuildingIndustryDomains domain = BuildingIndustryDomains.getDomainByPrettyName(
                    discipline );

            if ( domain != null )
            {
                SModel modelToChange = BatchPlugin.findModelLoadedFrom( path );
                if ( modelToChange != null )
                {
                    modelToChange.setDomain( domain );
                    logger.info( "Setting discipline to {} for {}.", domain, path );
                }
                else
                {
                    logger.error( "Could not set discipline for model {} No model found.", path );
                }
            }
            else
            {
                logger.warn( "Could not set discipline for model {}. Discipline {} could not" +
                        " be found.", path, discipline );
            }
        }
    }


    /**
     * Works like applyDiscipline: SMC files are refused with a warning, an empty or null short
     * name is ignored, and otherwise the name is set on the model loaded from the path, if one is
     * found.
     */
    private void applyShortName( String path )
    {
        if ( ProductModelHandlingPlugin.SMC_FILTER.acceptName( path ) )
        {
            logger.warn( "Model shortname can't be set for smc-files." );
        }
        else if ( shortName != null && !shortName.isEmpty() )
        {
            SModel shortNameModel = BatchPlugin.findModelLoadedFrom( path );

            if ( shortNameModel != null )
            {
                shortNameModel.setShortName( shortName );
                logger.info( "Setting shortname to {} for {}", shortName, path );
            }
            else
            {
                logger.warn( "Opened model but could not set shortname for {}.", path );
            }
        }
    }


    /**
     * Vector3d.set copies the tuple's components into the existing final vector instead of keeping
     * a reference to t.
     */
    public void setTranslation( Tuple3d t )
    {
        translation.set( t );
    }


    public void setShortName( String shortName )
    {
        this.shortName = shortName;
    }
}
