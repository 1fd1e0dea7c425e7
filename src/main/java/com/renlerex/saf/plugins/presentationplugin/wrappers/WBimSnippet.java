package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IBimSnippet;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * BimSnippet element
 */
@ExtensionInterface
public class WBimSnippet implements IBimSnippet
{
    /**
     * All string fields stay null until set; the getters return null, not empty text.
     */
    private String reference;

    private String referenceSchema;

    private String snippetType;

    /**
     * Defaults to false, so a snippet counts as internal unless setIsExternal is called.
     */
    private boolean external;

    /**
     * @return the reference to the external information.
     */
    @Override
    public String getReference()
    {
        return reference;
    }

    /**
     * @param reference Reference text for a document or an external information.
     */
    public void setReference(String reference)
    {
        this.reference = reference;
    }

    /**
     * @return Schema name of the reference.
     */
    @Override
    public String getReferenceSchema()
    {
        return referenceSchema;
    }

    /**
     * @param referenceSchema Schema name of the reference.
     */
    public void setReferenceSchema(String referenceSchema)
    {
        this.referenceSchema = referenceSchema;
    }

    /**
     * @return A type name for BimSnippet.
     */
    @Override
    public String getSnippetType()
    {
        return snippetType;
    }

    /**
     * @param snippetType A type name for BimSnippet.
     */
    public void setSnippetType(String snippetType)
    {
        this.snippetType = snippetType;
    }

    /**
     * @return Flag whether document is stored externally
     */
    @Override
    public boolean isExternal()
    {
        return external;
    }

    /**
     * @param external Flag whether document is stored externally
     */
    public void setIsExternal(boolean external)
    {
        this.external = external;
    }

}
