/*
 * Adds a classification rule column whose component values are the names that another, named
 * classification gives the component. The referred classification is looked up from the plugin by
 * name on every use, so a closed or missing one yields no values and an empty editor list. Stored
 * classifications hold the column as a property column over a classification property reference.
 * The two static converters turn one form into the other, by the referred name, when reading and
 * writing.
 */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.plugins.classificationplugin.listmodels.InfoClassGetter;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationListModel;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.table.TableCellEditor;

/**
 * A column whose values are the names a component has in another classification. Stored
 * classifications hold it as a property column over a classification property reference; it is
 * converted when read and written.
 */
@ExtensionInterface
public class ClassificationClassificationColumn extends ClassificationColumn
{
    private static final long serialVersionUID = 1L;

    private final String referredClassification;

    public ClassificationClassificationColumn(String referredClassification)
    {
        this.referredClassification = referredClassification;
        // The column is shown under the referred classification's name.
        setName(referredClassification);
    }

    /**
     * @return the name of the classification whose names the column holds
     */
    public String getReferredClassification()
    {
        return referredClassification;
    }

    private Classification getClassification()
    {
        return ClassificationPlugin.getInstance().getClassification(referredClassification);
    }

    @Override
    public TableCellEditor getCellEditor(Classification classification, InfoClassGetter infoClassGetter)
    {
        Classification referred = getClassification();
        // The combo offers every name of the referred classification, or nothing when it is not
        // open.
        ClassificationListModel model = new ClassificationListModel(referred,
            referred != null ? referred.getAllClassifications() : new String[0]);
        return new ComboBoxPanelCellEditor(model, model, true);
    }

    @Override
    public boolean matchesValue(Object object, Object value)
    {
        // null, "*" and "" are all wildcards that match any component, which agrees with the zero
        // complexity the base class gives them.
        if (value == null || "*".equals(value) || "".equals(value)) {
            return true;
        }
        return Operators.MATCHES.accept(object, value);
    }

    @Override
    Object getWildcardValue()
    {
        return "*";
    }

    @Override
    public Class<?> getColumnClass()
    {
        return String.class;
    }

    @Override
    public Object getValue(SEntity entity)
    {
        Classification referred = getClassification();
        // A component gets no value when the referred classification is not open.
        return referred != null ? referred.getClassification(entity) : null;
    }

    @Override
    public int hashCode()
    {
        // Equal columns always have equal referred names, so hashing on that name is consistent
        // with equals.
        return referredClassification == null ? 0 : referredClassification.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // super.equals returns false unless obj is of exactly this class, and && stops there, so
        // the cast runs only on a ClassificationClassificationColumn.
        return super.equals(obj)
            && java.util.Objects.equals(referredClassification, ((ClassificationClassificationColumn) obj).referredClassification);
    }

    /**
     * Turns a stored property column over a classification reference into this column.
     */
    public static ClassificationColumn convertForRead(ClassificationColumn column)
    {
        // Only property columns over a classification reference are converted, into a column named
        // by the reference's name. All other columns pass through unchanged.
        if (column instanceof PropertyClassificationColumn
            && column.getPropertyReference() instanceof ClassificationPropertyReference) {
            ClassificationPropertyReference reference = (ClassificationPropertyReference) column.getPropertyReference();
            return new ClassificationClassificationColumn(reference.getName());
        }
        return column;
    }

    /**
     * Turns this column into the property column it is stored as; other columns stay.
     */
    public static ClassificationColumn convertForWrite(ClassificationColumn column)
    {
        if (column instanceof ClassificationClassificationColumn) {
            // Writes the column in its stored form, so that convertForRead turns it back into a
            // column of this class.
            return new PropertyClassificationColumn(new ClassificationPropertyReference(
                ((ClassificationClassificationColumn) column).getReferredClassification()));
        }
        return column;
    }
}
