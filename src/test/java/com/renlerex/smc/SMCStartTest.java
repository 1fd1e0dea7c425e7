package com.renlerex.smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The model checker starts behind the licence gate: the sign-in stand-in refuses, the free viewer
 * is chosen, and the application builds its plug-ins (the free viewer's: 33 of the factory's 34, then
 * the ruleset manager's 4) and its perspectives, the checker's with the plug-ins' views and the
 * ruleset manager's.
 */
public class SMCStartTest {

    @Test
    public void checkerStartsAsFreeViewerWithItsPluginsAndPerspective() throws Exception {
        List<String> out = GatedStart.run(SMC.class.getName());
        String all = String.join("\n", out);

        assertTrue(all, out.contains("SESSION viewer=true checker=false modules=0"));
        assertEquals(all, 37, out.stream().filter(l -> l.startsWith("PLUGIN ")).count());
        assertTrue(all, out.contains("PLUGIN com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin"));
        assertTrue(all, out.contains("PLUGIN com.renlerex.saf.plugins.checkingplugin.CheckingPlugin"));
        assertTrue(all, out.contains("PLUGIN com.renlerex.saf.plugins.java3dplugin.Java3dPlugin"));
        assertTrue(all, out.contains("PLUGIN com.renlerex.saf.plugins.presentationplugin.PresentationPlugin"));
        // The role plug-in is the checker's; the free viewer has none.
        assertFalse(all, out.contains("PLUGIN com.renlerex.saf.plugins.roleplugin.RolePlugin"));
        String perspective = out.stream().filter(l -> l.startsWith("PERSPECTIVE SMC ")).findFirst().orElse("");
        assertTrue(all, perspective.contains("|3D view"));
        assertTrue(all, perspective.split("\\|").length > 20);
        assertTrue(all, out.contains("PLUGIN com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin"));
        assertTrue(all, out.stream().anyMatch(l -> l.startsWith("PERSPECTIVE RSM ")));
        assertTrue(all, out.contains("CURRENT SMC"));
    }

    /** A setting whose value ends in .xml (-Dsaf.plugins=<url of plugin.xml>) is no batch file to run. */
    @Test
    public void settingEndingInXmlStartsNoBatch() throws Exception {
        File xml = File.createTempFile("plugin", ".xml");
        List<String> out = GatedStart.run(120, "--job", DialogsJob.class.getName(), SMC.class.getName(),
            "-Dsaf.plugins=" + xml.toURI());
        String all = String.join("\n", out);
        assertTrue(all, out.contains("JOB done"));
        assertFalse(all, all.contains("Autorun started"));
        assertFalse(all, out.stream().anyMatch(l -> l.startsWith("DIALOG ")));
    }

    /** Closing the window with nothing to save exits the program. */
    @Test
    public void closingTheWindowWithNothingToSaveExits() throws Exception {
        List<String> out = GatedStart.run(120, "--job", CloseWindowJob.class.getName(), SMC.class.getName());
        String all = String.join("\n", out);
        assertTrue(all, out.contains("EXITED"));
        assertFalse(all, out.contains("JOB done"));
    }

    /** Closes the main window as the user does, then waits for the program to end. */
    public static class CloseWindowJob implements Runnable {
        @Override
        public void run() {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("EXITED")));
            ApplicationFrame frame = Application.getApplication().getFrame();
            SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Names the dialogs that show once the window has been up for a while. */
    public static class DialogsJob implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    System.out.println("DIALOG " + ((JDialog) window).getTitle());
                }
            }
        }
    }
}
