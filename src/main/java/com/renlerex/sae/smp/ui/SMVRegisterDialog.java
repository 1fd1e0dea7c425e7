package com.renlerex.sae.smp.ui;

import com.renlerex.smp.SMVLoginDataInterface;
import com.renlerex.smp.SMVLoginEnum;
import com.renlerex.smp.SMVRegisterIntegrationPanel;
import com.renlerex.smp.UserAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A dialog window showing the licence panel that matches the login state.
 */
@ExtensionInterface
public class SMVRegisterDialog extends JDialog
{
    /**
     * The version number of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * getString loads this on first use and keeps it for the class.
     */
    private static ResourceBundle resourceBundle;


    /**
     * Returns the string with entered id from resource bundle with arguments.
     *
     * @param id The id of message to retrieve from the resource bundle.
     * @param arguments Arguments to fill the message specified by the id.
     * @return The message with arguments filled in.
     */
    public static String getString( String id, Object... arguments )
    {
        if( resourceBundle == null )
        {
            resourceBundle = ResourceBundle.getBundle( "com.renlerex.sae.smp.res.SMVRegisterDialog" );
        }
        // Messages go through MessageFormat, so quotes and braces in the bundle are format syntax.
        // An unknown id throws MissingResourceException.
        return MessageFormat.format( resourceBundle.getString( id ), arguments );
    }

    SMVRegisterIntegrationPanel panel = null;


    public SMVRegisterDialog( JFrame application, SMVLoginDataInterface smvldi )
    {
        super( application, "Renlerex Model Viewer", Dialog.ModalityType.DOCUMENT_MODAL );
        // The user action starts as CLOSE before any panel is built.
        smvldi.setUserAction( UserAction.CLOSE );
        // From here on, closing the parent frame exits the application.
        application.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
        this.getContentPane().setBackground( Color.BLUE );
        // Each panel becomes a card named by its login state's data string, and CardLayout shows
        // the first card added.
        this.setLayout( new CardLayout() );
        SMVLoginEnum smvLogin = smvldi.getSMVLogin();
        switch( smvLogin )
        {
        case FreeLicence:
            this.panel = new SMVFreeLicKeyPanel( this, smvldi );
            this.add( this.panel, smvLogin.getData() );
            break;
        case ProLicense:
            this.panel = new SMVProLicKeyPanel( this, smvldi );
            this.add( this.panel, smvLogin.getData() );
            break;
        case ProLicenseFirst:
            this.panel = new SMVProLicFirstRunPanel( this, smvldi );
            this.add( this.panel, smvLogin.getData() );
            break;
        case ProLicenseOffLine:
            this.panel = new SMVProLicOfflineLeaseStartedPanel( this, smvldi );
            this.add( this.panel, smvLogin.getData() );
            break;
        case ProLicenseExpiring:
            this.panel = new SMVProWarningPanel( this, smvldi );
            this.add( this.panel, smvLogin.getData() );
            break;
        // Any other state adds two cards. The free-licence card is shown first, while the panel
        // field ends up holding the no-licence panel.
        default:
            this.panel = new SMVFreeLicKeyPanel( this, smvldi );
            this.add( this.panel, SMVLoginEnum.FreeLicence.getData() );
            this.panel = new SMVNoLicenseKeyPanel( this, smvldi );
            this.add( this.panel, SMVLoginEnum.NoLicense.getData() );
            break;
        }
        this.pack();
        // The minimum size equals the packed size, so the dialog cannot be shrunk below its
        // content.
        this.setMinimumSize( this.getPreferredSize() );
    }

}
