/*
 * Central plugin object for the 3D view. It is a lazily created singleton that declares the
 * persisted 3D settings, chooses and creates a rendering engine, and reacts to model lifecycle
 * events. The constructor groups the settings, loads them from Preferences, applies some of them
 * at once and reads two XML settings files; after that, each committed change is saved
 * individually through valueCommited. getEngine picks the Ardor3D engine or the Java3D safe-mode
 * engine from the settings and system properties, and falls back to StubEngine. Scene model,
 * canvas and camera access go through that engine or through the lazily built ThreeDView. Opening
 * a model or finishing an import attaches a fresh canvas and builds the scene; closing a model
 * clears caches, resets the engine and deletes temporary files.
 */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.net.receiver.MessageReceiver;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.ApplicationTheme;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.settings.BooleanSetting;
import com.renlerex.saf.core.settings.ColorSetting;
import com.renlerex.saf.core.settings.DoubleSetting;
import com.renlerex.saf.core.settings.EnumSetting;
import com.renlerex.saf.core.settings.IntSetting;
import com.renlerex.saf.core.settings.PreferencesSettings;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingChangeListener;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.Settings;
import com.renlerex.saf.core.settings.StringSetting;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.saf.core.settings.ui.ShowSettingsAction;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.java3dplugin.actions.NavigationBehaviorAction;
import com.renlerex.saf.plugins.java3dplugin.ardor3d.Ardor3dEngine;
import com.renlerex.saf.plugins.java3dplugin.ardor3d.Ardor3dSceneModel;
import com.renlerex.saf.plugins.java3dplugin.ardor3d.Ardor3dUpdatable;
import com.renlerex.saf.plugins.java3dplugin.nodes.DrawingNode;
import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.saf.plugins.java3dplugin.stub.StubEngine;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.java3dplugin.ui.CoordinateSettingsPanel;
import com.renlerex.saf.plugins.java3dplugin.ui.FootprintsControlPanel;
import com.renlerex.saf.plugins.java3dplugin.ui.InfoPopupSettingPanel;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.saf.plugins.java3dplugin.ui.ModelSetting;
import com.renlerex.saf.plugins.java3dplugin.ui.PaintSettingDialog;
import com.renlerex.saf.plugins.java3dplugin.ui.SpaceInfoSettingPanel;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Implements SettingChangeListener so that commits to its own settings come back to valueCommited;
 * getEngine registers the engine as a second listener on the same Settings object.
 */
