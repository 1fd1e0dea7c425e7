package com.renlerex.constraints.construction;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.RelatedLocations;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.actions.EscapeRouteJobTest;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The component distance, wall distance and general interference rules checked by their own check
 * on the house with openings: the distance rule from its source components alone and upwards from
 * the slabs and columns, the wall distance rule with a minimum distance only, the interference rule
 * with a second model of the house whose windows are moved into the inner walls. A second run
 * checks the distance rule in the rooms of the house with its storeys made buildings.
 */
public class InterferenceAndDistanceRulesTest {

    private static List<String> out;

    @BeforeClass
    public static void runJobs() throws Exception {
        out = GatedStart.run(240, "--job", Jobs.class.getName(), SMC.class.getName());
        out.addAll(GatedStart.run(240, "--job", NoStoreysJob.class.getName(), SMC.class.getName()));
    }

    private static void assertLine(String line) {
        assertTrue(String.join("\n", out), out.contains(line));
    }

    @Test
    public void componentDistanceChecksOnlyTheSourceComponents() {
        // the four doors, each closer than 500 mm to the walls it stands in
        assertLine("RULE distance of 4: Door.0.1 Door.0.2 Door.1.1 Door.1.2");
    }

    @Test
    public void componentDistanceAboveSkipsTheComponentsResting() {
        // Slab L2 lies 2800 mm above Slab L1 and rests on Column L1
        assertLine("RULE distance above under 3000 mm: Slab.0.1");
    }

    @Test
    public void componentDistanceInSpacesOfAModelWithoutStoreys() {
        // the storeys made buildings: no door has a column within 1 mm in its rooms, and each
        // report names the building that holds the door
        assertLine("RULE distance in spaces without storeys: Only 0 components lie within 1 mm of Door.Building.1"
            + " on storey Level 1; at least 1 are required.");
    }

    @Test
    public void wallDistanceWithoutMaximumFindsElementsCloserThanTheMinimum() {
        // the inner wall and the outer walls parallel to it, 4750 mm apart on both storeys
        assertLine("RULE wall distance under 5000 mm:"
            + " Wall.0.1 - Wall.0.2 (In Level 1, Wall.0.1 and Wall.0.2 are 4.75 m apart, less than the minimum 5.00 m.)"
            + " Wall.0.1 - Wall.0.3 (In Level 1, Wall.0.1 and Wall.0.3 are 4.75 m apart, less than the minimum 5.00 m.)"
            + " Wall.1.2 - Wall.1.3 (In Level 2, Wall.1.2 and Wall.1.3 are 4.75 m apart, less than the minimum 5.00 m.)"
            + " Wall.1.2 - Wall.1.4 (In Level 2, Wall.1.2 and Wall.1.4 are 4.75 m apart, less than the minimum 5.00 m.)");
    }

    @Test
    public void interferenceWithTwoModelsFindsTheMovedWindowsClashes() {
        assertLine("RULE interference: Intersects (A) Wall.0.1 (W-I1) and (B) Window.0.1 (Undefined)"
            + " | Intrusion dimensions: / (B) Window.0.1 and (A) Wall.0.1: 200 mm x 100 mm, height 1.20 m, volume 24 l");
    }

    @Test
    public void interferenceOfAColumnAndBeamIsLocatedInTheirRoom() {
        assertLine("RULE interference located: Intersects (A) Beam.0.1 (Undefined) and (A) Column.0.1 (Undefined)"
            + " in [Room 101]");
    }

    @Test
    public void distancesOfMirroredPlacementsDiffer() {
        // Column L1 is 1650 mm from Door L1 on both storeys of the house and on Level 1 of the
        // second model; the moved Column L2 is 3450 mm east and 1650 mm north of its door
        assertLine("RULE column to door distances [1650, 1650, 1650, 3824]");
    }

    /** Runs inside the started program. */
    public static class Jobs implements Runnable {

