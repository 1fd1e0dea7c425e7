/*
 * Builds a panel whose north part is a header of three stacked labels and whose centre body stacks
 * an expired-lease message block with a run-free button, a notice block and an exit button. Each
 * builder fills a GridBagLayout by reusing one GridBagConstraints object and changing gridy
 * between adds; this works because GridBagLayout copies the constraints, insets included, when a
 * component is added.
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
public class SMVProLicKeyPanel extends SMVRegisterPanel
{
    /**
     * The version number of this class.
     */
    private static final long serialVersionUID = 1L;


    /**
     * The header is built and added before the body; the layout must be set before either add so
     * the BorderLayout regions apply.
     */
    public SMVProLicKeyPanel( SMVRegisterDialog parent, SMVLoginDataInterface smvldi )
    {
        super( parent, smvldi );

        this.setLayout( new BorderLayout() );
        Component topPanel = this.buildHeaderPanel();

        this.add( topPanel, BorderLayout.NORTH );
        this.add( this.getPopupMenu(), BorderLayout.CENTER );

    }


    /**
     * Returns the centre body: rows 3, 4 and 5 of the panel from createBottomPanel hold the
     * expired block, the notice block and the exit button, each two columns wide.
     */
    private JPanel getPopupMenu()
    {
        JPanel buttonPanel = this.createBottomPanel();
        // The gridy, gridwidth and gridheight given here are overridden just below, so only the
        // anchor, fill, weights and the 30-pixel top inset reach the first row.
        GridBagConstraints labelConstraints = new GridBagConstraints( 0, 0, 1, 3, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 30, 30, 5, 30 ), 0, 0 );
        labelConstraints.gridheight = 1;
        labelConstraints.gridy = 3;
        labelConstraints.gridwidth = 2;
        buttonPanel.add( this.buildExpiredPanel(), labelConstraints );

        labelConstraints.insets = new Insets( 5, 30, 5, 30 );
        labelConstraints.gridy++;
        buttonPanel.add( this.buildNoticePanel(), labelConstraints );

        labelConstraints.gridy++;
        // The exit button keeps its preferred size (no fill, no extra width) and gets a 30-pixel
        // bottom margin that closes the body.
        labelConstraints.weightx = 0;
        labelConstraints.fill = GridBagConstraints.NONE;
        labelConstraints.insets.bottom = 30;
        buttonPanel.add( this.createExitButton(), labelConstraints );

        return buttonPanel;
    }


    /**
     * Lays out a three-row grid: the top label spans rows 0 and 1, an empty panel sits at column 2
     * row 1, and the bottom label takes row 2.
     */
    private Component buildNoticePanel()
    {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.fill = GridBagConstraints.HORIZONTAL;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setForeground( bottomPanelForeGround );
        panel.setBackground( bottomPanelBackGround );

        labelConstraints.gridheight = 2;
        JLabel freeNotice = this.getBottomLabel( "SMVRegisterDialog.ObtainSMVProPanel.panel1.topLabel", true );
        // gridy starts as RELATIVE (-1), so this increment yields row 0.
        labelConstraints.gridy++;
        panel.add( freeNotice, labelConstraints );

        // gridy becomes 1, so this cell sits beside the lower half of the two-row top label, 10
        // pixels to its right.
        labelConstraints.gridx = 2;
        labelConstraints.gridy++;
        labelConstraints.anchor = GridBagConstraints.EAST;
        labelConstraints.insets.left = 10;
        labelConstraints.weightx = 0;
        // empty placeholder panel in the right-hand column
        JPanel obtainPro = new JPanel();
        panel.add( obtainPro, labelConstraints );

        labelConstraints.insets.left = 0;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.gridx = 0;
        labelConstraints.gridheight = 1;
        labelConstraints.weightx = 1;
        JLabel licenseWarning = this.getBottomLabel( "SMVRegisterDialog.ObtainSMVProPanel.panel1.bottomLabel", false );

        labelConstraints.gridy++;
        panel.add( licenseWarning, labelConstraints );

        return panel;
    }


    /**
     * Lays out the top label in row 0 and the bottom label in row 1; weighty 1 on the latter lets
     * it take spare height.
     */
    private Component buildExpiredPanel()
    {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setForeground( bottomPanelForeGround );
        panel.setBackground( bottomPanelBackGround );

        labelConstraints.fill = GridBagConstraints.HORIZONTAL;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.weightx = 1;
        labelConstraints.gridheight = 1;
        JLabel freeNotice = this.getBottomLabel( "SMVRegisterDialog.OfflineLeaseExpired.panel1.topLabel", true );
        labelConstraints.gridy++;
        panel.add( freeNotice, labelConstraints );

        labelConstraints.insets.left = 0;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.weighty = 1;
        labelConstraints.gridx = 0;
        labelConstraints.weightx = 1;
        JLabel licenseWarning = this.getBottomLabel( "SMVRegisterDialog.OfflineLeaseExpired.panel1.bottomLabel", false );
        labelConstraints.gridy++;
        panel.add( licenseWarning, labelConstraints );

        // The run-free button is not stretched (fill NONE, weightx 0), anchors north-west and has
        // a 30-pixel gap above it.
        labelConstraints.gridx = 0;
        labelConstraints.fill = GridBagConstraints.NONE;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.gridheight = 3;
        labelConstraints.weightx = 0;
        labelConstraints.weighty = 1;
        labelConstraints.insets.top = 30;
        panel.add( this.createRunSMVFreeButton(), labelConstraints );

        return panel;
    }


    /**
     * Stacks the logo and two header labels in rows 0 to 2; 30-pixel insets above the first row
     * and below the last frame the block, with 5 pixels between rows.
     */
    private Component buildHeaderPanel()
    {
        JPanel topPanel = this.createTopPanel();
        JLabel logo = getTopLabel( "SMV", false );
        JLabel warning = getTopLabel( "SMVRegisterDialog.OfflineLeaseExpired.header1", true );
        JLabel warning2 = getTopLabel( "SMVRegisterDialog.OfflineLeaseExpired.header2", false );
        GridBagConstraints c = new GridBagConstraints( 0, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 30, 30, 5, 30 ), 0, 0 );
        topPanel.add( logo, c );
        c.insets = new Insets( 5, 30, 5, 30 );
        c.gridy++;
        topPanel.add( warning, c );
        c.gridy++;
        c.insets.bottom = 30;
        topPanel.add( warning2, c );
        return topPanel;
    }

}
