/*
 * Describes the set of columns that external table data must supply before it can be turned into
 * presentations and slides. ALL_REQUIREMENTS lists 18 string columns, one for each
 * PresentationColumnKey, and PresentationColumnReference turns a key into the names and order a
 * column reference needs. Instances are told apart only by a per-instance index taken from a
 * static counter, and equals and hashCode rely on that index alone.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.saf.plugins.externaldataplugin.ColumnDataTypes;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DefaultColumnReference;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * This class defines a data source requirement for the Presentation plugin
 *
 */
@ExtensionInterface
public class PresentationDataSourceRequirement extends DataSourceRequirement
{
    private static final long serialVersionUID = 1L;

    @Override
    public int hashCode()
    {
        // Depends only on index: index 0 hashes to 31, and index 2 hashes to 33.
        final int prime = 31;
        int result = 1;
        result = prime * result + index;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PresentationDataSourceRequirement other = (PresentationDataSourceRequirement) obj;
        if (index != other.index) {
            return false;
        }
        return true;
    }

    private int index = 0;

    protected PresentationDataSourceRequirement(ColumnReference[] columnRequirements,
            String name, String description)
    {
        super(columnRequirements, name, description);
        // Post-increment: this instance gets the counter's current value, and the counter then
        // moves up by one.
        index =  instanceCount++;
    }

    /**
     * Column orders 0 to 17 follow the enum's declaration order, every column is typed STRING, and
     * none has a unit type.
     */
    public static final PresentationDataSourceRequirement ALL_REQUIREMENTS = new PresentationDataSourceRequirement(
            new ColumnReference[] {
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.PRESENTATION_NAME, 0, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_ID, 1, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_TITLE, 2, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_DESCRIPTION, 3, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_STATUS, 4, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_BCF_STATUS, 5, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_STAGE, 6, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_DUE_DATE, 7, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_RESPONSIBILITIES, 8, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_LABELS, 9, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_COMMENT, 10, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_AUTHOR, 11, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.SLIDE_TIME, 12, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.EMPTY_1, 13, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.EMPTY_2, 14, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.EMPTY_3, 15, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.EMPTY_4, 16, null),
                    new PresentationColumnReference(ColumnDataTypes.STRING, PresentationColumnKey.EMPTY_5, 17, null),
          }, "Column Requirements", "Column Requirements");

    // Initialized after ALL_REQUIREMENTS, so the counter starts again at 0 once it is created
    private static int instanceCount = 0;

    /**
     * Enum for Presentation Plugin Column keys
     */
    public static enum PresentationColumnKey
    {
        PRESENTATION_NAME("Name"),
        SLIDE_ID("Prefix"),
        SLIDE_TITLE("Title"),
        SLIDE_DESCRIPTION("Description"),
        SLIDE_STATUS("Status"),
        SLIDE_BCF_STATUS("BCF Status"),
        SLIDE_STAGE("Stage"),
        SLIDE_DUE_DATE("Due Date"),
        SLIDE_RESPONSIBILITIES("Responsibilities"),
        SLIDE_LABELS("Labels"),
        SLIDE_COMMENT("Comment"),
        SLIDE_AUTHOR("Author"),
        SLIDE_TIME("Creation Date"),
        EMPTY_1("Empty 1"),
        EMPTY_2("Empty 2"),
        EMPTY_3("Empty 3"),
        EMPTY_4("Empty 4"),
        EMPTY_5("Empty 5");

        /**
         * Each constant's refName is set once in its constructor and never changes afterwards.
         */
        private String refName;

        PresentationColumnKey(String refName)
        {
            this.refName = refName;
        }

        public String getRefName()
        {
            return refName;
        }

        /**
         * Returns the constant's own name, such as SLIDE_ID, not refName. The importer looks
         * columns up by this same name through toString, which enums return unchanged.
         */
        public String getDisplayName()
        {
            return this.name();
        }
    }

    /**
     * Column reference for a presentation column.
     */
    public static class PresentationColumnReference extends DefaultColumnReference
    {
        private static final long serialVersionUID = 1L;

        public PresentationColumnReference(ColumnDataTypes columnDataType, PresentationColumnKey namingKey,
                int columnOrder, UnitType unitType)
        {
            // The constant's name is passed first and its refName second, so a column is
            // identified by the constant name, with refName as its other label.
            super(columnDataType, namingKey.getDisplayName(), namingKey.getRefName(), columnOrder, unitType);
        }
    }
}
