package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.saf.plugins.itoplugin.data.ItoColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * What a presentation made from an ITO table is built from: the table, the columns that give
 * the slide titles and descriptions, and how rows become slides.
 */
@ExtensionInterface
public class PresentationFromItoParameters
{
    private final ItoSettings ito;
    private final ItoColumn titleColumn;
    private final ItoColumn descColumn;
    private final boolean incPreviousRow;
    private final boolean linkComponents;
    private final boolean linkCompRelations;
    private final boolean autoZoom;
    private String presentationName;
    private String prefix;

    /**
     * @param ito the ITO table, one slide per row
     * @param titleColumn the column of the slide titles, may be null
     * @param descColumn the column of the slide descriptions, may be null
     * @param incPreviousRow whether a slide also shows the components of the rows before it
     * @param linkComponents whether the row's components are linked to its slide
     * @param linkCompRelations whether the related components of relation columns are shown too
     * @param autoZoom whether the camera zooms to the row's components
     */
    public PresentationFromItoParameters( ItoSettings ito, ItoColumn titleColumn, ItoColumn descColumn,
            boolean incPreviousRow, boolean linkComponents, boolean linkCompRelations, boolean autoZoom )
    {
        this.ito = ito;
        this.titleColumn = titleColumn;
        this.descColumn = descColumn;
        this.incPreviousRow = incPreviousRow;
        this.linkComponents = linkComponents;
        this.linkCompRelations = linkCompRelations;
        this.autoZoom = autoZoom;
    }

    public ItoSettings getIto()
    {
        return ito;
    }

    public ItoColumn getTitleColumn()
    {
        return titleColumn;
    }

    public ItoColumn getDescColumn()
    {
        return descColumn;
    }

    public boolean isIncPreviousRow()
    {
        return incPreviousRow;
    }

    public boolean isLinkComponents()
    {
        return linkComponents;
    }

    public boolean isLinkCompRelations()
    {
        return linkCompRelations;
    }

    public boolean isAutoZoom()
    {
        return autoZoom;
    }

    public String getPresentationName()
    {
        return presentationName;
    }

    public void setPresentationName( String presentationName )
    {
        this.presentationName = presentationName;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix( String prefix )
    {
        this.prefix = prefix;
    }
}
