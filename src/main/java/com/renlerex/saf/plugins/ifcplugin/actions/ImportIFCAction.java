/*
 * Imports IFC data from local files or URLs into the product model, as a new import, as a merge
 * into an open model (fixed per instance by the merge flag), or as an update of existing models.
 * The interactive path runs a file chooser on a SwingWorker thread. That path and the public
 * importIfcModel(s) and updateIfcModels methods all go through importUrls, mostly by way of
 * importFiles. importUrls marks the plugins busy and fires IMPORT_STARTED. It then imports each
 * URL through IfcUtils.importIfcModel using a stream from openImportStream, fires per-model and
 * final events, and clears busy state and the wait cursor. Enablement is recomputed on plugin
 * events from whether a model is open, busy flags and the merge flag.
 */
package com.renlerex.saf.plugins.ifcplugin.actions;

import com.renlerex.ifc.compiler.StepPFCompiler;
import com.renlerex.ifc.ifc.StepModel;
import com.renlerex.resource.Resource;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.archicadplugin.ArchicadPlugin;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcFactory;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.ModelDomainAndCategoryDialog;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports IFC models from files and URLs.
 */
@ExtensionInterface
public final class ImportIFCAction extends AbstractPluginAction< IfcPlugin > {
    private static final Logger logger = LoggerFactory.getLogger( ImportIFCAction.class );

    private static final long serialVersionUID = 1L;

    /**
     * True for the merge variant, which allows multi-file selection and needs an open model; false
     * for plain import, which needs no model open.
     */
    private final boolean merge;

    public ImportIFCAction( IfcPlugin plugin, boolean merge ) {
        super( plugin, merge ? "ImportIFCAction.MERGE_IFC_FILE" : "ImportIFCAction.NAME", //$NON-NLS-1$
            merge ? "ImportIFCAction.MERGE_IFC_FILE_DESCRIPTION" : "ImportIFCAction.SHORT_DESCRIPTION", //$NON-NLS-1$
            "ImportIFCAction.SMALL_ICON", //$NON-NLS-1$
            merge ? 1 : 0 );

        this.merge = merge;

        // A merge action always starts disabled; plain import starts enabled unless Archicad is in
        // use.
        setEnabled( !ArchicadPlugin.archicadInUse && !merge );
    }

    /**
     * Called after each successful import: refreshes the current model's display names and quick
     * geometries, then disables this action until the next plugin event re-evaluates it.
     */
    private void resetAfterImport( StepModel model ) {
        ProductModelHandlingPlugin.getInstance().getCurrentModel().resetDisplayNamesAndQuickGeometries();
        setEnabled( false );
    }

    @Override
    public void performAction( ActionEvent event ) {
        // The interactive path stops here when isEnoughModules reports false; importUrls repeats
        // the same check for the programmatic entry points.
        if( !isEnoughModules() ) {
            return;
        }

        chooseFilesAndImport();
    }

