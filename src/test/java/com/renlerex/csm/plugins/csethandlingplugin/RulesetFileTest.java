/*
 * Builds a ruleset tree in memory with the manager's model factory, nests one ruleset, pastes a
 * copy of it beside the original, saves the root to a .cset in a temporary folder and opens it
 * again, checking names and parent links before and after.
 */
package com.renlerex.csm.plugins.csethandlingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.renlerex.csm.plugins.csmmodelfactoryplugin.CSMModelFactoryPlugin;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rulesets as the Ruleset Manager makes them (job K): a ruleset from the manager's model factory, a
 * ruleset nested in it as CreateNestedCSETAction nests it, a copy pasted beside it as PasteAction
 * pastes a ruleset, saved to a .cset and opened again.
 */
public class RulesetFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nestedAndPastedRulesetsSurviveSaveAndReopen() throws Exception {
        CSMModelFactoryPlugin factory = new CSMModelFactoryPlugin();
        ConstraintModel root = factory.createModel();
        root.setDescriptiveName("Doors");

        ConstraintModel nested = factory.createModel();
        nested.setDescriptiveName("Widths");
        // The index given is the root's child count before the add, 0 here since root is still
        // empty.
        nested.getIndex().setValue(root.getEntityCount(false), true);
        root.add(nested);
        assertEquals(root, nested.getModel());

        // The copy is checked to be a distinct object, parented to root and named as the original,
        // and the count of 2 shows it was added to root.
        ConstraintModel pasted = ConstraintModel.cloneConstraintModel(nested, root);
        assertNotSame(nested, pasted);
        assertEquals(root, pasted.getModel());
        assertEquals("Widths", pasted.getDesciptiveName());
        assertEquals(2, subRulesets(root).size());

        File file = new File(folder.getRoot(), "doors.cset");
        root.setFile(file);
        Model.saveModel(root, file);
        assertTrue(file.isFile());

        ConstraintModel reopened = (ConstraintModel) Model.openModel(file, false);
        assertEquals("Doors", reopened.getDesciptiveName());
        List<ConstraintModel> subs = subRulesets(reopened);
        assertEquals(2, subs.size());
        for (ConstraintModel sub : subs) {
            assertEquals("Widths", sub.getDesciptiveName());
            assertEquals(reopened, sub.getModel());
        }
    }

    private static List<ConstraintModel> subRulesets(ConstraintModel model) {
        // getEntities yields an Enumeration, copied into a list; the type argument sets the
        // element type of the result.
        return new ArrayList<>(Collections.list(model.<ConstraintModel>getEntities(ConstraintModel.class)));
    }
}
