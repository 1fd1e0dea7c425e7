/*
 * Reads a file of key=value lines into a path table. initialize sets one process-wide instance,
 * and the static getPath consults it, falling back to the caller's default when there is no
 * instance or the key is absent. Read errors are printed and keep whatever lines were read before
 * them, so a missing file leaves an empty table rather than throwing.
 */
package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

@ExtensionInterface
public class ApplicationPaths
{
    private Properties properties = new Properties();

    private static ApplicationPaths instance = null;

    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="Keep default encoding system dependent")
    public ApplicationPaths( File propertiesFile )
    {
        BufferedReader inputStream = null;
        try
        {
            inputStream = new BufferedReader( new FileReader( propertiesFile ) );
            String rawLine = "";
            while( (rawLine = inputStream.readLine()) != null )
            {
                // Only a # in the very first column marks a comment; an indented # line is parsed
                // as an entry.
                if( rawLine.startsWith( "#" ) )
                {
                    continue;
                }
                // StringTokenizer skips empty tokens and only the first two are used. "a=b=c"
                // stores a→b, and "=x" gives the single token x, so it is dropped. A later line
                // with the same key replaces the earlier value.
                StringTokenizer tokenizer = new StringTokenizer( rawLine, "=" );

                String key = null;
                String value = null;

                if( tokenizer.hasMoreElements() )
                {
                    key = tokenizer.nextToken().trim();
                }

                if( tokenizer.hasMoreElements() )
                {
                    value = tokenizer.nextToken().trim();
                }

                if( key != null && value != null )
                {
                    properties.put( key, value );
                }
            }
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            if( inputStream != null )
            {
                try
                {
                    inputStream.close();
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getPath( String key )
    {
        String result = null;
        if( properties != null )
        {
            result = properties.getProperty( key, null );
        }
        return result;
    }

    /**
     * Properties.keySet is a view backed by the table, so removing from it removes entries.
     */
    public Set<Object> keySet()
    {
        if( properties != null )
        {
            return properties.keySet();
        }
        else
        {
            return Collections.emptySet();
        }
    }

    public static void initialize( String path )
    {
        ApplicationPaths newInstance = new ApplicationPaths( new File( path ) );
        if( newInstance.properties != null )
        {
            instance = newInstance;
        }
    }

    /**
     * Before initialize, or for an unknown key, getPath("logs", "/tmp") returns "/tmp".
     */
    public static String getPath( String key, String defaultValue )
    {
        String result = defaultValue;
        if( instance != null )
        {
            String value = instance.getPath( key );
            if( value != null )
            {
                result = value;
            }
        }
        return result;
    }
}
