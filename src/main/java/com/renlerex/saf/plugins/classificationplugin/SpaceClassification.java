package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

/**
 *
 * Instances of classification of spaces
 * <p>
 */
@ExtensionInterface
public class SpaceClassification
extends Classification
{
    private static final long serialVersionUID = -41695404242912671L;

    /**
     * Only used for upgrading the Classification when loaded from a file
     *
     * @param in the stream from which the object state should be read.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {

        // Upgrade old classifications that contain classes instead of class filters.
        ObjectInputStream.GetField fields = in.readFields();
        Class[] classes = null;
        // Older streams may lack the "classes" field. Checking the stream descriptor first avoids
        // the IllegalArgumentException that GetField.get throws for an unknown field name.
        if (fields.getObjectStreamClass().getField("classes") != null)
            {
            // this should never be null, but it seems that rarely it can be
            Object obj = (fields.get("classes", null));
            classes = (Class[]) obj;
        }
        // A missing or null class list defaults to SSpace, so every upgraded classification
        // filters spaces.
        if (classes == null)
            {
            classes = new Class[]{ SSpace.class };
        }
        setFilters(FilteringUtils.convertClassesToClassFilters(classes));

        // upgrade old classifications so that they have all of the columns
        if (data.size() > 0)
        {
            for (Vector vector : data)
            {
                // Short rows get a "*" wildcard inserted at index 1, shifting later values right.
                // Only one value is inserted, so a 5-element row becomes 6 but a 4-element row
                // becomes only 5.
                if (vector.size() < 6)
                    {
                    vector.insertElementAt("*", 1);
                }
            }
        }

        // add the default columns to old classifications that have none
        if (getClassificationColumns().size() == 0)
            {
            // Default columns, added in this order: type, layer, name, number.
            classificationColumns.add(new PropertyClassificationColumn(IdentificationType.TYPE));
            classificationColumns.add(new PropertyClassificationColumn(IdentificationType.LAYER));
            classificationColumns.add(new PropertyClassificationColumn(IdentificationType.NAME));
            classificationColumns.add(new PropertyClassificationColumn(IdentificationType.NUMBER));
        }
    }
}
