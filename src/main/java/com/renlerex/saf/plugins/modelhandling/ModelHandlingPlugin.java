/*
 * Tracks the models this plugin has open and, for each model tied to a resource, a FileInfo
 * holding that resource, its last saved time and, when file locks are enabled, an exclusive lock
 * on a "~$"-prefixed sibling lock file. The action objects created in the fields call back into
 * the plugin, and update() forwards plugin state events to most of them so they can refresh.
 * setFile, setResource, removeModel and exit keep fileInfos and the locks in step: switching to
 * another resource, removing a model with locks enabled, or exiting with locks enabled releases
 * the held lock. Closing goes through getModifiedFiles, getCommitablePanelForClosing and
 * launchSavingDialog to ask what to do with unsaved models.
 */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.icons.Icons;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.redox.ExtensionDataHandler;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.ModelSecuritySettings;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AskBeforeClosingPlugin;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.resource.RecentResource;
import com.renlerex.saf.core.ui.CommitChangesDialog;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.modelfactory.ModelFactoryPlugin;
import com.renlerex.saf.plugins.modelhandling.actions.CloseAllModelsAction;
import com.renlerex.saf.plugins.modelhandling.actions.CloseModelAction;
import com.renlerex.saf.plugins.modelhandling.actions.NewModelAction;
import com.renlerex.saf.plugins.modelhandling.actions.OpenModelAction;
import com.renlerex.saf.plugins.modelhandling.actions.OpenRecommendedFilesAction;
import com.renlerex.saf.plugins.modelhandling.actions.RevertModelAction;
import com.renlerex.saf.plugins.modelhandling.actions.SaveAllModelsAction;
import com.renlerex.saf.plugins.modelhandling.actions.SaveAsModelAction;
import com.renlerex.saf.plugins.modelhandling.actions.SaveModelAction;
import com.renlerex.saf.plugins.modelhandling.ui.MultiModelSavePanel;
import com.renlerex.saf.plugins.modelhandling.ui.SecuritySettingsPasswordDialog;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

@ExtensionInterface
public abstract class ModelHandlingPlugin<T extends IModel> extends DefaultPlugIn implements AskBeforeClosingPlugin, StatefulFileHandler {

	/** File information for each model. The file information is only non-null when the model is saved somewhere.
	 */
	private final HashMap<T, FileInfo> fileInfos = new HashMap() {
		private static final long serialVersionUID = 1L;

		public FileInfo putFileInfo(T model, FileInfo info) {
			return (FileInfo) super.put(model, info);
		}

		@Override
		public void putAll(Map t) {
			super.putAll(t);
		}

		@Override
		public Object put(Object key, Object value) {
			return this.putFileInfo((T)key, (FileInfo)value);
		}
	};

	/*
	 * Registered extension data handlers
	 */
	private ArrayList<ExtensionDataHandler> extensionDataHandlers = new ArrayList<ExtensionDataHandler>();

    /** user preference node for the package of this class */
    protected final java.util.prefs.Preferences userPref =
        java.util.prefs.Preferences.userNodeForPackage(getClass());

	/**
	 * Handed to MultiModelSavePanel when the closing panel is built.
	 */
	private boolean saveState = false;
	/**
	 * Highest sub-model modification time reported by the last MODEL_MODIFIED event; update()
	 * resets it to 0 when this plugin opens or closes a model.
	 */
	private long lastModifiedTime = 0;

	/**
	 * Bit mask: getModifiedFiles returns models only when Session.getModules() has every bit set,
	 * e.g. mask 1 with modules 3 gives 3 & 1 == 1, so models are listed, while modules 2 gives 0
	 * and an empty result.
	 */
	private int modulesNeededToSave = 1;

	private boolean multiModelEnabled = false;
	private ModelFactoryPlugin<T> modelFactory;
	private FileTypeFilter fileFilter;

	private CloseModelAction<T> closeAction = new CloseModelAction<T>(this);
    private CloseAllModelsAction<T> closeAllAction = new CloseAllModelsAction<T>(this);
    private SaveModelAction<T> saveAction = new SaveModelAction<T>(this);

    private SaveAllModelsAction<T> saveAllAction = new SaveAllModelsAction<T>(this);

