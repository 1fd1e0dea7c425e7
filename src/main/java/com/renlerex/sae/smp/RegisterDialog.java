/*
 * Abstract modal dialog that collects credentials for the licensing backend. The static create
 * reads the dialog type from the session's backend integration and builds the matching subclass;
 * the constructor asks that subclass for its content through createMainPanel, then packs the
 * dialog. Subclasses set the pressed flags and, for the OAuth backend, the access token. After the
 * dialog closes, getIntegrationLoginDetails turns that state into login details for the current
 * backend type. The proxy-settings label opens a nested dialog that rebuilds the main panel on OK,
 * and on Cancel only while the browser panel shows its offline page.
 */
package com.renlerex.sae.smp;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.smp.ui.ProxySettingsDialog;
import com.renlerex.saf.core.settings.SaveMode;
import com.renlerex.smp.BackendIntegration;
import com.renlerex.smp.IntegrationLoginDetails;
import com.renlerex.smp.RegisterDialogParameters;
import com.renlerex.smp.RegisterDialogType;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.webbrowser.BrowserPanel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base dialog for registering the user with the licensing backend
 */
@ExtensionInterface
public abstract class RegisterDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    protected static final Logger LOG = LoggerFactory.getLogger(RegisterDialog.class);

    /**
     * Shared by all instances: it seeds the email field of each new dialog and is updated only on
     * the username-and-password register path, so the next dialog shows the last address entered.
     */
    protected static String lastEmail = "";

    protected final JTextField emailField = new JTextField(lastEmail);
    protected final JPasswordField passwordField = new JPasswordField();
    protected final JTextField smvProKeyField = new JTextField();

    /**
     * Access token of backend integration
     */
    protected String accessToken;

    /**
     * Set by subclasses when their buttons are used; getIntegrationLoginDetails checks the viewer
     * flag first, so the viewer choice wins if both are true.
     */
    protected boolean isRegisterPressed = false;
    protected boolean isViewerPressed = false;

    protected final JButton registerButton = new JButton(SaeRes.getString("RegisterDialog.Register"));
    protected final JButton viewerButton = new JButton(SaeRes.getString("RegisterDialog.Viewer"));

    private static final ImageIcon forwardIcon = Icons.getIcon("/icons/toolbar/forward_16x16.png");

    protected JLabel serverSettingsLabel;
    protected JCheckBox keepLoggedCheckbox;

    protected Licensing licensing;

    protected final RegisterDialogParameters parameters;

    /**
     * Kept so the proxy dialog can rebuild the main panel with the same arguments the constructor
     * used.
     */
    private final Products product;
    private final boolean registerUserWithKey;

    /**
     * Field initializers run before the constructor body, so this is already set when
     * createMainPanel runs; a subclass's own fields are not yet initialized at that point.
     */
    protected BackendIntegration backendIntegration = Session.getLicensing().getBackendIntegration();

    protected Optional<BrowserPanel> browserPanel = Optional.empty();

    /**
     * @return email-address field
     */
    public JTextField getEmailField()
    {
        return emailField;
    }

    /**
     * @return password field
     */
    public JPasswordField getPasswordField()
    {
        return passwordField;
    }

    /**
     * @return register button
     */
    public JButton getRegisterButton()
    {
        return registerButton;
    }

    /**
     * @return browserPanel
     */
    public Optional<BrowserPanel> getBrowserPanel()
    {
        return browserPanel;
    }

    /**
     * Create a register dialog
     *
     * @param owner dialog owner
     * @param licensing licensing instance to be used
     * @param product product being registered
     * @param registerUserWithKey passed on to the main panel creation
     * @param parameters register dialog parameters.
     */
    public RegisterDialog(Frame owner, Licensing licensing, Products product, boolean registerUserWithKey, RegisterDialogParameters parameters)
    {
        // SMC gets the "RegisterDialog.Title" text and every other product gets the viewer title;
        // application modality makes setVisible(true) block until the dialog closes.
        super(owner, SaeRes.getString(product == Products.SMC ? "RegisterDialog.Title" : "RegisterDialog.SMVTitle"), Dialog.ModalityType.APPLICATION_MODAL);

        this.parameters = parameters;
        this.licensing = licensing;
        this.product = product;
        this.registerUserWithKey = registerUserWithKey;
        setIconImage(Icons.getIcon("/icons/file/smc_16x16.png").getImage());
        // registerUserWithKey is passed in the parameter slot named usesLicensing.
        setContentPane(createMainPanel(product, registerUserWithKey));

        pack();

        // Fixing the minimum at the packed size stops the user from shrinking the dialog below its
        // laid-out content.
        setMinimumSize(getPreferredSize());
    }

    protected abstract JPanel createMainPanel(Products product, boolean usesLicensing);

    /**
     * @return a panel containing 'keep-logged' checkbox and hyperlink-label to proxy-settings
     */
    protected JPanel createRememberMeAndProxyPanel(boolean keepLoggedEnabled)
    {
        // Creates the serverSettingsLabel and keepLoggedCheckbox fields; the register paths of
        // getIntegrationLoginDetails read the checkbox, so a subclass must call this first. The
        // checkbox is built even when it is not shown.
        JPanel panel = new JPanel(new GridBagLayout());

        serverSettingsLabel = new JLabel(SaeRes.getString("ProxySettingsDialog.Title"));
        serverSettingsLabel.setIcon(forwardIcon);
        serverSettingsLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        serverSettingsLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                launchProxySettingsDialog();
            }
        });

        keepLoggedCheckbox = new JCheckBox(SaeRes.getString("RegisterDialog.KeepLoggedIn.Name"), licensing.isKeepLogged());
        // For SMV_PRO the checkbox is forced on, whatever the stored keep-logged setting, and the
        // viewer button is relabelled.
        if (product == Products.SMV_PRO)
        {
            keepLoggedCheckbox.setSelected(true);
            viewerButton.setText(SaeRes.getString("RegisterDialog.FreeViewer"));
        }
        keepLoggedCheckbox.setToolTipText(SaeRes.getString("RegisterDialog.KeepLoggedIn.Tooltip"));
        keepLoggedCheckbox.setFocusable(false);
        keepLoggedCheckbox.setOpaque(false);

        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.gridwidth = 2;
        g.gridheight = 1;
        g.weightx = 1;
        g.weighty = 0;
        g.anchor = GridBagConstraints.NORTHWEST;
        g.fill = GridBagConstraints.NONE;
        g.insets = new Insets(10, 0, 10, 10);
        g.ipadx = 0;
        g.ipady = 0;

        if (keepLoggedEnabled)
        {
            panel.add(keepLoggedCheckbox, g);
        }
        // The column advances even when the checkbox is left out, so the label keeps the same grid
        // position either way.
        g.gridx++;

        g.insets = new Insets(10, 0, 10, 5);
        g.anchor = GridBagConstraints.EAST;

        panel.add(serverSettingsLabel, g);

        return panel;
    }

    /**
     * Launches proxy settings-dialog + refreshes main-panel on it
     */
    protected void launchProxySettingsDialog()
    {
        // SaveMode.IMMEDIATE is handed to the proxy dialog; its own OK and Cancel handlers decide
        // whether this dialog's panel is rebuilt.
        new RegisterProxySettingsDialog(this, SaveMode.IMMEDIATE).setVisible(true);
    }

    /**
     * @return login details, if the dialog was cancelled returns null.
     */
    protected IntegrationLoginDetails getIntegrationLoginDetails()
    {
        if (isViewerPressed)
        {
            final IntegrationLoginDetails details = new IntegrationLoginDetails();
            details.setViewer(true);
            return details;
        }
        else if (isRegisterPressed && Session.getLicensing().getCurrentBackendType() == Licensing.BackendType.oldSscBackend)
        {
            // The checkbox choice is stored only when the user registers, not when the viewer is
            // chosen.
            licensing.setKeepLogged(keepLoggedCheckbox.isSelected());

            final String email = emailField.getText().trim();
            // The password char array is copied into a String for the details object.
            final String password = new String(passwordField.getPassword());
            lastEmail = email;

            final String smvProKey = new String(smvProKeyField.getText().trim());

            return new IntegrationLoginDetails(email, password, smvProKey);
        }
        else if (isRegisterPressed && Session.getLicensing().getCurrentBackendType() == Licensing.BackendType.osBackend)
        {
            licensing.setKeepLogged(keepLoggedCheckbox.isSelected());
            // The OAuth backend needs only the token, which the subclass must have set before the
            // register flag.
            return new IntegrationLoginDetails(accessToken);
        }
        else
        {
            // Null covers a dialog closed without either button, and a register press under a
            // backend type other than these two; callers must handle it.
            return null;
        }
    }

    /**
     * Create the register dialog using factory, determine the dialog type based on the integration settings
     *
     * @param owner dialog owner
     * @param licensing licensing instance to be used
     * @param product product being registered
     * @param usesLicensing SMC / SMV uses server-licensing
     */
    public static RegisterDialog create(Frame owner, Licensing licensing, Products product, String hyperLinkCallback, boolean usesLicensing)
    {
        // The type comes from the session's backend integration, not from the licensing argument,
        // and the same parameters object is passed to the chosen subclass.
        final RegisterDialogParameters parameters = Session.getLicensing().getBackendIntegration().getRegisterDialogParameters();
        final RegisterDialogType type = parameters.getType();

        switch (type)
        {
            case UsernameAndPassword:
            {
                return new OldRegisterDialog(owner, licensing, product, hyperLinkCallback, usesLicensing, parameters);
            }
            case OAuth2:
            {
                return new OAuthRegisterDialog(owner, licensing, product, hyperLinkCallback, usesLicensing, parameters);
            }
            default:
            {
                LOG.error("Invalid register dialog type");
                // An unknown type is logged and yields null instead of a dialog.
                return null;
            }
        }
    }

    private class RegisterProxySettingsDialog extends ProxySettingsDialog
    {
        private static final long serialVersionUID = 1L;
        private RegisterDialog registerDialog;

        public RegisterProxySettingsDialog(RegisterDialog registerDialog, SaveMode saveMode)
        {
            super(registerDialog, saveMode);
            this.registerDialog = registerDialog;
        }

        private void refreshMainPanel()
        {
            ((JPanel) registerDialog.getContentPane()).removeAll();
            registerDialog.setContentPane(registerDialog.createMainPanel(registerDialog.product, registerDialog.registerUserWithKey));

            // Sizing is deferred to a later event-queue turn so the new content is in place first.
            // Only OAuth dialogs get a new minimum size; other dialogs keep the minimum set in the
            // constructor.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (registerDialog instanceof OAuthRegisterDialog)
                    {
                        // The minimum size comes from registerDialog's own preferred size.
                        registerDialog.setMinimumSize(registerDialog.getPreferredSize());
                    }
                    registerDialog.pack();
                    registerDialog.revalidate();
                    registerDialog.repaint();
                }
            });
        }

        @Override
        protected void okPressed()
        {
            // The superclass handling runs first, so the settings are applied before the panel is
            // rebuilt.
            super.okPressed();

            refreshMainPanel();
        }

        @Override
        protected void cancelPressed()
        {
            super.cancelPressed();

            // Reload the main panel when the browser panel shows its offline page
            if (registerDialog.browserPanel.isPresent() && registerDialog.browserPanel.get().isOffline())
            {
                refreshMainPanel();
            }
        }
    }
}
