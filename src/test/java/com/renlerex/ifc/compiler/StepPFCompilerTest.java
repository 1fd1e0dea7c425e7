/*
 * Runs the STEP parser StepPFCompiler end to end through a test Factory that implements
 * StepFactory, and checks the objects it builds. parse() sets the charset and feeds a resource
 * file; the Factory loads the schema in setHeaderEntities, and getStepClass depends on the package
 * prefix set there, so the header must be handled before any instance is created. Objects come
 * from createObject, createPrimitive, createList, getEnumeration and setNthAttribute, and
 * setEntityNames hands over the table that tests read by # number. Other tests check that broken
 * input raises ParseException and that the schema generator, run in its own JVM, keeps
 * derived-attribute files stable.
 */
package com.renlerex.ifc.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renlerex.ifc.express.EXPRESS_Attribute;
import com.renlerex.ifc.express.EXPRESS_Entity;
import com.renlerex.ifc.express.Schema;
import com.renlerex.ifc.ifc.ENUMERATION;
import com.renlerex.ifc.ifc.REAL;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.ifc.ifc.StepModel;
import com.renlerex.ifc.ifc.SuperRoot;
import com.renlerex.sae.step.ifc2x.IFC2XINVERSEINFORMATION;
import com.renlerex.sae.step.ifc2x.IFCCOMPOUNDPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc2x.IFCRECTANGLEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCSITE;
import com.renlerex.sae.step.ifc2x.IFCSIUNIT;
import com.renlerex.sae.step.ifc2x.IFCSIUNITNAME;
import com.renlerex.sae.step.ifc2x.IFCWALLSTANDARDCASE;
import com.renlerex.sae.step.ifc4.IFC4INVERSEINFORMATION;
import com.renlerex.sae.step.ifc4.IFCPOSITIVEINTEGER;
import com.renlerex.sae.step.ifc4.IFCTHERMALTRANSMITTANCEMEASURE;
import com.renlerex.sae.step.ifc4.IFCTRIANGULATEDFACESET;
import com.renlerex.sae.step.ifc4.IFCWALL;
import com.renlerex.sae.step.ifc4.IFCWALLTYPEENUM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultBoundedRangeModel;

import org.junit.Test;

/**
 * Reads small IFC2X3 and IFC4 files the way IfcFactory does: the parser hands the header to the
 * factory, which loads the schema (.sch) and the generated classes of the package the schema names,
 * and creates the instances from their parameters; then the importer links the inverse attributes.
 */
public class StepPFCompilerTest {