    private SaveAsModelAction<T> saveAsAction = new SaveAsModelAction<T>(this);
	private NewModelAction<T> newAction = new NewModelAction<T>(this);
    private OpenModelAction<T> openAction = new OpenModelAction<T>(this);
    /**
     * Stays null until setOpenRecommendedFileAction is called, so update() checks it before
     * forwarding.
     */
    private OpenRecommendedFilesAction<T> openRecommendedAction;

	/**
	 * Open models in insertion order; getModels hands out a read-only view of this same vector.
	 */
	private final Vector<T> models = new Vector<T>();

	
	private RevertModelAction<T> revertAction = new RevertModelAction<T>(this);
	private com.renlerex.saf.plugins.modelhandling.actions.DeleteModelAction<T> deleteAction = new com.renlerex.saf.plugins.modelhandling.actions.DeleteModelAction<T>(this);

	// action supporting methodes

	public File getFile(T model) {
		// Null both when the model has no FileInfo and when its resource is not a ResourceFile.
		FileInfo info = this.fileInfos.get(model);
		return info != null ? info.getFile() : null;
	}

	public Resource getResource(T model) {
		FileInfo info = this.fileInfos.get(model);
		return info != null ? info.resource : null;
	}

	/**
	 * Returns the time last recorded, without touching the disk: the file's lastModified for file
	 * resources, the wall clock otherwise; -1 when the model is not saved.
	 */
	protected long getSavedTime(T model) {
		FileInfo info = this.fileInfos.get(model);
		return info != null ? info.savedTime : -1;
	}

	/**
	 * Unlike getSavedTime, this refreshes the stored time first, so for a file resource it returns
	 * the file's current lastModified and the saved time is overwritten with it.
	 */
	protected long getModifiedTime(T model) {
		FileInfo info = this.fileInfos.get(model);
		if (info != null)
			info.updateTime();
		return info != null ? info.savedTime : -1;
	}

	/**
	 * Updates the saved time of the file. This method should be called pretty much always when
	 * model is saved.
	 */
	public void updateSavedTime(T model) {
		FileInfo info = this.fileInfos.get(model);
		if (info != null)
			info.updateTime();
	}

	public FileInfo createFileInfoForExistingModel(File file) {
        // The lock, if enabled, is taken while the FileInfo is built, before any model is
        // associated with it.
        boolean lock = this.isFileLocksEnabled();
        return new FileInfo(new ResourceFile(file, getResourceType()), lock);
	}

	public void setFile(FileInfo info, T model) {
		// Models that are still new never ask for a lock. With the same resource the existing
		// entry is kept unless a lock is wanted and the old entry holds none, in which case it is
		// replaced; with a different resource the old lock is released first. The given info is
		// stored as it is, so whether it holds a lock depends on how it was created.
		FileInfo old = this.fileInfos.get(model);
        boolean lock = this.isFileLocksEnabled() && !((Model) model).getIsNew();
		if (old != null) {
            if (old.resource.equals(info.resource)) {
                if (!lock || old.lock != null) {
                    return;
                } else {
                    this.fileInfos.remove(model);
                }
            } else {
                old.releaseLock();
            }
        }
        this.fileInfos.put(model, info);
	}

    public void setResource(Resource resource, T model) {
        // Same rules as setFile, but the FileInfo is built here with the lock flag; returning
        // early for an unchanged resource that already holds its lock avoids building a second
        // FileInfo for the same lock file.
        FileInfo old = this.fileInfos.get(model);
        boolean lock = this.isFileLocksEnabled() && !((Model) model).getIsNew();
        if (old != null) {
            if (old.resource.equals(resource)) {
                if (!lock || old.lock != null) {
                    return;
                } else {
                    this.fileInfos.remove(model);
                }
            } else {
                old.releaseLock();
            }
        }
        this.fileInfos.put(model, new FileInfo(resource, lock));
    }

	/**
	 * Removes model from the plugin.  Should be called when the model is
	 * closed.
	 */
	public void removeModel(T model) {
		// The lock is released only while locks are enabled, but the FileInfo entry is dropped
		// either way.
		this.models.remove(model);
		FileInfo file = this.fileInfos.get(model);
        if (file != null) {
            if (this.fileLocksEnabled) {
                file.releaseLock();
            }
            this.fileInfos.remove(model);
        }
	}

