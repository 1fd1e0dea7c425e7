/*
 * Defines a classification table column bound to a single property reference, and decides from
 * that property's kind how cells are edited, what class the column reports and how a cell value is
 * matched against an object. Date properties use the date constraint editor and matching, and
 * numeric properties use the numeric ones. Identification properties that are neither get a combo
 * box of known values, and anything else gets plain text with operator matching. getCellEditor,
 * matchesValue and getColumnClass all test date before numeric, so the editor, the column class
 * and the matching rule always agree for a given property.
 */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.plugins.classificationplugin.listmodels.IdentificationTypeListModel;
import com.renlerex.saf.plugins.classificationplugin.listmodels.InfoClassGetter;
import com.renlerex.saf.plugins.classificationplugin.ui.DateConstraintCellEditor;
import com.renlerex.saf.plugins.classificationplugin.ui.NumericConstraintCellEditor;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Objects;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

@ExtensionInterface
final public class PropertyClassificationColumn
extends ClassificationColumn
{
    private static final long serialVersionUID = 6725545613218420057L;

    /**
     * Referenced property.
     */
    private final PropertyReference propertyRef;

    /**
     *
     * @param identificationType the identification type whose property is referenced
     */
    public PropertyClassificationColumn(IdentificationType identificationType)
    {
        // Wrapping the type in an IdentificationPropertyReference is what later lets getCellEditor
        // offer the combo box of values for it, unless the property turns out to be date or
        // numeric.
        this(new IdentificationPropertyReference(identificationType));
    }

    /**
     *
     * @param property the referenced property
     */
    public PropertyClassificationColumn(PropertyReference property)
    {
        this.propertyRef = property;
        // The column's display name is taken from the property's toString, so it is fixed at
        // construction.
        setName(property.toString());
    }

    @Override
    public int hashCode()
    {
        // Only the property reference feeds the hash, so two columns whose references are equal
        // hash alike.
        return Objects.hash(this.propertyRef);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            {
            return true;
        }
        // Whatever the superclass compares must already match before the property references are
        // compared.
        if (!super.equals(obj))
            {
            return false;
        }
        if (getClass() != obj.getClass())
            {
            return false;
        }
        PropertyClassificationColumn other = (PropertyClassificationColumn) obj;
        if (this.propertyRef == null)
            {
            if (other.propertyRef != null)
                {
                return false;
            }
        }
        else if (!this.propertyRef.equals(other.propertyRef))
            {
            return false;
        }
        return true;
    }

    @Override
    public TableCellEditor getCellEditor(
    Classification classification,
    InfoClassGetter infoClassGetter)
    {
        // isDateProperty and isNumericProperty are inherited checks, and date wins when both
        // apply.
        if (isDateProperty())
            {
            return new DateConstraintCellEditor(PropertyClassificationColumn.this);
        }
        else if (isNumericProperty())
            {
            return new NumericConstraintCellEditor(PropertyClassificationColumn.this);
        }

        // Any other reference type that is neither date nor numeric is edited as plain text.
        if (!(this.propertyRef instanceof IdentificationPropertyReference))
            {
            return new DefaultCellEditor(new JTextField());
        }
        IdentificationPropertyReference identPropertyReference =
        (IdentificationPropertyReference) this.propertyRef;
        // The list model serves as both arguments to the combo box editor and lists values of the
        // referenced identification type, found through infoClassGetter.
        IdentificationTypeListModel listModel =
        new IdentificationTypeListModel(infoClassGetter, identPropertyReference.getType());
        return new ComboBoxPanelCellEditor(listModel, listModel, true);
    }

    @Override
    public boolean matchesValue(Object object, Object value)
    {
        // A null, "*" or empty value matches every object, so an unfilled or wildcard cell never
        // excludes anything; for example, value "*" returns true for any object.
        if (value == null || "*".equals(value) || "".equals(value))
            {
            return true;
        }

        if (isDateProperty())
            {
            // The property's quantity type is passed along so the constraint can interpret the
            // object's value in the right units.
            return DateConstraints.matches(object,
            value,
            getPropertyReference().getQuantityType());
        }
        else if (isNumericProperty())
            {
            return NumericConstraints.matches(object,
            value,
            getPropertyReference().getQuantityType());
        }

        return Operators.MATCHES.accept(object, value);
    }

    @Override
    Object getWildcardValue()
    {
        // This is the same "*" that matchesValue accepts as match-all.
        return "*";
    }

    @Override
    public Class<?> getColumnClass()
    {
        Class<?> valueClass;
        if (isDateProperty())
            {
            valueClass = DateConstraints.class;
        }
        else if (isNumericProperty())
            {
            valueClass = NumericConstraints.class;
        }
        else
            {
            valueClass = String.class;
        }

        return valueClass;
    }

    @Override
    public PropertyReference getPropertyReference()
    {
        return this.propertyRef;
    }
}
