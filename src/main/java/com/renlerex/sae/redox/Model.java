package com.renlerex.sae.redox;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.smp.UserInfo;
import com.renlerex.sae.smp.UserInfo.LicenseType;
import com.renlerex.sae.util.Utils;
import com.renlerex.sae.util.Version;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.util.filters.AcceptAllFilter;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.sai.pmi.IVersion;
import com.renlerex.sai.pmi.Savable;
import com.renlerex.smc.services.model.SMCModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A model holding entities grouped by their class, possibly with sub models. Models are saved to
 * and opened from zipped model files.
 */
@ExtensionInterface
public class Model extends Entity implements IModel, Savable
{
  /**
   * The logger for model class.
   */
  private static final Logger logger2 =
      LoggerFactory.getLogger(Model.class);

  /**
   * The last id given out to an entity.
   */
  private int lastId;
  /** The last issue id given out; restored from the issues read, see registerIssueId. */
  private transient int lastIssueId;

  /**
   * The location of the file that the data was last read from or saved to.
   */
  private File file;

  /**
   * The uuid of the model, created with the model.
   */
  private UUID modelUuid = UUID.randomUUID();

  /**
   * Time of the last modification in milliseconds.
   */
  private transient long modificationTime = 0;

  /**
   * Cached property sets.
   */
  private transient Collection<PropertySet> cachedPropertySets;

  /**
   * The license type that saved this model.
   */
  private transient LicenseType savedType = null;

  /**
   * Is this model savable.
   */
  private boolean savable = true;

  /**
   * The number of backup files for the model.
   */
  private static int backupFileAmount = 2;

  /**
   * Replacement relation classes by model class.
   */
  private static final HashMap<Class<? extends Model>,
          HashMap<Class<? extends Relation>, Class<? extends Relation>>> replacedRelations =
          new HashMap<Class<? extends Model>, HashMap<Class<? extends Relation>, Class<? extends Relation>>>();

  /**
   * Does nothing.
   *
   * @param modelClass the model class
   * @param oldXClass the old relation class
   * @param newXClass the new relation class
   */
  public static void addReplacedRelation(final Class<? extends Model> modelClass,
                                         final Class<? extends Relation> oldXClass,
                                         final Class<? extends Relation> newXClass)
  {
  }

  /**
   * Model version.
   */
  private Version version = new Version();

  private transient boolean isNew = true;

  /**
   * True if a backup for this model has been made in this session.
   */
  private transient boolean backupMade = false;

  private transient boolean modified = true;

  private static String lastZipComment = null;

  /**
   * A list of entities sorted by their id.
   */
  private transient Vector sortedEntities;

  /**
   * A map of entities keyed by their uuid.
   */
  private transient Map<UUID, Entity> entitiesByUuid;

  /**
   * Relations to be stored.
   */
  private transient Collection<Relation> relationsStore;

  private Map<String, ExternalFile> externalFiles = new HashMap<String, ExternalFile>(1);

  static final long serialVersionUID = -6098047273744196882L;

  private int versionOnStream = 2;

  /**
   * The class nodes of the entities.
   */
  private Vector<ClassNode> classes = new Vector<ClassNode>();

  /**
   * Properties followed by their dependencies and a null, written with the model.
   *
   * @see Model#restorePropertyLinks(Vector, Map)
   */
  private transient Vector<Property<?>> pendingProperties = null;

  private String shortName = null;

  private static final String[] shortNameLetters = new String[]{"A", "B", "C", "D", "E", "F", "G",
          "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
          "S", "T", "U", "V", "W", "X", "Y", "Z"};

  /**
   * Accepts all possible entities.
   */
  public static final
        AcceptAllFilter ACCEPT_ALL_FILTER = new AcceptAllFilter();

  /**
   * Enumeration that is empty.
   */
  public static final Enumeration EMPTY_ENUMERATION = new Enumeration()
  {
    @Override
    public boolean hasMoreElements()
    {
      return false;
    }

    @Override
    public Object nextElement()
    {
      throw new NoSuchElementException("No more elements");
    }
  };

  private transient com.renlerex.smc.api.model.Model smcModel = null;

  /**
   * Sets the model version and takes its date as the modification time.
   *
   * @param version the version
   */
  public void setVersion(final Version version)
  {
    if (null != version)
    {
      this.version = version;
      modificationTime = version.getDate().getTime();
    }
  }

  /**
   * Returns the license type that saved the model, or the current license type if none is known.
   *
   * @return the license type
   */
  public LicenseType getSavedType()
  {
    if (null == savedType)
    {
      savedType = UserInfo.getInstance().getType();
    }
    return savedType;
  }

  /**
   * Gets the model version, its date being at least the modification time.
   *
   * @return the version
   */
  @Override
  public IVersion getVersion()
  {
    if (null == version)
    {
      version = new Version();
    }
    version.getDate().setTime(Math.max(modificationTime, version.getDate().getTime()));

    return version;
  }

  /**
   * Gets the is new.
   *
   * @return is the model new (false if model has been saved)
   */
  @Override
  public boolean getIsNew()
  {
    return isNew;
  }

  /**
   * Updates the "is new" status.
   *
   * @param isNew new value of is new
   */
  public void setIsNew(final boolean isNew)
  {
    this.isNew = isNew;
  }

  /**
   * Indicated if model is savable model.
   *
   * @return true if model is savable
   */
  @Override
  public boolean isSavable()
  {
    return savable;
  }

  /**
   * Sets whether the model is savable.
   *
   * @param savable is model savable
   */
  @Override
  public void setSavable(final boolean savable)
  {
    this.savable = savable;
  }

  /**
   * Copies the basic information of the given model. The following is set<br>
   * <ul>
   * <li>External files
   * <li>File
   * <li>Savable
   * <li>Short Name
   * <li>Version
   * </ul>
   *
   * @param m the model where this information is copied from
   */
  public void setBasicInformation(final Model m)
  {
    externalFiles = (m.externalFiles != null) ? new Hashtable<String, ExternalFile>(m.externalFiles)
            : null;
    file = m.file;
    savable = m.savable;
    shortName = m.shortName;
    this.version = new Version(m.version);
  }

  /**
   * Gets the root model.
   *
   * @return the root model
   */
  public Model getRootModel()
  {
    if (getModel() == null)
    {
      return this;
    }
    Model currentModel = getModel();
    Model parentModel = currentModel.getModel();

    while (parentModel != null)
    {
      currentModel = parentModel;
      parentModel = currentModel.getModel();
    }
    return currentModel;
  }

  /**
   * Marks the model as modified.
   */
  @Override
  public void setModified()
  {
    setModified(true);
  }

  /**
   * Sets the modified.
   *
   * @param modified the new modified
   */
  public void setModified(final boolean modified)
  {
    this.modified = modified;
    if (modified)
    {
      modificationTime = System.currentTimeMillis();

    } else
    {
      // Sub models are marked unmodified as well
      Enumeration entities = getEntities(Model.class, Utils.ACCEPT_ALL_FILTER, false);
      while (entities.hasMoreElements())
      {
        ((Model) entities.nextElement()).setModified(modified);
      }
    }
  }

  /**
   * Gets the modification time in milliseconds.
   *
   * @return the modification time
   */
  public long getModificationTime()
  {
    return modificationTime;
  }

  /**
   * Opens model file and returns the model saved in the file.
   *
   * @param f the file
   * @param readOnly open as read only
   * @return model of the file, or null if the file does not exist
   */
  @SneakyThrows
  public static Model openModel(final File f, final boolean readOnly)
  {
    if (f.exists())
    {
      ZipFileAndStream zipFileAndStream = openZipFileAndStream(f);
      if (null == zipFileAndStream)
      {
        zipFileAndStream = getZipFileAndStream(f);
      }

      InputStream is = (zipFileAndStream != null) ? zipFileAndStream.stream : null;
      if (is == null)
      {
        is = new FileInputStream(f);
      }

      final Model model;
      try
      {
        model = readModel(is, f.getName(), readOnly);
        model.setFile(f);
      } finally
      {
        is.close();
        if (zipFileAndStream != null)
        {
          zipFileAndStream.zipFile.close();
        }
      }

      return model;
    }
    return null;
  }

