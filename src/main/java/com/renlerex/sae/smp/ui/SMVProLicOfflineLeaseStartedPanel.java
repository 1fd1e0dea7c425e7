/*
 * Builds a panel with a three-label header in the north and, in the centre, two message labels
 * above a close button. Both parts use GridBagLayout, reusing one constraints object and stepping
 * gridy row by row.
 */
package com.renlerex.sae.smp.ui;

import com.renlerex.smp.SMVLoginDataInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel to help to use SMV Pro Licence.
 */
@ExtensionInterface
public class SMVProLicOfflineLeaseStartedPanel extends SMVRegisterPanel
{
    /**
     * The version number of this class.
     */
    private static final long serialVersionUID = 1L;


    public SMVProLicOfflineLeaseStartedPanel( SMVRegisterDialog parent, SMVLoginDataInterface smvldi )
    {
        super( parent, smvldi );

        this.setLayout( new BorderLayout() );

        Component topPanel = this.buildHeaderPanel();

        this.add( topPanel, BorderLayout.NORTH );
        this.add( this.getPopupMenu(), BorderLayout.CENTER );
    }


    /**
     * Places the top label in row 0, the bottom label in row 1 and the close button wrapper in row
     * 2 of the panel from createBottomPanel.
     */
    private Component getPopupMenu()
    {
        JPanel buttonPanel = this.createBottomPanel();

        /* create Layout of the buttonPanel */
        GridBagConstraints labelConstraints = new GridBagConstraints( 0, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 30, 30, 5, 30 ), 0, 0 );
        buttonPanel.add( this.getBottomLabel( "SMVRegisterDialog.SMVProLicOfflineLeaseStarted.panel1.topLabel", true ),
                labelConstraints );

        // Only the bottom inset is reset, so the second label keeps the 30-pixel top gap of the
        // first.
        labelConstraints.insets.bottom = 5;
        labelConstraints.gridy++;
        buttonPanel.add( this.getBottomLabel( "SMVRegisterDialog.SMVProLicOfflineLeaseStarted.panel1.bottomLabel",
                false ), labelConstraints );

        labelConstraints.gridy++;

        /* Close button */
        JPanel buttonsPanel = new JPanel( new GridBagLayout() );
        buttonsPanel.setBackground( buttonPanel.getBackground() );
        GridBagConstraints buttonsConstraints = new GridBagConstraints( 0, 0, 1, 1, 0.0, 0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets( 5, 5, 20, 5 ), 0, 0 );
        buttonsPanel.add( this.createCloseButton(), buttonsConstraints );

        labelConstraints.insets.bottom = 30;
        buttonPanel.add( buttonsPanel, labelConstraints );

        return buttonPanel;
    }


    /**
     * Stacks the logo and two labels in rows 0 to 2 with 30-pixel outer margins and 5 pixels
     * between rows.
     */
    private Component buildHeaderPanel()
    {
        JPanel topPanel = this.createTopPanel();
        JLabel logo = getTopLabel( "SMV", false );
        JLabel thanks = getTopLabel( "SMVRegisterDialog.SMVProLicFirstRun.header1", true );
        JLabel download = getTopLabel( "SMVRegisterDialog.SMVProLicFirstRun.header2", false );
        GridBagConstraints c = new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 30, 30, 5, 30 ), 0, 0 );
        topPanel.add( logo, c );
        c.insets = new Insets( 5, 30, 5, 30 );
        c.gridy++;
        topPanel.add( thanks, c );
        c.gridy++;
        c.insets.bottom = 30;
        topPanel.add( download, c );
        return topPanel;
    }

}
