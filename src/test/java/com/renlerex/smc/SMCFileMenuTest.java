/*
 * Drives the started checker from inside its own process: each job class is named to
 * GatedStart.run after --job, works the window through the Swing event thread and prints tagged
 * lines, and each test then looks for exact lines among those the run returns. Job opens the File
 * menu and lists its items and the Settings, Help and About buttons. CloseAndOpenJob imports one
 * house, closes it from the File menu answering the save question with No, opens the next house
 * through the file chooser, waits for it, and switches layouts with the pointer on the 3D view.
 * Menus, dialogs and loading appear asynchronously, so each step waits a fixed pause before the
 * next step looks for them.
 */
package com.renlerex.smc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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
        // Joined once so that every failing assertion prints the whole output as its message.
        String all = String.join("\n", out);

        // List.contains compares whole lines, so an item's text must match exactly, ellipsis
        // included.
        assertTrue(all, out.contains("ITEM Open model..."));
        assertTrue(all, out.contains("ITEM Import IFC..."));
        // The licensed actions, saving and the ruleset manager, must not appear in the free
        // viewer's menu.
        assertFalse(all, out.contains("ITEM Save model"));
        assertFalse(all, out.contains("ITEM Ruleset Manager"));
        assertTrue(all, out.contains("BUTTONS Settings=true Help=true About=true"));
        assertTrue(all, out.contains("JOB done"));
    }

    /**
     * The free viewer closes the house with File › Close model (not saving it) and opens the IFC4
     * house next with File › Open model; closing and switching layouts with the pointer resting on
     * the 3D view log no exception, and the plug-in's open action stays enabled with the model open.
     */
    @Test
    public void viewerClosesItsModelAndOpensTheNext() throws Exception {
        List<String> out = GatedStart.run(240, "--job", CloseAndOpenJob.class.getName(), SMC.class.getName());
        String all = String.join("\n", out);
        assertTrue(all, out.contains("CLOSED models=0 open=true"));
        assertTrue(all, out.contains("OPENED house-ifc4"));
        assertTrue(all, out.contains("OPEN ACTION enabled=true"));
        assertTrue(all, out.contains("JOB done"));
        // A substring search over the joined text: the word Exception anywhere in any line fails
        // the test, whether it was logged or thrown.
        assertFalse(all, all.contains("Exception"));
    }

    public static class CloseAndOpenJob implements Runnable {
        @Override
        public void run() {
            try {
                ProductModelHandlingPlugin models = ProductModelHandlingPlugin.getInstance();
                // The first house is imported straight through the IFC plug-in's action, so only
                // closing and opening go through the menu.
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(house("house-ifc2x3.ifc"));
                pointAtThe3DView();
                fileMenu("Close model");
                // Leaves time for the save question that Close model raises before the windows are
                // searched for it.
                Thread.sleep(1000);
                for (Window window : Window.getWindows()) {
                    // Any showing dialog with a No button, matched ignoring case, is answered No,
                    // so the closed model is not saved; other windows yield null and are skipped.
                    AbstractButton no = window.isShowing() && window instanceof JDialog ? button(window, "No") : null;
                    if (no != null) {
                        SwingUtilities.invokeAndWait(no::doClick);
                    }
                }
                Thread.sleep(1000);
                // After closing, the test expects no models left and the multi-model open action
                // enabled.
                System.out.println("CLOSED models=" + models.getModels().size() + " open="
                    + models.getMultiModelOpenAction().isEnabled());
                fileMenu("Open model...");
                Thread.sleep(1000);
                for (Window window : Window.getWindows()) {
                    // The predicate accepts only JFileChooser instances, so the cast holds; the
                    // chooser may sit inside any showing window, not only a dialog.
                    JFileChooser chooser = window.isShowing() ? (JFileChooser) find(window, JFileChooser.class::isInstance) : null;
                    if (chooser != null) {
                        // Selecting and approving on the event thread acts as pressing the
                        // chooser's approve button with that file chosen.
                        SwingUtilities.invokeAndWait(() -> {
                            chooser.setSelectedFile(house("house-ifc4.ifc"));
                            chooser.approveSelection();
                        });
                    }
                }
                // Polls at most 100 times 200 ms, about 20 seconds, for the opened model; if it
                // never appears, the next line throws NullPointerException, which the catch wraps.
                for (int i = 0; i < 100 && models.getCurrentModel() == null; i++) {
                    Thread.sleep(200);
                }
                // The test expects the display name house-ifc4, the chosen file's name without its
                // extension.
                System.out.println("OPENED " + models.getCurrentModel().getDisplayName());
                Thread.sleep(2000);
                // The pointer is put back on the 3D view before each layout button and each switch
                // gets 1.5 seconds, so both layout changes happen with the pointer resting there.
                for (String layout : new String[] {"CHECKING", "MODEL"}) {
                    pointAtThe3DView();
                    // The method reference evaluates button(...) at once: a missing layout button
                    // throws NullPointerException here instead of queuing a click.
                    SwingUtilities.invokeAndWait(button(Application.getApplication().getFrame(), layout)::doClick);
                    Thread.sleep(1500);
                }
                // single-model mode: the plug-in's open action stays usable while a model is open
                System.out.println("OPEN ACTION enabled=" + models.getOpenAction().isEnabled());
            } catch (Exception e) {
                // Checked exceptions from sleeping, invokeAndWait and the Robot are wrapped
                // because Runnable.run may throw none.
                throw new IllegalStateException(e);
            }
        }

        private static File house(String name) {
            try {
                // File(URI) accepts only file URLs, so the resource must lie in a directory, not a
                // jar; a missing resource makes getResource return null.
                return new File(SMCFileMenuTest.class.getResource("/com/renlerex/saf/plugins/ifcplugin/" + name).toURI());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Rests the pointer on the 3D view, off the centre where the program's questions show. */
        private static void pointAtThe3DView() throws Exception {
            // Moves in five steps, each one pixel further left and down, from 9/10 of the width
            // and 1/4 of the height: a canvas 800 by 600 at screen point (100, 50) gets (820, 200)
            // first and (816, 204) last.
            Component canvas = Java3dPlugin.getInstance().getCanvas().getComponent();
            Point at = canvas.getLocationOnScreen();
            Robot robot = new Robot();
            for (int i = 0; i < 5; i++) {
                robot.mouseMove(at.x + canvas.getWidth() * 9 / 10 - i, at.y + canvas.getHeight() / 4 + i);
                Thread.sleep(50);
            }
        }

        /** Opens the File menu and chooses the item; what it shows is answered by the caller. */
        private static void fileMenu(String item) throws Exception {
            // File is found ignoring case among the frame's showing buttons; the pause lets its
            // popup appear and become the selected menu path.
            SwingUtilities.invokeAndWait(button(Application.getApplication().getFrame(), "File")::doClick);
            Thread.sleep(1000);
            // Queued with invokeLater, not awaited: an item that opens a modal dialog keeps
            // doClick from returning until that dialog closes, and the caller must answer it
            // first.
            SwingUtilities.invokeLater(() -> {
                for (MenuElement menu : MenuSelectionManager.defaultManager().getSelectedPath()) {
                    // Each element of the selected path is cast to JPopupMenu, as the File
                    // button's popup gives; item text is compared exactly, case included.
                    for (Component element : ((JPopupMenu) menu).getComponents()) {
                        if (element instanceof JMenuItem && item.equals(((JMenuItem) element).getText())) {
                            ((JMenuItem) element).doClick();
                        }
                    }
                }
            });
        }

        /**
         * First showing button, in depth-first order, whose text equals the given one ignoring
         * case; null if none.
         */
        private static AbstractButton button(Container container, String text) {
            return (AbstractButton) find(container, c -> c instanceof AbstractButton && c.isShowing()
                && text.equalsIgnoreCase(((AbstractButton) c).getText()));
        }

        /**
         * Depth-first and pre-order: a matching child is returned without searching inside it,
         * otherwise its children are searched before the next sibling; null when nothing matches.
         */
        private static Component find(Container container, Predicate<Component> wanted) {
            for (Component child : container.getComponents()) {
                Component found = wanted.test(child) ? child
                    : child instanceof Container ? find((Container) child, wanted) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                Container frame = Application.getApplication().getFrame();
                // This job's own find matches text exactly and does not check whether the button
                // shows.
                SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(frame, "File")).doClick());
                Thread.sleep(1000);
                // The popup's items are read on the event thread; separators and other components
                // print nothing, so each ITEM line is one menu item, in menu order.
                SwingUtilities.invokeAndWait(() -> {
                    for (MenuElement menu : MenuSelectionManager.defaultManager().getSelectedPath()) {
                        for (Component item : ((JPopupMenu) menu).getComponents()) {
                            if (item instanceof JMenuItem) {
                                System.out.println("ITEM " + ((JMenuItem) item).getText());
                            }
                        }
                    }
                    // A button counts as present when one with exactly that text exists anywhere
                    // in the frame's component tree.
                    System.out.println("BUTTONS Settings=" + (find(frame, "Settings") != null) + " Help="
                        + (find(frame, "Help") != null) + " About=" + (find(frame, "About") != null));
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The child is tested before its own children, so the first match in depth-first pre-order
         * wins.
         */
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
