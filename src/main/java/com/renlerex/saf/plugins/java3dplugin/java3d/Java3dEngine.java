/*
 * Gathers the Java 3D scene model, the input dispatcher and one canvas panel into an engine for
 * the plugin. The scene model and the dispatcher are made with the engine and kept for its whole
 * life, while the panel is made on the first createCanvasPanel call and reused after that.
 * createInfo lists adapter and renderer details from the virtual universe properties and, once a
 * panel holds a Java 3D canvas, from that canvas, preferring the canvas values.
 */
package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.plugins.java3dplugin.Engine;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.ardor3d.InputEventDispatcher;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Map;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.VirtualUniverse;

/**
 * The Java 3D engine: the safe-mode engine, which also renders with DirectX where Java 3D offers
 * it. Java3dPlugin loads it by name.
 */
@ExtensionInterface
public final class Java3dEngine extends Engine
{
    /**
     * Given to the panel and also returned by getSceneModel, so the panel and the engine's callers
     * work on one scene.
     */
    private final Java3dSceneModel sceneModel = new Java3dSceneModel();
    /**
     * Java3dCanvas fetches the dispatcher from the plugin's engine and attaches itself to it.
     */
    private final InputEventDispatcher eventHandler = new InputEventDispatcher();
    private Java3dCanvasPanel canvasPanel = null;

    public Java3dEngine()
    {
        super("Java 3D", Engine.Mode.SafeMode);
    }

    /**
     * Returns the same panel on every call, and lets its canvas input reach the listeners.
     */
    @Override
    public CanvasPanel createCanvasPanel()
    {
        if (canvasPanel == null) {
            canvasPanel = new Java3dCanvasPanel(sceneModel);
        }
        eventHandler.enable();
        return canvasPanel;
    }

    @Override
    public SceneModel getSceneModel()
    {
        return sceneModel;
    }

    @Override
    public InputEventDispatcher getEventHandler()
    {
        return eventHandler;
    }

    @Override
    public void reset()
    {
        sceneModel.removePresentations();
    }

    @Override
    protected String[][] createInfo()
    {
        Java3dPlugin plugin = Java3dPlugin.getInstance();
        Map<?, ?> universe = VirtualUniverse.getProperties();
        Map<?, ?> canvas = null;
        // Before the first panel, or when its canvas is not a Canvas3D, only the universe
        // properties are used.
        Object panelCanvas = canvasPanel != null ? canvasPanel.getCanvas() : null;
        if (panelCanvas instanceof Canvas3D) {
            canvas = ((Canvas3D) panelCanvas).queryProperties();
        }

        ArrayList<String[]> infoRows = new ArrayList<String[]>();
        // Vendor and version fall back to the universe values when the canvas has none; the
        // adapter row has no fallback and is dropped without a canvas.
        addRow(infoRows, plugin.getString("Info.Adapter-Vendor"),
            canvas != null && canvas.get("native.vendor") != null ? canvas.get("native.vendor")
                : universe.get("j3d.vendor"));
        addRow(infoRows, plugin.getString("Info.Adapter"), canvas != null ? canvas.get("native.renderer") : null);
        addRow(infoRows, plugin.getString("Info.3D-Interface"), universe.get("j3d.renderer"));
        addRow(infoRows, plugin.getString("Info.OpenGL-Version"),
            canvas != null && canvas.get("native.version") != null ? canvas.get("native.version")
                : universe.get("j3d.version"));
        return infoRows.toArray(new String[infoRows.size()][]);
    }

    /**
     * Adds the row when there is a value.
     */
    private static void addRow(ArrayList<String[]> infoRows, String key, Object value)
    {
        // A null value adds no row, so the result has between zero and four rows.
        if (value != null) {
            infoRows.add(new String[] {key, value.toString()});
        }
    }
}
