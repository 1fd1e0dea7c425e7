/*
 * Tree table that adds to IObjectTreeTable the same stored tip text, priority and location as
 * SafTable, for TipInterface.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.saf.core.TipInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;

@ExtensionInterface
public class SafTreeTable extends IObjectTreeTable implements TipInterface {
    private static final long serialVersionUID = 1L;

    private String tip = null;
    private int tipPriority = 0;
    private Point tipLocation = null;

    public SafTreeTable(IObjectTreeTableModel treeModel) {
        super(treeModel);
        initSafDefaults();
    }

    public SafTreeTable() {
        super();
        initSafDefaults();
    }

    /**
     * Both constructors call this after the superclass is built, so an override runs before
     * subclass field initializers.
     */
    protected void initSafDefaults() {
        // nothing to do yet
    }

    public String getTip() {
        return tip;
    }

    public int getTipPriority() {
        return tipPriority;
    }

    public Point getTipLocation() {
        return tipLocation;
    }

    /**
     * Only stores the three values; nothing here reads them except the getters.
     */
    public void setTip(String tip, int tipPriority, Point tipLocation) {
        this.tip = tip;
        this.tipPriority = tipPriority;
        this.tipLocation = tipLocation;
    }
}
