/*
 * Manages the classifications of the current product model through one shared plug-in object. It
 * opens them from files, role folders or resource providers, adds them to the model, applies them,
 * saves them by Java serialization and closes them, keeping the classification view and toolbar in
 * step. While a model is loaded, classifications are found by scanning its entities; without a
 * model, a name-keyed map of copies is used instead. Plug-in events drive most of the flow: model
 * open, close and modify, end of CAD import, role change and hyperlink change. getView must run
 * before anything that reaches getClassificationPanel, because that method reads the view field.
 */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.resource.ResourceProvider;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.AskBeforeClosingPlugin;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ExtensionHandler;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.CommitChangesDialog;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.actions.OpenRecommendedClassificationsAction;
import com.renlerex.saf.plugins.classificationplugin.actions.ShowCustomizationDialogAction;
import com.renlerex.saf.plugins.classificationplugin.actions.ShowSettingsDialogAction;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationPluginPanel;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationSettingsDialog;
import com.renlerex.saf.plugins.classificationplugin.ui.SaveClassificationsPanel;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.StatefulFileHandler;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.saf.plugins.roleplugin.RolePluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared plug-in, reached only through getInstance. Besides the classification work, it supplies
 * the closing hooks (getCommitablePanelForClosing, getModifiedFiles, launchSavingDialog) and the
 * recommended-file list that the framework interfaces call.
 */
@ExtensionInterface
public final class ClassificationPlugin extends DefaultPlugIn implements AskBeforeClosingPlugin, StatefulFileHandler
{
  /**
   * Used by every file chooser, directory listing and open dialog in this class. Its description
   * is filled in by the static block from the resource bundle.
   */
  public static final FileTypeFilter CLASSIFICATION_FILTER = new FileTypeFilter("classification", null);

  /**
   * Created lazily on the first getInstance call.
   */
  private static ClassificationPlugin instance = null;

  private static final Logger LOGGER = LoggerFactory.getLogger(ClassificationPlugin.class);

  /**
   * Resolved once by getClassificationFolder and then reused for the rest of the run.
   */
  private File classificationFolder = null;

  public static final String SPACE_GROUPING_CLASSIFICATION = "spaceGrouping";

  /**
   * Built lazily by getView. getClassificationPanel dereferences it, so it is null until getView
   * has run.
   */
  private DefaultView view = null;

  /**
   * Keyed by classification name. The values are copies made by addToCurrentClassifications, not
   * the instances added to the model. A second classification with the same name replaces the
   * entry. The map is the lookup source only while no model is loaded.
   */
  private final HashMap<String, Classification> currentClassifications = new HashMap<String, Classification>();

  private final NewAction newAction = new NewAction();
  private final OpenAction openAction = new OpenAction();
  private final CloseAction closeAction = new CloseAction();
  private final ShowSettingsDialogAction showSettingsDialogAction = new ShowSettingsDialogAction(this);
  private final ShowCustomizationDialogAction showCustomizationDialogAction = new ShowCustomizationDialogAction(this);

  /**
   * Exposed only through its getter in this class. The map below is handled the same way.
   */
  private final DataSourceRequirementSolutionMap dataSourceRequirementSolutionMap =
      new DataSourceRequirementSolutionMap();

  private final DataSourceRequirementSolutionMap defaultNamesDataSourceRequirementSolutionMap =
      new DataSourceRequirementSolutionMap();

  /**
   * Created lazily by getOpenRecommendedClassificationsAction.
   */
  private OpenRecommendedClassificationsAction openRecommendedClassificationsAction = null;

  /**
   * Keys are weakly held, so an entry disappears once its classification is no longer strongly
   * referenced elsewhere. showSettings uses this map to bring an existing visible dialog to the
   * front instead of opening a second one for the same classification.
   */
  private final WeakHashMap<Classification, ClassificationSettingsDialog> settingsDialogs = new WeakHashMap<Classification, ClassificationSettingsDialog>();

  /**
   * Runs when the class loads, before any instance exists, so the filter carries its localized
   * description from the start.
   */
  static
  {
    String filterDescription = getResources(ClassificationPlugin.class).getString("ClassificationView.NAME");
    CLASSIFICATION_FILTER.setDescription(filterDescription);
  }

  private String getFileExtension()
  {
    return ".classification";
  }

  /**
   * The first call runs the private constructor, which registers the classification file icon.
   * Later calls return the same object.
   */
  public static ClassificationPlugin getInstance()
  {
    if (instance == null)
    {
      instance = new ClassificationPlugin();
    }
    return instance;
  }

  /**
   * Registers the icon under the ".classification" extension, so open dialogs and
   * JFileChooserExtension.getIcon can show it for classification files.
   */
  private ClassificationPlugin()
  {
    ImageIcon icon = Icons.getIcon("/icons/file/classification_16x16.png");
    SafOpenDialog.registerIcon(getFileExtension(), icon);
  }

  /**
   * Outside viewer sessions, the result is the current role's classification resources, including
   * those not marked fixed.
   */
  @Override
  public Collection<StatefulResource> getRecommendedFiles()
  {
    // A viewer session has no role plug-in (RolePlugin.getInstance() is null), so no recommended files.
    RolePlugin rolePlugin = RolePlugin.getInstance();
    return rolePlugin == null ? Collections.<StatefulResource>emptyList()
        : rolePlugin.getCurrentRole().getClassifications(true);
  }

  public Action getOpenAction()
  {
    return openAction;
  }

  public ShowCustomizationDialogAction getShowCustomizationDialogAction()
  {
    return showCustomizationDialogAction;
  }

  public ShowSettingsDialogAction getShowSettingsDialogAction()
  {
    return showSettingsDialogAction;
  }

  public CloseAction getCloseAction()
  {
    return closeAction;
  }

  /**
   * Returns null when the product model plug-in is absent or has no model. Callers use that null
   * to choose the name-keyed map as a fallback.
   */
  private static SModel getCurrentModel()
  {
    ProductModelHandlingPlugin handlingPlugin = ProductModelHandlingPlugin.getInstance();
    return handlingPlugin != null ? handlingPlugin.getCurrentModel() : null;
  }

  /**
   * Makes the given object the only classification of its name in the model. For example, if the
   * model holds A named "Fire" and B named "Fire" is passed, A is deleted and B is added. Passing
   * A itself changes nothing. With no model or a null argument, nothing happens.
   */
  public void addClassificationToModel(Classification classification)
  {
    if (classification != null)
    {
      SModel model = getCurrentModel();
      if (model != null)
      {
        Classification existing = getClassification(classification.getName());
        if (existing != classification)
        {
          if (existing != null)
          {
            existing.delete();
          }
          model.add(classification);
        }
      }
    }
  }

