/*
 * The constructor seeds the checkboxes and fields from the given settings, and the three checkbox
 * listeners keep the controls' enabled state in step through updateEnabled. okPressed checks the
 * input and either builds a new settings object or shows an error and leaves the dialog open. The
 * caller reads the outcome through getSecuritySettings once the dialog has closed.
 */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.redox.ModelSecuritySettings;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridLayout;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits the security settings of a model: the master password (needed to save the model and to
 * change the settings), an optional open password and an optional expiry date. Without protection
 * the result is null. An empty password field keeps the password the settings already have.
 */
@ExtensionInterface
public class ModelSecurityDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the previous password hashes that are kept when a pair of password fields is left
     * empty.
     */
    private final ModelSecuritySettings original;

    private final JCheckBox protectBox = new JCheckBox();
    private final JPasswordField masterField = new JPasswordField(20);
    private final JPasswordField masterConfirmField = new JPasswordField(20);
    private final JCheckBox openBox = new JCheckBox();
    private final JPasswordField openField = new JPasswordField(20);
    private final JPasswordField openConfirmField = new JPasswordField(20);
    private final JCheckBox expiryBox = new JCheckBox();
    private final JTextField expiryField = new JTextField(20);

    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * Starts as the given settings, so after Cancel the caller gets them back unchanged. Only an
     * OK without errors replaces it, with new settings or with null when protection is off.
     */
    private ModelSecuritySettings result;

    /**
     * @param settings the current settings of the model, or null
     */
    public ModelSecurityDialog(ModelSecuritySettings settings)
    {
        super(Application.getApplication().getFrame(), getString("ModelSecurityDialog.Title"));
        this.original = settings;
        this.result = settings;
        protectBox.setText(getString("ModelSecurityDialog.Protect"));
        openBox.setText(getString("ModelSecurityDialog.OpenPassword"));
        expiryBox.setText(getString("ModelSecurityDialog.Expires"));
        protectBox.setSelected(settings != null);
        openBox.setSelected(settings != null && settings.isOpenPassword());
        // An expiration date of 0 means no expiry; okPressed stores 0 when the expiry box is not
        // checked.
        expiryBox.setSelected(settings != null && settings.getExpirationDate() > 0);
        // The field shows the stored date when there is one and today otherwise, so it always
        // starts with a date that dateFormat can parse. settings cannot be null in the first
        // branch, because expiryBox is checked only when settings is not null.
        expiryField.setText(dateFormat.format(new Date(expiryBox.isSelected() ? settings.getExpirationDate()
            : System.currentTimeMillis())));
        protectBox.addActionListener(e -> updateEnabled());
        openBox.addActionListener(e -> updateEnabled());
        expiryBox.addActionListener(e -> updateEnabled());
        // Runs once here so the initial enabled state matches the preselected boxes; after that,
        // only the listeners call it.
        updateEnabled();
        initialize();
    }

    private static String getString(String key)
    {
        return ProductModelHandlingPlugin.getInstance().getString(key);
    }

    /**
     * The enabled states are nested: every control except protectBox needs protection, and the
     * open password and expiry fields also need their own box checked.
     */
    private void updateEnabled()
    {
        boolean on = protectBox.isSelected();
        masterField.setEnabled(on);
        masterConfirmField.setEnabled(on);
        openBox.setEnabled(on);
        expiryBox.setEnabled(on);
        openField.setEnabled(on && openBox.isSelected());
        openConfirmField.setEnabled(on && openBox.isSelected());
        expiryField.setEnabled(on && expiryBox.isSelected());
    }

    @Override
    protected JComponent getCustomComponent()
    {
        // Two columns, so each pair of add calls fills one row. The blank label keeps protectBox
        // alone on the first of the six rows.
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.add(protectBox);
        panel.add(new JLabel());
        panel.add(new JLabel(getString("ModelSecurityDialog.MasterPassword")));
        panel.add(masterField);
        panel.add(new JLabel(getString("ModelSecurityDialog.Confirm")));
        panel.add(masterConfirmField);
        panel.add(openBox);
        panel.add(openField);
        panel.add(new JLabel(getString("ModelSecurityDialog.Confirm")));
        panel.add(openConfirmField);
        panel.add(expiryBox);
        panel.add(expiryField);
        return panel;
    }

    @Override
    protected void okPressed()
    {
        String error = null;
        if (!protectBox.isSelected())
        {
            // With protection off, nothing is validated and the model ends up with no settings.
            result = null;
        }
        else
        {
            // Leaving both master fields empty keeps the old hash. With no old settings this gives
            // null, so new protection with an empty master password fails below as a mismatch.
            byte[] master = password(masterField, masterConfirmField, original != null ? original.getMasterPassword() : null);
            // A null open hash with the box unchecked means there is no open password, which is
            // not an error.
            byte[] open = openBox.isSelected()
                ? password(openField, openConfirmField, original != null ? original.getOpenPassword() : null) : null;
            long expiry = 0;
            if (expiryBox.isSelected())
            {
                try
                {
                    expiry = dateFormat.parse(expiryField.getText().trim()).getTime();
                }
                catch (ParseException e)
                {
                    // A bad date only records the error, so the password checks below still run.
                    error = "ModelSecurityDialog.InvalidDate";
                }
            }
            // Checked after the date, so a password error replaces a date error and only one
            // message is shown.
            if (master == null || (openBox.isSelected() && open == null))
            {
                error = "ModelSecurityDialog.PasswordMismatch";
            }
            if (error == null)
            {
                result = new ModelSecuritySettings(master, open, expiry);
            }
        }
        if (error != null)
        {
            JOptionPane.showMessageDialog(this, getString(error), getTitle(), JOptionPane.ERROR_MESSAGE);
            // Returning before super.okPressed keeps the dialog open so the user can correct the
            // input.
            return;
        }
        super.okPressed();
    }

    /**
     * @return the hash of the typed password, the previous hash when both fields are empty, or
     *         null when the fields differ or nothing is given
     */
    private static byte[] password(JPasswordField field, JPasswordField confirm, byte[] previous)
    {
        char[] typed = field.getPassword();
        // The fields are compared before the length check, so two empty fields count as equal and
        // fall through to the previous hash.
        if (!Arrays.equals(typed, confirm.getPassword()))
        {
            return null;
        }
        if (typed.length == 0)
        {
            return previous;
        }
        return ModelSecuritySettings.getSha1Hash(new String(typed));
    }

    /**
     * @return the settings after OK; null when the model is not protected
     */
    public ModelSecuritySettings getSecuritySettings()
    {
        return result;
    }
}
