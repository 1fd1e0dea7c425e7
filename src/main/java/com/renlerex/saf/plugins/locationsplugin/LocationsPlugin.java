package com.renlerex.saf.plugins.locationsplugin;

import com.renlerex.sae.geometry.octree.Octree;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.locationsplugin.logicalfloorsearcher.LogicalFloorSearcher;
import com.renlerex.saf.plugins.locationsplugin.spacesearcher.SpaceNode;
import com.renlerex.saf.plugins.locationsplugin.spacesearcher.SpaceSearcher;
import com.renlerex.saf.plugins.locationsplugin.spacesearcher.SpaceSearcherFactory;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.vecmath.Point3d;

/**
 * LocationsPlugin This plugin contains some useful utilities for detecting the locations
 * of objects and checking the logical floors.
 *
 * @see ProductModelHandlingPlugin
 * @see ModelSearchTreePlugin
 */
@ExtensionInterface
public class LocationsPlugin
    extends DefaultPlugIn
{
    /**
     * Created on the first getInstance call.
     */
    private static LocationsPlugin instance = null;

    private Octree<SpaceNode> spaceTree = null;
    private LogicalFloorSearcher logicalFloorSearcher = null;
    /**
     * Boolean so that null means not yet computed; invalidateCaches resets all three caches
     * together.
     */
    private Boolean spacesPresent = null;

    /**
     * Read once at class load from the system property, default 700; a non-numeric value fails
     * class initialisation with NumberFormatException.
     */
    private static final double minElevationBetweenLogicalFloors = Double
        .valueOf(System.getProperty("min-elevation-between-logical-floors", "700"));

    /**
     * Gets the single LocationsPlugin instance.
     *
     * @return LocationsPlugin instance
     */
    public static LocationsPlugin getInstance()
    {
        if (instance == null)
        {
            instance = new LocationsPlugin();
        }
        return instance;
    }

    /**
     * Constructs the Locations Plugin instance.
     */
    private LocationsPlugin()
    {
        instance = this;
    }

    /**
     * Gets the spaceTree index object. If the index does not exist it is created first.
     *
     * @return Space Tree index for current model.
     */
    public Octree<SpaceNode> getSpaceTree()
    {
        // Built once and reused until a model modified or closed event clears it; with no model
        // open it stays null and the next call tries again.
        if (spaceTree == null)
        {
            SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            ModelSearchTreePlugin msTreePlugin = ModelSearchTreePlugin.getInstance();
            if (model != null)
            {
                List<SpaceNode> spaceNodes = new ArrayList<SpaceNode>();
                Enumeration en =
                    model.getEntities(com.renlerex.sae.renlerex.construction.SSpace.class);
                while (en.hasMoreElements())
                {
                    // New points for each space, so no two nodes are handed the same point
                    // objects.
                    Point3d low = new Point3d();
                    Point3d high = new Point3d();
                    SSpace space = (SSpace) en.nextElement();

                    msTreePlugin.getBounds(space, low, high);
                    spaceNodes.add(new SpaceNode(space, low, high));
                }
                // A model without spaces still gets a tree, built from an empty collection.
                spaceTree = Octree.createOctree(spaceNodes);
            }
        }
        return spaceTree;
    }

    /**
     * Gets the Logical Floor Searcher
     *
     * @return LogicalFloorSearcher
     */
    public LogicalFloorSearcher getLogicalFloorSearcher()
    {
        if (logicalFloorSearcher == null)
        {
            logicalFloorSearcher = new LogicalFloorSearcher(minElevationBetweenLogicalFloors);
        }
        return logicalFloorSearcher;
    }

    /**
     * Gets spaces that are near to object. Tries first the space searcher of the product;
     * if it finds none, uses the nearest space.
     *
     * @param product SProduct
     * @return If model doesn't contain any spaces, empty collection is returned.
     */
    public Collection<SSpace> getNearSpaces(SProduct product)
    {
        // A set, so a space found more than once is returned once.
        final HashSet<SSpace> nearSpaces = new HashSet<SSpace>();
        // Without spaces in the model the empty set is returned and no searcher is asked.
        if (isSpaces())
        {
            SpaceSearcher spaceSearcher = SpaceSearcherFactory.getSpaceSearcher(product);
            if (spaceSearcher != null)
            {
                spaceSearcher.findSpaces(nearSpaces);
            }

            // The nearest space is a fallback only when there is no searcher or it found nothing;
            // the result then holds at most one space.
            if (nearSpaces.isEmpty())
            {
                SSpace space = LocationUtils.getNearestSpace(product, true);
                if (space != null)
                {
                    nearSpaces.add(space);
                }
            }
        }
        return nearSpaces;
    }

    /**
     * @return true if current model contains any spaces, false otherwise.
     */
    public boolean isSpaces()
    {
        if (spacesPresent == null)
        {
            // Assumes a current model is open; the result is kept until the caches are cleared.
            spacesPresent = (ProductModelHandlingPlugin.getInstance()
                .getCurrentModel()).find(SSpace.class) != null;
        }
        return spacesPresent;
    }

    @Override
    public void exit()
    {
        // Nothing to do
    }

    /**
     * Invalidates cache
     *
     * @see com.renlerex.saf.core.DefaultPlugIn#update(com.renlerex.saf.core.PluginStateChangedEvent)
     */
    @Override
    public void update(PluginStateChangedEvent evt)
    {
        // Only events from the product model handling plugin count, and of those only
        // MODEL_MODIFIED and MODEL_CLOSED clear the caches.
        if (evt instanceof ModelHandlingPluginStateChangedEvent
            && evt.getPlugin() == ProductModelHandlingPlugin.getInstance())
        {
            ModelHandlingPluginStateEventTypes type =
                ((ModelHandlingPluginStateChangedEvent) evt).getType();

            if (type == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED
                || type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED)
            {
                this.invalidateCaches((ModelHandlingPluginStateChangedEvent) evt);
            }
        }
    }

    /**
     * Invalidates caches
     *
     * @param event ModelHandlingPluginStateChangedEvent
     */
    private void invalidateCaches(ModelHandlingPluginStateChangedEvent<?> event)
    {
        // Caches are cleared only when the event concerns SModel models.
        if (event.isClassRepresentedInModels(SModel.class))
        {
            spaceTree = null;
            logicalFloorSearcher = null;
            spacesPresent = null;
        }
    }

    @Override
    public ResourceBundle initResources(Locale l)
    {
        // This plugin has no resource bundle.
        return null;
    }
}
