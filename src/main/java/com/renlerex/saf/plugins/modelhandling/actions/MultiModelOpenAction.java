/*
 * Lets the user choose files and opens them, either as the first model ("open") or added to one
 * already loaded ("add"). The variants differ in offered filters, dialog title and when
 * reactToPluginEvent enables them. openFileChooser builds the filter list, shows the dialog, warns
 * about and drops local files that do not exist, and hands the rest to openModels. openModels
 * switches to the layout holding the 3D view, then starts an OpenModelWorker. The worker opens the
 * first valid product model, batches IFC, DWG and PDF files to their importing plugins, and
 * finally opens rule sets if a model is present.
 */
package com.renlerex.saf.plugins.modelhandling.actions;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.dwgplugin.DwgPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;

@ExtensionInterface
public final class MultiModelOpenAction extends AbstractPluginAction<ProductModelHandlingPlugin>
{
  private static final long serialVersionUID = 1L;

  /**
   * Fixed at construction and read to pick the action key, title, enablement and ordering
   * argument.
   */
  private final Type type;

  public static enum Type
  {
    open, add;
  }

  public MultiModelOpenAction( ProductModelHandlingPlugin plugin, Type type )
  {
    super( plugin, (type == Type.open) ? "MultiModelOpenAction" : "MultiModelAddAction", type == Type.open ? 0 : 1 );
    this.type = type;

    // Only the open variant starts enabled; reactToPluginEvent recomputes both later.
    setEnabled( type == Type.open );
  }

  @Override
  public void performAction( ActionEvent event )
  {
    Component component = getWindowComponentFromEvent( event );

    // A null directory leaves the starting location to the dialog.
    openFileChooser( null, component );
  }

  /**
   * Opens a file chooser.
   * 
   * @param inputFilesLocation
   *          The directory from where the file chooser should be initialized, may be {@code null}.
   * @param parent
   *          The parent component for the file chooser, may be {@code null}.
   * @return the result of the open dialog, {@link JFileChooser#APPROVE_OPTION} if files were selected.
   */
  public int openFileChooser( File inputFilesLocation, Component parent )
  {
    // Computed once and reused for the filter branch, the title key and multi-selection.
    boolean notViewerSession = !Session.isViewer();
    List<FileTypeFilter> filters = new ArrayList<FileTypeFilter>( 4 );

    // With no current model the full set of openable types is offered. With a model open outside a
    // viewer session only addable types are offered. A viewer session with a model open gets an
    // empty filter array.
    if ( getPlugin().getCurrentModel() == null )
    {
      filters.add( ProductModelHandlingPlugin.OPEN_FILE_FILTER );
      filters.add( ProductModelHandlingPlugin.IFC_FILTER );

      if ( DwgPlugin.getInstance().isAvailable() )
      {
        filters.add( ProductModelHandlingPlugin.DWG_FILTER );
      }

      if ( PdfPlugin.getInstance().isAvailable() )
      {
        filters.add( ProductModelHandlingPlugin.PDF_FILTER );
      }
      // Only reachable with no model open, so viewer sessions additionally get the SMV filter
      // here.
      if ( Session.isViewer() )
      {
        filters.add( ProductModelHandlingPlugin.SMV_FILTER );
      }

      filters.add( ProductModelHandlingPlugin.SMC_FILTER );
      filters.add( ProductModelHandlingPlugin.SMCT_FILTER );
    }
    else if ( notViewerSession )
    {
      filters.add( ProductModelHandlingPlugin.ADD_FILE_FILTER );

      if ( DwgPlugin.getInstance().isAvailable() )
      {
        filters.add( ProductModelHandlingPlugin.DWG_FILTER );
      }

      if ( PdfPlugin.getInstance().isAvailable() )
      {
        filters.add( ProductModelHandlingPlugin.PDF_FILTER );
      }
    }

    String chooserTitleKey = notViewerSession ? "MultiModelOpenAction.CHOOSER_TITLE"
        : "MultiModelOpenAction.CHOOSER_TITLE_VIEWER";

    // Compares the enum constant's name, so for Type.add the add title replaces whichever key was
    // chosen above.
    if ( StringUtils.equals( type.toString(), "add" ) )
    {
      chooserTitleKey = "MultiModelAddAction.CHOOSER_TITLE";
    }
    SafOpenDialog dialog = new SafOpenDialog( parent, plugin.getString( chooserTitleKey ), plugin
        .getResourceType(), filters.toArray( new FileTypeFilter[filters.size()] ) );
    // Viewer sessions select a single file, consistent with the worker keeping only the first
    // resource for viewers.
    dialog.setMultiSelectionEnabled( notViewerSession );
    if ( inputFilesLocation != null )
    {
      dialog.getFileChooser().setCurrentDirectory( inputFilesLocation );
    }

    int returnVal = dialog.showOpenDialog();
    // On cancel or error nothing is opened and the dialog's return value is passed back unchanged.
    if ( returnVal == JFileChooser.APPROVE_OPTION )
    {
      List<Resource> selectedResources = dialog.getSelectedResources();
      ArrayList<Resource> validFiles = new ArrayList<Resource>();
      // Each missing local file gets its own warning and is skipped. For example, three selected
      // files of which one was deleted give one warning and two opened resources.
      for ( Resource resource : selectedResources )
      {
        if ( resource instanceof ResourceFile )
        {
          File selectedFile = ( (ResourceFile) resource ).getFile();
          // Check that file exists
          if ( selectedFile.exists() )
          {
            validFiles.add( resource );
          }
          else
          {
            Object[] args = new Object[] {
                selectedFile.getName(), selectedFile.getPath()
            };
            String msg =
                getPlugin().getString( "MultiModelOpenAction.FileNotExists", args );
            JOptionPane.showMessageDialog( Application.getApplication().getFrame(), msg, null,
                JOptionPane.WARNING_MESSAGE );
          }
        }
        else
        {
          // Not a local file, allow to open it.
          validFiles.add( resource );
        }
      }

      // If every selected file was missing, openModels is not called at all.
      if ( validFiles.size() > 0 )
      {
        openModels( validFiles.toArray( new Resource[validFiles.size()] ) );
      }
    }

    return returnVal;
  }