    private void chooseFilesAndImport() {
        final String threadName = "Import Ifc"; //$NON-NLS-1$
        final IfcPlugin plugin = getPlugin();
        // The dialog and the import run on a worker thread named "Import Ifc", with this plugin
        // and the model handling plugin marked busy for the whole run.
        SwingWorker worker = new SwingWorker( threadName ) {

            @Override
            public Object construct() {
                plugin.setBusy( true );
                ProductModelHandlingPlugin.getInstance().setBusy( true );
                // Drops the worker one priority step below its inherited priority.
                Thread.currentThread().setPriority( Thread.currentThread().getPriority() - 1 );
                try {

                    ApplicationFrame frame = Application.getApplication().getFrame();

                    File[] files = null;
                    File startDirectory =
                        RecentResource.getRecentDirectory( ResourceType.Model.name() );
                    JFileChooser fileSelectionDialog = new JFileChooser( startDirectory );

                    fileSelectionDialog.setDialogTitle( getPlugin().getResources()
                        .getString( "ImportIFCAction.IMPORT_IFC_FILE" ) ); //$NON-NLS-1$

                    fileSelectionDialog.setFileFilter( ProductModelHandlingPlugin.IFC_FILTER );
                    fileSelectionDialog.setFileSelectionMode( JFileChooser.FILES_ONLY );
                    // Only the merge variant allows several files, so a plain import always yields
                    // a one-element array.
                    fileSelectionDialog.setMultiSelectionEnabled( merge );

                    // Cancelling leaves files null, so nothing is imported and only the busy flags
                    // are cleared below.
                    if( fileSelectionDialog.showOpenDialog( frame ) == JFileChooser.APPROVE_OPTION ) {
                        if( fileSelectionDialog.isMultiSelectionEnabled() ) {
                            files = fileSelectionDialog.getSelectedFiles();
                        }
                        else {
                            files = new File[] { fileSelectionDialog.getSelectedFile() };
                        }
                    }

                    if( files != null ) {
                        // Check for proper IFC files.
                        ArrayList< File > validFiles = new ArrayList<>();
                        for( int i = 0; i < files.length; ++i ) {
                            File file = files[ i ];
                            // Files rejected by IFC_FILTER are dropped without notice; if all are
                            // rejected, importUrls still runs with an empty array and fires
                            // IMPORT_STARTED and IMPORT_ENDED with no models.
                            if( ProductModelHandlingPlugin.IFC_FILTER.accept( file ) ) {
                                validFiles.add( file );
                            }
                        }

                        // Import the selected IFC files.
                        File[] fileArray = validFiles.toArray( new File[ validFiles.size() ] );
                        // No target models and keepModelObjects false, so each file is imported as
                        // a new sub-model rather than as an update.
                        importIfcModels( fileArray, false );
                    }
                }
                catch( Exception ex ) {
                    logger.error( "IFC import failed", ex ); //$NON-NLS-1$
                    // Failure is reported through the busy call with the exception; the plain
                    // setBusy(false) calls below run afterwards as well.
                    plugin.setBusy( false, "IFC import failed", ex ); //$NON-NLS-1$
                }

                plugin.setBusy( false );
                ProductModelHandlingPlugin.getInstance().setBusy( false );
                return null;
            }
        };
        worker.start();
    }

    public void importIfcModels( Resource[] resources ) {
        // A resource whose URI cannot become a URL leaves a null slot, which importUrls skips.
        URL[] urls = new URL[ resources.length ];
        for( int i = 0; i < resources.length; ++i ) {
            try {
                urls[ i ] = resources[ i ].getURI().toURL();
            }
            catch( MalformedURLException e ) {
                logger.error( "", e ); //$NON-NLS-1$
            }
        }
        importUrls( urls, null, false, false );
    }

    // Various public methods for importing recommended
    public void importIfcModels( File[] files ) {
        importFiles( files, null, false, false );
    }

    public void importIfcModels( File[] files, boolean suppressError ) {
        importFiles( files, null, false, suppressError );
    }

    private void importFiles(
        File[] files,
        SModel[] targetModels,
        boolean keepModelObjects,
        boolean suppressError ) {
        // Missing files and failed conversions both leave null slots, which importUrls skips
        // without an error message.
        URL[] urls = new URL[ files.length ];
        for( int i = 0; i < files.length; ++i ) {
            try {
                if( files[ i ].exists() ) {
                    urls[ i ] = files[ i ].toURI().toURL();
                }
            }
            catch( MalformedURLException e ) {
                logger.error( "", e ); //$NON-NLS-1$
            }
        }
        importUrls( urls, targetModels, keepModelObjects, suppressError );
    }

