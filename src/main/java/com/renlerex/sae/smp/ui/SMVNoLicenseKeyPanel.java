/*
 * Builds the card for the case with no licence key: a header at NORTH and, at CENTER, two labels
 * above a column of five buttons. The buttons, made by SMVRegisterPanel factory methods, offer a
 * free licence key, activation with a key, buying, going back and exiting. The layout matches the
 * other SMVRegisterPanel cards, with one constraints object reused row by row.
 */
package com.renlerex.sae.smp.ui;

import com.renlerex.smp.SMVLoginDataInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A panel shown when no Model Viewer licence is found on this computer.
 */
@ExtensionInterface
public class SMVNoLicenseKeyPanel extends SMVRegisterPanel
{
    private static final long serialVersionUID = 1L;


    public SMVNoLicenseKeyPanel( SMVRegisterDialog parent, SMVLoginDataInterface smvldi )
    {
        super( parent, smvldi );

        this.setLayout( new BorderLayout() );
        this.add( this.buildHeaderPanel(), BorderLayout.NORTH );
        this.add( this.buildBody(), BorderLayout.CENTER );
    }


    private Component buildBody()
    {
        JPanel buttonPanel = this.createBottomPanel();
        // Rows fill the width with weight 1; gridy rises before each further add, and the top
        // inset drops from 30 to 5 after the first row.
        GridBagConstraints labelConstraints = new GridBagConstraints( 0, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 30, 30, 5, 30 ), 0, 0 );
        buttonPanel.add( this.getBottomLabel( "SMVRegisterDialog.SMVNoLicenseKey.panel1.topLabel", true ), labelConstraints );
        labelConstraints.insets.top = 5;
        labelConstraints.gridy++;
        buttonPanel.add( this.getBottomLabel( "SMVRegisterDialog.SMVNoLicenseKey.panel1.bottomLabel", false ), labelConstraints );
        JButton[] buttons;
        // This card has no input fields, so the buttons come right after the two labels.
        buttons = new JButton[]{ this.createFreeLicenseKeyButton(), this.createActivateSMVProWithKeyButton(),
            this.createBuySMVProButton(), this.createBackButton(), this.createExitButton() };

        JPanel buttonsPanel = new JPanel( new GridBagLayout() );
        buttonsPanel.setBackground( buttonPanel.getBackground() );
        // Zero weight and no fill keep buttons at their preferred size in one column.
        GridBagConstraints buttonsConstraints = new GridBagConstraints( 0, 0, 1, 1, 0.0, 0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 );
        // Array order sets the top-to-bottom order of the buttons.
        for( JButton button : buttons )
        {
            buttonsPanel.add( button, buttonsConstraints );
            buttonsConstraints.gridy++;
        }
        labelConstraints.gridy++;
        // The bottom inset of 30 applies only to the buttons row, because each add takes a copy of
        // the constraints.
        labelConstraints.insets.bottom = 30;
        buttonPanel.add( buttonsPanel, labelConstraints );
        return buttonPanel;
    }


    private Component buildHeaderPanel()
    {
        JPanel topPanel = this.createTopPanel();
        // The header uses the same two-label pattern as the body: 30 top inset for the first
        // label, then 5 top and 30 bottom for the second.
        GridBagConstraints c = new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 30, 30, 5, 30 ), 0, 0 );
        topPanel.add( getTopLabel( "SMV", false ), c );
        c.insets = new Insets( 5, 30, 30, 30 );
        c.gridy++;
        topPanel.add( getTopLabel( "SMVRegisterDialog.SMVNoLicenseKey.header1", true ), c );
        return topPanel;
    }
}