	/**
	 * Adds model to the plugin.  Should be called when the model is
	 * opened.
	 */
	public void addModel(T model) {
		// Duplicates are not checked; adding the same model twice lists it twice.
		this.models.add(model);
	}

	public void addModel(int pos, T model) {
		this.models.add(pos, model);
	}

	/**
	 * Sets the save state.
	 */
	public void setSaveState(boolean state) {
		saveState = state;
	}

	public boolean getSaveState() {
		return saveState;
	}

	/**
	 * The constructor.
	 * Creates a model file handling plugin for the given model factory.
	 * @param modelFactory The factory providing the current model.
	 */
	public ModelHandlingPlugin(ModelFactoryPlugin<T> modelFactory) {
		// getResourceType is abstract and is called here, so a subclass implementation runs before
		// the subclass's own fields are initialised.
		this.modelFactory = modelFactory;
		ImageIcon icon1 = Icons.getIcon("/icons/file/smct_16x16.png");
		ImageIcon icon2 = Icons.getIcon("/icons/file/smv_16x16.png");
		String resourceType = this.getResourceType();

		// The user's home is recorded as recent directory only when none is stored yet for this
		// resource type and it really is a directory.
		if (RecentResource.getRecentDirectory(resourceType) == null) {
			File home = getDefaultModelPath();

			if (home != null && home.isDirectory()) {
				RecentResource.addRecentDirectories(resourceType, home);
			}
		}
		SafOpenDialog.registerIcon(ResourceType.Model.name(), ".smct", icon1);
		SafOpenDialog.registerIcon(ResourceType.Model.name(), ".smv", icon2);
	}

	public boolean canModelActionsBeEnabled() {
		return !this.isBusy();
	}

	public SaveModelAction<T> getSaveAction() {
		return saveAction;
	}

	public NewModelAction<T> getNewAction() {
		return newAction;
	}

    public CloseModelAction<T> getCloseAction() {
		return closeAction;
	}

	public SaveAsModelAction<T> getSaveAsAction() {
		return saveAsAction;
	}

	public OpenModelAction<T> getOpenAction() {
		return openAction;
	}
	
	public RevertModelAction<T> getRevertAction() {
		return revertAction;
	}
	
	public com.renlerex.saf.plugins.modelhandling.actions.DeleteModelAction<T> getDeleteAction() {
		return deleteAction;
	}

	/**
	 * Null when no factory was given.
	 */
	public T getCurrentModel() {
		return modelFactory != null ? modelFactory.getModel() : null;
	}
	@Override
	public abstract Collection<StatefulResource> getRecommendedFiles();

    public void setOpenRecommendedFileAction(OpenRecommendedFilesAction<T> openRecommended) {
        this.openRecommendedAction = openRecommended;
    }

    public OpenRecommendedFilesAction<T> getOpenRecommendedAction() {
        return openRecommendedAction;
    }

	/**
	 * Marks the current model modified if it is not yet. With fireEvent, sub-models whose
	 * modification time is newer than lastModifiedTime are collected and sent in a MODEL_MODIFIED
	 * event; e.g. lastModifiedTime 100 and sub-model times 90, 150, 120 send the 150 and 120
	 * models and move lastModifiedTime to 150. Without fireEvent only the save action refreshes.
	 */
	public void setModelModified(boolean fireEvent) {
		IModel model = getCurrentModel();
		if(model != null) {
			if(!getCurrentModel().isModified(true)) {
				getCurrentModel().setModified();
			}
			if(fireEvent) {
				ArrayList<Model> changedModels = new ArrayList<Model>(2);
				lastModifiedTime = maxModificationTime(lastModifiedTime, changedModels);

				getCurrentModel().setModified();
				firePlugInStateChangedEvent(
						new ModelHandlingPluginStateChangedEvent(
								this,
								this,
								changedModels.toArray(new com.renlerex.sae.redox.Model[changedModels.size()]),
								ModelHandlingPluginStateEventTypes.MODEL_MODIFIED));
			} else {
                getSaveAction().reactToPluginEvent(null);
            }
		}
	}