  /**
   * Simplified version of openZipFileAndStream
   *
   * @param f To open resource
   * @return Associated zipfile and inputstream
   */
  @SneakyThrows
  public static ZipFileAndStream getZipFileAndStream(final java.io.File f)
  {
    ZipFile zf = null;
    try
    {
      zf = new ZipFile(f);
      java.io.InputStream is = null;
      ZipEntry ze = null;
      Enumeration entries = zf.entries();
      while (entries.hasMoreElements())
      {
        // Finds the first entry that is not a directory
        ZipEntry zipEntry = (ZipEntry) (entries.nextElement());
        if (!zipEntry.isDirectory())
        {
          lastZipComment = zipEntry.getComment();
          ze = zipEntry;
          break;
        }
      }
      if (ze != null)
      {
        is = zf.getInputStream(ze);
      }
      return new ZipFileAndStream(zf, is);
    } catch (ZipException e)
    {
      logger2.warn("File not saved in the default zipped format: {}", f.getAbsolutePath());
      return null;
    }
  }

  /**
   * Open model.
   *
   * @param r the resource
   * @return the model
   */
  public static Model openModel(final Resource r) throws IOException, ClassNotFoundException
  {
    return openModel(r, false);
  }

  /**
   * For opening resources.
   *
   * @param r the resource
   * @param readOnly open as read only
   * @return read model from resource or null is none found
   */
  @SneakyThrows
  public static Model openModel(final Resource r, final boolean readOnly)
  {
    Model model = null;
    ZipInputStream zis = new ZipInputStream(r.getInputStream());
    ZipEntry ze = zis.getNextEntry();
    if (ze == null)
    {
      zis.close();
      // assume input stream is not zipped
      InputStream is = r.getInputStream();
      try
      {
        model = readModel(is, r.getName(), readOnly);
      } finally
      {
        is.close();
      }
    } else
    {
      if (!ze.isDirectory())
      {
        lastZipComment = ze.getComment();
        try
        {
          model = readModel(zis, r.getName(), readOnly);
        } finally
        {
          zis.close();
        }
        if (r instanceof ResourceFile)
        {
          model.setFile(((ResourceFile) r).getFile());
        }
      }
    }
    if (model != null)
    {
      // Protected resources are not savable
      model.setSavable(!r.isProtected());
    }
    return model;
  }

  /**
   * Reads the model from url.
   *
   * @param url the url
   * @return the model read from the url
   */
  @SneakyThrows
  public static Model openModel(final URL url) throws IOException, ClassNotFoundException
  {
    ZipInputStream zis = new ZipInputStream(url.openStream());
    try
    {
      zis.getNextEntry();
      return readModel(zis, url.toString(), false);
    } finally
    {
      zis.close();
    }
  }

  /**
   * Reads the model from input stream.
   *
   * @param input inputstream
   * @param name the name
   * @param readOnly open as read only
   * @return the model from the stream
   * @throws ClassNotFoundException the class not found exception
   */
  private static Model readModel(final InputStream input,
                                 final String name,
                                 final boolean readOnly)
        throws IOException, ClassNotFoundException
  {
    ProgressMonitorInputStream is = null;
    Model model = null;
    try
    {
      final BufferedInputStream bufferedInputInput = new BufferedInputStream(input);

      final Application application = Application.getApplication();
      Frame frame = null;
      if (application != null)
      {
        frame = application.getFrame();
      } else
      {
        frame = JOptionPane.getRootFrame();
      }
      is = new ProgressMonitorInputStream(frame,
              SaeRes.getString("READINGFILE") + " " + name,
              bufferedInputInput);

      // statistics of model open
      long startTime = System.currentTimeMillis();

      final ObjectInputStream objectIS = new SAEObjectInputStream(is);
      final Object okay = objectIS.readObject();
      if (okay instanceof UserInfo)
      {
        final UserInfo ui = (UserInfo) okay;
        final UserInfo myUI = UserInfo.getInstance();
        final LicenseType type = myUI.getType();
        if (LicenseType.SU.equals(type))
        {
          model = (Model) objectIS.readObject();
          // Record the license type that saved the model
          model.savedType = ui.getType();
          // statistics of model open
          long stopTime = System.currentTimeMillis();
          long timeUsed = stopTime - startTime;
          AnalyticsPlugin.getInstance().track("MODEL_OPEN_DURATION", "Execution times", timeUsed);

        } else if ((type == LicenseType.SMC) || (type == LicenseType.SMC_TRIAL))
        {
          if (ui.getType() == LicenseType.SMC_TRIAL)
          {
            // A model stored by a trial user can only be opened by the same user.
            if (!ui.getUserName().equals(myUI.getUserName()))
            {
              final String emessage = MessageFormat.format(SaeRes.getString(
                      "Model.CannotOpenUserMismatch"),
                      ui.getUserName());
              JOptionPane.showMessageDialog(Application.getApplication().getFrame(),
                      emessage,
                      SaeRes.getString("ERROR"),
                      JOptionPane.ERROR_MESSAGE);
              objectIS.close();
              bufferedInputInput.close();
              throw new IllegalStateException(emessage);
            }
            model = (Model) objectIS.readObject();
            // statistics of model open
            model.savedType = ui.getType();
            long stopTime = System.currentTimeMillis();
            long timeUsed = stopTime - startTime;
            AnalyticsPlugin.getInstance().track("MODEL_OPEN_DURATION", "Execution times", timeUsed);

          } else if (ui.getType() == LicenseType.SMV_FREE || ui.getType() == LicenseType.SMV_PRO)
          {
            final String emessage = SaeRes.getString(
                    "Model.CannotOpenModel");
            JOptionPane.showMessageDialog(Application.getApplication().getFrame(),
                    emessage,
                    SaeRes.getString("ERROR"),
                    JOptionPane.ERROR_MESSAGE);
            objectIS.close();
            bufferedInputInput.close();
            throw new IllegalStateException(emessage);
          }
        } else if ((myUI.getType() == LicenseType.SMV_FREE) || (myUI.getType() == LicenseType.SMV_PRO))
        {
          model = (Model) objectIS.readObject();
          model.savedType = ui.getType();
          // statistics of model open
          long stopTime = System.currentTimeMillis();
          long timeUsed = stopTime - startTime;
          AnalyticsPlugin.getInstance().track("MODEL_OPEN_DURATION", "Execution times", timeUsed);
        }

      } else
      {
        model = (Model) okay;
        model.savedType = LicenseType.SMC;
        // statistics of model open
        long stopTime = System.currentTimeMillis();
        long timeUsed = stopTime - startTime;
        AnalyticsPlugin.getInstance().track("MODEL_OPEN_DURATION", "Execution times", timeUsed);
      }
      objectIS.close();
      bufferedInputInput.close();
      if (model == null)
      {
        return null;
      }
      model.setModified(false); // model is not modified until it is changed
    } catch (Exception e)
    {
      AnalyticsPlugin.getInstance().track("Model", "openModel", e);
      throw e;
    } finally
    {
      if (is != null)
      {
        is.close();
      }
    }
    model.setCalculators();
    return model;
  }

  public static String getLastZipComment()
  {
    return lastZipComment != null ? lastZipComment : "?";
  }

  private static ZipFileAndStream openZipFileAndStream(final java.io.File f) throws IOException
  {
    lastZipComment = null;
    ZipFile zf = null;
    try
    {
      zf = new ZipFile(f);
      final Enumeration et = zf.entries();
      if (!et.hasMoreElements())
      {
        return null;
      }
      ZipEntry ze = (ZipEntry) et.nextElement();
      if (ze.isDirectory())
      {
        return null;
      }

      InputStream is = zf.getInputStream(ze);
      ZipInputStream zis = new ZipInputStream(is);
      ze = zis.getNextEntry();
      if (ze == null || ze.isDirectory())
      {
        zf.close();
        zis.close();
        return null;
      } else
      {
        lastZipComment = ze.getComment();
        return new ZipFileAndStream(zf, zis);
      }
    } catch (ZipException e)
    {
      return null;
    }
  }

  /**
   * To save a model file.
   *
   * @param model the model
   * @param wantedFile the file
   */
  public static void saveModel(final Model model, final File wantedFile)
  {
    saveModel(model, wantedFile, new ExtensionDataHandler[0]);
  }

