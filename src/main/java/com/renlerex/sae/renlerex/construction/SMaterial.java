/*
 * Material entity with a name and a thickness; its text form is the name followed by the formatted
 * thickness.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

@ExtensionInterface
public class SMaterial extends Entity
{
    static final long serialVersionUID = 3867156140575661948L;

    public StringProperty name = new StringProperty(this, "");
    public DoubleProperty thickness = new DoubleProperty(this, 0.0d, 1);

    @Override
    public String toString()
    {
        // The thickness suffix is appended only when the value is non-null, formatted with the
        // current length format; a material named Brick shows as "Brick : " plus that value.
        return this.name.getStringValue() + (this.thickness.getValue() != null
                ? " : "
                        + UnitSettingPlugin.getInstance().getLengthFormat().format(this.thickness.getDoubleValue())
                : "");
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The fields are restored by default deserialization, and then quantity type 1 is set
        // again on the restored thickness property.
        in.defaultReadObject();
        this.thickness.setQuantityType(1);
    }
}
