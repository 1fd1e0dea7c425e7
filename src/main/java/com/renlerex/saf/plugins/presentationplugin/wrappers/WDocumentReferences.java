/*
 * Adapts a DocReference to IDocumentReferences, passing every getter and setter straight to it;
 * the guid maps to the reference's id.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IDocumentReferences;
import com.renlerex.sae.redox.DocReference;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * DocumentReferences wrapper
 */
@ExtensionInterface
public class WDocumentReferences extends WBase implements IDocumentReferences {

    private DocReference docReference = new DocReference();

    /**
     * Marks the wrapper new. A null argument keeps the freshly created DocReference instead, so
     * the delegating calls still have a target.
     */
    WDocumentReferences(DocReference docReference) {

        setNew(true);

        if (docReference != null) {
            this.docReference = docReference;
        }
    }

    /**
     * Uses the field's fresh DocReference and does not call setNew.
     */
    public WDocumentReferences() {
    }

    public String getReferencedDocument() {

        return docReference.getReferencedDocument();
    }

    public void setReferencedDocument(String value) {

        docReference.setReferencedDocument(value);
    }

    public String getDescription() {

        return docReference.getDescription();
    }

    public void setDescription(String value) {

        docReference.setDescription(value);
    }

    public String getGuid() {

        return docReference.getId();
    }

    public void setGuid(String value) {

        docReference.setId(value);
    }

    public boolean isExternal() {

        return docReference.isExternal();
    }

    public void setExternal(boolean external) {

        docReference.setExternal(external);
    }
}
