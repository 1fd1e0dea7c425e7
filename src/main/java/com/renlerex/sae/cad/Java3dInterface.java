/*
 * Connects the generic Interface<GEntity> lifecycle (start, open, close, exit) to the Java 3D
 * viewer's scene model through a lazily created singleton. Presentations are handled per SEntity:
 * a geometry is mapped to its parent SEntity, and that entity and the entities related to it
 * through SDecomposes are created in or removed from the SceneModel. createPresentations rebuilds
 * every geometry of a class in a model, shows progress when a parent component is given, rebuilds
 * the model tree, and then replaces the interference detector with a fresh one. Removing a
 * presentation invalidates the detector's cached candidate lists, and close discards both the key
 * table and the detector.
 */
package com.renlerex.sae.cad;

import com.renlerex.sae.TaskProgressMonitor;
import com.renlerex.sae.cad.java3d.J3dInterferenceDetector;
import com.renlerex.sae.cad.java3d.J3dIntersection;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;

@ExtensionInterface
public class Java3dInterface extends Interface<GEntity> {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static Java3dInterface instance = null;
    /**
     * Null until createPresentations runs and set back to null by close, so
     * getInterferenceDetector can return null.
     */
    private transient J3dInterferenceDetector interferenceDetector = null;

    /**
     * Returns the interface to the Java 3D viewer.
     */
    public static Java3dInterface getInstance() {
        if (instance == null) {
            instance = new Java3dInterface();
        }
        return instance;
    }

    /**
     * returns the currently used interference detector.
     */
    public J3dInterferenceDetector getInterferenceDetector() {
        return interferenceDetector;
    }

    // Filter interface to check the parent
    private static final EntityFilterInterface parentFilter
    = new EntityFilterInterface() {
        private static final long serialVersionUID = 1L;
        @Override
        public boolean accept(Entity e) {
            return e.getParent() instanceof SEntity;
        }
    };

    /**
     * Creates geometric presentations of all the GEntities of the given type
     * in the model.
     *
     * @param parent The parent view for possible progress reporting dialog.
     * @param model Model.
     * @param geometryClass Class of the geometry.
     */
    @Override
    public void createPresentations(Component parent,
            Model model,
            Class<GEntity> geometryClass) {
        // With no parent component, no monitor is created and the limit stays 0, so progress is
        // never reported.
        int progressBarCountLimit = 0;
        TaskProgressMonitor progressMonitor = null;
        // Show progress only if parent != null
        if (parent != null) {
            // The component count becomes the progress bar's upper bound, and progressCount
            // advances once per geometry.
            progressBarCountLimit = model.getComponentCount(geometryClass,
                    true);
            String text = SaeRes.getString("CREATING_GEOMETRY");
            progressMonitor = new TaskProgressMonitor(parent, text, 1);
        }
        int progressCount = 0;
        Enumeration<GEntity> geoms = model.getEntities(geometryClass);
        while (geoms.hasMoreElements()) {
            try {
                GEntity geom = geoms.nextElement();
                // Removing first ensures that rerunning this method never leaves an older
                // presentation of the same entity in the scene.
                removePresentation(geom);
                createPresentation(geom);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progressMonitor != null) {
                progressCount += 1;
                progressMonitor.setProgress(progressCount, progressBarCountLimit);
            }
        }
        if (progressMonitor != null) {
            progressMonitor.close();
        }
        // Built only after all presentations exist; the parent may be null here.
        Java3dPlugin.getInstance().getSceneModel().buildModelTree(parent);
        // The old detector's maps are cleared and the static intersection cache emptied before a
        // new detector is made, so no results computed against replaced presentations survive.
        if (interferenceDetector != null) {
            interferenceDetector.clear();
        }
        J3dIntersection.clearCache();
        interferenceDetector = new J3dInterferenceDetector();
    }

    private boolean needsRefreshing = false;
    public void setNeedsRefreshing(boolean b) {
        needsRefreshing = b;
    }

    @Override
    public void start(ExternalFile file) {
        setStatus(STARTED);
    }

    @Override
    public void exit() {
        setStatus(EXITED);
    }

    @Override
    public void open(ExternalFile file) {
        setStatus(OPENED);
        // open flags a refresh; setNeedsRefreshing can also set or reset the flag.
        needsRefreshing = true;
    }

    @Override
    public void close() {
        // All key-to-geometry entries are dropped before the status changes to CLOSED.
        keyTable.clear();
        setStatus(CLOSED);
        if (interferenceDetector != null) {
            interferenceDetector.clear();
            interferenceDetector = null;
        }
    }

    @Override
    public void save(ExternalFile file) {
    }

    @Override
    public void saveAs(File file) {
        // Do nothing
    }

    @Override
    public void delete() {
        // Deleting is handled exactly like closing.
        close();
    }

    /**
     * A GEntity resolves to its parent only when that parent is an SEntity; an SEntity is returned
     * as is. Any other object, including null, gives null, and callers then skip the scene work.
     */
    private static SEntity toSEntity(Object o) {
        SEntity se = null;
        if (o instanceof GEntity) {
            Item i = ((GEntity) o).getParent();
            if (i instanceof SEntity) {
                se = (SEntity) i;
            }
        } else if (o instanceof SEntity) {
            se = (SEntity) o;
        }
        return se;
    }

    @Override
    public void removePresentation(String key) {
        GEntity geom;
        // Gets the geometric presentation of the geometry
        geom = keyTable.get(key);
        keyTable.remove(key);
    }

    @Override
    public void removePresentation(GEntity instance) {
        // Check hash values on the geometry
        if (instance != null) {
            // For a null instance the check is skipped, and toSEntity returns null, so nothing is
            // removed.
            instance.checkHashValue();
        }

        SEntity se = toSEntity(instance);
        if (se != null) {
            SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
            sceneModel.removePresentation(se);
            // Remove the presentations of the decomposed entities too
            for (SEntity decomposed : se.getRelated(SDecomposes.class, false, SEntity.class)) {
                sceneModel.removePresentation(decomposed);
            }
            // Clears the detector's per-geometry candidate lists so later queries search the scene
            // again.
            if (getInterferenceDetector() != null) {
                getInterferenceDetector().setIntersectionsValidity(false);
            }
        }
    }

    @Override
    public String createPresentation(GEntity instance) {

        SEntity se = toSEntity(instance);
        // Deleted entities get no presentation, but their key is still returned.
        if ((se != null) && (!se.isDeleted())) {
            SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
            sceneModel.createPresentation(se);
            // Create the presentations of the decomposed entities too
            for (SEntity decomposed : se.getRelated(SDecomposes.class, false, SEntity.class)) {
                sceneModel.createPresentation(decomposed);
            }
        }
        // The geometry's toString serves as the presentation key.
        return instance.toString();
    }
}
