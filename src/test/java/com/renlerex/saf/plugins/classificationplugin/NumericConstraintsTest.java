package com.renlerex.saf.plugins.classificationplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;

import javax.swing.DefaultCellEditor;

import org.junit.Test;

public class NumericConstraintsTest {

    /** Rule values of numeric columns: comparisons, ranges with both ends included, equality. */
    @Test
    public void ruleValuesLimitNumbers() {
        assertTrue(NumericConstraints.matches(10.0, ">=10", null));
        assertFalse(NumericConstraints.matches(9.5, ">=10", null));
        assertTrue(NumericConstraints.matches(5, "1..5", null));
        assertFalse(NumericConstraints.matches(5.01, "1..5", null));
        assertFalse(NumericConstraints.matches(3, "!=3", null));
        assertTrue(NumericConstraints.matches("2", "2", null));
    }

    /** A text that is no constraint is refused, and it matches no value. */
    @Test
    public void invalidRuleValueMatchesNothing() {
        assertNull(NumericConstraints.parse(">ten", null));
        assertFalse(NumericConstraints.matches(10, ">ten", null));
        assertFalse(NumericConstraints.matches(null, "<3", null));
    }

    /** A rule column of a text property chosen from a property set is edited as text. */
    @Test
    public void textPropertyColumnIsEditedAsText() {
        PropertyClassificationColumn column =
            new PropertyClassificationColumn(new PropertySetPropertyReference("Pset_WallCommon", "Reference", String.class));
        assertTrue(column.getCellEditor(null, null) instanceof DefaultCellEditor);
    }
}
