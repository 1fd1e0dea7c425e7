/*
 * Prompts for a short name and, on confirm, assigns it to every product model selected in the
 * containment tree. The typed name is trimmed and counts as a duplicate only when it differs from
 * the starting name and is already in use. A duplicate or a selection of several models first goes
 * through the inherited showMessage, whose answer decides whether the change is applied.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.DuplicateShortNameDialog;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog for setting short name for a product model.
 * 
 */
@ExtensionInterface
public final class SetShortNameDialog extends DuplicateShortNameDialog
{
	private final static long serialVersionUID = 1L;

	private final JTextField textField;
	private final ContainmentTree tree;
	private final String originalShortName;

	public
		SetShortNameDialog( String iShortName, ContainmentTree iTree )
	{
		super( SelectionPlugin.getInstance().getString( "SetShortNameAction.DIALOG_TITLE" ) );
		tree = iTree;
		originalShortName = iShortName;
		// Created before initialize(), since getCustomComponent adds it to the panel.
		textField = new JTextField( iShortName );
		setFocusComponent( textField );
		initialize();
	}

	@Override
	protected JComponent
		getCustomComponent()
	{
		JPanel mainPanel = new JPanel( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0,
			0 );

		textField.addKeyListener( new KeyAdapter()
		{
			@Override
			public void
				keyReleased( KeyEvent e )
			{
				// Releasing Enter confirms the dialog the same way as the OK button.
				if ( e.getKeyCode() == KeyEvent.VK_ENTER )
				{
					okPressed();
				}
			}
		} );

		mainPanel.add( textField, c );

		return mainPanel;
	}

	@Override
	protected void
		okPressed()
	{
		boolean okToContinue = true;

		Collection<SModel> models = tree.getSelectedUserObjects( false, SModel.class );

		String newShortName = textField.getText().trim();

		// Selecting more than one model also prompts, because the loop below gives all of them the
		// same short name.
		if ( isDuplicateShortName( newShortName ) || models.size() > 1 )
		{
			Vector<String> duplicateShortNames = new Vector<String>( 1 );
			duplicateShortNames.add( newShortName );
			okToContinue = showMessage( duplicateShortNames );
		}

		if ( okToContinue )
		{
			if ( newShortName != null )
			{
				for ( SModel model : models )
				{
					model.setShortName( newShortName );
					model.setModified();
				}

				// Marks the product model plugin modified, in addition to each model.
				ProductModelHandlingPlugin.getInstance().setModelModified( true );
			}

			super.okPressed();
		}
	}

	@Override
	protected JComponent
		getParentComponent()
	{
		return tree;
	}

	@Override
	protected Set<String>
		getDuplicateShortNames()
	{
		HashSet<String> duplicates = new HashSet<String>();

		String newShortName = textField.getText().trim();
		// Keeping the starting name never counts as a duplicate; for example, original "A" and
		// typed " A " trim to "A" and yield an empty set.
		if ( originalShortName.equals( newShortName ) == false
			&& getShortNamesInUse().containsKey( newShortName ) )
		{
			duplicates.add( newShortName );
		}

		return duplicates;
	}
}
