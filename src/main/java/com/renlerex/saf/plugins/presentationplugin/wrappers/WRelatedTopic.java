/*
 * Holds the GUID of one related topic as a plain string, with no format check.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IRelatedTopic;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class WRelatedTopic extends WBase implements IRelatedTopic {

    String guid;

    public WRelatedTopic() {
    }

    public String getGuid() {

        return guid;
    }

    public void setGuid(String g) {

        guid = g;
    }


}
