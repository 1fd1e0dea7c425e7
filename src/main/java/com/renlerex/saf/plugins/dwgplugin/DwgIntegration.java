package com.renlerex.saf.plugins.dwgplugin;

import com.renlerex.sae.cad.ImportInterface;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.dwgplugin.data.DataUtils;
import com.renlerex.saf.plugins.dwgplugin.data.DwgComponent;
import com.renlerex.saf.plugins.dwgplugin.data.DwgEntity;
import com.renlerex.saf.plugins.dwgplugin.data.DwgLayer;
import com.renlerex.saf.plugins.dwgplugin.settings.DwgApplicationSetting;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the contents of one DWG file into a model: a new sub-model of the current model, or
 * the model given for an update. The data objects read from the file convert themselves through
 * this class, which keeps the model entity made for each data id.
 */
@ExtensionInterface
public final class DwgIntegration
    extends ImportInterface
{
    private static final Logger logger = LoggerFactory.getLogger(DwgIntegration.class);

    /** Role of the external file of DWG models. */
    public static final String ROLE = "DWG";

    private final Map<String, Entity> entitiesById = new HashMap<>();
    private final DwgApplicationSetting applicationSetting;
    private final LinkedList<DwgResult> parsingResults = new LinkedList<>();
    private final DwgResult endingResult = new DwgResult();

    /**
     * @param modelToUpdate the model to update, or null to import into a new sub-model
     * @param dwgFile the DWG file
     * @param creatorAppName the application that wrote the file
     * @param unitRate millimetres per drawing unit
     */
    public DwgIntegration(SModel modelToUpdate, File dwgFile, String creatorAppName, float unitRate)
    {
        setRole(ROLE);
        // The data objects convert their lengths while they are created during parsing.
        DataUtils.setUnitRate(unitRate);
        this.applicationSetting = DwgApplicationSetting.getSetting(creatorAppName);
        prepareModelForImport(dwgFile, modelToUpdate);
    }

    /**
     * Converts the data read from the file: layers first, then block references in file order,
     * so that parents precede their children, then geometry. Data that cannot be converted is
     * listed in the parsing results.
     */
    void convert(List<DwgEntity> entities)
    {
        List<DwgEntity> ordered = new ArrayList<>(entities.size());
        for (DwgEntity entity : entities) {
            if (entity instanceof DwgLayer) {
                ordered.add(entity);
            }
        }
        for (DwgEntity entity : entities) {
            if (entity instanceof DwgComponent) {
                ordered.add(entity);
            }
        }
        for (DwgEntity entity : entities) {
            if (!(entity instanceof DwgLayer) && !(entity instanceof DwgComponent)) {
                ordered.add(entity);
            }
        }

        int failed = 0;
        for (DwgEntity entity : ordered) {
            boolean converted;
            try {
                converted = entity.convert(this);
            }
            catch (RuntimeException e) {
                logger.warn("Cannot convert {}", entity, e);
                converted = false;
            }
            if (!converted) {
                failed++;
                parsingResults.add(new DwgResult(DwgResult.OBJECT_NOT_IMPORTED, entity.toString()));
            }
        }
        if (failed == 0) {
            endingResult.set(DwgResult.SUCCEEDED);
        }
        else {
            endingResult.set(failed < ordered.size() ? DwgResult.PARTIALLY_SUCCEEDED
                : DwgResult.OBJECT_NOT_IMPORTED);
        }
        getModel().importEnd();
    }

    /**
     * @return the model entity converted from the data with this id, or null
     */
    public Entity get(String id)
    {
        return entitiesById.get(id);
    }

    /**
     * Registers the model entity converted from the data.
     */
    public void add(DwgEntity data, Entity entity)
    {
        entitiesById.put(data.getId(), entity);
        if (entity instanceof Layer) {
            getModel().add(entity);
        }
    }

    /**
     * @return the layer of the model with this name, or null
     */
    public Layer getLayer(String name)
    {
        Enumeration<Layer> layers = getModel().getEntities(Layer.class);
        while (layers.hasMoreElements()) {
            Layer layer = layers.nextElement();
            if (name != null && name.equals(layer.name.getStringValue())) {
                return layer;
            }
        }
        return null;
    }

    public DwgApplicationSetting getApplicationSetting()
    {
        return applicationSetting;
    }

    /**
     * Public for the data objects; the class comes from the application setting.
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public SEntity getComponentInstance(Class c, String uid)
    {
        return super.getComponentInstance(c, uid);
    }

    /**
     * @return the result of the conversion
     */
    public DwgResult getEndingResult()
    {
        return endingResult;
    }

    /**
     * @return one result for each data object that was not converted
     */
    public LinkedList<DwgResult> getParsingResults()
    {
        return parsingResults;
    }
}
