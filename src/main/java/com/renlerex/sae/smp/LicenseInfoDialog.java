/*
 * Builds a read-only dialog showing the licensed user name, the borrowed-license expiry when a
 * license is borrowed, and a table of installed extensions with their versions. getCustomComponent
 * builds the content from Licensing and the extension handler, and getButtons offers only the
 * close button.
 */
package com.renlerex.sae.smp;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ExtensionHandler;
import com.renlerex.saf.core.SMPProductInfo;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

@ExtensionInterface
public class LicenseInfoDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final Licensing licensing;

    public LicenseInfoDialog(Licensing licensing) {
        super(Application.getApplication().getFrame(), SaeRes.getString("ShowLicenseKeyDialog.Title"));

        this.licensing = licensing;
        initialize();

        Ui.centerInContainer(this, Application.getApplication().getFrame());

        setMinimumSize(new Dimension(400, 400));
    }

    @Override
    protected JComponent getCustomComponent() {
        JPanel panel = new JPanel(new GridBagLayout());

        try {
            // A null user name is shown as the free-viewer text.
            String userName = licensing.getBackendIntegration().getUserName();

            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 1.0d;

            // gridy starts at GridBagConstraints.RELATIVE (-1), so the first increment puts the
            // heading in row 0 and each later increment moves down one row.
            c.gridy++;
            panel.add(new JLabel(SaeRes.getString("ShowLicenseKeyDialog.Uname")), c);
            c.gridy++;
            // The constraints object is reused and changed in place: a top inset of 10 starts a
            // new section, and 5 separates a heading from its value.
            c.insets.top = 5;
            panel.add(new JLabel(userName != null ? userName : SaeRes.getString("RegisterDialog.FreeViewer")), c);

            if (licensing.isLicenseBorrowed()) {
                c.gridy++;
                c.insets.top = 10;
                panel.add(new JLabel(SaeRes.getString("ShowLicenseKeyDialog.Expiration")), c);
                c.gridy++;
                c.insets.top = 5;
                panel.add(new JLabel(getLicenseExpirationText()), c);
            }

            c.gridy++;
            c.insets.top = 10;
            panel.add(new JLabel(SaeRes.getString("ShowLicenseKeyDialog.InstalledExtensions")), c);

            String[] columnNames = {SaeRes.getString("ShowLicenseKeyDialog.Extension"),
                    SaeRes.getString("ShowLicenseKeyDialog.Version")};

            DefaultTableModel model = new DefaultTableModel(columnNames, 0);
            SafTable table = new SafTable(model);
            table.setEditable(false);
            // The version column is capped at 100 pixels and centred; the name column takes the
            // rest.
            table.getColumn(1).setMaxWidth(100);

            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            renderer.setHorizontalAlignment(JLabel.CENTER);

            table.getColumn(1).setCellRenderer(renderer);

            c.gridy++;
            c.insets.top = 5;
            // Only the table row takes extra vertical space and fills both ways, so enlarging the
            // dialog grows the table.
            c.weighty = 1d;
            c.weightx = 1d;
            c.fill = GridBagConstraints.BOTH;

            panel.add(Ui.createScrollPane(table, 8), c);

            // One row per installed product: name and version
            for (SMPProductInfo i : ExtensionHandler.getInstance().getProducts()) {
                model.addRow(new String[] {i.getName(), i.getVersionNumber()});
            }
        }
        catch (Exception e) {
            // Any failure is printed, and the partly filled panel is still returned.
            e.printStackTrace();
        }

        return panel;
    }

    @Override
    protected Vector<JButton> getButtons() {
        Vector<JButton> buttons = new Vector<JButton>();

        buttons.add(getCloseButton());

        return buttons;
    }


    private String getLicenseExpirationText() {
        // Formats with the default locale's date-time style; without a date, the label is empty.
        if (licensing.getBorrowedUntilDate()!=null) {
            return DateFormat.getDateTimeInstance().format(licensing.getBorrowedUntilDate());
        }
        return "";
    }
}