    /**
     * A project with site, building, storey, wall, door, space and a property set: the wall comes
     * before its placement and shape, its name holds a \X2\ escape and a quote, an item of its shape
     * is not in the schema, and the properties are reached through the inverse attribute IsDefinedBy.
     */
    @Test
    public void readsIfc2x3File() throws Exception {
        Factory factory = parse("wall-ifc2x3.ifc");

        // version keeps the mixed-case form picked in setHeaderEntities, while the schema reports
        // its upper-case name.
        assertEquals("IFC2x3", factory.version);
        assertEquals("IFC2X3", factory.schema.getName());
        assertEquals(40, factory.instances.size());
        assertEquals(1, factory.count(IFCWALLSTANDARDCASE.class));
        assertEquals(1, factory.count(com.renlerex.sae.step.ifc2x.IFCDOOR.class));
        assertEquals(1, factory.count(com.renlerex.sae.step.ifc2x.IFCSPACE.class));
        assertEquals(4, factory.count(com.renlerex.sae.step.ifc2x.IFCRELAGGREGATES.class));

        // instances is keyed by the file's # numbers, so get(30) is instance #30.
        IFCWALLSTANDARDCASE wall = (IFCWALLSTANDARDCASE) factory.instances.get(30);
        // The expected name has the letter U+00C4 and an apostrophe, so the parser must have
        // turned the file's escapes back into these characters.
        assertEquals("Wall \u00c4u's", wall.getName().getValue());
        // Under IFC2X3 the GUID is a plain String; the IFC4 test reads the same value through
        // getGlobalId().getValue().
        assertEquals("7YvctVUKr0kugbFTf53O9L", wall.getGuid());
        // Placement #31 comes after the wall in the file, yet the wall must hold that very object,
        // so forward references resolve to the instance itself.
        assertSame(factory.instances.get(31), wall.getObjectPlacement());
        List<?> items = wall.getRepresentation().getRepresentations().get(0).getItems();
        assertEquals(1, items.size());
        IFCEXTRUDEDAREASOLID solid = (IFCEXTRUDEDAREASOLID) items.get(0);
        assertEquals(3000.0, solid.getDepth().getValue(), 0.0);
        assertEquals(5000.0, ((IFCRECTANGLEPROFILEDEF) solid.getSweptArea()).getXDim().getValue(), 0.0);

        DefaultBoundedRangeModel progress = new DefaultBoundedRangeModel();
        // IsDefinedBy and ContainedInStructure, read below, are inverse attributes linked by this
        // call; the assertion requires progress to reach its maximum.
        factory.model.initInverse(progress, IFC2XINVERSEINFORMATION.inverseAttributes);
        assertEquals("all inverse attributes linked", progress.getMaximum(), progress.getValue());
        IFCRELDEFINESBYPROPERTIES definition = (IFCRELDEFINESBYPROPERTIES) wall.getIsDefinedBy().get(0);
        IFCPROPERTYSET pset = (IFCPROPERTYSET) definition.getRelatingPropertyDefinition();
        assertEquals("Pset_WallCommon", pset.getName().getValue());
        // Maps each property name to its nominal value, whose own type the casts below must match.
        Map<String, Object> values = new HashMap<>();
        for (Object property : pset.getHasProperties()) {
            values.put(((IFCPROPERTYSINGLEVALUE) property).getName().getValue(),
                ((IFCPROPERTYSINGLEVALUE) property).getNominalValue());
        }
        assertEquals(Boolean.TRUE, ((com.renlerex.sae.step.ifc2x.IFCBOOLEAN) values.get("IsExternal")).getBooleanValue());
        assertEquals("W-01", ((STRING) values.get("Reference")).getValue());
        // A plain REAL here, whereas the IFC4 file gives an IFCTHERMALTRANSMITTANCEMEASURE.
        assertEquals(0.25, ((REAL) values.get("ThermalTransmittance")).getValue(), 0.0);
        assertEquals(1, wall.getContainedInStructure().size());

        // Unit #6 is expected without dimensions, and its name is the enumeration constant itself,
        // compared by identity.
        IFCSIUNIT unit = (IFCSIUNIT) factory.instances.get(6);
        assertNull(unit.getDimensions());
        assertSame(IFCSIUNITNAME.METRE, unit.getName());
        IFCCOMPOUNDPLANEANGLEMEASURE latitude = ((IFCSITE) factory.instances.get(16)).getRefLatitude();
        assertEquals(60, latitude.getDegrees());
        assertEquals(30, latitude.getSeconds());
    }

    /**
     * The same building in IFC4: generic lists, the wall's enumerated PredefinedType, the nested
     * index lists of a triangulated face set and a measure value in a property.
     */
    @Test
    public void readsIfc4File() throws Exception {
        Factory factory = parse("wall-ifc4.ifc");

        // isGenericsInUse is true for IFC4, so lists come back typed, such as the nested
        // List<List<IFCPOSITIVEINTEGER>> below.
        assertEquals("IFC4", factory.version);
        assertEquals(42, factory.instances.size());
        assertEquals(1, factory.count(IFCWALL.class));
        assertEquals(1, factory.count(com.renlerex.sae.step.ifc4.IFCDOOR.class));
        IFCWALL wall = (IFCWALL) factory.instances.get(30);
        assertEquals("Basic Wall", wall.getName().getValue());
        assertEquals("7YvctVUKr0kugbFTf53O9L", wall.getGlobalId().getValue());
        assertSame(IFCWALLTYPEENUM.STANDARD, wall.getPredefinedType());

        IFCTRIANGULATEDFACESET faces = (IFCTRIANGULATEDFACESET) factory.instances.get(46);
        com.renlerex.sae.step.ifc4.IFCDOOR door = (com.renlerex.sae.step.ifc4.IFCDOOR) factory.instances.get(41);
        // Door #41 refers to face set #46, which comes later in the file; both must be the same
        // object.
        assertSame(faces, door.getRepresentation().getRepresentations().get(0).getItems().get(0));
        List<List<IFCPOSITIVEINTEGER>> indices = faces.getCoordIndex();
        assertEquals(2, indices.size());
        // get(1).get(2) is the third index of the second index list, here 4; likewise below, the
        // third coordinate of the fourth point is 2100.
        assertEquals(4, indices.get(1).get(2).getValue());
        assertEquals(2100.0, faces.getCoordinates().getCoordList().get(3).get(2).getValue(), 0.0);

        DefaultBoundedRangeModel progress = new DefaultBoundedRangeModel();
        factory.model.initInverse(progress, IFC4INVERSEINFORMATION.inverseAttributes);
        assertEquals("all inverse attributes linked", progress.getMaximum(), progress.getValue());
        com.renlerex.sae.step.ifc4.IFCPROPERTYSET pset = (com.renlerex.sae.step.ifc4.IFCPROPERTYSET)
            ((com.renlerex.sae.step.ifc4.IFCRELDEFINESBYPROPERTIES) wall.getIsDefinedBy().get(0))
                .getRelatingPropertyDefinition();
        com.renlerex.sae.step.ifc4.IFCPROPERTYSINGLEVALUE transmittance =
            (com.renlerex.sae.step.ifc4.IFCPROPERTYSINGLEVALUE) pset.getHasProperties().get(1);
        assertEquals(0.25, ((IFCTHERMALTRANSMITTANCEMEASURE) transmittance.getNominalValue()).getValue(), 0.0);
        assertSame(wall, ((com.renlerex.sae.step.ifc4.IFCRELCONTAINEDINSPATIALSTRUCTURE) factory.instances.get(43))
            .getRelatedElements().get(0));
    }

