package com.renlerex.ifc.express;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Class containing information about an EXPRESS schema. Includes methods to read a stored schema
 * object, output the schema object to a file, and also generate the Java class files that
 * correspond to the EXPRESS schema.
 * 
 */
public class Schema implements Cloneable, Serializable {
    
    private static final long serialVersionUID = 2063232600846500888L;
    private static ResourceBundle res = ResourceBundle.getBundle("com.renlerex.ifc.express.Schema");
    
    private String schemaName;

    private String originalSchemaString = "N/A";

    private EXPRESS_Entity_Vector arrangedEntities = new EXPRESS_Entity_Vector();

    private EXPRESS_Type_Vector eTypes = new EXPRESS_Type_Vector();

    /**
     * A list of the all the entities in the schema, which makes accessing the schema easier. The
     * key to the hashtable is the name of the entity in upper case and value is the entity.
     */
    private HashMap<String, EXPRESS_Entity> entityNames = new HashMap<>(2003, 0.9f);

    private final HashMap<String, Vector<String>> selectFunctions = new HashMap<>();

    public Schema() {
        this.schemaName = null;
    }

    public Schema(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getName() {
        return this.schemaName;
    }

    public void setName(String name_) {
        this.schemaName = name_;
    }

    public void setOriginalSchemaString(String expressString_) {
        this.originalSchemaString = expressString_;
    }

    /**
     * Gets the ordered collection of all the entities in the schema.
     * 
     * @return <code>EXPRESS_Entity_Vector</code>
     */
    public EXPRESS_Entity_Vector getArrangedExpressEntities() {
        return this.arrangedEntities;
    }

    /**
     * Gets the entity with the given name from the schema.
     * 
     * @param targetClassName Name of the entity
     * @return The entity, or <code>null</code> if not found.
     */
    public EXPRESS_Entity getEntityWithName(String targetClassName) {
        return this.entityNames.get(targetClassName);
    }

    /**
     * Gets all the types defined in the Express file
     * 
     * @return <code>EXPRESS_Type_Vector</code>
     */
    public EXPRESS_Type_Vector getExpressTypes() {
        return this.eTypes;
    }

    /**
     * Gets the string that corresponds to the schema definition. Defaults to "N/A".
     * 
     * @return <code>String</code>
     */
    public String getOriginalSchemaString() {
        return this.originalSchemaString;
    }

    /**
     * Reads the schema from the named file in the specified directory. The schema will be read from
     * the file stored in the schema directory as the provided schema name plus the ".sch"
     * extension.
     * <p>
     * If the schema file is not found in the directory then it will be read from the class path
     * as a Java resource.
     * 
     * @param schemaDirectory File directory to look for a ".sch" file match.
     * @param schemaName Name of the schema to read.
     * @throws Exception
     */
    public void readSchema(File schemaDirectory, String schemaName) throws Exception {

        // Check first whether the schema file can be found.
        String schemaFileName = schemaName + ".sch";
        File file = new File(schemaDirectory, schemaFileName);
        if (file.exists() && file.canRead()) {
            readSchema(new FileInputStream(file));
        } else {
            InputStream resourceAsStream = getClass().getResourceAsStream("/" + schemaFileName);
            if (resourceAsStream == null) {
                throw new IOException("Schema " + schemaName + " is not available as a resource stream nor file.");
            }
            readSchema(resourceAsStream);
        }
    }

    /**
     * Reads the schema from the input stream.
     * 
     * @param input Input stream to read the information from.
     * @throws Exception
     */
    private void readSchema(InputStream input) throws Exception {
        try (InputStream bufferedInput = new BufferedInputStream(input);
                ObjectInputStream in = new ObjectInputStream(bufferedInput)) {
            // Must read in same order as written in writeSchema
            this.schemaName = (String) in.readObject();
            this.entityNames = (HashMap) in.readObject();
            this.eTypes = (EXPRESS_Type_Vector) in.readObject();

            in.close();
        }
    }

    /**
     * Write the schema information.
     * 
     * @param fileName File name to write the schema information (usually it should have ".sch"
     *            extension)
     * @throws IOException
     */
    public void writeSchema(String fileName) throws IOException {
        // remove rules from the entities (this makes the schema file
        // smaller
        // while Java classes can still check rules if necessary)
        Iterator<EXPRESS_Entity> iter = this.arrangedEntities.iterator();
        while (iter.hasNext()) {
            EXPRESS_Entity tempEntity = iter.next();
            tempEntity.getRules().clear();
            // register the entity under its upper case name
            this.entityNames.put(tempEntity.name.toUpperCase(), tempEntity);
        }

        ObjectOutputStream out = null;
        try {
            // open file, also in a buffer for better writing performance
            OutputStream fileOutput = new FileOutputStream(fileName);
            OutputStream bufferedOutput = new BufferedOutputStream(fileOutput);
            out = new ObjectOutputStream(bufferedOutput);

            // write the useful information and not the comments or
            // other information
            out.writeObject(this.schemaName);
            out.writeObject(this.entityNames);
            out.writeObject(this.eTypes);

            // flush also related buffers
            out.flush();

            // close file
            out.close();
        } finally {

            if (out != null) {
                // close also streams if possible
                out.close();
            }
        }
    }

    /**
     * Writes the java source files to a package folder under the given directory.
     * 
     * @param currDir the directory where package folder will be created.
     * @param packageName the package for which the java source files should be written
     */
    public void writeJavaFile(String currDir, String packageName) {
        if (currDir == null) {
            currDir = new String(".");
        }
        File currentDirectory = new File(currDir);
        SCHEMA_Dependencies dependencies = new SCHEMA_Dependencies();

        // create folder for package classes if not exists
        File newDirectory = new File(currentDirectory, packageName.replace('.', File.separatorChar));
        newDirectory.mkdirs();
        currDir = newDirectory.getPath() + File.separator;
        
        populateSelectFunctions();

        // IFC4 and later use generic lists for aggregates (as IfcFactory.isGenericsInUse tells the
        // parser), the older schemas a "_VECTOR" class per element type.
        if (!getName().toUpperCase().startsWith("IFC4")) {
            createVectorClasses(currDir, packageName);
        }

        // Write SELECT types as interfaces.
        createSelectAsInterfaces(currDir, packageName);
        
        // Create primitive classes
        for (int i = 0; i < this.eTypes.size(); i++) {
            // write the schema types
            EXPRESS_Type etype = this.eTypes.elementAt(i);
            String superType = etype.getType();

            if (superType.equals("STRING")
                    || superType.equals("BINARY")
                    || superType.equals("LOGICAL")
                    || superType.equals("BOOLEAN")
                    || superType.equals("INTEGER")
                    || superType.equals("NUMBER")
                    || superType.equals("REAL")
                    || superType.equals("ENUMERATION")) {
                
                createClassExtendingPrimitive(currDir, packageName, etype);
            }
        }

        // Next create the non-primitive types.
        for (int i = 0; i < this.eTypes.size(); i++) {
            // write the schema types
            EXPRESS_Type etype = this.eTypes.elementAt(i);
            String superType = etype.getType();
            etype = this.eTypes.elementAt(i);

            String typeName = etype.getName();
            String typeNameUpperCase = typeName.toUpperCase();

            if (!(superType.equals("SIMPLE")
                    || superType.equals("SELECT")))
                if (!(superType.equals("STRING")
                        || superType.equals("BINARY")
                        || superType.equals("LOGICAL")
                        || superType.equals("BOOLEAN")
                        || superType.equals("INTEGER")
                        || superType.equals("NUMBER")
                        || superType.equals("REAL")
                        || superType.equals("ENUMERATION"))) {
                    
                    // if the type is none of the primitive types,
                    // then go for writing classes
                    createNonPrimitiveTypes(currDir, packageName, etype, superType.toUpperCase(), typeName, typeNameUpperCase);
                }
        }

        // start create java files
        EXPRESS_Entity_Vector javaEntities = new EXPRESS_Entity_Vector();
        StringBuffer javaFile = null;
        javaEntities = (EXPRESS_Entity_Vector) this.arrangedEntities.clone();

        // iterate all entities
        for (EXPRESS_Entity entity : javaEntities) { // NOPMD
            
            // to write get and set functions
            javaFile = new StringBuffer(2000);

            if (!entity.isDefined() || entity.isSimple()) {
                // if entity is not defined then continue
                continue;
            }

            String typeName = entity.getName().toUpperCase();
            String superType = "SuperRoot";
            // the entity must be a subtype
            if (entity.getSuperEntity().size() == 1) {
                EXPRESS_Entity superentity = entity.getSuperEntity().get(0);
                superType = superentity.getName().toUpperCase();
            } else if (entity.getSuperEntity().size() > 1) {
                throw new IllegalStateException("More than one super classes!");
            }
            createCommentAndClassDef(packageName, typeName, superType, typeName.toUpperCase(), javaFile);

            // iterate all attributes
            for (int index = 0; index < entity.getAttributes().size(); index++) {
                EXPRESS_Attribute attribute = entity.getAttributes().elementAt(index);
                // no need to add inherited attributes
                if ((attribute.isInherited())
                        && (!attribute.getInheritedFrom().getAttributes().checkAttribute(attribute.getName())
                                .isRedefined())) {
                    continue;
                }

                // create Java attribute
                String attributeName = getParameterName(attribute);
                String attributeType = attribute.getAttributeType();
                if (!attribute.isAggregate()) {
                    if (!attribute.isDerive()) {
                        javaFile.append(getString("singletonAttribute", attributeType, attributeName));
                    }
                } else if (!attribute.isDerive()) {
                    // the aggregate must be vector
                    if (attribute.isInverse()) {
                        javaFile.append(getString("inverseVectorAttribute", attribute.getAggregateParameter(), attributeName));
                    } else {
                        javaFile.append(getString("vectorAttribute", attribute.getAggregateParameter(), attributeName));
                    }
                }
            }
            javaFile.append(dependencies.readSchemaDependentAttributes(getName(), entity.getName()));
            javaFile.append("\n\n");

            // iterate all rules
            for (int index = 0; index < entity.getRules().size(); index++) {
                EXPRESS_Rule rule = (EXPRESS_Rule) entity.getRules().elementAt(index);
                if (!rule.isInherited()) {
                    javaFile.append(getString("rule", rule.getType(), rule.getName(), rule.getRule()));
                }
            }

            // add empty public constructor
            javaFile.append(getString("noArgConstructor", typeName));

            // if there is attribute for constructor
            if (entity.getAttributes().size() > 0) {
                StringBuilder args = new StringBuilder();
                // iterate all attributes and make parameter list for
                // constructor
                for (EXPRESS_Attribute attribute : entity.getAttributes()) {
                    if (!attribute.isInverse()
                            && (!attribute.isDerive() || (attribute.isSelf() && !attribute.getOverloadedEntity()
                                    .getAttributes().checkAttribute(attribute.getName()).isDerive()))) {

                        args.append(getAttributeTypeAndName(attribute));
                        args.append(", ");
                    }
                }
                // put all attributes to constructor
                if (args.length() > 0) {
                    args.delete(args.length() - 2, args.length());

                    javaFile.append(getString("constructorWithArgs", typeName, args));

                    // iterate all parameters and set them to fields
                    for (int index = 0; index < entity.getAttributes().size(); index++) {
                        EXPRESS_Attribute attribute = entity.getAttributes().elementAt(index);
                        if (!attribute.isInverse() && !attribute.isDerive()) {
                            String paramName = getParameterName(attribute);
                            javaFile.append("    this.set" + attribute.getName() + "(" + paramName + ");\n");
                        }
                    }
                    javaFile.append("  }\n\n");
                }
            }

            // created flag used later
            boolean isFirst = true;
            // add setAllAttributes function if it can have at least one parameter
            if (entity.getAttributes().size() > 0) {
                int k = 0;
                for (int index = 0; index < entity.getAttributes().size(); index++) {
                    EXPRESS_Attribute attribute = entity.getAttributes().elementAt(index);
                    // add only attributes which can have values set
                    if (!attribute.isInverse()
                            && (!attribute.isDerive() || (attribute.isSelf() && !attribute.getOverloadedEntity()
                                    .getAttributes().checkAttribute(attribute.getName()).isDerive()))) {
                        if (isFirst) {
                            javaFile.append("  public void setAllAttributes(java.util.List attributes_)  {\n");
                            isFirst = false;
                        }
                        String attributeType = attribute.isAggregate()
                                ? attribute.getAggregateParameter()
                                : attribute.getAttributeType();

                        if (!attribute.isInverse() && !attribute.isDerive()) {
                            javaFile.append("    this.set" + attribute.getNameTitleCase());
                            javaFile.append("((" + attributeType + ")attributes_.get(" + k + "));\n");
                        } else if (attribute.isDerive()) {
                            javaFile.append("    //this is DERIVE attribute\n");
                        }
                        k++;
                    }
                }
                if (!isFirst) {
                    javaFile.append("  }\n\n");
                }
            }

            // add get all attributes function
            if (entity.getAttributes().size() > 0) {
                javaFile.append("  public java.util.List getAllAttributes() {\n");
                javaFile.append("    java.util.ArrayList values = new java.util.ArrayList();\n\n");
                for (EXPRESS_Attribute attribute : entity.getAttributes()) {
                    javaFile.append("    values.add(this.get" + attribute.getNameTitleCase() + "());\n");
                }
                javaFile.append("    return values;\n");
                javaFile.append("  }\n\n");
            }

            // add getters and setters for all local attributes
            for (int index = 0; index < entity.getAttributes().size(); index++) {
                EXPRESS_Attribute attribute = entity.getAttributes().elementAt(index);
                String attributeName =  getParameterName(attribute); 
                String attributeTitleCase = attribute.getNameTitleCase();
                String attributeType = attribute.isAggregate() ? attribute.getAggregateParameter() : attribute.getAttributeType();

                // set function is not inherited for normal entities
                if (!attribute.isInherited()) {
                    // if the attribute is not derived, then lets add it with
                    // setter and getter
                    if (!attribute.isDerive()) {
                        javaFile.append(getString("attributeSetter", attributeTitleCase, attributeType, attributeName));
                    }

                    StringBuffer readedDeriveFile = new StringBuffer();
                    StringBuffer javaSubFile = new StringBuffer();
                    // Attribute is derive and we want to look for derive
                    //function in a separate file
                    if (attribute.isDerive()
                            && dependencies.hasDeriveFile(this.getName(), entity.getName(), attributeName)) {
                        readedDeriveFile.append(dependencies.readDeriveAttributes(this.getName(),
                                entity.getName(), attributeName, attributeName, attribute.getDeriveRule()));
                    }

                    // if the attribute is not "self", then it's not redefined
                    // so it is safe to add a normal getter function
                    if (!attribute.isSelf() && !attribute.isRedefined()) {
                        String deriveComment = "";
                        if (attribute.isDerive()) {
                            deriveComment = getString("derivedAttributeComment", attributeName, attributeType, attribute.getDeriveRule());
                        }
                        // Generic lists (IFC4) are never null to their readers; "_VECTOR" attributes may be.
                        String fmt = attribute.isDerive() ? "derivedAttributeGetter"
                                : attribute.isAggregate() && getName().toUpperCase().startsWith("IFC4") ?
                                "aggregateAttributeGetter" : "attributeGetter";
                        javaSubFile.append(getString(fmt, attributeTitleCase, attributeType, attributeName, deriveComment));
                    } else {
                        if (attribute.isSelf()) {
                            javaSubFile.append("  // This attribute is redefined from entity "
                                    + attribute.getOverloadedEntity().getName() + "\n");
                            EXPRESS_Attribute redefAttribute = attribute.getOverloadedEntity().getAttributes()
                                    .getAttribute(attribute.getName());
                            String rederfAttributeType = redefAttribute.isAggregate() ?
                                    redefAttribute.getAggregateParameter() : redefAttribute.getAttributeType();
                            javaSubFile.append("  public " + rederfAttributeType + " get" + attributeTitleCase + "() {\n");
                        } else {
                            javaSubFile.append("  // This attribute is redefined in subclass\n");
                            javaSubFile.append("  public " + attributeType + " get" + attributeTitleCase + "() {\n");
                        }

                        // need to add derive statement - commented
                        if (attribute.isDerive()) {
                            javaSubFile.append(getString("derivedAttributeBody", attributeName, attributeType, attribute.getDeriveRule()));
                        }
                        javaSubFile.append("    return null;\n");
                        javaSubFile.append("  }\n\n");
                    }

                    if (attribute.isDerive()) {
                        if (dependencies.compareDeriveRule(readedDeriveFile.toString(), attributeName, attributeType,
                                attribute.getDeriveRule()) == 1) {
                            javaSubFile.insert(0,
                                    "  /*\n" + readedDeriveFile + "\n" +
                                            "  */\n\n ");
                            dependencies.writeDeriveAttributes(this.getName(), entity.getName(), attributeName,
                                    javaSubFile);
                        } else if (dependencies.compareDeriveRule(readedDeriveFile.toString(), attributeName,
                                attributeType, attribute.getDeriveRule()) != 2) {
                            dependencies.writeDeriveAttributes(this.getName(), entity.getName(), attributeName,
                                    javaSubFile);
                        }
                    }

                    // add subfile to main file
                    javaFile.append(javaSubFile);

                } else if (attribute.getInheritedFrom().getAttributes().checkAttribute(attribute.getName()).isRedefined()) {
                        // this is a REDEFINED attribute, so it exists
                        // twice but only one of them gets values

                        if (!attribute.isDerive()) {
                            javaFile.append("  public void set" + attributeTitleCase + "(" + attributeType + " "
                                    + attributeName + "_ ) {\n");
                            javaFile.append("    " + attributeName + " = " + attributeName + "_;\n");
                            javaFile.append("  }\n\n");
                        }

                        StringBuffer readedDeriveFile = new StringBuffer();
                        StringBuffer javaSubFile = new StringBuffer();
                        // look for derive function in a separate file
                        if (attribute.isDerive()
                                && dependencies.hasDeriveFile(this.getName(), entity.getName(), attributeName)) {
                            readedDeriveFile.append(dependencies.readDeriveAttributes(this.getName(), entity.getName(),
                                    attributeName, attributeName, attribute.getDeriveRule()));
                        }

                        javaSubFile.append("  // This attribute is redefined in some other subclass of "
                                + attribute.getInheritedFrom().getName() + "\n");
                        javaSubFile.append("  public " + attributeType + " get" + attributeTitleCase + "() {\n");
                        // need to add derive statement here
                        if (attribute.isDerive()) {
                            javaSubFile.append(getString("derivedAttributeBody", attributeName, attributeType, attribute.getDeriveRule()));
                        }
                        javaSubFile.append("    return " + attributeName + ";\n");
                        javaSubFile.append("  }\n\n");

                        if (attribute.isDerive()) {
                            if (dependencies.compareDeriveRule(readedDeriveFile.toString(), attributeName,
                                    attributeType, attribute.getDeriveRule()) == 1) {
                                javaSubFile.insert(0,
                                        "  /*\n" + readedDeriveFile + "\n" +
                                                "  */\n\n ");
                                                dependencies.writeDeriveAttributes(this.getName(),
                                            entity.getName(), attributeName, javaSubFile);
                            } else if (dependencies.compareDeriveRule(readedDeriveFile.toString(),
                                    attributeName, attributeType,
                                    attribute.getDeriveRule()) != 2) {
                                dependencies.writeDeriveAttributes(this.getName(), entity.getName(), attributeName,
                                        javaSubFile);
                            }
                        }
                        javaFile.append(javaSubFile);
                    }
            }

            // Add the embedded methods if this entity is defined in any file
            // the embedded methods are fetched from a separate file
            javaFile.append(dependencies.readSchemaDependentMethods(this.getName(), entity.getName()));
            javaFile.append(getMembers(typeName));

            // close the entity bracket
            javaFile.append("}\n\n\n");

            // output also the created java file
            File file = new File(currDir + typeName + ".java");
            try (FileWriter out = new FileWriter(file)) {
                out.write(javaFile.toString());
                out.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        createInverseInformation(currDir, packageName);
        // just to make sure that the buffers etc. are released
        javaFile = null;
    }

    /**
     * Gives every aggregate attribute its "_VECTOR" type and writes one class for each such type.
     */
    private void createVectorClasses(String currDir, String packageName) {
        java.util.TreeMap<String, String> vectors = new java.util.TreeMap<>();
        for (EXPRESS_Entity entity : this.arrangedEntities) {
            for (EXPRESS_Attribute attribute : entity.getAttributes()) {
                if (attribute.isAggregate()) {
                    attribute.setAggregateParameter(attribute.getAttributeType(false));
                    vectors.put(attribute.getAttributeType(false), attribute.getAttributeType());
                }
            }
        }
        for (java.util.Map.Entry<String, String> vector : vectors.entrySet()) {
            writeFile(currDir, vector.getKey(), getString("vectorClass", packageName, vector.getKey(), vector.getValue()));
        }
    }

    /**
     * Writes the class that lists the inverse attributes of the schema for StepModel.initInverse:
     * the package's last name in upper case plus "INVERSEINFORMATION", e.g. IFC2XINVERSEINFORMATION.
     */
    private void createInverseInformation(String currDir, String packageName) {
        StringBuilder rows = new StringBuilder();
        for (EXPRESS_Entity entity : this.arrangedEntities) {
            for (EXPRESS_Attribute attribute : entity.getAttributes()) {
                if (attribute.isInverse() && !attribute.isInherited() && attribute.getInverseAttribute() != null
                        && attribute.getType() instanceof EXPRESS_Entity && ((EXPRESS_Entity) attribute.getType()).isDefined()) {
                    rows.append(getString("inverseInformationRow", entity.getName().toUpperCase(), attribute.getNameTitleCase(),
                            attribute.getAttributeType(), attribute.getInverseAttribute().getNameTitleCase()));
                }
            }
        }
        String className = packageName.substring(packageName.lastIndexOf('.') + 1).toUpperCase() + "INVERSEINFORMATION";
        writeFile(currDir, className, getString("inverseInformation", packageName, className, rows));
    }

    private void writeFile(String currDir, String className, String contents) {
        try (FileWriter out = new FileWriter(new File(currDir + className + ".java"))) {
            out.write(res.getString("comment"));
            out.write(contents);
        } catch (IOException e) {
            // do nothing, as for the other classes
        }
    }
    
    /**
     * Populates mapping between SELECT type names and types that implement this particular select 
     * type.
     */
    private void populateSelectFunctions() {
        
        // First looping for selects
        for (EXPRESS_Type etype : this.eTypes) {
            
            if (etype.getType().equals("SELECT")) {
                
                for (EXPRESS_GenericEntity item : etype.getItems()) {
                    
                    String name = ((EXPRESS_NamedDataType) item).getName().toUpperCase();

                    Vector<String> typenames = selectFunctions.get(name);
                    if (typenames == null) {
                        typenames = new Vector<>();
                        selectFunctions.put(name, typenames);
                    }
                    
                    typenames.add(etype.getName());
                }
            }
        }
    }

    private String getAttributeTypeAndName(EXPRESS_Attribute attribute) {
        String attributeType = attribute.isAggregate() ? attribute.getAggregateParameter() : ( attribute.getAttributeType());
        return  attributeType + " " + getParameterName(attribute);
    }
    
    private String getParameterName(EXPRESS_Attribute attribute) {
        String attributeName = attribute.getName();
        char firstChar = Character.toLowerCase(attributeName.charAt(0));
        return firstChar + attributeName.substring(1);
    }
    
    private void createNonPrimitiveTypes(String currDir, String packageName, EXPRESS_Type etype, String superType, String typeName, String typeNameUpperCase) {
        StringBuffer javaFile = new StringBuffer(2000);

        // comment and class definition
        // an aggregate type is a list of its element type
        createCommentAndClassDef(packageName, typeName, etype.getIsAggregate() ? "java.util.ArrayList<" + superType + ">"
                : superType.equals("TYPE") ? "SuperRoot" : superType, typeNameUpperCase, javaFile);
        javaFile.append("\n");

        // add empty constructor
        javaFile.append(getString("noArgConstructor", typeNameUpperCase));

        // add constructors with one argument and also aggregate constructor
        if (etype.getIsAggregate()) {
            javaFile.append(getString("aggregateConstructor", typeNameUpperCase));
        } else {
            javaFile.append(getString("singletonArgConstructors", typeNameUpperCase, superType));
        }

        // add getAllAttributes and setAllAttributes functions
        javaFile.append(getString("getAllAttributes", superType));
        if (etype.getIsAggregate()) {
            javaFile.append(getString("setAllAggregateAttributes"));
        } else {
            javaFile.append(getString("setAllAttributes", superType));
        }
        javaFile.append(getMembers(typeNameUpperCase));
        javaFile.append("}\n");

        try {
            // output also the created java file
            File file = new File(currDir + typeNameUpperCase + ".java");
            FileWriter out = new FileWriter(file);
            out.write(javaFile.toString());
            out.close();
        } catch (IOException e) {
            // do nothing
        }
    }
    
    private void createClassExtendingPrimitive(String currDir, String packageName, EXPRESS_Type etype) {
        String typeName = etype.getName();
        String superType = etype.getType();
        if (etype.getIsAggregate()) {
            superType = "java.util.ArrayList<" + superType + ">";
        }

        String typeNameUpperCase = typeName.toUpperCase();
        StringBuffer javaFile = new StringBuffer(2000);

        // comment and class definition
        createCommentAndClassDef(packageName, typeName, superType,  typeNameUpperCase, javaFile);

        // special handling for types TRUE, FALSE and UNKNOWN (boolean and logical)
        if (superType.equals("BOOLEAN")) {
            javaFile.append(getString("booleanClassBody", typeNameUpperCase));
        } else if (superType.equals("LOGICAL")) {
            javaFile.append(getString("logicalClassBody", typeNameUpperCase));
        } else if (superType.equals("ENUMERATION")) {
            javaFile.append(getString("privateConstructor", typeNameUpperCase));
            for (EXPRESS_GenericEntity dataType : etype.getItems()) {
                String fieldName = ((EXPRESS_NamedDataType)dataType).getName().toUpperCase();
                javaFile.append(getString("enumerationField", typeNameUpperCase, fieldName));
            }
        } else if (!etype.getIsAggregate()) {
            // primitive class with simple value
            javaFile.append(getString("primitiveClassConstructor", typeNameUpperCase));
            // handle real and number differently
            if (superType.equals("REAL") || superType.equals("NUMBER")) {
                javaFile.append(getString("primitiveClassNumericConstructor", typeNameUpperCase));
            }
        }
        javaFile.append(getMembers(typeNameUpperCase));
        javaFile.append("\n}\n");

        try {
            // output the file
            File file = new File(currDir + typeNameUpperCase + ".java");
            FileWriter out = new FileWriter(file);
            out.write(javaFile.toString());
            out.close();
        } catch (IOException e) {
            // do nothing
        }
    }
    
    private void createCommentAndClassDef(String packageName, String typeName, String superType,  
            String typeNameUpperCase, StringBuffer javaFile) {
        createComment(javaFile); 
        String implementString = getImplementsString(typeNameUpperCase, "implements");
        String classDef = getString("classDefinition", packageName, typeName, typeNameUpperCase, superType, implementString);
        javaFile.append(classDef);
    }

    private String getImplementsString(String typeNameUpperCase, String implementsOrExtends) {
        
        Vector<String> impls = this.selectFunctions.get(typeNameUpperCase);
        if (impls != null) {
            StringBuilder implementString = new StringBuilder();
            implementString.append(implementsOrExtends).append(" ");
            Iterator<String> iter = impls.iterator();

            while (iter.hasNext()) {
                implementString.append(iter.next().toString().toUpperCase());
                if (iter.hasNext()) {
                    implementString.append(", ");
                }
            }
            return implementString.toString();
        }
        return "";
    }

    /**
     * The members that the templates hold for one class, under "members." and the class name.
     */
    private String getMembers(String className) {
        return res.containsKey("members." + className) ? res.getString("members." + className) : "";
    }

    private String getString(String key, Object... args) {
        String string = res.getString(key);
        if (args.length > 0) {
            string = MessageFormat.format(string, args);
        }
        return string;
    }

    private void createSelectAsInterfaces(String currDir, String packageName) {
        
        // First looping for selects
        for (int i = 0; i < this.eTypes.size(); i++) {
            
            // write the schema types
            EXPRESS_Type etype = this.eTypes.elementAt(i);
            String superType = etype.getType();
            
            if (superType.equals("SELECT")) {
                
                // type was select so lets make it interface
                StringBuffer javaFile = null;
                javaFile = new StringBuffer(2000);
                createComment(javaFile);

                String typeName = etype.getName();
                String typeNameUpperCase = typeName.toUpperCase();
                String implementsString = getImplementsString(typeNameUpperCase, "extends");
                
                javaFile.append(getString("interfaceDefinition", packageName, typeName, typeNameUpperCase, superType,
                        implementsString));
                
                try {
                    // output also the created java file
                    File file = new File(currDir + typeNameUpperCase + ".java");
                    FileWriter out = new FileWriter(file);
                    out.write(javaFile.toString());
                    out.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    private void createComment(StringBuffer javaFile) {
        String comment = res.getString("comment");
        javaFile.append(comment);
    }

	public void setDirectory(String schemaDir) {

	}

    /**
     * Transform the schema defined in the given input file into Java classes.
     * @param args First param: the input schema file. 
     *             Second param: the target folder, where the java classes are to be created
     *             Third param: The java package name where classes are expected to be put
     */
    public static void main(String[] args) {
        String expressSchemaFile = args[0];
        String outputFolder = args[1];
        String packageName = args[2];

        try {
            String fileContents = readFile(expressSchemaFile, StandardCharsets.US_ASCII);

            // Read the EXPRESS file into a schema
            EXPRESS_Schema expressSchema = new EXPRESS_Schema(fileContents);
            Schema schema = expressSchema.getSchema();
            schema.writeJavaFile(outputFolder, packageName);

            // Store the schema
            File srcFile = new File(expressSchemaFile);
            String srcFileName = srcFile.getName();
            String schemaFileName = srcFileName.endsWith(".exp")
                    ? srcFileName.substring(0, srcFileName.lastIndexOf('.'))
                    : srcFileName;
            schema.writeSchema(outputFolder + File.separatorChar + schemaFileName + ".sch");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String readFile(String path, Charset encoding) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }
}
