/*
 * Runs the IFC plugin as a lazily created singleton that registers IFC file icons and component
 * viewer colours, hands out three cached import, merge and update actions, and stores the ignored
 * property set list and the charset in user preferences. Outside viewer sessions the constructor
 * also starts a timer that runs the file watcher and a low-priority worker thread that runs queued
 * ModelUpdateTask objects. Callers feed that worker through addModelUpdateTask, which keeps at
 * most one pending task and merges later ones into it. Each plugin event is passed to all three
 * actions, and model open, modify, close and import-end events either reload or clear the file
 * watcher's model list.
 */
package com.renlerex.saf.plugins.ifcplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.cadplugin.CadPlugin;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.ifcplugin.actions.IfcUpdateAction;
import com.renlerex.saf.plugins.ifcplugin.actions.ImportIFCAction;
import com.renlerex.saf.plugins.ifcplugin.ui.IfcPluginSettingsPanel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IFC plugin.
 * Provides the IFC import, merge and update actions and the IFC settings.
 */
@ExtensionInterface
@SuppressFBWarnings(
    value = "MT_CORRECTNESS",
    justification = "ConcurrentLinkedQueue needs to be synchronized since non-atomic methods are accessed")
public class IfcPlugin
    extends CadPlugin
{
    private static final Logger logger = LoggerFactory.getLogger(IfcPlugin.class);
    /**
     * Shared by the update timer, by update() and by refreshModelsToUpdate(), which reload or
     * clear the models it watches.
     */
    private final IfcAndDwgFileWatcher fileWatcher = new IfcAndDwgFileWatcher();
    /**
     * One user node for this package; it holds the keys "IGNORED_PROPERTY_SETS" (a serialized
     * Vector) and "charset" (a charset name).
     */
    private final Preferences preferences = Preferences.userNodeForPackage(getClass());

    private ImportIFCAction importIfcAction = null;
    private ImportIFCAction mergeIfcAction = null;
    private IfcUpdateAction ifcUpdateAction = null;
    /**
     * Set once by getInstance(), so every caller shares the same actions, watcher and worker
     * thread.
     */
    private static IfcPlugin instance = null;

    /**
     * Stays null in viewer sessions, where no update worker is started.
     */
    private final UpdateQueueThread updateQueueThread;
    /**
     * Null until getIgnoredPropertysets() first loads it from preferences or
     * setIgnoredPropertysets() replaces it.
     */
    private Vector<String> ignoredPropertySets = null;

    /**
     * Singleton constructor.
     * Create the IfcPlugin object.
     */
    private IfcPlugin()
    {
        // Set component viewer colours.
        ComponentViewerPlugin componentViewerPlugin = ComponentViewerPlugin.getInstance();
        // Only the colour differs by platform; on both, property sets whose source is "IFC" get
        // this colour in the component viewer.
        if (Utils.isMac) {
            componentViewerPlugin.setPropertySetSourceColor("IFC", new Color(50, 50, 255));
        } else {
            componentViewerPlugin.setPropertySetSourceColor("IFC", new Color(109, 129, 170));
        }

        // Viewer sessions get neither the worker thread nor the file watcher timer, so queued
        // updates and timestamp polling only happen in full sessions.
        if (!Session.isViewer()) {
            updateQueueThread = new UpdateQueueThread();
            updateQueueThread.start();
            Timer fileRefreshTimer = new Timer("Update Timer");
            // The watcher first runs 100 ms after start and then every 3300 ms on the timer's own
            // thread.
            fileRefreshTimer.schedule(fileWatcher, 100, 3300);
        } else {
            updateQueueThread = null;
        }

        // The same icon is registered for .ifc, .ifczip and .zip model files in the open dialog.
        ImageIcon IFCIcon = Icons.getIcon("/icons/file/iai_16x16.png");
        String modelResourceType = ResourceType.Model.name();
        SafOpenDialog.registerIcon(modelResourceType, ".ifc", IFCIcon);
        SafOpenDialog.registerIcon(modelResourceType, ".ifczip", IFCIcon);
        SafOpenDialog.registerIcon(modelResourceType, ".zip", IFCIcon);
    }

    /**
     * @return IfcPluginSettingsPanel Settings panel of the IFC plugin.
     */
    private IfcPluginSettingsPanel createSettingsPanel()
    {
        return new IfcPluginSettingsPanel(this);
    }

    /**
     * Get a reference to the IfcPlugin instance.
     *
     * @return IfcPlugin instance.
     */
    public static IfcPlugin getInstance()
    {
        // The instance is created on first use, so the constructor's thread and timer start only
        // when something first asks for the plugin.
        if (instance == null) {
            instance = new IfcPlugin();
        }

        return instance;
    }

    /**
     * Method for retrieving settings panels for the plugin.
     *
     * @return array of plugin settings panels
     */
    @Override
    public PluginSettingsPanel[] getSettingsPanels()
    {
        // A new settings panel is built on every call rather than cached.
        PluginSettingsPanel[] panels = { createSettingsPanel() };
        return panels;
    }

    /**
     * Method for initializing the localized plugin resources.
     *
     * @param locale
     *            locale for the resources
     * @return resources
     */
    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.ifcplugin.res.IfcPlugin",
            locale);
    }

    /**
     * Adds a model update task to the queue.
     * If a task is already queued, the given task is merged into it.
     * @param task Update task to add to queue.
     */
    public void addModelUpdateTask(ModelUpdateTask task)
    {
        // Locking the queue makes the peek-then-add-or-merge step atomic with respect to the
        // worker, which drains the queue under the same lock; while a task is running this call
        // waits until the worker has finished it.
        synchronized (updateQueueThread.tasks) {
            ModelUpdateTask lastTask = updateQueueThread.tasks.peek();

            // Tasks are only added when the queue is empty, so it never holds more than one; for
            // example, two calls while a task is pending leave a single task covering the models
            // of all three.
            if (lastTask == null) {
                logger.debug("Adding new update task: {}", task);
                updateQueueThread.tasks.add(task);
            } else {
                logger.debug("Merging update task: {} to {}", task, lastTask);

                lastTask.merge(task);
            }
        }

        // The worker waits on its own monitor, not on the queue, so the notify must be on
        // updateQueueThread.
        synchronized (updateQueueThread) {
            updateQueueThread.notify();
        }
    }

    /**
     * This method is called on every plugin state change in SAF.
     *
     * NOTE: do not add heavy actions to this method since it is called often.
     *
     * @param pluginEvent
     *            update event.
     */
    @Override
    public void update(PluginStateChangedEvent pluginEvent)
    {
        // The actions are updated before the event is checked, so their enabled state follows
        // every event, including the ones that trigger a reload below.
        getImportIFCAction().reactToPluginEvent(pluginEvent);
        getMergeIfcAction().reactToPluginEvent(pluginEvent);
        getIfcUpdateAction().reactToPluginEvent(pluginEvent);

        boolean isReloadDependingModelsRequired = false;
        boolean isResetRequired = false;
        // Only events from the product model handling plugin count here; open and modify reload
        // the watched models and close clears them.
        if (pluginEvent instanceof ModelHandlingPluginStateChangedEvent) {
            if (pluginEvent.getPlugin() instanceof ProductModelHandlingPlugin) {
                ModelHandlingPluginStateChangedEvent modelHandlingEvent =
                    (ModelHandlingPluginStateChangedEvent) pluginEvent;
                if ((ModelHandlingPluginStateEventTypes.MODEL_OPENED == modelHandlingEvent.getType())
                    || (ModelHandlingPluginStateEventTypes.MODEL_MODIFIED == modelHandlingEvent.getType())) {
                    isReloadDependingModelsRequired = true;
                } else if (ModelHandlingPluginStateEventTypes.MODEL_CLOSED == modelHandlingEvent.getType()) {
                    isResetRequired = true;
                }
            }
        } else if (pluginEvent.getPlugin() instanceof CadPlugin
            && pluginEvent instanceof CadPluginStateChangedEvent) {
            CadPluginStateChangedEvent cadPluginEvent = (CadPluginStateChangedEvent) pluginEvent;
            if (CadPluginStateEventTypes.IMPORT_ENDED == cadPluginEvent.getType()) {
                isReloadDependingModelsRequired = true;
            }
        }

        // The reload runs in a named SwingWorker instead of directly in update(), which the method
        // header says must stay light.
        if (isReloadDependingModelsRequired) {
            SwingWorker restartFileTimestampsTimer = new SwingWorker("Refreshing file timestamps") {

                @Override
                public Object construct()
                {
                    fileWatcher.reloadModels();
                    return null;
                }
            };
            restartFileTimestampsTimer.start();
        }

        // On model close the watcher's list is cleared at once, on the calling thread.
        if (isResetRequired) {
            // Reset the file watcher.
            fileWatcher.clear();
        }
    }

    /**
     * Implementation of the unit specific ImportIFCAction.
     *
     * @return Unit specific ImportIFCAction object.
     */
    public ImportIFCAction getImportIFCAction()
    {
        if (importIfcAction == null) {
            importIfcAction = new ImportIFCAction(this, false);
        }
        return importIfcAction;
    }

    /**
     * Implementation of the unit specific MergeIFCAction.
     *
     * @return Unit specific MergeIFCAction object.
     */
    public ImportIFCAction getMergeIfcAction()
    {
        if (mergeIfcAction == null) {
            // The merge action is the same ImportIFCAction class as the import action, built with
            // the flag set to true.
            mergeIfcAction = new ImportIFCAction(this, true);
        }
        return mergeIfcAction;
    }

    /**
     * Implementation of the unit specific UpdateIfcModelAction.
     *
     * @return IFC Implementation of Update IFC model.
     */
    public IfcUpdateAction getIfcUpdateAction()
    {
        if (ifcUpdateAction == null) {
            ifcUpdateAction = new IfcUpdateAction(this);
        }
        return ifcUpdateAction;
    }

    /**
     * @param propertySetName   property set name.
     * @return true if that property set should be ignored when importing IFC's
     */
    public boolean isPropertySetIgnored(String propertySetName)
    {
        // Null and empty filters are skipped; the first filter that Operators.MATCHES accepts
        // makes the set ignored, and with an empty list nothing is ignored.
        for (String filter : getIgnoredPropertysets()) {
            if (filter != null && filter.length() > 0
                && Operators.MATCHES.accept(propertySetName, filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the ignoredPropertySets
     */
    public List<String> getIgnoredPropertysets()
    {
        if (ignoredPropertySets == null) {
            // The list is read once and cached; later changes made through
            // setIgnoredPropertysets() update both the cache and the stored bytes.
            final byte[] savedSetting = preferences.getByteArray("IGNORED_PROPERTY_SETS", null);
            if (savedSetting != null) {

                ByteArrayInputStream bais = new ByteArrayInputStream(savedSetting);

                try {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    Vector v = (Vector) ois.readObject();
                    if (!v.isEmpty()) {
                        // Two stored forms are accepted: a Vector of Vectors, from which the first
                        // element of each inner Vector is taken (for example [["Pset_A", x],
                        // ["Pset_B", y]] becomes ["Pset_A", "Pset_B"]), or a Vector of Strings
                        // used as it is.
                        if (v.get(0) instanceof Vector) { // Old saved value
                            ignoredPropertySets = new Vector<String>();
                            for (Vector setVector : (Vector<Vector>) v) {
                                ignoredPropertySets.add((String) setVector.get(0));
                            }
                        } else { // New saved value.
                            ignoredPropertySets = v;
                        }
                    } else {
                        // An empty stored Vector is kept, so a user who cleared the list gets no
                        // default filter.
                        ignoredPropertySets = v;
                    }
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // A missing preference, or a read that failed with an exception, falls back to a list
            // holding only "PSet_Draughting".
            if (ignoredPropertySets == null) {
                ignoredPropertySets = new Vector<String>();
                ignoredPropertySets.add("PSet_Draughting");
            }
        }
        // Callers get a read-only view; changes must go through setIgnoredPropertysets() so they
        // are also written to preferences.
        return Collections.unmodifiableList(ignoredPropertySets);
    }

    /**
     * @param ignoredPropertysets
     *            the ignoredPropertySets to set
     */
    public void setIgnoredPropertysets(List<String> ignoredPropertysets)
    {
        // The argument is copied into a new Vector, so later changes to the caller's list don't
        // affect the cache.
        this.ignoredPropertySets = new Vector<String>(ignoredPropertysets);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(300);

            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // Writing a Vector of Strings stores the form that getIgnoredPropertysets() reads
            // through its newer branch.
            oos.writeObject(this.ignoredPropertySets);
            oos.close();

            // An IOException while writing is only printed; the cached list is already replaced,
            // but the stored bytes stay as before.
            preferences.putByteArray("IGNORED_PROPERTY_SETS", baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param charsetName Set IFC export/import charset.
     */
    public void setCharSet(String charsetName)
    {
        preferences.put("charset", charsetName);
    }

    /**
     * @return IFC export / import character set.
     */
    public Charset getCharset()
    {
        String currentCharset;
        String setting = preferences.get("charset", null);
        // The JVM default charset is used when no name is stored, and also when Charset.forName
        // rejects the stored name as illegal or unsupported.
        Charset charset = Charset.defaultCharset();
        if (setting != null) {
            currentCharset = setting;
            try {
                charset = Charset.forName(currentCharset);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return charset;
    }

    /**
     * Reload models to be updated.
     */
    public void refreshModelsToUpdate()
    {
        // Unlike update(), this reload runs on the caller's thread.
        if (fileWatcher != null) {
            fileWatcher.reloadModels();
        }
    }

    /**
     * Gets the icon associated with this plug-in.
     *
     * @return ImageIcon The IFC icon.
     */
    @Override
    public Icon getIcon()
    {
        return Icons.getIcon("/icons/file/iai_16x16.png");
    }

    /**
     * @return True if  this plug-in has 1 or more settings panels, otherwise return false.
     */
    @Override
    public boolean hasSettingsPanels()
    {
        return true;
    }

    /**
     * Worker that sleeps until addModelUpdateTask notifies it and then runs every queued task in
     * turn.
     */
    private final class UpdateQueueThread
        extends Thread
    {
        /**
         * The queue is concurrent, but the peek-then-merge and the drain loop both also lock it,
         * so that the pair of steps cannot interleave.
         */
        private final ConcurrentLinkedQueue<ModelUpdateTask> tasks =
            new ConcurrentLinkedQueue<ModelUpdateTask>();

        private UpdateQueueThread()
        {
            // Minimum priority, so model updates yield to other threads.
            setPriority(Thread.MIN_PRIORITY);
            setName("Update Queue");
        }

        @Override
        public void run()
        {
            while (true) {
                synchronized (this) {
                    try {
                        // The loop re-checks the queue after each wake-up, so a spurious wake-up
                        // or an early notify does not run an empty pass, and a task added before
                        // waiting starts is not missed.
                        while (tasks.isEmpty()) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Tasks run while the queue lock is held, so addModelUpdateTask blocks until
                    // the whole queue has been drained.
                    synchronized (tasks) {
                        while (!tasks.isEmpty()) {
                            // An exception from one task ends this drain loop, but the outer catch
                            // keeps the thread alive, and any tasks still queued run on the next
                            // pass without waiting.
                            tasks.poll().run();
                        }
                    }
                } catch (Exception e) {
                    // Make sure that the thread does not stop to
                    // run tasks.
                    e.printStackTrace();
                }
            }
        }
    }
}
