/*
 * Combines a model's name, version, new and modified state and closing with its components, which
 * are read through an Enumeration, added one at a time and counted.
 */
package com.renlerex.sai.pmi;

import java.util.Enumeration;

/**
 * A product model: a set of components.
 */
public interface IModel extends IObject, Savable
{
    IVersion getVersion();

    boolean getIsNew();

    void setModified();

    boolean isModified(boolean allChanges);

    String getName();

    void close();

    Enumeration getComponents();

    void addComponent(IComponent component);

    int getComponentCount();
}
