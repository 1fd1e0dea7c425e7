/*
 * Shows an issue's creation line and last-modification line in two labels, laid out from the
 * leading edge. setProblemStateInterface reads the issue's coordination record and fills both
 * labels through text. text formats the date with the unit setting plugin's date format and passes
 * author and date as arguments to a localized message.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.FlowLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The bottom row of the issue details: who created the issue and when, and who last modified it
 * and when.
 */
@ExtensionInterface
public class LowerCoordinationPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final JLabel createdLabel = new JLabel();

    private final JLabel modifiedLabel = new JLabel();

    public LowerCoordinationPanel()
    {
        super(new FlowLayout(FlowLayout.LEADING));
        add(createdLabel);
        add(modifiedLabel);
    }

    public void setProblemStateInterface(ProblemStateInterface psi)
    {
        // A null issue, or an issue without coordination, clears both labels.
        IssueCoordination coordination = psi == null ? null : psi.getCoordination();
        if (coordination == null)
        {
            createdLabel.setText("");
            modifiedLabel.setText("");
            return;
        }
        createdLabel.setText(text("LowerCoordinationPanel.Created", coordination.getAuthor(), coordination.getDate()));
        // The modified label stays empty while the issue has no modification date, whatever its
        // modified author is.
        modifiedLabel.setText(coordination.getModifiedDate() == null ? ""
            : text("LowerCoordinationPanel.Modified", coordination.getModifiedAuthor(), coordination.getModifiedDate()));
    }

    private static String text(String key, String author, Date date)
    {
        // Null author and date become empty strings, so the message is still produced; with a null
        // author only the date part is filled.
        String dateText = date == null ? "" : UnitSettingPlugin.getInstance().getDateFormat().format(date);
        return PresentationPlugin.getInstance().getString(key, author == null ? "" : author, dateText);
    }
}
