package com.renlerex.saf.core.util.reporting.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import com.renlerex.saf.core.util.reporting.AbstractReport;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;

import org.junit.Test;

/**
 * The options panel of every report dialog (checking and presentation reports) opens and shows
 * its image qualities by name.
 */
public class ReportOptionsPanelTest {

    @Test
    public void optionsPanelShowsTheImageQualities() {
        ReportOptionsPanel panel = new ReportOptionsPanel(new ReportingSettings(true));
        List<String> shown = new ArrayList<>();
        for (Component c : panel.getComponents()) {
            if (c instanceof JComboBox && ((JComboBox<?>) c).getItemAt(0) instanceof AbstractReport.ImageQuality) {
                @SuppressWarnings("unchecked")
                JComboBox<Object> box = (JComboBox<Object>) c;
                for (int i = 0; i < box.getItemCount(); i++) {
                    Component cell = box.getRenderer().getListCellRendererComponent(new JList<>(), box.getItemAt(i), i, false, false);
                    shown.add(((JLabel) cell).getText());
                }
            }
        }
        assertEquals(List.of("High", "Medium", "Low"), shown);
    }
}
