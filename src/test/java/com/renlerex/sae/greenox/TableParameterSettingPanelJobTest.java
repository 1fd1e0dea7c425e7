/*
 * Runs Job inside the started program through GatedStart and checks one line of its output. The
 * job asks a rule's table parameter for its setting panel and then lets the rule build its
 * settings panel, which replaces that panel. It then counts how many parameter-changed events each
 * panel receives when the data source is unlinked twice.
 */
package com.renlerex.sae.greenox;

import static org.junit.Assert.assertTrue;

import com.renlerex.constraints.construction.SpaceTypesFromAgreedListConstraint;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.actions.RemoveDataSourceAction;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A rule's table parameter linked to Excel: its panel is asked for before the rule is shown in
 * the parameters view, which gives the parameter a panel of its own.
 */
public class TableParameterSettingPanelJobTest {

    @Test
    public void replacedPanelNoLongerHandlesTheDataSourceEvents() throws Exception {
        List<String> out = GatedStart.run(180, "--job", Job.class.getName(), SMC.class.getName());
        // The whole output is the failure message, so a missing line shows what the job printed
        // instead.
        assertTrue(String.join("\n", out), out.contains("PANEL unlink heard by the shown panel 2 by the replaced one 0"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                // invokeAndWait runs the Swing work on the event dispatch thread and blocks until
                // it ends, so the line is printed before run returns.
                SwingUtilities.invokeAndWait(() -> {
                    ConstraintModel rules = CheckingPlugin.getInstance().getModelFactory().createModel();
                    SpaceTypesFromAgreedListConstraint rule = new SpaceTypesFromAgreedListConstraint();
                    rules.add(rule);
                    TableParameter types = (TableParameter) rule.getControlParameter("spaceTypeList");
                    // The rule's Excel import task asks for the panel, then the parameters view
                    // shows the rule.
                    TableParameterSettingPanel replaced = (TableParameterSettingPanel) types.getSettingParameterPanel();
                    rule.getSettingsPanel();
                    TableParameterSettingPanel shown = (TableParameterSettingPanel) types.getSettingParameterPanel();
                    // This is an array because a lambda can only change the contents of an
                    // effectively final variable.
                    int[] heard = {0, 0};
                    replaced.addConstraintParameterChangedListener(e -> heard[0]++);
                    shown.addConstraintParameterChangedListener(e -> heard[1]++);
                    RemoveDataSourceAction unlink =
                        new RemoveDataSourceAction(ExternalDataPlugin.getInstance(), types.getDataSourceRequirementSolutionMap());
                    unlink.actionPerformed(new ActionEvent(shown.getValueComponent(), 0, "unlink"));
                    // After two unlinks, the shown panel is expected to hear 2 events and the
                    // replaced one none.
                    unlink.actionPerformed(new ActionEvent(shown.getValueComponent(), 0, "unlink"));
                    System.out.println("PANEL unlink heard by the shown panel " + heard[1] + " by the replaced one " + heard[0]);
                });
            } catch (Exception e) {
                // invokeAndWait throws checked exceptions, and wrapping them makes the job fail
                // instead of carrying on.
                throw new IllegalStateException(e);
            }
        }
    }
}
