/*
 * Reduces the alignment values of several drawings to one value per field, so an editor working on
 * many drawings at once can show a value only where all of them agree. Each getter hands one
 * accessor of DrawingAlignmentData to getCommon.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.saf.plugins.pdfplugin.DrawingAlignmentData;

import java.util.function.ToDoubleFunction;

/**
 * The alignment values that several drawings share, for editing them together.
 */
final class DrawingUtils
{
    private DrawingUtils()
    {
    }

    /**
     * @return the value all drawings have, or null if they differ or there are none
     */
    private static Double getCommon(DrawingAlignmentData[] data, ToDoubleFunction<DrawingAlignmentData> value)
    {
        // Null means nothing has been read yet. For scales 1.0, 1.0 and 2.0, the first value
        // becomes the candidate, the second matches it, and the third differs, so the result is
        // null.
        Double common = null;
        for (DrawingAlignmentData d : data) {
            double v = value.applyAsDouble(d);
            if (common == null) {
                common = v;
            }
            else if (common.doubleValue() != v) {
                return null;
            }
        }
        return common;
    }

    static Double getCommonScale(DrawingAlignmentData[] data)
    {
        return getCommon(data, DrawingAlignmentData::getScale);
    }

    static Double getCommonRotation(DrawingAlignmentData[] data)
    {
        return getCommon(data, DrawingAlignmentData::getRotation);
    }

    static Double getCommonTilt(DrawingAlignmentData[] data)
    {
        return getCommon(data, DrawingAlignmentData::getTilt);
    }

    static Double getCommonX(DrawingAlignmentData[] data)
    {
        return getCommon(data, d -> d.getTranslation().x);
    }

    static Double getCommonY(DrawingAlignmentData[] data)
    {
        return getCommon(data, d -> d.getTranslation().y);
    }

    static Double getCommonZ(DrawingAlignmentData[] data)
    {
        return getCommon(data, d -> d.getTranslation().z);
    }
}
