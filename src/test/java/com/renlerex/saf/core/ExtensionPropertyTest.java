package com.renlerex.saf.core;

import static org.junit.Assert.assertTrue;

import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * An extension named at start by -Dsaf.plugins (a plugin.xml naming one of the project's plug-in
 * classes) is loaded by the extension handler and its plug-in added to the application.
 */
public class ExtensionPropertyTest {

    @Test
    public void pluginXmlNamedBySafPluginsIsLoadedAndAdded() throws Exception {
        File xml = File.createTempFile("plugin", ".xml");
        Files.write(xml.toPath(), ("<plugin><runtime><library><plugin name=\""
            + "com.renlerex.saf.plugins.csetfactoryplugin.CsetFactoryPlugin\"/></library></runtime></plugin>").getBytes());
        List<String> out = GatedStart.run(120, "--job", Job.class.getName(), SMC.class.getName(),
            "-Dsaf.plugins=" + xml.toURI());
        String all = String.join("\n", out);
        assertTrue(all, out.contains("EXTENSION com.renlerex.saf.plugins.csetfactoryplugin.CsetFactoryPlugin added=true"));
    }

    /** A plugin.xml named by -Dsaf.plugins that lists native libraries for the platforms still loads its plug-in. */
    @Test
    public void pluginXmlWithNativeEntriesIsLoadedAndAdded() throws Exception {
        File xml = File.createTempFile("plugin", ".xml");
        Files.write(xml.toPath(), ("<plugin><runtime><library><native os=\"win32\" name=\"a.dll\"/>"
            + "<native os=\"win64\" name=\"a.dll\"/><native os=\"mac32\" name=\"a.jnilib\"/>"
            + "<native os=\"mac64\" name=\"a.jnilib\"/><plugin name=\""
            + "com.renlerex.saf.plugins.csetfactoryplugin.CsetFactoryPlugin\"/></library></runtime></plugin>").getBytes());
        List<String> out = GatedStart.run(120, "--job", Job.class.getName(), SMC.class.getName(),
            "-Dsaf.plugins=" + xml.toURI());
        String all = String.join("\n", out);
        assertTrue(all, out.contains("EXTENSION com.renlerex.saf.plugins.csetfactoryplugin.CsetFactoryPlugin added=true"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                // Free viewer sessions skip extensions at start; the job loads them as the start does.
                Method load = ExtensionHandler.class.getDeclaredMethod("loadAllExtensions");
                load.setAccessible(true);
                PlugInInterface[] plugins = (PlugInInterface[]) load.invoke(ExtensionHandler.getInstance());
                Application.getApplication().addPlugins(plugins);
                for (PlugInInterface plugin : plugins) {
                    System.out.println("EXTENSION " + plugin.getClass().getName() + " added="
                        + Arrays.asList(Application.getApplication().getPlugIns()).contains(plugin));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
