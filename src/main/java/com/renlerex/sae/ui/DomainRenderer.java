package com.renlerex.sae.ui;

import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer displaying domains.
 */
@ExtensionInterface
public class DomainRenderer extends DefaultTableCellRenderer implements ListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(
		JList list, Object value, int index, boolean isSelected, boolean b) {

		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {

			// Alternate row colors as in the alternate color highlighter
			Color backgroundColor = index % 2 != 0 ? AlternateColorHighlighter.ALTERNATE_COLOR :
				AlternateColorHighlighter.BASE_COLOR;

			setBackground(backgroundColor);
			setForeground(list.getForeground());
		}
		if (value instanceof BuildingIndustryDomains) {
			BuildingIndustryDomains width = (BuildingIndustryDomains) value;
			setText(width.toString());
			setIcon(width.getIcon());
		} else {
			if (value != null) {
				setIcon(null);
				setText(value.toString());
			} else {
				setIcon(null);
				setText("");
			}
		}
		// The same instance also serves as a table renderer, and the table path can leave a
		// focus border on it, so the border is cleared for list use.
		setBorder(null);
		setEnabled(list.isEnabled());
		setFont(list.getFont());
		setOpaque(true);
		return this;
	}

	@Override
	public Component getTableCellRendererComponent(
		JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		String text = null;
		if (value instanceof BuildingIndustryDomains) {
			BuildingIndustryDomains domain = (BuildingIndustryDomains) value;
			text = domain.toString();
			setIcon(domain.getIcon());
		} else {
			// In a table, any value that is not a domain is shown blank. The list path instead
			// shows the value's toString.
			text = null;
			setIcon(null);
		}
		setEnabled(table.isEnabled());
		setBorder(null);
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
}
