/*
 * List model of names for a classification: the default names in their given order, then every
 * other name the classification reports, sorted and without the defaults. refresh rebuilds the
 * list and fires a removal event for the old range before an addition event for the new one. It
 * runs in the constructor and on every action event the model receives.
 */
package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

/**
 * The names to choose from for a classification: the default names followed by the other names
 * in use, sorted. The list is read again when the editor asks for it.
 */
@ExtensionInterface
public class ClassificationListModel extends AbstractListModel<String> implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final Classification classification;

    private final String[] defaultNames;

    private final List<String> names = new ArrayList<>();

    public ClassificationListModel(Classification classification, String[] defaultNames)
    {
        this.classification = classification;
        // A null default array is treated as empty, so the loop in refresh needs no null check.
        this.defaultNames = defaultNames != null ? defaultNames : new String[0];
        refresh();
    }

    private void refresh()
    {
        int size = names.size();
        names.clear();
        // The removal uses the size taken before clearing; an empty list fires nothing, because a
        // range from 0 to -1 would be invalid.
        if (size > 0) {
            fireIntervalRemoved(this, 0, size - 1);
        }
        // The TreeSet sorts the other names and drops duplicates. Removing each default from it
        // makes the defaults appear once, at the front: defaults [B, A] with names {A, C, B} give
        // [B, A, C].
        TreeSet<String> others = new TreeSet<>();
        if (classification != null) {
            for (String name : classification.getAllClassifications()) {
                others.add(name);
            }
        }
        for (String name : defaultNames) {
            names.add(name);
            others.remove(name);
        }
        names.addAll(others);
        if (!names.isEmpty()) {
            fireIntervalAdded(this, 0, names.size() - 1);
        }
    }

    @Override
    public int getSize()
    {
        return names.size();
    }

    @Override
    public String getElementAt(int index)
    {
        return names.get(index);
    }

    /**
     * Reads the names again when the editor opens.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        refresh();
    }
}