  /**
   * Stores a copy under the classification's name, refreshes the panel and toolbar, then fires a
   * state event of type 0. The view must already exist, because the panel is read here.
   */
  public void addToCurrentClassifications(Classification classification)
  {
    if (classification != null)
    {
      currentClassifications.put(classification.getName(), classification.createCopy());
      getClassificationPanel().updateData();
      updateToolbar();
      firePlugInStateChangedEvent(new ClassificationPluginStateChangedEvent(this, this, 0, classification));
    }
  }

  /**
   * With a model, the model is scanned into a new HashSet on each call. Without one, the live
   * values view of the map is returned, so callers that close classifications while iterating must
   * copy it first, as closeNonImportedClassifications does.
   */
  public Collection<Classification> getClassifications()
  {
    SModel model = getCurrentModel();
    if (model != null)
    {
      HashSet<Classification> classifications = new HashSet<Classification>();
      model.findAll(Classification.class, SModel.ACCEPT_ALL_FILTER, false, classifications);
      return classifications;
    }
    else
    {
      return currentClassifications.values();
    }
  }

  /**
   * Lists recommended resources that are not open yet. File-backed resources qualify when the file
   * exists and no open classification uses that file. Other resources are opened only to read
   * their name, and qualify when no classification of that name is loaded. For example, if a role
   * recommends a.classification, which is open, and b.classification, which exists but is closed,
   * only b is returned.
   */
  public Vector<StatefulResource> findRecommendedFiles(boolean onlyFixed)
  {
    HashSet<File> existingFiles = new HashSet<File>();
    for (Classification classification : getClassifications())
    {
      File file = classification.getFile();
      if (file != null && file.exists())
      {
        existingFiles.add(file);
      }
    }
    Vector<StatefulResource> result = new Vector<StatefulResource>();

    // With onlyFixed set, resources not marked fixed are skipped before any file check.
    for (StatefulResource resource : getRecommendedFiles())
    {
      if (onlyFixed && !resource.isFixed())
      {
        continue;
      }
      Resource resourceContent = resource.getResource();
      if (resourceContent instanceof ResourceFile)
      {
        File file = ((ResourceFile) resourceContent).getFile();
        if (file != null && !existingFiles.contains(file) && file.exists())
        {
          result.add(resource);
        }
      }
      else
      {
        Classification triedClassification = Classification.openClassification(resource.getResource());
        if (triedClassification != null)
        {
          if (getClassification(triedClassification.getName()) == null)
          {
            result.add(resource);
          }
        }
      }
    }

    // Sorting relies on the natural ordering of StatefulResource, so the order comes from its
    // compareTo.
    Collections.sort(result);
    return result;
  }

  /**
   * Gets the directory where classifications are saved
   * 
   * @return The folder as File
   */
  public File getClassificationFolder()
  {
    // The default path is the user data directory plus the localized "Classifications.DIR"
    // subfolder. The "classification_directory" application path overrides it. The folder is not
    // created here, so callers check exists() before using it.
    if (classificationFolder == null)
    {
      String path = new File(Application.getUserDataDirectory(), getString("Classifications.DIR")).getAbsolutePath();
      classificationFolder = new File(ApplicationPaths.getPath("classification_directory", path));
    }
    return classificationFolder;
  }

  /**
   * With a model, the model's classification entities are scanned in order and the first exact,
   * case-sensitive name match is returned. Entries that exist only in the map are not consulted
   * then. Without a model, the map is used. A null name gives null.
   */
  public Classification getClassification(String name)
  {
    Classification classification = null;
    if (name != null)
    {
      SModel model = getCurrentModel();
      if (model != null)
      {
        for (Enumeration<Classification> en = model
            .getEntities(Classification.class, SModel.ACCEPT_ALL_FILTER, false); en.hasMoreElements();)
        {
          Classification candidate = en.nextElement();
          if (candidate.getName().equals(name))
          {
            return candidate;
          }
        }
      }
      else
      {
        classification = currentClassifications.get(name);
      }
    }
    return classification;
  }

  /**
   * Returns the classification of that name if one is loaded. Otherwise it builds one whose filter
   * covers the given classes across the domains of every SModel in the current model, then
   * registers it in the model and in the map. A current product model must be open, because its
   * SModel children supply the domains.
   */
  public Classification createClassificationIfNeeded(String name, Class... classes)
  {
    Classification classification = getClassification(name);
    if (classification == null)
    {
      Vector<BuildingIndustryDomains> domains = new Vector<BuildingIndustryDomains>();

      SModel[] models = ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll(SModel.class);

      for (SModel model : models)
      {
        BuildingIndustryDomains domain = model.getDomain();
        // Vector.contains compares with equals, so each domain is listed once. For example, two
        // models of domain X and one of domain Y give the list [X, Y].
        if (!domains.contains(domain))
        {
          domains.add(domain);
        }
      }

      // When no SModel is found, the filter falls back to the ANY domain, so the new
      // classification still gets a filter.
      if (domains.size() < 1)
      {
        domains = new Vector<BuildingIndustryDomains>();
        domains.add(BuildingIndustryDomains.ANY);
      }

      Vector filter = FilteringUtils.convertClassesAndDisciplinesToFilter(domains, classes);

      classification = new Classification(name, filter);
      addClassificationToModel(classification);
      addToCurrentClassifications(classification);
    }

    return classification;
  }

  /**
   * Names that are not loaded are skipped silently. The panel and toolbar are refreshed once,
   * after all named classifications are applied.
   */
  public void applyClassifications(Collection<String> names)
  {
    for (String name : names)
    {
      Classification classification = getClassification(name);
      if (classification != null)
        classification.apply();
    }
    getClassificationPanel().updateData();
    updateToolbar();
  }

