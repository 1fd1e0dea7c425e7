package com.renlerex.ifc.compiler;

import com.renlerex.ifc.express.EXPRESS_Attribute;
import com.renlerex.ifc.express.EXPRESS_Entity;
import com.renlerex.ifc.ifc.ENUMERATION;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser of STEP physical files (ISO 10303-21). It reads the HEADER section into a map from header
 * entity name to its parameter list and hands it to the factory, which loads the schema that
 * FILE_SCHEMA names. Then it reads the DATA section: each instance "#n=TYPE(...)" gets its
 * parameters converted to the types of the schema entity's attributes and is created by the
 * factory. A reference to an instance that comes later in the file is set once that instance
 * exists: a list element in place, an attribute through the factory's setNthAttribute.
 * <p>
 * Like the parser generated for STATIC use, it keeps its charset and its position in static
 * fields, so generateParseException can tell where the file being read went wrong.
 */
public final class StepPFCompiler
{
    private static final Logger logger = LoggerFactory.getLogger(StepPFCompiler.class);

    private static final int EOF = -1;

    /** The charset of the files read. */
    private static Charset charset = Charset.defaultCharset();

    /** The parser at work, for generateParseException. */
    private static StepPFCompiler current;

    private final Reader reader;
    private final char[] buffer = new char[65536];
    private int length;
    private int position;
    private int line = 1;
    private int instance;

    private final StepFactory factory;
    private boolean generics;
    private final HashMap<Integer, Object> instances = new HashMap<>(20001);
    private final List<Object[]> forwardElements = new ArrayList<>();
    private final List<Object[]> forwardAttributes = new ArrayList<>();
    private final Set<String> skippedTypes = new HashSet<>();

    /** An instance reference that is not resolved yet. */
    private static final class Forward
    {
        private final int reference;

        private Forward(int reference)
        {
            this.reference = reference;
        }
    }

    private StepPFCompiler(InputStream input, StepFactory factory)
    {
        this.reader = new InputStreamReader(input, charset);
        this.factory = factory;
    }

    public static void setCharset(Charset newCharset)
    {
        charset = newCharset;
    }

    /**
     * Tells where the file being read (or the last one read) stands.
     */
    public static ParseException generateParseException()
    {
        StepPFCompiler parser = current;
        if (parser == null) {
            return new ParseException("STEP file: nothing read");
        }
        return new ParseException("STEP file: error at line " + parser.line
            + (parser.instance > 0 ? ", instance #" + parser.instance : ""));
    }

    /**
     * Reads a STEP file from the stream (which is left open) into objects made by the factory.
     *
     * @param input the file
     * @param factory creates the objects
     * @param setEntityNames whether to hand all the instances to the factory in the end
     */
    public static <T> void parseStepFile(InputStream input, StepFactory<T> factory, boolean setEntityNames)
        throws IOException, ParseException
    {
        StepPFCompiler parser = new StepPFCompiler(input, factory);
        current = parser;
        parser.parse();
        if (setEntityNames) {
            factory.setEntityNames((HashMap<Integer, T>) parser.instances);
        }
    }

    private void parse()
        throws IOException, ParseException
    {
        expectKeyword("ISO-10303-21");
        expect(';');
        expectKeyword("HEADER");
        expect(';');
        HashMap<String, List> headers = new HashMap<>();
        for (String name = keyword(); !"ENDSEC".equals(name); name = keyword()) {
            expect('(');
            ArrayList values = new ArrayList();
            if (peek() != ')') {
                do {
                    values.add(value("STRING", null));
                } while (comma());
            }
            expect(')');
            expect(';');
            headers.put(name, values);
        }
        expect(';');
        generics = factory.isGenericsInUse(factory.setHeaderEntities(headers));

        for (String section = keyword(); "DATA".equals(section); section = keyword()) {
            if (peek() == '(') {
                skipInstance();
            } else {
                expect(';');
            }
            while (peek() == '#') {
                readInstance();
            }
            expectKeyword("ENDSEC");
            expect(';');
        }
        resolveForwardReferences();
        instance = 0;
    }

