package com.renlerex.sae.step.ifc4import;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT3D;
import com.renlerex.sae.step.ifc4.IFCBOOLEAN;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINTLIST3D;
import com.renlerex.sae.step.ifc4.IFCCURVE;
import com.renlerex.sae.step.ifc4.IFCCURVEBOUNDEDPLANE;
import com.renlerex.sae.step.ifc4.IFCDIRECTION;
import com.renlerex.sae.step.ifc4.IFCHALFSPACESOLID;
import com.renlerex.sae.step.ifc4.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCLSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCPLANE;
import com.renlerex.sae.step.ifc4.IFCPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc4.IFCPOLYLINE;
import com.renlerex.sae.step.ifc4.IFCPOSITIVEINTEGER;
import com.renlerex.sae.step.ifc4.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCPROFILETYPEENUM;
import com.renlerex.sae.step.ifc4.IFCREAL;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCTRIANGULATEDFACESET;
import com.renlerex.smc.GatedStart;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class Ifc4GeomUtilsTest {

    /** A triangle 2e6 from the origin, built into a brep that is turned a quarter about z, keeps its place. */
    @Test
    public void farBrepShiftedToTheOriginKeepsItsPlaceInsideTheReusedTransformation() {
        List<List<IFCLENGTHMEASURE>> coords = Arrays.asList(length(2e6, 0, 0), length(2e6 + 1, 0, 0), length(2e6, 1, 0));
        List<List<IFCPOSITIVEINTEGER>> indices =
            Arrays.asList(Arrays.asList(new IFCPOSITIVEINTEGER("1"), new IFCPOSITIVEINTEGER("2"), new IFCPOSITIVEINTEGER("3")));
        IFCTRIANGULATEDFACESET faceSet = new IFCTRIANGULATEDFACESET(new IFCCARTESIANPOINTLIST3D(coords), null, null, indices, null);
        BoundaryRepresentation old = new BoundaryRepresentation();
        TransformationMatrix quarter = new TransformationMatrix();
        quarter.rotZ(Math.PI / 2);
        old.setTransformation(quarter);

        BoundaryRepresentation brep =
            new Ifc4Interface().geomUtils.buildBoundaryRepresentation(Arrays.<IFCREPRESENTATIONITEM>asList(faceSet), old);

        float[] p = brep.getPoints();
        Point first = new Point(p[0], p[1], p[2]);
        brep.getTransformation().transform(first);
        assertTrue(first.toString(), first.epsilonEquals(new Point(0, 2e6, 0), 1e-3));
    }

    /** A cut whose plane stands upright, facing +y, given as a curve-bounded plane as a plain plane. */
    @Test
    public void halfspaceOnACurveBoundedPlaneFacesLikeItsTurnedBasisPlane() {
        IFCPLANE upright = new IFCPLANE(new IFCAXIS2PLACEMENT3D(point(100, 4000, 2000), direction(0, 1, 0), direction(1, 0, 0)));
        IFCCURVE outline = new IFCPOLYLINE(Arrays.asList(point(-600, -600), point(600, -600), point(600, 600), point(-600, 600), point(-600, -600)));
        Ifc4GeomUtils geomUtils = new Ifc4Interface().geomUtils;

        Point bounded = geomUtils.updateHalfspace(null, new IFCHALFSPACESOLID(
            new IFCCURVEBOUNDEDPLANE(upright, outline, Collections.<IFCCURVE>emptyList()), new IFCBOOLEAN(".F."))).getNormal();
        Point plain = geomUtils.updateHalfspace(null, new IFCHALFSPACESOLID(upright, new IFCBOOLEAN(".F."))).getNormal();

        assertTrue(bounded.toString(), bounded.epsilonEquals(new Point(0, 1, 0), 1e-9));
        assertTrue(plain.toString(), plain.epsilonEquals(bounded, 1e-9));
    }

    /** The leg slope of an L profile is an angle: 5 degrees in the file is read in radians, not as a length. */
    @Test
    public void legSlopeOfAnLProfileIsReadAsAnAngle() throws Exception {
        List<String> out = GatedStart.run(180, "--job", LegSlopeJob.class.getName(), "com.renlerex.smc.SMC");
        assertTrue(String.join("\n", out), out.contains("L depth 300.0 slope 0.087266"));
    }

    /** Builds an L profile, the factory behind the licence gate, and prints its depth and leg slope. */
    public static class LegSlopeJob implements Runnable {
        @Override
        public void run() {
            IFCLSHAPEPROFILEDEF l = new IFCLSHAPEPROFILEDEF(IFCPROFILETYPEENUM.AREA, null, null, new IFCPOSITIVELENGTHMEASURE("300"),
                new IFCPOSITIVELENGTHMEASURE("200"), new IFCPOSITIVELENGTHMEASURE("20"), null, null, new IFCPLANEANGLEMEASURE(5.0));
            Number[] values = ((ParametricProfile) new Ifc4Interface().geomUtils.createProfile(l, null)).getParameterValues();
            System.out.println(String.format(Locale.ROOT, "L depth %s slope %.6f", values[0], values[5].doubleValue()));
        }
    }

    private static IFCCARTESIANPOINT point(double... xyz) {
        IFCLENGTHMEASURE[] c = new IFCLENGTHMEASURE[xyz.length];
        for (int i = 0; i < xyz.length; i++) {
            c[i] = new IFCLENGTHMEASURE(xyz[i]);
        }
        return new IFCCARTESIANPOINT(Arrays.asList(c));
    }

    private static IFCDIRECTION direction(double x, double y, double z) {
        return new IFCDIRECTION(Arrays.asList(new IFCREAL(x), new IFCREAL(y), new IFCREAL(z)));
    }

    private static List<IFCLENGTHMEASURE> length(double x, double y, double z) {
        return Arrays.asList(new IFCLENGTHMEASURE(x), new IFCLENGTHMEASURE(y), new IFCLENGTHMEASURE(z));
    }
}
