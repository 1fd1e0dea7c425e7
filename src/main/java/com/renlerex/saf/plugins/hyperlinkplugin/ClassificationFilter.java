/*
 * Decides whether a hyperlink applies to an entity by asking the classification plugin for the
 * classification with the stored name. It then compares the class that classification gives the
 * entity with the stored class name. The lookup is repeated on every test, so the result follows
 * whatever classification is currently open under that name.
 */
package com.renlerex.saf.plugins.hyperlinkplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Objects;

/**
 * Hyperlink filter that accepts the entities that an open classification classifies under a
 * given name.
 */
@ExtensionInterface
public class ClassificationFilter implements HyperlinkFilter<Item>
{
    private static final long serialVersionUID = 1L;

    private final String classificationName;

    private final String className;

    public ClassificationFilter(String classificationName, String className)
    {
        this.classificationName = classificationName;
        this.className = className;
    }

    @Override
    public boolean accept(Item item)
    {
        if (!(item instanceof Entity))
        {
            return false;
        }
        // Looked up again on each call. When no classification of that name is open, nothing
        // passes, and items that are not entities were already refused above.
        Classification classification = ClassificationPlugin.getInstance().getClassification(classificationName);
        return classification != null && className.equals(classification.getClassification((Entity) item));
    }

    /**
     * @return the name of the classification
     */
    @Override
    public Object getType()
    {
        return classificationName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ClassificationFilter))
        {
            return false;
        }
        ClassificationFilter other = (ClassificationFilter) obj;
        // Equality and hashCode both use the two names, so two filters for the same classification
        // and class count as the same filter.
        return classificationName.equals(other.classificationName) && className.equals(other.className);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(classificationName, className);
    }

    @Override
    public String toString()
    {
        return className;
    }
}
