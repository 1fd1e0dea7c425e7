package com.renlerex.saf.plugins.ifcplugin;

import com.renlerex.ifc.express.EXPRESS_Attribute;
import com.renlerex.ifc.express.EXPRESS_Entity;
import com.renlerex.ifc.express.EXPRESS_NamedDataType;
import com.renlerex.ifc.express.EXPRESS_Type;
import com.renlerex.ifc.express.Schema;
import com.renlerex.ifc.ifc.EXPRESS_SIMPLE;
import com.renlerex.ifc.ifc.StepModel;
import com.renlerex.ifc.ifc.SuperRoot;
import com.renlerex.ifc.units.AngleUnitConverter;
import com.renlerex.ifc.units.AreaUnitConverter;
import com.renlerex.ifc.units.LengthUnitConverter;
import com.renlerex.ifc.units.UnitConverter;
import com.renlerex.ifc.units.VolumeUnitConverter;
import com.renlerex.sae.cad.ImportInterface;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.PropertyValueEqualsFilter;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SConnectsPathElements;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SOrganization;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SManufacturerInformation;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public abstract class StepInterface extends ImportInterface
{
    private static final Logger log = LoggerFactory.getLogger(StepInterface.class);

    /** Reference to schema instance */
    protected Schema schema = null;

    /** Reference to the full original step data file */
    protected StringBuffer originalDataString = new StringBuffer();

    /** Indicates whether the data has been found OK during import */
    protected boolean dataOK = false;

    /** Reference to the stepModel */
    protected StepModel stepModel = null;

    /** Converted STEP strings */
    protected HashMap<String, String> STEPStrings = new HashMap<>();

    /**
     * Hashtable with (key,value) where key is an object (SuperRoot or Vector) already processed and
     * value the string for this specific object
     */
    protected HashMap<Object, String> identifiers = new HashMap<>();

    /** counter used to get number from identifiers */
    protected int uniqueID = 1;

    /**
     * The next "#n" number to hand out. saveModel resets it to 1.
     */
    protected int stepID = 1;

    /** Indicates whether HTML format has been used for the In and Out text based file */
    protected boolean html = false;

    /** Converter objects for the imported unit system */
    protected UnitConverter lenghtUnitConverter = LengthUnitConverter.MILLIMETERS;
    protected UnitConverter areaUnitConverter = AreaUnitConverter.SQUAREMETERS;
    protected UnitConverter volumeUnitConverter = VolumeUnitConverter.CUBICMETERS;
    protected UnitConverter solidAngleUnitConverter = AngleUnitConverter.DEGREES;
    protected UnitConverter planeAngleUnitConverter = AngleUnitConverter.DEGREES;

    protected GeometryCache geometryCache = null;

    public static int wallnum = 0;

    /**
     * Construct a new StepInterface object
     * 
     * @param schemaName The name of the schema, e.g. "IFC2X3_FINAL"
     */

    public StepInterface(String schemaName)
    {
        // The schema is built from its name, and the role is fixed to "IFC".
        this.schema = new Schema(schemaName);
        setRole("IFC");
    }


    /**
     * Returns the STEP model
     * 
     * @return StepModel object
     */
    public StepModel getStepModel()
    {
        return this.stepModel;
    }

    /**
     * Returns the schema of the STEP model
     * 
     * @return Schema object of the model
     */
    public Schema getSchema()
    {
        return this.schema;
    }

    /**
     * Constructs an empty STEP model
     */
    public void createStepModel()
    {
        this.stepModel = new StepModel();
    }

    /**
     * Sets the STEP model
     * 
     * @param model StepModel instance
     */
    public void setStepModel(StepModel model)
    {
        this.stepModel = model;
    }

    /**
     * Sets the schema of the STEP model
     * 
     * @param schema Schema object of the model
     */
    public void setSchema(Schema schema)
    {
        this.schema = schema;
    }

    /** Generation of the complete IFC model */
    @SuppressFBWarnings(value = {"DM_DEFAULT_ENCODING"},
            justification = "Keep default encoding system dependent")
    public void saveModel(String fileName)
    {
        try
        {
            StringBuilder exportedSTEPModel = new StringBuilder();
            // Numbering restarts at #1 and both maps are emptied on every save. Without this,
            // instances numbered by an earlier save would be skipped, because writeReference
            // returns the old number without rewriting the text.
            stepID = 1;
            STEPStrings.clear();
            identifiers.clear();
            Object instanceVector = null;
            String entityName = "";

            // Make IFC references for ALL IFC-Entities in stepmodel
            Enumeration instances = stepModel.getIdToInstances().elements();
            while (instances.hasMoreElements())
            {
                instanceVector = instances.nextElement();
                entityName = instanceVector.getClass().getName();
                // Only instances whose simple class name is a schema entity are numbered here.
                // Defined-type wrappers are reached only through the attributes that hold them.
                entityName = entityName.substring(entityName.lastIndexOf(".") + 1);
                if (schema.getArrangedExpressEntities().checkEntity(entityName) != null)
                {
                    writeReference(instanceVector);
                }
            }
            // HTML

            if (html)
            {
                // PRE keeps the line layout of the STEP text inside the HTML page.
                exportedSTEPModel.append("<HTML>\n");
                exportedSTEPModel.append("<HEAD>\n");
                exportedSTEPModel.append("<TITLE>EXPRESS HTML Converter</TITLE>\n");
                exportedSTEPModel.append("</HEAD>\n");
                exportedSTEPModel.append("<BODY> \n");
                exportedSTEPModel.append("<PRE>\n");
            }
            // ISO 10303-21 exchange structure: a HEADER section, then a DATA section holding one
            // "#n=ENTITY(...);" line per instance.
            exportedSTEPModel.append("ISO-10303-21;\n\n");
            exportedSTEPModel.append(
                    "/* Generated by RedOx from Renlerex " + new Date() + " */\n\n");

            exportedSTEPModel.append("HEADER;\n");
            exportedSTEPModel.append("FILE_DESCRIPTION(('No description'),'1;1');\n");
            exportedSTEPModel.append("FILE_NAME('" + stepModel.getName() + "','"
                    + new Date() + "',('RedOx'),('Solibri'),'Automatic','Automatic','AUTHOR');\n");
            exportedSTEPModel.append("FILE_SCHEMA (('" + schema.getName() + "'));\n");
            exportedSTEPModel.append("ENDSEC;\n");
            exportedSTEPModel.append("DATA;\n");

            // write all entity instances
            for (int i = 1; i < stepID; i++)
            {
                exportedSTEPModel.append(STEPStrings.get("#" + i));
            }
            exportedSTEPModel.append("ENDSEC;\n");
            exportedSTEPModel.append("END-ISO-10303-21;\n");

            if (html)
            {
                exportedSTEPModel.append("</PRE>\n");
                exportedSTEPModel.append("</BODY>\n");
                exportedSTEPModel.append("</HTML>\n");
            }

            // Save STEP file with name fileName
            File f = new File(fileName);
            // The file is overwritten and written in the platform default encoding.
            try (FileWriter output = new FileWriter(f))
            {
                output.write(exportedSTEPModel.toString());
            }
        }
        catch (IOException e)
        {
            // The IOException is wrapped in a new IOException and thrown unchecked. Callers
            // receive a checked IOException even though saveModel declares none.
            throw StepInterface.<RuntimeException>sneakyThrow(
                    new IOException("StepInterface#saveModel:" + e));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the checked exception passes without being
        // declared. The RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Returns/(Creates) the STEP-code for the actual IFCEntity The STEP-code is added to Hashtable
     * STEPStrings and returned.
     * 
     * @param IFCEntity The actual IFCEntity
     * @return Returns the step code for the actual IFCEntity
     */
    private String writeReference(Object IFCEntity)
    {
        String step = "";
        String stepNumber = "";
        if (this.identifiers.get(IFCEntity) != null)
        {
            stepNumber = this.identifiers.get(IFCEntity).toString();
        }
        else
        {
            // The number is stored in identifiers before writeEntity runs, so a cycle that leads
            // back to this instance gets the existing number instead of recursing forever. A
            // parent therefore always gets a lower number than the entities it references.
            stepNumber = "#" + stepID;
            stepID++;
            this.identifiers.put(IFCEntity, stepNumber);
            step = toHtmlAnchor(stepNumber) + "=" + writeEntity(IFCEntity);

            // The text goes in only after writeEntity returns, so while nested references are
            // still being written, a number can exist without its text.
            this.STEPStrings.put(stepNumber, step);
        }
        return toHtmlLink(stepNumber);
    }

    /**
     * Writes IFCEntity attributes to string buffer and returns all the string buffer
     * 
     * @param IFCEntity IFCEntity object
     * @return String buffer with IFCEntity attributes
     */
    private String writeEntity(Object IFCEntity)
    {
        StringBuilder step = new StringBuilder();
        Object inst = null;
        Object attr = null;
        String entityName = "";
        inst = IFCEntity;
        entityName = inst.getClass().getName();
        entityName = entityName.substring(entityName.lastIndexOf(".") + 1);
        Schema schema = this.schema;
        EXPRESS_Entity entity = schema.getArrangedExpressEntities().checkEntity(entityName);
        EXPRESS_Attribute attribute = null;
        String type = "";
        boolean begin = false;
        step.append(entityName + "(");
        /* Make STEP sting for this IFCEntity */
        for (int i = 0; i < entity.getAttributes().size(); i++)
        {
            attribute = entity.getAttributes().elementAt(i);
            // The schema attribute at position i is read from the instance's value at the same
            // position. This assumes getAllAttributes() lists values in schema order, inverse and
            // derived slots included.
            attr = ((SuperRoot) inst).getAllAttributes().get(i);
            // Inverse attributes are left out of the output. Derived attributes are handled in the
            // branch below.
            if ((!attribute.isInverse()) && (!attribute.isDerive()))
            {
                if (begin)
                {
                    step.append(",");
                }
                begin = true;
                type = attribute.getType().getName().toUpperCase();
                if (attr != null)
                {
                    if (attribute.getAggregateType().isEmpty())
                    {
                        // The type name is upper-cased before the lookup. A type that names an
                        // entity is written as a "#n" reference; anything else is written inline
                        // by writeValue.
                        if (schema.getArrangedExpressEntities().checkEntity(type) != null)
                        {
                            step.append(writeReference(attr));
                        }
                        else
                        {
                            step.append(writeValue(attr));
                        }
                    }
                    else
                    {
                        // Aggregates are always wrapped in parentheses, so an empty Vector becomes
                        // "()".
                        step.append("(");
                        step.append(writeAggregate(attr));
                        step.append(")");
                    }
                }
                else
                {
                    // A null attribute is written as "$", the STEP mark for an unset value.
                    step.append("$");
                }
            }

            else if (attribute.isDerive()) //handle derive attribute exceptions

            {
                if ("IFCWALL".equals(entityName) || "IFCROOFSLAB".equals(entityName)
                        || "IFCFLOOR".equals(entityName) || "IFCSLAB".equals(entityName))
                {
                    // For these entities a derived attribute becomes a "*" placeholder, written
                    // together with the comma before it.
                    step.append(",*"); //extra derive attribute, add * to step
                }
                else if ("IFCARBITRARYPROFILEDEF".equals(entityName)
                        || "IFCSIUNIT".equals(entityName))
                {
                    // Here the placeholder carries its own comma after it, so the separator
                    // pattern depends on which branch the entity falls into. Derived attributes of
                    // any other entity write nothing at all.
                    step.append("*,");
                }
                else if ("IFCATTDRIVENEXTRUDEDSEGMENT".equals(entityName)
                        && ("SweptArea".equalsIgnoreCase(attribute.getName())
                                || "ExtrudedDirection".equalsIgnoreCase(attribute.getName())))
                {
                    step.append("*,");
                }

            }
        }
        step.append(");\n");

        return step.toString();
    }

    /**
     * Writes the aggregate entities to string buffer and returns all the string buffer
     * 
     * @param a Aggregate object
     * @return String buffer with aggregates
     */

    private StringBuffer writeAggregate(Object a)
    {
        StringBuffer aggregate = new StringBuffer();
        /* If agreggate not empty, add the aggregate entities and "," or "(..)" to step */
        if (((Vector) a).size() != 0)
        {
            Object instanceEntity = null;
            String entityName = "";
            int index = 0;
            for (int i = 0; i < ((Vector) a).size(); i++)
            {
                instanceEntity = ((Vector) a).elementAt(i);
                // Null elements are skipped and produce no output. The comma is keyed to what
                // has been written so far.
                if (instanceEntity != null)
                {
                    entityName = instanceEntity.getClass().getName();
                    index = entityName.lastIndexOf(".");
                    // The simple class name is cut from the fully qualified class name. For
                    // example, "com.x.IfcLabel" gives "IfcLabel".
                    entityName = entityName.substring(index + 1);
                    if (aggregate.length() > 0)
                    {
                        aggregate.append(",");
                    }

                    if (!(Vector.class.isInstance(instanceEntity)))
                    {
                        // Elements whose class is a schema type are written inline. Anything else
                        // is treated as an entity and becomes a "#n" reference.
                        if (this.schema.getExpressTypes().checkType(entityName) != null)
                        {
                            aggregate.append(writeValue(instanceEntity));
                        }
                        else
                        {
                            aggregate.append(writeReference(instanceEntity));
                        }
                    }
                    else // Aggregate inside aggregate
                    {
                        // A nested Vector becomes a nested list, for example ((#1,#2),(#3)).
                        aggregate.append("(");
                        aggregate.append(writeAggregate(instanceEntity));
                        aggregate.append(")");
                    }
                }
            }
        }
        return aggregate;
    }

    /**
     * Writes the value item to string buffer and returns all the string buffer
     * 
     * @param item Object item, where the item value is taken
     * @return String buffer with item value
     */
    private StringBuffer writeValue(Object item)
    {
        StringBuffer val = new StringBuffer();
        // If item is NULL, write $
        if (item != null)
        {
            int index = 0;
            EXPRESS_Type expt = null;
            Object selvalue = null;
            Object attr = null;
            String entityName = "";

            // getClass().toString() has the form "class com.x.IfcLabel", so the text after the
            // last dot is the simple class name.
            entityName = item.getClass().toString();
            index = entityName.lastIndexOf(".");
            entityName = entityName.substring(index + 1);
            expt = this.schema.getExpressTypes().checkType(entityName);


            if (expt != null)
            {
                try
                {

                    if (StringUtils.equals(expt.getType(), "SELECT"))
                    {
                        // Only the first listed item of the SELECT is used to choose the form. If
                        // it is a defined type, the value is written with its type name, such as
                        // IFCLABEL('abc'). Otherwise the wrapped value is taken to be an entity
                        // and written as a reference.
                        if (this.schema.getExpressTypes()
                                .checkType(((EXPRESS_NamedDataType) expt.getItems().elementAt(0))
                                        .getName()) != null)

                        {
                            // Get the attribute value
                            selvalue = ((SuperRoot) item).getAllAttributes().get(0);
                            // Get the attribute's name
                            entityName = selvalue.getClass().toString();
                            index = entityName.lastIndexOf(".");
                            entityName = entityName.substring(index + 1);
                            // Get the expressType of the attribute
                            EXPRESS_Type realtype = this.schema.getExpressTypes()
                                    .checkType(entityName);
                            val.append(realtype.getName() + "(");
                            val.append(writeValue(selvalue));
                            val.append(")");
                        }
                        else
                        {
                            attr = ((SuperRoot) item).getAllAttributes().get(0);

                            val.append(writeReference(attr));
                        }
                    }
                    else if (StringUtils.equals(expt.getType(), "TYPE"))
                    {
                        // A defined TYPE is unwrapped and only its underlying value is written,
                        // with no type name.
                        attr = ((SuperRoot) item).getAllAttributes().get(0);
                        val.append(writeValue(attr));

                    }
                    else if (StringUtils.equals(expt.getType(), "ENUMERATION"))
                    {
                        attr = ((SuperRoot) item).getAllAttributes().get(0);
                        // Enumeration literals are written between dots, for example .ELEMENT.
                        val.append(".");
                        val.append(writeValue(attr));
                        val.append(".");
                    }

                    else if (StringUtils.equals(expt.getType(), "SIMPLE"))
                    {
                        val.append(writeSimpleValue(item));
                    }
                    /* Intermediate types between entities */
                    else
                    {
                        // Any other kind of type is unwrapped through its first attribute and
                        // written recursively.
                        attr = ((SuperRoot) item).getAllAttributes().get(0);
                        val.append(writeValue(attr));

                    }
                }
                catch (Exception e)
                {
                    // The error is logged and rethrown, so no file is written with this value
                    // incomplete.
                    log.error("Error writing STEP-file: ", e);
                    throw StepInterface.<RuntimeException>sneakyThrow(e);
                }
            }
            else
            {
                // Vector values are written as aggregates
                if ("Vector".equals(entityName))
                {
                    val.append("(");
                    val.append(writeAggregate(item));
                    val.append(")");
                }
            }

        }
        else
        {
            // A null item is written as "$".
            val.append("$");
        }
        return val;
    }

    /**
     * Writes the string value of a simple item.
     * 
     * @param item Object item, where the value is taken
     * @return String buffer with the item's string value
     */
    private StringBuffer writeSimpleValue(Object item)
    {
        StringBuffer val = new StringBuffer();
        val.append(((EXPRESS_SIMPLE) item).getStringValue());
        return val;
    }

    private String toHtmlAnchor(String reference)
    {
        if (html)
        {
            // With html set, each definition line becomes a named anchor and each reference
            // becomes a link to that anchor, so the page can be navigated. Without html, both are
            // just "#n".
            return "<A NAME=\"" + reference + "\">" + reference + "</A>";
        }
        else
        {
            return reference;
        }
    }

    private String toHtmlLink(String reference)
    {
        if (html)
        {
            return "<A HREF=\"#" + reference + "\">" + reference + "</A>";
        }
        else
        {
            return reference;
        }
    }

    // Dummy methods to be overriden

    /**
     * Dummy method to be overriden
     */
    public TransformationMatrix getCoordinateSystem(String productid)
    {
        // Callers treat null as "no coordinate system" and skip setting one.
        return null;
    }

    /**
     * Dummy method to be overriden
     */
    public GEntity getProductShape(String productid, SEntity entity, Class type)
    {
        // A null result makes importIfcGeometry move on to the next geometry class.
        return null;
    }

    public BoundingBox getBoundingBox(String productid)
    {
        return null;
    }

    /**
     * Dummy method to be overriden
     */
    public Vector getConnects(String relatingObject)
    {
        return null;
    }

    /**
     * Dummy method to be overriden
     */
    public Vector getContains(String relatingObject)
    {
        // importIfcRelation expects this Vector to end with a Boolean and to have the relating id
        // at element 0.
        return null;
    }

    /**
     * Dummy method to be overriden
     */
    public Vector getVoids(String relatingObject)
    {
        return null;
    }

    /**
     * Dummy method to be overriden
     */

    public Vector getFills(String relatingObject)
    {
        return null;
    }

    /**
     * Dummy method to be overriden
     */
    public Vector getConnectsPathElements(String relatingObject)
    {
        return null;
    }

    /**
     * Dummy method to be overriden
     */
    public Vector getSeparatesSpaces(String relatingObject)
    {
        return null;
    }

    /**
     * Dummy method to be overriden
     */
    @Override
    public abstract void export(Component parent, IfcFactory factory);

    /**
     * By default this does nothing.
     */
    @Override
    public void importModel(SModel model)
    {

    }

    // ///////////////////////////////////////////////////////////////////////////

    protected SMaterial getMaterialWithName(ArrayList materials, String name)
    {
        // With no list, nothing is looked up or created.
        if (materials == null)
        {
            return null;
        }

        // This is a linear search by exact name, and name must not be null. A missing name creates
        // a new material and appends it to the list, so later calls with the same name return that
        // same instance.
        for (Object object : materials)
        {
            SMaterial material = (SMaterial) object;
            if (name.equals(material.name.getValue()))
            {
                return material;
            }
        }
        SMaterial material = getModel().create(SMaterial.class);
        material.name.setValue(name, true);
        materials.add(material);

        return material;
    }

    protected void removeUnexistingMaterials(ArrayList oldExistingMaterials,
            ArrayList newExistingMaterials)
    {
        if (oldExistingMaterials == null)
        {
            return;
        }

        Iterator iter = oldExistingMaterials.iterator();
        while (iter.hasNext())
        {
            SMaterial material = (SMaterial) iter.next();
            String name = material.name.getStringValue();
            // newExistingMaterials holds names, not SMaterial objects. Materials without a name
            // are always dropped.
            if ((name == null) || !newExistingMaterials.contains(name))
            {
                // Removing through the iterator keeps the loop valid. delete() also takes the
                // material out of the model.
                iter.remove();
                material.delete();
            }
        }
    }

    public void importIfcProject(String projectid, String name, String phase)
    {
        SProject siteObject = (SProject) getComponentInstance(SProject.class, projectid);
        if (name != null)
        {
            siteObject.label.setValue(name, true);
        }
        if (phase != null)
        {
            siteObject.phase.setValue(phase, true);
        }
    }

    /**
     * Imports IFC Site.
     * 
     * @param siteid IFC site's id
     * @param grossarea IFC site's gross area
     * @param perimeter IFC site's perimeter
     * @param name IFC site's name
     * @return The created SSite instance.
     */
    public SSite importIfcSite(String siteid, double grossarea, double perimeter, String name)
    {
        SSite siteObject = (SSite) getComponentInstance(SSite.class, siteid);
        // Unlike the other importers, the site sets area, perimeter and label even when they are
        // zero or null.
        siteObject.area.setValue(grossarea, true);
        siteObject.perimeter.setValue(perimeter, true);
        siteObject.label.setValue(name, true);

        importIfcCoordinateSystem(siteid, siteObject);
        return siteObject;
    }

    /**
     * Simulates the importing of IFC building.
     * 
     * @param buildingid IFC building's id
     * @param name IFC building's name
     * @param area IFC building's area
     * @param volume IFC building's volume
     * @param buildingType IFC building's type
     */
    public SBuilding importIfcBuilding(String buildingid, String name, double area, double volume,
            String buildingType)
    {
        // Create new building into model.
        SBuilding ifcBuilding = (SBuilding) getComponentInstance(SBuilding.class, buildingid);

        // Import building data.
        if (area > 0.0)
        {
            ifcBuilding.grossArea.setValue(area, true);
        }
        if (volume > 0.0)
        {
            ifcBuilding.volume.setValue(volume, true);
        }
        if (name != null)
        {
            ifcBuilding.label.setValue(name, true);
        }
        importIfcCoordinateSystem(buildingid, ifcBuilding);
        return ifcBuilding;
    }

    /**
     * Imports IFC BuildingStoreys.
     * 
     * @param storeyid IFC BuildingStorey's id
     * @param storeyName IFC BuildingStorey's name
     * @param storeyArea IFC BuildingStorey's area
     * @param storeyHeight IFC BuildingStorey's height
     * @param storeyVolume IFC BuildingStorey's volume
     */
    public SBuildingStorey importIfcBuildingStorey(String storeyid, String storeyName,
            Double storeyArea, Double storeyHeight, Double storeyVolume)
    {
        // Create new building storey into model.
        SBuildingStorey ifcBuildingStorey = (SBuildingStorey) getComponentInstance(
                SBuildingStorey.class, storeyid);

        // Null values are skipped, and a blank storey name leaves the name unset.
        if (storeyArea != null)
        {
            ifcBuildingStorey.area.setValue(storeyArea, true);
        }
        if (storeyHeight != null)
        {
            ifcBuildingStorey.height.setValue(storeyHeight, true);
        }
        if (storeyVolume != null)
        {
            ifcBuildingStorey.volume.setValue(storeyVolume, true);
        }
        if ((storeyName != null) && !storeyName.trim().isEmpty())
        {
            ifcBuildingStorey.name.setValue(storeyName, true);
        }
        importIfcCoordinateSystem(storeyid, ifcBuildingStorey);
        return ifcBuildingStorey;
    }

    /**
     * Imports IFC space.
     * 
     * @param spaceid IFC space's id
     * @param name IFC space's name
     * @param number IFC space's number
     * @param area IFC space's area
     * @param height IFC space's height
     * @param perimeter IFC space's perimeter
     * @param volume IFC space's volume
     * @param typeName IFC space's type
     */
    public SSpace importIfcSpace(String spaceid, String name, String number, double area,
            double height, double perimeter, double volume, String typeName)
    {
        // Create a new space.
        SSpace ifcSpace = (SSpace) getComponentInstance(SSpace.class, spaceid);

        // Import values.
        if (area > 0.0)
        {
            ifcSpace.area.setValue(area, true);
        }
        if (height > 0.0)
        {
            ifcSpace.height.setValue(height, true);
        }
        if (perimeter > 0.0)
        {
            ifcSpace.perimeter.setValue(perimeter, true);
        }
        if (volume > 0.0)
        {
            ifcSpace.volume.setValue(volume, true);
        }
        if (name != null)
        {
            ifcSpace.name.setValue(name, true);
        }
        if (number != null)
        {
            ifcSpace.spaceNumber.setValue(number, true);
        }

        // An empty type name creates no SSpaceType.
        if ((typeName != null) && !"".equals(typeName))
        {
            final SSpaceType spaceType = importType(SSpaceType.class, typeName);
            ifcSpace.type.setValue(spaceType, true);
        }

        importIfcCoordinateSystem(spaceid, ifcSpace);
        return ifcSpace;
    }

    public void importIfcSpaceBoundary(String boundaryId, double area, Vector relatedElementIds,
            boolean physical, Vector connectGeometryEntities)
    {
        SSpaceBoundary b = (SSpaceBoundary) getComponentInstance(SSpaceBoundary.class, boundaryId);

        // Only the area and the physical flag are stored on the boundary.
        b.area.setValue(area, true);
        b.isPhysical.setValue(physical, true);
    }

    /**
     * Simulates the importing of IFC wall's dimensions.
     * 
     * @param wallid IFC wall's id
     * @param volume IFC wall's volume
     */
    public void importIfcWall(String wallid, double volume)
    {
        SWall wallObject = (SWall) getComponentInstance(SWall.class, wallid);

        // Only exactly zero is skipped here, so a negative volume is stored. Beams and columns
        // require a positive volume.
        if (volume != 0)
        {
            wallObject.volume.setValue(volume, true);
        }

        importIfcCoordinateSystem(wallid, wallObject);
    }

    /**
     * Simulates the importing of IFC Column and its dimensions.
     * 
     * @param columnId IFC Column's id
     * @param depth
     * @param volume IFC Column's volume
     * @param height
     * @param typeName
     */
    public void importIfcColumn(String columnId, double depth, double volume, double height,
            String typeName)
    {
        SColumn columnObject = (SColumn) getComponentInstance(SColumn.class, columnId);

        // If no column instance is available, nothing is set.
        if (columnObject != null)
        {
            if (volume > 0.0)
            {
                columnObject.volume.setValue(volume, true);
            }

            importIfcCoordinateSystem(columnId, columnObject);
        }
    }

    /**
     * Simulates the importing of IFC Beam and its dimensions.
     * 
     * @param beamID
     * @param width
     * @param volume
     * @param height
     * @param typeName
     */
    public void importIfcBeam(String beamID, double width, double volume, double height,
            String typeName)
    {
        SBeam beamObject = (SBeam) getComponentInstance(SBeam.class, beamID);

        if (volume > 0.0)
        {
            beamObject.volume.setValue(volume, true);
        }

        importIfcCoordinateSystem(beamID, beamObject);
    }

    /**
     * Imports manufacturer information.
     * 
     * @param terminalObBoxId
     * @param manufacturer
     * @param name
     * @param objectType
     */
    public void importIfcManufacturerInformation(String terminalObBoxId,
            SOrganization manufacturer, String name, String objectType)
    {
        SManufacturerInformation manufacturerInformation = (SManufacturerInformation) getComponentInstance(
                SManufacturerInformation.class, terminalObBoxId);
        if (manufacturerInformation != null)
        {
            if (manufacturer != null)
            {
                manufacturerInformation.manufacturer.setValue(manufacturer, true);
            }
            if (name != null)
            {
                manufacturerInformation.label.setValue(name, true);
            }
            if (objectType != null)
            {
                manufacturerInformation.reference.setValue(objectType, true);
            }
        }
    }

    /**
     * Simulates the importing of Organisation.
     * 
     * @param organizationName
     */
    public SOrganization importIfcOrganization(String organizationName)
    {
        SOrganization organization;
        // Organizations are looked up by name first, so each name maps to one SOrganization,
        // created on first use.
        nameFilter.setEntityClass(SOrganization.class);
        nameFilter.setValue(organizationName);
        organization = getModel().find(SOrganization.class, nameFilter);
        if (organization != null)
        {
            return organization;
        }

        organization = getModel().create(SOrganization.class);
        organization.name.setValue(organizationName, true);

        return organization;
    }

    /**
     * Simulates the importing of IFC Window.
     * 
     * @param windowId IFC window's id
     */
    public void importIfcWindow(String windowId)
    {
        SWindow windowObject = (SWindow) getComponentInstance(SWindow.class, windowId);

        importIfcCoordinateSystem(windowId, windowObject);
    }

    /**
     * Simulates the importing of IFC Opening.
     * 
     * @param openingId IFC opening's id
     * @param area IFC opening's area
     */
    public void importIfcOpening(String openingId, double area)
    {
        SOpening openingObject = (SOpening) getComponentInstance(SOpening.class, openingId);

        this.getSchema();
        if (area > 0.0)
        {
            openingObject.area.setValue(area, true);
        }

        // Openings outside IFC2X3 are over-dimensioned; IFC2X3 openings cut profile holes.
        final boolean onlyCutVoidedProfile = !this.getSchema().getName().startsWith("IFC2X3");
        openingObject.setOverDimension(onlyCutVoidedProfile);

        // The two flags are always opposite: over-dimensioned openings do not cut profile holes.
        openingObject.setCutProfileHoles(!onlyCutVoidedProfile);

        importIfcCoordinateSystem(openingId, openingObject);
    }

    /**
     * Simulates the importing of IFC Door.
     * 
     * @param doorId IFC door's id
     */
    public void importIfcDoor(String doorId)
    {
        SDoor doorObject = (SDoor) getComponentInstance(SDoor.class, doorId);

        importIfcCoordinateSystem(doorId, doorObject);
    }

    /**
     * Simulates the importing of IFC Slab's dimensions.
     * 
     * @param slabId IFC slab's id
     * @param area IFC slab's area
     * @param volume IFC slab's volume
     * @param slabType
     */
    public void importIfcSlab(String slabId, double area, double volume, String slabType)
    {
        SSlab slabObject = (SSlab) getComponentInstance(SSlab.class, slabId);

        // Slabs keep negative area and volume and skip only zero.
        if (area != 0)
        {
            slabObject.area.setValue(area, true);
        }
        if (volume != 0)
        {
            slabObject.volume.setValue(volume, true);
        }

        importIfcCoordinateSystem(slabId, slabObject);
    }

    /**
     * Simulates the importing of IFC Roof's dimensions.
     * 
     * @param roofId IFC roof's id
     * @param area IFC roof's area
     * @param volume IFC roof's volume
     */
    public SRoof importIfcRoof(String roofId, double area, double volume)
    {
        SRoof roofObject = (SRoof) getComponentInstance(SRoof.class, roofId);

        if (area != 0)
        {
            roofObject.area.setValue(area, true);
        }
        if (volume != 0)
        {
            roofObject.volume.setValue(volume, true);
        }

        importIfcCoordinateSystem(roofId, roofObject);
        return roofObject;
    }

    /**
     * Simulates the importing of IFC coordinate system of an element and sets the coordinate
     * systems for the renlerex object corresponding to IFC element.
     */
    public void importIfcCoordinateSystem(String productId, SEntity entity)
    {
        try
        {
            TransformationMatrix matrix = getCoordinateSystem(productId);
            if (matrix != null)
            {
                // The coordinate system is added to the model before the entity refers to it.
                CoordinateSystem cs = new CoordinateSystem(entity, matrix);
                getModel().add(cs);
                entity.setCoordinateSystem(cs);
            }
        }
        catch (Exception e)
        {
            // Failures are printed and swallowed, and the entity keeps its previous coordinate
            // system.
            System.out.println(e);
        }
    }

    // The following geometric primitive types are supported, in the specified order of
    // precedence: Extrusion, BREP, Bounding Box. Once a primitive is successfully imported, the
    // other primitive types will not be imported.
    private static final Class<?>[] geometryClasses = new Class[] {
            Extrusion.class, BoundaryRepresentation.class, BoundingBox.class
    };

    /**
     * Adds the geometry to the entity's model, replacing it with a mapped geometry when an equal
     * geometry is already cached.
     * 
     * @param geometry
     * @param entity
     * @return The geometry set on the entity, or null if none was given
     */
    protected GEntity addGeometry(GEntity geometry, SEntity entity)
    {
        if (geometry != null)
        {
            geometry.setParent(entity);
            geometry.origin.setValue(entity.getCoordinateSystem(), true);

            boolean needToAddToCache = false;
            // Mapped geometries never go into the cache. Only source geometries are looked up or
            // cached.
            if (!(geometry instanceof MappedGeometry))
            {
                GEntity cashedGeometry = Java3dPlugin.getInstance().getGeometryCache()
                        .getGEntity(geometry);
                // When the cache returns this very instance, it is already cached and is added to
                // the model unchanged.
                if (cashedGeometry != geometry)
                {
                    if (cashedGeometry != null)
                    {
                        // An equal geometry already set on the same entity is reused. The new
                        // instance is then neither added to the model nor cached.
                        if (cashedGeometry.getParent() == entity)
                        {
                            return cashedGeometry;
                        }

                        // The transformation and material info are read before delete(), so the
                        // mapped geometry that replaces the deleted one can keep them.
                        TransformationMatrix tmpTransformation = geometry.getTransformation();
                        MaterialInfo tmpImportedMaterialInfo = geometry.getImportedMaterialInfo();

                        geometry.delete();

                        // An equal geometry owned by another entity is shared through a
                        // MappedGeometry instead of being stored twice.
                        geometry = new MappedGeometry(entity, cashedGeometry);
                        geometry.setImportedMaterialInfo(tmpImportedMaterialInfo);
                        geometry.setTransformation(tmpTransformation);
                        geometry.origin.setValue(entity.getCoordinateSystem(), true);
                    }
                    else
                    {
                        needToAddToCache = true; // 'original' instance, caching after adding to
                                                 // model
                    }
                }
            }

            entity.getModel().add(geometry);
            entity.setGeometry(geometry);

            if (needToAddToCache)
            {
                Java3dPlugin.getInstance().getGeometryCache().addGEntity(geometry);
            }
        }

        return geometry;
    }

    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Tries to import the geometry for a product by trying all possible GEntities. The first one
     * found will be used.
     * 
     * @param productId IFC product id
     * @param entity Renlerex SEntity generated for an IFC product
     * @return The product's geometry
     */
    public GEntity importIfcGeometry(String productId, SEntity entity)
    {
        GEntity geometry = null;
        try
        {
            int i = 0;
            // Find the first geometry that can be found for the product.
            while ((i < geometryClasses.length) && (geometry == null))
            {
                // The classes are tried in the precedence order of geometryClasses. The first
                // non-null shape wins, and the remaining classes are not asked.
                geometry = getProductShape(productId, entity, geometryClasses[i]);
                i++;
            }

            if (geometry != null)
            {
                geometry = addGeometry(geometry, entity);
            }
            else
            {
                // When no shape is found, any geometry the entity already had is removed.
                entity.removeGeometry();
            }
        }
        catch (Exception e)
        {
            // The exception is printed and swallowed. The geometry returned is whatever was
            // assigned when it was thrown, possibly null.
            System.out.println("Exception during geometry import for:" + entity);
            e.printStackTrace();
        }

        return geometry;
    }

    public void importIfcBoundingBox(String productId, SEntity entity)
    {
        try
        {
            BoundingBox bbox = getBoundingBox(productId);
            if (bbox != null)
            {
                bbox.setParent(entity);

                // We need to set up the Coordinate System on the new Bounding Box.
                CoordinateSystem cs = entity.getCoordinateSystem();
                bbox.origin.setValue(cs, true);

                entity.getModel().add(bbox);
                // The box is added next to any existing geometry, not set in place of it, and it
                // bypasses the geometry cache.
                entity.addGeometry(bbox);
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Simulates the importing of IFC related elements.
     */
    public void importIfcRelation(String relationName, String globalid)
    {
        Vector relatedElementsIds = null;
        SEntity relatingSE = null;
        SEntity relatedSE = null;
        Class rclass = null;
        boolean entityContains = false;

        // Get the relationships from identifier hashtable
        if (relationName.endsWith("IFCRELCONNECTSELEMENTS"))
        {
            rclass = SConnects.class;
            relatedElementsIds = getConnects(globalid);
        }
        else if (relationName.endsWith("IFCRELCONTAINS"))
        {
            relatedElementsIds = getContains(globalid);
            int c1 = relatedElementsIds.size();
            // For contains relations, the getter appends a Boolean as the last element. True
            // selects SContainsReferenced and false selects SContains.
            entityContains = (Boolean) relatedElementsIds.elementAt(c1 - 1);
            if (!entityContains)
            {
                rclass = SContains.class;
            }
            else
            {
                rclass = SContainsReferenced.class;
            }
            // The flag is removed before the ids are enumerated, because each remaining element is
            // cast to String.
            relatedElementsIds.remove(c1 - 1);
        }
        else if (relationName.endsWith("IFCRELVOIDSELEMENT"))
        {
            rclass = SVoids.class;
            relatedElementsIds = getVoids(globalid);
        }
        else if (relationName.endsWith("IFCRELFILLSELEMENT"))
        {
            rclass = SFills.class;
            relatedElementsIds = getFills(globalid);
        }
        else if (relationName.endsWith("IFCRELSEPARATESSPACES"))
        {
            rclass = SProvides.class;
            relatedElementsIds = getSeparatesSpaces(globalid);
        }
        else if (relationName.endsWith("IFCRELCONNECTSPATHELEMENTS"))
        {
            rclass = SConnectsPathElements.class;
            relatedElementsIds = getConnectsPathElements(globalid);
        }

        // An unmatched relation name leaves rclass null, and nothing is related. Ids that were not
        // imported are skipped.
        if ((rclass != null) && (relatedElementsIds != null))
        {
            // Element 0 is the relating object. It also comes up again in the loop below, where
            // the relatingSE != relatedSE check keeps it from being related to itself.
            String relatingId = (String) relatedElementsIds.elementAt(0);
            if (getModel().getImportedObjects().containsKey(relatingId))
            {
                relatingSE = getModel().getImportedObjects().get(relatingId);
            }

            // Iteration through the vector of related elements
            Enumeration e = relatedElementsIds.elements();
            while (e.hasMoreElements())
            {
                relatedSE = null;
                globalid = (String) e.nextElement();
                if (getModel().getImportedObjects().containsKey(globalid))
                {
                    relatedSE = getModel().getImportedObjects().get(globalid);
                    if ((relatedSE != null) && (relatingSE != null) && (relatingSE != relatedSE))
                    {
                        relatingSE.relate(rclass, relatedSE);
                    }
                }
            }
        }
    }

    public void importIfcCoordinateSystemRelation(String partId, String partOfId)
    {
        SEntity seFrom = null;
        SEntity seTo = null;
        if (getModel().getImportedObjects().containsKey(partId))
        {
            seFrom = getModel().getImportedObjects().get(partId);
        }
        if (getModel().getImportedObjects().containsKey(partOfId))
        {
            seTo = getModel().getImportedObjects().get(partOfId);
        }
        if ((seFrom != null) && (seTo != null))
        {
            CoordinateSystem fromCs = seFrom.getCoordinateSystem();
            CoordinateSystem toCs = seTo.getCoordinateSystem();
            if ((toCs != null) && (fromCs != null))
            {
                // The coordinate system of the partId entity gets the partOfId entity's coordinate
                // system as its origin. Nothing changes unless both entities were imported and
                // both have a coordinate system.
                fromCs.origin.setValue(toCs, true);
            }
        }
    }

    /**
     * This filter is shared by all instances and is reconfigured on every importIfcOrganization
     * call.
     */
    private static final PropertyValueEqualsFilter nameFilter = new PropertyValueEqualsFilter(
            "name", null, false);

    private static int uniqueCounter = 0;
    /**
     * If the user.name property is not set, "nobody" takes its place in every id.
     */
    private static final String userName = System.getProperty("user.name", "nobody");
    private static long lastTimeMillis = 0;

    public static String getQuotedGloballyUniqueId()
    {
        String guid = getGloballyUniqueId();
        final StringBuilder sb = new StringBuilder(guid.length() + 2);
        // Single quotes make the id a STEP string literal, for example 'x' for x.
        sb.append('\'');
        sb.append(guid);
        sb.append('\'');

        return sb.toString();
    }

    public static String getGloballyUniqueId()
    {
        // Here we generate a fake identifier.
        long timeMillis = System.currentTimeMillis();
        // Calls within the same millisecond are told apart by a counter that resets when the clock
        // moves on. For example, two calls at 1700000000000 ms by user "user" give
        // "0user1700000000000" and "1user1700000000000".
        if (timeMillis == lastTimeMillis)
        {
            uniqueCounter++;
        }
        else
        {
            uniqueCounter = 0;
        }
        lastTimeMillis = timeMillis;
        return new String(uniqueCounter + userName + timeMillis);
    }

}