        /** Checks the rule in a ruleset of its own, as ConstraintModel.runCheck runs its rules. */
        private static void check(Constraint rule) {
            CheckingPlugin.getInstance().getModelFactory().createModel().add(rule);
            rule.runCheck(null);
        }

        @Override
        public void run() {
            try {
                Model model = EscapeRouteJobTest.openHouse();

                ComponentDistanceRule distance = new ComponentDistanceRule();
                ((FilterParameter) distance.getControlParameter("rpSourceComponentFilter")).setDefaultClassesWithDisciplines(
                    new Class[] {SDoor.class}, new BuildingIndustryDomains[0]);
                ((FilterParameter) distance.getControlParameter("rpTargetComponentFilter")).setDefaultClassesWithDisciplines(
                    new Class[] {SWall.class}, new BuildingIndustryDomains[0]);
                ((LengthMeasureParameter) distance.getControlParameter("rpDistanceMin")).setValue(500.0);
                check(distance);
                Set<String> sources = new TreeSet<>();
                for (Problem problem : distance.getProblems()) {
                    sources.add(problem.getDisplayName());
                }
                System.out.println("RULE distance of " + distance.getCheckedComponents().size() + ": " + String.join(" ", sources));

                // the slabs and columns measured to the slabs above them
                ComponentDistanceRule above = new ComponentDistanceRule();
                ((FilterParameter) above.getControlParameter("rpSourceComponentFilter")).setDefaultClassesWithDisciplines(
                    new Class[] {SSlab.class, SColumn.class}, new BuildingIndustryDomains[0]);
                ((FilterParameter) above.getControlParameter("rpTargetComponentFilter")).setDefaultClassesWithDisciplines(
                    new Class[] {SSlab.class}, new BuildingIndustryDomains[0]);
                ((EnumerationParameter) above.getControlParameter("rpOverlappingProjection")).getEnumValue().setSelectedItem("Above");
                ((LengthMeasureParameter) above.getControlParameter("rpDistanceMin")).setValue(3000.0);
                check(above);
                Set<String> resting = new TreeSet<>();
                for (Problem problem : above.getProblems()) {
                    resting.add(problem.getDisplayName());
                }
                System.out.println("RULE distance above under 3000 mm: " + String.join(" ", resting));

                // the wall distance rule with a minimum distance only, no maximum
                WallDistanceRule walls = new WallDistanceRule();
                ((LengthMeasureParameter) walls.getControlParameter("rpWallDistanceMin")).setValue(5000.0);
                check(walls);
                Set<String> close = new TreeSet<>();
                for (Problem problem : walls.getProblems()) {
                    if (problem.getKey().toString().startsWith("CloseWalls")) {
                        close.add(problem.getDisplayName() + " (" + problem.getGeneratedComment() + ")");
                    }
                }
                System.out.println("RULE wall distance under 5000 mm: " + String.join(" ", close));

                // the second model: the house with its windows moved into the inner walls
                String text = new String(RoutePlugin.class.getResourceAsStream("house-openings-ifc2x3.ifc").readAllBytes(),
                    StandardCharsets.ISO_8859_1).replace("((3000.0,7800.0,900.0))", "((4400.0,3900.0,900.0))")
                    .replace("#412=IFCCARTESIANPOINT((0.0,0.0,0.0));", "#412=IFCCARTESIANPOINT((4000.0,0.0,0.0));");
                File moved = File.createTempFile("house-moved-window", ".ifc");
                Files.write(moved.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(moved);
                for (int i = 0; i < 240 && model.findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false).length < 2; i++) {
                    Thread.sleep(250);
                }
                Thread.sleep(1000);

                GeneralInterferenceConstraint interference = new GeneralInterferenceConstraint();
                for (String check : new String[] {"checkDuplicate", "checkInside", "checkOverlapping"}) {
                    ((BooleanParameter) interference.getControlParameter(check)).setValue(Boolean.TRUE);
                }
                interference.intersectingFilter.setDefaultClassesWithDisciplines(new Class[] {SWindow.class},
                    new BuildingIndustryDomains[0]);
                interference.intersectedFilter.setDefaultClassesWithDisciplines(new Class[] {SWall.class},
                    new BuildingIndustryDomains[0]);
                check(interference);
                for (Problem problem : interference.getProblems()) {
                    System.out.println("RULE interference: " + problem.getDisplayName() + " | " + problem.getGeneratedComment().replace("\n", " / "));
                }

                // the columns against the beams they carry, placed by the clash's bounds
                GeneralInterferenceConstraint beams = new GeneralInterferenceConstraint();
                ((BooleanParameter) beams.getControlParameter("checkOverlapping")).setValue(Boolean.TRUE);
                beams.intersectingFilter.setDefaultClassesWithDisciplines(new Class[] {SColumn.class}, new BuildingIndustryDomains[0]);
                beams.intersectedFilter.setDefaultClassesWithDisciplines(new Class[] {SBeam.class}, new BuildingIndustryDomains[0]);
                check(beams);
                for (Problem problem : beams.getProblems()) {
                    List<String> rooms = new ArrayList<>();
                    for (Entity location : problem.getRelated(RelatedLocations.class, true, Entity.class)) {
                        rooms.add(IdentificationType.NAME.getStringValue(location));
                    }
                    System.out.println("RULE interference located: " + problem.getDisplayName() + " in " + rooms);
                }

                // each column's distance to the door of its storey: in the second model Column L2
                // stands 4000 mm further east, so its door lies as far west of it as Door L1 lies
                // east of Column L1, a placement mirroring the other pairs'
                List<Long> distances = new ArrayList<>();
                for (SColumn column : model.findAll(SColumn.class)) {
                    for (SDoor door : model.findAll(SDoor.class)) {
                        if (door.getModel() == column.getModel()
                            && IdentificationType.NAME.getStringValue(door).equals(IdentificationType.NAME.getStringValue(column).replace("Column", "Door"))) {
                            distances.add(Math.round(ComponentDistancePlugin.getInstance().getThreeDdistance(column, door,
                                null, null, ComponentDistancePlugin.DistanceType.Minimum3D, false)));
                        }
                    }
                }
                Collections.sort(distances);
                System.out.println("RULE column to door distances " + distances);
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs inside a program whose model has no storeys: the house's storeys made buildings. */
    public static class NoStoreysJob implements Runnable {

        @Override
        public void run() {
            try {
                EscapeRouteJobTest.openHouse("IFCBUILDINGSTOREY(", "IFCBUILDING(",
                    ".ELEMENT.,0.0);", ".ELEMENT.,0.0,$,$);", ".ELEMENT.,3000.0);", ".ELEMENT.,3000.0,$,$);");
                ComponentDistanceRule distance = new ComponentDistanceRule();
                ((FilterParameter) distance.getControlParameter("rpSourceComponentFilter")).setDefaultClassesWithDisciplines(
                    new Class[] {SDoor.class}, new BuildingIndustryDomains[0]);
                ((FilterParameter) distance.getControlParameter("rpTargetComponentFilter")).setDefaultClassesWithDisciplines(
                    new Class[] {SColumn.class}, new BuildingIndustryDomains[0]);
                ((EnumerationParameter) distance.getControlParameter("rpSpaceOrSpaceGroupContainmentIn")).getEnumValue().setSelectedItem("SPACE");
                ((BooleanParameter) distance.getControlParameter("rpCheckMaximumDistance")).setValue(Boolean.TRUE);
                ((LengthMeasureParameter) distance.getControlParameter("rpDistanceMax")).setValue(1.0);
                ((IntegerParameter) distance.getControlParameter("rpMinimumAmount")).setValue(1);
                Jobs.check(distance);
                for (Problem problem : distance.getProblems()) {
                    System.out.println("RULE distance in spaces without storeys: " + problem.getGeneratedComment());
                }
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
