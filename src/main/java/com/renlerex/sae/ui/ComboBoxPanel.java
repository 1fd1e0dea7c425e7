package com.renlerex.sae.ui;

import com.renlerex.icons.Icons;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A combo box panel component. The panel contains a combo box and a button, which opens
 * up a dialog for editing the contents of the combo box<p/>
 *
 * While the combo box is any other combo box and thus can use any renderes etc., before using the
 * combo box with a {@link ComboBoxPanelCellEditor}, the one you use has to be set in the
 * {@link #getJComboBox() editor} component
 *
 * @see    ComboBoxPanelCellEditor
 */
@ExtensionInterface
public abstract class ComboBoxPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** The combo box component */
    private final JComboBox jComboBox;

    /** The button component */
    private final JButton jButton;

    /** The combo box values */
    private final Vector comboBoxValues;

    /** The button action listener */
    private ActionListener buttonListener = null;

    /** The dots icon */
    private static ImageIcon dotsIcon = null;

    /** Weakly held reference to the editing dialog */
    private WeakReference dialogReference = null;

    /**
     * Constructor
     *
     * @param editable The editability of the combo box
     */
    public ComboBoxPanel(boolean editable)
    {
        // This vector backs the combo box model directly, so the addItem check below sees the
        // items currently listed.
        this.comboBoxValues = new Vector();

        this.jComboBox = new JComboBox(new DefaultComboBoxModel(this.comboBoxValues)){

            private static final long serialVersionUID = 1L;

            @Override
            public void addItem(Object obj)
            {
                // Null and already listed values are ignored, so each item appears at most once.
                if (obj != null && !comboBoxValues.contains(obj))
                {
                    // Add only items that are not already there
                    super.addItem(obj);
                }
            }
        };

        this.jComboBox.setEditable(editable);
        this.jComboBox.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // With an editable combo box, a typed value is also added to the list once it is
                // selected.
                if(e.getStateChange() == ItemEvent.SELECTED)
                {
                    // Get the selected item
                    Object selectedObject = jComboBox.getSelectedItem();

                    // Add the selected item to the list if it is new
                    jComboBox.addItem(selectedObject);
                }
            }
        });

        this.jButton = new JButton();
        this.jButton.setMargin(new Insets(0, 0, 0, 0));
        this.jButton.setFocusPainted(false);
        // The icon is shared by all panels and loaded on first construction.
        if (dotsIcon == null)
        {
            dotsIcon = Icons.getIcon("/icons/toolbar/dots_16x16.png");
        }
        this.jButton.setIcon(dotsIcon);
        this.jButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ComboBoxPanel.this.buttonPressed();
            }
        });

        this.layoutComponents();
    }

    /**
     * Sets the button action listener
     *
     * @param listener  The new listener
     */
    public void setButtonListener(ActionListener listener)
    {
        this.buttonListener = listener;
    }

    /**
     * Reacts to the button press
     */
    protected void buttonPressed()
    {
        // getDialog() may create the dialog here if none exists or the old one was collected.
        OkCancelDialog dialog = getDialog();
        dialog.setLocationRelativeTo(this.jButton);

        // Notify the possible button listener about the button
        // press, so that it can prepare the dialog
        if (this.buttonListener != null)
        {
            // The listener gets a null event, so it must not read anything from its argument.
            this.buttonListener.actionPerformed(null /* no action command :) */);
        }

        // The button is read right after setVisible returns, which relies on the dialog blocking
        // while it is shown.
        dialog.setVisible(true);

        if (dialog.getButton() == OkCancelDialog.OK)
        {
            dialogOkPressed();
        }
    }

    /**
     * Lay out the components on the panel
     */
    private void layoutComponents()
    {
        GridBagConstraints buttonGC = new GridBagConstraints();
        GridBagConstraints comboGC = new GridBagConstraints();

        // Set the layout
        setLayout(new GridBagLayout());

        // Initialize the constraints
        comboGC.gridx = 0;
        comboGC.gridy = 0;
        // Only the combo box takes extra width, so the button keeps its preferred width.
        comboGC.weightx = 1;
        comboGC.fill = GridBagConstraints.HORIZONTAL;
        comboGC.insets = new Insets(0, 0, 0, 0);
        comboGC.anchor = GridBagConstraints.NORTHWEST;

        // Initialize the constraints
        buttonGC.gridx = 1;
        buttonGC.gridy = 0;
        buttonGC.fill = GridBagConstraints.VERTICAL;
        buttonGC.insets = new Insets(0, 0, 0, 0);
        buttonGC.anchor = GridBagConstraints.NORTHWEST;

        // Add the combo box
        add(this.jComboBox, comboGC);

        // Add the button
        add(this.jButton, buttonGC);
    }

    /**
     * Returns the contained combo box component
     *
     * @return The combo box
     */
    public JComboBox getJComboBox()
    {
        return this.jComboBox;
    }

    /**
     * Returns the contained button component
     *
     * @return The button component
     */
    public JButton getJButton()
    {
        return this.jButton;
    }

    /**
     * Returns the panel value
     *
     * @return The panel value
     */
    public Object getSelectedItem()
    {
        // Get the combo box selected item
        return getJComboBox().getSelectedItem();
    }

    /**
     * Returns the dialog for this panel
     *
     * @return The dialog
     */
    protected OkCancelDialog getDialog()
    {
        OkCancelDialog dialog = null;
        if (this.dialogReference != null)
        {
            dialog = (OkCancelDialog)this.dialogReference.get();
        }

        if (dialog == null)
        {
            // Create the dialog
            dialog = createDialog();
            // Held weakly, so the dialog can be collected between button presses. A fresh dialog
            // is then created without the earlier state.
            this.dialogReference = new WeakReference(dialog);
        }

        return dialog;
    }

    /**
     * Creates the dialog for editing the panel value
     *
     * @return  The dialog
     */
    protected abstract OkCancelDialog createDialog();

    /**
     * Handle the OK action of the dialog
     */
    protected abstract void dialogOkPressed();
}
