/*
 * Parses EXPRESS schema text into a Schema holding types and ordered entities, and writes such a
 * schema back out as EXPRESS text or as HTML with anchors and links. Parsing happens in
 * readEXPRESS_SchemaFile. It strips comments and control characters, then a first pass over single
 * words creates every schema, type and entity by name. A second pass over semicolon-separated
 * statements fills in type items, supertype and subtype links, attributes and rules. A final stage
 * orders entities by inheritance, copies inherited attributes and rules down, and moves inverse
 * attributes to the end of each list. writeExpressFile reads the Schema's type list and its
 * arranged entity list, which that parse fills.
 */
package com.renlerex.ifc.express;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class EXPRESS_Schema implements Cloneable, Serializable
{
    /**
     * Fixed stream identifier; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2509948105882114910L;
    /**
     * The Schema being built or written; it owns the type list and the arranged entity list that
     * the parser fills and the writer reads.
     */
    private Schema schema;
    /**
     * Entities created while parsing, in the order their ENTITY statements appear, so later
     * statements can look them up by name; writeExpressFile repoints this field to the schema's
     * arranged list.
     */
    private EXPRESS_Entity_Vector entities;
    /**
     * Set only by the String constructor: true for an empty string or once a parse returns. The
     * other two constructors leave it false.
     */
    private boolean schemaOK = false;

    /**
     * Creates an empty schema.
     */
    public EXPRESS_Schema()
    {
        // A fresh Schema and an empty entity list; nothing is parsed, so the result stays not OK.
        entities = new EXPRESS_Entity_Vector();
        schema = new Schema();
    }

    /**
     * Constructor with the Schema object as parameter.
     * 
     * @param schema
     *                The schema to be used.
     */
    public EXPRESS_Schema(Schema schema)
    {
        // The given Schema is kept as passed and the entity list starts empty. A later
        // readEXPRESS_SchemaFile call therefore resolves entity names only against what it creates
        // itself, while it appends types to the schema's existing type list.
        entities = new EXPRESS_Entity_Vector();
        this.schema = schema;
    }

    /**
     * @param expFileContens
     *                The contents of the source EXPRESS file. An empty string
     *                creates a new schema.
     */
    public EXPRESS_Schema(String expFileContens)
    {
        // Runs the no-argument constructor first so that schema exists before the source text is
        // stored in it.
        this();
        schema.setOriginalSchemaString(expFileContens);
        // The text is read back from the Schema rather than taken from the parameter, so what gets
        // parsed is whatever the Schema stores; an empty string means a new schema with nothing to
        // parse.
        if (!schema.getOriginalSchemaString().equals("")) //$NON-NLS-1$
        {
            // The parser's only return statement returns true, so schemaOK becomes true whenever
            // parsing finishes; malformed input can instead surface as a runtime exception from
            // the tokenizers or lookups.
            schemaOK = readEXPRESS_SchemaFile(schema.getOriginalSchemaString());
        }
        else
        // new Schema
        {
            schemaOK = true;
        }
    }

    public boolean isSchemaOK()
    {
        return schemaOK;
    }

    /**
     * Returns the same Schema object the parse fills, so changes made through it affect what
     * writeExpressFile writes.
     */
    public Schema getSchema()
    {
        return schema;
    }

    /**
     * Removes comments from the starOfC to endOfC strings in input.
     * 
     * @param input
     *                String to be checked for comments.
     * @param starOfC
     *                String for start of comment.
     * @param endOfC
     *                String for end of comment.
     * @return input without comments.
     */
    private static String removeComments(String input, String starOfC, String endOfC)
    {
        // Copies input while cutting out each span from starOfC through the next endOfC, markers
        // included. start is the index of the first character not yet copied. Each round finds the
        // next opener at or after start, copies start..opener, then moves start past the closer.
        // Example with "(*" and "*)": "A (*x*) B" copies "A ", skips "(*x*)", then appends " B",
        // giving "A  B". Nesting is not tracked: the first closer after an opener ends the span.
        StringBuilder result = new StringBuilder();
        String inputString = input;
        int start = 0;
        int end = 0;

        // Are there commented areas in the file?
        if (inputString.indexOf(starOfC) != -1)
        {
            // Loop through all of the commented areas.
            while (inputString.indexOf(starOfC, start) != -1)
            {
                // Get the next start of comment in the string.
                end = inputString.indexOf(starOfC, start);
                // Text before the opener is copied in 3000-character slices, and the remainder of
                // at most 3000 characters is copied by the append below, so the result equals one
                // substring from start to end.
                while (end - start > 3000)
                {
                    result.append(inputString.substring(start, start + 3000));
                    start = start + 3000;
                }

                // Print error, if commented area does not have end
                if (end < start)
                {
                    result = new StringBuilder();
                    result.append("Error: end of comment not found. Comment starts: ");
                    result.append(inputString.substring(start, start + 50));
                    return result.toString();
                }
                // Appends the string from beginning of line or the end of last commented area up to the comment.
                result.append(inputString.substring(start, end));
                // The closer is searched from the opener's own index, not from past it. With "(*"
                // and "*)" the text "(*)" therefore counts as a complete comment, because its "*)"
                // starts one character after the opener.
                int close = inputString.indexOf(endOfC, end);
                // With no closer left, start jumps to the end, so the whole rest of the input is
                // dropped and the final append adds nothing. A "--" comment on a last line with no
                // trailing "\n" is removed this way.
                start = (close == -1) ? inputString.length() : close + endOfC.length();
            }
            // Add the latest portion of the string.
            result.append(inputString.substring(start));
        }
        else
            // No commented areas in the file.
        {
            result.append(inputString);
        }
        return result.toString();
    }

    /**
     * Removes the EXPRESS comments and line breaks from the schema string.
     * 
     * @param inputString
     *                The contents of the schema file.
     * @return The schema string without comments.
     */
    private String removeSchemaFileComments(String inputString)
    {
        // Remove the comments from the input string.
        // EXPRESS comment code: (* comments *)
        String text = inputString;
        // Block comments go first, so any "--" inside them is already gone before the line-comment
        // pass. That pass ends each span at "\n" and removes the newline too, so the text after it
        // joins directly onto what preceded the "--".
        text = removeComments(text, "(*", "*)"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(text);

        // Remove line comments if there are any.
        // EXPRESS line comment code: -- comment until end of line
        text = removeComments(text, "--", "\n"); //$NON-NLS-1$ //$NON-NLS-2$

        // Replace line breaks, tabs and other control characters with spaces.
        StringTokenizer tokens = new StringTokenizer(text, "\b\n\t\f\r"); //$NON-NLS-1$
        // Each run of backspace, newline, tab, form-feed or carriage-return characters becomes one
        // space, and a space follows every piece, including the last. For example "A\r\n\tB"
        // becomes "A B ", so later passes see only spaces between words on one long line.
        text = ""; //$NON-NLS-1$
        while (tokens.hasMoreElements()) // Loop through all of the tokens.
        {
            text = text + tokens.nextToken() + " "; //$NON-NLS-1$
        }
        text.trim();
        return text;
    }

    /**
     * Reads an EXPRESS file to the data structure.
     * 
     * @param originalExpressFileContent
     *                The string read from the file or received from the DB.
     * @return always true.
     */
    public boolean readEXPRESS_SchemaFile(String originalExpressFileContent)
    {
        // First remove comments from the schema file
        String expressFileContent = removeSchemaFileComments(originalExpressFileContent);

        // Works in stages over the cleaned text. Pass one walks single words and creates every
        // type and entity by name, so pass two can resolve references whatever the declaration
        // order. Pass two walks semicolon-terminated statements and keeps the current type or
        // entity and the section flags as state from one statement to the next. Then entities are
        // ordered by inheritance and given their supertypes' attributes and rules, and each
        // entity's inverse attributes are moved to the end of its list.
        StringTokenizer tokens;
        StringTokenizer superTokens;
        String token = "";     //$NON-NLS-1$
        String supertoken;
        // entity and etype hold the most recent ENTITY and TYPE seen; attribute and rule
        // statements attach to them, so attribute statements are only meaningful after an ENTITY
        // statement has set entity.
        EXPRESS_Entity entity = null;
        EXPRESS_Entity superentity = null;
        EXPRESS_Entity newSubEntity = null;
        EXPRESS_Entity newSuperEntity = null;
        EXPRESS_Type etype = null;

        // ATTRIBUTE RELATED VARIABLES
        boolean inverseFlag;    // True if INVERSE @ EXPRESS file.
        boolean uniqueFlag;     // True if UNIQUE @ EXPRESS file.
        boolean whereFlag;      // True if WHERE @ EXPRESS file.
        boolean deriveFlag;     // True if DERIVE @ EXPRESS file.
        boolean optionalFlag;   // True if OPTIONAL @ EXPRESS file.

        // Rule type is stored for undefined UNIQUE and WHERE rules.
        // -----------------------------------------------------------
        String ruleType = "";       //$NON-NLS-1$

        // Overloaded attributes. (SELF\)
        boolean overloaded;    
        // Entity named in a SELF\Entity.attribute redeclaration; it is set when such a word is
        // seen and used by the next attribute built through the hand-written parse.
        EXPRESS_Entity overloadedEntity = null;

        // The last occurred parsed data type is saved to previous variable
        // for further (inherited) attributes.
        EXPRESS_NamedDataType previous = null;

        // The next section goes through the EXPRESS file concentrating to the
        // SCHEMA, ENTITY, TYPE and END_SCHEMA statements.
        tokens = new StringTokenizer(expressFileContent, " ,();:"); //$NON-NLS-1$
        // Pass one. The separators include parentheses, commas and colons but not "=". So "TYPE
        // IfcLabel = STRING(255)" gives TYPE, IfcLabel, =, STRING, 255, and the "=" is stepped
        // over explicitly below. New types are appended to the schema's own type list.
        EXPRESS_Type_Vector eTypes = schema.getExpressTypes();
        // Settings the basic types. (See EXPRESS language reference.)
        String[] simples = { "NUMBER", "INTEGER", "REAL", "LOGICAL", "BOOLEAN", "BINARY", "STRING" }; //$NON-NLS-1$
        // The seven built-in EXPRESS types are appended with kind SIMPLE before any declared type.
        // checkType can then find them, and the writer neither declares them nor links them in
        // HTML.
        for (int i = 0; i < simples.length; i++)
        {
            etype = new EXPRESS_Type(simples[i]);
            eTypes.addElement(etype);
            etype.setType("SIMPLE"); //$NON-NLS-1$
        }

        // The EXPRESS file specified by inputEXPRESS file will be go through loop on this.
        while (tokens.hasMoreElements())
        {
            // The three keyword checks are separate ifs, not else-ifs. Each consumes the words it
            // needs, and the next check then tests whatever word the previous one left in token.
            // The word after SCHEMA becomes the schema name.
            token = tokens.nextToken();

            // The name for schema will be found.
            if (token.equals("SCHEMA")) //$NON-NLS-1$
            {
                token = tokens.nextToken(); // SCHEMA name.
                schema.setName(token);
            }
            // The types of schema will be found.
            if (token.equals("TYPE")) //$NON-NLS-1$
            {
                // The stored kind is the first word after "=": ENUMERATION, SELECT, a simple type
                // name, another type or entity name, or an aggregate keyword such as LIST. Pass
                // two branches on this stored kind and, for aggregates, overwrites it.
                token = tokens.nextToken(); // Name of the type.
                etype = new EXPRESS_Type(token);
                eTypes.addElement(etype);
                token = tokens.nextToken(); // "="
                token = tokens.nextToken(); // type. Can be the same
                                                     // as name.
                etype.setType(token);
            }
            // The entities will be found.
            if (token.equals("ENTITY")) //$NON-NLS-1$
            {
                // Entity name.
                token = tokens.nextToken();
                // Each entity is created as soon as its ENTITY word is seen, so pass two can find
                // it by name even where the text mentions it before its declaration.
                entity = new EXPRESS_Entity(token, true);
                entities.addElement(entity);
            }
        }
        // The next section goes through the EXPRESS file concentrating to the
        // other statements and relies on the fact that semicolon always marks
        // the end of a statement.
        superTokens = new StringTokenizer(expressFileContent, ";"); //$NON-NLS-1$
        // Pass two. Splitting on ";" makes each piece one EXPRESS statement. The flags, rule kind
        // and pending SELF target are reset once here and are then carried from one statement to
        // the next.
        inverseFlag = false;
        uniqueFlag = false;
        whereFlag = false;
        deriveFlag = false;
        optionalFlag = false;
        overloaded = false;
        ruleType = ""; //$NON-NLS-1$
        overloadedEntity = null;

        while (superTokens.hasMoreTokens())
        {
            supertoken = superTokens.nextToken();
            // Only the first word of a statement picks the branch; branches that need other
            // separators re-tokenize the same statement. An empty or all-separator statement
            // yields an empty token and falls through to the attribute branch, where the word loop
            // finds nothing.
            tokens = new StringTokenizer(supertoken, " =,:"); //$NON-NLS-1$
            // Tests if there are more tokens.
            if (tokens.hasMoreTokens())
            {
                token = tokens.nextToken();
            }
            else
            {
                token = ""; //$NON-NLS-1$
            }

            // The type will be processed.
            if (token.equals("TYPE")) //$NON-NLS-1$
            {
                // Parentheses join the separators here. So "TYPE IfcSide = ENUMERATION OF
                // (LEFT,RIGHT)" yields TYPE, IfcSide, ENUMERATION, OF, LEFT, RIGHT, and the kind
                // stored in pass one decides which branch reads the rest.
                tokens = new StringTokenizer(supertoken, " =,:()"); //$NON-NLS-1$
                token = tokens.nextToken();    // TYPE
                token = tokens.nextToken();    // Type name.
                etype = eTypes.checkType(token);
                if (etype.getType().equals("ENUMERATION")) //$NON-NLS-1$
                {
                    // ENUMERATION
                    token = tokens.nextToken();
                    // OF
                    token = tokens.nextToken();
                    // After ENUMERATION and OF are skipped, each remaining word becomes one
                    // enumerator in order; in the example above, LEFT and then RIGHT.
                    while (tokens.hasMoreTokens())
                    {
                        token = tokens.nextToken();
                        EXPRESS_Enumeration newEnumerator = new EXPRESS_Enumeration(token);
                        etype.addItem(newEnumerator);
                    }
                }
                else if (etype.getType().equals("SELECT")) //$NON-NLS-1$
                {
                    // SELECT
                    token = tokens.nextToken();
                    // After SELECT is skipped, each member name is tried as a type first and
                    // looked up as an entity only otherwise. A name used for both therefore
                    // resolves to the type.
                    while (tokens.hasMoreTokens())
                    {
                        token = tokens.nextToken();
                        EXPRESS_Type newSelectableType = eTypes.checkType(token);
                        if (newSelectableType == null)
                        {
                            EXPRESS_Entity newSelectable = entities.getEntity(token);
                            etype.addItem(newSelectable);
                        }
                        else
                        {
                            etype.addItem(newSelectableType);
                        }
                    }
                }
                else
                {
                    // For any other kind, the word after the type name decides. If it names an
                    // entity, that entity becomes the item. Otherwise, if it is a known type
                    // (simple ones included, so STRING in STRING(255)), that type becomes the item
                    // and 255 is left for the drain below. Otherwise it is handled as an aggregate
                    // keyword.
                    token = tokens.nextToken();

                    // Basic type checking.
                    if (entities.checkEntity(token) != null)
                    {
                        // Type refers to an entity.
                        EXPRESS_Entity newSelectable = entities.checkEntity(token);
                        etype.addItem(newSelectable);
                    }
                    else
                        // Type refers to another type.
                        if (eTypes.checkType(token) != null)
                        {
                            EXPRESS_Type newType = eTypes.checkType(token);
                            etype.addItem(newType);
                        }
                        else
                            // Aggregate type.
                            if (token.equals("LIST") || token.equals("SET") //$NON-NLS-1$ //$NON-NLS-2$
                                                    || token.equals("BAG") //$NON-NLS-1$
                                                    || token.equals("ARRAY")) //$NON-NLS-1$
                            {
                                // The ":" splits the bracketed bounds into two words: "[1:?]"
                                // gives "[1" and "?]". The first word loses its leading bracket
                                // and the second its trailing one, storing 1 and ?, and then OF
                                // and the element name follow.
                                etype.setIsAggregate(token);
                                token = tokens.nextToken();
                                etype.setBotLimit(token.substring(1));
                                token = tokens.nextToken();
                                etype.setTopLimit(token.substring(0, token.length() - 1));
                                token = tokens.nextToken();    // OF
                                token = tokens.nextToken();    // Type.

                                // The element name replaces the stored kind, so for "LIST [1:?] OF
                                // IfcX" the kind becomes IfcX, which the writer prints after OF.
                                // Names that are not known types are looked up as entities.
                                if (eTypes.checkType(token) == null)
                                {
                                    EXPRESS_Entity newSelectable = entities.getEntity(token);
                                    etype.addItem(newSelectable);
                                    etype.setType(token);
                                }
                                else
                                {
                                    EXPRESS_Type newType = eTypes.checkType(token);
                                    etype.addItem(newType);
                                    etype.setType(token);
                                }
                            }
                }
                // Whatever words remain, such as the width in STRING(255), are read and discarded.
                while (tokens.hasMoreTokens())
                {
                    token = tokens.nextToken();
                }
                // previous tells whether the last TYPE or ENTITY statement was a type or an
                // entity. Rule statements compare it with entity to decide whether a WHERE or
                // UNIQUE rule goes to the current entity or to the current type.
                previous = etype;
            }
            else
                // Entity
                if (token.equals("ENTITY")) //$NON-NLS-1$
                {
                    // Header example: "ENTITY IfcWall SUPERTYPE OF (ONEOF(IfcA,IfcB)) SUBTYPE OF
                    // (IfcElement)" gives ENTITY, IfcWall, SUPERTYPE, OF, ONEOF, IfcA, IfcB,
                    // SUBTYPE, OF, IfcElement. Names after SUPERTYPE go to the sub-entity list,
                    // names after SUBTYPE to the super-entity list.
                    tokens = new StringTokenizer(supertoken, " =,:()"); //$NON-NLS-1$
                    token = tokens.nextToken();    // ENTITY
                    token = tokens.nextToken();    // Name
                    entity = entities.getEntity(token);
                    boolean moreSubEntities = false;
                    boolean moreSuperEntities = false;
                    while (tokens.hasMoreTokens())
                    {
                        // The entity has subentities. (Ref. EXPRESS manual)
                        token = tokens.nextToken();

                        // The word after SUPERTYPE is consumed, normally OF. If that word is
                        // SUBTYPE instead, collection switches to supertypes and the following
                        // word is consumed as well.
                        if (token.equals("SUPERTYPE")) //$NON-NLS-1$
                        {
                            moreSubEntities = true;
                            moreSuperEntities = false;
                            token = tokens.nextToken();
                            if (token.equals("SUBTYPE")) //$NON-NLS-1$
                            {
                                moreSubEntities = false;
                                moreSuperEntities = true;
                                token = tokens.nextToken();
                            }
                        }
                        else
                            // The entity has a subentity. (Ref. EXPRESS
                            // manual)
                            if (token.equals("SUBTYPE")) //$NON-NLS-1$
                            {
                                moreSubEntities = false;
                                moreSuperEntities = true;
                                token = tokens.nextToken();
                            }
                            else
                                // ABSTRACT
                                if (token.equals("ABSTRACT")) //$NON-NLS-1$
                                {
                                    // ABSTRACT marks the entity and pauses name collection until
                                    // the next SUPERTYPE or SUBTYPE keyword, so in "ABSTRACT
                                    // SUPERTYPE OF (...)" the subtypes are still collected.
                                    entity.setIsAbstract(true);
                                    moreSubEntities = false;
                                    moreSuperEntities = false;
                                }
                                else
                                {
                                    // ONEOF.
                                    if (token.equals("ONEOF")) //$NON-NLS-1$
                                    {
                                        // Do nothing.
                                    }
                                    else
                                    {
                                        // Any other word is taken as an entity name and appended
                                        // to whichever list is being collected; a word seen while
                                        // neither mode is active is ignored.
                                        if (moreSubEntities == true)
                                        {
                                            newSubEntity = entities.getEntity(token);
                                            entity.getSubEntity().addElement(newSubEntity);
                                        }
                                        else
                                        {
                                            if (moreSuperEntities == true)
                                            {
                                                newSuperEntity = entities.getEntity(token);
                                                entity.getSuperEntity().addElement(newSuperEntity);
                                            }
                                        }
                                    }
                                }
                    }
                    previous = entity;
                }
                else
                    // CONSTANT
                    if (token.equals("CONSTANT")) //$NON-NLS-1$
                    {
                        // Goes through CONSTANT... END_CONSTANT.
                        while (!supertoken.equals("END_CONSTANT")) //$NON-NLS-1$
                        {
                            // Statements are skipped until one whose trimmed text is exactly
                            // END_CONSTANT, so nothing inside the block is parsed as an attribute.
                            // If the end keyword never appears, nextToken throws
                            // NoSuchElementException.
                            supertoken = superTokens.nextToken();
                            supertoken = supertoken.trim();
                        }
                    }
                    else
                        // FUNCTION
                        if (token.equals("FUNCTION")) //$NON-NLS-1$
                        {
                            // Goes through FUNCTION ... END_FUNCTION.
                            while (!supertoken.equals("END_FUNCTION")) //$NON-NLS-1$
                            {
                                // Same skipping as for CONSTANT, ending at END_FUNCTION, so local
                                // declarations and statements in the body are never read as
                                // attributes.
                                supertoken = superTokens.nextToken();
                                supertoken = supertoken.trim();
                            }
                        }
                        else
                            // RULE
                            if (token.equals("RULE")) //$NON-NLS-1$
                            {
                                // Goes through RULE ... END_RULE.
                                while (!supertoken.equals("END_RULE")) //$NON-NLS-1$
                                {
                                    // Same skipping again, ending at END_RULE.
                                    supertoken = superTokens.nextToken();
                                    supertoken = supertoken.trim();
                                }
                            }
                            else
                                // Resets variables after entity or type statements.
                                if (token.equals("END_ENTITY") || token.equals("END_TYPE")) //$NON-NLS-1$ //$NON-NLS-2$
                                {
                                    // Only the five section flags are reset. ruleType, the pending
                                    // SELF target and the current entity and type keep their
                                    // values until a later statement replaces them.
                                    inverseFlag = false;
                                    uniqueFlag = false;
                                    whereFlag = false;
                                    deriveFlag = false;
                                    optionalFlag = false;
                                }
                                else
                                    // SCHEMA REFERENCE
                                    if (token.equals("SCHEMA") || token.equals("REFERENCE")) //$NON-NLS-1$ //$NON-NLS-2$
                                    {
                                        // Do nothing
                                    }
                                    else
                                        // The END OF THE SCHEMA
                                        if (token.equals("END_SCHEMA")) //$NON-NLS-1$
                                        {
                                            // Consumes every remaining statement so the outer loop
                                            // ends; any text after END_SCHEMA is ignored.
                                            while (superTokens.hasMoreTokens())
                                            {
                                                supertoken = superTokens.nextToken();
                                            }
                                        }
                                        else
                                            // Processing attributes.
                                        {
                                            // Attribute, section and rule statements. Square
                                            // brackets are separators here, so "Items : LIST [1:?]
                                            // OF IfcX" gives Items, LIST, 1, ?, OF, IfcX. Because
                                            // statements split at ";", a section keyword arrives
                                            // in the same statement as the first entry after it,
                                            // as in "INVERSE IsDefinedBy : SET OF IfcRel FOR
                                            // RelatedObjects".
                                            tokens = new StringTokenizer(supertoken, " :,[]\n\f\r"); //$NON-NLS-1$
                                            while (tokens.hasMoreTokens())
                                            {
                                                token = tokens.nextToken();
                                                // Each section keyword sets its own flag, clears the
                                                // other four and continues with the next word of the
                                                // same statement, so the first entry after the
                                                // keyword is parsed in that section. The flags carry
                                                // over into later statements until another keyword
                                                // or END_ENTITY/END_TYPE.
                                                if (token.equals("INVERSE")) //$NON-NLS-1$
                                                {
                                                    inverseFlag = true;
                                                    uniqueFlag = false;
                                                    whereFlag = false;
                                                    deriveFlag = false;
                                                    optionalFlag = false;
                                                    continue;
                                                }
                                                else
                                                    // UNIQUE
                                                    if (token.equals("UNIQUE")) //$NON-NLS-1$
                                                    {
                                                        inverseFlag = false;
                                                        uniqueFlag = true;
                                                        whereFlag = false;
                                                        deriveFlag = false;
                                                        optionalFlag = false;
                                                        // ruleType labels the rules that follow; unlike the
                                                        // flags, it is not cleared at END_ENTITY or
                                                        // END_TYPE.
                                                        ruleType = "UNIQUE"; //$NON-NLS-1$
                                                        continue;
                                                    }
                                                    else
                                                        // WHERE
                                                        if (token.equals("WHERE")) //$NON-NLS-1$
                                                        {
                                                            inverseFlag = false;
                                                            uniqueFlag = false;
                                                            whereFlag = true;
                                                            deriveFlag = false;
                                                            optionalFlag = false;
                                                            ruleType = "WHERE"; //$NON-NLS-1$
                                                            continue;
                                                        }
                                                        else
                                                            // DERIVE
                                                            if (token.equals("DERIVE")) //$NON-NLS-1$
                                                            {
                                                                inverseFlag = false;
                                                                uniqueFlag = false;
                                                                whereFlag = false;
                                                                deriveFlag = true;
                                                                optionalFlag = false;
                                                                continue;
                                                            }
                                                            else
                                                                // OPTIONAL
                                                                if (token.equals("OPTIONAL")) //$NON-NLS-1$
                                                                {
                                                                    inverseFlag = false;
                                                                    uniqueFlag = false;
                                                                    whereFlag = false;
                                                                    deriveFlag = false;
                                                                    optionalFlag = true;
                                                                    continue;
                                                                }
                                                                else
                                                                    // The unique rule attributes
                                                                    // are parsed.
                                                                    if (uniqueFlag == true)
                                                                    {
                                                                        // In a UNIQUE section the current word is the rule
                                                                        // label. The rule goes to the entity if the last
                                                                        // TYPE/ENTITY statement was an entity, and to the
                                                                        // current type otherwise.
                                                                        if (previous == entity)
                                                                        {
                                                                            EXPRESS_Rule rule = new EXPRESS_Rule(
                                                                                                                    token,
                                                                                                                    ruleType);
                                                                            // The rule body is the statement text after its
                                                                            // first colon, with its leading space kept; for "
                                                                            // UR1 : Name" the body is " Name".
                                                                            rule.setRule(supertoken.substring(supertoken.indexOf(':') + 1));
                                                                            entity.getRules().addElement(
                                                                                                rule);
                                                                        }
                                                                        else
                                                                        {
                                                                            EXPRESS_Type_Rule rule = new EXPRESS_Type_Rule(
                                                                                                                    token,
                                                                                                                    ruleType);
                                                                            rule.setRule(supertoken.substring(supertoken.indexOf(':') + 1));
                                                                            etype.getRules().addElement(
                                                                                                    rule);
                                                                        }
                                                                        // The rule's remaining words are discarded so they
                                                                        // are not taken for attribute names.
                                                                        while (tokens.hasMoreTokens())
                                                                        {
                                                                            token = tokens.nextToken();
                                                                        }
                                                                        continue;
                                                                    }
                                                                    else
                                                                        // WHERE
                                                                        if (whereFlag == true)
                                                                        {
                                                                            // WHERE rules are stored the same way as UNIQUE
                                                                            // ones; for " WR1 : SELF > 0" after a TYPE
                                                                            // statement, a type rule is added with body " SELF >
                                                                            // 0".
                                                                            if (previous == entity)
                                                                            {
                                                                                EXPRESS_Rule rule = new EXPRESS_Rule(
                                                                                                                    token,
                                                                                                                    ruleType);
                                                                                rule.setRule(supertoken.substring(supertoken.indexOf(':') + 1));
                                                                                entity.getRules().addElement(
                                                                                                    rule);
                                                                            }
                                                                            else
                                                                            {
                                                                                EXPRESS_Type_Rule rule = new EXPRESS_Type_Rule(
                                                                                                                        token,
                                                                                                                        ruleType);
                                                                                rule.setRule(supertoken.substring(supertoken.indexOf(':') + 1));
                                                                                etype.getRules().addElement(
                                                                                                        rule);
                                                                            }
                                                                            while (tokens.hasMoreTokens())
                                                                            {
                                                                                token = tokens.nextToken();
                                                                            }
                                                                            continue;
                                                                        }
                                                                        else
                                                                            // The attribute is overloaded.
                                                                            if (token.startsWith("SELF")) //$NON-NLS-1$
                                                                            {
                                                                                // A redeclaration word such as "SELF\IfcRoot.Name"
                                                                                // is split on backslash and dot into SELF, IfcRoot
                                                                                // and Name. The middle part names the overridden
                                                                                // entity, and the last part replaces token, so the
                                                                                // hand-written parse below uses Name as the
                                                                                // attribute name.
                                                                                overloaded = true;
                                                                                StringTokenizer helpTokens;
                                                                                helpTokens = new StringTokenizer(
                                                                                                                token,
                                                                                                                "\\."); //$NON-NLS-1$
                                                                                token = helpTokens.nextToken();
                                                                                token = helpTokens.nextToken();
                                                                                overloadedEntity = entities.getEntity(token);
                                                                                token = helpTokens.nextToken();
                                                                            }
                                            // Attributes handled by the AttributeParser.
                                            AttributeParser parser = new AttributeParser(supertoken + ";");
                                            // Every word not consumed above reaches this point.
                                            // AttributeParser gets the whole statement, with its
                                            // ";" restored, together with the current entity. A
                                            // non-null result counts as fully parsed; otherwise
                                            // the hand-written parse below uses token as the
                                            // attribute name.
                                            EXPRESS_Attribute attribute = parser.parse(entities, entity);
                                            if (attribute != null)
                                            {
                                                // The section flags are copied onto the parsed
                                                // attribute but not cleared, so later statements in
                                                // the same INVERSE or DERIVE section are marked as
                                                // well.
                                                if (optionalFlag)
                                                {
                                                    attribute.setOptional();
                                                }
                                                if (deriveFlag)
                                                {
                                                    attribute.setDerive();
                                                }
                                                if (inverseFlag)
                                                {
                                                    attribute.setInverse();
                                                }
                                                // Leaves the word loop, because the rest of the
                                                // statement belongs to the attribute just parsed.
                                                break;
                                            }
                                            else
                                            {
                                                // Attribute not handled by the AttributeParser.
                                                EXPRESS_Attribute newAttribute = addNewAttribute(token, entity);
                                                // Hand-written parse. The attribute is found or
                                                // created on the current entity, then the word after
                                                // the name is read. The statement must therefore
                                                // hold at least a name and a type, or nextToken
                                                // throws.
                                                token = tokens.nextToken();
                                                // Optional parameter.
                                                // --------------------
                                                if (token.equals("OPTIONAL")) //$NON-NLS-1$
                                                {
                                                    // An OPTIONAL after the colon sets the flag for this
                                                    // attribute; it is applied and cleared further down.
                                                    optionalFlag = true;
                                                    token = tokens.nextToken();
                                                }
                                                // Aggregate type.
                                                if (token.equals("BAG") || token.equals("SET") //$NON-NLS-1$ //$NON-NLS-2$
                                                                        || token.equals("LIST") //$NON-NLS-1$
                                                                        || token.equals("ARRAY")) //$NON-NLS-1$
                                                {
                                                    // After the aggregate keyword, either OF follows
                                                    // directly or two bound words do; "SET [1:?] OF
                                                    // IfcX" reads 1 and ?, then skips OF.
                                                    newAttribute.setAggregateType(token);
                                                    token = tokens.nextToken();

                                                    // Aggregate limits.
                                                    if (token.equals("OF")) //$NON-NLS-1$
                                                    {
                                                        // Without explicit bounds, the limits are recorded
                                                        // as 0 and ?.
                                                        newAttribute.setBotLimit("0"); //$NON-NLS-1$
                                                        newAttribute.setTopLimit("?"); //$NON-NLS-1$
                                                    }
                                                    else
                                                    {
                                                        newAttribute.setBotLimit(token);
                                                        token = tokens.nextToken();
                                                        newAttribute.setTopLimit(token);
                                                        token = tokens.nextToken();
                                                    }

                                                    // Aggregate parameter.
                                                    token = tokens.nextToken();
                                                    // The word after OF is either a UNIQUE or OPTIONAL
                                                    // qualifier, which is stored separately, or already
                                                    // the element type.
                                                    if (token.equals("UNIQUE") || token.equals("OPTIONAL")) //$NON-NLS-1$ //$NON-NLS-2$
                                                    {
                                                        newAttribute.setAggregateParameter(token);
                                                        token = tokens.nextToken();
                                                    }
                                                }
                                                if (eTypes.checkType(token) == null)
                                                {
                                                    newAttribute.setType(entities.getEntity(token));
                                                    // Inverse attribute
                                                    // ------------------
                                                    if (inverseFlag == true)
                                                    {
                                                        // For an inverse, the two words after the type are
                                                        // FOR and the target attribute. So "IsDefinedBy :
                                                        // SET OF IfcRel FOR RelatedObjects" links to the
                                                        // RelatedObjects attribute of IfcRel. The final pass
                                                        // looks this link up again if the target is not
                                                        // marked defined.
                                                        token = tokens.nextToken();
                                                        token = tokens.nextToken();
                                                        newAttribute.setInverseAttribute(((EXPRESS_Entity) newAttribute.getType()).getAttributes().getAttribute(
                                                                                                                                        token));
                                                        newAttribute.setInverse();
                                                    }
                                                }
                                                else
                                                {
                                                    // The type is a defined or simple type.
                                                    newAttribute.setType(eTypes.checkType(token));
                                                }

                                                // SELF \ name.
                                                if (overloaded)
                                                {
                                                    // For a SELF redeclaration, the attribute records
                                                    // the overridden entity, and that entity's attribute
                                                    // of the same name is flagged as redefined. The
                                                    // pending flag is then cleared so only this one
                                                    // attribute is affected.
                                                    newAttribute.setSelf();
                                                    newAttribute.setOverloadedEntity(overloadedEntity);
                                                    EXPRESS_Attribute_Vector attributes;
                                                    attributes = overloadedEntity.getAttributes();
                                                    attributes.getAttribute(newAttribute.getName()).setRedefined();

                                                    overloaded = false;
                                                    // Marked as the entity's own rather than inherited;
                                                    // the inheritance stage keeps SELF attributes in
                                                    // place of the supertype's copy.
                                                    newAttribute.setInherited(false);
                                                }

                                                // -------------
                                                // OPTIONAL.
                                                // -------------
                                                if (optionalFlag)
                                                {
                                                    // The flag is cleared here so the OPTIONAL of one
                                                    // attribute does not mark the next one.
                                                    newAttribute.setOptional();
                                                    optionalFlag = false;
                                                }

                                                // -------------
                                                // DERIVE.
                                                // -------------
                                                if (deriveFlag)
                                                {
                                                    // Derived attributes keep their expression as text.
                                                    // The remaining words are drained, and the rule
                                                    // becomes a space plus the statement from one
                                                    // character before its first "=". For " Dim :
                                                    // IfcDimensionCount := 3" that character is the ":"
                                                    // of ":=", so the stored rule is " := 3".
                                                    newAttribute.setDerive();
                                                    token = "";       //$NON-NLS-1$
                                                    while (tokens.hasMoreTokens())
                                                    {
                                                        token = token + tokens.nextToken();
                                                    }
                                                    token = " " +   //$NON-NLS-1$
                                                                            supertoken.substring(supertoken.indexOf('=') - 1);
                                                    newAttribute.setDeriveRule(token);
                                                }
                                            }
                                        }
            }
        }

        // The last part of the method deals with inherited
        // attributes, rules and entities. The entities are placed
        // to the arranged entities vector in the order of inheritance
        // and they get the attributes and rules of their superentities.
        EXPRESS_Attribute_Vector attributes = null;
        // Inheritance stage. It works on a copy of the entity list so entries can be removed as
        // they are placed into the schema's arranged list.
        EXPRESS_Attribute inheritedAttribute = new EXPRESS_Attribute();
        EXPRESS_Rule_Vector rules = null;
        EXPRESS_Rule inheritedRule = new EXPRESS_Rule();
        EXPRESS_Entity_Vector subEntityList = null;

        EXPRESS_Entity_Vector copyEntities = new EXPRESS_Entity_Vector();
        copyEntities = (EXPRESS_Entity_Vector) entities.clone();
        subEntityList = new EXPRESS_Entity_Vector();

        // Removes undefined and simple types from list.
        for (int i = 0; i < copyEntities.size(); i++)
        {
            // Entities that are simple, or not defined in this schema, are left out of the
            // ordering. The index steps back after each removal so the element that slid into this
            // slot is still checked.
            entity = copyEntities.elementAt(i);
            if (entity.isSimple() || (entity.isDefined() == false))
            {
                copyEntities.removeElement(entity);
                i--;
            }
        }

        // sort
        Collator entityCollator = Collator.getInstance();
        // Names are compared with the default-locale Collator, so the order follows locale
        // collation rules rather than raw character codes.
        CollationKey[] keys = new CollationKey[copyEntities.size()];
        for (int i = 0; i < copyEntities.size(); i++)
        {
            keys[i] = entityCollator.getCollationKey(copyEntities.elementAt(i).getName());
        }

        // For every i, the inner loop swaps whenever key i sorts before key j, over all j; this
        // double loop leaves the keys in ascending order. Example with [B, A]: at i=1, j=0, A
        // precedes B, so they swap, giving [A, B].
        for (int i = 0; i < copyEntities.size(); i++)
        {
            for (int j = 0; j < copyEntities.size(); j++)
            {
                if (keys[i].compareTo(keys[j]) < 0)
                {
                    CollationKey temp = keys[i];
                    keys[i] = keys[j];
                    keys[j] = temp;
                }
            }
        }

        EXPRESS_Entity_Vector tempEnt = new EXPRESS_Entity_Vector();
        for (int i = 0; i < copyEntities.size(); i++)
        {
            // The sorted names are mapped back to entity objects through the full entity list.
            tempEnt.addElement(entities.getEntity(keys[i].getSourceString()));
        }

        copyEntities = tempEnt;
        // end sort

        // calc inheritance (topological order addition)
        while (copyEntities.size() > 0)
        {
            // Each outer round starts a new inheritance tree. The first remaining entity without
            // supertypes, or whose first supertype is not defined in this schema, in sorted order,
            // becomes the root, and subEntityList serves as the stack
            // of the current inheritance path. Setting i past the end stops the scan after the
            // first root found.
            for (int i = 0; i < copyEntities.size(); i++)
            {
                entity = copyEntities.elementAt(i);
                if (entity.getSuperEntity().isEmpty()
                        || !entity.getSuperEntity().firstElement().isDefined())
                {
                    // The root goes straight into the arranged list and becomes the new top of the
                    // path stack; nothing is copied into it.
                    copyEntities.removeElement(entity);
                    schema.getArrangedExpressEntities().addElement(entity);
                    subEntityList.addElement(entity);
                    i = copyEntities.size() + 1;
                }
            }
            // Depth-first placement. Each scan looks for the first remaining entity whose first
            // supertype is the stack top. A match is placed and pushed, and the scan restarts from
            // index 0. When a scan reaches the last index without a match, the top is popped and
            // the scan repeats for its parent, until the stack is empty.
            for (int i = 0; i < copyEntities.size(); i++)
            {
                entity = copyEntities.elementAt(i);
                // Entities without supertypes are stepped over. If the scan ends on one, the inner
                // loop stops without popping, and the outer loop picks the next root.
                while (entity.getSuperEntity().isEmpty() && i < copyEntities.size() - 1)
                {
                    i++;
                    entity = copyEntities.elementAt(i);
                }
                if (entity.getSuperEntity().isEmpty())
                {
                    i = copyEntities.size() + 1;
                }
                else
                    // The first superentity of the entity is the last added entity.
                    if (subEntityList.lastElement() == entity.getSuperEntity().firstElement())
                    {
                        // Collects all of the attributes and rules from the superentity.
                        superentity = subEntityList.lastElement();
                        // The link is also made from the supertype's side, without duplicating a
                        // subtype already named in its SUPERTYPE clause.
                        if (superentity.getSubEntity().checkEntity(entity.getName()) == null)
                        {
                            superentity.getSubEntity().addElement(entity);
                        }

                        // Attributes are copied from last to first, each inserted at index 0, so
                        // the supertype's order is kept ahead of the subtype's own attributes.
                        // Example: supertype [a, b], subtype [c]; b is inserted giving [b, c],
                        // then a giving [a, b, c]. The supertype was placed earlier, so its list
                        // already starts with its own ancestors' attributes.
                        attributes = superentity.getAttributes();
                        // Goes through the attributes of the superentity backwards.
                        for (int k = attributes.size() - 1; k > -1; k--)
                        {

                            EXPRESS_Attribute attribute = attributes.elementAt(k);
                            inheritedAttribute = (EXPRESS_Attribute) attribute.clone();
                            inheritedAttribute.setInherited(true);
                            // An attribute the supertype itself inherited keeps its original
                            // source, so a grandparent's attribute still names the grandparent.
                            if (attribute.isInherited())
                            {
                                inheritedAttribute.setInheritedFrom(attribute.getInheritedFrom());
                            }
                            else
                            {
                                inheritedAttribute.setInheritedFrom(superentity);
                            }

                            // A name the subtype lacks is simply inserted at the front.
                            if (entity.getAttributes().checkAttribute(inheritedAttribute.getName()) == null)
                            {
                                entity.getAttributes().insertElementAt(inheritedAttribute, 0);
                            }
                            else
                            {
                                // If the name already exists, the entry moves to the front
                                // position. A SELF redeclaration stays as the subtype's own
                                // version; any other same-named entry is replaced by the inherited
                                // copy.
                                if (entity.getAttributes().checkAttribute(
                                                                        inheritedAttribute.getName()).isSelf())
                                {
                                    inheritedAttribute = entity.getAttributes().checkAttribute(
                                                                                        inheritedAttribute.getName());
                                }

                                // The existing entry is removed by the index of the same-named
                                // attribute before the kept or inherited version is inserted at
                                // the front.
                                entity.getAttributes().removeElementAt(entity.getAttributes().indexOf(
                                                                                                entity.getAttributes().getAttribute(
                                                                                                                                inheritedAttribute.getName())));
                                entity.getAttributes().insertElementAt(inheritedAttribute, 0);
                            }
                        }

                        // Copies the rules of the superentity.
                        rules = superentity.getRules();
                        // Rules are appended after the subtype's own rules, and each copy names
                        // the direct supertype as its source, even when that supertype had itself
                        // inherited the rule.
                        for (int k = 0; k < rules.size(); k++)
                        {
                            inheritedRule = (EXPRESS_Rule) ((EXPRESS_Rule) rules.elementAt(k)).clone();
                            inheritedRule.setInherited(true);
                            inheritedRule.setInheritedFrom(superentity);
                            entity.getRules().addElement(inheritedRule);
                        }
                        // Moves the entity to the arranged entities.
                        copyEntities.removeElement(entity);
                        // The entity becomes the new stack top, and i = -1 lets the loop's
                        // increment restart the scan at 0, so its own subtypes are placed before
                        // its siblings.
                        schema.getArrangedExpressEntities().addElement(entity);
                        subEntityList.addElement(entity);
                        // Starts going through arrayList from beginning.
                        i = -1;
                    }
                    else
                        // No subentity of the last added entity is left, step back one level.
                        if (i == copyEntities.size() - 1)
                        {
                            // No remaining entity extends the stack top. It is popped and the scan
                            // restarts for the parent's other subtypes, or the inner loop stops
                            // once the stack is empty.
                            subEntityList.removeElement(subEntityList.lastElement());
                            if (subEntityList.size() > 0)
                            {
                                i = -1;
                            }
                            else
                            {
                                i = copyEntities.size();
                            }
                        }
            }
        }

        // Final pass over every entity in the list, including those left out of the ordering. Each
        // attribute list is rebuilt with non-inverse attributes first and inverse ones last, both
        // keeping their previous relative order. The two buffers are reused and cleared for each
        // entity.
        Vector<EXPRESS_Attribute> temporaryInverse = new Vector<EXPRESS_Attribute>();
        Vector<EXPRESS_Attribute> temporary = new Vector<EXPRESS_Attribute>();

        for (int i = 0; i < entities.size(); i++)
        {
            entity = entities.elementAt(i);

            // The inverse attributes are placed to the end of the
            // attribute list.
            for (int j = 0; j < entity.getAttributes().size(); j++)
            {
                EXPRESS_Attribute attribute = entity.getAttributes().elementAt(j);
                if (attribute.isInverse() == true)
                {
                    // An inverse target that is not marked defined is looked up again by name on
                    // the attribute's type entity, and the found attribute replaces it.
                    if (attribute.getInverseAttribute().isDefined() == false)
                    {
                        EXPRESS_Attribute newAttribute = ((EXPRESS_Entity) attribute.getType()).getAttributes().getAttribute(
                                                                                                                                        attribute.getInverseAttribute().getName());
                        attribute.setInverseAttribute(newAttribute);
                    }
                    temporaryInverse.addElement(attribute);
                }
                else
                {
                    temporary.addElement(attribute);
                }
            }
            // The vector is emptied and refilled in place, so the entity keeps the same attribute
            // list object.
            entity.getAttributes().removeAllElements();

            for (int j = 0; j < temporary.size(); j++)
            {
                entity.getAttributes().addElement(
                                                temporary.elementAt(j));
            }
            for (int j = 0; j < temporaryInverse.size(); j++)
            {
                entity.getAttributes().addElement(
                                                temporaryInverse.elementAt(j));
            }
            temporaryInverse.removeAllElements();
            temporary.removeAllElements();
        }
        // There is no other return statement, so callers cannot get false; failures arrive as
        // exceptions instead.
        return true;
    }

    /* Returns the attribute of the entity with the given name and marks it defined.
     * If the entity does not have such an attribute, creates a new one to the entity.
     * @param attributeName Name of the attribute.
     * @param entity EXPRESS entity to which the attribute belongs.
     */
    private EXPRESS_Attribute addNewAttribute(String attributeName, EXPRESS_Entity entity)
    {
        // Looks up the name with checkAttribute. An existing entry is marked defined and reused,
        // so references already made to that object stay valid; otherwise a new attribute is
        // appended at the end of the entity's list.
        EXPRESS_Attribute newAttribute;
        if (entity.getAttributes().checkAttribute(attributeName) != null)
        {
            newAttribute = entity.getAttributes().getAttribute(attributeName);
            newAttribute.setDefined(true);
        }
        else
        {
            newAttribute = new EXPRESS_Attribute(attributeName, true);
            entity.getAttributes().addElement(newAttribute);
        }
        return newAttribute;
    }

    /**
     * Writes the schema into an EXPRESS file, optionally as HTML.
     * 
     * @param sExpressFileName The folder and the name of file where the string will be saved.
     * @param html true to write the file as HTML with links.
     * @throws Exception Any exception.
     */
    public void writeExpressFile(String sExpressFileName, boolean html) throws Exception
    {
        // Builds the whole output in memory and writes it to disk only at the end, so nothing is
        // written if building throws. The order is: header, non-simple types in list order,
        // entities in arranged order, END_SCHEMA, and in HTML mode the closing tags.
        EXPRESS_Type_Rule typeRule = null;

        // Attributes and parameters
        StringBuilder expressFile = new StringBuilder();
        String text = ""; //$NON-NLS-1$

        // Writes HTML header.
        if (html)
        {
            // HTML mode wraps everything in PRE so the EXPRESS layout is kept, and declarations
            // get NAME anchors for the HREF links written elsewhere to point to.
            expressFile.append("<HTML>\n");                         //$NON-NLS-1$
            expressFile.append("<HEAD>\n");                         //$NON-NLS-1$
            expressFile.append("<TITLE>EXPRESS HTML Converter</TITLE>\n");    //$NON-NLS-1$
            expressFile.append("</HEAD>\n");                        //$NON-NLS-1$
            expressFile.append("<BODY> \n");                        //$NON-NLS-1$
            expressFile.append("<PRE>\n");                          //$NON-NLS-1$
            expressFile
                    .append("SCHEMA <A NAME=\"" + schema.getName() + "\">" + schema.getName() + "</A>;\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            // Plain output upper-cases the schema name; HTML output keeps its case.
            expressFile.append("SCHEMA " + schema.getName().toUpperCase() + ";\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The generation line is an EXPRESS line comment holding the current time, so files
        // written at different times differ even for the same schema.
        expressFile.append("-- Automatically generated by Renlerex " + new Date() + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$

        // Writes types.
        EXPRESS_Type_Vector eTypes = schema.getExpressTypes();
        for (int i = 0; i < eTypes.size(); i++)
        {
            EXPRESS_Type etype = eTypes.elementAt(i);
            // SIMPLE marks the built-in types registered during parsing; they get no TYPE
            // declaration.
            if (etype.getType().equals("SIMPLE") == false) //$NON-NLS-1$
            {
                expressFile.append("TYPE " + getHTMLaNameString(html, etype.getName()) + " = "); //$NON-NLS-1$ //$NON-NLS-2$
                // ENUMERATION and SELECT open a parenthesised list. Every other kind writes
                // nothing here, and the item loop prints the underlying type.
                if (etype.getType().equals("ENUMERATION")) //$NON-NLS-1$
                {
                    expressFile.append(etype.getType() + " OF (\n"); //$NON-NLS-1$
                }
                else if (etype.getType().equals("SELECT")) //$NON-NLS-1$
                {
                    expressFile.append(etype.getType() + " (\n"); //$NON-NLS-1$
                }
                else
                {
                    expressFile.append(""); //$NON-NLS-1$
                }

                for (int itemIndex = 0; itemIndex < etype.getItems().size(); itemIndex++)
                {
                    if (etype.getType().equals("ENUMERATION")) //$NON-NLS-1$
                    {
                        expressFile.append("  " + ((EXPRESS_NamedDataType) etype.getItems().elementAt(itemIndex)).getName()); //$NON-NLS-1$
                    }
                    else if (etype.getType().equals("SELECT")) //$NON-NLS-1$
                    {
                        text = ((EXPRESS_NamedDataType) etype.getItems().elementAt(itemIndex)).getName();
                        expressFile.append("  " + getHTMLaHrefString(html, text)); //$NON-NLS-1$
                    }
                    else if (etype.getIsAggregate() == true)
                    {
                        // For an aggregate type, the kind holds the element name, so the clause is
                        // rebuilt from the stored keyword, the bounds and the kind, for example
                        // "LIST [1:?] OF IfcX". It is written once per item, so a single item
                        // gives a single clause.
                        expressFile.append(etype.getAggregateType() + " ["); //$NON-NLS-1$
                        expressFile.append(etype.getBotLimit() + ":"); //$NON-NLS-1$
                        expressFile.append(etype.getTopLimit() + "] OF " + etype.getType()); //$NON-NLS-1$
                    }
                    else
                    {
                        // A plain defined type prints the name of its one underlying type or
                        // entity.
                        expressFile.append(((EXPRESS_NamedDataType) etype.getItems().elementAt(itemIndex)).getName());
                    }

                    // Separators go only between items, so two enumerators come out as
                    // "ENUMERATION OF (\n  LEFT,\n  RIGHT );".
                    if (etype.getItems().size() > 1 && itemIndex != (etype.getItems().size() - 1))
                    {
                        expressFile.append(",\n"); //$NON-NLS-1$
                    }
                }
                if (etype.getType().equals("ENUMERATION") || etype.getType().equals("SELECT")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    expressFile.append(" );\n"); //$NON-NLS-1$
                }
                else
                {
                    expressFile.append(";\n"); //$NON-NLS-1$
                }

                // Rules
                boolean isFirstWhereRule = true;
                // A WHERE or UNIQUE heading is written before a local rule whenever its kind
                // differs from the last heading written; the two flags track which heading is
                // open. Example: rules UNIQUE, UNIQUE, WHERE print a UNIQUE heading, two rules, a
                // WHERE heading and one rule.
                boolean isFirstUniqueRule = true;
                for (int j = 0; j < etype.getRules().size(); j++)
                {
                    typeRule = (EXPRESS_Type_Rule) etype.getRules().elementAt(j);
                    // Inherited type rules are written inside (* *), so they appear for reference
                    // without being part of the declaration.
                    if (typeRule.isInherited())
                    {
                        expressFile.append("  (*" + typeRule.getType() + "  " + typeRule.getName() + ": " //$NON-NLS-1$ //$NON-NLS-2$
                                                + typeRule.getRule() + ";*)\n"); //$NON-NLS-1$
                    }
                    else
                    {
                        if (isFirstWhereRule && typeRule.getType().equals("WHERE")) //$NON-NLS-1$
                        {
                            isFirstWhereRule = false;
                            isFirstUniqueRule = true;
                            expressFile.append("  " + typeRule.getType() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        else if (isFirstUniqueRule && typeRule.getType().equals("UNIQUE")) //$NON-NLS-1$
                        {
                            isFirstWhereRule = true;
                            isFirstUniqueRule = false;
                            expressFile.append("  " + typeRule.getType() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        expressFile.append("    " + typeRule.getName() + ": " + typeRule.getRule() + ";\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                expressFile.append("END_TYPE;\n\n"); //$NON-NLS-1$
            }
        }

        // Writes entities.
        EXPRESS_Attribute attribute = null;
        // Entities are written in the order of inheritance.
        entities = schema.getArrangedExpressEntities();
        // The field is repointed to the schema's arranged list, so entities come out with
        // supertypes before subtypes; the field keeps pointing at that list after this method
        // returns.
        for (int i = 0; i < entities.size(); i++)
        {
            EXPRESS_Entity entity = entities.elementAt(i);
            // An entity not defined in this schema is written whole inside one (* ... *) comment,
            // which is closed after END_ENTITY below.
            if (entity.isDefined() == false)
            {
                // Comment out.
                expressFile.append("(*"); //$NON-NLS-1$
            }

            // Entity name
            // -----------
            text = entity.getName();
            // The header ends with ";" at once only when there is neither a SUPERTYPE nor a
            // SUBTYPE clause; otherwise the clauses follow on new lines and the ";" is written
            // after them.
            expressFile.append("ENTITY " + getHTMLaNameString(html, text) + ((entity.getSuperEntity().size() > 0 || entity.getSubEntity().size() > 0) ? "\n" : ";\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // Subentities
            // -----------
            if (entity.getSubEntity().size() > 0)
            {
                if (entity.isAbstract())
                {
                    expressFile.append("  ABSTRACT "); //$NON-NLS-1$
                }
                else
                {
                    expressFile.append("  "); //$NON-NLS-1$
                }

                for (int j = 0; j < entity.getSubEntity().size(); j++)
                {
                    EXPRESS_Entity subentity = entity.getSubEntity().elementAt(j);
                    // Several subtypes are written as a ONEOF list, one per line. For A and B this
                    // gives "SUPERTYPE OF (ONEOF(\n    A,\n    B))": the inner ")" follows the
                    // last item and the outer one is written after the loop. A single subtype
                    // gives "SUPERTYPE OF (A)".
                    if (entity.getSubEntity().size() > 1)
                    {
                        if (j == 0)
                        {
                            expressFile.append("SUPERTYPE OF (ONEOF(\n"); //$NON-NLS-1$
                        }
                        expressFile.append("    "); //$NON-NLS-1$
                    }
                    else
                    {
                        if (j == 0)
                        {
                            expressFile.append("SUPERTYPE OF ("); //$NON-NLS-1$
                        }
                    }

                    text = subentity.getName();
                    expressFile.append(getHTMLaHrefString(html, text));
                    // Subtypes outside this schema are still listed, followed by a not-defined
                    // marker.
                    if (!subentity.isDefined())
                    {
                        expressFile.append(" (** NOT DEFINED IN THIS SCHEMA **) "); //$NON-NLS-1$
                    }

                    if (entity.getSubEntity().size() > 1)
                    {
                        if (j == (entity.getSubEntity().size() - 1))
                        {
                            expressFile.append(")"); //$NON-NLS-1$
                        }
                        else
                        {
                            expressFile.append(",\n"); //$NON-NLS-1$
                        }
                    }
                }

                expressFile.append(")"); //$NON-NLS-1$
                // A newline separates the SUPERTYPE clause from a following SUBTYPE clause.
                if (entity.getSuperEntity().size() > 0)
                {
                    expressFile.append("\n"); //$NON-NLS-1$
                }
            }

            // Superentities
            // -------------
            for (int j = 0; j < entity.getSuperEntity().size(); j++)
            {
                // Supertypes are written as "  SUBTYPE OF (X)"; several are joined with ",\n", and
                // the list is closed after the last one.
                EXPRESS_Entity superentity = entity.getSuperEntity().elementAt(j);
                if (j == 0)
                {
                    expressFile.append("  SUBTYPE OF ("); //$NON-NLS-1$
                }

                expressFile.append(getHTMLaHrefString(html, superentity.getName()));
                if (j == (entity.getSuperEntity().size() - 1))
                {
                    expressFile.append(")"); //$NON-NLS-1$
                }
                else
                {
                    if (entity.getSuperEntity().size() > 1)
                    {
                        expressFile.append(",\n"); //$NON-NLS-1$
                    }
                }
            }

            // With a SUPERTYPE or SUBTYPE clause, the header's ';' is written after the clause.
            if (entity.getSuperEntity().size() > 0 || entity.getSubEntity().size() > 0)
            {
                expressFile.append(";\n");    //$NON-NLS-1$
            }

            // Writes attributes
            // -----------------
            for (int j = 0; j < entity.getAttributes().size(); j++)
            {
                // Explicit attributes are written first; inverse and derived ones are skipped here
                // and written by the second loop, so they follow all explicit attributes.
                attribute = entity.getAttributes().elementAt(j);
                if (attribute.isInverse() || attribute.isDerive())
                {
                    continue;
                }

                // Inherited attributes are written commented out with their source entity, so a
                // subtype shows its full attribute set while declaring only its own. SELF
                // redeclarations get the SELF\Entity. prefix.
                if (attribute.isInherited())
                {
                    expressFile.append("  (*"); //$NON-NLS-1$
                }
                else if (attribute.isSelf() == true)
                {
                    // Overloaded attribute
                    text = attribute.getOverloadedEntity().getName();
                    expressFile.append("    SELF\\" + getHTMLaHrefString(html, text) + "."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    expressFile.append("    "); //$NON-NLS-1$
                }

                // Attribute name and type are generated
                // -------------------------------------
                expressFile.append(attribute.getName() + " : "); //$NON-NLS-1$
                if (attribute.isOptional())
                {
                    expressFile.append("OPTIONAL "); //$NON-NLS-1$
                }
                // An aggregate is written as keyword, bounds, "OF" and the stored qualifier, then
                // the type name follows; with qualifier UNIQUE this reads "SET [1:?] OF UNIQUE
                // IfcX".
                if (attribute.getAggregateType().equals("") == false)
                // Aggregate attribute
                {
                    text = attribute.getAggregateParameter();
                    expressFile.append(attribute.getAggregateType() + " [" //$NON-NLS-1$
                            + attribute.getBotLimit() + ":" //$NON-NLS-1$
                            + attribute.getTopLimit() + "] OF " //$NON-NLS-1$
                            + getHTMLaHrefString(html, text) + " ");           //$NON-NLS-1$
                }

                // Attributes not marked defined get the not-defined marker in place of a type
                // name.
                if (attribute.isDefined())
                {
                    text = attribute.getType().getName();
                    expressFile.append(getHTMLaHrefString(html, text));
                }
                else
                {
                    expressFile.append(" (** NOT DEFINED IN THIS SCHEMA **) "); //$NON-NLS-1$
                }

                if (attribute.isInherited())
                {
                    expressFile.append(";  # Inherited from " //$NON-NLS-1$
                            + attribute.getInheritedFrom().getName() + " #  *)\n"); //$NON-NLS-1$
                }
                else
                {
                    expressFile.append(";\n"); //$NON-NLS-1$
                }

            }

            // Writes inverse and derived attributes
            // -------------------------------------
            boolean isFirstInverse = true;
            boolean isFirstDerive = true;
            // Second loop, over inverse or derived attributes only. The INVERSE and DERIVE
            // headings are each written once, before the first local attribute of that kind.
            for (int j = 0; j < entity.getAttributes().size(); j++)
            {
                attribute = entity.getAttributes().elementAt(j);

                if (!attribute.isInverse() && !attribute.isDerive())
                {
                    continue;
                }

                if (attribute.isInherited())
                {
                    // Inherited ones repeat their section keyword inside the comment, because no
                    // heading is written for them.
                    expressFile.append("  (*"); //$NON-NLS-1$
                    if (attribute.isInverse())
                    {
                        expressFile.append("INVERSE "); //$NON-NLS-1$
                    }
                    if (attribute.isDerive())
                    {
                        expressFile.append("DERIVE "); //$NON-NLS-1$
                    }
                }
                else
                {
                    // First inverse attribute
                    if (attribute.isInverse() && isFirstInverse)
                    {
                        expressFile.append("  INVERSE\n"); //$NON-NLS-1$
                        isFirstInverse = false;
                    }
                    // First derive attribute
                    if (attribute.isDerive() && isFirstDerive)
                    {
                        expressFile.append("  DERIVE\n"); //$NON-NLS-1$
                        isFirstDerive = false;
                    }
                    if (attribute.isSelf() == true)
                    // Overloaded attribute
                    {
                        text = attribute.getOverloadedEntity().getName();
                        expressFile.append("    SELF\\" + getHTMLaHrefString(html, text) + "."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    else
                    {
                        expressFile.append("    "); //$NON-NLS-1$
                    }
                }

                // Attribute name and type are generated
                // -------------------------------------
                expressFile.append(attribute.getName() + " : "); //$NON-NLS-1$
                if (attribute.isOptional())
                {
                    expressFile.append("OPTIONAL "); //$NON-NLS-1$
                }
                if (!attribute.getAggregateType().equals("")) //$NON-NLS-1$

                // aggregate attribute
                {
                    text = attribute.getAggregateParameter();
                    expressFile.append(attribute.getAggregateType() + " [" //$NON-NLS-1$
                                            + attribute.getBotLimit() + ":" //$NON-NLS-1$
                                            + attribute.getTopLimit() + "] OF " //$NON-NLS-1$
                                            + getHTMLaHrefString(html, text) + " ");           //$NON-NLS-1$
                }

                if (attribute.isDefined())
                {
                    text = attribute.getType().getName();
                    expressFile.append(getHTMLaHrefString(html, text));
                }
                else
                {
                    expressFile.append(" (** NOT DEFINED IN THIS SCHEMA **) "); //$NON-NLS-1$
                }

                // Inverse attributes end with FOR and the target attribute's name, plus a marker
                // if that target is not defined in this schema.
                if (attribute.isInverse())
                {
                    // Inverse for
                    expressFile.append(" FOR "); //$NON-NLS-1$
                    expressFile.append(attribute.getInverseAttribute().getName());
                    if (attribute.getInverseAttribute().isDefined() == false)
                    {
                        expressFile.append(" (** NOT DEFINED IN THIS SCHEMA **) "); //$NON-NLS-1$
                    }
                }

                // The stored derive rule already begins with the assignment, for example " := 3",
                // so the line reads "Dim : IfcDimensionCount := 3;".
                if (attribute.isDerive())
                {
                    // Derive rule
                    text = attribute.getDeriveRule();
                    expressFile.append(text);
                }

                if (attribute.isInherited())
                {
                    expressFile.append(";  # Inherited from " //$NON-NLS-1$
                            + attribute.getInheritedFrom().getName() + " #  *)\n"); //$NON-NLS-1$
                }
                else
                {
                    expressFile.append(";\n"); //$NON-NLS-1$
                }
            }

            // Writes rules
            // ------------
            boolean isFirstWhereRule = true;
            boolean isFirstUniqueRule = true;
            // Entity rules use the same heading logic as type rules. Inherited ones are commented
            // out and name the direct supertype they were copied from.
            for (int j = 0; j < entity.getRules().size(); j++)
            {
                EXPRESS_Rule rule = (EXPRESS_Rule) entity.getRules().elementAt(j);
                if (rule.isInherited())
                {
                    expressFile.append("  (*" + rule.getType() + "  " + rule.getName() + ": " //$NON-NLS-1$ //$NON-NLS-2$
                            + rule.getRule());
                    expressFile.append(";  # Inherited from " //$NON-NLS-1$
                            + rule.getInheritedFrom().getName() + " #  *)\n"); //$NON-NLS-1$
                }
                else
                {
                    if (isFirstWhereRule && rule.getType().equals("WHERE")) //$NON-NLS-1$
                    {
                        isFirstWhereRule = false;
                        isFirstUniqueRule = true;
                        expressFile.append("  " + rule.getType() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    else if (isFirstUniqueRule && rule.getType().equals("UNIQUE")) //$NON-NLS-1$
                    {
                        isFirstWhereRule = true;
                        isFirstUniqueRule = false;
                        expressFile.append("  " + rule.getType() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    expressFile.append("    " + rule.getName() + ": " + rule.getRule() + ";\n"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            // Closes the comment opened before ENTITY for entities not defined in this schema.
            if (entity.isDefined() == false)
            {
                expressFile.append("END_ENTITY;*)\n\n"); //$NON-NLS-1$
            }
            else
            {
                expressFile.append("END_ENTITY;\n\n"); //$NON-NLS-1$
            }
        }

        // Writes the end of the schema.
        expressFile.append("\nEND_SCHEMA;\n"); //$NON-NLS-1$

        // Writes end of HTML docs
        if (html)
        {
            expressFile.append("</PRE>\n");   //$NON-NLS-1$
            expressFile.append("</BODY>\n");  //$NON-NLS-1$
            expressFile.append("</HTML>\n");  //$NON-NLS-1$
        }

        // Saves the string created to the file.
        try
        {
            // FileWriter uses the platform's default character encoding and replaces any existing
            // file at that path.
            File htmlStringFile = new File(sExpressFileName);
            FileWriter out = new FileWriter(htmlStringFile);
            String contents = expressFile.toString();
            try
            {
                out.write(contents);
            } finally
            {
                // Runs even if write throws, so the file handle is released before the exception
                // propagates.
                out.close();
            }
        } catch (IOException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * In HTML mode, wraps a declared name in a NAME anchor so "#name" links can jump to it;
     * otherwise returns the name unchanged.
     */
    String getHTMLaNameString(boolean html, String name)
    {
        if (html)
        {
            return "<A NAME=\"" + name + "\">" + name + "</A>"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            return name;
        }
    }

    /**
     * In HTML mode, links a referenced name to its anchor, except names registered as SIMPLE
     * types, which have no declaration to point to; otherwise returns the name unchanged.
     */
    String getHTMLaHrefString(boolean html, String name)
    {
        if (html)
        {
            // Simple types get no link.
            if ((schema.getExpressTypes().checkType(name) != null)
                                    && schema.getExpressTypes().checkType(name).getType().equals("SIMPLE") //$NON-NLS-1$
            )
            {
                return name;
            }
            else
            {
                return "<A HREF=\"#" + name + "\">" + name + "</A>"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        else
        {
            return name;
        }
    }
}