  /**
   * Saves the given classification with a new name.
   * 
   * @param classification
   *          The classification.
   * @param parent
   *          The parent component.
   * @return <code>true</code> if the classification was saved.
   */
  public boolean saveAsClassification(Classification classification, Component parent)
  {
    // The chooser starts in the classification folder when that folder exists, so a bare file name
    // set below resolves there.
    JFileChooser aFileChooser = getFileChooser(getString("ClassificationPlugin.SaveAsTitle"), false);
    File classFile = classification.getFile();
    if (classFile != null && classFile.exists())
    {
      aFileChooser.setSelectedFile(classFile);
    }
    else
    {
      aFileChooser.setSelectedFile(new File(classification.getName() + getFileExtension()));
    }
    boolean saved = false;
    if (aFileChooser.showDialog(parent, SaeRes.getString("SAVEAS")) == JFileChooser.APPROVE_OPTION)
    {
      File selectedFile = aFileChooser.getSelectedFile();
      if (selectedFile != null)
      {
        // Add extension only if there is no extension
        String fileName = selectedFile.getName();
        // A name without the extension gets it appended. For example, "fire" becomes
        // "fire.classification" and "fire.txt" becomes "fire.txt.classification". A name already
        // ending in the extension is kept.
        if (!fileName.endsWith(getFileExtension()))
        {
          File path = selectedFile.getParentFile();
          selectedFile = new File(path, fileName + getFileExtension());
        }
        File oldFile = classification.getFile();
        // The chosen file is set before saving, because saveClassification writes to the
        // classification's own file. If the save fails, saveClassification clears the file and the
        // line below puts the previous file back.
        classification.setFile(selectedFile);
        saved = saveClassification(classification, parent);
        if (!saved)
          classification.setFile(oldFile);
      }
    }
    return saved;
  }

