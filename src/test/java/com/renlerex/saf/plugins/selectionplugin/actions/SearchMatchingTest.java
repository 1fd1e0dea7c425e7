package com.renlerex.saf.plugins.selectionplugin.actions;

import static org.junit.Assert.assertEquals;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The matching of the search that puts components into the selection: every word must match the
 * display name or an identification value, "*" and "?" are wildcards, case is ignored except in
 * GUIDs, which only words longer than five characters are tested against. The search action
 * itself needs the current model of the model handling (behind the licence gate), so its filter
 * is used directly.
 */
public class SearchMatchingTest
{
    private SWall w1;
    private SWall w2;
    private SDoor door;
    private List<Entity> all;

    @Before
    public void createModel()
    {
        SModel model = new SModel();
        model.setDomain(BuildingIndustryDomains.ARCHITECTURE);
        w1 = model.create(SWall.class);
        w2 = model.create(SWall.class);
        door = model.create(SDoor.class);
        all = new ArrayList<>();
        for (Entity e : new Entity[] { w1, w2, door }) {
            model.add(e);
            all.add(e);
        }
        w1.label.setValue("Outer wall W-01");
        w2.label.setValue("Inner wall W-02");
        door.label.setValue("Door D-1");
        w1.setUniqueId("7YvctVUKr0kugbFTf53O9L");
    }

    private List<Entity> search(String... words) throws Exception
    {
        Class<?> filterClass = Class.forName(SearchToSelectionAction.class.getName() + "$EntitySearchFilter");
        Constructor<?> constructor = filterClass.getDeclaredConstructor(String[].class);
        constructor.setAccessible(true);
        EntityFilterInterface filter = (EntityFilterInterface) constructor.newInstance((Object) words);
        List<Entity> found = new ArrayList<>();
        for (Entity e : all) {
            if (filter.accept(e)) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void everyWordMustMatchWithWildcardsAndWithoutCase() throws Exception
    {
        assertEquals(List.of(w1), search("WALL", "w-01"));
        assertEquals(List.of(w1, w2), search("w?0*"));
        assertEquals(List.of(door), search("d-1"));
        assertEquals(List.of(), search("wall", "door"));
        // "." is a plain character, not a regular-expression wildcard
        assertEquals(List.of(), search("w.01"));
    }

    @Test
    public void bracketsArePlainCharacters() throws Exception
    {
        w1.label.setValue("Outer wall W-01 [A]");
        assertEquals(List.of(w1), search("[a]"));
        assertEquals(List.of(w1), search("[A"));
    }

    @Test
    public void guidMatchesOnlyLongWordsWithItsCase() throws Exception
    {
        assertEquals(List.of(w1), search("7YvctVUKr0"));
        assertEquals(List.of(), search("7yvctvukr0"));
        assertEquals(List.of(), search("7Yvct"));
    }
}
