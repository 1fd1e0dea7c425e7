/*
 * Light fixture element with four double properties: bottom area, height, depth and width. The
 * bottom area is computed by QtoUtils once calculators are installed. The constructor and
 * deserialization both set quantity types on the four properties. Deserialization reads fields by
 * name and accepts either "thickness" or "depth" for the depth.
 */
package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

@ExtensionInterface
public class SLightFixture extends SElement
{
    static final long serialVersionUID = 2745141852651444451L;

    /**
     * A single static calculator serves all fixtures; it casts the component to SLightFixture, so
     * it must only be attached to properties of this class.
     */
    private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue(IComponent component)
        {
            return QtoUtils.getBottomArea((SLightFixture)component);
        }
    };

    public DoubleProperty bottomArea = new DoubleProperty(this);

    public DoubleProperty height = new DoubleProperty(this);
    public DoubleProperty depth = new DoubleProperty(this);
    public DoubleProperty width = new DoubleProperty(this);

    public SLightFixture()
    {
        initQuantityTypes();
    }

    @Override
    public void setCalculators()
    {
        // The superclass installs its calculators first, and then the bottom area calculator is
        // set.
        super.setCalculators();
        this.bottomArea.setDoubleCalculator(bottomAreaCalculator);
    }

    private void initQuantityTypes()
    {
        this.bottomArea.setQuantityType(2);
        this.height.setQuantityType(1);
        this.depth.setQuantityType(1);
        this.width.setQuantityType(1);
    }

    @SuppressWarnings("unchecked")
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Named field access lets streams with different field sets load; missing fields come back
        // as null.
        ObjectInputStream.GetField unserializedFields = in.readFields();
        this.bottomArea = (DoubleProperty)unserializedFields.get("bottomArea", null);
        this.height = (DoubleProperty)unserializedFields.get("height", null);
        this.width = (DoubleProperty)unserializedFields.get("width", null);
        // Older streams store the depth under the name "thickness".
        if (unserializedFields.getObjectStreamClass().getField("thickness") != null)
            this.depth = (DoubleProperty)unserializedFields.get("thickness", null);
        else
            this.depth = (DoubleProperty)unserializedFields.get("depth", null);
        // When the stream carried neither name, an empty depth property is created so that depth
        // is not null.
        if (this.depth == null)
            this.depth = new DoubleProperty(this);
        // Volume is replaced only when this class's stream descriptor declares it; otherwise the
        // inherited value stays.
        if (unserializedFields.getObjectStreamClass().getField("volume") != null)
            this.volume = (DoubleProperty)unserializedFields.get("volume", null);
        readRenamedFields(unserializedFields);
        // Applied last so the quantity types are set on the streamed property objects.
        initQuantityTypes();
    }
}