  /**
   * Without a file, this delegates to save-as. Save-as sets a file and calls back here, or returns
   * false on cancel, so the two methods do not loop. With a file, a copy is serialized over that
   * file with ObjectOutputStream.
   */
  public boolean saveClassification(Classification classification, Component parent)
  {
    File classificationFile = classification.getFile();
    boolean saved = false;
    if (classificationFile == null)
    {
      saved = saveAsClassification(classification, parent);
    }
    else
    {
      // The flag is cleared before writing. On failure it is set again and the file reference is reset.
      classification.setModified(false);
      // The copy is taken after the modified flag has been cleared on the open classification.
      Classification saveable = classification.createCopy();
      if (classificationFile != null)
      {
        // Only the copy that is written loses the imported flag; the open classification keeps its
        // own.
        saveable.setImported(false);
        try
        {
          ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(classificationFile));
          try
          {
            out.writeObject(saveable);
          }
          finally
          {
            // The stream is closed in finally, so it is released even when writeObject throws. The
            // IOException then reaches the catch below.
            out.close();
          }
          saved = true;
        }
        catch (IOException ex)
        {
          // The error dialog shows the absolute path. The modified flag comes back, and clearing
          // the file makes the next save go through the save-as chooser.
          showSaveError(parent, classificationFile, ex);
          classification.setModified(true);
          classification.setFile(null);
          return false;
        }
      }
    }
    return saved;
  }

  private void showSaveError(Component component, File file, Exception exception)
  {
    // The message uses keys from the inherited res bundle, formatted with the file's absolute
    // path.
    String message = MessageFormat.format(res.getString("SaveAsModelAction.CANNOT_WRITE_MESSAGE"),
        file.getAbsolutePath()); //$IS18N$
    String title = res.getString("SaveAsModelAction.CANNOT_WRITE_TITLE"); //$IS18N$
    JOptionPane.showMessageDialog(component, message, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * initialize resources
   * 
   * @param locale
   *          Locale
   * @return resource bundle
   */
  @Override
  public ResourceBundle initResources(Locale locale)
  {
    // getBundle is called without the locale argument, so the bundle resolves against the JVM
    // default locale.
    return ResourceBundle
        .getBundle("com.renlerex.saf.plugins.classificationplugin.res.ClassificationPlugin");
  }

  /**
   * Application exiting
   */
  @Override
  public void exit()
  {
    return;
  }

  /**
   * Only names that getClassification cannot find are searched. A name found nowhere is ignored,
   * because the boolean result is dropped.
   */
  private void ensureClassificationsLoaded(Collection<String> names)
  {
    for (String classificationName : names)
    {
      Classification classification = getClassification(classificationName);
      if (classification == null)
      {
        findAndLoadClassification(classificationName);
      }
    }
  }

  /**
   * Handles PlugIn events.
   * 
   * @param event
   *          PlugIn state changed event
   */
  @Override
  public void update(PluginStateChangedEvent event)
  {
    // Dispatches on the event class. Only one branch applies per event.
    if (event instanceof ModelHandlingPluginStateChangedEvent)
    {
      // Only events from the product model plug-in drive opening, closing and modifying.
      if (event.getPlugin() == ProductModelHandlingPlugin.getInstance())
      {
        ModelHandlingPluginStateChangedEvent modelEvent = (ModelHandlingPluginStateChangedEvent) event;
        if (modelEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_OPENED)
        {
          SModel model = getCurrentModel();
          if (model != null)
          {
            // Extension properties on entities are turned into classifications before the toolbar
            // and panel refresh, so the view already shows them.
            importExtensionProperties(model);
          }
          updateToolbar();
          getClassificationPanel().updateData();
        }
        else if (modelEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
        {
          // Non-imported classifications are closed. Every visible settings dialog is then hidden
          // and the registry is emptied, because those dialogs refer to the closed model.
          closeNonImportedClassifications();
          updateToolbar();
          getClassificationPanel().updateData();
          for (Iterator<ClassificationSettingsDialog> iterator = settingsDialogs.values().iterator(); iterator.hasNext();)
          {
            ClassificationSettingsDialog dialog = iterator.next();
            if (dialog.isVisible())
              dialog.setVisible(false);
          }
          settingsDialogs.clear();
        }
        else if (modelEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
        {
          getClassificationPanel().updateData();
          // Visible dialogs drop entities deleted from the model. Hidden dialogs are removed
          // through the iterator, so the next showSettings builds a fresh one.
          for (Iterator<ClassificationSettingsDialog> iterator = settingsDialogs.values().iterator(); iterator.hasNext();)
          {
            ClassificationSettingsDialog dialog = iterator.next();
            if (dialog.isVisible())
            {
              dialog.removeDeletedEntities();
            }
            else
            {
              iterator.remove();
            }
          }
        }
      }
      else if (event.getPlugin() == CheckingPlugin.getInstance() || event.getPlugin() == ItoPlugin.getInstance())
      {
        // This still lies inside the ModelHandlingPluginStateChangedEvent branch, so the cast
        // holds. The checking or ITO plug-in's required classification names are loaded when its
        // model opens.
        if (((ModelHandlingPluginStateChangedEvent) event).getType() == ModelHandlingPluginStateEventTypes.MODEL_OPENED)
        {
          ensureClassificationsLoaded(((ModelHandlingPlugin) event.getPlugin()).getRequiredClassificationNames());
        }
      }
    }
    else if (event instanceof CadPluginStateChangedEvent)
    {
      CadPluginStateChangedEvent cadEvent = (CadPluginStateChangedEvent) event;
      if (cadEvent.getType().equals(CadPluginStateEventTypes.IMPORT_ENDED))
      {
        // For a fresh model, the role's fixed classifications are opened first, so the loop below
        // re-reads and reapplies them too.
        if (cadEvent.isFreshModel())
          this.openFixedRoleClassifications();

        ArrayList<Classification> importedClassifications = new ArrayList<Classification>();
        for (Classification classification : getClassifications())
        {
          // Each open classification calls setClassesFromIFC and then apply against the imported
          // model.
          classification.setClassesFromIFC();
          classification.apply();
        }
        getCloseAction().closeClassifications(getClassificationPanel(),
            importedClassifications.toArray(new Classification[importedClassifications.size()]));
        updateToolbar();
      }
    }
    else if (event instanceof RolePluginStateChangedEvent)
    {
      if (((RolePluginStateChangedEvent) event).getType() == RolePluginStateChangedEvent.Type.CurrentRoleChanged)
      {
        // A role change reopens the fixed role classifications only while a model is loaded.
        if (ProductModelHandlingPlugin.getInstance().isModel())
          this.openFixedRoleClassifications();
      }
    }
    else if (event instanceof HyperlinkPluginStateChangedEvent)
    {
      // Hyperlink changes only need a repaint; the data is unchanged.
      getClassificationPanel().repaint();
    }
  }

  /**
   * Rebuilds the map under each classification's current name, so lookups work after a rename. For
   * example, an entry stored under "Old" whose classification is now named "New" becomes reachable
   * as "New". When two values now share a name, the one inserted later replaces the other.
   */
  public void updateCurrentClassifications()
  {
    ArrayList<Classification> classifications = new ArrayList<Classification>();
    classifications.addAll(currentClassifications.values());
    currentClassifications.clear();
    for (Classification classification : classifications)
    {
      currentClassifications.put(classification.getName(), classification);
    }
  }

  /**
   * Searches in this order, stopping at the first classification whose name matches: the role's
   * recommended resources, then the role root's "Classifications" folder and its subfolders, then
   * the user classification folder, then each resource provider. The processedFiles set is shared
   * across the stages, so a resource already tried is not opened again. A match is added and
   * applied through addAndApply.
   */
  private boolean findAndLoadClassification(String name)
  {
    RolePlugin rolePlugin = RolePlugin.getInstance();
    Role role = null;
    HashSet<Resource> processedFiles = new HashSet<Resource>();
    if (rolePlugin != null && rolePlugin.isRole())
    {
      role = rolePlugin.getCurrentRole();
      List<StatefulResource> roleClassifications = role.getClassifications(true);
      List<Resource> resources = new ArrayList<Resource>(roleClassifications.size());

      for (StatefulResource resource : roleClassifications)
      {
        resources.add(resource.getResource());
      }
      if (searchResources(name, resources, processedFiles))
      {
        return true;
      }

      File rootPath = role.getRootPath();
      File classificationsDir = new File(rootPath, "Classifications");
      if (classificationsDir.exists())
      {
        File[] roleFiles = classificationsDir.listFiles(CLASSIFICATION_FILTER);
        if (roleFiles != null)
        {
          // The role folder's files are appended to the list of recommended resources. The
          // repeated search skips the entries already tried, through processedFiles.
          collectClassificationResources(resources, roleFiles); // include subfolders of Classifications
          if (searchResources(name, resources, processedFiles))
          {
            return true;
          }
        }
      }
    }

    // The classifications might be in the Classifications folder
    File classificationFolder = getClassificationFolder();
    if (classificationFolder.exists())
    {
      // listFiles returns null when the folder cannot be read, hence the check before collecting.
      File[] fileList = classificationFolder.listFiles(CLASSIFICATION_FILTER);
      if (fileList != null)
      {
        ArrayList<Resource> resources = new ArrayList<Resource>();
        collectClassificationResources(resources, fileList);
        if (searchResources(name, resources, processedFiles))
        {
          return true;
        }
      }
    }

    // try to find the classification from external resource providers
    for (ResourceProvider resourceProvider : ExtensionHandler.getInstance().getResourceProviders())
    {
      // we return the first one found
      List<Resource> resources = resourceProvider.getResources(ResourceType.Classification.name());
      if (searchResources(name, resources, processedFiles))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks depth first. Regular files become classification ResourceFiles, and directories that the
   * filter lets through are searched recursively. The order follows listFiles, which gives no
   * fixed order.
   */
  private void collectClassificationResources(List<Resource> resources, File[] roleFiles)
  {
    for (File file : roleFiles)
    {
      if (file.isFile())
      {
        resources.add(new ResourceFile(file, ResourceType.Classification.name()));
      }
      else if (file.isDirectory())
      {
        File[] subFolderFiles = file.listFiles(CLASSIFICATION_FILTER);

        if (subFolderFiles != null)
        {
          collectClassificationResources(resources, subFolderFiles);
        }
      }
    }
  }

  /**
   * Each resource is marked as processed before it is opened, so a resource that fails to open or
   * has a different name is not tried again in a later stage. Resources that do not exist are
   * skipped without being opened.
   */
  private boolean searchResources(String name, List<Resource> resources, HashSet<Resource> processedFiles)
  {
    for (Resource resource : resources)
    {
      if (processedFiles.contains(resource))
      {
        continue;
      }
      processedFiles.add(resource);

      if (resource.exists())
      {
        Classification classification = Classification.openClassification(resource);
        if (classification != null && classification.getName().equals(name))
        {
          addAndApply(classification);
          return true;
        }
      }
    }

    return false;
  }

  private void closeNonImportedClassifications()
  {
    // The collection is copied because closing removes entries from the map and the model.
    // Imported classifications are taken out of the copy, so they stay open after the model
    // closes.
    Collection<Classification> classifications = new ArrayList<Classification>(getClassifications());
    for (Iterator<Classification> iterator = classifications.iterator(); iterator.hasNext();)
    {
      if (iterator.next().isImported())
      {
        iterator.remove();
      }
    }
    getCloseAction().closeClassifications(getClassificationPanel(),
        classifications.toArray(new Classification[classifications.size()]));
  }

  /**
   * Does nothing in viewer sessions. For each fixed resource of the current role whose
   * classification is not loaded, an existing resource is queued for opening and a missing one is
   * reported by location. The HashSet removes duplicate resources.
   */
  private void openFixedRoleClassifications()
  {
    if (!Session.isViewer())
    {
      RolePlugin plugin = RolePlugin.getInstance();
      HashSet<Resource> fixedFilesResources = new HashSet<Resource>();

      if (plugin.isRole())
      {
        Role role = plugin.getCurrentRole();
        List<StatefulResource> recommended = role.getClassifications(true);
        StringBuffer missingFiles = new StringBuffer();
        for (StatefulResource resource : recommended)
        {
          if (resource.isFixed())
          {
            Resource res = resource.getResource();
            Classification classification = Classification.openClassification(res);
            if (classification != null && getClassification(classification.getName()) == null)
            {
              if (res.exists())
                fixedFilesResources.add(res);
              else
                missingFiles.append("\n" + res.getLocation());
            }
          }
        }
        if (missingFiles.length() > 0)
        {
          // The report is the localized header followed by one line per missing location. It is
          // shown as a dialog when modal popups are allowed, and logged as an error otherwise.
          StringBuffer message = new StringBuffer(getString("MISSING_FILES")).append(missingFiles);
          if (Application.getApplication().showModalPopupDialogs())
          {
            JOptionPane.showMessageDialog(Application.getApplication().getFrame(), message,
                getString("MISSING_FILES_TITLE"), JOptionPane.INFORMATION_MESSAGE);
          }
          else
          {
            LOGGER.error("{}", message.toString());
          }
        }
      }
      // An empty list makes openClassifications return without refreshing, which is why the panel
      // is updated explicitly afterwards.
      openClassifications(getClassificationPanel(), new ArrayList<Resource>(fixedFilesResources));
      getClassificationPanel().updateData();
    }
  }

  public OpenRecommendedClassificationsAction getOpenRecommendedClassificationsAction()
  {
    if (openRecommendedClassificationsAction == null)
    {
      openRecommendedClassificationsAction = new OpenRecommendedClassificationsAction();
    }
    return openRecommendedClassificationsAction;
  }

  /**
   * Turns the per-entity "SMC_CLASSIFICATION" property set into classification assignments. A
   * ".automatic" suffix gives source SETTING and ".manual" gives MANUAL; otherwise the full name
   * is used and the source stays null. For example, "Fire.manual" = "A1" assigns value "A1" under
   * classification "Fire" with source MANUAL.
   */
  private void importExtensionProperties(SModel model)
  {
    Enumeration<SEntity> entities = model.getEntities(SEntity.class);
    while (entities.hasMoreElements())
    {
      SEntity entity = entities.nextElement();
      PropertySet property = (PropertySet) entity.getExtensionProperty("SMC_CLASSIFICATION");
      if (property != null)
      {
        for (Iterator<Property<?>> iterator = property.getProperties(); iterator.hasNext();)
        {
          Property<?> prop = iterator.next();
          Object value = prop.getValue();
          String classValue = value != null ? value.toString() : null;
          String name = prop.getName();
          ClassificationReference.Source source = null;

          if (name.endsWith(".automatic"))
          {
            // Only the suffix is cut. A property named just ".automatic" becomes an empty name and
            // is skipped by the check below.
            name = name.substring(0, name.length() - ".automatic".length());
            source = ClassificationReference.Source.SETTING;
          }
          else if (name.endsWith(".manual"))
          {
            name = name.substring(0, name.length() - ".manual".length());
            source = ClassificationReference.Source.MANUAL;
          }

          // Properties with an empty name, or with a null or empty value, are ignored.
          if (name != null && name.length() > 0 && classValue != null && classValue.length() > 0)
          {
            // Get classification
            Classification classification = getClassification(name);

            // Classification has not been imported before
            if (classification == null)
            {
              // Create classification
              Vector filter = FilteringUtils.convertClassesToClassFilters(new Class[]
              {
                entity.getClass()
                });
              classification = new Classification(name, filter);

              // The new classification is added straight to the model and starts with a class
              // filter for this entity's class. It does not get a map copy, and no plug-in event
              // fires.
              model.add(classification);
            }
            else if (classification instanceof DefaultClassification)
            {
              ((DefaultClassification) classification).addClass(entity.getClass());
            }
            // Set classification
            classification.setClassification(entity, classValue, null, source);
          }
        }
        // The property set is removed after all of its entries are processed, so opening the model
        // again does not repeat the import.
        entity.removeExtensionProperty("SMC_CLASSIFICATION");
      }
    }
  }

  /**
   * Gets the currently active classifications view
   * 
   * @return The active classifications view as ClassificationPluginPanel
   */
  public ClassificationPluginPanel getClassificationPanel()
  {
    // The cast depends on getView having set a ClassificationPluginPanel as the view panel.
    // Calling this before getView fails on the null view.
    return (ClassificationPluginPanel) view.getViewPanel();
  }

  /**
   * Returns the view for the plugin
   * 
   * @return The plugin's view
   */
  public DefaultView getView()
  {
    // The view is built once. The panel must be set before the toolbar code, because the toggle
    // and selection actions are read from getClassificationPanel. The New action is added only for
    // the main user.
    if (view == null)
    {
      String viewName = getResources().getString("ClassificationView.NAME");
      view = new DefaultView("CLASSIFICATION_PLUGIN_VIEW", viewName, 0);
      ImageIcon icon = Icons.getIcon(getResources().getString(
          "ClassificationView.SMALL_ICON"));
      view.setIcon(icon);
      view.setViewPanel(new ClassificationPluginPanel());
      String toolBarName = getResources().getString("ClassificationView.NAME");
      DefaultViewToolBar toolBar = new DefaultViewToolBar(toolBarName);

      // Show toggles
      toolBar.addToggles(new AbstractToggleAction[]
          {
            getClassificationPanel().getShowModelHierarchyToggleAction(),
            getClassificationPanel().getShowClassificationHierarchyToggleAction()
          }, 1);

      toolBar.addSeparator();

      if (DefaultPlugIn.isSMCMainUser())
      {
        toolBar.add(newAction);
      }
      toolBar.add(getOpenRecommendedClassificationsAction());
      toolBar.add(closeAction);

      toolBar.addSeparator();

      toolBar.add(getClassificationPanel().getVisualizationToggleAction());
      toolBar.add(getShowSettingsDialogAction());
      toolBar.add(getShowCustomizationDialogAction());

      toolBar.addSeparator();

      toolBar.add(getClassificationPanel().getAddToSelectionAction());
      toolBar.add(getClassificationPanel().getRemoveFromSelectionAction());
      toolBar.add(getClassificationPanel().getSetToSelectionAction());

      view.setToolBar(toolBar);
    }
    return view;
  }

  /**
   * Get combination of resource requirement and solution
   * 
   * @return the data source requirement solution map
   */
  public DataSourceRequirementSolutionMap getDataSourceRequirementSolutionMap()
  {
    return dataSourceRequirementSolutionMap;
  }

  public DataSourceRequirementSolutionMap getDefaultNamesDataSourceRequirementSolutionMap()
  {
    return defaultNamesDataSourceRequirementSolutionMap;
  }

  /**
   * Gets a JFileChooser dialog that is configured to select only classification files
   * 
   * @param title
   *          The title for the dialog
   * @param allowMultiSelect
   *          Multi file selection allowed or not
   * @return The file chooser dialog
   */
  public JFileChooser getFileChooser(String title, boolean allowMultiSelect)
  {
    // The chooser starts in the classification folder when it exists. A trailing "..." is removed
    // from the title, so "Save As..." becomes "Save As".
    JFileChooserExtension fileChooser = new JFileChooserExtension(ResourceType.Classification.name());

    fileChooser.setFileFilter(CLASSIFICATION_FILTER);
    File classificationFolder = getClassificationFolder();
    if (classificationFolder.exists())
    {
      fileChooser.setCurrentDirectory(classificationFolder.getAbsoluteFile());
    }

    // Multi file selection allowed?
    fileChooser.setMultiSelectionEnabled(allowMultiSelect);

    // Set dialog title
    if (title.endsWith("...")) //$NON-NLS-1$
    {
      title = title.substring(0, title.length() - 3);
    }
    fileChooser.setDialogTitle(title);
    return fileChooser;
  }

  /**
   * Loads the classifications from the given files. Calls {@link #openClassifications(Component, List)}.
   * 
   * @param parent
   *          Dialog parent component
   * @param files
   *          The classification files
   * @return Opened classifications
   */
  public Classification[] openClassifications(Component parent, File[] files)
  {
    // Each file is wrapped as a classification ResourceFile, so both overloads share one loading
    // path. The array itself must not be null, because its length is read.
    List<Resource> resources = new ArrayList<Resource>(files.length);
    for (File file : files)
    {
      resources.add(new ResourceFile(file, ResourceType.Classification.name()));
    }
    return openClassifications(parent, resources);
  }

  /**
   * Opens a new classifications from the given resources. After adding the classification to the model, its classification is updated (reapplied). Note that the
   * validation is not done here.
   * 
   * @param parent
   *          Dialog parent component
   * @param resources
   *          The classification resources
   * @return Opened classifications
   */
  public Classification[] openClassifications(Component parent, List<Resource> resources)
  {
    // Each resource is opened on its own: an exception from one shows an error dialog and the loop
    // moves on to the next. updated is ORed across resources, so the panel and toolbar refresh
    // once if anything loaded. A null or empty list gives an empty array.
    boolean updated = false;
    ArrayList<Classification> openedClassifications = new ArrayList<Classification>();
    if (resources != null && resources.size() > 0)
    {
      // Try to construct all classifications
      for (Resource resource : resources)
      {
        try
        {
          updated |= openResource(parent, resource, openedClassifications);
        }
        catch (Exception ex)
        {
          // Show error message
          JOptionPane.showMessageDialog(parent, getString("ClassificationPlugin.ClassificationFailed.Msg", resource),
              getString("ClassificationPlugin.ClassificationFailed.Title"), JOptionPane.ERROR_MESSAGE); //$IS18N$
          ex.printStackTrace();
        }
      }
      // We have now loaded all the classifications we managed to open
      if (updated)
      {
        getClassificationPanel().updateData();
        updateToolbar();
      }
    }
    return openedClassifications.toArray(new Classification[openedClassifications.size()]);
  }

  private boolean openResource(Component parent, Resource resource, ArrayList<Classification> openedClassifications)
  {
    // A resource that cannot be read yields null and is skipped, leaving updated false.
    Classification classification = Classification.openClassification(resource);
    boolean updated = false;
    if (classification != null)
    {
      // Check if already loaded
      Classification previous = getClassification(classification.getName());
      // If a classification of that name is loaded and modal popups are allowed, the user is asked
      // whether to revert. Answering No keeps the loaded one and returns it without reloading.
      // Without popups, the loaded one is always replaced.
      if (previous != null && Application.getApplication().showModalPopupDialogs())
      {
        String name = Utils.shortenStringToMaxLength(classification.getLocalizedName(), 40);
        Object[] messageArgs =
          {
            name
          };
        String title = getResources().getString("ClassificationView.NAME");
        if (JOptionPane.showConfirmDialog(parent, MessageFormat.format(getResources().getString(
            "OpenAction.REVERT_CLASSIFICATION"), messageArgs), title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) //$IS18N$
          classification = null;
      }

      if (classification != null)
      {
        addAndApply(classification);
        updated = true;
        openedClassifications.add(classification);
      }
      else if (previous != null)
      {
        // Return previous classification if not reloading
        openedClassifications.add(previous);
      }
    }
    return updated;
  }

  /**
   * Configures, registers and applies the classification for the model. Fires a {@link ClassificationPluginStateChangedEvent}.
   */
  private void addAndApply(Classification classification)
  {
    // Registration happens before apply. The type 0 event from addToCurrentClassifications fires
    // before the classification is applied, and the type 1 event fires after.
    addClassificationToModel(classification);
    addToCurrentClassifications(classification); // This causes a ClassificationPluginStateChangedEvent to be fired
    classification.apply();
    firePlugInStateChangedEvent(new ClassificationPluginStateChangedEvent(this, this, 1,
        classification));
  }

  /**
   * Updates the toolbar status.
   */
  public void updateToolbar()
  {
    // Settings and Close need at least one classification. The visualization and hierarchy toggles
    // also need a model. Customization additionally needs a non-locked classification and a
    // selected panel row. For example, with a model, one locked classification and a selected row,
    // Settings is on and Customization is off.
    boolean modelOrScKNFileOpen = (getClassifications().size() > 0);
    boolean enable = ProductModelHandlingPlugin.getInstance().isModel();
    boolean isReferenceSelected = getClassificationPanel().getSelectedRows().length > 0;

    getShowSettingsDialogAction().setEnabled(modelOrScKNFileOpen);
    getCloseAction().setEnabled(modelOrScKNFileOpen);
    // Passing null lets the recommended-classifications action recompute its own enabled state.
    getOpenRecommendedClassificationsAction().reactToPluginEvent(null);
    getShowCustomizationDialogAction().setEnabled(
        modelOrScKNFileOpen && enable && getNonLockedClassifications().size() > 0 && isReferenceSelected);

    // Update rest of action buttons
    ClassificationPluginPanel classificationPanel = getClassificationPanel();
    classificationPanel.getVisualizationToggleAction().setEnabled(modelOrScKNFileOpen && enable);
    classificationPanel.getShowModelHierarchyToggleAction().setEnabled(modelOrScKNFileOpen && enable);
    classificationPanel.getShowClassificationHierarchyToggleAction().setEnabled(modelOrScKNFileOpen && enable);
  }

  /**
   * @return list of classifications that doesn't have "locked" attribute set to "true".
   */
  public ArrayList<Classification> getNonLockedClassifications()
  {
    ArrayList<Classification> nonLockedClassifications = new ArrayList<Classification>();
    for (Classification ref : getClassifications())
    {
      if (!ref.isLocked())
      {
        nonLockedClassifications.add(ref);
      }
    }
    return nonLockedClassifications;
  }

  /**
   * Only the main user gets modified classifications back; for everyone else the list is empty, so
   * no save prompt appears. A classification must be both modified and savable to be listed.
   */
  public Vector<Classification> getModifiedClassifications()
  {
    Vector<Classification> classifications = new Vector<Classification>();

    if (DefaultPlugIn.isSMCMainUser())
    {
      for (Classification classification : getClassifications())
      {
        if (classification.isModified() && classification.isSavable())
        {
          classifications.add(classification);
        }
      }
    }

    return classifications;
  }

  @Override
  public CommitablePanel getCommitablePanelForClosing(boolean sessionClosing)
  {
    // Offers a save panel with every modified savable classification checked. It returns null when
    // there is nothing to save.
    if (DefaultPlugIn.isSMCMainUser())
    {
      Vector<Classification> modifiedFiles = getModifiedClassifications();

      if (modifiedFiles != null && modifiedFiles.size() > 0)
      {
        return getCloseAction().createSavePanel(modifiedFiles);
      }
    }
    return null;
  }

  @Override
  public Vector<?> getModifiedFiles()
  {
    return getModifiedClassifications();
  }

  /**
   * Returns whether closing may go on. A null vector returns true at once. For one file, Yes
   * saves, and the save result decides; No discards and returns true; Cancel or closing the dialog
   * returns false. For several files, button 1 commits the checked ones, button 0 stops closing,
   * and any other value lets closing go on without saving.
   */
  @Override
  public boolean launchSavingDialog(Vector<?> modifiedFiles, Component parent)
  {
    if (modifiedFiles == null)
    {
      return true;
    }

    boolean theyWantsToClose = true;

    if (modifiedFiles.size() == 1)
    {
      Classification classification = (Classification) modifiedFiles.get(0);
      Object[] messageArgs =
        {
          classification.getName()
        };
      String message = getString("ClassificationPlugin.CloseAction.Message", messageArgs); //$IS18N$
      String title = getString("ClassificationPlugin.CloseAction.Title"); //$IS18N$
      // Get the answer
      int result = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE);

      if (result == JOptionPane.YES_OPTION)
      {
        // Save changes
        File file = classification.getFile();
        // A file that exists on disk is saved in place; otherwise the save-as chooser asks for a
        // location.
        if (file != null && file.exists())
          theyWantsToClose = saveClassification(classification, parent);
        else
          theyWantsToClose = saveAsClassification(classification, parent);
      }
      else if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
      {
        // You canceled!
        theyWantsToClose = false;
      }
      // else Discard      
    }
    else if (!modifiedFiles.isEmpty())
    {
      SaveClassificationsPanel saveComparePanel = new SaveClassificationsPanel(modifiedFiles, /*allChecked*/false, /*uniqueTreeName*/
      null, Icons.getIcon("/icons/file/classification_16x16.png"));

      List<CommitablePanel> panelCollection = Arrays.asList(saveComparePanel);

      // Show dialog
      CommitChangesDialog ccDialog = new CommitChangesDialog(panelCollection, getString(
          "ClassificationPlugin.CloseAction.dialogTitle")); //$IS18N$

      Ui.setLocationRelativeToComponent(ccDialog, parent, 0.5, 0.5, true);
      ccDialog.setVisible(true);
      int buttonClicked = ccDialog.getButton();

      if (buttonClicked == 1)
      {
        theyWantsToClose = saveComparePanel.commit();
      }
      else
      {
        theyWantsToClose = (buttonClicked != 0);
      }
    }

    return theyWantsToClose;
  }

  /**
   * Shows icons registered in SafOpenDialog for its resource type, falling back to the standard
   * icon when none is registered. For save-type dialogs, it asks for confirmation before approving
   * an existing file.
   */
  public class JFileChooserExtension extends JFileChooser
  {
    private static final long serialVersionUID = 1L;

    private String resourceType;

    public JFileChooserExtension()
    {
      super();
    }

    public JFileChooserExtension(String resourceType)
    {
      super();
      this.resourceType = resourceType;
    }

    @Override
    public Icon getIcon(File file)
    {
      Icon result = null;
      if (file != null && !file.isDirectory())
      {
        result = SafOpenDialog.getResourceIcon(resourceType, file.getName());
      }
      if (result == null)
        result = super.getIcon(file);
      return result;
    }

    @Override
    public void approveSelection()
    {
      if (getDialogType() == JFileChooser.SAVE_DIALOG)
      {
        boolean aproved = true;
        File f = getSelectedFile();
        if (f.exists())
        {
          String shortExportName = f.getName();
          int confirm = JOptionPane.showConfirmDialog(this, ClassificationPlugin.this.getString(
              "ClassificationPlugin.SaveAs.FILE_ALREADY_EXISTS", Utils.shortenStringToMaxLength(shortExportName, 40)),
              "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE); //$IS18N$
          // YES_OPTION is 0, so any other answer, including closing the prompt, leaves the chooser
          // open.
          aproved = 0 == confirm;
        }
        if (aproved)
          super.approveSelection();
      }
      else
        super.approveSelection();
    }
  }

  /**
   * Works only when the settings action reports enough modules. Each classification has at most
   * one dialog: a visible one is brought to the front, otherwise a new dialog replaces any hidden
   * one, is registered, and is centered on the window of the event.
   */
  public void showSettings(final ActionEvent e, Classification classification,
      ClassificationSettingsDialog.Tabs initiallySelectedTab, ClassificationSettingsDialog.Tabs[] tabs, boolean isCustomization)
  {
    if (getShowSettingsDialogAction().isEnoughModules())
    {
      ClassificationSettingsDialog dialog = settingsDialogs.get(classification);
      if (dialog != null && dialog.isVisible())
      {
        dialog.toFront();
      }
      else
      {
        dialog = new ClassificationSettingsDialog(classification, initiallySelectedTab, tabs, isCustomization);
        settingsDialogs.put(classification, dialog);

        Ui.centerInContainer(dialog, AbstractSafAction.getWindowComponentFromEvent(e));
        dialog.setVisible(true);
      }
    }
  }

  public void unregisterSettingsDialog(Classification classification)
  {
    // After removal, the next showSettings for this classification builds a new dialog.
    settingsDialogs.remove(classification);
  }

  /**
   * Takes its name and icon from the model-handling bundle. It creates a classification with an
   * empty name and opens the settings dialog on the General tab with all tabs available. Viewer
   * sessions get nothing.
   */
  private final class NewAction extends AbstractSafAction
  {
    private static final long serialVersionUID = 1L;

    private NewAction()
    {
      super("NewAction", ClassificationPlugin.this.getResources(), 1); //$IS18N$
      ResourceBundle bundle = ModelHandlingPlugin.getResources(ModelHandlingPlugin.class);
      putValue(NAME, bundle.getString("NewAction.NAME")); //$IS18N$
      putValue(SMALL_ICON, Icons.getIcon(bundle.getString("NewAction.SMALL_ICON")));
      setEnabled(true);
    }

    @Override
    public void performAction(ActionEvent e)
    {
      if (Session.isViewer()) // viewer can't create new Classifications
        return;

      Classification classification = new Classification("");
      showSettings(e, classification, ClassificationSettingsDialog.Tabs.General, ClassificationSettingsDialog.Tabs.values(), false);
    }
  }

  private final class OpenAction extends AbstractSafAction
  {
    private static final long serialVersionUID = 1L;

    private OpenAction()
    {
      super("OpenAction", ModelHandlingPlugin.getResources(ModelHandlingPlugin.class), 1); //$IS18N$
      putValue(SHORT_DESCRIPTION, ClassificationPlugin.this.getResources().getString("OpenAction.SHORT_DESCRIPTION"));
      putValue("ShortName", null);
      setEnabled(true);
    }

    @Override
    public void performAction(ActionEvent e)
    {
      // The panel is used as the dialog parent only while it is showing, otherwise the main frame.
      // Selected resources are loaded through openClassifications.
      Container parent = getClassificationPanel().isShowing() ? getClassificationPanel() : Application.getApplication().getFrame();
      SafOpenDialog fileChooser = new SafOpenDialog(parent, ClassificationPlugin.this.getString("ClassificationPlugin.FileChooserTitle"),
          ResourceType.Classification.name(), CLASSIFICATION_FILTER);
      fileChooser.setMultiSelectionEnabled(true);
      fileChooser.setDefaultDirectory(getClassificationFolder());
      if (fileChooser.showOpenDialog() == JFileChooser.APPROVE_OPTION)
      {
        List<Resource> files = fileChooser.getSelectedResources();
        if (files != null)
        {
          openClassifications(parent, files);
        }
      }
    }
  }

  /**
   * The enabled state is set once here and afterwards kept current by updateToolbar.
   */
  public final class CloseAction extends AbstractSafAction
  {
    private static final long serialVersionUID = 1L;

    private CloseAction()
    {
      super("CloseAction", ClassificationPlugin.this.getResources(), 1); //$IS18N$
      ResourceBundle bundle = ModelHandlingPlugin.getResources(ModelHandlingPlugin.class);
      putValue(NAME, bundle.getString("CloseAction.NAME")); //$IS18N$
      putValue(SMALL_ICON, Icons.getIcon(bundle.getString("CloseAction.SMALL_ICON")));
      setEnabled(ClassificationPlugin.this.getClassifications().size() > 0);
    }

    @Override
    public void performAction(ActionEvent e)
    {
      ClassificationPluginPanel p = getClassificationPanel();

      // Checking if there is any kind of unsaved or unapplied changes before closing
      Classification[] classifications = p.getSelectedClassifications(/*root*/true, /*quick*/true);

      // Only the modified classifications among the selection are offered for saving. Unlike the
      // plug-in's getModifiedClassifications, this check does not require savable classifications
      // or the main user.
      Vector<Classification> modifiedClassifications = getModifiedClassifications(new Vector<Classification>(Arrays
          .asList(classifications)));

      // The selection is closed only when the saving dialog allows it.
      if (launchSavingDialog(modifiedClassifications, getWindowComponentFromEvent(e)))
      {
        closeClassifications(p, classifications);
        updateToolbar();
      }
    }

    /**
     * Closes the given classifications
     * 
     * @param panel
     *          The classification panel
     * @param classificationsToClose
     *          The classifications to close
     */
    public void closeClassifications(ClassificationPluginPanel panel, Classification[] classificationsToClose)
    {
      // Each classification is removed from the map by name and deleted from the model. One type 2
      // event then carries the whole array, the model is marked modified, and the view refreshes.
      // A null or empty array changes nothing and fires no event.
      boolean modified = false;
      if (classificationsToClose != null && classificationsToClose.length > 0)
      {
        for (Classification classification : classificationsToClose)
        {
          currentClassifications.remove(classification.getName());
          classification.delete();
          modified = true;
        }
      }
      if (modified)
      {
        firePlugInStateChangedEvent(new ClassificationPluginStateChangedEvent(ClassificationPlugin.this, ClassificationPlugin.this,
            2, classificationsToClose));
        ProductModelHandlingPlugin.getInstance().setModelModified(true);
        panel.updateData();
        updateToolbar();
      }
    }

    public Vector<Classification> getModifiedClassifications(Vector<Classification> selectedClassifications)
    {
      Vector<Classification> mf = new Vector<Classification>();

      if (selectedClassifications != null && !selectedClassifications.isEmpty())
      {
        for (Classification classification : selectedClassifications)
        {
          if (classification.isModified())
          {
            mf.add(classification);
          }
        }
      }

      return mf;
    }

    private CommitablePanel createSavePanel(Vector<Classification> cf)
    {
      String key = "SaveClassificationsPanel.panelName";
      // The singular panel name is used when exactly one classification is listed. The panel
      // starts with every entry checked.
      if (cf.size() == 1)
        key = "SaveClassificationsPanel.panelName.OnlyOne";

      ClassificationPlugin p = ClassificationPlugin.getInstance();

      return new SaveClassificationsPanel(cf, /*allChecked*/true, p.getString(key), Icons.getIcon("/icons/file/classification_16x16.png")); //$IS18N$
    }
  }
}