	/**
	 * Returns the largest sub-model time, not the larger of that and lastTime, and 0 when there
	 * are no sub-models; models newer than lastTime are appended to changedModels as a side
	 * effect. Requires a current model, which the caller checks.
	 */
	private long maxModificationTime(long lastTime, ArrayList<Model> changedModels) {
		Model model = (Model)getCurrentModel();
		long modified = 0;
		for(Enumeration<?> e = model.getEntities(Model.class); e.hasMoreElements();) {
			Model subModel = (Model)e.nextElement();
			long mx = subModel.getModificationTime();
			if(mx > lastTime) changedModels.add(subModel);
			modified = Math.max(modified, mx);
		}
		return modified;
	}

	public boolean isMultiModelEnabled() {
		return multiModelEnabled;
	}

	/**
	 * @param enableMultiModel the multiModelEnabled to set
	 */
	protected void setMultiModelEnabled(boolean enableMultiModel) {
		this.multiModelEnabled = enableMultiModel;
	}

	public SaveAllModelsAction<T> getSaveAllAction() {
		return saveAllAction;
	}

	public CloseAllModelsAction<T> getCloseAllAction() {
		return closeAllAction;
	}

	public void setCurrentModel(T model) {
		modelFactory.setModel(model);
	}

	public ModelFactoryPlugin<T> getModelFactory() {
		return modelFactory;
	}

	public void setFileFilter(FileTypeFilter filter) {
		this.fileFilter = filter;
	}

	public FileTypeFilter getFileFilter() {
		return this.fileFilter;
	}

	protected void setCloseAction(CloseModelAction<T> closeAction) {
		this.closeAction = closeAction;
	}

	protected void setCloseAllAction(CloseAllModelsAction<T> closeAllAction) {
		this.closeAllAction = closeAllAction;
	}

	protected void setSaveAction(SaveModelAction<T> saveAction) {
		this.saveAction = saveAction;
	}

	protected void setSaveAllAction(SaveAllModelsAction<T> saveAllAction) {
		this.saveAllAction = saveAllAction;
	}

	protected void setSaveAsAction(SaveAsModelAction<T> saveAsAction) {
		this.saveAsAction = saveAsAction;
	}

	protected void setNewAction(NewModelAction<T> newAction) {
		this.newAction = newAction;
	}

	protected void setOpenAction(OpenModelAction<T> openAction) {
		this.openAction = openAction;
	}
	
	protected void setRevertAction(RevertModelAction<T> revertAction) {
		this.revertAction = revertAction;
	}
	
	protected void setDeleteAction(com.renlerex.saf.plugins.modelhandling.actions.DeleteModelAction<T> deleteAction) {
		this.deleteAction = deleteAction;
	}

