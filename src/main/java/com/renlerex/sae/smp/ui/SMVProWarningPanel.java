/*
 * Builds a panel with a two-label header in the north and, in the centre, two message labels and a
 * close button. The bottom label receives the licence expiration date, formatted with the
 * application's date format, as an extra argument.
 */
package com.renlerex.sae.smp.ui;

import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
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
public class SMVProWarningPanel extends SMVRegisterPanel
{
    /**
     * The version number of this class.
     */
    private static final long serialVersionUID = 1L;


    public SMVProWarningPanel( SMVRegisterDialog parent, SMVLoginDataInterface smvldi )
    {
        super( parent, smvldi );

        this.setLayout( new BorderLayout() );
        Component topPanel = this.buildHeaderPanel();

        this.add( topPanel, BorderLayout.NORTH );
        this.add( this.getPopupMenu(), BorderLayout.CENTER );

    }


    /**
     * Fills rows 0 to 2 of the panel from createBottomPanel: the top label, the date-bearing
     * label, then the close button wrapper, stepping gridy between adds.
     */
    private Component getPopupMenu()
    {
        JPanel buttonPanel = this.createBottomPanel();

        /* create Layout of the buttonPanel */
        GridBagConstraints labelConstraints = new GridBagConstraints( 0, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 30, 30, 5, 30 ), 0, 0 );
        buttonPanel.add( this.getBottomLabel( "SMVRegisterDialog.SMVProWarningPanel.LicenseExpiring.topLabel", true ),
                labelConstraints );

        // From row 1 on, the top gap drops from 30 to 5 pixels.
        labelConstraints.insets.top = 5;
        labelConstraints.gridy++;

        // When getExpirationDate returns null, date stays null and is passed on unformatted.
        String date = null;
        if( this.getExpirationDate() != null )
        {
            date = UnitSettingPlugin.getInstance().getDateFormat().format( this.getExpirationDate() );
        }

        buttonPanel.add( this.getBottomLabel(
                "SMVRegisterDialog.SMVProWarningPanel.LicenseExpiring.bottomLabel", true, date ), labelConstraints );

        labelConstraints.gridy++;

        /* Close button */
        JPanel buttonsPanel = new JPanel( new GridBagLayout() );
        buttonsPanel.setBackground( buttonPanel.getBackground() );
        GridBagConstraints buttonsConstraints = new GridBagConstraints( 0, 0, 1, 1, 0.0, 0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets( 20, 5, 20, 5 ), 0, 0 );
        buttonsPanel.add( this.createCloseButton( 5 ), buttonsConstraints );

        labelConstraints.insets.bottom = 20;
        buttonPanel.add( buttonsPanel, labelConstraints );

        return buttonPanel;
    }


    /**
     * Puts the logo in row 0 and the warning label in row 1.
     */
    private Component buildHeaderPanel()
    {
        JPanel topPanel = this.createTopPanel();
        JLabel logo = getTopLabel( "SMV_PRO", false );
        JLabel warning = getTopLabel(
                "SMVRegisterDialog.SMVProWarningPanel.LicenseExpiring.header1", true );

        GridBagConstraints c = new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 30, 30, 5, 30 ), 0, 0 );
        topPanel.add( logo, c );
        // A fresh Insets object, so the 30-pixel bottom gap below the last row leaves the 30-pixel
        // top inset on the logo row unchanged.
        c.insets = new Insets( 5, 30, 5, 30 );
        c.insets.bottom = 30;
        c.gridy++;
        topPanel.add( warning, c );

        return topPanel;
    }

}
