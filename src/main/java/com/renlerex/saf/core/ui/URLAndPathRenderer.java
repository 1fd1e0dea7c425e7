/*
 * Table cell renderer that draws a bold name above a URL line, using two borderless text fields
 * inside a panel. One instance serves every cell: getTableCellRendererComponent sets the colours
 * and texts, then returns itself to be painted. setBackground and setForeground are overridden so
 * that colours set on the panel also reach both fields. They test for null because the JPanel
 * constructor may call them before the fields are assigned.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.util.UrlAndName;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Helping class to show URL and the file path in the table.
 * 
 *
 */
@ExtensionInterface
public class URLAndPathRenderer extends JPanel implements TableCellRenderer
{
    private static final long serialVersionUID = 1L;
    private JTextField nameField;
    private JTextField urlField;

    public URLAndPathRenderer()
    {
        this.nameField = new JTextField();
        this.urlField = new JTextField();

        setLayout(new GridBagLayout());

        Border border = BorderFactory.createEmptyBorder();

        this.nameField.setBorder(border);
        this.urlField.setBorder(border);
        this.nameField.setOpaque(false);

        Font font = this.nameField.getFont();
        // The name uses a bold font two points larger than the field's default.
        this.nameField.setFont(font.deriveFont(Font.BOLD, font
                .getSize() + 2));
        this.urlField.setOpaque(false);

        // One constraints object is changed between the two add calls. GridBagLayout keeps its own
        // copy of the constraints for each added component, so later changes do not move the name
        // field. Both fields sit in column 0 and stretch horizontally with weight 1.
        GridBagConstraints temp = new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
                                                         GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                                         new Insets(5, 5, 0,
                                                                    5), 0,
                                                         0);

        GridBagConstraints constraints = temp;
        constraints.gridx = 0;
        constraints.gridheight = 1;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        final int tableWidth = 300;
        Ui.setPreferredWidth(this.nameField,
                             tableWidth);
        add(this.nameField, constraints);

        // The URL field goes in row 1 with bottom padding instead of top padding, so the pair has
        // 5 pixels above it and 5 below.
        constraints.gridy = 1;
        constraints.insets = new Insets(0, 5,
                                        5, 5);
        Ui.setPreferredWidth(this.urlField,
                             tableWidth);
        add(this.urlField, constraints);
    }

    @Override
    public Component getTableCellRendererComponent(
                                                   JTable table, Object value, 
                                                   boolean isSelected,
                                                   boolean hasFocus, 
                                                   int row, 
                                                   int col)
    {
        setBackground(isSelected ? table.getSelectionBackground() : table
                .getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table
                .getForeground());

        // Other values are passed through toString into the name field only, and the URL field is
        // not touched.
        if (value instanceof UrlAndName) {
            URL url = ((UrlAndName) value).getUrl();
            this.nameField.setText(((UrlAndName) value).getName());
            this.urlField.setText(url.toString());
        } else {
            this.nameField.setText(value.toString());
        }

        return this;
    }

    @Override
    public void setBackground(Color c)
    {
        super.setBackground(c);

        if (this.nameField != null) {
            this.nameField.setBackground(c);
            this.urlField.setBackground(c);
        }
    }

    @Override
    public void setForeground(Color c)
    {
        // Any colour other than exact white is replaced by the view text colour. Cells therefore
        // use white only when the table supplies white, and the URL line gets a brighter variant
        // of the chosen colour.
        if (!c.equals(Color.WHITE)) {
            c = PerspectivePanel.VIEW_TEXT_COLOR;
        }
        super.setForeground(c);

        if (this.nameField != null) {
            this.nameField.setForeground(c);
            this.urlField.setForeground(c.brighter());
        }
    }
}