    private void readInstance()
        throws IOException, ParseException
    {
        next();
        instance = integer();
        expect('=');
        if (peek() == '(') {
            logger.warn("Complex entity instance #{} is not read", instance);
            skipInstance();
            return;
        }
        String type = keyword();
        EXPRESS_Entity entity = factory.getExpressEntity(type);
        if (entity == null) {
            if (skippedTypes.add(type)) {
                logger.warn("Entity {} of instance #{} is not in the schema; its instances are not read", type, instance);
            }
            skipInstance();
            return;
        }
        expect('(');
        ArrayList values = new ArrayList();
        List<Object[]> forwards = new ArrayList<>();
        if (peek() != ')') {
            do {
                int n = values.size();
                EXPRESS_Attribute attribute = n < entity.getAttributes().size()
                    ? entity.getAttributes().getNthAttribute(n) : null;
                Object value;
                if (attribute == null || attribute.isInverse()) {
                    value = value(null, null);
                } else {
                    String listClass = attribute.isAggregate()
                        ? (generics ? null : attribute.getAttributeType(false)) : attribute.getAttributeType();
                    value = value(attribute.getAttributeType(), listClass);
                }
                if (value instanceof Forward) {
                    if (attribute != null && !attribute.isInverse()) {
                        forwards.add(new Object[] { n, attribute, ((Forward) value).reference });
                    }
                    value = null;
                }
                values.add(value);
            } while (comma());
        }
        expect(')');
        expect(';');
        while (values.size() < entity.getAttributes().size()) {
            values.add(null);
        }
        Object object = factory.createObject(instance, type, values);
        instances.put(instance, object);
        factory.addInstance(object);
        for (Object[] forward : forwards) {
            forwardAttributes.add(new Object[] { object, forward[0], forward[1], forward[2] });
        }
    }

    private void resolveForwardReferences()
    {
        // backwards, so that removing an element that names no instance of the schema (skipped, or
        // not in the file) does not move the ones still to be set
        for (int i = forwardElements.size() - 1; i >= 0; i--) {
            Object[] element = forwardElements.get(i);
            Object target = instances.get(element[2]);
            if (target != null) {
                ((List) element[0]).set((Integer) element[1], target);
            } else {
                ((List) element[0]).remove((int) (Integer) element[1]);
            }
        }
        for (Object[] forward : forwardAttributes) {
            Object target = instances.get(forward[3]);
            EXPRESS_Attribute attribute = (EXPRESS_Attribute) forward[2];
            if (target == null) {
                logger.warn("Reference to #{} that is not in the file", forward[3]);
                continue;
            }
            factory.setNthAttribute(forward[0], (Integer) forward[1],
                factory.getStepClass(attribute.getAttributeType()), target);
        }
    }

    /**
     * Reads one parameter value.
     *
     * @param type upper-case name of the type the value is to have, or null when unknown
     * @param listClass the class name for a list value, null for a plain list
     */
    private Object value(String type, String listClass)
        throws IOException, ParseException
    {
        int c = peek();
        if (c == '$' || c == '*') {
            next();
            return null;
        }
        if (c == '#') {
            next();
            int reference = integer();
            Object object = instances.get(reference);
            return object != null ? object : new Forward(reference);
        }
        if (c == '\'') {
            return factory.createPrimitive(type, string());
        }
        if (c == '"') {
            return factory.createPrimitive(type, delimited('"'));
        }
        if (c == '.') {
            next();
            return literal(type, delimited('.'));
        }
        if (c == '(') {
            return list(type, listClass);
        }
        if (c == '-' || c == '+' || (c >= '0' && c <= '9')) {
            return factory.createPrimitive(type, token());
        }
        if (Character.isLetter(c)) {
            // a typed value, such as IFCLABEL('text') for a SELECT
            String typed = keyword();
            expect('(');
            Object value = value(typed, typed);
            expect(')');
            return value;
        }
        throw generateParseException();
    }

