/*
 * Shows a frame with three buttons, each running one file-based licensing step through the
 * LicensingUtils passed to the constructor. saveTicket asks for a product and a zip file to write,
 * then saves a ticket into it; installLicense and saveCredentials ask for an existing zip and pass
 * it on. The outcome is shown in a message dialog, through showResult for a status or showError
 * for an exception. Cancelling a chooser or the product prompt ends the action without any
 * message.
 */
package com.renlerex.sae.smp.ui;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.smp.LicensingUtils;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The offline licence tool: saves a ticket of this machine for the licence backend, installs the
 * licence that the backend made of it, and unpacks credentials.
 */
@ExtensionInterface
public class OfflineLicenseFrame extends JFrame
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(OfflineLicenseFrame.class);

    private final LicensingUtils utils;

    public OfflineLicenseFrame(LicensingUtils utils)
    {
        super(SaeRes.getString("OfflineLicenseFrame.Title"));
        this.utils = utils;

        JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(button("OfflineLicenseFrame.SaveTicket", this::saveTicket));
        panel.add(button("OfflineLicenseFrame.InstallLicense", this::installLicense));
        panel.add(button("OfflineLicenseFrame.SaveCredentials", this::saveCredentials));
        setContentPane(panel);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * The key is used for the label text; the action runs inside the listener, so each licensing
     * call runs on the Swing event thread.
     */
    private static JButton button(String key, Runnable action)
    {
        JButton button = new JButton(SaeRes.getString(key));
        button.addActionListener(e -> action.run());
        return button;
    }

    private File chooseZip(boolean save)
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("zip", "zip"));
        // save picks the save dialog for writing a ticket; otherwise the open dialog is used to
        // pick an existing file.
        int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        // Cancel and error both count as no choice and return null.
        if (answer != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        File file = chooser.getSelectedFile();
        // Only when saving, ".zip" is appended if missing. For example, "ticket" becomes
        // "ticket.zip", while "Ticket.ZIP" is kept because the test lowercases the name.
        if (save && !file.getName().toLowerCase().endsWith(".zip"))
        {
            file = new File(file.getParentFile(), file.getName() + ".zip");
        }
        return file;
    }

    private void saveTicket()
    {
        // Only these two products are offered, with the first preselected.
        RenlerexProduct[] products = { RenlerexProduct.SMC, RenlerexProduct.SMVPro };
        Object product = JOptionPane.showInputDialog(this, SaeRes.getString("OfflineLicenseFrame.Product"),
            getTitle(), JOptionPane.QUESTION_MESSAGE, null, products, products[0]);
        // A cancelled product prompt gives null, which skips the chooser and the same null check
        // then returns.
        File file = product == null ? null : chooseZip(true);
        if (file == null)
        {
            return;
        }
        try
        {
            // The chosen value is one of the array elements, and getValue gives the product value
            // saveTicketToZip takes.
            utils.saveTicketToZip(file, ((RenlerexProduct) product).getValue());
            showResult(true, "OfflineLicenseFrame.TicketSaved");
        }
        catch (Exception e)
        {
            log.error("Saving of the ticket failed", e);
            showError(e);
        }
    }

    private void installLicense()
    {
        File file = chooseZip(false);
        if (file == null)
        {
            return;
        }
        try
        {
            LicensingUtils.InstallStatus status = utils.installLicense(file);
            // The message key is built from the status name, for example
            // "OfflineLicenseFrame.Install.SUCCESS". Only SUCCESS shows an information message;
            // every other status shows a warning, and each status needs its own key.
            showResult(status == LicensingUtils.InstallStatus.SUCCESS, "OfflineLicenseFrame.Install." + status.name());
        }
        catch (Exception e)
        {
            log.error("Installing of the licence failed", e);
            showError(e);
        }
    }

    private void saveCredentials()
    {
        File file = chooseZip(false);
        if (file != null)
        {
            // Success needs both the save to return true and credentials to be available
            // afterwards; when the save returns false, isCredentialsAvailable is not called.
            boolean saved = utils.saveCredentials(file) && utils.isCredentialsAvailable();
            showResult(saved, saved ? "OfflineLicenseFrame.CredentialsSaved" : "OfflineLicenseFrame.CredentialsMissing");
        }
    }

    private void showResult(boolean success, String key)
    {
        JOptionPane.showMessageDialog(this, SaeRes.getString(key), getTitle(),
            success ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    private void showError(Exception e)
    {
        // When the exception has no message, toString is shown instead, which gives at least the
        // exception class.
        JOptionPane.showMessageDialog(this, e.getMessage() == null ? e.toString() : e.getMessage(), getTitle(),
            JOptionPane.ERROR_MESSAGE);
    }
}
