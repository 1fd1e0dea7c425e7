/*
 * Starts the program with Job as its job and passes only if the returned output holds Job's SCOPES
 * line, which lists the scopes a listener read after two scope button clicks.
 */
package com.renlerex.constraints.construction;

import static org.junit.Assert.assertTrue;

import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The similarity rule's settings panel in the started program: a click on a scope button reaches
 * the panel's listeners with the scope it chose.
 */
public class ComponentSimilarityConstraintSettingsPanelTest
{
    @Test
    public void listenersReadTheChosenScope() throws Exception
    {
        // The run's output lines come back as a list; if the expected line is missing, the failure
        // message prints them all.
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        assertTrue(String.join("\n", out), out.contains("SCOPES [bs, model]"));
    }

    /** Runs inside the started program. */
    public static class Job implements Runnable
    {
        @Override
        public void run()
        {
            try {
                ComponentSimilarityConstraint constraint = new ComponentSimilarityConstraint();
                List<Object> seen = new ArrayList<>();
                // invokeAndWait runs the clicks on the Swing event thread and waits for them to
                // finish before seen is printed.
                SwingUtilities.invokeAndWait(() -> {
                    ComponentSimilarityConstraintSettingsPanel panel =
                        (ComponentSimilarityConstraintSettingsPanel) constraint.getSettingsPanel();
                    // On each change the listener reads the constraint's selected scope, so the
                    // printed list holds one entry per click, in click order.
                    panel.addConstraintParameterChangedListener(e -> seen.add(constraint.similarIn.getEnumValue().getSelectedItem()));
                    panel.storeyRadioButton.doClick();
                    panel.modelRadioButton.doClick();
                });
                System.out.println("SCOPES " + seen);
            }
            catch (Exception e) {
                // Wrapped because run cannot throw checked exceptions, so a failure still ends the
                // job.
                throw new IllegalStateException(e);
            }
        }
    }
}