	/**
	 * The view follows later adds and removes on the vector.
	 */
	public List<T> getModels() {
		if(models != null) {
			return Collections.unmodifiableList(models);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Tells whether there is current model or not.
	 * @return <code>true</code>  if there is a current model,
	 *         <code>false</code> if model is null.
	 */
	public boolean isModel() {
		return getCurrentModel() != null;
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void updateModel(T model, Object properties) {
	}

	/**
	 * A view command (e.g. for showing an element) has to override
	 * this method in order to signalize which classifications
	 * are required in order to use the command.
	 * @return Set of needed classifications as Set of Strings or
	 *         an empty set if no classifications are needed
	 */
	public Set<String> getRequiredClassificationNames() {
		return Collections.emptySet();
	}

	// -------- Event handling --------
	/**
	 *
	 * @param event PlugInStateChangedEvent
	 */
	@Override
	public void update(PluginStateChangedEvent event) {
		// The reset applies only to open and close events raised by this plugin instance; every
		// event, of any kind, is then forwarded to the close, new, open, recommended-open and save
		// actions.
		if(event instanceof ModelHandlingPluginStateChangedEvent) {
			ModelHandlingPluginStateChangedEvent mhe =
			    (ModelHandlingPluginStateChangedEvent) event;
			// reset the last modification data when a model of this plugin is opened or closed
			if(mhe.getPlugin() == this &&
			   (mhe.getType() == ModelHandlingPluginStateEventTypes.MODEL_OPENED ||
			    mhe.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED)) {
				// With 0 as the baseline, the next MODEL_MODIFIED event reports every sub-model
				// with a positive modification time.
				lastModifiedTime = 0;
			}
		}
		closeAction.reactToPluginEvent(event);
		closeAllAction.reactToPluginEvent(event);
		newAction.reactToPluginEvent(event);
		openAction.reactToPluginEvent(event);
		if (openRecommendedAction != null) {
			openRecommendedAction.reactToPluginEvent(event);
		}
		saveAction.reactToPluginEvent(event);
		saveAllAction.reactToPluginEvent(event);
		saveAsAction.reactToPluginEvent(event);
	}

    @Override
    public void exit() {
        // Locks are released but the FileInfo entries stay in the map.
        if (this.fileLocksEnabled) {
			for (FileInfo info : this.fileInfos.values()) {
				info.releaseLock();
			}
        }
    }

    /**
	 * Initializes the default resource bundle for the
	 * specified target locale.
	 * @param locale target locale
	 * @return default resource bundle
	 */
	@Override
	public ResourceBundle initResources(Locale locale) {

		return ResourceBundle.getBundle(
						"com.renlerex.saf.plugins.modelhandling.res.ModelHandlingPlugin",
						locale);

	}

	/**
	 * Returns the default model file path.
	 * @return the user's home directory
	 */
	protected File getDefaultModelPath() {
		return new File(System.getProperty("user.home"));
	}

	/**
	 * Returns the icon that can be used as recent file icon.
	 */
	public Icon getRecentFileIcon(File file) {
		return Ui.getFrameIcon();
	}

	public void addExtensionDataHandler(ExtensionDataHandler handler) {
		extensionDataHandlers.add(handler);
	}

	public void removeExtensionDataHandler(ExtensionDataHandler handler) {
		extensionDataHandlers.remove(handler);
	}

	public ExtensionDataHandler[] getExtensionDataHandlers() {
		return extensionDataHandlers.toArray(new ExtensionDataHandler[extensionDataHandlers.size()]);
	}


	/**
	 *
	 * @param model A model to validate.
	 * @return Returns if the model's security can be validated. If incorrect password is provided,
	 * it returns false, otherwise true.
	 */
	public boolean isModelSecurityValidForSave(Model model) {
		// No security settings, or settings already validated for save, pass without a dialog;
		// otherwise the password dialog decides, and its result is read once setVisible returns.
		if (model.getSecuritySettings() == null) {
			return true;
		}
		ModelSecuritySettings securitySettings = model.getSecuritySettings();
		if (securitySettings.isValidatedForSave()) { // if password is already validated
			return true;
		}
		SecuritySettingsPasswordDialog passwordDialog =
				new SecuritySettingsPasswordDialog(securitySettings, true, SecuritySettingsPasswordDialog.SAVE_TEXT);
		Ui.centerInContainer(passwordDialog, passwordDialog.getParent());
		passwordDialog.setVisible(true);
		boolean isOk = passwordDialog.isValidSecuritySettings();
		if (isOk) {
			// Listeners hear about the change only after a valid password; a failed attempt fires
			// nothing and returns false.
			firePlugInStateChangedEvent(new ModelHandlingPluginStateChangedEvent<T>(this, this, (T)model, ModelHandlingPluginStateEventTypes.MODEL_SECURITY_SETTINGS_CHANGED, securitySettings));
		}
		return isOk;
	}

	/**
	 * Returns unique resource identifier for resources managed by this model handling plugin.
	 */
	public abstract String getResourceType();

	/**
	 * Package-visible and false by default; removeModel and exit read it directly, other code
	 * through isFileLocksEnabled.
	 */
	boolean fileLocksEnabled = false;

    /**
     * Per-model record of where the model is saved, when that was last recorded, and the channel
     * and lock held on its lock file.
     */
    public static final class FileInfo {

        private final Resource resource;
		private long savedTime;
        private FileChannel channel;
        private FileLock lock;

        /**
         * File resources take their saved time from the file and may be locked; any other resource
         * gets the wall clock and never holds a lock.
         */
        private FileInfo(Resource resource, boolean lock) {
            this.resource = resource;
            if (resource instanceof ResourceFile) {
				initLock((ResourceFile)resource, lock);
            } else {
				this.savedTime = System.currentTimeMillis();
                this.channel = null;
				this.lock = null;
            }
        }

		/**
		 * The lock file is overwritten with the session user name (writeChars writes two bytes per
		 * char), then reopened read-write and locked exclusively, blocking until the lock is
		 * granted. Any IOException is only printed, leaving lock null, so releaseLock later does
		 * nothing for this entry.
		 */
		private void initLock(ResourceFile resource, boolean lock) {
			this.savedTime = resource.getFile().lastModified();
			FileChannel channel = null;
			FileLock lockInternal = null;
			if (lock) {
				resource.getFile();
				File lockFile = getLockFile(resource);
				if (lockFile != null) {
					try {
						DataOutputStream lockFileStream = new DataOutputStream(new FileOutputStream(lockFile));
						lockFileStream.writeChars(Session.getUserName());
						lockFileStream.close();
						channel = new RandomAccessFile(lockFile, "rw").getChannel();
						lockInternal = channel.lock();
					} catch (FileNotFoundException e) {
						System.err.println("Failed to lock the file :" + lockFile);
					} catch (IOException e) {
						System.err.println("Failed to lock the file :" + lockFile);
					}
				}
			}
			this.channel = channel;
			this.lock = lockInternal;
		}

		private static File getLockFile(Resource resource) {
			File lockFile = null;
			if (resource instanceof ResourceFile) {
				ResourceFile resourceFile = (ResourceFile)resource;
				File file = resourceFile.getFile();
				lockFile = lockFileFor(file);
			}
			return lockFile;
		}
		
		/**
		 * Gives null when the file or its parent is not writable, or when the name already starts
		 * with "~$", so lock files never get lock files of their own; e.g. dir/plant.smct maps to
		 * dir/~$plant.smct.
		 */
		private static File lockFileFor(File file) {
			File lockFile = null;
			if (file.canWrite() && (file.getParentFile() == null || file.getParentFile().canWrite())) {
				if (!(file.getName().startsWith("~$"))) {
					lockFile = new File(file.getParent(), "~$" + file.getName());
				}
			}
			return lockFile;
		}

		/**
		 * tryLock returns null when another process holds the lock, which counts as locked;
		 * OverlappingFileLockException means this JVM holds it, so it counts as not locked. The
		 * channel is closed at once, dropping any trial lock, and errors leave the result false.
		 */
		private static boolean isLockedByOther(File file) {
			boolean isLocked = false;
			File lockFile = lockFileFor(file);
			if (lockFile != null && lockFile.exists()) {
				FileChannel channel;
				try {
					channel = new RandomAccessFile(lockFile, "rw").getChannel();
					FileLock lockInternal = channel.tryLock();
					channel.close();
					isLocked = lockInternal == null;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (OverlappingFileLockException e) {
					// File is locked by ourself, nothing to do.
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return isLocked;
		}

		public void updateTime() {
			if (this.resource instanceof ResourceFile) {
				this.savedTime = ((ResourceFile)this.resource).getFile().lastModified();
			} else {
				this.savedTime = System.currentTimeMillis();
			}
		}

		/**
		 * Does nothing unless a lock was obtained; otherwise releases it, closes the channel if
		 * the lock was still valid, and deletes the lock file.
		 */
		public void releaseLock() {
			if (this.lock != null && this.resource instanceof ResourceFile) {
				try {
					if (lock.isValid()) {
						lock.release();
						channel.close();
					}
					File file = getLockFile(this.resource);
					if (file != null && file.exists()) {
						file.delete();
					}
				} catch (ClosedChannelException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private File getFile() {
			return this.resource instanceof ResourceFile ? ((ResourceFile)this.resource).getFile() : null;
		}
	}

	protected boolean isFileLocksEnabled() {
		return fileLocksEnabled;
	}

	protected void setFileLocksEnabled(boolean fileLocksEnabled) {
		this.fileLocksEnabled = fileLocksEnabled;
	}

	/**
	 * Always false while locks are disabled, whatever lock files exist on disk.
	 */
	public boolean isFileLocked(File file) {
		return this.isFileLocksEnabled() && FileInfo.isLockedByOther(file);
	}

	/**
	 * Returns 0 when locks are disabled, when no lock file name applies, or when the lock file
	 * does not exist, since File.lastModified gives 0 for a missing file.
	 */
	public long getLastLocked(File file) {
		long lastLocked = 0;
		if (isFileLocksEnabled()) {
			File lockFile = FileInfo.lockFileFor(file);
			if (lockFile != null) {
				lastLocked = lockFile.lastModified();
			}
		}
		return lastLocked;
	}

	protected final void setModulesNeededToSave(int modulesNeededToSave) {
		this.modulesNeededToSave = modulesNeededToSave;
	}

	public final int getModulesNeededToSave() {
		return this.modulesNeededToSave;
	}

	@Override
	public Vector<T> getModifiedFiles() {
		Vector<T> result = new Vector<T>();
		// Only models that are both modified and savable are listed.
		if ((Session.getModules() & modulesNeededToSave) == modulesNeededToSave) {
			for (T model : getModels()) {
				if (model.isModified(true) && model.isSavable()) { 
					result.add(model);
				}
			}
		}
		return result;
	}

	@Override
	public CommitablePanel getCommitablePanelForClosing(boolean useBoxLayout) {
		List<T> modifiedFiles = getModifiedFiles();
		if (modifiedFiles != null && modifiedFiles.size() > 0) {
			final String key = modifiedFiles.size() == 1 ? "MultiModelSavePanel.panelTitle.OnlyOne" : "MultiModelSavePanel.panelTitle";
			Icon icon = this.getIcon(this.getString("pluginIcon"));
			return new MultiModelSavePanel<T>(this, modifiedFiles, useBoxLayout, this.getString(key), icon, this.saveState);
		}
		return null;
	}

	@Override
	public boolean launchSavingDialog(Vector<?> files, Component parent) {
		// Returns whether closing may go on. With no files nothing is asked and the result is
		// true.
		boolean canclose = true;

		//If there is only one file need to save, using standard dialog
		if (files.size() == 1){
			IModel model = (IModel)files.get(0);
			String modelName = Utils.shortenStringToMaxLength(model.getDisplayName(), 50);
			int val = JOptionPane.showConfirmDialog(parent, this.getString("CloseModelAction.MODEL_IS_MODIFIED_SAVE", modelName),
			                                        res.getString("CloseModelAction.MODIFIED_MODEL_TITLE"), JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel and closing the dialog stop the close; NO lets it go on without saving.
			canclose = val != JOptionPane.CANCEL_OPTION && val != JOptionPane.CLOSED_OPTION;
			if (canclose) {
				if (val == JOptionPane.YES_OPTION) {
					// A model whose file exists is saved in place; otherwise save-as is offered
					// with the file stored in fileInfos, and the save result decides whether
					// closing continues.
					if (((Model)model).getFile().exists()) {
						return ((SaveModelAction)getSaveAction()).saveModel(model, parent);
					} else {
						File file = getFile((T)model);
						return ((SaveAsModelAction)getSaveAsAction()).saveAsModel(model, file, parent);
					}
				}
			}
		} else if (!files.isEmpty()){
			// Let the user choose which of the modified models to save.
			CommitablePanel panel = new MultiModelSavePanel<>(this, files, false, null, getIcon(getString("pluginIcon")), true);
			CommitChangesDialog commitDialog = new CommitChangesDialog(Arrays.asList(panel), getString("ModelHandlingPlugin.saveDialogTitle"));
			Ui.setLocationRelativeToComponent(commitDialog, parent, 0.5, 0.5, true);
			commitDialog.setVisible(true);
			int buttonStatus = commitDialog.getButton();
			// Button 1 commits the chosen saves and returns their result; button 0 cancels the
			// close, any other value lets it go on unsaved.
			if (buttonStatus == 1) {
				return panel.commit();
			} else {
				canclose = buttonStatus != 0;
			}
		}
		return canclose;
	}
}
