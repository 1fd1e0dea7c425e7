/*
 * Entity holding two plain properties, an untyped object reference for the manufacturer and a
 * reference string, with no calculators, quantity types or custom deserialization.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SManufacturerInformation extends SEntity
{
    private static final long serialVersionUID = 1597774979401648554L;

    public ObjectProperty manufacturer = new ObjectProperty<>(this);
    public StringProperty reference = new StringProperty(this);
}
