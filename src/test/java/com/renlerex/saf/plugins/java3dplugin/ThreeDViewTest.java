/*
 * Imports a sample house IFC inside the started application and drives the 3D view the way a user
 * would, printing one tagged line per check for the test to match. Mouse and keyboard input goes
 * through one shared Robot, at screen points taken as fractions of the canvas size. Fixed sleeps
 * give the view time to render. The steps share the camera, the active tool and scene visibility.
 * So each step sets its own view, and clip planes and wall visibility are restored after use.
 * Finally the model is closed, imported again and snapshotted once more.
 */
package com.renlerex.saf.plugins.java3dplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.java3dplugin.actions.ThreeDViewToolbar;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.GatedStart;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * The imported house gets a canvas and a scene in the 3D view, and what rests on that scene works.
 */
public class ThreeDViewTest {

    @Test
    public void importedModelIsDrawnAndSearchable() throws Exception {
        List<String> out = GatedStart.run(240, "--job", ImportJob.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        assertTrue(all, out.contains("JOB done"));
        assertTrue(all, out.contains("ENGINE Ardor3D canvas=true"));
        assertTrue(all, out.contains("INTERFERENCE true"));
        // The count must begin with a non-zero digit, so the search has to find at least one wall.
        assertTrue(all, out.stream().anyMatch(l -> l.matches("NEIGHBOUR WALLS [1-9].*")));
        // The house is drawn in colour on the grey background, whole: no part reaches the edges.
        assertTrue(all, out.stream().anyMatch(l -> l.matches("SLIDE SNAPSHOT coloured \\d{3,} margins( [1-9]\\d*){4}")));
        // 20 is the map width as a rounded percentage of the canvas width.
        assertTrue(all, out.contains("NAVIGATION MAP 20"));
        // The tool bar's own tools, clicked on the drawn house.
        assertTrue(all, out.contains("TOOLBAR showing true enabled true"));
        assertTrue(all, out.contains("ROTATE moved true"));
        // The first count is captured; the lookahead rejects a hidden count that begins with the
        // same digits, and the count after Show all must equal the first, as in "HIDE visible 57
        // -> 56 show all 57".
        assertTrue(all, out.stream().anyMatch(l -> l.matches("HIDE visible (\\d+) -> (?!\\1)\\d+ show all \\1")));
        assertTrue(all, out.contains("CLIP planes 1"));
        assertTrue(all, out.contains("MEASURE [LineArrayEntity, TextEntity]"));
        assertTrue(all, out.contains("MARKUP [LineArrayEntity]"));
        assertTrue(all, out.contains("PAINT red true"));
        // Walls toggled while one is hidden, then undone: that one stays hidden, the others show.
        assertTrue(all, out.contains("TOGGLE UNDO hidden true others shown true"));
        assertTrue(all, out.stream().anyMatch(l -> l.matches("REOPENED SNAPSHOT coloured \\d{3,} .*")));
        // No printed line may name processElapsedTime.
        assertTrue(all, out.stream().noneMatch(l -> l.contains("processElapsedTime")));
        // Up held for a second in Rotate mode pans the camera steadily, by some metres, and stops on release.
        assertTrue(all, out.stream().anyMatch(l -> l.matches("KEY PAN moved [1-9]\\d{3} then 0")));
        // A right click over two spaces (the rooms of both levels, seen from the top) opens the
        // context menu, every item named.
        String menu = out.stream().filter(l -> l.startsWith("CONTEXT MENU ")).findFirst().orElse("");
        assertTrue(all, menu.contains("|Clip space...|") && menu.contains("|Show insertion point|"));
        // A null item text appends "null" and an empty one leaves "||", so this requires every
        // item to have a non-empty text.
        assertTrue(menu, !menu.contains("|null|") && !menu.contains("||"));
    }

    public static class ImportJob implements Runnable {
        @Override
        public void run() {
            try {
                // new File(URI) accepts only a file URI, so the IFC resource has to lie on the
                // file system, not inside a jar.
                File ifc = new File(ThreeDViewTest.class.getResource("/com/renlerex/saf/plugins/ifcplugin/house-ifc2x3.ifc").toURI());
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(ifc);
                Java3dPlugin plugin = Java3dPlugin.getInstance();
                System.out.println("ENGINE " + plugin.getEngine().getName() + " canvas=" + (plugin.getCanvas() != null));
                System.out.println("INTERFERENCE " + (Java3dInterface.getInstance().getInterferenceDetector() != null));
                Enumeration<SWall> walls = ProductModelFactory.getInstance().getModel().getEntities(SWall.class);
                // The first wall of the model, or null when it has none.
                SWall wall = walls.hasMoreElements() ? walls.nextElement() : null;
                System.out.println("NEIGHBOUR WALLS " + ModelSearchTreePlugin.getInstance().search(wall, SWall.class, 300, 300).length);
                // Zoom extents from an oblique view, then a slide: its snapshot shows the whole house.
                plugin.getCamera().lookFromDirection(new Vector3d(-1, -1.5, 1), 0);
                Action zoomExtents = plugin.getThreeDView().getThreeDViewToolbar().getZoomExtentsAction();
                // Zoom extents runs on the event thread and has finished when invokeAndWait
                // returns; the two-second sleep lets the canvas draw before the slide's snapshot
                // is taken.
                SwingUtilities.invokeAndWait(() -> zoomExtents.actionPerformed(new ActionEvent(this, 0, "")));
                Thread.sleep(2000);
                System.out.println("SLIDE SNAPSHOT " + snapshot());
                // The navigation map takes its size from the settings, by default a fifth of the canvas.
                Rectangle map = plugin.getSceneModel().getNavigationMap().getMapRectangle();
                // For example, a 256 pixel map on a 1280 pixel canvas prints 20.
                System.out.println("NAVIGATION MAP " + Math.round(100.0 * map.width / plugin.getCanvas().getComponent().getWidth()));
                // Each step sets up its own camera: contextMenu turns back to the oblique zoomed
                // view when done, and toggleUndo shows all walls again at its end.
                contextMenu(plugin);
                tools(plugin);
                toggleUndo(plugin);
                keyPan(plugin);
                // Closed and opened again, the house is drawn again, and no tick meets the missing panel.
                SwingUtilities.invokeAndWait(() -> ProductModelHandlingPlugin.getInstance().getCloseAction()
                    .closeModels(ProductModelFactory.getInstance().getModel()));
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(ifc);
                SwingUtilities.invokeAndWait(() -> zoomExtents.actionPerformed(new ActionEvent(this, 0, "")));
                Thread.sleep(2000);
                System.out.println("REOPENED SNAPSHOT " + snapshot());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Makes a slide of the current model and samples every fifth pixel of its snapshot in both
         * directions. A sample counts as coloured when red and blue differ by more than 24, so
         * greys never count. The result is the number of coloured samples and the gap between
         * their bounding box and each edge. On an 800 pixel wide image whose rightmost coloured
         * sample is at x = 700, the right margin is 800 - 1 - 700 = 99.
         */
        private static String snapshot() {
            Slide slide = new Presentation(ProductModelFactory.getInstance().getModel()).createSlide();
            BufferedImage image = slide.getIssueViewpoint().getSnapshot().getImage();
            // The box starts inverted, so the first coloured sample sets all four sides; with no
            // coloured sample the margins come out as the full width or height.
            int coloured = 0, left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
            for (int x = 0; x < image.getWidth(); x += 5) {
                for (int y = 0; y < image.getHeight(); y += 5) {
                    Color c = new Color(image.getRGB(x, y));
                    if (Math.max(c.getRed(), c.getBlue()) - Math.min(c.getRed(), c.getBlue()) > 24) {
                        coloured++;
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            return "coloured " + coloured + " margins " + left + " " + top + " "
                + (image.getWidth() - 1 - right) + " " + (image.getHeight() - 1 - bottom);
        }

        private void tools(Java3dPlugin plugin) throws Exception {
            ThreeDViewToolbar toolbar = plugin.getThreeDView().getThreeDViewToolbar();
            // The tool bar must be on screen and its Zoom extents action enabled.
            System.out.println("TOOLBAR showing " + toolbar.isShowing() + " enabled " + toolbar.getZoomExtentsAction().isEnabled());
            Point3d before = new Point3d(), after = new Point3d();
            plugin.getCamera().getPosition(before);
            // Drags from the canvas centre to the right in ten steps of 2% of the width, 40 ms
            // apart; the pointer stays at the centre's height throughout.
            robot.mouseMove(at(0.5, 0.5).x, at(0.5, 0.5).y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            for (int i = 1; i <= 10; i++) {
                robot.mouseMove(at(0.5 + i * 0.02, 0.5).x, at(0.5, 0.5).y);
                Thread.sleep(40);
            }
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(500);
            plugin.getCamera().getPosition(after);
            // The drag must move the camera position by more than 100.
            System.out.println("ROTATE moved " + (before.distance(after) > 100));
            // Back to the oblique zoomed view, so the fixed click points below fall on the house.
            plugin.getCamera().lookFromDirection(new Vector3d(-1, -1.5, 1), 0);
            SwingUtilities.invokeAndWait(() -> toolbar.getZoomExtentsAction().actionPerformed(new ActionEvent(this, 0, "")));
            // Hides what a click picks, then Show all must restore the visible count taken before.
            int shown = visible(plugin);
            tool(toolbar, "HideComponentAction");
            click(0.45, 0.6);
            int hidden = visible(plugin);
            tool(toolbar, "ShowAllAction");
            System.out.println("HIDE visible " + shown + " -> " + hidden + " show all " + visible(plugin));
            tool(toolbar, "ClipAction");
            click(0.45, 0.6);
            ArrayList<ClipPlane> planes = new ArrayList<>();
            plugin.getSceneModel().getModelClipNode().getPlanes(planes);
            System.out.println("CLIP planes " + planes.size());
            // Clears the clip planes again, so the later clicks and the snapshots are not clipped.
            plugin.getSceneModel().getModelClipNode().setPlanes(this, new ArrayList<>());
            tool(toolbar, "DimensionAction");
            // Two clicks give the dimension's two points; the drawn entities keyed "Dimension" are
            // printed.
            click(0.40, 0.6);
            click(0.55, 0.6);
            System.out.println("MEASURE " + drawn(plugin, "Dimension"));
            tool(toolbar, "MarkupAction");
            // Presses the Line button in any showing window, so markup draws a line.
            for (Window window : Window.getWindows()) {
                AbstractButton line = window.isShowing() ? button(window, "Line") : null;
                if (line != null) {
                    SwingUtilities.invokeAndWait(line::doClick);
                }
            }
            // Drags diagonally across the house to draw the markup line.
            robot.mouseMove(at(0.45, 0.55).x, at(0.45, 0.55).y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            for (int i = 1; i <= 10; i++) {
                robot.mouseMove(at(0.45 + i * 0.02, 0.55 + i * 0.015).x, at(0.45 + i * 0.02, 0.55 + i * 0.015).y);
                Thread.sleep(40);
            }
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(500);
            System.out.println("MARKUP " + drawn(plugin, "Markup"));
            // Paint: select a wall, then paint the selection red in the paint dialog.
            tool(toolbar, "SelectComponentAction");
            click(0.6, 0.65);
            // The first selected object; an empty selection throws here and fails the job.
            Object selected = SelectionPlugin.getInstance().getSelection().iterator().next();
            tool(toolbar, "PaintSelectedAction");
            // Sets red in the paint dialog and presses its default button, on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                plugin.getPaintSettingDialog().setColor(Color.RED);
                plugin.getPaintSettingDialog().getRootPane().getDefaultButton().doClick();
            });
            Thread.sleep(500);
            System.out.println("PAINT red " + Color.RED.equals(((SEntity) selected).getMaterialInfo().getColor()));
        }

        /**
         * Shows every wall, then hides the first one. It runs each tool bar toggle action whose
         * name ends in the localized wall class name, then undoes. Undo must bring back the state
         * before the toggle: the first wall hidden and every other wall shown. All walls are shown
         * again at the end so later steps see the whole house. The model must hold at least one
         * wall.
         */
        private void toggleUndo(Java3dPlugin plugin) throws Exception {
            ArrayList<IComponent> walls = new ArrayList<>();
            ProductModelFactory.getInstance().getModel().findAll((Class) SWall.class, walls);
            SceneModel scene = plugin.getSceneModel();
            SwingUtilities.invokeAndWait(() -> scene.setVisible(walls, true));
            SwingUtilities.invokeAndWait(() -> scene.setVisible(walls.get(0), false));
            String name = SEntity.getLocalizedClassName(SWall.class);
            for (Action action : barActions(plugin.getThreeDView().getThreeDViewToolbar())) {
                if (action != null && action.getClass().getSimpleName().equals("ToggleVisibilityAction")
                    && String.valueOf(action.getValue(Action.NAME)).endsWith(" " + name)) {
                    SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(this, 0, "")));
                }
            }
            SwingUtilities.invokeAndWait(() -> plugin.getThreeDView().getUndoAction().actionPerformed(new ActionEvent(this, 0, "")));
            // Skips the first wall, which must stay hidden, and counts the visible rest.
            long shown = walls.stream().skip(1).filter(scene::isVisible).count();
            System.out.println("TOGGLE UNDO hidden " + !scene.isVisible(walls.get(0)) + " others shown " + (shown == walls.size() - 1));
            SwingUtilities.invokeAndWait(() -> scene.setVisible(walls, true));
        }

        /**
         * Collects the actions of every ComboButtonBar below the container, depth-first; a bar's
         * own children are not searched.
         */
        private static List<Action> barActions(Container container) {
            List<Action> found = new ArrayList<>();
            for (Component child : container.getComponents()) {
                if (child instanceof ComboButtonBar) {
                    found.addAll(Arrays.asList(((ComboButtonBar) child).getActions()));
                } else if (child instanceof Container) {
                    found.addAll(barActions((Container) child));
                }
            }
            return found;
        }

        /**
         * Selects Rotate, restores the oblique zoomed view, points at 2% below the canvas top edge
         * and focuses the canvas so key events reach it. Up is held for one second. The camera
         * position is read 200 ms after release and again 500 ms later. The first distance is how
         * far the key moved the camera; the second must be 0 if the motion stopped.
         */
        private void keyPan(Java3dPlugin plugin) throws Exception {
            ThreeDViewToolbar toolbar = plugin.getThreeDView().getThreeDViewToolbar();
            tool(toolbar, "RotateAction");
            plugin.getCamera().lookFromDirection(new Vector3d(-1, -1.5, 1), 0);
            SwingUtilities.invokeAndWait(() -> toolbar.getZoomExtentsAction().actionPerformed(new ActionEvent(this, 0, "")));
            robot.mouseMove(at(0.5, 0.02).x, at(0.5, 0.02).y);
            SwingUtilities.invokeAndWait(() -> plugin.getCanvas().getComponent().requestFocus());
            Thread.sleep(500);
            Point3d start = new Point3d(), released = new Point3d(), later = new Point3d();
            plugin.getCamera().getPosition(start);
            robot.keyPress(KeyEvent.VK_UP);
            Thread.sleep(1000);
            robot.keyRelease(KeyEvent.VK_UP);
            Thread.sleep(200);
            plugin.getCamera().getPosition(released);
            Thread.sleep(500);
            plugin.getCamera().getPosition(later);
            System.out.println("KEY PAN moved " + Math.round(start.distance(released)) + " then " + Math.round(released.distance(later)));
        }

        /** Right-clicks over the rooms of both levels, seen from the top, and prints the menu's items. */
        private void contextMenu(Java3dPlugin plugin) throws Exception {
            Action zoomExtents = plugin.getThreeDView().getThreeDViewToolbar().getZoomExtentsAction();
            // A view along the z axis from above, so the right click lands over the rooms.
            plugin.getCamera().lookFromDirection(new Vector3d(0, 0, 1), 0);
            SwingUtilities.invokeAndWait(() -> zoomExtents.actionPerformed(new ActionEvent(this, 0, "")));
            Thread.sleep(1000);
            robot.mouseMove(at(0.35, 0.5).x, at(0.35, 0.5).y);
            Thread.sleep(300);
            // Right button pressed and released at 35% across, halfway down; 1.5 s lets the menu
            // open.
            robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
            Thread.sleep(1500);
            // The leading bar frames every item, giving "|Clip space...|Show insertion point|"; an
            // empty menu leaves just "|".
            StringBuilder items = new StringBuilder("|");
            for (Window window : Window.getWindows()) {
                // Every showing popup in every window is read and then hidden, so it cannot cover
                // the canvas for later steps.
                for (JPopupMenu popup : popups(window)) {
                    items(popup, items);
                    SwingUtilities.invokeAndWait(() -> popup.setVisible(false));
                }
            }
            System.out.println("CONTEXT MENU " + items);
            plugin.getCamera().lookFromDirection(new Vector3d(-1, -1.5, 1), 0);
            SwingUtilities.invokeAndWait(() -> zoomExtents.actionPerformed(new ActionEvent(this, 0, "")));
        }

        /**
         * Collects the showing popup menus below the container, depth-first, without searching
         * inside a popup.
         */
        private static List<JPopupMenu> popups(Container container) {
            List<JPopupMenu> found = new ArrayList<>();
            for (Component child : container.getComponents()) {
                if (child instanceof JPopupMenu && child.isShowing()) {
                    found.add((JPopupMenu) child);
                } else if (child instanceof Container) {
                    found.addAll(popups((Container) child));
                }
            }
            return found;
        }

        /**
         * A JMenu is also a JMenuItem, so a submenu's own text is appended before its popup's
         * items; children that are not menu items, such as separators, are skipped.
         */
        private static void items(JPopupMenu popup, StringBuilder items) {
            for (Component child : popup.getComponents()) {
                if (child instanceof JMenuItem) {
                    items.append(((JMenuItem) child).getText()).append('|');
                }
                if (child instanceof JMenu) {
                    items(((JMenu) child).getPopupMenu(), items);
                }
            }
        }

        /**
         * Creating the Robot throws when the platform does not allow low-level input control; the
         * AWTException is rethrown as IllegalStateException.
         */
        private final Robot robot = robot();

        private static Robot robot() {
            try {
                return new Robot();
            } catch (AWTException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Turns fractions of the canvas size into a screen point. For a canvas at (100, 50) sized
         * 800 x 600, (0.5, 0.5) gives (500, 350). The canvas must be showing on screen for its
         * location to be read.
         */
        private static Point at(double fx, double fy) {
            Component canvas = Java3dPlugin.getInstance().getCanvas().getComponent();
            Point p = canvas.getLocationOnScreen();
            return new Point(p.x + (int) (canvas.getWidth() * fx), p.y + (int) (canvas.getHeight() * fy));
        }

        /**
         * Moves 2 pixels to the left first and then onto the point, so a move event reaches the
         * target before the left button is pressed; 800 ms after the click let the tool react.
         */
        private void click(double fx, double fy) throws InterruptedException {
            robot.mouseMove(at(fx, fy).x - 2, at(fx, fy).y);
            Thread.sleep(200);
            robot.mouseMove(at(fx, fy).x, at(fx, fy).y);
            Thread.sleep(300);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(800);
        }

        /** Performs the tool bar's action of that class, a button's or one in a button bar's menu. */
        private static void tool(Container container, String name) throws Exception {
            for (Component child : container.getComponents()) {
                List<Action> actions = new ArrayList<>();
                if (child instanceof ComboButtonBar) {
                    actions.addAll(Arrays.asList(((ComboButtonBar) child).getActions()));
                }
                if (child instanceof AbstractButton) {
                    actions.add(((AbstractButton) child).getAction());
                }
                // Matches by simple class name; at each level the first match runs, and
                // invokeLater does not wait, so an action that opens a modal dialog does not block
                // this thread.
                for (Action action : actions) {
                    if (action != null && action.getClass().getSimpleName().equals(name)) {
                        SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(child, 0, "")));
                        Thread.sleep(1000);
                        return;
                    }
                }
                if (child instanceof Container) {
                    tool((Container) child, name);
                }
            }
        }

        /**
         * The number of components the scene reports as visible.
         */
        private static int visible(Java3dPlugin plugin) {
            ArrayList<IComponent> visible = new ArrayList<>();
            plugin.getSceneModel().getVisible(visible, true);
            return visible.size();
        }

        /** The classes of the drawn visualization entities whose key starts so, sorted. */
        private static List<String> drawn(Java3dPlugin plugin, String key) {
            ArrayList<VisualizationEntity> entities = new ArrayList<>();
            plugin.getSceneModel().getVisualizationEntities(entities);
            // String.valueOf turns null user data into "null", which matches neither key.
            return entities.stream().filter(e -> String.valueOf(e.getUserData()).startsWith(key))
                .map(e -> e.getClass().getSimpleName()).sorted().collect(Collectors.toList());
        }

        /**
         * Depth-first search for the first button whose tool tip equals the given text; buttons
         * without a tool tip never match.
         */
        private static AbstractButton button(Container container, String tip) {
            for (Component child : container.getComponents()) {
                if (child instanceof AbstractButton && tip.equals(((AbstractButton) child).getToolTipText())) {
                    return (AbstractButton) child;
                }
                AbstractButton found = child instanceof Container ? button((Container) child, tip) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
