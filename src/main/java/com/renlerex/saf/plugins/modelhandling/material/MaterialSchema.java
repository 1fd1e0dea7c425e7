/*
 * Maps entity classes and type strings to display materials. A schema is an ordered list of
 * entries, each a class, a type pattern and a material. getMaterial picks the best matching entry,
 * falls back to a built-in default schema and then to MaterialInfo.DEFAULT_MATERIAL, and caches
 * each answer per class and type. Table-style row and column accessors edit the entries, and every
 * edit to them drops the cache. Schemas are saved by Java serialization to single files and loaded
 * from a material directory or, when it is absent, from jar resources, with a class filter applied
 * on reading.
 */
package com.renlerex.saf.plugins.modelhandling.material;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowSegment;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Only data, file and name are serialized. The lookup cache and each entry's derived pattern flag
 * and specificity are transient and are rebuilt on demand after reading.
 */
@ExtensionInterface
public class MaterialSchema
    implements Serializable
{
    private static final long serialVersionUID = 4049076046886089270L;
    /**
     * Shared fallback consulted by getMaterial of every other schema. It is filled once in the
     * static initializer, and getDefaultSchema hands out copies so that editing a returned schema
     * does not change this instance.
     */
    private static final MaterialSchema defaultSchema;

    /**
     * Maps a class and type pair to its resolved material, including fallback results. It is null
     * until the first lookup, after deserialization and after any edit; getCachedMaterial
     * recreates it.
     */
    private transient HashMap<MaterialCacheKey, MaterialInfo> materialCache = null;
    /**
     * Holds MaterialEntry objects in priority order: when two matching entries are equally good
     * candidates, the earlier one wins in getMaterial, so reordering rows can change results.
     */
    private final Vector data = new Vector();
    private File file = null;
    private String name = null;

    public MaterialSchema()
    {}

    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Copies each entry into a new MaterialEntry, so row edits on the copy do not reach the
     * original, while the MaterialInfo objects themselves are shared. The cache and each entry's
     * derived values start empty.
     */
    public MaterialSchema( MaterialSchema original )
    {
        file = original.getFile();
        name = original.name;
        Iterator iter = original.data.iterator();
        while ( iter.hasNext() ) {
            MaterialEntry entry = (MaterialEntry) iter.next();
            data.add( new MaterialEntry( entry ) );
        }
        materialCache = null;
    }

    /**
     * @param file Where this material schema is stored.
     */
    public MaterialSchema( File file )
    {
        this.file = file;
        updateNameFromFile();
    }

    /**
     * Returns a fresh copy on each call, so the result can be edited without affecting the shared
     * fallback.
     */
    public static MaterialSchema getDefaultSchema()
    {
        return new MaterialSchema( defaultSchema );
    }

    /**
     * A stored name takes precedence; only a schema serialized without a name gets the file's
     * name. The transient cache stays null until the first lookup.
     */
    private void readObject( ObjectInputStream stream )
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        if ( name == null ) {
            updateNameFromFile();
        }
    }

    private void updateNameFromFile()
    {
        if ( file != null ) {
            name = file.getName();
        }
    }

    /**
     * Creating the map here lets getMaterial put into materialCache without its own null check.
     */
    private MaterialInfo getCachedMaterial( MaterialCacheKey cacheKey )
    {
        if ( materialCache == null ) {
            materialCache = new HashMap();
        }
        return materialCache.get( cacheKey );
    }

    /**
     * Uses the entity's runtime class together with its system label or type, so two entities of
     * the same class can resolve to different materials. The entity must not be null, since
     * getClass() is called on it.
     */
    public MaterialInfo getMaterial( SEntity entity )
    {
        String type = getSystemOrType( entity );
        return getMaterial( entity.getClass(), type );
    }

    /**
     * For distribution elements and coverings, the label of the assigned system is preferred. When
     * there is no system or no label, and for any other entity, the entity's own type is used. A
     * null entity gives null.
     */
    public static String getSystemOrType( SEntity entity )
    {
        String systemOrType = null;
        if ( entity instanceof SDistributionElement || entity instanceof SCovering ) {
            SSystem system = (SSystem) IdentificationType.SYSTEM.getValue( entity );
            if ( system != null ) {
                systemOrType = system.getLabel();
            }
        }
        if ( systemOrType == null && entity != null ) {
            systemOrType = entity.getType( true );
        }
        return systemOrType;
    }

    /**
     * Candidates are entries whose class is the requested class or a supertype of it, and whose
     * type is either a catch-all or accepted by Operators.MATCHES for the requested type. A
     * candidate replaces the current choice when none is chosen yet, when its class is a strict
     * subclass of the chosen class, or when it has the same class and a higher specificity.
     * Example: entries (C, "*") then (C, "Ext*"), both matching; "*" is taken first with
     * specificity 0, then "Ext*" with specificity 3 replaces it.
     */
    public MaterialInfo getMaterial( Class<? extends SEntity> clazz, String type )
    {
        MaterialCacheKey cacheKey = new MaterialCacheKey( clazz, type );
        MaterialInfo material = getCachedMaterial( cacheKey );
        // A miss is resolved once and then cached, including fallback and DEFAULT_MATERIAL
        // results, so the same pair is not scanned again until an edit clears the cache.
        if ( material == null ) {
            MaterialEntry materialEntry = null;
            for ( Iterator iter = data.iterator(); iter.hasNext(); ) {
                MaterialEntry entry = (MaterialEntry) iter.next();
                if ( entry.clazz.isAssignableFrom( clazz ) ) {
                    if ( !entry.isPattern() || Operators.MATCHES.accept( type, entry.type ) ) {
                        if ( materialEntry == null || (materialEntry.clazz != entry.clazz
                            && materialEntry.clazz.isAssignableFrom( entry.clazz )) || (materialEntry.clazz == entry.clazz
                            && entry.getSpecificity() > materialEntry.getSpecificity()) ) {
                            materialEntry = entry;
                        }
                    }
                }
            }
            if ( materialEntry == null ) {
                // The guard keeps the default schema from calling itself again when none of its
                // own entries match.
                if ( this != defaultSchema ) {
                    material = defaultSchema.getMaterial( clazz, type );
                }
            } else {
                material = materialEntry.material;
            }
            // Ensures a non-null result even when the chosen entry holds no material.
            if ( material == null ) {
                material = MaterialInfo.DEFAULT_MATERIAL;
            }
            materialCache.put( cacheKey, material );
        }
        return material;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Also renames the schema after the new file; a null file keeps the current name.
     */
    public void setFile( File file )
    {
        this.file = file;
        updateNameFromFile();
    }

    public int getRowCount()
    {
        return data.size();
    }

    /**
     * Column 0 is the entry class, 1 the type string and 2 the material. A row or column outside
     * those ranges gives null instead of an exception.
     */
    public Object getValueAt( int row, int column )
    {
        Object value = null;
        if ( row >= 0 && row < data.size() && column >= 0 && column < 3 ) {
            MaterialEntry entry = (MaterialEntry) data.get( row );
            if ( column == 0 ) {
                value = entry.clazz;
            } else if ( column == 1 ) {
                value = entry.type;
            } else if ( column == 2 ) {
                value = entry.material;
            }
        }
        return value;
    }

    public String toString()
    {
        return name == null ? "" : name;
    }

    /**
     * A value of the wrong kind for its column is ignored, but the cache is still cleared for any
     * valid row and column. The type is stored as given, while the constructors trim it.
     */
    public void setValueAt( Object value, int row, int column )
    {
        if ( row >= 0 && row < data.size() && column >= 0 && column < 3 ) {
            MaterialEntry entry = (MaterialEntry) data.get( row );
            if ( column == 0 && value instanceof Class ) {
                entry.clazz = (Class) value;
            } else if ( column == 1 && value instanceof String ) {
                // The entry's pattern flag and specificity are derived from the type, so they are
                // dropped here; otherwise getMaterial would keep matching by the old type.
                entry.type = (String) value;

                // Reset the cached values for pattern flag
                // and type specificity
                entry.patternFlag = null;
                entry.specificityCache = null;
            } else if ( column == 2 && value instanceof MaterialInfo ) {
                entry.material = (MaterialInfo) value;
            }
            materialCache = null;
        }
    }

    public void remove( int row )
    {
        if ( row >= 0 && row < data.size() ) {
            data.remove( row );
            materialCache = null;
        }
    }

    /**
     * Appends at the lowest priority position and returns the new row index. The type is trimmed,
     * so it must not be null.
     */
    public int addMaterial( Class clazz, String type, MaterialInfo material )
    {
        data.add( new MaterialEntry( clazz, type, material ) );
        materialCache = null;
        return data.size() - 1;
    }

    /**
     * Inserts before the entry currently at row, shifting later rows down. Vector.add throws
     * ArrayIndexOutOfBoundsException when row is negative or greater than the row count.
     */
    public int addMaterial( int row, Class clazz, String type, MaterialInfo material )
    {
        data.add( row, new MaterialEntry( clazz, type, material ) );
        materialCache = null;
        return row;
    }

    /**
     * Moves the block of rows startIndex..endIndex so that it begins at index to, one position per
     * recursive call, by rotating the neighbouring row to the block's other end. Invalid ranges,
     * or a target block that would run past the end, leave the list and cache unchanged. Example:
     * [a,b,c,d,e] with moveRow(2,3,0) first gives [a,c,d,b,e], then [c,d,a,b,e], and stops once
     * the block starts at 0.
     */
    public void moveRow( int startIndex, int endIndex, int to )
    {
        int N = endIndex - startIndex;
        if ( N < 0 || startIndex < 0 || endIndex >= data.size() || to < 0 || to + N >= data.size() ) {
            return;
        } else {
            // Here startIndex - 1 is at least to, so it is a valid index. In the other branch
            // endIndex + 1 is at most to + N, which the guard keeps inside the list.
            if ( to < startIndex ) {
                Object first = data.get( startIndex - 1 );
                for ( int i = startIndex; i <= endIndex; i++ ) {
                    data.set( i - 1, data.get( i ) );
                }
                data.set( endIndex, first );
                moveRow( startIndex - 1, endIndex - 1, to );
            } else if ( to > startIndex ) {
                Object last = data.get( endIndex + 1 );
                for ( int i = endIndex; i >= startIndex; i-- ) {
                    data.set( i + 1, data.get( i ) );
                }
                data.set( startIndex, last );
                moveRow( startIndex + 1, endIndex + 1, to );
            }
            materialCache = null;
        }
    }

    /**
     * The directory is looked up under "material_directory", with the material folder under the
     * user data directory passed as the default. If it exists, every file whose name ends in
     * "material" is read and unreadable ones are skipped. Otherwise each classpath INDEX.LIST
     * whose URL contains "materials.jar" is scanned for entries ending in ".material", which are
     * read as resources. If nothing loads, the array holds the shared default schema itself rather
     * than a copy.
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING",
            justification = "Keep default encoding system dependent")
    public static MaterialSchema[] getMaterialSchemas()
    {
        File materialDir = new File( ApplicationPaths.getPath(
            "material_directory", new File( Application.getUserDataDirectory(),
                ProductModelHandlingPlugin.getMaterialSchemaFolderName() ).getAbsolutePath() ) );
        ArrayList schemas = new ArrayList();
        if ( materialDir.exists() ) {
            File[] materialFiles = materialDir.listFiles( new FilenameFilter()
            {
                public boolean accept( File dir, String name )
                {
                    return name.endsWith( "material" );
                }
            } );
            if ( materialFiles != null ) {
                for ( int i = 0; i < materialFiles.length; i++ ) {
                    MaterialSchema schema = readMaterialSchema( materialFiles[i] );
                    if ( schema != null ) {
                        schemas.add( schema );
                    }
                }
            }
        } else {
            String fileName = "META-INF/INDEX.LIST";
            InputStream schemaIndex = null;
            try {
                Enumeration urls = Thread.currentThread().getContextClassLoader().getResources( fileName );
                while ( urls.hasMoreElements() ) {
                    URL url = (URL) urls.nextElement();
                    if ( url.toString().indexOf( "materials.jar" ) >= 0 ) {
                        schemaIndex = url.openStream();
                        // InputStreamReader uses the platform default charset, as the FindBugs
                        // suppression above records.
                        BufferedReader reader = new BufferedReader( new InputStreamReader( schemaIndex ) );
                        String fileEntryName = null;
                        while ( ( fileEntryName = reader.readLine() ) != null ) {
                            if ( fileEntryName.endsWith( ".material" ) ) {
                                MaterialSchema schema = readSchemaStream(
                                    MaterialSchema.class.getResourceAsStream( "/" + fileEntryName ), fileEntryName );
                                if ( schema != null ) {
                                    schemas.add( schema );
                                }
                            }
                        }
                        schemaIndex.close();
                    }
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
            finally {
                closeStream( schemaIndex );
            }
        }
        if ( schemas.isEmpty() ) {
            schemas.add( defaultSchema );
        }
        return (MaterialSchema[]) schemas.toArray( new MaterialSchema[schemas.size()] );
    }

    /**
     * Overwrites the file with the serialized schema. Null arguments are ignored and I/O errors
     * are only printed, so callers get no sign of failure.
     */
    public static void writeMaterialSchema( File file, MaterialSchema material )
    {
        if ( file != null && material != null ) {
            FileOutputStream fileStream = null;
            try {
                fileStream = new FileOutputStream( file );
                ObjectOutputStream stream = new ObjectOutputStream( fileStream );
                stream.writeObject( material );
                stream.close();
            }
            catch ( FileNotFoundException e ) {
                e.printStackTrace();
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
            finally {
                closeStream( fileStream );
            }
        }
    }

    /**
     * A readable file is deserialized and the schema is bound to it, which also renames it after
     * the file. Otherwise the file's bare name is looked up as a resource at the classpath root,
     * and a schema read that way has no file set. Null is returned when nothing can be read.
     */
    public static MaterialSchema readMaterialSchema( File file )
    {
        MaterialSchema schema = null;
        if ( file != null && file.exists() && file.canRead() ) {
            try {
                schema = readSchemaStream( new FileInputStream( file ), file.getName() );
                if ( schema != null ) {
                    schema.setFile( file );
                }
            }
            catch ( FileNotFoundException e ) {
                e.printStackTrace();
            }
        } else {
            if ( file != null ) {
                String fileName = file.getName();
                InputStream stream = MaterialSchema.class.getResourceAsStream( "/" + fileName );
                if ( stream != null ) {
                    schema = readSchemaStream( stream, fileName );
                }
            }
        }
        return schema;
    }

    /**
     * Returns null when the stream cannot be read, holds a class outside the allowed prefixes, or
     * holds an object that is not a MaterialSchema. The given name overwrites any stored name, and
     * the stream is closed in every case.
     */
    private static MaterialSchema readSchemaStream( InputStream stream, String schemaName )
    {
        MaterialSchema schema = null;
        try {
            ObjectInputStream objectStream = new ObjectInputStream( stream )
            {
                @Override
                protected Class<?> resolveClass( ObjectStreamClass desc )
                    throws IOException, ClassNotFoundException
                {
                    // Only java.* and com.renlerex.* classes may be resolved. Any other class
                    // aborts the read, so null is returned.
                    if ( !isSchemaClass( desc.getName() ) ) {
                        throw new InvalidClassException( desc.getName(), "Unsupported class in material schema" );
                    }
                    return super.resolveClass( desc );
                }
            };
            Object object = objectStream.readObject();
            objectStream.close();
            if ( object instanceof MaterialSchema ) {
                schema = (MaterialSchema) object;
                schema.setName( schemaName );
            }
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        catch ( ClassNotFoundException e ) {
            e.printStackTrace();
        }
        finally {
            closeStream( stream );
        }
        return schema;
    }

    private static void closeStream( Closeable stream )
    {
        if ( stream != null ) {
            try {
                stream.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides by name which classes deserialization may load. Leading '[' marks are stripped from
     * array names; a single remaining character is a primitive element type and is allowed, and
     * "L...;" is unwrapped to the element class. Example: "[[Ljava.lang.String;" becomes
     * "java.lang.String" and is allowed, "[I" is allowed, and a non-array name is checked as is.
     */
    private static boolean isSchemaClass( String className )
    {
        String name = className;
        boolean isArray = false;
        while ( name.startsWith( "[" ) ) {
            name = name.substring( 1 );
            isArray = true;
        }
        if ( isArray ) {
            if ( name.length() == 1 ) {
                return true;
            }
            if ( name.startsWith( "L" ) && name.endsWith( ";" ) ) {
                name = name.substring( 1, name.length() - 1 );
            }
        }
        return name.startsWith( "java." ) || name.startsWith( "com.renlerex." );
    }

    /**
     * One rule: entities of clazz or its subclasses whose type matches type get material. The
     * pattern flag and specificity are derived from type and recomputed lazily after
     * deserialization, copying or a type change.
     */
    private static class MaterialEntry
        implements Serializable
    {
        private static final long serialVersionUID = 3256722875133145653L;

        private Class clazz;
        private String type;
        private MaterialInfo material;
        private transient Boolean patternFlag = null;
        private transient Integer specificityCache = null;

        private MaterialEntry( Class clazz, String type, MaterialInfo material )
        {
            this.clazz = clazz;
            this.type = type.trim();
            this.material = material;
        }

        public MaterialEntry( MaterialEntry original )
        {
            clazz = original.clazz;
            type = original.type.trim();
            material = original.material;
        }

        /**
         * An empty type or a lone "*" is a catch-all that matches any requested type, even null,
         * without calling Operators.MATCHES; any other type is matched as a pattern.
         */
        private boolean isPattern()
        {
            if ( patternFlag == null ) {
                if ( StringUtils.equals( type, "" ) || StringUtils.equals( type, "*" ) ) {
                    patternFlag = Boolean.FALSE;
                } else {
                    patternFlag = Boolean.TRUE;
                }
            }
            return patternFlag;
        }

        /**
         * Counts the characters other than '*' and '?', so a more literal pattern beats a looser
         * one for the same class. Example: "Ext*" gives 3, "A?C" gives 2, "*" gives 0.
         */
        private int getSpecificity()
        {
            if ( specificityCache == null ) {
                int specificity = 0;
                int length = type.length();
                for ( int i = 0; i < length; i++ ) {
                    char patternChar = type.charAt( i );
                    if ( patternChar != '*' && patternChar != '?' ) {
                        specificity++;
                    }
                }
                specificityCache = new Integer( specificity );
            }
            return specificityCache.intValue();
        }
    }

    /**
     * Value key for the cache. The type may be null, because getSystemOrType can return null.
     */
    private static final class MaterialCacheKey
    {
        private final String entityType;
        private final Class<? extends SEntity> entityClass;

        private MaterialCacheKey( Class<? extends SEntity> entityClass, String entityType )
        {
            this.entityClass = entityClass;
            this.entityType = entityType;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ( ( entityClass == null ) ? 0 : entityClass.hashCode() );
            result = prime * result + ( ( entityType == null ) ? 0 : entityType.hashCode() );
            return result;
        }

        @Override
        public boolean equals( Object obj )
        {
            if ( this == obj ) {
                return true;
            }
            if ( obj == null ) {
                return false;
            }
            if ( getClass() != obj.getClass() ) {
                return false;
            }
            MaterialCacheKey other = (MaterialCacheKey) obj;
            if ( entityClass == null ) {
                if ( other.entityClass != null )
                    return false;
            } else if ( !entityClass.equals( other.entityClass ) )
                return false;
            if ( entityType == null ) {
                if ( other.entityType != null )
                    return false;
            } else if ( !entityType.equals( other.entityType ) )
                return false;
            return true;
        }
    }

    static {
        // Each built-in entry uses "*", so it applies to every type of its class. Among entries
        // whose classes are related, the subclass entry is chosen whatever its position. Lookups
        // that match none of these end at MaterialInfo.DEFAULT_MATERIAL.
        defaultSchema = new MaterialSchema();
        defaultSchema.name = "Default";
        defaultSchema.addMaterial( SWall.class, "*", new MaterialInfo( 246, 233, 186, 0 ) );
        defaultSchema.addMaterial( SSlab.class, "*", new MaterialInfo( 204, 255, 255, 0 ) );
        defaultSchema.addMaterial( SSpace.class, "*", new MaterialInfo( 153, 204, 0, 80 ) );
        defaultSchema.addMaterial( SColumn.class, "*", new MaterialInfo( 80, 80, 100, 0 ) );
        defaultSchema.addMaterial( SOpening.class, "*", new MaterialInfo( 204, 204, 255, 60 ) );
        defaultSchema.addMaterial( SBeam.class, "*", new MaterialInfo( 80, 80, 100, 0 ) );
        defaultSchema.addMaterial( SCurtainWall.class, "*", new MaterialInfo( 204, 204, 255, 60 ) );
        defaultSchema.addMaterial( SDoor.class, "*", new MaterialInfo( 200, 200, 200, 0 ) );
        defaultSchema.addMaterial( SFurniture.class, "*", new MaterialInfo( 153, 153, 0, 0 ) );
        defaultSchema.addMaterial( SLightFixture.class, "*", new MaterialInfo( 255, 255, 0, 0 ) );
        defaultSchema.addMaterial( SRailing.class, "*", new MaterialInfo( 153, 204, 255, 0 ) );
        defaultSchema.addMaterial( SRoof.class, "*", new MaterialInfo( 153, 155, 255, 0 ) );
        defaultSchema.addMaterial( SStair.class, "*", new MaterialInfo( 86, 170, 198, 0 ) );
        defaultSchema.addMaterial( SWindow.class, "*", new MaterialInfo( 204, 204, 255, 60 ) );
        defaultSchema.addMaterial( SObject.class, "*", new MaterialInfo( 150, 150, 150, 0 ) );
        defaultSchema.addMaterial( SRamp.class, "*", new MaterialInfo( 85, 170, 190, 0 ) );
        defaultSchema.addMaterial( SFlowFitting.class, "*", new MaterialInfo( 255, 100, 0, 0 ) );
        defaultSchema.addMaterial( SFlowSegment.class, "*", new MaterialInfo( 255, 100, 0, 0 ) );
        defaultSchema.addMaterial( SDistributionElement.class, "*", new MaterialInfo( 255, 50, 150, 0 ) );
    }
}
