/*
 * Supplies an editable colour column whose cells are not computed from components. They are
 * written directly into an ItoSettings' rows by resetValues and setMaterialInfo. Without a
 * referred column among the settings' columns, rows take palette entries in turn. With one, each
 * distinct referred value keeps one colour in materialMap. That colour comes from the
 * classification when the referred column is a ClassificationColumn, and from the palette
 * otherwise. Changing the transparency rebuilds the palette and rewrites the alpha of the
 * remembered colours.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@ExtensionInterface
public final class CustomColorColumn extends ItoColumn
{
    private static final long serialVersionUID = 908116962959503186L;

    private static final String defaultName =
        ItoPlugin.getInstance().getString("CustomColorColumn.DEFAULT_NAME");

    /**
     * This is divided by 100 to form the alpha of remembered colours, so 50 gives an alpha of 0.5.
     */
    private int transparency = 0;
    private MaterialInfo[] palette;
    /**
     * Maps referred-column values to their chosen colours. It is created lazily and is never
     * cleared by resetValues, so colours picked earlier survive a reset.
     */
    private HashMap<Object, MaterialInfo> materialMap = null;

    public CustomColorColumn()
    {
        super(defaultName);

        palette = MaterialInfo.getPalette(transparency);
        setGrouping(false);
        setEditable(true);
    }

    @Override
    protected ItoColumn createCopy()
    {
        CustomColorColumn copy = new CustomColorColumn();
        copyTo(copy);
        // The copy gets its own palette array, so setMaterialInfo on the copy does not alter this
        // column's palette. materialMap is not copied, so the copy starts with no remembered
        // colours.
        copy.palette = new MaterialInfo[palette.length];
        System.arraycopy(palette, 0, copy.palette, 0, palette.length);
        copy.transparency = transparency;
        return copy;
    }

    @Override
    public Object getValue(IComponent component)
    {
        // Both overloads return null; this column's colours live only in the row values set by
        // resetValues and setMaterialInfo.
        return null;
    }

    @Override
    public Object getValue(ItoColumn column, ItoRow row)
    {
        return null;
    }

    public int getTransparency()
    {
        return transparency;
    }

    public void setTransparency(int transParency)
    {
        this.transparency = transParency;
        // The palette is rebuilt for the new transparency, and each remembered colour is recreated
        // with its RGB kept and the new alpha. Replacing a value under an existing key does not
        // change the map's structure, so the keySet iteration stays valid.
        palette = MaterialInfo.getPalette(transParency);
        if (materialMap != null) {
            float alpha = transParency / 100.0f;
            Iterator<Object> iter = materialMap.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                MaterialInfo value = materialMap.get(key);
                if (value != null) {
                    MaterialInfo adjusted =
                        new MaterialInfo(value.red, value.green, value.blue, alpha, 0);
                    materialMap.put(key, adjusted);
                }
            }
        }
    }

    @Override
    public Class<?> getColumnClass()
    {
        return MaterialInfo.class;
    }

    public void resetValues(ItoSettings settings)
    {
        int paletteIndex = 0;
        ItoRow[] rows = settings.getRows();
        ArrayList<ItoColumn> columns = settings.getColumns();
        int thisColumnIndex = columns.indexOf(this);
        ItoColumn refCol = getReferredColumn();
        int refColumnIndex = columns.indexOf(refCol);
        // With no usable referred column, rows cycle through the palette by position. For example,
        // with an 8-entry palette, rows 0 to 9 get entries 0 to 7, then 0 and 1.
        if (refColumnIndex == -1) {
            for (ItoRow row : rows) {
                row.setValue(palette[paletteIndex++ % palette.length], thisColumnIndex);
            }
        }
        else {
            if (materialMap == null) {
                materialMap = new HashMap<>();
            }
            for (ItoRow row : rows) {
                Object value = row.getValue(refColumnIndex);
                // A value already in the map keeps its colour, and the palette index only advances
                // for new values outside the classification case. A null from a missing
                // classification is stored too, but get then returns null again, so that value is
                // looked up anew on every such row.
                MaterialInfo materialInfo = materialMap.get(value);
                if (materialInfo == null) {
                    if (refCol instanceof ClassificationColumn && value instanceof String) {
                        ClassificationColumn classCol = (ClassificationColumn)refCol;
                        Classification classification =
                            ClassificationPlugin.getInstance().getClassification(
                                classCol.getClassification());
                        if (classification != null) {
                            materialInfo = classification.getMaterialInfo((String)value);
                        }
                    }
                    else {
                        materialInfo = palette[paletteIndex++ % palette.length];
                    }
                    materialMap.put(value, materialInfo);
                }
                row.setValue(materialInfo, thisColumnIndex);
            }
        }
    }

    public void setMaterialInfo(ItoSettings settings, int rowIndex, MaterialInfo info)
    {
        ItoRow[] rows = settings.getRows();
        ItoColumn refCol = getReferredColumn();
        ArrayList<ItoColumn> columns = settings.getColumns();
        int refColumnIndex = columns.indexOf(refCol);

        if (refColumnIndex == -1) {
            int index = columns.indexOf(this);
            rows[rowIndex].setValue(info, index);
            // Overwriting the palette slot lets the next resetValues keep the choice. For example,
            // row 10 with an 8-entry palette sets slot 2, which also recolours rows 2 and 18.
            palette[rowIndex % palette.length] = info;
        }
        else {
            Object value = rows[rowIndex].getValue(refColumnIndex);
            if (materialMap == null) {
                materialMap = new HashMap<>();
            }
            // The colour is stored for the row's referred value, and resetValues repaints every
            // row, so all rows sharing that value change together.
            materialMap.put(value, info);
            resetValues(settings);
        }
    }


    @Override
    protected void removeDeletedComponents()
    {
        // Keys may themselves be components. Entries for deleted components are dropped through
        // the iterator, so the map is not modified outside the loop.
        super.removeDeletedComponents();
        if (materialMap != null) {
            Iterator<Object> iter = materialMap.keySet().iterator();
            while (iter.hasNext()) {
                Object object = iter.next();
                if (object instanceof IComponent && ((IComponent)object).isDeleted()) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Fields missing from the stream keep the defaults of deserialization: palette and materialMap
     * stay null and transparency stays 0. The other methods create materialMap lazily when they
     * need it. A referredColumn recorded in this class's own stream data is handed to the base
     * class; a null one leaves the base value unchanged.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException,
    ClassNotFoundException
    {
        // Read only the fields that exist on the stream, so that streams written by
        // other versions of this class can be read as well.
        ObjectInputStream.GetField fields = in.readFields();
        ObjectStreamClass osc = fields.getObjectStreamClass();

        if (osc.getField("palette") != null) {
            palette = (MaterialInfo[])fields.get("palette", null);
        }
        if (osc.getField("transparency") != null) {
            transparency = fields.get("transparency", 0);
        }
        if (osc.getField("materialMap") != null) {
            materialMap =
                (HashMap<Object, MaterialInfo>)fields.get("materialMap", null);
        }
        if (osc.getField("referredColumn") != null) {
            ItoColumn referredColumn = (ItoColumn)fields.get("referredColumn", null);
            if (referredColumn != null) {
                setReferredColumn(referredColumn);
            }
        }
    }

}
