package com.renlerex.saf.core.ui;

import static org.junit.Assert.assertTrue;

import com.renlerex.saf.core.Application;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.Point;
import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A plugin task window shown over the checker's main window, as a plug-in shows its tasks.
 */
public class PluginTaskWindowTest {

    @Test
    public void anApplicationModalWindowShowsPlacedOverTheMainWindow() throws Exception {
        List<String> out = GatedStart.run(180, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out);
        assertTrue(all, out.stream().anyMatch(l -> l.startsWith("SHOWN over the main window true")));
        assertTrue(all, out.contains("JOB done"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    Window frame = Application.getApplication().getFrame();
                    Point origin = frame.getLocationOnScreen();
                    Point placed = new Point((int) (origin.x + frame.getWidth() * 0.1), (int) (origin.y + frame.getHeight() * 0.1));
                    PluginTaskWindow window = new PluginTaskWindow(frame, "Tasks", null, null, null);
                    SwingUtilities.invokeLater(() -> {
                        System.out.println("SHOWN over the main window " + placed.equals(window.getLocation()) + " " + window.getLocation());
                        window.setVisible(false);
                    });
                    window.setVisible(true);
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