    private List list(String type, String listClass)
        throws IOException, ParseException
    {
        next();
        List list = factory.createList(listClass);
        String elementType = type;
        // a list of a defined aggregate type (or of a "_VECTOR" class) holds its generic argument
        Type superclass = list.getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType
            && ((ParameterizedType) superclass).getActualTypeArguments()[0] instanceof Class) {
            elementType = ((Class) ((ParameterizedType) superclass).getActualTypeArguments()[0]).getSimpleName();
        }
        if (peek() != ')') {
            do {
                Object element = value(elementType, null);
                if (element instanceof Forward) {
                    forwardElements.add(new Object[] { list, list.size(), ((Forward) element).reference });
                    element = null;
                }
                list.add(element);
            } while (comma());
        }
        expect(')');
        return list;
    }

    /**
     * An enumeration literal, or the value of a BOOLEAN or LOGICAL type (T, F, U).
     */
    private Object literal(String type, String value)
    {
        if (type != null) {
            Class clazz = factory.getStepClass(type);
            if (clazz != null && ENUMERATION.class.isAssignableFrom(clazz)) {
                return factory.getEnumeration(type, value);
            }
        }
        return factory.createPrimitive(type, value);
    }

    /**
     * Reads a quoted string and decodes its control directives: '' and \\, \S\ (upper half of ISO
     * 8859-1), \X\ (one byte), \X2\ and \X4\ (UTF-16 and UTF-32 code points up to \X0\); code page
     * switches (\P?\) are dropped.
     */
    private String string()
        throws IOException, ParseException
    {
        next();
        StringBuilder quoted = new StringBuilder();
        while (true) {
            int c = read();
            if (c == '\'') {
                if (peek() != '\'') {
                    break;
                }
                next();
            }
            quoted.append((char) c);
        }
        String raw = quoted.toString();
        StringBuilder text = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) {
                text.append(c);
            } else if (raw.charAt(i + 1) == '\\') {
                text.append('\\');
                i++;
            } else if (raw.startsWith("S\\", i + 1) && i + 3 < raw.length()) {
                text.append((char) (raw.charAt(i + 3) + 128));
                i += 3;
            } else if (raw.startsWith("P", i + 1) && raw.startsWith("\\", i + 3)) {
                i += 3;
            } else if (raw.startsWith("X\\", i + 1) && i + 5 <= raw.length()) {
                text.append((char) Integer.parseInt(raw.substring(i + 3, i + 5), 16));
                i += 4;
            } else if (raw.startsWith("X2\\", i + 1) || raw.startsWith("X4\\", i + 1)) {
                int digits = raw.charAt(i + 2) == '2' ? 4 : 8;
                int end = raw.indexOf("\\X0\\", i);
                if (end < 0) {
                    throw generateParseException();
                }
                for (int j = i + 4; j + digits <= end; j += digits) {
                    text.appendCodePoint(Integer.parseInt(raw.substring(j, j + digits), 16));
                }
                i = end + 3;
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    /** The text up to the closing delimiter (binary "...", enumeration .X.). */
    private String delimited(char delimiter)
        throws IOException, ParseException
    {
        if (delimiter == '"') {
            next();
        }
        StringBuilder text = new StringBuilder();
        for (int c = read(); c != delimiter; c = read()) {
            text.append((char) c);
        }
        return text.toString();
    }

    private int integer()
        throws IOException, ParseException
    {
        try {
            return Integer.parseInt(token());
        } catch (NumberFormatException e) {
            throw generateParseException();
        }
    }

    /** A keyword or number: letters, digits and - + _ . ! */
    private String token()
        throws IOException
    {
        peek();
        StringBuilder text = new StringBuilder();
        while (true) {
            int c = peekRaw();
            if (c == EOF || !(Character.isLetterOrDigit(c) || c == '-' || c == '+' || c == '_' || c == '.' || c == '!')) {
                break;
            }
            text.append((char) c);
            position++;
        }
        return text.toString();
    }

    private String keyword()
        throws IOException, ParseException
    {
        if (!Character.isLetter(peek()) && peek() != '!') {
            throw generateParseException();
        }
        return token().toUpperCase();
    }

    private void expectKeyword(String expected)
        throws IOException, ParseException
    {
        if (!expected.equals(keyword())) {
            throw generateParseException();
        }
    }

    private void expect(char expected)
        throws IOException, ParseException
    {
        if (peek() != expected) {
            throw generateParseException();
        }
        next();
    }

    private boolean comma()
        throws IOException
    {
        if (peek() == ',') {
            next();
            return true;
        }
        return false;
    }

    /** Passes the rest of an instance (or of the DATA parameters) up to its ';'. */
    private void skipInstance()
        throws IOException, ParseException
    {
        while (peek() != ';') {
            if (peek() == '\'') {
                string();
            } else {
                read();
            }
        }
        next();
    }

    /** The next character that is no white space nor in a comment, not consumed. */
    private int peek()
        throws IOException
    {
        while (true) {
            int c = peekRaw();
            if (c == '\n') {
                line++;
            }
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                position++;
            } else if (c == '/' && peekRaw(1) == '*') {
                position += 2;
                for (int d = peekRaw(); d != EOF && !(d == '*' && peekRaw(1) == '/'); d = peekRaw()) {
                    if (d == '\n') {
                        line++;
                    }
                    position++;
                }
                position += 2;
            } else {
                return c;
            }
        }
    }

    private void next()
    {
        position++;
    }

    /** The next character as it stands (also inside strings); the end of the file is an error. */
    private int read()
        throws IOException, ParseException
    {
        int c = peekRaw();
        if (c == EOF) {
            throw generateParseException();
        }
        if (c == '\n') {
            line++;
        }
        position++;
        return c;
    }

    private int peekRaw()
        throws IOException
    {
        return peekRaw(0);
    }

    private int peekRaw(int ahead)
        throws IOException
    {
        if (position + ahead >= length) {
            int kept = Math.max(0, length - position);
            System.arraycopy(buffer, position, buffer, 0, kept);
            length = kept;
            position = 0;
            int count = reader.read(buffer, length, buffer.length - length);
            if (count > 0) {
                length += count;
            }
            if (ahead >= length) {
                return EOF;
            }
        }
        return buffer[position + ahead];
    }
}