  /**
   * To save a model file with data from extension entities.
   *
   * @param model the model
   * @param wantedFile the file
   * @param handlers extension data handlers
   */
  public static void saveModel(final Model model,
                               final File wantedFile,
                               final ExtensionDataHandler[] handlers)
  {
    final File oldFile = model.getFile();
    final boolean wantToSaveAs = wantedFile.equals(oldFile);
    File tmpFile = null;

    if ((wantToSaveAs) && wantedFile.exists())
    {
      tmpFile = chooseBackupFile(wantedFile, !model.backupMade);
    }
    final boolean hasRenamed = tmpFile == null ? false : wantedFile.renameTo(tmpFile);
    if (!wantToSaveAs)
    {
      // Saved to another file: the saved license type is reset
      if (UserInfo.getInstance().getType() != LicenseType.SU)
      {
        model.savedType = null;
      }
    }
    try
    {
      final Model m = model.cloneIfNecessary();
      if (m != model)
      {
        m.setFile(wantedFile);
      }
      writeModel(m, wantedFile, handlers, !wantToSaveAs ? null : tmpFile);
      model.setFile(wantedFile);

      model.setIsNew(false);

      model.saveExternalFiles();
      model.setModified(false);
      if (!model.backupMade)
      {
        model.backupMade = hasRenamed;
      }
    } catch (final Exception e)
    {
      if (!(e.getMessage() != null ? e.getMessage().endsWith("was cancelled") : false))
      {
        AnalyticsPlugin.getInstance().track("Model", "saveModel", e);
      }

      // Saving failed: the backup file is restored to the wanted file
      if (tmpFile != null)
      {
        if (tmpFile.exists())
        {
          wantedFile.delete();
          tmpFile.renameTo(wantedFile);
        }
      }
      throw e;
    }
  }

  static File chooseBackupFile(final File wantedFile, final boolean backupMade)
  {
    File tmpFile = getNumberedBackupFile(wantedFile, getBackupFileAmount() - 1);
    if (backupMade)
    {
      // The original file goes to the _org.bak file
      final File orgFile = new File(wantedFile.getAbsolutePath() + "_org.bak");
      if (orgFile.exists())
      {
        orgFile.delete();
      }
      tmpFile = orgFile;
    } else
    {
      if (getBackupFileAmount() == 1)
      {
        tmpFile.delete();
      } else
      {
        if (!tmpFile.exists()) // The last numbered file (with the highest number) does not exist
        {
          // Take the lowest numbered free backup file above the highest existing one
          for (int i = getBackupFileAmount() - 2; i > 0; i--)
          {
            final File fileIterator = getNumberedBackupFile(wantedFile, i);
            if (fileIterator.exists())
            {
              break;
            }
            tmpFile = fileIterator;
          }
        } else // The last backup file exists
        {
          // The first backup file is deleted and the others are shifted down by one
          boolean deleted = false;
          for (int i = 1; i < getBackupFileAmount(); i++)
          {
            final File fileIterator = getNumberedBackupFile(wantedFile, i);
            if (fileIterator.exists() && !deleted && (i == 1))
            {
              fileIterator.delete();
              deleted = true;
            } else if (fileIterator.exists())
            {
              fileIterator.renameTo(getNumberedBackupFile(wantedFile, i - 1));
            }
          }
        }
      }
    }
    return tmpFile;
  }

  static File getNumberedBackupFile(final File wantedFile, final int i)
  {
    return new File(wantedFile.getAbsolutePath() + '_' + i + ".bak");
  }

  @SneakyThrows
  private static void writeModel(final Model model,
                                 final File file,
                                 final ExtensionDataHandler[] handlers,
                                 final File backUpFile)
  {
    if (!model.isSavable())
    {
      logger2.error("Saving of model {} is not allowed!", model);
      return;
    }

    final FileOutputStream fos = new FileOutputStream(file);
    final ProgressMonitorOutputStream is = new ProgressMonitorOutputStream(fos, file);
    final ZipOutputStream zipOutput = new ZipOutputStream(is);
    final ZipEntry entry = new ZipEntry(file.getName());
    if (Application.getApplication() != null)
    {
      String buildNumber = Application.getBuildNumber();
      if (buildNumber != null)
      {
        entry.setComment(buildNumber);
      }
    }
    zipOutput.putNextEntry(entry);

    final ObjectOutputStream objectOS = new ObjectOutputStream(zipOutput);
    try
    {

      if (model.isUseUserInfo())
      {
        final UserInfo ui = UserInfo.getInstance();
        if ((ui.getType() != LicenseType.SMC) && (ui.getType() != LicenseType.SU))
        {
          objectOS.writeObject(ui);
        }
      }
      Property.beginModelWrite(model);
      objectOS.writeObject(model);
      Property.endModelWrite();

      for (final ExtensionDataHandler extensionDataHandler : handlers)
      {
        zipOutput.putNextEntry(new ZipEntry(extensionDataHandler.getKey()));
        extensionDataHandler.writeData(zipOutput);
        zipOutput.closeEntry();
      }

      File fileToCopy = backUpFile;
      if (fileToCopy == null)
      {
        fileToCopy = model.getFile();
        if (fileToCopy.equals(file))
        {
          fileToCopy = null;
        }
      }
      copyOtherZipEntries(fileToCopy, zipOutput, handlers);
    } finally
    {
      try
      {
        objectOS.close();

        is.close();
        zipOutput.close();
        fos.close();
      } catch (final IOException e)
      {
        // closing fails when the progress monitor has been canceled
        if (is.isCanceled())
        {
          throw new InterruptedIOException("Saving of " + file + " was cancelled");
        } else
        {

          throw e;
        }
      }
    }
  }

  /**
   * Returns data objects to be serialized with the model.
   *
   * @return null
   */
  protected Serializable[] getDataObjects()
  {
    return null;
  }

  /**
   * Handles deserialized data objects. Does nothing by default.
   *
   * @param dataObjects to be added
   */
  protected void handleDataObjects(final Serializable[] dataObjects)
  {
  }

  private static void copyOtherZipEntries(final File oldFile,
                                          final ZipOutputStream zipOutput,
                                          ExtensionDataHandler[] xDataHandlers)
        throws IOException
  {

    if (oldFile == null || !oldFile.exists() || (oldFile.length() == 0))
    {
      return;
    }
    if (xDataHandlers == null)
    {
      xDataHandlers = new ExtensionDataHandler[0];
    }
    ZipFile zf = null;
    try
    {
      zf = new ZipFile(oldFile);
      String copyEntryName;
      final Enumeration e = zf.entries();
      if (e.hasMoreElements())
      {
        e.nextElement(); // Skip first entry - it's written above
        boolean copy;
        ZipEntry ze;
        while (e.hasMoreElements())
        {
          copy = true;
          ze = (ZipEntry) e.nextElement();
          copyEntryName = ze.getName();
          for (final ExtensionDataHandler extensionDataHandler : xDataHandlers)
          {
            if (copyEntryName.equals(extensionDataHandler.getKey()))
            {
              copy = false;
              break;
            }
          }
          if (copy)
          {
            final InputStream in = new BufferedInputStream(zf.getInputStream(ze));
            zipOutput.putNextEntry(new ZipEntry(copyEntryName));
            int c;
            final byte[] buf = new byte[1024];
            while ((c = in.read(buf)) > -1)
            {
              zipOutput.write(buf, 0, c);
            }
            zipOutput.closeEntry();
          }
        }
      }
      zf.close();
    } catch (final ZipException e)
    {
    } finally
    {
      if (zf != null)
      {
        zf.close();
      }
    }
  }

  /**
   * True if model has been modifed after saving or opening.
   *
   * @param allChanges also if any submodel is modified
   * @return true if something changed
   */
  @Override
  public boolean isModified(final boolean allChanges)
  {
    boolean subModelChanged = modified;
    if ((!subModelChanged) && allChanges)
    {
      final Enumeration entities = getEntities(Model.class);
      while (entities.hasMoreElements())
      {
        subModelChanged |= ((Model) entities.nextElement()).isModified(false);
        if (subModelChanged)
        {
          break;
        }
      }
    }
    return subModelChanged;
  }

  public void addExternalFile(final ExternalFile newEF)
  {
    if (externalFiles == null)
    {
      externalFiles = new Hashtable<String, ExternalFile>(3);
    }
    final ExternalFile oldEF = externalFiles.get(newEF.getRole());
    if (oldEF == null || !oldEF.equals(newEF))
    {
      externalFiles.put(newEF.getRole(), newEF);
      setModified();
    }
  }

  /**
   * Disassociate model from given external file
   *
   * @param ef ExternalFile that is disassociated
   */
  public void removeExternalFile(final ExternalFile ef)
  {
    if (externalFiles == null)
    {
      return;
    }
    externalFiles.remove(ef.getRole());
  }

  /**
   * Return the table of external files associated with model
   *
   * @return ExternalFile[] external files of model
   */
  public ExternalFile[] getExternalFiles()
  {
    if (externalFiles != null)
    {
      return externalFiles.values().toArray(new ExternalFile[0]);
    }
    return new ExternalFile[0];
  }

  /**
   * Return an external file associated with model
   *
   * @param role role of requested
   * @return requested externalfile
   */
  public ExternalFile getExternalFile(final String role)
  {
    return externalFiles == null ? null : externalFiles.get(role);
  }

