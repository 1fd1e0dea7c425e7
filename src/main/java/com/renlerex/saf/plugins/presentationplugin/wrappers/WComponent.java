/*
 * Holds one component entry of a viewpoint as plain properties with no conversion: its originating
 * system, authoring tool id, IFC GUID, selection and visibility flags, and color bytes.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Component wrapper
 */
@ExtensionInterface
public class WComponent implements IComponent {

    private String originatingSystem;

    private String authoringToolId;

    private String ifcGuid;

    /**
     * selected starts false. visible has no initial value until setVisible is called, and reads
     * as visible until then, as an absent Visible attribute does.
     */
    private Boolean selected = false;

    private Boolean visible;

    private byte[] color;

    public WComponent() {
    }


    public String getOriginatingSystem() {

        return originatingSystem;
    }

    public void setOriginatingSystem(String value) {

        originatingSystem = value;
    }

    public String getAuthoringToolId() {

        return authoringToolId;
    }

    public void setAuthoringToolId(String value) {

        authoringToolId = value;
    }

    public String getIfcGuid() {

        return ifcGuid;
    }

    public void setIfcGuid(String value) {

        ifcGuid = value;
    }

    public boolean isSelected() {

        return selected;
    }

    /**
     * The primitive is boxed into the Boolean field, so selected is never null and isSelected can
     * unbox it directly.
     */
    public void setSelected(boolean value) {

        selected = value;
    }

    public boolean isVisible() {

        // Before setVisible is called, visible is null and this returns true; after
        // setVisible(false) it returns false.
        return visible == null || visible;
    }

    public void setVisible(boolean value) {

        visible = value;
    }

    public byte[] getColor() {

        return color;
    }

    /**
     * Stores the array reference as given, so later changes to that array show through getColor.
     */
    public void setColor(byte[] value) {

        color = value;
    }
}