@ExtensionInterface
public class Java3dPlugin
    extends DefaultPlugIn
    implements SettingChangeListener
{

    // Singleton instance of this plugin class:
    private static Java3dPlugin instance = null;

    /**
     * Settings dialog actions. Each one is built on its getter's first call and reused afterwards;
     * getShowSettingsActions hands out all five together.
     */
    private ShowSettingsAction show3DSettingsAction = null;
    private ShowSettingsAction showDimensionSettingsAction = null;
    private ShowSettingsAction showMarkupSettingsAction = null;
    private ShowSettingsAction showFootprintSettingsAction = null;
    private ShowSettingsAction showSectioningAction = null;

    // Settings:
    public final DoubleSetting frontClipDistance =
            new DoubleSetting("front-clip-distance", 100D, 100D, 100000D, LengthFormat.class);
    public final DoubleSetting backClipDistance =
            new DoubleSetting("back-clip-distance", 2000000D, 100000D, 100000000D, LengthFormat.class);
    public final DoubleSetting heightOfEyes =
            new DoubleSetting("height-of-eyes", 1500D, 1000D, 3000D, LengthFormat.class);
    /**
     * Hidden in the dialogs by the constructor, together with minStillPixels.
     */
    public final IntSetting minMovePixels =
            new IntSetting("min-move-pixels", 7, 0, 50, 10, 5);
    public final IntSetting minStillPixels =
            new IntSetting("min-still-pixels", 1, 0, 50, 10, 5);
    public final IntSetting maxMoveComponents =
            new IntSetting("max-move-components", 2000, 0, 200000);
    public final IntSetting maxStillComponents =
            new IntSetting("max-still-components", 50000, 0, 200000);
    public final IntSetting fieldOfView =
            new IntSetting("field-of-view", 60, 30, 170, 15, 5);

    // Hidden settings:
    private final EnumSetting renderer = new EnumSetting("interface", Renderer.values(), Renderer.OpenGL);
    /**
     * Read in getEngine: when true, the Java3D engine is used even if the renderer is OpenGL. The
     * constructor hides it and marks it as needing a restart.
     */
    private final BooleanSetting safeMode = new BooleanSetting("safe-mode", false);
    public final EnumSetting polygonMode = new EnumSetting("polygon-mode", PolygonMode.values(), PolygonMode.Shaded);
    public final EnumSetting lightMode = new EnumSetting("light-mode", LightMode.values(), LightMode.PointLight);
    public final IntSetting lightIntensity =
            new IntSetting("light-intensity", 50, 0, 100, 25, 5);
    /**
     * Percent value. The constructor multiplies it by 0.01 into MaterialInfo.DEFAULT_TRANSPARENCY,
     * so the default 85 becomes 0.85.
     */
    public final IntSetting defaultTransparency =
            new IntSetting("transparency", 85, 0, 100, 25, 5);
    public final BooleanSetting gpuCulling = new BooleanSetting("use-gpu-culling", true);
    public final BooleanSetting backFaceCulling = new BooleanSetting("back-face-culling", false);
    public final BooleanSetting twoSideLighting = new BooleanSetting("two-side-lighting", true);
    public final BooleanSetting specularComponents = new BooleanSetting("specular-components", true);
    public final BooleanSetting optimizeRenderingSpeed =
            new BooleanSetting("optimize-rendering-speed", true);
    public final BooleanSetting optimize3DMemory = new BooleanSetting("optimize-3d-memory", true);
    public final BooleanSetting save3DRepresentations = new BooleanSetting("save-3d-representations", true);
    public final BooleanSetting useSameContext = new BooleanSetting("retain-same-context", true);
    public final EnumSetting antialiasing = new EnumSetting("antialiasing", Antialiasing.values(), Antialiasing.Off);
    public final BooleanSetting linesAntialiasing = new BooleanSetting("line-antialiasing", true);
    public final ColorSetting backgroundTopColor = new ColorSetting("background-top", new Color(0xF5F5F5));
    public final ColorSetting backgroundBottomColor = new ColorSetting("background-bottom", new Color(0xCCCCCC));
    public final EnumSetting colorDepth = new EnumSetting("color-depth", Bits.values(), Bits.B24);
    public final EnumSetting depthBuffer = new EnumSetting("depth-buffer", Bits.values(), Bits.B24);
    public final EnumSetting memoryMode = new EnumSetting("memory-mode", MemoryMode.values(), MemoryMode.VBO);
    public final BooleanSetting showComponentInformationIn3D =
            new BooleanSetting("show-info-popup", true);
    /**
     * Holds XML text. The constructor overwrites whatever Preferences loaded with the 3D pop-up
     * file's content, or with an empty string when no readable, parsable file is found.
     */
    public final StringSetting infoPopup = new StringSetting("info-popup", "");
    public final IntSetting popupPresentationTime =
            new IntSetting("info-popup-presentation-time", 3, 2, 10, 2, 1);
    /**
     * Set once in the constructor from the runtime's processor count, and never below 1.
     */
    public final Processors processors;

    /**
     * Filled in the constructor from the stamp tool settings file, in the same way as infoPopup.
     */
    public final StringSetting stampSettings = new StringSetting("markup-stamp-settings", "");
    public final ModelSetting modelSetting = new ModelSetting("markup-coord-settings", null);
    public final DoubleSetting markupTextSizeMin =
            new DoubleSetting("markup-text-size-min", 200D, 0D, 10000D, LengthFormat.class);
    public final DoubleSetting markupTextSizeMax =
            new DoubleSetting("markup-text-size-max", 1000D, 0D, 10000D, LengthFormat.class);
    public final ColorSetting markupTextColor = new ColorSetting("markup-text-color", Color.RED);
    public final IntSetting markupLineThickness =
            new IntSetting("markup-line-thickness", 3, 1, 5, 1, 0);
    public final BooleanSetting showSectioningLines=
            new BooleanSetting("sectioning-lines", true);
    public final ColorSetting sectioningLineColor=
            new ColorSetting("sectioning-line-color", Color.YELLOW);
    public final IntSetting sectioningLineThickness=
            new IntSetting("sectioning-line-thickness", 3, 1, 5, 1, 0);
    public final DoubleSetting dimensionTextSizeMin =
            new DoubleSetting("dimension-text-size-min", 20D, 0D, 10000D, LengthFormat.class);
    public final DoubleSetting dimensionTextSizeMax =
            new DoubleSetting("dimension-text-size-max", 1000D, 0D, 10000D, LengthFormat.class);
    public final ColorSetting dimensionTextColor =
            new ColorSetting("dimension-text-color", new Color(0xC000C0));
    public final ColorSetting dimensionLineColor =
            new ColorSetting("dimension-line-color", new Color(0xC000C0));
    public final IntSetting dimensionLineThickness =
            new IntSetting("dimension-line-thickness", 2, 1, 5, 1, 0);
    public final BooleanSetting showDimensionDialog = new BooleanSetting("show-dimension-dialog", false);
    public final BooleanSetting showFootprintLines = new BooleanSetting("footprint-lines", true);
    public final ColorSetting footprintLineColor =
            new ColorSetting("footprint-line-color", Color.BLACK);
    public final IntSetting footprintLineTransparency =
            new IntSetting("footprint-line-transparency", 60, 0, 100, 25, 5);
    public final IntSetting footprintLineThickness =
            new IntSetting("footprint-line-thickness", 1, 1, 5, 1, 0);
    public final BooleanSetting showDrawings = new BooleanSetting("show-drawings", false);
    public final BooleanSetting showGridLines = new BooleanSetting("grid-lines", true);
    public final ColorSetting gridLineColor = new ColorSetting("grid-line-color", Color.BLACK);
    public final DoubleSetting gridTextSize =
            new DoubleSetting("grid-text-size", 500D, 0D, 10000D, LengthFormat.class);
    public final IntSetting gridLineTransparency =
            new IntSetting("grid-line-transparency", 60, 0, 100, 25, 5);
    public final IntSetting gridLineThickness = new IntSetting("grid-line-thickness", 1, 1, 5, 1, 0);
    public final ColorSetting gridTextColor = new ColorSetting("grid-text-color", Color.BLACK);
    public final BooleanSetting showSpaceText = new BooleanSetting("show-space-text", true);
    public final DoubleSetting spaceInfoTextSizeMin =
            new DoubleSetting("space-info-text-size-min", 50D, 0D, 10000D, LengthFormat.class);
    public final DoubleSetting spaceInfoTextSizeMax =
            new DoubleSetting("space-info-text-size-max", 1000D, 0D, 10000D, LengthFormat.class);
    public final ColorSetting textColor = new ColorSetting("space-text-color", Color.BLACK);
    /**
     * The defaults of the first two rows differ only in the params name attribute; the third row
     * defaults to empty.
     */
    public final StringSetting spaceRow1 =
            new StringSetting("row1", "t<?xml version=\"1.0\" encoding=\"UTF-8\"?><property type=\"IdentificationProperty\">" +
                    "<params name=\"IdentificationType.NAME\" /></property>");
    public final StringSetting spaceRow2 =
            new StringSetting("row2", "t<?xml version=\"1.0\" encoding=\"UTF-8\"?><property type=\"IdentificationProperty\">" +
                    "<params name=\"IdentificationType.NUMBER\" /></property>");
    public final StringSetting spaceRow3 = new StringSetting("row3", "");

    /**
     * Created on the first getEngine call and kept from then on. When a model closes, reset() is
     * called on it, but the reference is never replaced.
     */
    private Engine engine;
    private PaintSettingDialog paintSettingDialog = null;
    private MaterialSettingDialog materialSettingDialog = null;
    private ThreeDView threeDView = null;
    /**
     * Created by getGeometryCache on demand. It is cleared when a model is about to close and set
     * to null once the model has closed, so the next model gets a new cache.
     */
    private GeometryCache geometryCache = null;
    /**
     * Files created through this store are deleted both when a model closes and on exit.
     */
    private final TempFileManager imageStore = new TempFileManager();

    /**
     * Persists the setting groups in Preferences under this class. Loading happens once in the
     * constructor, and each commit is saved individually in valueCommited.
     */
    private final Settings settings = new PreferencesSettings(Java3dPlugin.class);
    private final SettingGroup cameraGroup = new SettingGroup("camera");
    private final SettingGroup renderingGroup = new SettingGroup("rendering");
    private final SettingGroup backgroundGroup = new SettingGroup("background");
    private final SettingGroup infoGroup = new SettingGroup("info");
    private final SettingGroup performanceGroup = new SettingGroup("performance");
    private final SettingGroup markupGroup = new SettingGroup("markup");
    private final SettingGroup markupStampGroup = new SettingGroup("markup-stamp");
    private final SettingGroup markupCoordinatesGroup = new SettingGroup("markup-coordinates");
    private final SettingGroup dimensionGroup = new SettingGroup("dimension");
    private final SettingGroup lineGroup = new SettingGroup("Line");
    private final SettingGroup drawingGroup = new SettingGroup("Drawing");
    private final SettingGroup gridGroup = new SettingGroup("Grid");
    private final SettingGroup spaceInfoGroup = new SettingGroup("SpaceInfo");
    private final SettingGroup sectioningGroup= new SettingGroup("sectioning");

    /**
     * Stays non-null once registered, which keeps registerMessageListener from adding a second
     * listener when later models are opened.
     */
    private CameraEventListener messageListener = null;

    private FootprintsControlPanel footprintsControlPanel;

    /**
     * Filled together with footprintsControlPanel in getFootprintControlPanel.
     * resetFootprintToggles iterates this array, so that getter has to have run first.
     */
    private AbstractToggleAction[] footprintToggleActions = null;

    /**
     * Returns the singleton instance of Java3D plugin.
     */
    public static Java3dPlugin getInstance()
    {
        // The first call runs the constructor, which loads every setting and reads the two XML
        // files before the instance is returned.
        if (instance == null) {
            instance = new Java3dPlugin();
        }
        return instance;
    }

    /**
     * The private constructor.
     */
    private Java3dPlugin()
    {
        // The max guarantees Processors holds at least 1 whatever the runtime reports.
        int max = Math.max(1, Runtime.getRuntime().availableProcessors());
        processors = new Processors(max);

        // Hide the following settings by default

        safeMode.setHidden(true);
        renderer.setHidden(true);
        colorDepth.setHidden(true);
        depthBuffer.setHidden(true);
        memoryMode.setHidden(true);
        minMovePixels.setHidden(true);
        minStillPixels.setHidden(true);
        specularComponents.setHidden(true);

        // Mark changed settings that require application restart

        antialiasing.setRestartNeeded(true);
        colorDepth.setRestartNeeded(true);
        depthBuffer.setRestartNeeded(true);
        linesAntialiasing.setRestartNeeded(true);
        memoryMode.setRestartNeeded(true);
        optimizeRenderingSpeed.setRestartNeeded(true);
        optimize3DMemory.setRestartNeeded(true);
        renderer.setRestartNeeded(true);
        safeMode.setRestartNeeded(true);
        gpuCulling.setRestartNeeded(true);

        // Add settings to a group

        cameraGroup.addSetting(frontClipDistance, backClipDistance, heightOfEyes, fieldOfView, depthBuffer);
        dimensionGroup.addSetting(dimensionTextSizeMin, dimensionTextSizeMax,
            dimensionTextColor, dimensionLineColor, dimensionLineThickness, showDimensionDialog);
        showDimensionDialog.setHidden(Session.isViewer()); //Dimension visualization dialog is hidden for the viewer
        // The renderer choice is offered only on Windows. This matches getEngine, which honours
        // DirectX only on Windows.
        if (Utils.isWindows) {
            renderingGroup.addSetting(renderer);
        }
        renderingGroup.addSetting(safeMode, colorDepth, polygonMode, lightMode, lightIntensity,
                backFaceCulling, twoSideLighting, specularComponents, defaultTransparency);
        backgroundGroup.addSetting(backgroundTopColor, backgroundBottomColor);
        markupGroup.addSetting(markupTextSizeMin, markupTextSizeMax, markupTextColor, markupLineThickness);
        markupStampGroup.addSetting(stampSettings);
        markupCoordinatesGroup.addSetting(modelSetting);
        sectioningGroup.addSetting(showSectioningLines, sectioningLineColor, sectioningLineThickness);
        // The colour and thickness are registered as children of the sectioning-lines switch. The
        // same pattern follows below for the info pop-up, footprint lines, grid and space text.
        showSectioningLines.addChildSettings(sectioningLineColor, sectioningLineThickness);

        infoGroup.addSetting(showComponentInformationIn3D, infoPopup, popupPresentationTime);
        showComponentInformationIn3D.addChildSettings(infoPopup, popupPresentationTime);
        performanceGroup.addSetting(antialiasing, linesAntialiasing, gpuCulling,
                minMovePixels, minStillPixels, maxMoveComponents, maxStillComponents, memoryMode,
                optimizeRenderingSpeed, optimize3DMemory, save3DRepresentations, useSameContext);

        lineGroup.addSetting(showFootprintLines, footprintLineColor, footprintLineThickness,footprintLineTransparency);
        showFootprintLines.addChildSettings(footprintLineColor, footprintLineThickness, footprintLineTransparency);
        drawingGroup.addSetting(showDrawings);
        gridGroup.addSetting(showGridLines, gridTextSize, gridTextColor, gridLineColor,
            gridLineThickness, gridLineTransparency);
        showGridLines.addChildSettings(gridTextSize, gridTextColor,
            gridLineColor, gridLineThickness, gridLineTransparency);

        spaceInfoGroup.addSetting(showSpaceText, spaceInfoTextSizeMin, spaceInfoTextSizeMax,
                textColor, spaceRow1, spaceRow2, spaceRow3);
        showSpaceText.addChildSettings(spaceInfoTextSizeMin, spaceInfoTextSizeMax, textColor,
                spaceRow1, spaceRow2, spaceRow3);

        // Add groups to settings and load the settings from Preferences

        settings.addSettingGroup(renderingGroup, cameraGroup, dimensionGroup, backgroundGroup,
                markupGroup, sectioningGroup, infoGroup, performanceGroup, spaceInfoGroup, gridGroup, lineGroup , drawingGroup);
        // Loading comes after all groups are registered. The values applied just below are
        // therefore the loaded ones rather than the declared defaults.
        settings.load();

        // Apply loaded values and read info pop-up settings from file

        NavigationBehaviorAction.setEyeHeight(heightOfEyes.getValue());
        // Example: a stored value of 40 gives a default transparency of 0.4 for materials.
        MaterialInfo.DEFAULT_TRANSPARENCY = 0.01f * defaultTransparency.getValue();

        // These file reads run after load, so file content replaces any Preferences value for both
        // settings. A missing folder or file yields an empty string.
        infoPopup.setValue(readInfoPopupSettings(get3DSettingsFileName(), "3D_popup_directory"));
        stampSettings.setValue(readInfoPopupSettings(getStampSettingsFileName(), "stamp_tool_directory"));

        // Register SettingChangeListener

        settings.addSettingChangeListener(this);

        // The background colours are applied only when the application starts, because
        // applyBackgroundTheme reads the application's theme and frame.
        Application.addStartRunnable(new Runnable() {
            @Override
            public void run() {
                applyBackgroundTheme();
            }
        });
    }

    /**
     * Returns the XML text of fileName. It looks first in the folder configured under folderKey
     * and otherwise in the application settings folder. JDOM parses the file and writes it back
     * out, so the result is re-serialised XML rather than the raw file text. A parse or read
     * failure is printed and yields an empty string, as does a missing or unreadable file.
     */
    public String readInfoPopupSettings(String fileName, String folderKey) {
        String INFO_POPUP_FILENAME = fileName;
        String path = ApplicationPaths.getPath(folderKey, null);
        File folder = null;
        String settingsString = "";
        if (path != null && path.length() > 0) {
            folder = new File(path);
        }
        // Falls back when no path is configured (null or empty) or when the configured folder is
        // missing or unreadable. For example, a key pointing to a deleted directory leads to the
        // settings folder.
        if (folder == null || !folder.exists() || !folder.canRead()) {
            folder = Application.getSettingsFolder();
        }
        // The settings folder can itself be null, in which case nothing is read and the empty
        // string is returned.
        if (folder != null) {
            File settings = new File(folder, INFO_POPUP_FILENAME);
            if (settings != null && settings.exists() && settings.canRead()) {
                BufferedReader reader = null;
                try {
                    SAXBuilder builder = new SAXBuilder();
                    // Do not resolve external entities
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                    Document document = builder.build(settings);
                    XMLOutputter outputter = new XMLOutputter();
                    // The whole parsed document is serialised into the string that the caller
                    // stores in a StringSetting.
                    settingsString = outputter.outputString(document);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return settingsString;
    }

    /**
     * Returns the 3D engine.
     */
    public Engine getEngine()
    {
        // Engine selection runs only once. Later calls return the cached engine, including a
        // StubEngine left behind by a failed start.
        if (engine == null) {
            // Engine classes are loaded by name through the context class loader. A class or
            // native library that cannot be loaded therefore surfaces as a Throwable at this point
            // and is caught below. Normal mode needs all three conditions: no safemode system
            // property set to true, safeMode off, and the OpenGL renderer.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            // Initialize Ardor3D in normal mode
            if (!Boolean.getBoolean("safemode") && !safeMode.getValue() && renderer.getValue() == Renderer.OpenGL) {
                // Each system property here is set only when absent, so a value given on the
                // command line takes precedence over the plugin settings.
                if (System.getProperty("ardor3d.enableInstancedGeometrySupport") == null) {
                    System.setProperty("ardor3d.enableInstancedGeometrySupport",
                        optimizeRenderingSpeed.getValue() ? "true" : "false");
                }

                if (System.getProperty("ardor3d.useMultipleContexts") == null) {
                    System.setProperty("ardor3d.useMultipleContexts", "true");
                }

                // The build unpacks LWJGL's native libraries to target/natives, beside the classes.
                // They are x86 builds only; on other machines LWJGL loads its library from
                // java.library.path (Debian's liblwjgl-java-jni in /usr/lib/jni).
                final File natives = getLwjglNativesFolder();
                // Requires an existing natives directory and an x86-family architecture: amd64,
                // x86, x86_64 or i386 through i686 match, while aarch64, for example, does not.
                if (System.getProperty("org.lwjgl.librarypath") == null && natives != null
                        && System.getProperty("os.arch").matches("amd64|x86(_64)?|i[3-6]86")) {
                    System.setProperty("org.lwjgl.librarypath", natives.getAbsolutePath());
                }

                try {
                    // Catching Throwable also covers linkage errors. On any failure engine stays
                    // null, which leads to the StubEngine fallback below.
                    engine = (Engine) loader.loadClass("com.renlerex.saf.plugins.java3dplugin.ardor3d.Ardor3dEngine").
                        newInstance();
                    System.out.println("Initialized 3D in normal mode (OpenGL)");
                } catch (Throwable e) {
                    e.printStackTrace();
                    System.err.println("Cannot initialize 3D in normal mode (OpenGL)");
                }
            } else { // Otherwise initialize Java3D in safe mode
                // Only used in the console messages.
                String mode = "OpenGL";
                final boolean directX = Boolean.getBoolean("directx");
                // The sectioning settings are disabled whenever the Java3D engine is chosen, under
                // both OpenGL and DirectX.
                showSectioningLines.setEnabled(false);
                sectioningLineColor.setEnabled(false);
                sectioningLineThickness.setEnabled(false);
                // DirectX is chosen on Windows by either the directx system property or the
                // renderer setting. j3d.rend is set before the engine class loads, and the
                // line-thickness and two-side-lighting settings are disabled in this mode.
                if (Utils.isWindows && (directX || renderer.getValue() == Renderer.DirectX)) {
                    System.setProperty("j3d.rend", "d3d");
                    mode = "DirectX";
                    markupLineThickness.setEnabled(false);
                    dimensionLineThickness.setEnabled(false);
                    footprintLineThickness.setEnabled(false);
                    gridLineThickness.setEnabled(false);
                    twoSideLighting.setEnabled(false);
                }

                optimizeRenderingSpeed.setEnabled(false);

                // As in normal mode, existing values of these Java3D properties are kept.
                if (System.getProperty("j3d.docompaction") == null) {
                    System.setProperty("j3d.docompaction", "false");
                }

                if (System.getProperty("j3d.optimizeForSpace") == null) {
                    System.setProperty("j3d.optimizeForSpace", "true");
                }

                if (System.getProperty("j3d.releaseBoundingBoxMemory") == null) {
                    System.setProperty("j3d.releaseBoundingBoxMemory", "true");
                }

                try {
                    engine = (Engine) loader.loadClass("com.renlerex.saf.plugins.java3dplugin.java3d.Java3dEngine").
                        newInstance();
                    System.out.println("Initialized 3D in safe mode (" + mode + ")");
                } catch (Throwable e) {
                    e.printStackTrace();
                    System.err.println("Cannot initialize 3D in safe mode (" + mode + ")");
                }
            }

            // In case of failure use the stub engine
            if (engine == null) {
                // Shows a modal error dialog with texts from the plugin resources before
                // StubEngine replaces the missing engine.
                final String message = getResources(Java3dPlugin.class).getString("EngineError.MESSAGE");
                final String title = getResources(Java3dPlugin.class).getString("EngineError.TITLE");
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), message, title, JOptionPane.ERROR_MESSAGE);
                engine = new StubEngine();
            } else {  // Register SettingChangeListener
                // Only a successfully loaded engine is added as a settings listener; the
                // StubEngine is not.
                settings.addSettingChangeListener(engine);
            }
        }
        return engine;
    }

    /**
     * Returns the canvas panel
     */
    public CanvasPanel getCanvasPanel()
    {
        // getThreeDView creates the view on first use. The panel itself can still be null until
        // showModel sets one, and the accessors below check for that.
        return getThreeDView().getCanvasPanel();
    }

    /**
     * Convenience method to get the canvas
     *
     * @return The canvas or null if there is no canvas panel
     */
    public Canvas getCanvas()
    {
        CanvasPanel panel = getCanvasPanel();
        return panel != null ? panel.getCanvas() : null;
    }

    /**
     * Returns the camera, the point of view, from which the 3D view is rendered.
     */
    public Camera getCamera()
    {
        CanvasPanel panel = getCanvasPanel();
        return panel != null ? panel.getCamera() : null;
    }

    /**
     * Both startRendering and stopRendering do nothing when no canvas panel exists yet.
     */
    public void startRendering()
    {
        CanvasPanel panel = getCanvasPanel();
        if (panel != null) {
            panel.startRenderer();
        }
    }

    public void stopRendering()
    {
        CanvasPanel panel = getCanvasPanel();
        if (panel != null) {
            panel.stopRenderer();
        }
    }

    /**
     * Reports false, meaning not stopped, when there is no panel.
     */
    public boolean isRenderingStopped()
    {
        CanvasPanel panel = getCanvasPanel();
        if (panel != null) {
            return panel.isStopped();
        }
        return false;
    }

    public ShowSettingsAction getShow3DSettingsAction()
    {
        if (show3DSettingsAction == null) {
            final ResourceBundle res = getResources();
            final String uniqueId = getThreeDView().getUniqueId();
            // The anonymous subclass builds new panels over the same setting groups each time
            // getSettingsPanels is called. The info pop-up panel receives the 3D pop-up file name.
            show3DSettingsAction = new ShowSettingsAction(this, "ShowSettingsAction.3D", res, 0, uniqueId) {
                private static final long serialVersionUID = 1L;

                @Override
                public PluginSettingsPanel[] getSettingsPanels() {
                    return new PluginSettingsPanel[] {
                            new SettingsPanel(renderingGroup, res, "Settings."),
                            new SettingsPanel(cameraGroup, res, "Settings."),
                            new SettingsPanel(backgroundGroup, res, "Settings."),
                            new InfoPopupSettingPanel(infoGroup, res, "Settings.", Java3dPlugin.get3DSettingsFileName()),
                            new SettingsPanel(performanceGroup, res, "Settings.")
                    };
                }
            };
        }
        return show3DSettingsAction;
    }

    public ShowSettingsAction getShowDimensionSettingsAction()
    {
        if (showDimensionSettingsAction == null) {
            final ResourceBundle res = getResources();
            final String uniqueId = getThreeDView().getUniqueId();
            showDimensionSettingsAction = new ShowSettingsAction(this, "ShowSettingsAction.Dimension", res, 0, uniqueId) {
                private static final long serialVersionUID = 1L;

                @Override
                public PluginSettingsPanel[] getSettingsPanels() {
                    return new PluginSettingsPanel[] {
                            new SettingsPanel(dimensionGroup, res, "Settings.")
                    };
                }
            };
        }
        return showDimensionSettingsAction;
    }


    public ShowSettingsAction getShowMarkupSettingsAction()
    {
        if (showMarkupSettingsAction == null) {
            final ResourceBundle res = getResources();
            final String uniqueId = getThreeDView().getUniqueId();
            // The stamp panel uses the stamp tool file name, matching what the constructor reads
            // into stampSettings.
            showMarkupSettingsAction = new ShowSettingsAction(this, "ShowSettingsAction.Markup", res, 0, uniqueId) {
                private static final long serialVersionUID = 1L;

                @Override
                public PluginSettingsPanel[] getSettingsPanels() {
                    return new PluginSettingsPanel[] {
                            new SettingsPanel(markupGroup, res, "Settings."),
                            new InfoPopupSettingPanel(markupStampGroup, res, "Settings.", Java3dPlugin.getStampSettingsFileName()),
                            new CoordinateSettingsPanel(markupCoordinatesGroup, res, "Settings.")
                    };
                }
            };
        }
        return showMarkupSettingsAction;
    }

    public ShowSettingsAction getShowSectioiningAction()
    {
        if (showSectioningAction == null) {
            final ResourceBundle res = getResources();
            final String uniqueId = getThreeDView().getUniqueId();
            showSectioningAction = new ShowSettingsAction(this, "ShowSettingsAction.Sectioning", res, 0, uniqueId) {
                private static final long serialVersionUID = 1L;

                @Override
                public PluginSettingsPanel[] getSettingsPanels() {
                    return new PluginSettingsPanel[] {
                            new SettingsPanel(sectioningGroup, res, "Settings.")
                    };
                }
            };
        }
        return showSectioningAction;
    }

    public ShowSettingsAction getShowFootprintSettings()
    {
        if (showFootprintSettingsAction == null) {
            final ResourceBundle res = getResources();
            // The footprint dialog's panels use this resource key prefix instead of the plain
            // "Settings." prefix used by the other dialogs.
            final String visibleKey = "Settings.Footprint.";
            final String uniqueId = getThreeDView().getUniqueId();
            showFootprintSettingsAction = new ShowSettingsAction(this, "ShowSettingsAction.Footprint", res, 0, uniqueId) {
                private static final long serialVersionUID = 1L;

                @Override
                public PluginSettingsPanel[] getSettingsPanels() {
                    return new PluginSettingsPanel[] {
                            new SpaceInfoSettingPanel(spaceInfoGroup, res, visibleKey),
                            new SettingsPanel(gridGroup, res, visibleKey),
                            new SettingsPanel(lineGroup, res, visibleKey),
                            new SettingsPanel(drawingGroup, res, visibleKey),
                    };
                }
            };
        }
        return showFootprintSettingsAction;
    }

    /**
     * Builds any of the five actions not created yet, and with them the ThreeDView.
     */
    @Override
    public ShowSettingsAction[] getShowSettingsActions()
    {
        return new ShowSettingsAction[] {
                getShow3DSettingsAction(), getShowDimensionSettingsAction(),
                getShowMarkupSettingsAction(), getShowSectioiningAction(), getShowFootprintSettings()
        };
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.java3dplugin.res.Java3dPlugin", locale);
    }

    @Override
    public void exit()
    {
        // Temporary files are removed first, whether or not any 3D was ever shown.
        imageStore.deleteCreatedFiles();

        // The engine check comes first, so the canvas panel is not looked up when no engine was
        // ever created. Otherwise the frame containing the canvas panel is hidden.
        if (engine != null && getCanvasPanel() != null) {
            JOptionPane.getFrameForComponent(getCanvasPanel()).setVisible(false);
        }
    }

    /**
     * The end of a CAD import and the opening of a model by the product model plugin both show a
     * model. Closing is handled in two steps, about-to-close and closed. Every event, handled here
     * or not, is also forwarded to the ThreeDView.
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof CadPluginStateChangedEvent) {
            // After an import the model comes from ProductModelHandlingPlugin's current model; on
            // MODEL_OPENED it is taken from the event itself.
            if (((CadPluginStateChangedEvent) event).getType() == CadPluginStateEventTypes.IMPORT_ENDED) {
                registerMessageListener();
                modelSetting.update();
                showModel(ProductModelHandlingPlugin.getInstance().getCurrentModel());
            }
        } else if ((event instanceof ModelHandlingPluginStateChangedEvent) &&
                   (event.getPlugin() instanceof ProductModelHandlingPlugin)) {
            final ModelHandlingPluginStateChangedEvent mhpe = (ModelHandlingPluginStateChangedEvent)event;
            if (ModelHandlingPluginStateEventTypes.MODEL_OPENED == mhpe.getType()) {
                registerMessageListener();
                modelSetting.update();
                showModel((Model) mhpe.getModel());
            } else if (ModelHandlingPluginStateEventTypes.MODEL_ABOUT_TO_CLOSE == mhpe.getType()) {
                // The cache is only cleared here and keeps its reference; the reference is dropped
                // at MODEL_CLOSED.
                if (geometryCache != null) {
                    geometryCache.clear();
                }
                // Stops any navigation map initialisation still running for the closing model.
                getSceneModel().getNavigationMap().stopInitializing();
            } else if (mhpe.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED) {

                // getFootprintControlPanel builds the panel if it does not exist yet. If the panel
                // was never added to a container, parent is null and nothing is removed.
                final FootprintsControlPanel foorPrintControlPanel = getFootprintControlPanel();
                final Container parent = foorPrintControlPanel.getParent();

                if (parent != null) {
                    parent.remove(foorPrintControlPanel);
                }

                // Rendering stops before the engine reset. Setting the cache to null makes
                // getGeometryCache create a new one for the next model.
                stopRendering();
                geometryCache = null;
                getEngine().reset();
                imageStore.deleteCreatedFiles();
            }
        }
        getThreeDView().update(event);
    }

    /**
     * Builds the scene of the model's geometries and puts the engine's canvas into the 3D view.
     */
    private void showModel(Model model)
    {
        // A null model leaves the view unchanged and builds nothing.
        if (model == null) {
            return;
        }
        // The canvas comes first: building the scene looks for its rendering context.
        final Runnable attach = new Runnable() {
            @Override
            public void run() {
                getThreeDView().setCanvasPanel(getEngine().createCanvasPanel());
                startRendering();
            }
        };
        // invokeAndWait cannot be called from the event dispatch thread, so there the task runs
        // directly; any other caller blocks until the canvas is attached. An interruption or an
        // exception in the task is printed, and the scene is still built afterwards.
        if (SwingUtilities.isEventDispatchThread()) {
            attach.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(attach);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on the calling thread, after attach has finished or failed.
        Java3dInterface.getInstance().createPresentations(Application.getApplication().getFrame(), model, GEntity.class);
    }

    /**
     * Returns the folder "natives" beside the folder or jar that holds these classes, or null.
     */
    static File getLwjglNativesFolder()
    {
        // Turns the code source location, a classes directory or a jar, into a file and looks for
        // a sibling natives directory. For example, classes in target/classes give target/natives.
        // A location that cannot be converted to a file returns null.
        try {
            final File classes = new File(Java3dPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            final File natives = new File(classes.getParentFile(), "natives");
            return natives.isDirectory() ? natives : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The scene model nodes are fetched on every call, which also creates the engine if needed.
     * The panel and its five toggle actions are built only once, in the order space infos, grids,
     * footprints, drawing, lock footprints.
     */
    public FootprintsControlPanel getFootprintControlPanel() {

        final FootprintNode footPrintNode = getSceneModel().getFootPrintNode();
        final DrawingNode drawingNode = getSceneModel().getDrawingNode();

        if (footprintsControlPanel == null || footprintToggleActions == null) {
            footprintToggleActions = new AbstractToggleAction[]{
                    footPrintNode.getToggleSpaceInfosAction(),
                    footPrintNode.getToggleGridsAction(),
                    footPrintNode.getToggleFootprintsAction(),
                    drawingNode.getToggleDrawingAction(),
                    footPrintNode.getLockFootprintsAction()
            };

            footprintsControlPanel = new FootprintsControlPanel(
                    footprintToggleActions,
                    footPrintNode.getBottomRangeModel(),
                    footPrintNode.getTopRangeModel());
        }
        return footprintsControlPanel;
    }

    /**
     * Expects getFootprintControlPanel to have filled footprintToggleActions. The actions stay
     * disabled while the footprint and drawing nodes reset their toggles, and all of them are
     * enabled again afterwards.
     */
    public void resetFootprintToggles(boolean useFootprintToggles) {
        for (AbstractToggleAction toggleAction : footprintToggleActions) {
            toggleAction.setEnabled(false);
        }
        getSceneModel().getFootPrintNode().resetToggles(useFootprintToggles);
        getSceneModel().getDrawingNode().resetToggles();
        for (AbstractToggleAction toggleAction : footprintToggleActions) {
            toggleAction.setEnabled(true);
        }
    }

    private void registerMessageListener()
    {
        // Without a message receiver nothing is registered. messageListener then stays null, so a
        // later model open tries again.
        final MessageReceiver mr = Application.getApplication().getMessageReceiver();
        if (mr != null && messageListener == null) {
            messageListener = new CameraEventListener();
            mr.addMessageListener(messageListener);
        }
    }

    public MaterialSettingDialog getMaterialSettingDialog()
    {
        // The dialog is created once and re-centred over the application frame every time it is
        // requested.
        if (materialSettingDialog == null) {
            materialSettingDialog = new MaterialSettingDialog(Application.getApplication().getFrame());
        }
        Ui.centerInContainer(materialSettingDialog, Application.getApplication().getFrame());
        return materialSettingDialog;
    }

    public PaintSettingDialog getPaintSettingDialog()
    {
        // Same pattern as the material dialog: created once, re-centred on every request.
        if (paintSettingDialog == null) {
            paintSettingDialog = new PaintSettingDialog(Application.getApplication().getFrame());
        }
        Ui.centerInContainer(paintSettingDialog, Application.getApplication().getFrame());
        return paintSettingDialog;
    }

    public SceneModel getSceneModel()
    {
        // Goes through getEngine, so the first call creates the engine. With the stub engine, the
        // scene model is whatever StubEngine supplies.
        return getEngine().getSceneModel();
    }

    public void addView(Ardor3dUpdatable view)
    {
        Engine engine = getEngine();
        // The view is initialised and registered only when both the engine and its scene model are
        // the Ardor3D types. With the Java3D or stub engine the call does nothing.
        if (getSceneModel() instanceof Ardor3dSceneModel &&
            engine instanceof Ardor3dEngine) {
            final Ardor3dEngine ardorEngine = (Ardor3dEngine) engine;
            view.init((Ardor3dSceneModel) getSceneModel(), ardorEngine.getViewUpdater());
            ardorEngine.addView(view);
        }
    }

    public TempFileManager getImageStore()
    {
        return imageStore;
    }

    public GeometryCache getGeometryCache()
    {
        // Created on demand after a model close has set the field to null.
        if (geometryCache == null) {
            geometryCache = new GeometryCache();
        }
        return geometryCache;
    }

    public ThreeDView getThreeDView()
    {
        // Created on first use and given this plugin. The icon, settings actions and canvas
        // accessors all obtain the view through here.
        if (threeDView == null) {
            threeDView = new ThreeDView(this);
        }
        return threeDView;
    }

    @Override
    public Icon getIcon()
    {
        return getThreeDView().getIcon();
    }

    @Override
    public boolean hasSettingsPanels()
    {
        return true;
    }

    private void applyBackgroundTheme()
    {
        // Copies both colour settings into the application theme and repaints the frame so the
        // change shows immediately. Called at start-up and whenever either colour is committed.
        final ApplicationTheme applicationTheme = Application.getApplication().getApplicationTheme();
        applicationTheme.setPanelTopColor(backgroundTopColor.getValue());
        applicationTheme.setPanelBottomColor(backgroundBottomColor.getValue());
        Application.getApplication().getFrame().repaint();
    }

    //////////////////////// SettingChangeListener ///////////////////////////

    @Override
    public void valueCommited(Setting setting)
    {
        // Every committed setting is saved individually. For the background colours, the theme is
        // updated before saving.
        if (setting == backgroundTopColor || setting == backgroundBottomColor) {
            applyBackgroundTheme();
        }
        settings.save(setting);
    }

    /**
     * Resets and uncommitted edits are not saved; only commits reach Preferences.
     */
    @Override
    public void valueReseted(Setting setting) { /*noop*/ }

    @Override
    public void valueEdited(Setting setting) { /*noop*/ }

    /**
     * The constructor reads this file, and the 3D settings dialog gives the same name to its info
     * pop-up panel; the stamp tool name below is used the same way.
     */
    public static String get3DSettingsFileName() {
        return "3DInfoPopupSettings.xml";
    }

    private static String getStampSettingsFileName() {
        return "StampToolSettings.xml";
    }

    //////////////////////////// Internal classes ///////////////////////////


    public static final class Processors {

        /**
         * Exposed through the public processors field. toString gives the plain count, for example
         * "8".
         */
        private final int nrProcessors;

        private Processors(int nrProcessors)
        {
            this.nrProcessors = nrProcessors;
        }

        @Override
        public String toString()
        {
            return Integer.toString(nrProcessors);
        }

        public int getNrProcessors()
        {
            return nrProcessors;
        }
    }

    /**
     * Each constant's display name is looked up in the plugin resources under a key built from its
     * constant name, for example Settings.bits.B24.NAME for B24. The lookup happens when the enum
     * initialises. name() already works inside the field initialiser because the Enum constructor
     * has stored it by then.
     */
    public static enum Bits
    {
        B16(16), B24(24), B32(32);


        private final String name =
            Java3dPlugin.getResources(Java3dPlugin.class).getString("Settings.bits." + name() + ".NAME");
        /**
         * Bit count for colour depth or depth buffer: 16, 24 or 32, with 24 as the default for
         * both.
         */
        private final int bits;


        Bits(int bits)
        {
            this.bits = bits;
        }

        @Override
        public String toString()
        {
            return name;
        }

        public int getBits()
        {
            return bits;
        }
    }

    /**
     * Off carries 0 samples; X2, X4 and X8 carry 2, 4 and 8. Display names come from
     * Settings.antialiasing plus the constant name plus .NAME.
     */
    public static enum Antialiasing
    {
        Off(0), X2(2), X4(4), X8(8);

        private final String name =
            Java3dPlugin.getResources(Java3dPlugin.class).getString("Settings.antialiasing." + name() + ".NAME");
        private final int samples;

        Antialiasing(int samples)
        {
            this.samples = samples;
        }

        @Override
        public String toString()
        {
            return name;
        }

        public int getSamples()
        {
            return samples;
        }
    }

    /**
     * Only OpenGL can lead to the Ardor3D engine in getEngine. DirectX selects the Java3D engine
     * with the d3d renderer on Windows, and plain Java3D elsewhere.
     */
    public static enum Renderer
    {
        OpenGL, DirectX;
        private final String name =
            Java3dPlugin.getResources(Java3dPlugin.class).getString("Settings.interface." + name() + ".NAME");

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Default is VBO. Display names come from Settings.memory-mode plus the constant name plus
     * .NAME, and a change only takes effect after a restart.
     */
    public static enum MemoryMode
    {
        Java, Direct, VBO;
        private final String name =
            Java3dPlugin.getResources(Java3dPlugin.class).getString("Settings.memory-mode." + name() + ".NAME");

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Default is PointLight; the display name key is built the same way under Settings.light-mode.
     */
    public static enum LightMode
    {
        PointLight, DirectionalLight;
        private final String name =
                Java3dPlugin.getResources(Java3dPlugin.class).getString("Settings.light-mode." + name() + ".NAME");

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Default is Shaded; the display name key is built the same way under Settings.polygon-mode.
     */
    public static enum PolygonMode
    {
        Shaded, Flat, Wireframe;
        private final String name =
                Java3dPlugin.getResources(Java3dPlugin.class).getString("Settings.polygon-mode." + name() + ".NAME");

        @Override
        public String toString()
        {
            return name;
        }
    }
}
