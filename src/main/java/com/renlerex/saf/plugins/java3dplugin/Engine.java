/*
 * Abstract base for a rendering engine. Subclasses supply the event handler, canvas panel, scene
 * model, reset logic and info rows, while this class keeps the name and mode, caches the info rows
 * and reacts to setting changes. Every SettingChangeListener callback funnels into applySetting.
 * It matches the changed setting by reference against the settings held by the Java3dPlugin
 * singleton and pushes the current value to the camera, the scene model or the material defaults.
 */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingChangeListener;
import com.renlerex.saf.plugins.java3dplugin.actions.NavigationBehaviorAction;
import com.renlerex.saf.plugins.java3dplugin.actions.ShowNonSelectedTransparentAction;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

@ExtensionInterface
public abstract class Engine implements SettingChangeListener
{
    /**
     * Filled from createInfo on the first getInfo call and reused for every later call; it is
     * never refreshed.
     */
    private String[][] infoCache = null;

    private final String engineName;
    private final Mode mode;

    public abstract EngineEventHandler getEventHandler();

    public abstract CanvasPanel createCanvasPanel();

    public abstract SceneModel getSceneModel();

    /**
     * Engines built with this constructor run in Normal mode.
     */
    protected Engine(String engineName)
    {
        this(engineName, Mode.Normal);
    }

    protected Engine(String engineName, Mode mode)
    {
        this.engineName = engineName;
        this.mode = mode;
    }

    public Mode getMode()
    {
        return mode;
    }

    public String getName()
    {
        return engineName;
    }

    public abstract void reset();

    /**
     * Appends the cached rows to the caller's list without clearing it; the row arrays are the
     * cached ones themselves, so changing them changes what later calls return.
     */
    public final void getInfo(ArrayList<String[]> info)
    {
        if (infoCache == null)
        {
            infoCache = createInfo();
        }
        for (String[] keyValue : infoCache)
        {
            info.add(keyValue);
        }
    }

    /**
     * Creates the tag/value pairs describing this engine.
     * @return a two-dimensional array where the first dimension is the tag/value pairs
     *         for example: {{"display engine", "win3d"},{"vendor string", "Company"}}
     */
    protected abstract String[][] createInfo();

    //
    // Implementation of SettingChangeListener interface
    //
    @Override
    public void valueReseted(Setting setting)
    {
        applySetting(setting, false);
    }

    @Override
    public void valueEdited(Setting setting)
    {
        // Edits pass true so each getValue call reads the temporary value, while resets and
        // commits pass false.
        applySetting(setting, true);
    }

    @Override
    public void valueCommited(Setting setting)
    {
        applySetting(setting, false);
    }

