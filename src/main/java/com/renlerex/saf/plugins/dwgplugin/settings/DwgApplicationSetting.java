package com.renlerex.saf.plugins.dwgplugin.settings;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells which model class a DWG block reference becomes, from its layer name. The rules are read
 * from DwgApplicationSetting.properties beside this class: each key is a layer name pattern
 * (wildcards as in the filters, case-insensitive), each value the simple name of a class of
 * com.renlerex.sae.renlerex.construction. Longer patterns are tried first.
 */
@ExtensionInterface
public final class DwgApplicationSetting
{
    private static final Logger logger = LoggerFactory.getLogger(DwgApplicationSetting.class);

    private static final String CLASS_PACKAGE = "com.renlerex.sae.renlerex.construction.";

    private static DwgApplicationSetting defaultSetting = null;

    private final List<String> layerPatterns = new ArrayList<>();
    private final Properties rules = new Properties();

    private DwgApplicationSetting()
    {
        try (InputStream in = DwgApplicationSetting.class.getResourceAsStream(
            "DwgApplicationSetting.properties")) {
            if (in != null) {
                rules.load(in);
            }
        }
        catch (IOException e) {
            logger.warn("Cannot read the DWG layer rules", e);
        }
        layerPatterns.addAll(rules.stringPropertyNames());
        Collections.sort(layerPatterns, (a, b) -> b.length() != a.length()
            ? b.length() - a.length() : a.compareTo(b));
    }

    /**
     * @param creatorAppName the application that wrote the DWG file
     * @return the setting used for files of that application
     */
    public static synchronized DwgApplicationSetting getSetting(String creatorAppName)
    {
        // One rule set serves every application.
        if (defaultSetting == null) {
            defaultSetting = new DwgApplicationSetting();
        }
        return defaultSetting;
    }

    /**
     * @param layerName name of the component's layer, or null
     * @param componentName name of the component, null for the model space root
     * @return {@link Entity} for the root, which is not imported, the class of the first matching
     *         layer rule, or null when no rule matches
     */
    public Class<?> getComponentClass(String layerName, String componentName)
    {
        if (componentName == null) {
            return Entity.class;
        }
        if (layerName != null) {
            for (String pattern : layerPatterns) {
                if (Operators.MATCHES.accept(layerName, pattern)) {
                    String className = CLASS_PACKAGE + rules.getProperty(pattern).trim();
                    try {
                        return Class.forName(className);
                    }
                    catch (ClassNotFoundException e) {
                        logger.warn("Unknown class {} in the DWG layer rules", className);
                    }
                }
            }
        }
        return null;
    }
}
