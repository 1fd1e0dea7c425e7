package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.redox.ModelSecuritySettings;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks the password of a protected model. With the master password the model may be saved and its
 * security settings changed; to open it, the open password or the master password serves, and
 * an expired model opens only with the master password. A wrong password keeps the dialog open.
 */
@ExtensionInterface
public class SecuritySettingsPasswordDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /** Texts (resource keys) that say why the password is asked. */
    public static final String SAVE_TEXT = "SecuritySettingsPasswordDialog.SaveText";
    public static final String SETTINGS_TEXT = "SecuritySettingsPasswordDialog.SettingsText";
    public static final String OPEN_TEXT = "SecuritySettingsPasswordDialog.OpenText";
    public static final String OPEN_TEXT_EXPIRED = "SecuritySettingsPasswordDialog.OpenTextExpired";
    public static final String OPEN_TEXT_MASTER = "SecuritySettingsPasswordDialog.OpenTextMaster";

    private final ModelSecuritySettings settings;

    private final boolean masterOnly;

    private final String textKey;

    private final JPasswordField passwordField = new JPasswordField(20);

    private boolean valid = false;

    /**
     * @param settings the settings of the model
     * @param masterOnly true when only the master password is accepted (saving, settings)
     * @param textKey one of the text constants
     */
    public SecuritySettingsPasswordDialog(ModelSecuritySettings settings, boolean masterOnly, String textKey)
    {
        super(Application.getApplication().getFrame(),
            ProductModelHandlingPlugin.getInstance().getString("SecuritySettingsPasswordDialog.Title"));
        this.settings = settings;
        this.masterOnly = masterOnly || settings.isExpired();
        this.textKey = textKey;
        setFocusComponent(passwordField);
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(new JLabel(ProductModelHandlingPlugin.getInstance().getString(textKey)), BorderLayout.NORTH);
        panel.add(passwordField, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void okPressed()
    {
        String password = new String(passwordField.getPassword());
        valid = settings.validateMasterPassword(password) || (!masterOnly && settings.validateOpenPassword(password));
        if (valid)
        {
            super.okPressed();
        }
        else
        {
            passwordField.setText("");
            JOptionPane.showMessageDialog(this,
                ProductModelHandlingPlugin.getInstance().getString("SecuritySettingsPasswordDialog.WrongPassword"),
                getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * @return true if a valid password was given
     */
    public boolean isValidSecuritySettings()
    {
        return valid;
    }
}
