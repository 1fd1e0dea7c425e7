/*
 * Supplies a table column whose value for each component is the MaterialInfo that a named
 * classification gives to the component's class name. The classification is held only as a key
 * string and is looked up again through the classification plugin on every call. A missing
 * classification therefore does not fail; it yields null. createCopy builds a new instance with
 * the same key and then copies the shared base settings with copyTo.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An ItoColumn that shows the materialInfos of classifications.
 *
 */
@ExtensionInterface
public final class ClassificationColorColumn extends ItoColumn
{

    private static final long serialVersionUID = -7240703459357958375L;
    /**
     * This is resolved once when the class loads, so every instance starts with the same localized
     * header.
     */
    private static final String defaultName = ItoPlugin.getInstance().getString(
        "ClassificationColorColumn.DEFAULT_NAME");

    private String classification;

    public ClassificationColorColumn(String classification)
    {
        super(defaultName);
        this.classification = classification;
    }

    @Override
    protected ItoColumn createCopy()
    {
        ClassificationColorColumn copy = new ClassificationColorColumn(classification);
        copyTo(copy);
        return copy;
    }

    public String getClassification()
    {
        return classification;
    }

    public void setClassification(String classification)
    {
        this.classification = classification;
    }

    @Override
    public Object getValue(IComponent component)
    {
        // The result is null when no classification is registered under the key, or when the
        // component has no class name in it. The cast assumes that every component passed in is an
        // Entity.
        Classification clf = ClassificationPlugin.getInstance().getClassification(classification);
        if (clf != null) {
            String name = clf.getClassification((Entity)component);
            if (name != null) {
                return clf.getMaterialInfo(name);
            }
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass()
    {
        return MaterialInfo.class;
    }

}
