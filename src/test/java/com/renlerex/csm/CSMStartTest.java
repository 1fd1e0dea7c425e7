/*
 * Starts SMC through GatedStart with Job, which shows the ruleset manager, then clicks the
 * checker's showing FILE label and prints the current perspective id after each step; the test
 * expects both ids and the job's end in the captured output.
 */
package com.renlerex.csm;

import static org.junit.Assert.assertTrue;

import com.renlerex.saf.core.Application;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;
import com.renlerex.smc.SMCPerspective;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Ruleset Manager is the checker's second perspective: behind the licence gate, the checker's
 * File menu action shows it (its worker code is called), and its File label brings the checker back.
 */
public class CSMStartTest {

    @Test
    public void rulesetManagerIsReachedFromTheCheckerAndFileReturns() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out);

        // contains matches whole lines, so each expected text must be printed as a line of its
        // own; the joined output is the failure message.
        assertTrue(all, out.contains("CURRENT RSM"));
        assertTrue(all, out.contains("CURRENT SMC"));
        assertTrue(all, out.contains("JOB done"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                SwingUtilities.invokeAndWait(() -> new SMCPerspective.ShowRulesetManagerAction().performAction(null));
                // The action's effect is not awaited otherwise, so a fixed pause comes before the
                // perspective id is read.
                Thread.sleep(2000);
                System.out.println("CURRENT " + Application.getApplication().getPerspective().getId());
                SwingUtilities.invokeAndWait(() -> {
                    Component file = find(Application.getApplication().getFrame(), "FILE");
                    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                        // A press then a release of button 1 at (5,5) go straight to the label;
                        // with no label found, file is null and the job fails through the catch
                        // below.
                        file.dispatchEvent(new MouseEvent(file, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                    }
                });
                System.out.println("CURRENT " + Application.getApplication().getPerspective().getId());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Searches depth first and returns the first showing JLabel whose text equals text
         * exactly, or null.
         */
        private static Component find(Container container, String text) {
            for (Component child : container.getComponents()) {
                if (child instanceof JLabel && text.equals(((JLabel) child).getText()) && child.isShowing()) {
                    return child;
                }
                Component found = child instanceof Container ? find((Container) child, text) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