  /**
   * To be called at end of readObject()
   */
  private void openExternalFiles() throws FileNotFoundException
  {
    if (externalFiles != null)
    {
      for (final ExternalFile externalFile : externalFiles.values())
      {
        final ExternalProgramInterface epi =
                Session.getExternalProgramInterface(externalFile.getRole());
        if (epi != null)
        {
          epi.open(externalFile);
        }
      }
      final Enumeration entities = getEntities();
      while (entities.hasMoreElements())
      {
        final Entity e = (Entity) entities.nextElement();
        e.registerPresentationKey();
      }
    }
  }

  public void saveExternalFiles()
  {
    if (externalFiles != null)
    {
      for (final ExternalFile externalFile : externalFiles.values())
      {
        final ExternalProgramInterface epi =
                Session.getExternalProgramInterface(externalFile.getRole());
        if (epi != null)
        {
          epi.save(externalFile);
        }
      }
    }
  }

  /**
   * The default constructor.
   */
  public Model()
  {
    super();
    try
    {
      setFile(new File("Untitled"));
    } catch (final Exception ex)
    {
      // setFile throws FileNotFoundException for a directory, which is ignored here
      if (!(ex instanceof FileNotFoundException))
      {
        throw ex;
      }
    }

    sortedEntities = new Vector(1024);
    entitiesByUuid = new ConcurrentHashMap<UUID, Entity>(1024);
    lastId = 0;
  }

  /**
   * The constructor. Model needs a name as a file.
   *
   * @param name the name
   */
  public Model(final String name)
  {
    this();
    try
    {
      setFile(new File(name));
    } catch (final Exception ex)
    {
      // setFile throws FileNotFoundException for a directory, which is ignored here
      if (!(ex instanceof FileNotFoundException))
      {
        throw ex;
      }
    }
  }

  /**
   * Map of deprecated relation classes to the classes that replace them. Default implementation
   * returns null.
   *
   * @return map of classes that are deprecated and which replace them
   * @see Model#restoreRelations(Collection)
   */
  protected Map<Class<? extends Relation>, Class<? extends Relation>> getDeprecatedRelationsMap()
  {
    return null;
  }

  @Override
  public String getName()
  {
    String name = file.getName();
    if (name.lastIndexOf('.') > 0)
    {
      name = name.substring(0, name.lastIndexOf('.'));
    }
    return name;
  }

  /**
   * The file to read and write the model data to.
   *
   * @param file the model file
   */
  @SneakyThrows
  public void setFile(final File file)
  {
    if (file.isDirectory())
    {
      throw new FileNotFoundException(file.getPath() + " is a directory");
    }
    this.file = file;
  }

  /**
   * Stores a property with its dependencies to the root model.
   *
   * @param p the property
   * @param deps the dependencies
   */
  void addPropertyWithDependencies(final Property<?> p, final Collection<Property<?>> deps)
  {
    if (p != null)
    {
      final Model rootModel = getModel();
      if (rootModel == null)
      {
        if (pendingProperties == null)
        {

          pendingProperties = new Vector<Property<?>>(8096);
        }
        pendingProperties.add(p);
        for (final Property<?> pd : deps)
        {
          pendingProperties.add(pd);
        }
        pendingProperties.add(null);
      } else
      {
        rootModel.addPropertyWithDependencies(p, deps);
      }
    }
  }

  @Override
  public void addRelationsToModel()
  {
    if (!hasRelations())
    {
      return;
    }
    addRelationsTo(getRelationsStore());
  }

  private void removeEmptyClassNodes()
  {
    if (classes == null)
    {
      return;
    }
    final Iterator it = classes.iterator();
    while (it.hasNext())
    {
      final ClassNode cn = (ClassNode) it.next();
      final boolean allNodeEntitiesAreDeleted = cn.getEntities(false).size() == 0;
      final boolean isFromEnumNotCalculated = cn.entities.getTo() == null
              || cn.entities.getTo().size() == 0;
      if (allNodeEntitiesAreDeleted && isFromEnumNotCalculated)
      {
        it.remove();
      }
    }
  }

  /**
   * Writes object.
   *
   * @param oos the oos
   */
  private void writeObject(final ObjectOutputStream oos) throws IOException
  {
    versionOnStream = 2;
    try
    {
      if (pendingProperties == null)
      {
        if (getModel() != null)
        {
          pendingProperties = new Vector(8096);
        }
      }
      relationsStore = null;
      removeEmptyClassNodes();

      oos.defaultWriteObject();
      writeRelations(oos);

      if ((pendingProperties != null) && pendingProperties.isEmpty())
      {
        pendingProperties = null;
      }
      oos.writeObject(pendingProperties);
      setIsNew(false);
    } finally
    {
      if (pendingProperties != null)
      {
        pendingProperties.clear();
        pendingProperties = null;
      }
      if (relationsStore != null)
      {
        relationsStore.clear();
        relationsStore = null;
      }
    }
  }

  @SneakyThrows
  private void writeRelations(final ObjectOutputStream oos)
  {
    final Collection temp = relationsStore;
    // Relations added to the store while writing are reported as not stored.
    if ((relationsStore != null) && !relationsStore.isEmpty())
    {
      relationsStore = null;
    }
    oos.writeObject(temp);
    if ((relationsStore != null) && !relationsStore.isEmpty())
    {
      logger2.error("Some relations could not be stored. Number of missing relations is: {}",
              relationsStore.size());
    }
  }

  /**
   * Sets the calculators of the model and its entities.
   */
  @Override
  public void setCalculators()
  {
    super.setCalculators();
    final Enumeration e = getEntities(Entity.class, ACCEPT_ALL_FILTER, false);
    while (e.hasMoreElements())
    {
      ((Entity) e.nextElement()).setCalculators();
    }
  }

  /**
   * Reads the model and restores its relations, property links and entity indexes.
   *
   * @param ois the ois
   */
  private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    final ObjectInputStream.GetField fields = ois.readFields();
    versionOnStream = fields.get("versionOnStream", 0);
    lastId = fields.get("lastId", -1);
    file = (File) fields.get("file", null);
    externalFiles = (Map) fields.get("externalFiles", null);
    if (externalFiles instanceof Hashtable)
    {
      // Upgrade hashtable to hashmap
      externalFiles = new HashMap<String, ExternalFile>(externalFiles);
    }
    classes = (Vector<ClassNode>) fields.get("classes", null);
    savable = fields.get("savable", true);

    if (classes == null)
    {
      classes = new Vector<ClassNode>();
    }
    version = (Version) fields.get("version", new Version());

    shortName = (String) fields.get("shortName", null);
    modelUuid = (UUID) fields.get("modelUuid", null);
    if (modelUuid == null)
    {
      modelUuid = UUID.randomUUID();
    }

    final Collection relations = (Collection) ois.readObject();
    final Vector properties = (Vector) ois.readObject();

    Map replacedRelationsMap = Collections.emptyMap();
    if (relations != null)
    {
      replacedRelationsMap = restoreRelations(relations);
    }
    if ((properties != null) && !properties.isEmpty())
    {
      restorePropertyLinks(properties, replacedRelationsMap);
    }

    Object e = null;
    sortedEntities = new Vector(1024);
    entitiesByUuid = new HashMap<UUID, Entity>(1024);
    for (final Enumeration ee = getEntities(Entity.class, ACCEPT_ALL_FILTER, false);
         ee.hasMoreElements(); )
    {
      e = ee.nextElement();
      sortedEntities.add(e);
      entitiesByUuid.put(((Entity) e).getUUID(), (Entity) e);
      ((Entity) e).model = this;
    }
    if (!sortedEntities.isEmpty())
    {
      Collections.sort(this.sortedEntities);
      lastId =
              Math.max(((Entity) sortedEntities.lastElement()).getId(),
                      lastId);
    }

    if (versionOnStream < 1)
    {
      for (final Object aClasse : classes)
      {
        final ClassNode cn = (ClassNode) aClasse;
        // delete from-links
        final Collection fromData = cn.entities.getFrom();
        if (fromData != null)
        {
          fromData.clear();
        }
      }
    }

    final Enumeration submodels = getEntities(Model.class);
    while (submodels.hasMoreElements())
    {
      final Model sub = (Model) submodels.nextElement();
      lastId = Math.max(lastId, sub.lastId);
    }

