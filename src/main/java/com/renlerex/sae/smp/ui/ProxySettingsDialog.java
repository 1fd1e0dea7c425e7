/*
 * Shows a modal dialog that edits the proxy settings stored by ProxySettingUtils. The constructor
 * lays out the fields, fills them from the stored settings and then ties the use-proxy check box
 * to the enabled state of the other fields. okPressed builds a fresh ProxySettings from the
 * fields, saves it, and applies it to the system properties only when saveMode is IMMEDIATE;
 * cancelPressed closes without saving. Subclasses can override both handlers.
 */
package com.renlerex.sae.smp.ui;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.smp.ProxySettingUtils;
import com.renlerex.saf.core.settings.SaveMode;
import com.renlerex.saf.plugins.proxysettingsplugin.ProxySettings;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the proxy that the application connects through. With SaveMode.IMMEDIATE the settings
 * apply at once; otherwise the user is told that they apply after a restart.
 */
@ExtensionInterface
public class ProxySettingsDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Read only in okPressed, where it decides between applying the settings at once and showing
     * the restart message.
     */
    private final SaveMode saveMode;
    private final JCheckBox useProxyBox = new JCheckBox(SaeRes.getString("ProxySettingsDialog.UseProxy"));
    /**
     * The box offers exactly the two type constants, so a saved type is always one of them.
     */
    private final JComboBox<String> typeBox =
        new JComboBox<>(new String[] { ProxySettingUtils.HTTP_CONNECT, ProxySettingUtils.SOCKS });
    private final JTextField hostField = new JTextField(20);
    /**
     * The model limits the port to 0 through 65535 and shows 8080 when nothing is stored.
     */
    private final JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(8080, 0, 65535, 1));
    private final JTextField usernameField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);

    public ProxySettingsDialog(Window owner, SaveMode saveMode)
    {
        super(owner, SaeRes.getString("ProxySettingsDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL);
        this.saveMode = saveMode;

        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(useProxyBox);
        // The empty label fills the second column so that every following row pairs a label with
        // its field in the two-column grid.
        fields.add(new JLabel());
        addRow(fields, "ProxySettingsDialog.Type", typeBox);
        addRow(fields, "ProxySettingsDialog.Host", hostField);
        addRow(fields, "ProxySettingsDialog.Port", portSpinner);
        addRow(fields, "ProxySettingsDialog.Username", usernameField);
        addRow(fields, "ProxySettingsDialog.Password", passwordField);

        JButton okButton = new JButton(SaeRes.getString("ProxySettingsDialog.OK"));
        okButton.addActionListener(e -> okPressed());
        JButton cancelButton = new JButton(SaeRes.getString("ProxySettingsDialog.Cancel"));
        cancelButton.addActionListener(e -> cancelPressed());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);

        // load runs before updateEnabled, so the fields start enabled or disabled to match the
        // stored use flag.
        load(ProxySettingUtils.getProxySettings());
        useProxyBox.addActionListener(e -> updateEnabled());
        updateEnabled();
        pack();
        setLocationRelativeTo(owner);
    }

    private static void addRow(JPanel panel, String key, java.awt.Component field)
    {
        panel.add(new JLabel(SaeRes.getString(key)));
        panel.add(field);
    }

    private void load(ProxySettings settings)
    {
        // With no stored settings, the field defaults stay, including port 8080 and the first
        // type.
        if (settings != null)
        {
            useProxyBox.setSelected(settings.isUseProxy());
            // For a non-editable combo box, a stored type that is not in the list leaves the
            // selection unchanged.
            typeBox.setSelectedItem(settings.getType());
            hostField.setText(settings.getHost());
            portSpinner.setValue(settings.getPort());
            usernameField.setText(settings.getUsername());
            passwordField.setText(settings.getPassword());
        }
    }

    private void updateEnabled()
    {
        // Disabled fields keep their values, and okPressed still saves them.
        boolean enabled = useProxyBox.isSelected();
        typeBox.setEnabled(enabled);
        hostField.setEnabled(enabled);
        portSpinner.setEnabled(enabled);
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
    }

    /**
     * Stores the settings and closes the dialog.
     */
    protected void okPressed()
    {
        ProxySettings settings = new ProxySettings();
        settings.setUseProxy(useProxyBox.isSelected());
        settings.setType((String) typeBox.getSelectedItem());
        // Host and user name are trimmed; the password is kept exactly as typed.
        settings.setHost(hostField.getText().trim());
        settings.setPort((Integer) portSpinner.getValue());
        settings.setUsername(usernameField.getText().trim());
        settings.setPassword(new String(passwordField.getPassword()));
        ProxySettingUtils.saveProxySettings(settings);

        // In IMMEDIATE mode only the SOCKS properties are cleared first; HTTP and HTTPS properties
        // set earlier stay, and setSystemProxySettings writes new ones only for an enabled HTTP(S)
        // Connect proxy.
        if (saveMode == SaveMode.IMMEDIATE)
        {
            ProxySettingUtils.clearSocksProxyProperties();
            ProxySettingUtils.setSystemProxySettings(settings);
        }
        else
        {
            // Otherwise the settings are only stored, and the modal message blocks until the user
            // closes it.
            JOptionPane.showMessageDialog(this, SaeRes.getString("ProxySettingsDialog.RestartNeeded"),
                getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
        // The dialog is disposed in both branches, after the settings were saved.
        dispose();
    }

    /**
     * Closes the dialog without storing anything.
     */
    protected void cancelPressed()
    {
        dispose();
    }
}
