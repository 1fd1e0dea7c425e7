package com.renlerex.sae.ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.junit.Test;

public class IObjectTreeTableNodeTest {

    /** A node whose children are the characters of its text. */
    private static final class TextNode extends IObjectTreeTableNode {
        TextNode(String text) {
            super(text);
        }

        @Override
        protected Collection<?> getChildren() {
            String text = (String) getUserObject();
            return text.length() < 2 ? Collections.emptyList()
                : Arrays.asList(text.substring(1), text.substring(0, text.length() - 1));
        }

        @Override
        protected IObjectTreeTableNode create(Object child) {
            return new TextNode((String) child);
        }
    }

    /**
     * The children are made from the objects in text order, and a filter applied to the root
     * keeps only the accepted objects at every level below it.
     */
    @Test
    public void filterAppliesToAllLevels() {
        TextNode root = new TextNode("cab");
        assertEquals("ab", root.getChildAt(0).getUserObject());
        assertEquals("ca", root.getChildAt(1).getUserObject());

        root.applyFilter(item -> !((String) item).startsWith("c"), new DefaultTreeTableModel(root));
        assertEquals(1, root.getChildCount());
        assertEquals("ab", root.getChildAt(0).getUserObject());
        assertEquals(2, root.getChildAt(0).getChildCount());
        assertEquals(2, root.countLeafs(true));
    }
}
