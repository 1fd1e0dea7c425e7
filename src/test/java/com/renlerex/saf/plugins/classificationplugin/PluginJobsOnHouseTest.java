/*
 * Runs a long chain of plug-in jobs inside one started program and checks the results through the
 * lines the jobs print. The test method starts the program with Job, collects its output and looks
 * for lines that begin with "JOBS". Job goes step by step: it colours walls by a classification,
 * does an ITO takeoff and Excel export, makes and removes compartments, measures area and
 * distance, saves and opens a layout, counts the About actions and groups spaces. Swing work is
 * sent to the event thread with onEdt. Fixed sleeps between the steps give the program time to
 * finish before the next step reads its state.
 */
package com.renlerex.saf.plugins.classificationplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.about.AboutPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationPluginPanel;
import com.renlerex.saf.plugins.classificationplugin.ui.ClassificationSettingsDialog;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ComponentTypeColumn;
import com.renlerex.saf.plugins.itoplugin.data.CountColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.itoplugin.ui.ItoReportDialog;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.saf.plugins.routeplugin.actions.EscapeRouteJobTest;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.core.util.reporting.ui.AbstractTemplatePanel;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

/**
 * The checker plug-ins' jobs on the house with openings, in one program start: walls classified and
 * coloured in the 3D scene, ITO takeoff from the selection and from all components (behind the gate, by the
 * takeoff's own populate), rows to the selection and visualized, Excel export from a template,
 * fire compartments by the remaining methods and removed from the compartment panel, the
 * accessible area and a component distance, a layout saved and opened, the About actions, spaces
 * grouped once the "spaceGrouping" classification is made.
 */
public class PluginJobsOnHouseTest {

    /**
     * Job is named as the job of the started program, so every step runs in that program's
     * process, and its results reach the test only through System.out.
     */
    public static class Job implements Runnable {
        /**
         * getDeclaredField only finds fields that are declared on the given class, so the caller
         * passes the class that declares the field, not a superclass or subclass, and
         * setAccessible lets private fields be read.
         */
        private static Object get(Object o, Class<?> type, String name) throws Exception {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }

        /**
         * The parameter types must match the declaration exactly, for example boolean.class for a
         * primitive boolean, or getDeclaredMethod throws NoSuchMethodException; as with get,
         * inherited methods are found only when their declaring class is passed.
         */
        private static Object call(Object o, Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
            Method m = type.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(o, args);
        }

        /**
         * invokeAndWait blocks until the job has run on the event thread; an exception in the job
         * is wrapped here and comes back from invokeAndWait as an InvocationTargetException, so a
         * failing step ends run instead of being lost on the event thread.
         */
        private static void onEdt(Callable job) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    job.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        /** A rule row of the classification: components of the class get the name, shown in the colour. */
        private static void addRule(Classification classification, Class<?> type, String name, MaterialInfo colour) {
            // The rule row is filled by position: the first cell holds the component class, and
            // the last two cells hold the name and the colour, counted from the end so that any
            // columns in between keep their default values.
            Vector<Object> row = classification.createDefaultRow();
            row.set(0, type);
            row.set(row.size() - 2, name);
            row.set(row.size() - 1, colour);
            classification.getTableModel().addRow(0, row);
        }

        /**
         * A Runnable cannot throw checked exceptions, and java.util.concurrent.Callable must
         * return a value, so this void, throwing form lets the onEdt lambdas call reflection and
         * file methods directly.
         */
        private interface Callable {
            void call() throws Exception;
        }

