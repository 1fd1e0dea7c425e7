package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.ZBufferState;

/**
 * Render states shared by many spatials.
 */
final class RenderStates
{
    /** Blends by the source alpha. */
    static final BlendState BLEND_ON = new BlendState();

    /** Tests depth but does not write it. */
    static final ZBufferState Z_WRITE_OFF = new ZBufferState();

    static
    {
        BLEND_ON.setBlendEnabled(true);
        BLEND_ON.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        BLEND_ON.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
        Z_WRITE_OFF.setWritable(false);
    }

    private RenderStates()
    {
    }
}