    /**
     * A file that breaks off inside an instance, or has no header, ends in a ParseException that
     * tells the line.
     */
    @Test
    public void malformedFilesAreRejected() throws Exception {
        // Both texts lack a proper end: the first stops inside the direction's list, the second
        // has a DATA section but no HEADER.
        String header = "ISO-10303-21;\nHEADER;\nFILE_SCHEMA(('IFC2X3'));\nENDSEC;\nDATA;\n";
        for (String text : new String[] {header + "#1=IFCDIRECTION((1.,0.", "ISO-10303-21;\nDATA;\nENDSEC;\n"}) {
            try {
                StepPFCompiler.parseStepFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)),
                    new Factory(), true);
                // fail throws an AssertionError, not a ParseException, so a text that parses slips
                // past the catch and fails the test.
                fail("parsed: " + text);
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("line"));
            }
        }
    }

    /**
     * The generator (Schema.main, run as the build runs it) keeps the getter of a derived attribute
     * in APe/schema/entity/attribute.der: a second run over the same rule leaves the file as it is,
     * and a rule that differs from the file's DERIVE line keeps the old text in a comment block.
     */
    @Test
    public void deriveFileFollowsItsRule() throws Exception {
        File dir = Files.createTempDirectory("derive").toFile();
        // A one-entity schema TSCHEMA whose derived attribute Area is XDim * YDim.
        Files.writeString(new File(dir, "T.exp").toPath(), "SCHEMA TSCHEMA;\n\nTYPE IfcLengthMeasure = REAL; END_TYPE;\n\n"
            + "ENTITY IfcBox;\n  XDim : IfcLengthMeasure;\n  YDim : IfcLengthMeasure;\n DERIVE\n"
            + "  Area : IfcLengthMeasure := XDim * YDim;\nEND_ENTITY;\n\nEND_SCHEMA;\n");
        // The path is schema, entity and attribute name in upper case under APe, relative to dir.
        File der = new File(dir, "APe/TSCHEMA/IFCBOX/AREA.der");
        generate(dir);
        String first = Files.readString(der.toPath());
        generate(dir);
        assertEquals(first, Files.readString(der.toPath()));

        // The stored DERIVE line says XDim + YDim, so it no longer matches the schema's XDim *
        // YDim.
        String old = "// DERIVE area : IFCLENGTHMEASURE := XDim + YDim\n  public IFCLENGTHMEASURE getArea() {\n";
        Files.writeString(der.toPath(), old + "    return null;\n  }\n");
        generate(dir);
        String changed = Files.readString(der.toPath());
        assertTrue(changed, changed.contains("/*\n" + old));
    }

    private static void generate(File dir) throws Exception {
        // Starts java from the running JDK with the test class path, taken from
        // surefire.test.class.path when set and otherwise java.class.path, and runs Schema.main on
        // T.exp, out and t.pkg.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            Schema.class.getName(), "T.exp", "out", "t.pkg")
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "generation.log")).start();
        // waitFor blocks until the generator ends; dir is its working directory, so T.exp and APe
        // resolve there, its output goes to generation.log, and any exit code but 0 fails the
        // test.
        assertEquals(0, process.waitFor());
    }

    private static Factory parse(String file) throws Exception {
        Factory factory = new Factory();
        try (InputStream in = StepPFCompilerTest.class.getResourceAsStream(file)) {
            // The charset is set on the compiler class as a whole, before parsing starts.
            StepPFCompiler.setCharset(StandardCharsets.ISO_8859_1);
            StepPFCompiler.parseStepFile(in, factory, true);
        }
        return factory;
    }

    /**
     * Does what IfcFactory (in the IFC plug-in, with the importers) does for the parser.
     */
    private static final class Factory implements StepFactory<SuperRoot> {

        /**
         * Loaded in setHeaderEntities and then used to find entities and the position of their
         * attributes.
         */
        private final Schema schema = new Schema();
        /**
         * Collects each instance through addInstance and the full set through setEntityNames; the
         * tests call initInverse on it afterwards.
         */
        private final StepModel model = new StepModel();
        private String packagePrefix;
        private String version;
        /**
         * The parser's table from # number to instance, kept so tests can fetch instances by
         * number.
         */
        private Map<Integer, SuperRoot> instances;

        @Override
        public String setHeaderEntities(HashMap headers) {
            // FILE_SCHEMA holds a list whose first element is a Vector whose first element is the
            // schema name as a STRING.
            String schemaId = ((STRING) ((Vector) ((List) headers.get("FILE_SCHEMA")).get(0)).get(0)).getValue();
            // After upper-casing, 'Ifc4' and 'IFC4X3' both give IFC4; any other name, IFC2X3 among
            // them, gives IFC2x3.
            version = schemaId.toUpperCase().startsWith("IFC4") ? "IFC4" : "IFC2x3";
            packagePrefix = "IFC4".equals(version) ? "com.renlerex.sae.step.ifc4." : "com.renlerex.sae.step.ifc2x.";
            try {
                // Schemas is resolved against the working directory; a failure is rethrown
                // unchecked because this method declares no checked exception.
                schema.readSchema(new File("Schemas"), version);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return version;
        }

        @Override
        public boolean isGenericsInUse(String schemaName) {
            // Only the exact name IFC4 turns generics on; setHeaderEntities returns that name for
            // every IFC4 variant.
            return "IFC4".equals(schemaName);
        }

        @Override
        public EXPRESS_Entity getExpressEntity(String type) {
            return schema.getEntityWithName(type);
        }

        @Override
        public Class getStepClass(String type) {
            // The seven EXPRESS base types map to com.renlerex.ifc.ifc, all else to the schema
            // package: REAL gives com.renlerex.ifc.ifc.REAL, IFCWALL under IFC4 gives
            // com.renlerex.sae.step.ifc4.IFCWALL; matches needs the whole name, and an unknown
            // class gives null.
            try {
                return Class.forName(type.matches("STRING|REAL|INTEGER|NUMBER|BOOLEAN|LOGICAL|BINARY")
                    ? "com.renlerex.ifc.ifc." + type : packagePrefix + type);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        @Override
        public Object createObject(Integer reference, String type, List vector) {
            try {
                // Needs a public no-argument constructor; attributes are set from the parsed
                // parameters before the # number is recorded.
                SuperRoot entity = (SuperRoot) getStepClass(type).getConstructor().newInstance();
                entity.setAllAttributes(vector);
                entity.setReference(reference);
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Object createPrimitive(String className, String attribute) {
            try {
                // Without a class name the raw text is returned; otherwise the class is built from
                // the text through its String constructor.
                return className == null ? attribute
                    : getStepClass(className).getConstructor(String.class).newInstance(attribute);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<?> createList(String className) {
            Class clazz = className != null ? getStepClass(className) : null;
            try {
                // A named class that is itself a List is instantiated; a null name, unknown class
                // or non-list class yields a plain Vector.
                return clazz != null && List.class.isAssignableFrom(clazz) ? (List<?>) clazz.getConstructor().newInstance()
                    : new Vector<>();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Object getEnumeration(String type, String value) {
            return ENUMERATION.getEnum(getStepClass(type), value);
        }

        @Override
        public void setNthAttribute(Object instance, int n, Class clazz, Object attributeValue) {
            String className = instance.getClass().getSimpleName();
            // The attribute is found by position in the entity named by the instance's simple
            // class name, so that name must match the EXPRESS entity.
            EXPRESS_Attribute attribute = schema.getEntityWithName(className).getAttributes().getNthAttribute(n);
            // getDeclaredMethod sees only methods declared on the class itself, so an inherited
            // attribute's setter is sought on the generated class of the declaring entity.
            Class attributeClass = attribute.getInheritedFrom() != null
                ? getStepClass(attribute.getInheritedFrom().getName().toUpperCase()) : instance.getClass();
            try {
                // The setter is set plus the attribute name, and its parameter type must equal
                // clazz exactly.
                Method method = attributeClass.getDeclaredMethod("set" + attribute.getName(), clazz);
                method.invoke(instance, attributeValue);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void addInstance(Object object) {
            model.addInstance(object);
        }

        @Override
        public void setEntityNames(HashMap<Integer, SuperRoot> nameTable) {
            instances = nameTable;
            model.setEntities(nameTable.values());
        }

        private int count(Class<?> clazz) {
            List<SuperRoot> found = new ArrayList<>();
            for (SuperRoot instance : instances.values()) {
                // Exact class equality, so instances of subclasses are not counted.
                if (instance.getClass() == clazz) {
                    found.add(instance);
                }
            }
            return found.size();
        }
    }
}