        @Override
        public void run() {
            // Any failure is printed to System.out, where the test's filter keeps the lines that
            // contain "Caused" and "at com.renlerex.saf.plugins" as the assertion message, and it
            // is then rethrown.
            try {
                // a gross area space over the first storey's two rooms, for space grouping
                Model model = EscapeRouteJobTest.openHouse("(#217,#237));", "(#217,#237,#906));\n#900=IFCCARTESIANPOINT((5000.0,4000.0));\n"
                        + "#901=IFCAXIS2PLACEMENT2D(#900,$);\n#902=IFCRECTANGLEPROFILEDEF(.AREA.,$,#901,9800.0,7600.0);\n"
                        + "#903=IFCEXTRUDEDAREASOLID(#902,#14,#11,2800.0);\n#904=IFCSHAPEREPRESENTATION(#15,'Body','SweptSolid',(#903));\n"
                        + "#905=IFCPRODUCTDEFINITIONSHAPE($,$,(#904));\n#906=IFCSPACE('1000000000000000000G01',#5,'100',$,$,#210,#905,'Level 1',.ELEMENT.,.INTERNAL.,$);");
                // This first wall is the one whose scene colour is printed after the
                // classification is visualized.
                SWall wall = model.findAll(SWall.class)[0];
                Perspective perspective = Application.getApplication().getPerspective();
                ClassificationPlugin classifications = ClassificationPlugin.getInstance();
                ClassificationPluginPanel panel = classifications.getClassificationPanel();
                onEdt(() -> {
                    perspective.showView(classifications.getView());
                    Classification types = classifications.createClassificationIfNeeded("Types", SWall.class, SSpace.class, SDoor.class);
                    // The colour is red, and the test expects "JOBS colouring [255,0,0]" for this
                    // wall.
                    addRule(types, SWall.class, "Wall", new MaterialInfo(255, 0, 0, 0));
                    types.apply();
                });
                // Each step relies on a fixed pause, not on a signal, to let the application catch
                // up before the next step on the event thread.
                Thread.sleep(1000);
                onEdt(() -> {
                    // Row 0 of the active table is selected and visualized, so that the Wall
                    // rule's colour is shown in the 3D scene.
                    JTable table = (JTable) call(panel, ClassificationPluginPanel.class, "getActiveTable", new Class[0]);
                    table.setRowSelectionInterval(0, 0);
                    panel.visualizeSelected();
                });
                Thread.sleep(2000);
                onEdt(() -> System.out.println("JOBS colouring " + Java3dPlugin.getInstance().getSceneModel().getMaterialInfo(wall)));

                ItoPlugin itos = ItoPlugin.getInstance();
                // With a component type column and a count column, each row is one component type
                // with the number of components of that type.
                ItoSettings ito = new ItoSettings("Walls");
                ito.addColumn(new ComponentTypeColumn());
                ito.addColumn(new CountColumn());
                onEdt(() -> {
                    perspective.showView(itos.getView());
                    itos.addItoSettings(ito, true);
                    itos.setCurrentModel(ito);
                });
                // Only the first three walls are selected, so the takeoff from the selection
                // should give one row (walls) with count 3, and the test expects "JOBS ito
                // selection 1 3.0".
                SelectionPlugin.getInstance().setSelection(Arrays.asList(model.findAll(SWall.class)).subList(0, 3));
                ito.setUpdateFromSelection(true);
                // populate is called directly with true, by reflection, so the rows are filled on
                // this thread before they are printed.
                call(ito, ItoSettings.class, "populate", new Class[] {boolean.class}, true);
                System.out.println("JOBS ito selection " + ito.getRows().length + " " + ito.getValue(0, 1));
                // Without the selection, the same takeoff runs over all components; the test
                // expects 8 rows.
                ito.setUpdateFromSelection(false);
                call(ito, ItoSettings.class, "populate", new Class[] {boolean.class}, true);
                // The settings are set as current again, so the view shows the rows of the takeoff
                // over all components.
                onEdt(() -> itos.setCurrentModel(ito));
                Thread.sleep(1000);
                onEdt(() -> {
                    Object view = itos.getView();
                    // The ITO table is reached through the view's panel field, and both are read
                    // by reflection on their runtime classes.
                    JTable table = (JTable) call(get(view, view.getClass(), "panel"), get(view, view.getClass(), "panel").getClass(), "getItoTable", new Class[0]);
                    table.setRowSelectionInterval(0, 0);
                    ((Action) call(view, view.getClass(), "getSetRowsToSelectionAction", new Class[0])).actionPerformed(new ActionEvent(table, 0, ""));
                    // Only the row count of the printed line is asserted; the selection size that
                    // the set-rows action produces is printed for the log only.
                    call(table, table.getClass(), "requestVisualization", new Class[] {boolean.class, boolean.class}, true, true);
                    System.out.println("JOBS ito all " + ito.getRows().length + " rows selected " + SelectionPlugin.getInstance().getSelection().size());
                    // Both files are temporary: the template is written first, and the report is
                    // then made from it.
                    File template = File.createTempFile("walls_template", ".xlsx");
                    File report = File.createTempFile("walls", ".xlsx");
                    ItoReportDialog dialog = new ItoReportDialog(ito);
                    Object settingsPanel = dialog.getCommitablePanel();
                    // createTemplate is looked up on AbstractTemplatePanel because
                    // getDeclaredMethod does not see it on the panel's runtime subclass.
                    call(get(settingsPanel, settingsPanel.getClass(), "templatePanel"), AbstractTemplatePanel.class, "createTemplate", new Class[] {File.class}, template);
                    dialog.dispose();
                    ito.setTemplateResourse(new ResourceFile(template, ResourceType.InformationTakeoffTemplate.name()));
                    // With a template resource set and the plain report turned off, the export
                    // takes the template route.
                    ito.setPlainReport(false);
                    // A new dialog is built after the settings have changed, and the report file
                    // is set on it.
                    dialog = new ItoReportDialog(ito);
                    dialog.setReportFile(report);
                    itos.getView().getReportTableAction().createReport(dialog, false);
                    dialog.dispose();
                    // POI's getLastRowNum is the zero-based index of the last row; the number is
                    // printed but not asserted.
                    System.out.println("JOBS ito template report " + WorkbookFactory.create(report).getSheetAt(0).getLastRowNum());
                });

                CompartmentationPlugin compartments = CompartmentationPlugin.getInstance();
                StringBuilder made = new StringBuilder("JOBS compartments");
                // All walls are selected first, so that the selected-walls method has input.
                SelectionPlugin.getInstance().setSelection(Arrays.asList(model.findAll(SWall.class)));
                // The enhanced-for variable is effectively final in each pass, so the lambda can
                // capture it; each method's count of new compartments is appended in turn.
                for (int method : new int[] {CompartmentationPlugin.EMPTY_METHOD, CompartmentationPlugin.SELECTED_WALLS_METHOD, CompartmentationPlugin.CLASSIFICATION_METHOD}) {
                    onEdt(() -> made.append(" " + compartments.createCompartments(SFireCompartment.class, method).length));
                }
                // Swing's option panes made after this show "OK" on their Yes button.
                UIManager.put("OptionPane.yesButtonText", "OK");
                onEdt(() -> {
                    perspective.showView(compartments.getView());
                    compartments.getPanel().update();
                    JTable table = (JTable) get(compartments.getPanel(), compartments.getPanel().getClass(), "treeTable");
                    table.setRowSelectionInterval(0, 0);
                    // Row 0 of the compartment tree table is selected, so the remove action below
                    // has a selected compartment to act on.
                    made.append(" selected " + compartments.getPanel().getSelectedUserObjects(SCompartment.class).size());
                    compartments.getVisualizeOtherTransparentAction().actionPerformed(new ActionEvent(table, 0, ""));
                });
                // If the remove action opens a modal option pane, the invokeAndWait below would
                // not return until it is closed, so this thread is started first; after 2 s it
                // answers every option-pane dialog that is showing with OK and disposes it.
                new Thread(() -> {
                    try {
                        Thread.sleep(2000);
                        for (java.awt.Window w : java.awt.Window.getWindows()) {
                            if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                                ((JOptionPane) ((javax.swing.JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
                                w.dispose();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
                onEdt(() -> compartments.getRemoveAction().actionPerformed(new ActionEvent(compartments.getPanel(), 0, "")));
                // The test expects the line to end in " left 0", which means no compartments
                // remain after the remove action.
                System.out.println(made + " left " + compartments.getAllCompartments().length);

                SSpace space = model.findAll(SSpace.class)[0];
                SWall[] walls = model.findAll(SWall.class);
                // The accessible width and the minimum 3D distance between the first two walls are
                // printed, but no assertion checks them.
                System.out.println("JOBS accessible " + AccessibilityPlugin.getInstance().getAccessibleArea(space).getAccessibleArea().getBounds2D().getWidth()
                        + " distance " + ComponentDistancePlugin.getInstance().getThreeDdistance(walls[0], walls[1], new Point(), new Point(),
                                ComponentDistancePlugin.DistanceType.Minimum3D, false));

                File layout = File.createTempFile("house", ".layout");
                // saveLayout and openLayoutFile each print their result; the test expects "true
                // true".
                onEdt(() -> System.out.println("JOBS layout " + perspective.saveLayout(layout) + " " + LayoutSettingsPlugin.getInstance()
                        .openLayoutFile(new ResourceFile(layout, ResourceType.LayoutSets.name()))));
                // The test expects 4 About actions.
                System.out.println("JOBS about " + AboutPlugin.getInstance().getActions().size());

                // "spaceGrouping" made as the rule task's wizard makes it: the settings dialog of a new classification, OK
                onEdt(() -> {
                    ClassificationSettingsDialog dialog = new ClassificationSettingsDialog(new Classification(ClassificationPlugin.SPACE_GROUPING_CLASSIFICATION),
                            ClassificationSettingsDialog.Tabs.General, ClassificationSettingsDialog.Tabs.values(), false);
                    // The rule is added to the dialog's own classification, read from its
                    // dataClassification field, so that OK commits it: spaces get "Gross area",
                    // with no colour.
                    addRule((Classification) get(dialog, ClassificationSettingsDialog.class, "dataClassification"), SSpace.class, "Gross area", null);
                    // okPressed is declared on OkCancelDialog, so the lookup is made there.
                    call(dialog, OkCancelDialog.class, "okPressed", new Class[0]);
                });
                Thread.sleep(2000);
                StringBuilder groups = new StringBuilder("JOBS grouping");
                // Only spaces that group at least one other space are appended, as number:count;
                // the test expects exactly " 100:2", one space grouping two.
                for (SSpace grouping : model.findAll(SSpace.class)) {
                    int grouped = grouping.getRelated(Groups.class, true, SSpace.class).size();
                    groups.append(grouped > 0 ? " " + grouping.spaceNumber.getStringValue() + ":" + grouped : "");
                }
                System.out.println(groups);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void pluginJobsRunOnTheHouse() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        // Lines starting with "JOB" cover both the "JOBS" results and "JOB done", and exception
        // causes and plug-in stack frames are kept for the assertion message.
        String all = String.join("\n", out.stream().filter(l -> l.startsWith("JOB") || l.contains("Caused") || l.contains("at com.renlerex.saf.plugins")).toArray(String[]::new));
        System.out.println(all);

        // run itself never prints "JOB done", so this line is expected from the started program.
        assertTrue(all, out.contains("JOB done"));
        assertTrue(all, out.contains("JOBS ito selection 1 3.0"));
        assertTrue(all, out.stream().anyMatch(l -> l.startsWith("JOBS ito all 8 rows selected ")));
        assertTrue(all, out.stream().anyMatch(l -> l.startsWith("JOBS compartments") && l.endsWith(" left 0")));
        assertTrue(all, out.contains("JOBS layout true true"));
        assertTrue(all, out.contains("JOBS about 4"));
        assertTrue(all, out.contains("JOBS colouring [255,0,0]"));
        assertTrue(all, out.contains("JOBS grouping 100:2"));
    }
}