    mergeDuplicateClassNodes();
    openExternalFiles();
    isNew = false;
  }

  /**
   * Fix duplicate ids.
   */
  protected void fixDuplicateIds()
  {
    final HashSet idsSeen = new HashSet();
    for (final Enumeration entities = getEntities(); entities.hasMoreElements(); )
    {
      final Entity item = (Entity) entities.nextElement();
      final Integer id = item.getId();
      if (idsSeen.contains(id))
      {
        final int newId = nextId();
        logger2.info("id of {} set to : {}", item, newId);
        item.setId(newId);
        fixRelationParents(item);
      } else
      {
        idsSeen.add(id);
      }
    }
  }

  private void fixRelationParents(final Entity entity)
  {
    final Collection items = new ArrayList();
    entity.getRelations(items);
    for (final Relation relation : (Collection<Relation>) items)
    {
      if (relation.getParent() != entity)
      {
        relation.markUnsorted();
      }
    }
  }

  private void restorePropertyLinks(final Vector pendingProperties,
                                    final Map replacedRelations)
  {
    final Object firstValue = pendingProperties.get(0);
    Property source;
    Property target;
    Object pendingPropertyEntry;
    Property pendingProperty;
    Collection dependents;
    if (firstValue instanceof Property)
    {
      for (int i = 0; i < pendingProperties.size(); )
      {
        source = (Property) pendingProperties.get(i++);
        if (!source.isDeleted())
        {
          source = replaceProperty(source, replacedRelations);
          while (true)
          {
            if (!(i < pendingProperties.size()))
            {
              break;
            }
            target = (Property) pendingProperties.get(i++);
            if (target == null)
            {
              break;
            }
            if (target.isDeleted())
            {
              continue;
            }
            target = replaceProperty(target, replacedRelations);
            source.addTo(target);
            target.addFrom(source);
          }
        } else
        {
          while ((i < pendingProperties.size()) && (pendingProperties.get(i++) != null))
          {
            // The dependents of a deleted property are skipped up to the null
          }
        }
      }
    } else if (firstValue instanceof PropertyAndDependencies)
    {
      for (Object aPendingProperties : pendingProperties)
      {
        pendingPropertyEntry = aPendingProperties;
        pendingProperty = ((PropertyAndDependencies) pendingPropertyEntry).property;
        if (pendingProperty != null)
        {
          source = pendingProperty;
          dependents = ((PropertyAndDependencies) pendingPropertyEntry).dependencies;
          if (dependents != null)
          {
            source.addDependencies(dependents);
            for (final Property next : (Collection<Property>) source.getTo())
            {
              target = next;
              target.addFrom(source);
            }
          }
        }
      }
    }
  }

  private Property<?> replaceProperty(final Property<?> source,
                                      final Map relationReplaces)
  {
    final Property<?> replacedProperty =
            (Property<?>) relationReplaces.get(source);
    return (replacedProperty != null) ? (Property<?>) replacedProperty : source;
  }

  private HashMap<Relation, Relation> restoreRelations(final Collection<Relation> relations)
  {
    final HashMap<Relation, Relation> replacedRelations = new HashMap<Relation, Relation>();
    final Map deprecatedClasses = getDeprecatedRelationsMap();
    ArrayList reusableItemArray = new ArrayList();
    for (Relation r : relations)
    {
      if (deprecatedClasses != null)
      {
        r = replaceRelation(r, deprecatedClasses, replacedRelations);
      }
      final Item parent = r.getParent();
      if (parent != null)
      {
        parent.addRelation(r);
      } else
      {
        logger2.error("parent = null {}", r.getClass().toString());
        continue;
      }
      if (!r.isRemoved())
      {
        // The relation is also added to each of its items
        reusableItemArray.clear();
        r.getItems(reusableItemArray);
        for (final Item item : (ArrayList<Item>) reusableItemArray)
        {
          item.addRelation(r);
        }
      }
    }
    return replacedRelations;
  }

  private Relation replaceRelation(final Relation r,
                                   final Map deprecatedClasses,
                                   final HashMap<Relation, Relation> replacedRelations)
  {
    final Relation replacedRelation;
    {
      final Class relationClass = (Class) deprecatedClasses.get(r.getClass());
      if (null == relationClass)
      {
        replacedRelation = r;
      } else
      {
        try
        {
          final Relation relation = (Relation) relationClass.newInstance();
          relation.set(r);
          replacedRelations.put(r, relation);
          replacedRelation = relation;
        } catch (final InstantiationException e)
        {
          logger2.error("Error getting replaced instance", e);
          return r;
        } catch (final IllegalAccessException e)
        {
          logger2.error("Error getting replaced instance", e);
          return r;
        }
      }
    }
    return replacedRelation;
  }

  /**
   * Merges all entities of class nodes with the same clazz into the first class node and removes
   * the duplicates.
   */
  private void mergeDuplicateClassNodes()
  {
    final HashMap<Class<? extends Entity>, ClassNode> nodeMap =
            new HashMap<Class<? extends Entity>, ClassNode>(classes.size());
    final Iterator it = classes.iterator();
    while (it.hasNext())
    {
      final ClassNode curNode = (ClassNode) it.next();
      if (nodeMap.containsKey(curNode.clazz))
      {
        final ClassNode oldNode = nodeMap.get(curNode.clazz);
        oldNode.getEntities(false).addAll(curNode.getEntities(false));
        it.remove();
      } else
      {
        nodeMap.put(curNode.clazz, curNode);
      }
    }
  }

  /**
   * Gets the file.
   *
   * @return the file
   */
  public File getFile()
  {
    return file;
  }

  public String getFileName()
  {
    if (file != null)
    {
      return file.getPath();

    } else
    {
      return null;
    }
  }

  /**
   * Returns the model to be written when saving. Returns this model by default.
   *
   * @return the model to be written
   */
  protected Model cloneIfNecessary()
  {
    return this;
  }

  /**
   * Returns the short name of the model. If none is set, a sub model among several of the same
   * class gets a letter (with a number after the first round) by its position in the parent model.
   *
   * @return the short name
   */
  public String getShortName()
  {
    String result = shortName;
    if (result == null)
    {
      if (getModel() != null)
      {
        final Entity[] e = getModel().findAll(getClass(), Utils.ACCEPT_ALL_FILTER, false);
        if (e.length > 1)
        {
          for (int i = 0; i < e.length; i++)
          {
            if (e[i] == this)
            {
              int runNumber = 1 + i / shortNameLetters.length;
              result = shortNameLetters[i % shortNameLetters.length];
              if (runNumber > 1)
              {
                result += runNumber;
              }
            }
          }
        }
      }
      if (result == null)
      {
        result = "";
      }
    }
    return result;
  }

  /**
   * Set shortname.
   *
   * @param shortName the shortname
   */
  public void setShortName(final String shortName)
  {
    this.shortName = shortName;
  }

  /**
   * Add model component.
   *
   * @param e the entity
   */
  public void add(final Entity e)
  {
    if (e == this)
    {
      throw new IllegalStateException("Can't ad this to this");
    }
    if (e != null && e.isDeleted())
    {
      throw new IllegalArgumentException("Trying to add a deleted component " + e);
    }
    if (e == null)
    {
      throw new IllegalArgumentException("Trying to add a null component");
    }
    if (!(e.getId() <= 0 || findInSortedEntities(e) != e))
    {
      // entity already exists here
      return;
    }
    final Object obj = e;
    if (e.model != null && e.model != this)
    {
      e.model.removeEntity(e);
    }

    if (isNew)
    {
      if (obj instanceof Model)
      {
        lastId = Math.max(lastId, ((Model) obj).lastId);
      }
    }
    e.setId(nextId());
    addToClassNode(e);
    sortedEntities.add(e);
    entitiesByUuid.put(e.getUUID(), e);
    e.setModel(this);
    e.setCalculators();

    e.initialize();

    setModified(true);
  }

  private void addToClassNode(final Entity item)
  {
    final ClassNode cn = getClassNode(item.getClass());
    cn.add(item);
  }

  /**
   * Counts the  component number.
   *
   * @param c the component class
   * @param subModels count also submodel
   * @return the components number
   */
  public int getComponentCount(final Class c, final boolean subModels)
  {
    int n = 0;
    final Iterator it = classes.iterator();
    while (it.hasNext())
    {
      final ClassNode cn = (ClassNode) it.next();
      if (c.isAssignableFrom(cn.clazz))
      {
        n += cn.size();
      }
    }
    if (subModels)
    {
      final Enumeration e = getEntities(Model.class, ACCEPT_ALL_FILTER, false);
      while (e.hasMoreElements())
      {
        n += ((Model) e.nextElement()).getComponentCount(c, true);
      }
    }
    return n;
  }

  /**
   * Gets component count of some entity.
   *
   * @param c the entity class
   * @param filter the filter
   * @param subModels count submodel as well.
   * @return the component count
   */
  public int getComponentCount(Class c, final EntityFilterInterface filter, final boolean subModels)
  {
    if (c == null)
    {
      c = Entity.class;
    }
    int componentCount = 0;
    if (filter != null)
    {
      for (final Enumeration enumeration = getEntities(c, filter, subModels);
           enumeration.hasMoreElements(); )
      {
        enumeration.nextElement();
        componentCount++;
      }

    } else
    {
      componentCount = getComponentCount(c, subModels);
    }
    return componentCount;
  }

  /**
   * Get classes.
   *
   * @param withFrequentEntityLink include classes in sub models as well
   * @return classes in model.
   */
  public Class<? extends Entity>[] getClasses(final boolean withFrequentEntityLink)
  {
    final List temp = new ArrayList(classes.size());
    final Enumeration e = classes.elements();
    while (e.hasMoreElements())
    {
      temp.add((((ClassNode) e.nextElement()).clazz));
    }
    if (withFrequentEntityLink)
    {
      final Enumeration m = getEntities(Model.class);
      while (m.hasMoreElements())
      {
        temp.addAll(Arrays.asList(((Model) m.nextElement()).getClasses(true)));
      }
    }
    return (Class<? extends Entity>[]) temp.toArray(new Class[temp.size()]);
  }

  /**
   * Get enumeration for all entities.
   *
   * @return an enumeration of all components in a model
   */
  public Enumeration<Entity> getEntities()
  {
    return getEntities(Entity.class);
  }

  /**
   * Gets an enumeration of the entities of the filter's class accepted by the filter, recursively
   * from sub models.
   *
   * @param <T> the generic type
   * @param aFilter the filter applied to the enumeration
   * @return the enumeration
   * @see WithClassFilter
   */
  public <T extends Entity> Enumeration<T> getEntities(final WithClassFilter<T> aFilter)
  {
    return getEntities(aFilter.getEntityClass(), aFilter, true);
  }

  /**
   * Gets an enumeration of all entities of the given class, recursively from sub models.
   *
   * @param <T> the generic type
   * @param aClass the class
   * @return the enumeration
   */
  public <T> Enumeration<T> getEntities(final Class<? extends T> aClass)
  {
    return getEntities(aClass, ACCEPT_ALL_FILTER, true);
  }

  /**
   * Gets all entities of the given class accepted by the filter, recursively from sub models.
   *
   * @param <T> the generic type
   * @param aClass the class
   * @param aFilter the filter, null accepts all
   * @return the enumeration
   */
  public <T> Enumeration<T> getEntities(final Class<?> aClass, EntityFilterInterface aFilter)
  {
    if (aFilter == null)
    {
      aFilter = ACCEPT_ALL_FILTER;
    }
    return getEntities((Class) aClass, aFilter, true);
  }

  /**
   * Gets the entities of the given class accepted by the filter.
   *
   * @param <T> the generic type
   * @param aClass the accepted class
   * @param aFilter the filter to be applied
   * @param withFrequentEntityLink if true sub models are searched as well
   * @return entities matching given requirements.
   * @see Entity
   * @see ClassNode
   */
  public <T> Enumeration<T> getEntities(final Class<? extends T> aClass,
                                        final EntityFilterInterface aFilter,
                                        final boolean withFrequentEntityLink)
  {
    if (aFilter instanceof WithClassFilter)
    {
      ((WithClassFilter) aFilter).setEntityClass(aClass);
    }
    final EntityEnumeration enumeration = new EntityEnumeration(aClass, aFilter, withFrequentEntityLink);
    if (enumeration.findOnly && !enumeration.hasMoreElements())
    {
      this.getClassNode((Class) aClass).entities.getValue();
    }
    return (Enumeration<T>) enumeration;
  }

  /**
   * Removes deleted property sets from the cache.
   *
   * @see PropertySet
   */
  public void clearDeletedPropertySetsFromCache()
  {
    if (cachedPropertySets != null)
    {
      final ArrayList list = new ArrayList(cachedPropertySets.size());
      for (final PropertySet pset : cachedPropertySets)
      {
        if (!pset.isDeleted())
        {
          list.add(pset);
        }
      }
      cachedPropertySets = list;
    }
  }

  /**
   * Clear cached property sets.
   */
  public void clearCachedPropertySets()
  {
    cachedPropertySets = null;
  }

  /**
   * Gets the cached property sets.
   *
   * @return the cached property sets
   */
  public Collection getCachedPropertySets()
  {
    if (cachedPropertySets == null)
    {
      cachedPropertySets = new java.util.ArrayList();
    }
    return cachedPropertySets;
  }

  /**
   * Adds property sets to the cache and sets this model as the parent of them and their properties.
   *
   * @param cachedCollection collection of cached property sets
   */
  public void addCachedPropertySets(final Collection cachedCollection)
  {
    final HashSet temp =
            cachedPropertySets != null ? new HashSet(cachedPropertySets) : new HashSet(cachedCollection.size());
    temp.addAll(cachedCollection);
    if (cachedPropertySets == null)
    {
      cachedPropertySets = new java.util.ArrayList(cachedCollection.size());
    }
    PropertySet pset;
    for (final Object aCachedCollection : cachedCollection)
    {
      pset = (PropertySet) aCachedCollection;
      pset.setParent(this);
      final Iterator properties = pset.getProperties();
      while (properties.hasNext())
      {
        ((Property) properties.next()).setParent(this);
      }
    }
    cachedPropertySets.clear();
    cachedPropertySets.addAll(temp);
  }

  /**
   * Sets the security settings for model.
   *
   * @param ms model security settings
   */
  public void setSecuritySettings(final ModelSecuritySettings ms)
  {
    final ModelSecuritySettings old = find(ModelSecuritySettings.class);
    if (old == ms)
    {
      return;
    }
    if (old != null)
    {
      old.delete();
    }
    if (ms != null)
    {
      add(ms);
    }
  }

  /**
   * Gets security model settings of model.
   *
   * @return the model security settings
   */
  public ModelSecuritySettings getSecuritySettings()
  {
    return find(ModelSecuritySettings.class);
  }

  /**
   * Creates a new entity of a given class tied to this model but not added to it.
   *
   * @param <T> the generic type
   * @param classObj the class to be instantiated
   * @return new instance of the class, or null if it could not be created
   */
  public <T extends Entity> T create(final Class<T> classObj)
  {
    Entity tmp = null;
    try
    {
      tmp = classObj.newInstance();
      tmp.setModel(this);
    } catch (final java.lang.IllegalAccessException e)
    {
      logger2.error("Error in creating instance of class {}", classObj.toString(), e);
    } catch (final java.lang.InstantiationException ei)
    {
      logger2.error("Error in creating instance of class {}", classObj.toString(), ei);
    }
    return (T) tmp;
  }

  /**
   * Gives out the next id from the root model.
   *
   * @return id for current entity
   */
  final int nextId()
  {
    int id;
    final Model model = getModel();
    if (model == null)
    {
      // The root model gives the ids for all its sub models
      id = ++lastId;
    } else
    {
      id = model.nextId();
    }
    return id;
  }

  /**
   * Gives out the next id of an issue; issue ids are counted apart from entity ids.
   *
   * @return id for a new issue
   */
  public synchronized int nextIssueId()
  {
    return ++lastIssueId;
  }

  /**
   * Makes the ids given out later greater than the id of a read issue.
   *
   * @param id id of an issue read from a stream
   */
  public synchronized void registerIssueId(final int id)
  {
    lastIssueId = Math.max(lastIssueId, id);
  }

  final void updateLastId(final int id)
  {
    lastId = Math.max(lastId, id);
  }

  /**
   * Gets number of entities in a model.
   *
   * @param withFrequentEntityLink count also entities stored in a submodels
   * @return int number of entities in model and submodels
   */
  public int getEntityCount(final boolean withFrequentEntityLink)
  {
    if (!withFrequentEntityLink)
    {
      return getComponentCount();
    }
    int entityCount = getComponentCount();
    final Model[] subModels = findAll(Model.class, ACCEPT_ALL_FILTER, false);
    for (int i = 0; i < subModels.length; i++)
    {
      entityCount += subModels[i].getEntityCount(true);
    }
    return entityCount;
  }

  /**
   * Will find associated entity with uuid, search traverses sub models.
   *
   * @param entityKey <UUID>
   * @return entity with given UUID or null
   */
  public Entity find(final java.util.UUID entityKey)
  {
    if (entityKey == null)
    {
      return null;
    }
    Entity entity = entitiesByUuid.get(entityKey);
    if (entity == null)
    {
      final Enumeration submodels = getEntities(Model.class);
      while (submodels.hasMoreElements())
      {
        entity = ((Model) submodels.nextElement()).find(entityKey);
        if (entity != null)
        {
          break;
        }
      }
    }
    return entity;
  }

  /**
   * Find entity by the id after the last dot of the string.
   *
   * @param id the id
   * @return the component
   */
  public Entity find(final String id)
  {
    int seperate = id.lastIndexOf('.');
    return find(new Integer(id.substring(seperate + 1)), true);
  }

  /**
   * Finds entity by id, supports search in a model or recursively in all submodels.
   *
   * @param id identification number, unique within a model (across all submodels)
   * @param recursively will search elsewhere than this model as well
   * @return an entity with given id, null if not found
   */
  public Entity find(final int id, final boolean recursively)
  {
    return find(new Integer(id), recursively);
  }

  /**
   * Finds entity by id, also in sub models.
   *
   * @param id the id
   * @return the component
   */
  public Entity find(final int id)
  {
    return find(new Integer(id), true);
  }

  private Entity findInSortedEntities(final Object key)
  {
    int index = Collections.binarySearch(sortedEntities, key);
    return index < 0 ? null : (Entity) sortedEntities.get(index);
  }

  /**
   * Finds entity by id.
   *
   * @param id the id
   * @param recursively search in other than this model as well
   * @return Entity item with given id or null if item not found.
   */
  public Entity find(final Integer id, final boolean recursively)
  {
    Entity entity = findInSortedEntities(id);
    if (entity == null)
    {
      if (recursively)
      {
        final Enumeration submodels = getEntities(Model.class);
        while (submodels.hasMoreElements())
        {
          entity = ((Model) submodels.nextElement()).find(id, recursively);
          if (entity != null)
          {
            break;
          }
        }
      }
    }
    return entity;
  }

  /**
   * Returns  a single entity in a model.
   *
   * @param <T> the generic type
   * @param aClass class to be searched
   * @param aFilter filter to be applied, if null all classes accepted
   * @return null if nothing found
   */
  public <T> T find(final Class<T> aClass, final EntityFilterInterface aFilter)
  {
    final EntityEnumeration enumeration = (EntityEnumeration) getEntities(aClass, aFilter);
    enumeration.findOnly = true;
    if (enumeration.hasMoreElements())
    {
      return (T) (enumeration.nextElement());
    }
    return null;
  }

  /**
   * Returns the first entity of the given class.
   *
   * @param <T> the generic type
   * @param aClass the class
   * @return null if nothing found
   */
  public <T extends Entity> T find(final Class<T> aClass)
  {
    final EntityEnumeration enu = (EntityEnumeration) getEntities(aClass);
    enu.findOnly = true;
    if (enu.hasMoreElements())
    {
      return (T) (enu.nextElement());
    }
    return null;
  }

  private ClassNode getClassNode(final Class<? extends Entity> c)
  {
    ClassNode cn;
    final Enumeration enumCN = classes.elements();
    while (enumCN.hasMoreElements())
    {
      cn = (ClassNode) enumCN.nextElement();
      if (cn.clazz.equals(c))
      {
        return cn;
      }
    }
    cn = new ClassNode(this, c);
    classes.add(cn);
    return cn;
  }

  /**
   * Find all entities for a kind of specified type.
   *
   * @param <T> the generic type
   * @param aClass the class searched
   * @return the found entities
   */
  public <T extends Entity> T[] findAll(final Class<T> aClass)
  {
    return findAll(aClass, ACCEPT_ALL_FILTER);
  }

  /**
   * Finds all entities of the given class, in sub models as well.
   *
   * @param <T> the generic type
   * @param aClass the class searched
   * @param results collection the entities are added to
   */
  public <T> void findAll(final Class<? extends T> aClass, final Collection<T> results)
  {
    findAll(aClass, ACCEPT_ALL_FILTER, true, results);
  }

  /**
   * Find all.
   *
   * @param <T> the generic type
   * @param aClass the class searched
   * @param aFilter filter to be applied
   * @return found entities
   */
  public <T extends Entity> T[] findAll(final Class<T> aClass, final EntityFilterInterface aFilter)
  {
    return findAll(aClass, aFilter, true);
  }

  /**
   * Finds all  entities for a kind of specified type, filtered using the given filter.
   *
   * @param <T> the generic type
   * @param aClass the class searched
   * @param aFilter Filter to be applied
   * @param subModels search here and in sub models
   * @return array of the found entities
   */
  public <T extends Entity> T[] findAll(final Class<T> aClass,
                                        final EntityFilterInterface aFilter,
                                        final boolean subModels)
  {
    final ArrayList results = new ArrayList();
    findAll(aClass, aFilter, subModels, results);
    return (T[]) results.toArray((T[]) Array.newInstance(aClass, results.size()));
  }

  /**
   * Finds all entities for a kind of specified type, filtered using the given filter.
   *
   * @param <T> the generic type
   * @param aClass the class to be searched
   * @param aFilter Filter to be applied
   * @param results collection the entities are added to
   * @param subModels search here and in sub models
   */
  public <T> void findAll(final Class<? extends T> aClass,
                                         final EntityFilterInterface aFilter,
                                         final boolean subModels,
                                         final Collection<T> results)
  {
    final EntityEnumeration enumeration = (EntityEnumeration) getEntities(aClass, aFilter, subModels);
    enumeration.findOnly = true;
    while (enumeration.hasMoreElements())
    {
      results.add((T) enumeration.nextElement());
    }
  }

  /**
   * Close model.
   */
  @Override
  public void close()
  {
    delete();
  }

  @Override
  public void delete()
  {
    Property.holdMethods();
    if (externalFiles != null)
    {
      for (final ExternalFile externalFile : externalFiles.values())
      {
        final ExternalProgramInterface epi =
                Session.getExternalProgramInterface(externalFile.getRole());
        if (epi != null)
        {
          epi.setStatus(4);
          epi.close();
        }
      }
      externalFiles = null;
    }
    // delete relations first.
    final Enumeration e = getEntities();
    while (e.hasMoreElements())
    {
      ((Item) e.nextElement()).clearRelations();
    }
    if (classes != null)
    {
      final Iterator it = classes.iterator();
      while (it.hasNext())
      {
        final ClassNode cn = (ClassNode) it.next();
        final Vector entities = cn.getEntities(false);
        for (int i = entities.size(); i >= 0; i--)
        {
          if (i < entities.size())
          {
            final Entity o = (Entity) entities.get(i);
            if (!o.isDeleted())
            {
              o.model = null;
              o.delete();
            }
          }
        }
        entities.clear();
      }
      classes.clear();
      classes = null;
    }
    super.delete();
    sortedEntities = null;
    Property.releaseMethods();
  }

  void removeEntity(final Entity e)
  {
    final ClassNode cn = getClassNode(e.getClass());
    if (cn.remove(e))
    {
      cn.entities.propagateChange();
    }

    entitiesByUuid.remove(e.getUUID());
    final int index = Collections.binarySearch(sortedEntities, e);
    if (index >= 0)
    {
      sortedEntities.remove(index);
    }
  }

  @Override
  public Enumeration getComponents()
  {
    return getEntities();
  }

  @Override
  public void addComponent(final IComponent c)
  {
    add((Entity) c);
  }

  @Override
  public int getComponentCount()
  {
    return sortedEntities == null ? 0 : sortedEntities.size();
  }

  @Override
  public String getDisplayName()
  {
    final String shortName = getShortName();
    if (shortName.length() > 0)
    {
      return '(' + shortName + ") " + getName();
    } else
    {
      return getName();
    }
  }

  public final Collection<Relation> getRelationsStore()
  {
    final Model model = getModel();
    if (model == null)
    {
      if (relationsStore == null)
      {
        relationsStore = new ArrayList<Relation>(getComponentCount() * 2);
      }
      return relationsStore;
    } else
    {
      return model.getRelationsStore();
    }
  }

  /**
   * Determines whether user info is saved to model file. By default model does not save the user
   * info, but implementation may override that.
   *
   * @return false if user info is not stored to model file
   */
  public boolean isUseUserInfo()
  {
    return false;
  }

  @Override
  public UUID getModelUUID()
  {
    return modelUuid;
  }

  public void getAllUUIDs(Collection<UUID> set)
  {
    set.addAll(this.entitiesByUuid.keySet());
  }

  public com.renlerex.smc.api.model.Model getModelInterface()
  {
    if (smcModel == null)
    {
      smcModel = new SMCModel(this);
    }
    return smcModel;
  }

  /**
   * Sets the number of backup files made when the model is saved.
   *
   * @param fileNumber the number of backup files
   * @see Model#chooseBackupFile(File, boolean)
   */
  public static void setBackupFileAmount(final int fileNumber)
  {
    backupFileAmount = fileNumber;
  }

  /**
   * Returns the number of backup files, which is 1 unless running as checker.
   *
   * @return the number of backup files
   */
  public static int getBackupFileAmount()
  {
    return Session.isChecker() ? backupFileAmount : 1;
  }

  /**
   * Enumerates the entities of a class in the class nodes of the model and, optionally, of its sub
   * models. hasMoreElements fetches the next entity that nextElement returns.
   */
  private class EntityEnumeration<T> implements Enumeration<T>
  {
    /**
     * The class to be located.
     */
    final Class<T> entityClass;
    /**
     * Entity filter. By default accepts all.
     */
    EntityFilterInterface filter = ACCEPT_ALL_FILTER;
    /**
     * The current enumeration that will be used until it has no elements.
     */
    private Enumeration<?> currentEnumeration = EMPTY_ENUMERATION;
    /**
     * The class nodes that will be scanned after the current enumeration has no more elements.
     */
    private Enumeration<ClassNode> classNodes = null;
    /**
     * Set when the enumeration is used for finding.
     */
    private boolean findOnly = false;
    /**
     * Whether sub models are searched as well.
     */
    private boolean includeSubModels = true;
    /**
     * The sub models.
     */
    private Enumeration<Model> subModels = null;
    /**
     * The subModelEntities.
     */
    private Enumeration<T> subModelEntities = null;
    /**
     * The next entity to be returned.
     */
    private Object nextEntity = null;

    /**
     * Instantiates a new entity enumeration.
     *
     * @param aClass the class of entities searched
     * @param aFilter the filter applied
     * @param withFrequentEntityLink the with submodels
     */
    EntityEnumeration(final java.lang.Class<T> aClass,
                      final EntityFilterInterface aFilter,
                      final boolean withFrequentEntityLink)
    {
      entityClass = aClass;
      filter = aFilter;
      includeSubModels = withFrequentEntityLink;
      classNodes = classes != null ? classes.elements() : null;
    }

    private Enumeration subModelEnumeration()
    {
      if (subModels == null)
      {
        subModels = getEntities(Model.class, ACCEPT_ALL_FILTER, false);
      }
      return subModels;
    }

    /**
     * When finding inside a property calculation, gets the class node's entities with calculation.
     */
    private final void finishFind()
    {
      if (findOnly && Property.getCurrentProperty() != null)
      {
        if (Entity.class.isAssignableFrom(entityClass))
        {
          getClassNode((Class) entityClass).getEntities(true);
        }
      }
    }

    @Override
    public boolean hasMoreElements()
    {
      if (isDeleted())
      {
        nextEntity = null;
        return false;
      }
      if (nextEntity != null)
      {
        return true;
      }
      nextEntity = nextFromClassNodes();
      if (nextEntity != null)
      {
        return true;
      }
      if (!includeSubModels)
      {
        finishFind();
        return false;
      }
      if (subModelEntities != null && subModelEntities.hasMoreElements())
      {
        return true;
      }
      if (subModelEnumeration().hasMoreElements())
      {
        while (subModelEnumeration().hasMoreElements())
        {
          subModelEntities = ((Model) subModelEnumeration().nextElement()).getEntities(entityClass,
                  filter,
                  true);
          if (subModelEntities.hasMoreElements())
          {
            return true;
          }
        }
      }
      finishFind();
      return false;
    }

    /**
     * Returns the next entity from the class nodes of this model whose class matches.
     */
    private Object nextFromClassNodes()
    {
      Object nextItem = null;
      if (currentEnumeration.hasMoreElements())
      {
        nextItem = currentEnumeration.nextElement();
      } else
      {
        if (classNodes.hasMoreElements())
        {
          while ((nextItem == null) && classNodes.hasMoreElements())
          {
            final ClassNode classNode = classNodes.nextElement();
            if ((entityClass.isAssignableFrom(classNode.clazz)))
            {
              currentEnumeration = classNode.enumerate(findOnly, filter);
              if (currentEnumeration.hasMoreElements())
              {
                nextItem = currentEnumeration.nextElement();
              }
            }
          }
        }
      }
      return nextItem;
    }

    @Override
    public T nextElement()
    {
      if (nextEntity != null)
      {
        final Object clone = nextEntity;
        nextEntity = null;
        return (T) clone;
      }
      return subModelEntities.nextElement();
    }
  }

  /**
   * ClassNode contains the entities of one class belonging to a model.
   */
  private static class ClassNode implements Serializable
  {
    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = -3266563801620717183L;
    /**
     * The clazz.
     */
    Class<? extends Entity> clazz = null;
    ObjectProperty<Vector<Entity>> entities;

    private static Set<Entity> entitiesBuffer = new HashSet<Entity>();

    /**
     * Instantiates a new class node.
     *
     * @param m the model
     * @param c the class
     */
    private ClassNode(final Model m, final Class<? extends Entity> c)
    {
      clazz = c;
      final String name = c.getName();
      final int startOfClassName = Math.max(0, name.lastIndexOf(".") + 1);
      entities = new ObjectProperty<Vector<Entity>>(m, new Vector<Entity>());
      entities.setName("class " + name.substring(startOfClassName));
      entities.setStatus(5);
    }

    /**
     * Enumerates components of current node.
     *
     * @param findOnly whether the entities are got with calculation
     * @param filter used in find
     * @return the enumerator
     */
    Enumeration enumerate(final boolean findOnly, final EntityFilterInterface filter)
    {
      return new FilteredVectorEnumeration(filter, getEntities(findOnly));
    }

    @Override
    public String toString()
    {
      return "ClassNode:" + entities.getParent() + " " + clazz;
    }

    /**
     * The size of the class node list.
     *
     * @return the int
     */
    private final int size()
    {
      return getEntities(false).size();
    }

    /**
     * Adds the.
     *
     * @param e the entity
     */
    private final void add(final Entity e)
    {
      getEntities(false).add(e);
      entities.propagateChange();
    }

    /**
     * Removes the.
     *
     * @param e the entity
     * @return true, if successful
     */
    private final boolean remove(final Entity e)
    {
      return getEntities(false).remove(e);
    }

    /**
     * Returns the entities of the node.
     *
     * @param findOnly true to get the value, false to check it
     * @return the entities2
     */
    Vector<Entity> getEntities(final boolean findOnly)
    {
      Vector entitiesFound = null;
      if (!findOnly)
      {
        entitiesFound = entities.checkValue();
      } else
      {
        entitiesFound = entities.getValue();
      }
      return entitiesFound;
    }

    private void readObject(final ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
      in.defaultReadObject();
      entities.setStatus(5);
      final Vector v = getEntities(false);
      // Duplicate entities are removed
      entitiesBuffer.addAll(v);
      if (entitiesBuffer.size() < v.size())
      {
        v.clear();
        v.addAll(entitiesBuffer);
      }
      entitiesBuffer.clear();
    }

    private void writeObject(final ObjectOutputStream o) throws IOException
    {
      final Vector<Entity> entitiesVec = entities.getValue();
      if (entitiesVec != null)
      {
        for (final Iterator<Entity> it = entitiesVec.iterator(); it.hasNext(); )
        {
          if (it.next().isDeleted())
          {
            it.remove();
          }
        }
      }
      o.defaultWriteObject();
    }

    private static class FilteredVectorEnumeration implements Enumeration
    {
      private final EntityFilterInterface filter;
      private final Vector entities;
      int i = 0;
      Object next = null;

      FilteredVectorEnumeration(final EntityFilterInterface filter, final Vector entities)
      {
        this.filter = filter;
        this.entities = entities;
      }

      @Override
      public boolean hasMoreElements()
      {
        if (next != null)
        {
          return true;
        } else
        {
          if (i >= entities.size())
          {
            return false;
          }
        }
        if (filter != null)
        {
          while (next == null && i < entities.size())
          {
            Entity tmp = (Entity) entities.get(i++);
            if (filter.accept(tmp))
            {
              next = tmp;
            }
          }
        } else
        {
          next = entities.get(i++);
        }
        return next != null;
      }


      @Override
      public Object nextElement()
      {
        final Object e = next;
        next = null;
        return e;
      }
    }
  }


  /**
   * A property with its dependencies.
   */
  private static final class PropertyAndDependencies implements Serializable
  {
    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 8192804356238661166L;
    /**
     * The property.
     */
    private Property<?> property;
    /**
     * The dependencies.
     */
    private Collection<Property<?>> dependencies;
  }

  /**
   * Stores a zipfile and inputstream linked to the same resource
   */
  public static class ZipFileAndStream
  {
    /**
     * The zip file
     */
    public final ZipFile zipFile;

    /**
     * The inputstream obtained from zipfile
     */
    public final InputStream stream;

    /**
     * Creates zipfileandstream object
     *
     * @param zipFile File to be stored
     * @param stream  Stream to be stored
     */
    ZipFileAndStream(final ZipFile zipFile, final InputStream stream)
    {
      this.zipFile = zipFile;
      this.stream = stream;
    }
  }

}
