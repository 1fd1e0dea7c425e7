package com.renlerex.smc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.saf.core.Application;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The checker's window offers the file actions: its File button opens the menu of the model and
 * import actions; the free viewer sees those it may use (open, import IFC), the licensed ones stay out.
 * The Settings, Help and About buttons stand beside it.
 */
public class SMCFileMenuTest {

    @Test
    public void fileMenuOffersTheViewersModelActions() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out);

        assertTrue(all, out.contains("ITEM Open model..."));
        assertTrue(all, out.contains("ITEM Import IFC..."));
        assertFalse(all, out.contains("ITEM Save model"));
        assertFalse(all, out.contains("ITEM Ruleset Manager"));
        assertTrue(all, out.contains("BUTTONS Settings=true Help=true About=true"));
        assertTrue(all, out.contains("JOB done"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                Container frame = Application.getApplication().getFrame();
                SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(frame, "File")).doClick());
                Thread.sleep(1000);
                SwingUtilities.invokeAndWait(() -> {
                    for (MenuElement menu : MenuSelectionManager.defaultManager().getSelectedPath()) {
                        for (Component item : ((JPopupMenu) menu).getComponents()) {
                            if (item instanceof JMenuItem) {
                                System.out.println("ITEM " + ((JMenuItem) item).getText());
                            }
                        }
                    }
                    System.out.println("BUTTONS Settings=" + (find(frame, "Settings") != null) + " Help="
                        + (find(frame, "Help") != null) + " About=" + (find(frame, "About") != null));
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static Component find(Container container, String text) {
            for (Component child : container.getComponents()) {
                if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                    return child;
                }
                Component found = child instanceof Container ? find((Container) child, text) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
