/*
 * Supplies an engine named Stub in Fail mode whose parts are all stubs. The event handler is made
 * at construction. The canvas panel and the scene model are each created on first request and then
 * reused. reset does nothing, and the info table is empty.
 */
package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.saf.plugins.java3dplugin.Engine;
import com.renlerex.saf.plugins.java3dplugin.EngineEventHandler;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Engine which does nothing. Used when an actual engine
 * fails to initialize.
 */
@ExtensionInterface
public final class StubEngine extends Engine {

    private SceneModel sceneModel = null;
    private CanvasPanel canvasPanel = null;
    private final EngineEventHandler eventHandler = new StubEventHandler();

    public StubEngine() {
        super("Stub", Engine.Mode.Fail);
    }

    @Override
    public EngineEventHandler getEventHandler() {
        return eventHandler;
    }

    @Override
    public CanvasPanel createCanvasPanel() {
        // Created on the first call and cached, so later calls share one panel along with its stub
        // camera and canvas.
        if (canvasPanel == null) {
            canvasPanel = new StubCanvasPanel();
        }

        return canvasPanel;
    }

    @Override
    public SceneModel getSceneModel() {
        if (sceneModel == null) {
            sceneModel = new StubSceneModel();
        }

        return sceneModel;
    }

    @Override
    public void reset() {
    }

    @Override
    protected String[][] createInfo() {
        // An array with zero rows, so any table built from it is empty.
        return new String[0][];
    }

}
