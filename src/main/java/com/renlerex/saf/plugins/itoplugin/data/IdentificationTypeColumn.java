/*
 * Supplies a column whose value comes from an IdentificationType applied to each component, with
 * the component treated as an Entity. The group of value lists the type belongs to decides its
 * category. The constructor uses that category to turn grouping off, and for space boundary values
 * also to total rows with SUM. getColumnClass maps the type to the class that the table and the
 * base formatter use for display.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

@ExtensionInterface
public final class IdentificationTypeColumn extends ItoColumn
{
    /**
     * Each category carries a dialog panel resource key.
     */
    public enum ColumnType
    {
        /* Column categories */
        IDENTIFICATION("ItoColumnDialog.IdentificationColumnPanel"),
        LOCATION("ItoColumnDialog.LocationColumnPanel"),
        SPACE_BOUNDARY_VALUES("ItoColumnDialog.SpaceBoundaryAreasColumnPanel"),
        HYPERLINK("ItoColumnDialog.HyperlinkColumnPanel");

        private ColumnType(String panelKey)
        {
        }
    }

    private static final long serialVersionUID = 5139014985526322241L;

    private IdentificationType identificationType;

    public IdentificationTypeColumn(IdentificationType identificationType)
    {
        // The type's name becomes the header, so identificationType must not be null here.
        super(identificationType.getName());
        this.identificationType = identificationType;

        // Both categories are excluded from grouping. Space boundary values also get SUM, so a row
        // totals the values of its components instead of listing the distinct ones.
        if (getColumnType() == ColumnType.SPACE_BOUNDARY_VALUES) {
            setGrouping(false);
            setOperator(ItoColumnValueOperator.SUM);
        }
        else if (getColumnType() == ColumnType.HYPERLINK) {
            setGrouping(false);
        }
    }

    /**
     * The groups are checked in order by identity and the first match wins. A type in none of the
     * three groups is treated as HYPERLINK.
     */
    public ColumnType getColumnType()
    {
        for (IdentificationType type : IdentificationType.getIdentificationValues()) {
            if (identificationType == type) {
                return ColumnType.IDENTIFICATION;
            }
        }
        for (IdentificationType type : IdentificationType.getLocationValues()) {
            if (identificationType == type) {
                return ColumnType.LOCATION;
            }
        }
        for (IdentificationType type : IdentificationType.getSpaceBoundaryAreaValues()) {
            if (identificationType == type) {
                return ColumnType.SPACE_BOUNDARY_VALUES;
            }
        }
        return ColumnType.HYPERLINK;
    }

    @Override
    protected ItoColumn createCopy()
    {
        IdentificationTypeColumn copy = new IdentificationTypeColumn(identificationType);
        copyTo(copy);
        return copy;
    }

    public IdentificationType getIdentificationType()
    {
        return identificationType;
    }

    public void setIdentificationType(IdentificationType identificationType)
    {
        // Changing the type here does not redo the constructor's grouping and operator choices,
        // nor the header name.
        this.identificationType = identificationType;
    }

    @Override
    public Object getValue(IComponent component)
    {
        Object value = identificationType.getValue((Entity)component);
        // The base toCommaSeparatedString sorts the formatted entries. Once the text passes 20
        // characters with more than two entries left, it stops and appends a localized count of
        // the remaining entries.
        if (value instanceof Collection) {
            // Collections are shown as comma separated text
            return toCommaSeparatedString((Collection<?>)value);
        }
        return value;
    }

    public String getStringValue(IComponent component)
    {
        return identificationType.getStringValue((Entity)component);
    }

    @Override
    public Class<?> getColumnClass()
    {
        // The three specific types are tested before the flags, and entity beats string, area and
        // number among the flags. Number types map to LengthFormat, which the base formatValue
        // passes to UnitSettingUtils.getFormatByType when formatting numbers. A type matching none
        // of these falls back to Object.
        if (identificationType == IdentificationType.TRIANGLE_COUNT) {
            return Integer.class;
        }
        if (identificationType == IdentificationType.GEOMETRY) {
            return Class.class;
        }
        if (identificationType == IdentificationType.DOMAIN) {
            return BuildingIndustryDomains.class;
        }
        if (identificationType.isEntity()) {
            return Entity.class;
        }
        if (identificationType.isString()) {
            return String.class;
        }
        if (identificationType.isArea()) {
            return AreaFormat.class;
        }
        if (identificationType.isNumber()) {
            return LengthFormat.class;
        }
        if (identificationType.isBoolean()) {
            return Boolean.class;
        }
        return Object.class;
    }
}
