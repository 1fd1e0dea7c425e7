/*
 * Builds, sorts and caches, per entity class, the array of property references a filter can offer
 * for that class. getProperties is the entry point. On a cache miss, buildProperties assembles a
 * list from four sources, plus space boundary areas for SSpace only. The sources are
 * identification types, location types, quantity properties of a sample entity found by
 * findEntity, and bounding box values. The array is then sorted by toString and stored. The
 * property cache belongs to each accessor instance, while the sample-entity cache is static and
 * shared by all of them.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

@ExtensionInterface
final public class PropertyAccessor {
    /**
     * Keyed by the requested class; nothing in this class removes entries, so an array built once
     * is reused for the life of the accessor.
     */
    private final HashMap<Class<?>, PropertyReference[]> propertyCache = new HashMap<>();
    /**
     * Static, so one sample entity per class is shared by every accessor once it has been created
     * by reflection.
     */
    private static final HashMap<Class<?>, Entity> entityCache = new HashMap<>();

    /**
     * Later calls for the same class return the very array instance stored here, so a caller that
     * modifies it changes the cached copy.
     */
    public PropertyReference[] getProperties(Class<?> cls) {
        PropertyReference[] ret = propertyCache.get(cls);
        if (ret == null) {
            ret = buildProperties(cls);
            Arrays.sort(ret, StringUtils.getToStringComparator());
            propertyCache.put(cls, ret);
        }
        return ret;
    }

    /**
     * Adds the six area references only when cls is exactly SSpace, not a subclass, and unlike the
     * identification and location steps it does no contains check before adding.
     */
    private void addSpaceReferences(Class<?> cls, ArrayList<PropertyReference> textRegionFields) {
        if (SSpace.class == cls) {
            textRegionFields.add(new IdentificationPropertyReference(IdentificationType.WALL_SPACE_BOUNDARY_AREA));
            textRegionFields.add(new IdentificationPropertyReference(IdentificationType.REF_PERIMETER_NET_AREA));
            textRegionFields.add(new IdentificationPropertyReference(IdentificationType.COLUMN_SPACE_BOUNDARY_AREA));
            textRegionFields.add(new IdentificationPropertyReference(IdentificationType.BEAM_SPACE_BOUNDARY_AREA));
            textRegionFields.add(new IdentificationPropertyReference(IdentificationType.FLOOR_SPACE_BOUNDARY_AREA));
            textRegionFields.add(new IdentificationPropertyReference(IdentificationType.CEILING_SPACE_BOUNDARY_AREA));
        }
    } // addSpaceReferences

    protected void addIdentificatioReferences(Class<?> cls,
                                              Collection<PropertyReference> textRegionFields) {

        IdentificationType[] l_fields = IdentificationType.getTypes(cls);
        for (int i = 0; i < l_fields.length; i++) {
            // Collection-valued identification types are skipped; duplicates are filtered by
            // contains, which depends on the references' equals.
            if (!l_fields[i].isCollection()) {
                PropertyReference ph = new IdentificationPropertyReference(l_fields[i]);
                if (!textRegionFields.contains(ph)) {
                    textRegionFields.add(ph);
                }
            }
        }
    } // addIdentificatioReferences

    private void addLocationReferences(Class<?> cls,
                                       Collection<PropertyReference> textRegionFields) {

        IdentificationType[] types = IdentificationType.getLocationTypes(cls);
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isCollection()) {
                AbstractPropertyReference ph;
                // Numeric types other than areas get a Double identification reference; areas and
                // non-numeric types get a plain identification reference.
                if (types[i].isNumber() && !types[i].isArea()) {
                    ph = new DoubleIdentificationPropertyReference(types[i], 1);
                } else {
                    ph = new IdentificationPropertyReference(types[i]);
                }
                if (!textRegionFields.contains(ph)) {
                    textRegionFields.add(ph);
                }
            }
        }
    } // addLocationReferences

    /**
     * Returns a representative entity of type t. It first looks in the current product model, when
     * both the plugin and a model exist. Otherwise it uses a fresh instance made with the
     * no-argument constructor and kept in the static cache. If instantiation fails, the stack
     * trace is printed and null is returned; nothing is cached in that case, so the next call
     * tries again.
     */
    @SuppressWarnings("unchecked")
    static Entity findEntity(Class<? extends Entity> t) {
        Model model = null;
        if (ProductModelHandlingPlugin.getInstance() != null) {
            model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        }
        Entity e = null;
        if (model != null) {
            e = model.find(t);
        }
        if (e == null) {
            e = entityCache.get(t);
            if (e == null) {
                try {
                    e = t.newInstance();
                    entityCache.put(t, e);
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return e;
    } // findEntity

    @SuppressWarnings("unchecked")
    private PropertyReference[] buildProperties(Class cls) {
        ArrayList<PropertyReference> ret = new ArrayList<PropertyReference>();
        // add empty element
        ret.add(null);
        // add identification fields
        addIdentificatioReferences(cls, ret);

        // add location fields
        addLocationReferences(cls, ret);

        // The base Entity class skips the quantity step, so its references come only from
        // identification, location and bounding box types.
        if (Entity.class != cls) {
            Property[] props = ComponentViewerPlugin.getInstance().getViewFactory()
                    .getQuantityProperties(findEntity(cls));

            for (int i = 0; i < props.length; i++) {
                try {
                    if (props[i] instanceof DoubleProperty) {
                        // getField finds public fields only, inherited ones included. A property
                        // with no such field throws NoSuchFieldException, which is printed, and
                        // the property is skipped while the loop goes on. Only DoubleProperty
                        // entries become references.
                        Field f = cls.getField(props[i].getName());
                        f.setAccessible(true);
                        DoublePropertyReference pf =
                                new DoublePropertyReference(f, ((DoubleProperty) props[i]).getQuantityType());
                        ret.add(pf);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        } // if
        addBoundingBoxReferences(ret);
        // add space area references if class is SSpace
        addSpaceReferences(cls, ret);
        return ret.toArray(new PropertyReference[ret.size()]);
    }

    private void addBoundingBoxReferences(ArrayList<PropertyReference> ret) {
        IdentificationType[] boundingBoxValues = IdentificationType.getBoundingBoxValues();
        for (int i = 0; i < boundingBoxValues.length; i++) {
            ret.add(new IdentificationPropertyReference(boundingBoxValues[i]));
        }
    }

    /**
     * Clears target values on every DiscretePropertyReference in the arrays built so far; the
     * leading null entry and other reference kinds fail the instanceof test and are skipped.
     */
    public void resetDiscretePropertyValues() {
        for (PropertyReference[] prs : propertyCache.values()) {
            for (int i = 0; i < prs.length; i++) {
                if (prs[i] instanceof DiscretePropertyReference) {
                    ((DiscretePropertyReference) prs[i]).resetTargetValues();
                } // if
            } // for
        } // for
    }
}
