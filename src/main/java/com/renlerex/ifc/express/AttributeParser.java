package com.renlerex.ifc.express;

import java.util.StringTokenizer;

/**
 * Parses the attribute statements that the token-by-token reader of EXPRESS_Schema does not:
 * aggregates (SET, LIST, BAG, ARRAY, also nested, such as "LIST [1:?] OF LIST [3:3] OF
 * IfcLengthMeasure") and inverse attributes ("... FOR Name").
 * <p>
 * An aggregate attribute gets its outer aggregate kind and bounds, the innermost element type as its
 * type, and as aggregate parameter the Java type of the value, e.g.
 * "java.util.List&lt;java.util.List&lt;IFCLENGTHMEASURE&gt;&gt;". The element type is the entity of that
 * name, or else a type object that carries the name. The attribute that an inverse is FOR is looked
 * up in the target entity; while that entity has not been read yet, it is a detached placeholder
 * that the reader resolves when the whole schema has been read.
 */
class AttributeParser
{
    private final String statement;

    AttributeParser(String statement)
    {
        this.statement = statement;
    }

    /**
     * Adds the attribute to the entity and returns it, or returns null when the statement is not an
     * aggregate nor an inverse attribute, or is a SELF\ redefinition, a rule or a derivation.
     */
    EXPRESS_Attribute parse(EXPRESS_Entity_Vector entities, EXPRESS_Entity entity)
    {
        String text = statement.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        if (entity == null || text.indexOf(":=") != -1) {
            return null;
        }
        StringTokenizer tokens = new StringTokenizer(text.replace("[", " [ ").replace("]", " ] ").replace(":", " : "));
        String token = next(tokens);
        while ("INVERSE".equals(token) || "DERIVE".equals(token)) {
            token = next(tokens);
        }
        String name = token;
        if (name == null || name.startsWith("SELF") || !":".equals(next(tokens))) {
            return null;
        }
        token = next(tokens);
        boolean optional = false;
        if ("OPTIONAL".equals(token)) {
            optional = true;
            token = next(tokens);
        }
        String aggregateType = null;
        String botLimit = "";
        String topLimit = "";
        int depth = 0;
        while (isAggregate(token)) {
            String kind = token;
            String bot = "0";
            String top = "?";
            token = next(tokens);
            if ("[".equals(token)) {
                bot = next(tokens);
                next(tokens); // ':'
                top = next(tokens);
                next(tokens); // ']'
                token = next(tokens);
            }
            if (!"OF".equals(token)) {
                return null;
            }
            token = next(tokens);
            if ("UNIQUE".equals(token) || "OPTIONAL".equals(token)) {
                token = next(tokens);
            }
            if (depth == 0) {
                aggregateType = kind;
                botLimit = bot;
                topLimit = top;
            }
            depth++;
        }
        String typeName = token;
        String inverseName = null;
        if ("FOR".equals(next(tokens))) {
            inverseName = next(tokens);
        }
        if (typeName == null || (depth == 0 && inverseName == null)) {
            return null;
        }

        EXPRESS_Attribute attribute = entity.getAttributes().checkAttribute(name);
        if (attribute == null) {
            attribute = new EXPRESS_Attribute(name, true);
            entity.getAttributes().addElement(attribute);
        }
        attribute.setDefined(true);
        if (optional) {
            attribute.setOptional();
        }
        EXPRESS_Entity targetEntity = entities.checkEntity(typeName);
        attribute.setType(targetEntity != null ? targetEntity : new EXPRESS_Type(typeName));
        if (depth > 0) {
            attribute.setAggregateType(aggregateType);
            attribute.setBotLimit(botLimit);
            attribute.setTopLimit(topLimit);
            String javaType = typeName.toUpperCase();
            for (int i = 0; i < depth; i++) {
                javaType = "java.util.List<" + javaType + ">";
            }
            attribute.setAggregateParameter(javaType);
        }
        if (inverseName != null && targetEntity != null) {
            EXPRESS_Attribute inverseAttribute = targetEntity.getAttributes().checkAttribute(inverseName);
            attribute.setInverseAttribute(inverseAttribute != null ? inverseAttribute : new EXPRESS_Attribute(inverseName, false));
            attribute.setInverse();
        }
        return attribute;
    }

    private static boolean isAggregate(String token)
    {
        return "SET".equals(token) || "LIST".equals(token) || "BAG".equals(token) || "ARRAY".equals(token);
    }

    private static String next(StringTokenizer tokens)
    {
        return tokens.hasMoreTokens() ? tokens.nextToken() : null;
    }
}
