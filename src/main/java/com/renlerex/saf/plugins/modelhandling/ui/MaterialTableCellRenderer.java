package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A TableCellRenderer for material information. The cells using this
 * TableCellRenderer are filled with the color of the material, i.e. the
 * color returned by {@link MaterialInfo#getColor()}. If the MaterialInfo
 * objects passed as cell values to this TableCellRenderer contain a non-zero
 * transparency then the transparency value is shown as text.
 */
@ExtensionInterface
public class MaterialTableCellRenderer
		extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Resolved once, when the class loads.
     */
    private static final String transparencyPrefix =
			ModelHandlingPlugin.getResources(ModelHandlingPlugin.class).
					getString("MaterialTableCellRenderer.TRANSPARENCY") + ": ";

// Instance fields
	
	// The default background used by this label
	private final Color defaultBackground;

	/**
	 * Background of the last rendered cell: the material color, darker when selected, or null for
	 * other values.
	 */
	protected Color cellColor = null;

	/**
	 * @return the background color for the cell
	 */
    public Color getCellColor() {
    	return this.cellColor;
    }
    
	// The text to display when the cell value is null
	private String nullText = null;

	/**
	 * Constructs a MaterialTableCellRenderer.
	 */
	public MaterialTableCellRenderer() {
		// Captured before any material color is applied so cells without material can return to
		// it. This renderer paints every cell, so each call sets the background again.
		defaultBackground = getBackground();
		setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
	}

    @Override
	public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
        Color theColor = null;
		if (value instanceof MaterialInfo) {
			MaterialInfo mi = (MaterialInfo) value;
			
			// Only a positive transparency is shown, as a percentage, e.g. 0.25 becomes the prefix
			// followed by "25%". Otherwise the cell shows only its color.
			if (mi.transparency > 0) {
				value = transparencyPrefix + NumberFormat.getPercentInstance().format(mi.transparency);
			} else {
				value = "";
			}

			theColor = mi.getColor();
			if (isSelected) {
				// Selection shows as a darker material color. isSelected is cleared so the
				// superclass keeps this background instead of the table's selection color.
				theColor = theColor.darker();
				setBackground(theColor);
				this.cellColor = theColor;
                isSelected = false;
			} else {
				setBackground(theColor);
                this.cellColor = theColor;
			}
		} else {
			// A null value shows the text given to setNullText, which is null until set.
			if (value == null) {
				value = nullText;
			}
			setBackground(defaultBackground);
			this.cellColor = null;
		}
        return super.getTableCellRendererComponent(
        		table, value, isSelected, hasFocus, row, column);
	}

	/**
	 * Sets the text that is displayed when the cell is empty, i.e. the value
	 * passed to {@link #getTableCellRendererComponent} is null.
	 * 
	 * @param nullText The text that is displayed when the cell is empty.
	 */
	public void setNullText(String nullText) {
		this.nullText = nullText;
	}
}
