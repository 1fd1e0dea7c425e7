/*
 * Static helpers for maps from elements to 3D segments. `filterSimilarSegments` drops the longer
 * of any two segments whose start points nearly coincide. `visualizeClearanceViolations` returns
 * the shortest segment length and, given a visualizer, draws each segment shorter than a clearance
 * constant. `DEFAULT_TASK_SUPPLIER` is a ready-made drawing function that shows a dimension
 * between a segment's endpoints. The two methods do not depend on each other.
 */
package com.renlerex.rules.accessibility.clearance;

import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.Segment3d;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;

public final class ClearanceUtils
{
    public static final Function<Segment3d, VisualizationTask> DEFAULT_TASK_SUPPLIER =
        device -> new DimensionVisualizationTask(new Point(device.getStartPoint()),
            new Point(device.getEndPoint()));

    private ClearanceUtils()
    {
        // Hidden default constructor
    }

    public static Map<SElement, Segment3d> filterSimilarSegments(Map<SElement, Segment3d> deviceMap)
    {
        // The input map is left unchanged. Each pair is compared only while both keys are still in
        // the copy, so a removed segment takes part in no later comparison.
        Map<SElement, Segment3d> filteredDeviceMap = new HashMap<>(deviceMap);
        for (Entry<SElement, Segment3d> entry : deviceMap.entrySet()) {
            for (Entry<SElement, Segment3d> entry2 : deviceMap.entrySet()) {
                if (!entry.getKey().equals(entry2.getKey())
                    && filteredDeviceMap.containsKey(entry.getKey())
                    && filteredDeviceMap.containsKey(entry2.getKey())) {
                    double maxLength =
                        Math.max(entry.getValue().length(), entry2.getValue().length());
                    double distanceBetweenDevices =
                        entry2.getValue().getStartPoint().getDifference(
                            entry.getValue().getStartPoint()).getLength();

                    // If the start points are closer than 0.1% of the longer segment's length,
                    // filter the longer segment out
                    if (distanceBetweenDevices < maxLength * 0.001) {
                        if (entry.getValue().length() > entry2.getValue().length()) {
                            filteredDeviceMap.remove(entry.getKey());
                        } else {
                            filteredDeviceMap.remove(entry2.getKey());
                        }
                    }
                }
            }
        }
        return filteredDeviceMap;
    }

    public static double visualizeClearanceViolations(VisualizerInterface visualizer,
        Function<Segment3d, VisualizationTask> taskSupplier, double clearanceConstant,
        Map<SElement, Segment3d> devices)
    {
        // An empty map returns `Double.MAX_VALUE`.
        double minDiameter = Double.MAX_VALUE;
        for (Segment3d device : devices.values()) {
            double diameter = device.length();
            minDiameter = Math.min(minDiameter, diameter);
            // With a null visualizer the method only computes the minimum. A new segment is built
            // from the endpoints before it is handed to the supplier.
            if ((visualizer != null) && (diameter < clearanceConstant)) {
                visualizer.visualize(
                    taskSupplier.apply(MSegment3d.create(device.getStartPoint(),
                        device.getEndPoint())));
            }
        }
        return minDiameter;
    }
}
