/*
 * Drives three settings dialogs in a separately started program as a user would, then prints
 * "SETTING" lines with the stored results for the tests to look for. The job opens each dialog
 * from the event thread, inDialog finds it by title, makes the change and clicks OK, and the
 * stored setting is then read back from the plug-in.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.smp.ProxySettingUtils;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.settings.ui.SettingsDialog;
import com.renlerex.saf.plugins.proxysettingsplugin.ProxySettings;
import com.renlerex.saf.plugins.proxysettingsplugin.ProxySettingsPlugin;
import com.renlerex.saf.plugins.reportsettingplugin.ReportSettingPlugin;
import com.renlerex.saf.plugins.reportsettingplugin.ui.ReportSettingPanel;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings dialogs as a user changes them and presses OK: the length unit, the report font
 * (a checker setting: its panel is tried behind the gate) and the proxy server.
 */
public class SettingsJobsTest {

    private static List<String> out;

    /**
     * Collects depth first, descending into every nested container, and adds matches to the given
     * list, which it also returns.
     */
    public static <T> List<T> find(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    /**
     * Waits for the dialog (any, for a null title), lets the user's change be made in it and
     * presses its button (none for a null button).
     */
    public static void inDialog(String title, String button, java.util.function.Consumer<JDialog> change)
            throws Exception {
        // Looks for the dialog up to 100 times, 200 ms apart, so about 20 seconds.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && (title == null || title.equals(((JDialog) window).getTitle()))) {
                    // The change runs on the event thread, and this thread waits for it before
                    // looking for the button.
                    SwingUtilities.invokeAndWait(() -> change.accept((JDialog) window));
                    for (AbstractButton b : find((JDialog) window, AbstractButton.class, new ArrayList<>())) {
                        if (b.getText() != null && b.getText().equals(button)) {
                            // The click is queued rather than awaited, so this thread is not held
                            // while OK closes the dialog. A null button text never equals a
                            // button's text, so nothing is clicked.
                            SwingUtilities.invokeLater(b::doClick);
                        }
                    }
                    // Gives the click a second to store the settings before the caller reads them.
                    Thread.sleep(1000);
                    return;
                }
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("no dialog " + title);
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                UnitSettingPlugin units = UnitSettingPlugin.getInstance();
                PluginSettingsPanel[] unitPanels = units.getShowSettingsActions()[0].getSettingsPanels();
                // Shown from a later event-thread task, so this thread can go on to look for the
                // dialog in inDialog.
                SwingUtilities.invokeLater(() -> new SettingsDialog("Units", unitPanels, false, false).setVisible(true));
                // the first list is the length unit: metre, millimetre, ...
                inDialog("Units", "OK", d -> find(d, JComboBox.class, new ArrayList<>()).get(0).setSelectedIndex(1));
                // With millimetre chosen, 4210.0 is expected to print as "4,210.00 mm".
                System.out.println("SETTING length " + units.getLengthFormat().format(4210.0));

                ReportSettingPlugin report = ReportSettingPlugin.getInstance();
                SwingUtilities.invokeLater(() -> new SettingsDialog("Reports",
                        new PluginSettingsPanel[] {new ReportSettingPanel(report)}, false, false).setVisible(true));
                // Waits five seconds before reading the font names and looking for the dialog.
                Thread.sleep(5000);
                String[] fonts = report.getRegisteredFontNames();
                inDialog("Reports", "OK", d -> {
                    for (JComboBox<?> box : find(d, JComboBox.class, new ArrayList<>())) {
                        // The font list is the combo box holding exactly as many items as there
                        // are registered fonts; the last font is chosen.
                        if (box.getItemCount() == fonts.length) {
                            box.setSelectedItem(fonts[fonts.length - 1]);
                        }
                    }
                });
                // Reloads the stored settings, so the check below sees what OK saved rather than
                // what the panel shows.
                report.loadSettings();
                System.out.println("SETTING font " + report.getFontName().equals(fonts[fonts.length - 1]));

                SwingUtilities.invokeLater(() -> ProxySettingsPlugin.getInstance().getShowSettingsActions()[0]
                        .actionPerformed(new ActionEvent(this, 0, "")));
                inDialog("Proxy Settings", "OK", d -> {
                    // Ticks the first check box and types the host into the first text field. The
                    // port is not typed, yet 8080 is expected.
                    find(d, javax.swing.JCheckBox.class, new ArrayList<>()).get(0).doClick();
                    find(d, JTextField.class, new ArrayList<>()).get(0).setText("localhost");
                });
                ProxySettings proxy = ProxySettingUtils.getProxySettings();
                System.out.println("SETTING proxy " + proxy.isUseProxy() + " " + proxy.getHost() + ":" + proxy.getPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeClass
    public static void changeSettings() throws Exception {
        // The settings are changed in one program run before the tests, which only check its
        // output.
        out = GatedStart.run(180, "--job", Job.class.getName(), SMC.class.getName());
    }

    private static String shown() {
        // Only the "JOB" and "SETTING" lines go into failure messages, keeping them short.
        return String.join("\n", out.stream().filter(l -> l.startsWith("JOB") || l.startsWith("SETTING")).toArray(String[]::new));
    }

    @Test
    public void lengthUnitChosenInTheDialogFormatsLengths() {
        assertTrue(shown(), out.contains("SETTING length 4,210.00 mm"));
    }

    @Test
    public void reportFontChosenInThePanelIsStored() {
        assertTrue(shown(), out.contains("SETTING font true"));
    }

    @Test
    public void proxyEnteredInTheDialogIsStored() {
        assertTrue(shown(), out.contains("SETTING proxy true localhost:8080"));
        // "JOB done" shows that no step of the job threw.
        assertTrue(shown(), out.contains("JOB done"));
    }
}
