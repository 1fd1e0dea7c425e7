/*
 * Base Swing panel for choosing a property reference, laid out as a two-column GridBagLayout grid
 * with labels on the left and editors on the right. Subclass constructors call addNameField and
 * addField, and each call fills the next row down. Subclasses also implement getPropertyReference
 * and isCurrent. The name field is created here, so subclasses can set its text before adding it
 * to the layout.
 */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

@ExtensionInterface
public abstract class AbstractPropertyChooserPanel extends JPanel
{
  private static final long serialVersionUID = 1L;
  private final JTextField nameField;
  /**
   * These constraints are reused for every row. left places labels and right places editors, and
   * only right has weightx 1, so the editor column takes all spare width.
   */
  private final GridBagConstraints left;
  private final GridBagConstraints right;

  public AbstractPropertyChooserPanel()
  {
    super(new GridBagLayout());
    nameField = new JTextField();
    left = new GridBagConstraints();
    left.anchor = GridBagConstraints.NORTHWEST;
    left.fill = GridBagConstraints.HORIZONTAL;
    left.gridx = 0;
    left.gridy = 0;
    left.insets = new Insets(5, 10, 5, 0);
    right = new GridBagConstraints();
    right.anchor = GridBagConstraints.NORTHWEST;
    right.fill = GridBagConstraints.HORIZONTAL;
    right.gridx = 1;
    right.gridy = 0;
    right.weightx = 1;
    right.insets = new Insets(5, 5, 5, 10);
  }

  /**
   * Sets the text of name field.
   */
  public void setNameFieldText(String name)
  {
    // The text is stored trimmed, so name must not be null.
    nameField.setText(name.trim());
  }

  /**
   * Returns the text of name field.
   *
   * @return the text.
   */
  public String getNameFieldText()
  {
    return nameField.getText().trim();
  }

  /**
   * Returns the property reference.
   *
   * @return Property reference.
   */
  public abstract PropertyReference getPropertyReference();

  /**
   * Returns whether the panel recognized the property reference it was created with.
   *
   * @return Whether the given property reference was recognized.
   */
  public abstract boolean isCurrent();

  protected void addNameField(boolean requestFocus)
  {
    // The label text comes from the plugin's resource key FilteringViewPanel.ColumnName.
    String name = FilteringPlugin.getInstance().getString("FilteringViewPanel.ColumnName");
    addField(name, nameField, requestFocus);
  }

  protected void addField(String fieldName, JComponent field, boolean requestFocus)
  {
    // requestFocus only sets the row's vertical weight. true gives this row any spare height, and
    // the NORTHWEST anchor keeps its components at the top of that space.
    left.weighty = right.weighty = (requestFocus) ? 1.0d : 0.0d;
    right.insets.top = 0;
    left.insets.bottom = 5;
    add(new JLabel(fieldName), left);
    Ui.setPreferredWidth(field, 300);
    add(field, right);
    // GridBagLayout copies the constraints on add, so advancing the shared gridy moves the next
    // call one row down. For example, addNameField followed by addField fills rows 0 and 1.
    left.gridy++;
    right.gridy++;
  }
}
