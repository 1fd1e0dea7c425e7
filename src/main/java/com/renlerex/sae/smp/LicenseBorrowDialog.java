package com.renlerex.sae.smp;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for how many days a floating licence is borrowed. getButton is 1 when the user confirmed,
 * 0 otherwise.
 */
@ExtensionInterface
public class LicenseBorrowDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** The longest borrowing period, in days. */
	static final int MAX_BORROW_DAYS = 30;

	private final JSpinner daysSpinner = new JSpinner(new SpinnerNumberModel(7, 1, MAX_BORROW_DAYS, 1));
	private int button = 0;

	public LicenseBorrowDialog() {
		super(JOptionPane.getRootFrame(), SaeRes.getString("LicenseBorrowDialog.Title"),
				Dialog.ModalityType.APPLICATION_MODAL);

		JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		center.add(new JLabel(SaeRes.getString("LicenseBorrowDialog.Days")));
		center.add(daysSpinner);

		JButton okButton = new JButton(SaeRes.getString("LicenseBorrowDialog.Borrow"));
		okButton.addActionListener(e -> {
			button = 1;
			setVisible(false);
		});
		JButton cancelButton = new JButton(SaeRes.getString("LicenseBorrowDialog.Cancel"));
		cancelButton.addActionListener(e -> {
			button = 0;
			setVisible(false);
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().add(new JLabel(SaeRes.getString("LicenseBorrowDialog.Message")), BorderLayout.NORTH);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
	}

	/**
	 * @return 1 when the user chose to borrow, 0 when the dialog was cancelled or closed
	 */
	public int getButton() {
		return button;
	}

	/**
	 * @return the chosen borrowing period in days
	 */
	public int getBorrowDuration() {
		return (Integer) daysSpinner.getValue();
	}
}
