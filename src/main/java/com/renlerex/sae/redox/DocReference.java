package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A document referenced by an issue (a BCF document reference): the document's path or URL,
 * a description, an id and whether the document lies outside the BCF file.
 */
@ExtensionInterface
public class DocReference implements Serializable
{
    static final long serialVersionUID = -2634129658804781127L;

    private String referencedDocument;
    private String description;
    /** Never null; empty when the reference has no id. */
    private String id = "";
    private boolean external;

    public DocReference()
    {
    }

    public DocReference(String referencedDocument, String description, String id, boolean external)
    {
        this.referencedDocument = referencedDocument;
        this.description = description;
        setId(id);
        this.external = external;
    }

    public String getReferencedDocument()
    {
        return referencedDocument;
    }

    public void setReferencedDocument(String referencedDocument)
    {
        this.referencedDocument = referencedDocument;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getId()
    {
        return id;
    }

    /**
     * @param id the id; null is stored as the empty id
     */
    public void setId(String id)
    {
        this.id = id != null ? id : "";
    }

    public void setId(UUID id)
    {
        setId(id.toString());
    }

    public boolean isExternal()
    {
        return external;
    }

    public void setExternal(boolean external)
    {
        this.external = external;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DocReference)) {
            return false;
        }
        DocReference other = (DocReference)obj;
        return external == other.external && id.equals(other.id)
            && Objects.equals(referencedDocument, other.referencedDocument)
            && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(referencedDocument, description, id, external);
    }
}
