package com.renlerex.sae.renlerex.ui;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * This customised renderer takes care of display of {@link SEntity} objects
 * in list type components such as JList and JComboBox.
 * It displays deleted objects as empty.
 *
 */
@ExtensionInterface
public class SEntityListCellRenderer extends DefaultListCellRenderer
{
	@Override
		public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
				final boolean cellHasFocus)
		{
		if ( value instanceof SEntity )
		{
			SEntity entity = (SEntity) value;
			// Deleted entities pass null as the value, which DefaultListCellRenderer shows as an
			// empty cell; other entities show their display name instead of toString().
			return super.getListCellRendererComponent(list, entity.isDeleted() ? null : entity.getDisplayName(),
					index, isSelected, cellHasFocus);
		}
		
		return super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
	}
}
