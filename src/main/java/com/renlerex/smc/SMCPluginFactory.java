/*
 * Builds the fixed list of plugins this application runs with and returns it to the plugin
 * framework through getPlugins. Each call creates a fresh array of 34 entries. All entries but one
 * come from the static getInstance methods of the plugin classes. The exception is the model
 * handling plugin, which is constructed anew on each call and given the product model factory. The
 * factory itself is the first entry, and the array order is the order the caller receives the
 * plugins in.
 */
package com.renlerex.smc;

import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginFactory;
import com.renlerex.saf.plugins.about.AboutPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.batchplugin.BatchPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.dwgplugin.DwgPlugin;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.saf.plugins.locationsplugin.LocationsPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.proxysettingsplugin.ProxySettingsPlugin;
import com.renlerex.saf.plugins.reportsettingplugin.ReportSettingPlugin;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPlugin;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelationsPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Creates the plugins of the model checker. The model handling plugin comes first, built on the
 * product model factory; the other plugins are the singletons of their classes.
 */
@ExtensionInterface
public class SMCPluginFactory implements PluginFactory
{
    /**
     * Returns all plugins of this application.
     */
    @Override
    public PlugInInterface[] getPlugins()
    {
        // The factory handed to ProductModelHandlingPlugin comes from a second getInstance call,
        // so it is the same object as the first entry only if getInstance keeps returning one
        // instance. Every call to getPlugins also yields a new handling plugin, so a caller that
        // calls getPlugins twice gets two distinct handling plugins next to otherwise shared
        // entries. Keep the factory entry before the plugin built on it when reordering.
        return new PlugInInterface[] {
            ProductModelFactory.getInstance(),
            new ProductModelHandlingPlugin(ProductModelFactory.getInstance()),
            UnitSettingPlugin.getInstance(),
            StatusPlugin.getInstance(),
            SelectionPlugin.getInstance(),
            ModelSearchTreePlugin.getInstance(),
            LocationsPlugin.getInstance(),
            LayoutPlugin.getInstance(),
            VisualizationPlugin.getInstance(),
            Java3dPlugin.getInstance(),
            ComponentViewerPlugin.getInstance(),
            FilteringPlugin.getInstance(),
            IfcPlugin.getInstance(),
            DwgPlugin.getInstance(),
            PdfPlugin.getInstance(),
            CheckingPlugin.getInstance(),
            ClassificationPlugin.getInstance(),
            ItoPlugin.getInstance(),
            ExternalDataPlugin.getInstance(),
            PresentationPlugin.getInstance(),
            HyperlinkPlugin.getInstance(),
            UserDefinedRelationsPlugin.getInstance(),
            SpaceGroupingPlugin.getInstance(),
            CompartmentationPlugin.getInstance(),
            RoutePlugin.getInstance(),
            AccessibilityPlugin.getInstance(),
            ComponentDistancePlugin.getInstance(),
            RolePlugin.getInstance(),
            LayoutSettingsPlugin.getInstance(),
            ReportSettingPlugin.getInstance(),
            ProxySettingsPlugin.getInstance(),
            BatchPlugin.getInstance(),
            AboutPlugin.getInstance(),
            AnalyticsPlugin.getInstance()
        };
    }
}
