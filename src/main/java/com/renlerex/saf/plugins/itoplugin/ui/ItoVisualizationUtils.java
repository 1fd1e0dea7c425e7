package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.saf.plugins.itoplugin.data.ItoRow;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows the rows of an information takeoff in the 3D view, and zooms to their components.
 */
@ExtensionInterface
public final class ItoVisualizationUtils
{
    private ItoVisualizationUtils()
    {
    }

    private static ItoRow[] getRows(ItoSettings settings, int[] selectedRows)
    {
        ItoRow[] all = settings.getRows();
        List<ItoRow> rows = new ArrayList<>();
        for (int index : selectedRows) {
            if (index >= 0 && index < all.length) {
                rows.add(all[index]);
            }
        }
        return rows.toArray(new ItoRow[rows.size()]);
    }

    /**
     * Shows only the components of the given rows of the table, each row in its colour.
     *
     * @param footprints whether the footprints of the shown spaces are shown
     */
    public static void vizualizeItoRows(VisualizationInterface vi, ItoSettings settings, int[] selectedRows,
        boolean footprints)
    {
        vizualizeItoRows(vi, getRows(settings, selectedRows), footprints);
    }

    /**
     * Shows only the components of the rows, each row in its colour.
     *
     * @param footprints whether the footprints of the shown spaces are shown
     */
    public static void vizualizeItoRows(VisualizationInterface vi, ItoRow[] rows, boolean footprints)
    {
        vi.clearVisualizations();
        vi.setFootprintsVisible(false);
        for (ItoRow row : rows) {
            row.visualize(vi);
        }
        if (!footprints) {
            vi.setFootprintsVisible(false);
        }
    }

    /**
     * Turns the camera to the components of the given rows of the table.
     *
     * @param animate whether the camera moves smoothly
     */
    public static void zoomItoRows(ItoSettings settings, int[] selectedRows, boolean animate)
    {
        zoomItoRows(getRows(settings, selectedRows), animate);
    }

    /**
     * Turns the camera to the components of the rows.
     *
     * @param animate whether the camera moves smoothly
     */
    public static void zoomItoRows(ItoRow[] rows, boolean animate)
    {
        Collection<IComponent> components = new ArrayList<>();
        for (ItoRow row : rows) {
            components.addAll(row.getComponents());
        }
        if (!components.isEmpty()) {
            Java3dPlugin.getInstance().getCamera().lookAtComponents(components, animate);
        }
    }
}