  /**
   * Opens the given files as model resources.
   * 
   * @param modelFiles
   *          {@link File} objects to be opened.
   */
  public void openModels( File[] modelFiles )
  {
    // Each file is wrapped as a ResourceFile typed as Model, then the resource overload does the
    // work.
    Resource[] modelResources = new Resource[modelFiles.length];
    for ( int i = 0; i < modelFiles.length; i++ )
    {
      modelResources[i] = new ResourceFile( modelFiles[i], ResourceType.Model.name() );
    }

    openModels( modelResources );
  }

  /**
   * Opens the given resources in a background worker after switching to the layout containing the
   * 3D view.
   * 
   * @param modelResources
   *          {@link Resource} objects to be opened.
   */
  public void openModels( Resource[] modelResources )
  {
    // An empty array does nothing, not even the layout switch.
    if ( modelResources.length > 0 )
    {
      String defaultViewId =
          Java3dPlugin.getInstance().getThreeDView().getUniqueId();
      final OpenModelWorker openModelWorker = new OpenModelWorker( modelResources );
      // The layout switch happens on the calling thread before the worker starts.
      Application.getApplication().getPerspective().getPerspectivePanel()
          .switchToLayoutContainingView( defaultViewId, false );
      openModelWorker.start();
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.renlerex.saf.core.AbstractPluginAction#reactToPluginEvent(com.renlerex.saf.core.PluginStateChangedEvent)
   */
  @Override
  public void reactToPluginEvent( PluginStateChangedEvent event )
  {
    ProductModelHandlingPlugin plugin = getPlugin();
    // Open is enabled only with no current model, add only with one; both also need
    // canModelActionsBeEnabled.
    boolean pluginsCurrentlyEnable = this.plugin.canModelActionsBeEnabled();
    boolean modelExists = plugin.getCurrentModel() != null;
    if ( type == Type.open )
    {
      setEnabled( modelExists == false && pluginsCurrentlyEnable );
    }
    else
    {
      setEnabled( modelExists == true && pluginsCurrentlyEnable );
    }
  }

  /**
   * Checks if the resource object matches the given file filter. A ResourceFile matches only if
   * its file exists and is readable; other resources are matched by name.
   * 
   * @param filter
   *          the filter to match against
   * @param resource
   *          the resource to check
   * @return {@code true} if the resource matches the filter
   */
  private static boolean matchesFilter( FileTypeFilter filter, Resource resource )
  {
    // A ResourceFile that is missing or unreadable falls through to false without consulting the
    // filter; other resources are matched by name only.
    if ( resource instanceof ResourceFile )
    {
      File file = ( (ResourceFile) resource ).getFile();
      if ( file.exists() && file.canRead() )
      {
        return filter.accept( file );
      }
    }
    else
    {
      return filter.acceptName( resource.getName() );
    }
    return false;
  }

  /**
   * Carries the chosen resources into construct, which does all opening and importing.
   */
  private static class OpenModelWorker extends SwingWorker
  {
    private final Resource[] resources; // Input

    OpenModelWorker( Resource[] resources )
    {
      super( "Open model" );

      // For the viewer, open only the first model.
      if ( resources.length > 1 && Session.isViewer() )
      {
        resources = new Resource[] {
          resources[0]
        };
      }

      // May hold the one-element array built for viewer sessions rather than the caller's array.
      this.resources = resources;
    }

    @Override
    public Object construct()
    {
      boolean productModelOpened = false;

      Thread currentThread = Thread.currentThread();
      // Lowers this thread's priority by one step, clamped at MIN_PRIORITY; for example 5 becomes
      // 4, while 1 stays 1.
      int priority = currentThread.getPriority() - 1;
      currentThread.setPriority( priority < Thread.MIN_PRIORITY ? Thread.MIN_PRIORITY : priority );

      // Collected per target so each importing plugin gets a single batch call after the loop.
      ArrayList<Resource> ifcModels = new ArrayList<Resource>();
      ArrayList<File> dwgFiles = new ArrayList<File>();
      ArrayList<File> pdfFiles = new ArrayList<File>();
      // The first matching branch wins for each resource. Only the first valid product model is
      // opened; later valid ones fall through to the IFC, DWG and PDF checks. DWG and PDF also
      // require a ResourceFile because their importers take File objects.
      for ( int i = 0; i < resources.length; i++ )
      {
        Resource resource = resources[i];

        // Check first for loading model.
        if ( productModelOpened == false
            && ProductModelHandlingPlugin.isValidResource( resource ) )
        {
          productModelOpened = true;
          ProductModelHandlingPlugin.getInstance().getOpenAction().openModel( resource, true );
        }
        else if ( matchesFilter( ProductModelHandlingPlugin.IFC_FILTER, resource ) )
        {
          ifcModels.add( resource );
        }
        else if ( DwgPlugin.getInstance().isAvailable() && resource instanceof ResourceFile
            && matchesFilter( ProductModelHandlingPlugin.DWG_FILTER, resource ) )
        {
          dwgFiles.add( ( (ResourceFile) resource ).getFile() );
        }
        else if ( PdfPlugin.getInstance().isAvailable() && resource instanceof ResourceFile
            && matchesFilter( ProductModelHandlingPlugin.PDF_FILTER, resource ) )
        {
          pdfFiles.add( ( (ResourceFile) resource ).getFile() );
        }
      }
      if ( ifcModels.isEmpty() == false )
      {
        Resource[] irs = ifcModels.toArray( new Resource[ifcModels.size()] );
        IfcPlugin.getInstance().getImportIFCAction().importIfcModels( irs );
      }
      // Plugin availability is checked again before importing.
      if ( dwgFiles.isEmpty() == false && DwgPlugin.getInstance().isAvailable() )
      {
        DwgPlugin.getInstance().getImportDwgAction().importDwgFiles( dwgFiles );
      }
      if ( pdfFiles.isEmpty() == false && PdfPlugin.getInstance().isAvailable() )
      {
        PdfPlugin.getInstance().getImportPdfAction().importPdfFiles( pdfFiles );
      }
      // If a model is open, open the selected rule sets
      if ( ProductModelHandlingPlugin.getInstance().isModel() )
      {
        // A second pass over every resource, including one already opened as a model. It runs only
        // when a model exists after the opens and imports above, and rule sets are skipped in
        // viewer sessions.
        for ( int i = 0; i < resources.length; i++ )
        {
          Resource resource = resources[i];
          // Open rule set
          if ( matchesFilter( CheckingPlugin.RULE_SET_FILTER, resource ) && Session.isViewer() == false )
          {
            CheckingPlugin.getInstance().getOpenAction().openModel( resource, true );
          }
        }
      }

      // The worker produces no result value.
      return null;
    }
  }
}
