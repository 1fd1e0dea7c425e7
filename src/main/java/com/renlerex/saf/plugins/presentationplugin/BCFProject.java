/*
 * Holds the BCF project of a presentation as three mutable strings, each starting empty. Equality
 * and the hash code both use all three fields, so two projects with the same name, id and schema
 * are interchangeable as map keys or list entries.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Objects;

/**
 * The BCF project a presentation belongs to: project name and id, and the extension schema of
 * its project file.
 */
@ExtensionInterface
public class BCFProject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name = "";
    private String id = "";
    private String schema = "";

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getSchema()
    {
        return schema;
    }

    public void setSchema(String schema)
    {
        this.schema = schema;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof BCFProject))
        {
            return false;
        }
        BCFProject that = (BCFProject) o;
        // Objects.equals tolerates null fields, which the setters allow.
        return Objects.equals(name, that.name) && Objects.equals(id, that.id) && Objects.equals(schema, that.schema);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal projects hash alike.
        return Objects.hash(name, id, schema);
    }

    @Override
    public String toString()
    {
        // Falls back to the id when the name is null or empty; for name "" and id "p1" the result
        // is "p1".
        return name == null || name.isEmpty() ? id : name;
    }
}
