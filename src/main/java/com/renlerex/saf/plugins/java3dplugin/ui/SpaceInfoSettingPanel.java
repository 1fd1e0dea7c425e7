/*
 * Provides a settings UI in which each string setting shows a checkbox, a read-only field holding
 * a property reference and a button that picks a new reference for the SSpace class. FootprintNode
 * decodes the initial checked state and reference from the setting, and encodes them back on
 * commit.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.StringSetting;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyChooserDialog;
import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@ExtensionInterface
public final class SpaceInfoSettingPanel extends SettingsPanel
{

	/**
	 * Shared font for every PropertyLabel.
	 */
	private static final Font font = new Font( Font.DIALOG, Font.PLAIN, 12 );

	private static final long serialVersionUID = 1L;

	public SpaceInfoSettingPanel( SettingGroup group, ResourceBundle bundle, String prefix )
	{
		super( group, bundle, prefix );
	}

	@Override
	protected SettingsPanel.SettingUI getSettingUI( final Setting setting, final String resourceKeySubString )
	{
		if( setting instanceof StringSetting )
		{
			final StringSetting ss = (StringSetting) setting;
			// FootprintNode decodes both the enabled flag and the reference from the same setting
			// string.
			final boolean isChecked = FootprintNode.isRowEnabled( ss );
			final PropertyReference ref = FootprintNode.getPropertyReference( ss );
			return new SpaceInfoPanel( ref, isChecked, ss );
		}
		return super.getSettingUI( setting, resourceKeySubString );
	}

	/**
	 * Holds the checkbox, label and button for one setting, and writes them back through
	 * FootprintNode on commit.
	 */
	private static final class SpaceInfoPanel extends JPanel implements SettingsPanel.SettingUI
	{

		private static final long serialVersionUID = 1L;

		private final PropertyLabel plabel = new PropertyLabel();
		private final JButton button;
		private final JCheckBox isCheckedCB;
		private final StringSetting setting;

		private SpaceInfoPanel( final PropertyReference ref, final boolean isChecked, final StringSetting setting )
		{
			this.setting = setting;
			setLayout( new GridBagLayout() );
			isCheckedCB = new JCheckBox( "", isChecked );
			plabel.setReference( ref );
			button = new JButton( new ChangePropertyReferenceAction() );
			button.setIcon( Icons.getIcon( "/icons/toolbar/dots_16x16.png" ) );
			// Replaces the GridBagLayout set above, so the checkbox, label and button sit west,
			// center and east.
			setLayout( new BorderLayout( 5, 0 ) );
			add( isCheckedCB, BorderLayout.WEST );
			add( plabel, BorderLayout.CENTER );
			add( button, BorderLayout.EAST );
		}

		@Override
		public void commit()
		{
			final PropertyReference ref = plabel.getReference();
			// With no reference chosen, commit leaves the setting unchanged, even if the checkbox
			// was toggled.
			if( ref != null )
			{
				FootprintNode.setValue( isCheckedCB.isSelected(), ref, setting );
			}
		}

		@Override
		public void reset()
		{
		}

		@Override
		public void cancel()
		{
			// Drops pending edits by restoring the edit value from the stored value.
			setting.setEditValue( setting.getValue() );
		}

		@Override
		public
				void setEnabled( final boolean enabled )
		{
			isCheckedCB.setEnabled( enabled );
			button.setEnabled( enabled );
			plabel.setEnabled( enabled );
			super.setEnabled( enabled );
		}

		private final class ChangePropertyReferenceAction extends AbstractAction
		{

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( final ActionEvent e )
			{
				// The chooser is owned by this panel's window and centered on it.
				final Window owner = SwingUtilities.getWindowAncestor( SpaceInfoPanel.this );
				final PropertyChooserDialog chooser = new PropertyChooserDialog( owner );
				Ui.setLocationRelativeToComponent( chooser, owner, 0.5, 0.5, true );
				chooser.setClass( SSpace.class,
					SpaceInfoPanel.this.plabel.getReference() != null ?
							SpaceInfoPanel.this.plabel.getReference() :
							null );
				chooser.setVisible( true );
				final PropertyReference ref = chooser.getPropertyReference();
				// The label changes only when a reference was chosen and OK closed the dialog.
				if( ref != null && chooser.getButton() == OkCancelDialog.OK )
				{
					SpaceInfoPanel.this.plabel.setReference( ref );
					// Choosing a reference also ticks the checkbox, so the row is enabled once a
					// property is picked.
					SpaceInfoPanel.this.isCheckedCB.setSelected( true );
				}
			}
		}
	}

	/**
	 * Read-only text field that keeps the PropertyReference object alongside its displayed text.
	 */
	private static final class PropertyLabel extends JTextField
	{

		private static final long serialVersionUID = 1L;

		private PropertyReference ref;

		private PropertyLabel()
		{
			super( 20 );
			setFont( font );
			setEditable( false );
		}

		private void setReference( final PropertyReference ref )
		{
			this.ref = ref;
			// A null reference shows as empty text.
			setText( ref != null ? ref.toString() : "" );
		}

		private PropertyReference getReference()
		{
			return this.ref;
		}
	}

}