    /**
     * In addition to java3d specific changes, the SceneModel implementation is checked for setting
     * updates.
     * 
     * @param setting the setting that changed
     * @param temporary if the change was temporary (continuous manipulation of a setting) or not
     */
    private void applySetting(Setting setting, boolean temporary)
    {
        Java3dPlugin plugin = Java3dPlugin.getInstance();
        // The camera or scene model may be null, so each branch below checks the object it touches
        // and skips the change when it is missing.
        Camera camera = plugin.getCamera();
        SceneModel sceneModel = getSceneModel();

        // Settings are matched by object identity, so only the exact Setting instances held by the
        // plugin reach these branches; any other setting falls through to the last branch.
        if (setting == plugin.minMovePixels || setting == plugin.maxMoveComponents
                || setting == plugin.minStillPixels || setting == plugin.maxStillComponents)
        {
            // Nothing to do.
        }
        else if (setting == plugin.backClipDistance)
        {
            if (camera != null)
            {
                camera.setBackClipDistance(plugin.backClipDistance.getValue(temporary));
            }
        }
        else if (setting == plugin.heightOfEyes)
        {
            if (camera != null)
            {
                NavigationBehaviorAction.setEyeHeight(plugin.heightOfEyes.getValue(temporary));
            }
        }
        else if (setting == plugin.backFaceCulling)
        {
            if (sceneModel != null)
            {
                sceneModel.setBackFaceCulling(plugin.backFaceCulling.getValue(temporary));
            }
        }
        else if (setting == plugin.backgroundBottomColor || setting == plugin.backgroundTopColor)
        {
            if (sceneModel != null)
            {
                // Both gradient colours are read again whichever one changed, so the background
                // always gets the current top and bottom pair.
                sceneModel.setBackgroundGradient(plugin.backgroundTopColor.getValue(temporary),
                                                 plugin.backgroundBottomColor.getValue(temporary));
            }
        }
        else if (setting == plugin.fieldOfView)
        {
            if (camera != null)
            {
                // The setting value is converted from degrees with Math.toRadians, so 45 becomes
                // about 0.785.
                camera.setFieldOfView(Math.toRadians(plugin.fieldOfView.getValue(temporary)));
            }
        }
        else if (setting == plugin.frontClipDistance)
        {
            if (camera != null)
            {
                camera.setFrontClipDistance(plugin.frontClipDistance.getValue(temporary));
            }
        }
        else if (setting == plugin.lightIntensity)
        {
            if (sceneModel != null)
            {
                // The setting is scaled by 0.01, so a value of 80 gives an intensity of 0.8.
                float intensity = 0.01f * plugin.lightIntensity.getValue(temporary);
                sceneModel.setLightIntensity(intensity);
            }
        }
        else if (setting == plugin.defaultTransparency)
        {
            // Same 0.01 scaling as the light intensity: 30 gives 0.3.
            float newTransparency = 0.01f * plugin.defaultTransparency.getValue(temporary);
            // Comparing raw float bits means an equal value triggers no update. A changed value
            // replaces the static default and hands a transparency task to the visualizer.
            if (Float.floatToIntBits(newTransparency) != Float.floatToIntBits(MaterialInfo.DEFAULT_TRANSPARENCY))
            {
                // Default transparency has been changed.
                MaterialInfo.DEFAULT_TRANSPARENCY = newTransparency;
                VisualizationPlugin.getInstance().getVisualizer()
                        .visualize(new ShowNonSelectedTransparentAction.MakeNonSelectedTransparentTask());
            }
        }
        else if (setting == plugin.lightMode)
        {
            if (sceneModel != null)
            {
                Java3dPlugin.LightMode lightMode = (Java3dPlugin.LightMode) plugin.lightMode.getValue(temporary);
                sceneModel.setDirectionalLight(lightMode);
            }
        }
        else if (setting == plugin.optimize3DMemory)
        {
            // Do nothing
        }
        else if (setting == plugin.polygonMode)
        {
            if (sceneModel != null)
            {
                sceneModel.setAppearanceMode((Java3dPlugin.PolygonMode) plugin.polygonMode.getValue(temporary));
            }
        }
        else if (setting == plugin.specularComponents)
        {
            if (sceneModel != null)
            {
                sceneModel.setSpecularEnabled(plugin.specularComponents.getValue(temporary));
            }
        }
        else if (setting == plugin.twoSideLighting)
        {
            if (sceneModel != null)
            {
                sceneModel.setBackFaceNormalFlip(plugin.twoSideLighting.getValue(temporary));
            }
        }
        else
        {
            // Any setting not matched above is passed to the updateRendering method of both the
            // footprint node and the model clip node.
            if (sceneModel != null)
            {
                sceneModel.getFootPrintNode().updateRendering(setting, temporary);
                sceneModel.getModelClipNode().updateRendering(setting, temporary);
            }
        }
    }

    public enum Mode
    {
        Normal,
        SafeMode,
        Fail;

        @Override
        public String toString()
        {
            // The display text is looked up through the plugin under a key built from the constant
            // name, for example Engine.Mode.SafeMode.
            return Java3dPlugin.getInstance().getString("Engine.Mode." + name());
        }
    }
}