    private void importUrls(
        URL[] urls,
        SModel[] models,
        boolean keepModelObjects,
        boolean suppressError ) {

        if( !isEnoughModules() ) {
            return;
        }

        // Collects the scene objects visible before the import; the set is passed to IMPORT_ENDED
        // listeners along with the imported models.
        HashSet oldSelection = new HashSet<>();

        Java3dPlugin.getInstance().getSceneModel().getVisible( oldSelection, false );

        ModelDomainAndCategoryDialog.initInstance();

        ResourceBundle resources = getPlugin().getResources();
        IfcPlugin plugin = getPlugin();

        getPlugin()
            .firePlugInStateChangedEvent(
                new CadPluginStateChangedEvent(
                    this,
                    plugin,
                    CadPluginStateEventTypes.IMPORT_STARTED,
                    null ) );

        plugin.setBusy( true );

        ProductModelHandlingPlugin instance = ProductModelHandlingPlugin.getInstance();
        // Captured once before the loop and used to flag the final IMPORT_ENDED event as a fresh
        // model when the batch began with no model open.
        boolean noModelOpen = !instance.isModel();

        instance.setBusy( true );

        PerspectivePanel modelPanel =
            Application.getApplication().getPerspective().getPerspectivePanel();
        modelPanel.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

        ApplicationFrame frame = Application.getApplication().getFrame();

        // The global static charset in compiler is set from plugin charset
        StepPFCompiler.setCharset( getPlugin().getCharset() );

        ArrayList< SModel > modelsImported = new ArrayList<>();

        for( int i = 0; i < urls.length; i++ ) {
            // Recomputed per URL: true when no model is open before this file, so this file's
            // import opens the model, and a failed or empty import then closes the current model.
            boolean closeEmptyModel =
                !ProductModelHandlingPlugin.getInstance().isModel() ? true : false;

            URL url = urls[ i ];
            try {
                if( url == null ) {
                    continue;
                }

                // Resolve the local file behind a file URL.
                String uriString = url.toURI().getScheme();
                File targetFile = null;
                // Only file URLs get a targetFile; others keep null, so the full URL is shown as
                // the name and no timestamp or recent-file entry is recorded.
                if( "file".equals( uriString ) ) { //$NON-NLS-1$
                    try {
                        targetFile = new File( url.toURI() );
                    }
                    catch( URISyntaxException e ) {
                        // Fallback to the raw URL path, in which percent-escaped characters stay
                        // encoded.
                        targetFile = new File( url.getPath() );
                    }

                }

                String filename = targetFile != null ? targetFile.getName() : url.toString();

                String firstMessage =
                    resources.getString( "ImportIFCAction.IMPORTING" ) + " " + filename + "..."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // For several URLs the message gets a position prefix, e.g. the third of five
                // becomes "3/5 " followed by the importing text and file name.
                if( urls.length > 1 ) {
                    firstMessage = ( i + 1 ) + "/" + urls.length + " " + firstMessage; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

                StatusPlugin.getInstance().setStatus( "Reading IFC", 0 ); //$NON-NLS-1$
                // Target models are indexed in step with the URLs, so models must be at least as
                // long as urls; a deleted target is replaced by null, so that file is imported
                // without a model to keep.
                SModel keepModel = ( models != null && !models[ i ].isDeleted() ) ? models[ i ]
                    : null;
                try {
                    long startTime = System.currentTimeMillis();
                    StreamWithSize streamWithSize = openImportStream( url, targetFile );
                    IfcFactory resultInterface = IfcUtils.importIfcModel(
                        frame,
                        streamWithSize.length,
                        streamWithSize.stream,
                        url,
                        firstMessage,
                        keepModel );
                    SModel importedIfcModel = resultInterface.getSubModel();
                    StatusPlugin.getInstance().setStatus( "Reading IFC", 100 ); //$NON-NLS-1$

                    StepModel stepModel = resultInterface.getInterface().getStepModel();

                    // A missing STEP model or sub-model means nothing usable was read; a model
                    // opened by this import is closed on a new import, otherwise only the partial
                    // sub-model is deleted.
                    if( stepModel == null || importedIfcModel == null ) {
                        if( closeEmptyModel && !keepModelObjects ) {
                            // Empty model imported, close it.
                            instance.getCloseAction()
                                .closeModel( frame, instance.getCurrentModel(), true );
                        }
                        else if( importedIfcModel != null ) {
                            importedIfcModel.delete();
                        }
                    }
                    else {
                        // Records the source file's modification time on the model's "IFC"
                        // external file and puts the file at the front of the recent model files.
                        if( targetFile != null && targetFile.exists() ) {
                            importedIfcModel.getExternalFile( "IFC" ) //$NON-NLS-1$
                                .setTimeStamp( targetFile.lastModified() );
                            RecentResource.addRecentFiles(
                                ResourceType.Model.name(),
                                0,
                                targetFile );
                        }

                        resetAfterImport( stepModel );

                        // Updates report SUB_UPDATE_ENDED and new imports SUB_IMPORT_ENDED, each
                        // carrying the imported model.
                        CadPluginStateEventTypes eventType = keepModelObjects
                            ? CadPluginStateEventTypes.SUB_UPDATE_ENDED
                            : CadPluginStateEventTypes.SUB_IMPORT_ENDED;

                        plugin
                            .firePlugInStateChangedEvent(
                                new CadPluginStateChangedEvent(
                                    this,
                                    plugin,
                                    eventType,
                                    new Object[] { resultInterface.getInterface().getModel() } ) );
                        // Get rid of the model after sending events regarding it.
                        resultInterface.getInterface().setStepModel( null );

                        modelsImported.add( importedIfcModel );

                        // Duration covers stream opening, parsing and event dispatch for this file
                        // only.
                        long durationTime = System.currentTimeMillis() - startTime;
                        AnalyticsPlugin.getInstance().track(
                            "IFC_FILE_IMPORT_DURATION", //$NON-NLS-1$
                            "Execution times", //$NON-NLS-1$
                            durationTime );
                        ArrayList< String > eventsTypes = buildImportSummary( targetFile, durationTime );
                        AnalyticsPlugin.getInstance().track(
                            "IFC_FILE_SIZE", //$NON-NLS-1$
                            "File size", //$NON-NLS-1$
                            eventsTypes );
                    }
                }
                catch( FileNotFoundException e ) {
                    AnalyticsPlugin.getInstance().track(
                        this.getClass().getSimpleName(),
                        "importIfcModels", //$NON-NLS-1$
                        e );
                    if( !keepModelObjects ) {
                        // File no longer found/accessible.
                        throw e;
                    }
                    logger.info( "Error importing IFC file: {}", url, e ); //$NON-NLS-1$
                }
            }
            catch( Throwable e ) {
                // With suppressError the failure is swallowed entirely: no tracking, logging,
                // model close or dialog. In both cases the loop continues with the next URL.
                if( !suppressError ) {
                    AnalyticsPlugin.getInstance().track(
                        this.getClass().getSimpleName(),
                        "importIfcModels", //$NON-NLS-1$
                        e );
                    logger.error( "Error importing IFC file: {}", url, e ); //$NON-NLS-1$

                    // Close the model that was opened for this import.
                    if( closeEmptyModel && !keepModelObjects &&
                        instance.getCurrentModel() != null ) {
                        instance.getCloseAction()
                            .closeModel( frame, instance.getCurrentModel(), true );
                    }
                    String title = resources.getString( "ImportIFCAction.IFC_IMPORT_FAILED" ); //$NON-NLS-1$
                    String message = e.getMessage();
                    // An empty or null exception message falls back to the localized dialog title;
                    // the literal "MALFORMED" is replaced by its localized text.
                    if( message == null || message.length() == 0 ) {
                        message = title;
                    }

                    if( "MALFORMED".equals( message ) ) { //$NON-NLS-1$
                        message = resources.getString( "ImportIFCAction.MALFORMED" ); //$NON-NLS-1$
                    }

                    JOptionPane.showMessageDialog( frame, message, title, JOptionPane.ERROR_MESSAGE );
                }
            }
        }

        // UPDATE_ENDED is fired only for updates, carrying the list of all models updated in this
        // batch; IMPORT_ENDED follows whenever the isEnoughModules check passed.
        if( keepModelObjects ) {
            plugin
                .firePlugInStateChangedEvent(
                    new CadPluginStateChangedEvent(
                        this,
                        plugin,
                        CadPluginStateEventTypes.UPDATE_ENDED,
                        new Object[] { modelsImported } ) );
        }
        CadPluginStateChangedEvent importEndEvent = new CadPluginStateChangedEvent(
            this,
            plugin,
            CadPluginStateEventTypes.IMPORT_ENDED,
            new Object[] { oldSelection, modelsImported } );

        importEndEvent.setIsFreshModel( noModelOpen );
        plugin.firePlugInStateChangedEvent( importEndEvent );

        plugin.setBusy( false );
        instance.setBusy( false );

        modelPanel.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
    }

    /**
     * Pairs an import stream with the size estimate passed to IfcUtils.importIfcModel as its
     * length argument.
     */
    private static class StreamWithSize {
        private final long length;

        private final InputStream stream;

        private StreamWithSize( long length, InputStream stream ) {
            this.length = length;
            this.stream = stream;
        }

        /**
         * Size comes from available(), which counts bytes readable without blocking and may be
         * less than the full content; an IOException leaves it at 0.
         */
        private StreamWithSize( InputStream stream ) {
            int len = 0;
            try {
                len = stream.available();
            }
            catch( IOException e ) {
                logger.error( "", e ); //$NON-NLS-1$
            }
            this.length = len;
            this.stream = stream;
        }
    }

    /**
     * Builds the two strings tracked as IFC_FILE_SIZE. For example, 3,670,016 bytes and 12,345 ms
     * give "IFC size MB: 3.5" and "Time s: 12", because seconds come from integer division.
     * Without a local file the size reads "IFC size MB: 0".
     */
    private ArrayList< String > buildImportSummary( File selectedFile, long durationTime ) {
        ArrayList< String > testValues = new ArrayList< String >();

        double fileSizeInMB = 0;
        if( selectedFile != null && selectedFile.exists() ) {
            long fileSize = selectedFile.length();
            fileSizeInMB = (double) fileSize / (double) ( 1024 * 1024 );
        }
        String fileSizeRounded = new DecimalFormat( "#.##" ).format( fileSizeInMB ); //$NON-NLS-1$
        testValues.add( "IFC size MB: " + fileSizeRounded ); //$NON-NLS-1$

        long elapsedSeconds = durationTime / 1000;
        testValues.add( "Time s: " + Long.toString( elapsedSeconds ) ); //$NON-NLS-1$

        return testValues;
    }

    /**
     * Returns a stream over the IFC content. For local files, a readable zip archive yields its
     * first entry; any other file is read directly. For URLs, zip handling is chosen by file
     * extension.
     */
    private StreamWithSize openImportStream( URL url, File targetFile ) throws IOException {
        InputStream stream;
        long length;

        if( targetFile != null ) {
            stream = new FileInputStream( targetFile );
            // read() returns -1 at end of file, which becomes byte -1, so a file shorter than two
            // bytes is never marked likelyZip.
            byte[] header = new byte[ 2 ];
            header[ 0 ] = (byte) stream.read();
            header[ 1 ] = (byte) stream.read();
            stream.close();
            stream = null;
            // Zip files start with the bytes "PK".
            boolean likelyZip = header[ 0 ] == 'P' && header[ 1 ] == 'K';

            ZipFile zipFile = null;
            try {
                // ZipFile throws ZipException for non-zip content, which sends plain STEP files to
                // the catch below. Only the first entry is examined: .ifcxml is rejected, a
                // directory entry leaves stream null, and any other entry is opened.
                zipFile = new ZipFile( targetFile );
                Enumeration< ? extends ZipEntry > enumeration = zipFile.entries();
                if( enumeration.hasMoreElements() ) {
                    ZipEntry entry = enumeration.nextElement();
                    String fileName = entry.getName().toLowerCase();
                    if( fileName.endsWith( ".ifcxml" ) ) { //$NON-NLS-1$
                        throw new IOException(
                            IfcPlugin.getInstance().getString(
                                "ImportIFCAction.IFCXML_NOT_SUPPRTED" ) ); //$NON-NLS-1$
                    }
                    else if( !entry.isDirectory() ) {
                        final ZipFile openZipFile = zipFile;
                        // The wrapper closes the ZipFile when the entry stream is closed; zipFile
                        // is set to null so the finally block does not close the archive while the
                        // stream is still in use.
                        stream = new FilterInputStream( zipFile.getInputStream( entry ) ) {
                            @Override
                            public void close() throws IOException {
                                try {
                                    super.close();
                                }
                                finally {
                                    openZipFile.close();
                                }
                            }
                        };
                        zipFile = null;
                    }
                }
            }
            catch( ZipException e ) {
                // A "PK" header combined with an unreadable archive is reported as corruption;
                // otherwise the file is treated as plain text.
                if( likelyZip ) {
                    throw new IOException( "Detected a corrupted zip file!" ); //$NON-NLS-1$
                }
                stream = null;
            }
            finally {
                if( zipFile != null ) {
                    zipFile.close();
                }
            }
            // Null unless a zip entry was opened, so other files are reopened from the start.
            if( stream == null ) {
                stream = new FileInputStream( targetFile );
            }
            return new StreamWithSize( stream );
        }
        else {
            URLConnection urlConnection = url.openConnection();
            String fileName = url.getFile();
            fileName = fileName.toLowerCase();

            stream = urlConnection.getInputStream();
            StreamWithSize streamWithSize = new StreamWithSize( stream );
            // For URLs, zip content is recognised only by a .zip or .ifczip name. The length then
            // becomes the first entry's compressed size, which ZipInputStream reports as -1 when
            // it is not known.
            if( fileName.endsWith( ".zip" ) || fileName.endsWith( ".ifczip" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    ZipInputStream zipInputStream = new ZipInputStream( stream );
                    ZipEntry firstEntry = zipInputStream.getNextEntry();
                    if( firstEntry == null ) {
                        throw new ZipException( "Zip archive has no entries" ); //$NON-NLS-1$
                    }
                    length = firstEntry.getCompressedSize();
                    stream = zipInputStream;
                    streamWithSize = new StreamWithSize( length, zipInputStream );
                }
                catch( IOException ex ) {
                    // The first stream may already have been partly consumed, so the URL is opened
                    // again and read as plain content; an empty archive ends up here too.
                    stream = url.openStream();
                    streamWithSize = new StreamWithSize( stream );
                }
            }
            return streamWithSize;
        }
    }

    public void importIfcModel( URL url ) {
        importUrls( new URL[] { url }, null, false, false );
    }

    public void importIfcModel( File ifcInputFile ) {
        importIfcModel( ifcInputFile, false );
    }

    public void importIfcModel( File ifcInputFile, boolean suppressError ) {
        if( ifcInputFile != null ) {
            File[] files = new File[ 1 ];
            files[ 0 ] = ifcInputFile;
            importIfcModels( files, suppressError );
        }
    }

    /**
     * Each model is re-imported from the file recorded as its "IFC" external file, keeping the
     * same index in both arrays.
     */
    public void updateIfcModels( SModel[] models ) {
        File[] files = new File[ models.length ];

        for( int i = 0; i < models.length; ++i ) {
            files[ i ] = models[ i ].getExternalFile( "IFC" ).getFile(); //$NON-NLS-1$
        }
        updateIfcModels( models, files );
    }

    public void updateIfcModels( SModel[] models, File[] files ) {
        // keepModelObjects true makes importUrls import into the given models, report update
        // events and keep going past missing files.
        importFiles( files, models, true, false );
    }

    @Override
    public void reactToPluginEvent( PluginStateChangedEvent event ) {
        boolean hasModel =
            ProductModelHandlingPlugin.getInstance().getCurrentModel() != null ? true : false;

        if( ArchicadPlugin.archicadInUse ) {
            setEnabled( false );
        }
        else if( event.getPlugin() == CheckingPlugin.getInstance() ) {
            boolean pluginsBusyCheckingPlugin = ( ProductModelHandlingPlugin.getInstance()
                .isBusy() || CheckingPlugin.getInstance().isBusy() )
                ? true
                : false;
            boolean currentModel =
                ProductModelHandlingPlugin.getInstance().getCurrentModel() != null ? true : false;
            // Merge needs an open model and plain import needs none; either way both plugins must
            // be idle.
            currentModel = merge ? currentModel : !currentModel;
            setEnabled( !pluginsBusyCheckingPlugin && currentModel );
        }
        else if( event instanceof ModelHandlingPluginStateChangedEvent
            && ( (ModelHandlingPluginStateChangedEvent) event ).getPlugin() == ProductModelHandlingPlugin.getInstance() ) {
            // Opening a model disables plain import; closing one re-enables plain import and
            // disables merge.
            if( !merge
                && ( (ModelHandlingPluginStateChangedEvent) event ).getType()
                    .equals( ModelHandlingPluginStateEventTypes.MODEL_OPENED ) ) {
                setEnabled( false );
            }
            else if( ( (ModelHandlingPluginStateChangedEvent) event ).getType()
                .equals( ModelHandlingPluginStateEventTypes.MODEL_CLOSED ) ) {
                setEnabled( !merge );
            }
            else {
                boolean pluginsBusy = event.getPlugin().isBusy();

                // Enabled when the event's plugin is idle and the model state fits the variant,
                // e.g. merge with a model open, or plain import with none.
                setEnabled( !pluginsBusy && hasModel == merge );
            }

        }
        else if( event.getPlugin() instanceof IfcPlugin
            || event.getPlugin() instanceof ProductModelHandlingPlugin ) {
            boolean pluginsBusy = event.getPlugin().isBusy();
            setEnabled( hasModel == merge && !pluginsBusy );
        }
    }

}
