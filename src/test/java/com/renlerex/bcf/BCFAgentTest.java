/*
 * Round-trips BCF issues through BCFAgent. For each BCFVersion, a topic, a viewpoint and comments
 * are built on a MapBackedObjectFactory, exported to a file in the temporary folder, imported
 * through a fresh factory, and compared field by field. The helpers topic, viewpoint and comment
 * share the fixed TOPIC and VIEWPOINT GUIDs, so the test can check that imported comments point
 * back at their topic and viewpoint. One test edits the exported archive's markup before importing
 * it. Another hands the two XML converters their bound Project objects directly.
 */
package com.renlerex.bcf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.IBCFXMLReportable;
import com.renlerex.bcf.interfaces.ICamera;
import com.renlerex.bcf.interfaces.IComment;
import com.renlerex.bcf.interfaces.IDirection;
import com.renlerex.bcf.interfaces.IObjectFactory;
import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.bcf.interfaces.IProject;
import com.renlerex.bcf.interfaces.IProjectExtension;
import com.renlerex.bcf.interfaces.ITopic;
import com.renlerex.bcf.interfaces.IViewPoint;
import com.renlerex.bcf.v2.BCF2_0XMLConverter;
import com.renlerex.bcf.v2_1.BCF2_1XMLConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BCFAgentTest {

    /**
     * Fixed GUIDs shared by every helper: comment() links each comment to both, and the import
     * assertions compare against them, so changing one changes what every test expects.
     */
    private static final String TOPIC = "0a6c2f4e-8d1b-4c7e-9f3a-5b2d7e1c9a40";
    private static final String VIEWPOINT = "7e1f3b5d-2c4a-4e6f-8a9b-0c1d2e3f4a5b";

    /**
     * Each test gets a fresh directory; newFile fails on a name already used in it, which is why
     * each version's file below gets its own name.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A topic with two comments and one viewpoint, exported as BCF 2.1 and as 2.0 and imported back
     * through BCFAgent, comes back with its title, the comment texts, the project and the camera.
     */
    @Test
    public void topicWithCommentsAndViewpointSurvivesExportAndImport() throws Exception {
        // Runs the whole round trip once per BCFVersion, with new factories on each pass, so no
        // object from an earlier pass can be found by GUID.
        for (BCFVersion version : BCFVersion.values()) {
            IObjectFactory out = MapBackedObjectFactory.create();
            ITopic topic = topic(out, "Door too narrow");
            IViewPoint viewpoint = viewpoint(out, 12.5, -3.0, 0.0, 1.0);
            // The snapshot is compared byte for byte after import, so it must pass through export
            // and import unchanged.
            viewpoint.setSnapshot(new byte[] {1, 2, 3});

            IComment first = comment(out, "c1", "Widen it to 90 cm.");
            IComment second = comment(out, "c2", "Done in the revised model.");
            // The extension schema is an empty string; after import only the project's name is
            // asserted, not this value.
            IProjectExtension project = out.createProjectExtension(out.createProject("p-1", "Clinic"), "");

            // A 2.1 file is named .bcf and any other version .bcfzip.
            File file = folder.newFile(version == BCFVersion.v2_1 ? "issues.bcf" : "issues.bcfzip");
            // Items go in as topic, viewpoint, then comments; the assertions below read the
            // imported list by index in that same order.
            new BCFAgent().exportBCF(version, file, project,
                    new IBCFXMLReportable[] {topic, viewpoint, first, second});

            IObjectFactory in = MapBackedObjectFactory.create();
            // createProject() with no arguments leaves the id and name unset, so the name asserted
            // below can only come from the file.
            IProjectExtension importedProject = in.createProjectExtension(in.createProject(), "");
            List<IBCFXMLReportable> imported = new ArrayList<>();
            new BCFAgent().importBCF(in, file, importedProject, imported);

            // The version's text is the message of every assertion, so a failure names the version
            // it happened in.
            String v = version.getText();
            assertEquals(v, 4, imported.size());
            assertEquals(v, "Clinic", importedProject.getProject().getProjectName());
            ITopic topicBack = (ITopic) imported.get(0);
            assertEquals(v, TOPIC, topicBack.getGuid());
            assertEquals(v, "Door too narrow", topicBack.getTitle());

            IViewPoint viewpointBack = (IViewPoint) imported.get(1);
            assertEquals(v, VIEWPOINT, viewpointBack.getGuid());
            assertTrue(v, viewpointBack.isCurrentViewpoint());
            assertArrayEquals(v, new byte[] {1, 2, 3}, viewpointBack.getSnapshotBytes());
            ICamera cameraBack = viewpointBack.getCamera();
            assertFalse(v, cameraBack.isOrthogonal());
            // The comparisons are exact (delta 0.0): the eye height 1.6 and the level direction
            // set by viewpoint() must survive writing and parsing without rounding.
            assertXyz(v, cameraBack.getCameraViewPoint().getX(), cameraBack.getCameraViewPoint().getY(),
                    cameraBack.getCameraViewPoint().getZ(), 12.5, -3.0, 1.6);
            assertXyz(v, cameraBack.getCameraDirection().getX(), cameraBack.getCameraDirection().getY(),
                    cameraBack.getCameraDirection().getZ(), 0.0, 1.0, 0.0);
            assertXyz(v, cameraBack.getCameraUpVector().getX(), cameraBack.getCameraUpVector().getY(),
                    cameraBack.getCameraUpVector().getZ(), 0.0, 0.0, 1.0);
            assertEquals(v, 60.0, cameraBack.getFieldOfView(), 0.0);

            IComment firstBack = (IComment) imported.get(2);
            IComment secondBack = (IComment) imported.get(3);
            assertEquals(v, "Widen it to 90 cm.", firstBack.getComment());
            assertEquals(v, "Done in the revised model.", secondBack.getComment());
            // The author and both links come from comment(); the links show that the importer tied
            // the comment to the same topic and viewpoint GUIDs.
            assertEquals(v, "anna", secondBack.getAuthor());
            assertEquals(v, TOPIC, secondBack.getTopicId());
            assertEquals(v, VIEWPOINT, secondBack.getViewpointId());
        }
    }

    /**
     * A viewpoint without a snapshot (its markup names one that the archive does not hold) comes
     * back with its topic and comment, in 2.1 and 2.0, instead of the whole topic being dropped.
     */
    @Test
    public void viewpointWithoutSnapshotKeepsItsTopic() throws Exception {
        for (BCFVersion version : BCFVersion.values()) {
            IObjectFactory out = MapBackedObjectFactory.create();
            ITopic topic = topic(out, "Handrail missing");
            IViewPoint viewpoint = viewpoint(out, 4.0, 2.0, 1.0, 0.0);
            File file = folder.newFile(version == BCFVersion.v2_1 ? "plain.bcf" : "plain.bcfzip");
            // No project is given to this export, and setSnapshot is never called on the
            // viewpoint.
            new BCFAgent().exportBCF(version, file, null,
                    new IBCFXMLReportable[] {topic, viewpoint, comment(out, "c1", "Add one on both sides.")});

            IObjectFactory in = MapBackedObjectFactory.create();
            List<IBCFXMLReportable> imported = new ArrayList<>();
            new BCFAgent().importBCF(in, file, in.createProjectExtension(in.createProject(), ""), imported);

            String v = version.getText();
            // All three items must come back: the viewpoint lacking its snapshot must not drop the
            // topic or the comment.
            assertEquals(v, 3, imported.size());
            assertEquals(v, "Handrail missing", ((ITopic) imported.get(0)).getTitle());
            assertEquals(v, VIEWPOINT, ((IViewPoint) imported.get(1)).getGuid());
            assertEquals(v, "Add one on both sides.", ((IComment) imported.get(2)).getComment());
        }
    }

    /**
     * A topic date written as a local time with fractions of a second, as xs:dateTime allows, is
     * imported as that time and not as the time of the import.
     */
    @Test
    public void localTimeWithFractionIsImportedAsWritten() throws Exception {
        IObjectFactory out = MapBackedObjectFactory.create();
        ITopic topic = topic(out, "Door too narrow");
        File exported = folder.newFile("exported.bcf");
        // Exports as 2.1 with only the topic; the archive is then copied rather than written by
        // hand, so every other entry stays as BCFAgent produced it.
        new BCFAgent().exportBCF(BCFVersion.v2_1, exported, null, new IBCFXMLReportable[] {topic});

        // the same archive, its creation date written by another tool
        File file = folder.newFile("local.bcf");
        // Copies every entry under its own name; only entries whose names end in markup.bcf are
        // rewritten.
        try (ZipFile zip = new ZipFile(exported); ZipOutputStream copy = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] bytes = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith("markup.bcf")) {
                    // The pattern runs from the opening tag to the next '<', so the whole old
                    // value is replaced and the closing tag's '<' is written back; the new value
                    // has milliseconds and no zone offset.
                    bytes = new String(bytes, StandardCharsets.UTF_8).replaceAll("<CreationDate>[^<]*<",
                            "<CreationDate>2021-03-04T12:34:56.789<").getBytes(StandardCharsets.UTF_8);
                }
                // A new ZipEntry carries only the name, so sizes and checksums are computed afresh
                // for the rewritten bytes.
                copy.putNextEntry(new ZipEntry(entry.getName()));
                copy.write(bytes);
                copy.closeEntry();
            }
        }

        IObjectFactory in = MapBackedObjectFactory.create();
        List<IBCFXMLReportable> imported = new ArrayList<>();
        new BCFAgent().importBCF(in, file, in.createProjectExtension(in.createProject(), ""), imported);

        // Built in the JVM's default time zone, so a value without a zone must be read as local
        // time; the constructor sets the milliseconds to zero, hence the separate set of 789.
        Calendar written = new GregorianCalendar(2021, Calendar.MARCH, 4, 12, 34, 56);
        written.set(Calendar.MILLISECOND, 789);
        assertEquals(written.getTime(), ((ITopic) imported.get(0)).getCreationDate());
    }

    /** A project read from its XML, in 2.0 and 2.1, keeps its id besides its name. */
    @Test
    public void projectImportedFromXmlKeepsItsId() {
        // The two schemas' XML-bound Project classes are distinct types, so each is filled and
        // converted by its own version's converter.
        com.renlerex.bcf.bcfv2.Project v20 = new com.renlerex.bcf.bcfv2.Project();
        v20.setProjectId("p-1");
        v20.setName("Clinic");
        com.renlerex.bcf.bcfv2_1.Project v21 = new com.renlerex.bcf.bcfv2_1.Project();
        v21.setProjectId("p-1");
        v21.setName("Clinic");
        // Each converter gets a throwaway factory, and the loop applies the same two assertions to
        // both results.
        for (IProject project : new IProject[] {new BCF2_0XMLConverter(MapBackedObjectFactory.create()).importFromXml(v20),
                new BCF2_1XMLConverter(MapBackedObjectFactory.create()).importFromXml(v21)}) {
            assertEquals("p-1", project.getProjectId());
            assertEquals("Clinic", project.getProjectName());
        }
    }

    /**
     * The creation date is the current time; no test asserts it, and
     * localTimeWithFractionIsImportedAsWritten replaces it in the archive.
     */
    private static ITopic topic(IObjectFactory factory, String title) {
        ITopic topic = factory.createTopic(TOPIC);
        topic.setTitle(title);
        topic.setCreationAuthor("anna");
        topic.setCreationDate(new Date());
        topic.setIndex(BigInteger.ONE);
        return topic;
    }

    /** The current viewpoint: a perspective camera at eye height 1.6 looking level along (dx, dy). */
    private static IViewPoint viewpoint(IObjectFactory factory, double x, double y, double dx, double dy) {
        // Registered under VIEWPOINT and tied to TOPIC; the first test asserts that it comes back
        // marked current.
        IViewPoint viewpoint = factory.createViewPoint(VIEWPOINT, TOPIC);
        viewpoint.setCurrentViewpoint(true);
        // false makes a perspective camera, which the first test checks through isOrthogonal after
        // import.
        ICamera camera = factory.createCamera(false);
        camera.setCameraViewPoint(xyz(factory.createPoint(), x, y, 1.6));
        camera.setCameraDirection(xyz(factory.createDirection(), dx, dy, 0.0));
        camera.setCameraUpVector(xyz(factory.createDirection(), 0.0, 0.0, 1.0));
        camera.setFieldOfView(60.0);
        viewpoint.setCamera(camera);
        return viewpoint;
    }

    private static IComment comment(IObjectFactory factory, String guid, String text) {
        // Every comment points at both fixed GUIDs, so all comments in these tests belong to the
        // one topic and viewpoint.
        IComment comment = factory.createComment(guid, TOPIC, VIEWPOINT);
        comment.setComment(text);
        comment.setAuthor("anna");
        comment.setDate(new Date());
        return comment;
    }

    /**
     * Separate overloads because IPoint and IDirection are distinct types with the same setters;
     * each returns its argument so it can go straight into a camera setter.
     */
    private static IPoint xyz(IPoint p, double x, double y, double z) {
        p.setX(x);
        p.setY(y);
        p.setZ(z);
        return p;
    }

    private static IDirection xyz(IDirection d, double x, double y, double z) {
        d.setX(x);
        d.setY(y);
        d.setZ(z);
        return d;
    }

    /**
     * Takes the actual values first and the expected ones after, swapping them back for
     * assertEquals; the delta of 0.0 demands exact equality.
     */
    private static void assertXyz(String message, double x, double y, double z, double ex, double ey, double ez) {
        assertEquals(message, ex, x, 0.0);
        assertEquals(message, ey, y, 0.0);
        assertEquals(message, ez, z, 0.0);
    }
}
