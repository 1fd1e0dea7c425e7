package com.renlerex.sae.step.ifc4import;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINTLIST3D;
import com.renlerex.sae.step.ifc4.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCPOSITIVEINTEGER;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCTRIANGULATEDFACESET;

import java.util.Arrays;
import java.util.List;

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

    private static List<IFCLENGTHMEASURE> length(double x, double y, double z) {
        return Arrays.asList(new IFCLENGTHMEASURE(x), new IFCLENGTHMEASURE(y), new IFCLENGTHMEASURE(z));
    }
}
