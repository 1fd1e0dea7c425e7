package com.renlerex.sae.smp;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.redox.Session;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.smp.ui.SMVRegisterDialog;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Viewer Pro start (-viewer, old licensing backend) behind the refusing stand-in: the viewer's
 * registration dialog shows; a free key is refused with the dialog's error; Run Model Viewer without
 * a free licence shows the no-licence card; a Pro key is refused and the refusal shows in the key
 * dialog; its Free Viewer button opens the free viewer's window.
 */
public class ViewerRegistrationTest {

    @Test
    public void viewerRegistrationRefusesKeysAndStartsTheFreeViewer() throws Exception {
        List<String> out = GatedStart.run(240, "--driver", Driver.class.getName(), "--job", Job.class.getName(),
                SMC.class.getName(), "-viewer", "-Dcom.renlerex.smc.force_old_licensing=true");
        String all = String.join("\n", out);

        assertTrue(all, out.contains("FREE KEY " + SMVRegisterDialog.getString("SMVRegisterPanel.InvalidLinenseKey.Msg")));
        assertTrue(all, out.contains("CARD " + SMVRegisterDialog.getString("SMVRegisterDialog.SMVNoLicenseKey.header1")));
        assertTrue(all, out.contains("PRO KEY " + SaeRes.getString("RegisterDialog.LicenseKeyNotFound")));
        assertTrue(all, out.stream().anyMatch(l -> l.contains("refused") && l.endsWith("/ssc/beta/login: 401")));
        assertTrue(all, out.contains("WINDOW true"));
        assertTrue(all, out.contains("SESSION viewer=true pro=false modules=0"));
    }

    /**
     * The user's answers to the start's dialogs.
     */
    public static final class Driver implements Runnable {

        @Override
        public void run() {
            try {
                Window smv = await(w -> w instanceof SMVRegisterDialog);
                List<JTextField> fields = find(smv, JTextField.class);
                SwingUtilities.invokeAndWait(() -> {
                    fields.get(0).setText("user@example.org");
                    fields.get(1).setText("FREE-KEY");
                });
                click(smv, SMVRegisterDialog.getString("SMVRegisterDialog.AuthorizeSMVFreeButton.text"));
                JOptionPane error = find(await(w -> !find((Container) w, JOptionPane.class).isEmpty()),
                        JOptionPane.class).get(0);
                System.out.println("FREE KEY " + error.getMessage());
                SwingUtilities.invokeLater(() -> error.setValue(JOptionPane.OK_OPTION));

                click(smv, SMVRegisterDialog.getString("SMVRegisterDialog.RunSMVFreeButton.text"));
                Thread.sleep(500);
                print("CARD ", smv);
                click(smv, SMVRegisterDialog.getString("SMVRegisterDialog.ActivateSMVProWithKeyButton.text"));

                RegisterDialog keyDialog = (RegisterDialog) await(w -> w instanceof RegisterDialog);
                List<JTextField> keyFields = find(keyDialog, JTextField.class);
                SwingUtilities.invokeAndWait(() -> {
                    keyFields.get(0).setText("user@example.org");
                    keyFields.get(1).setText("PRO-KEY");
                });
                click(keyDialog, keyDialog.getRegisterButton().getText());
                Window again = await(w -> w instanceof RegisterDialog && w != keyDialog);
                print("PRO KEY ", again);
                click(again, SaeRes.getString("RegisterDialog.FreeViewer"));
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        private static Window await(Predicate<Window> test) throws InterruptedException {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && test.test(w)) {
                        return w;
                    }
                }
                Thread.sleep(200);
            }
        }

        private static void click(Container in, String text) throws Exception {
            for (AbstractButton button : find(in, AbstractButton.class)) {
                if (text.equals(button.getText())) {
                    SwingUtilities.invokeLater(button::doClick);
                    return;
                }
            }
            throw new IllegalStateException("No button " + text);
        }

        private static void print(String prefix, Container in) {
            for (JLabel label : find(in, JLabel.class)) {
                System.out.println(prefix + label.getText());
            }
        }

        /** The showing components of a type, in the order of the component tree. */
        private static <T> List<T> find(Container in, Class<T> type) {
            List<T> result = new ArrayList<>();
            for (Component c : in.getComponents()) {
                if (c.isShowing() && type.isInstance(c)) {
                    result.add(type.cast(c));
                }
                if (c instanceof Container) {
                    result.addAll(find((Container) c, type));
                }
            }
            return result;
        }
    }

    /**
     * Runs in the free viewer's window.
     */
    public static final class Job implements Runnable {

        @Override
        public void run() {
            System.out.println("SESSION viewer=" + Session.isViewer() + " pro=" + Session.isViewerPro()
                    + " modules=" + Session.getModules());
        }
    }
}
