/*
 * Runs Job inside the checker started in its own process, which opens the report settings panel in
 * a Settings dialog and prints, whenever a combo box is added to that panel, whether this happened
 * on the event thread. The test reads that process's printed lines and needs that line with true,
 * plus the JOB done line.
 */
package com.renlerex.saf.plugins.reportsettingplugin.ui;

import static org.junit.Assert.assertTrue;

import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.settings.ui.SettingsDialog;
import com.renlerex.saf.plugins.reportsettingplugin.ReportSettingPlugin;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The report settings panel as the checker's Settings menu shows it.
 */
public class ReportSettingPanelTest {

    @Test
    public void fontListReplacesTheProgressBarOnTheEventThread() throws Exception {
        List<String> out = GatedStart.run(180, "--job", Job.class.getName(), SMC.class.getName());
        // Joined, every printed line becomes the failure message.
        String all = String.join("\n", out);
        assertTrue(all, out.contains("FONTS listed on the event thread true"));
        assertTrue(all, out.contains("JOB done"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                // The listener is registered before the dialog is queued, so the panel's combo box
                // addition cannot be missed.
                Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                    // The cast holds because the mask asks only for container events.
                    ContainerEvent event = (ContainerEvent) e;
                    if (event.getID() == ContainerEvent.COMPONENT_ADDED && event.getContainer() instanceof ReportSettingPanel
                            && event.getChild() instanceof JComboBox) {
                        System.out.println("FONTS listed on the event thread " + SwingUtilities.isEventDispatchThread());
                    }
                }, AWTEvent.CONTAINER_EVENT_MASK);
                SwingUtilities.invokeLater(() -> new SettingsDialog("Reports", new PluginSettingsPanel[] {
                    new ReportSettingPanel(ReportSettingPlugin.getInstance())}, false, false).setVisible(true));
                // Keeps run from returning for five seconds, giving the panel time to add its font
                // list.
                Thread.sleep(5000);
            } catch (Exception e) {
                // Runnable.run cannot throw checked exceptions, such as an interrupted sleep, so
                // they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
