/*
 * Classic credentials register dialog built on RegisterDialog. createMainPanel lays out a grid: an
 * info label, a clickable environment URL, an error label, then label and field pairs. Upgrade
 * mode shows email and key fields; otherwise username and password fields appear. Below them come
 * the remember-me/proxy panel and the button row. A document listener on all three text fields
 * keeps the register button enabled only while there is enough input. Both buttons set their flag
 * and hide the dialog, and closing the window only hides it.
 */
package com.renlerex.sae.smp;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.smp.RegisterDialogParameters;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Class represents the Register Dialog to users.
 *
 */
@ExtensionInterface
public final class OldRegisterDialog extends RegisterDialog implements DocumentListener {

	private static final long serialVersionUID = 1L;

	private JLabel errorLabel;

	OldRegisterDialog(Frame owner, Licensing licensing, Products product, String errorMessage, boolean isSmvProUpgrade, RegisterDialogParameters parameters) {
		super(owner, licensing, product, isSmvProUpgrade, parameters);
		// errorLabel is created inside createMainPanel, so that method must already have run by
		// this point or this line would fail.
		if(errorMessage != null) {
			errorLabel.setText(errorMessage);
		}

		errorLabel.setVisible(errorMessage != null);
		// The pack is deferred so the error label's visibility is settled before the preferred
		// size is measured and fixed as the minimum.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				pack();
				setMinimumSize(getPreferredSize());
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JPanel createMainPanel(Products product, boolean isSmvProUpgrade) {
		JPanel mainPanel = new JPanel(new GridBagLayout());

		// Rows used: 0 info, 1 URL, 2 error label, 3 username or email, 4 password or key, 5
		// remember-me panel, 6 buttons.
		GridBagConstraints tmpGbc = new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);
		{
			if(isSmvProUpgrade) {
				setTitle(SaeRes.getString("RegisterDialog.SMVProwithKeyTitle")); //$NON-NLS-1$
				mainPanel.add(new JLabel(SaeRes.getString("RegisterDialog.SMVProwithKeyInfo")), tmpGbc); //$NON-NLS-1$
			}
			else {
				mainPanel.add(new JLabel(product == Products.SMC ? SaeRes.getString("RegisterDialog.Info") : SaeRes.getString("RegisterDialog.SMVInfo") //$NON-NLS-1$ //$NON-NLS-2$
				), tmpGbc);
			}
			tmpGbc.gridy++;
			// This changes the shared Insets object after the info row was added, so later rows
			// drop the top margin while the info row keeps its 10 pixels.
			tmpGbc.insets.top = 0;
			final String environmentUrl = backendIntegration.getEnvironmentUrl();
			final JLabel solutionCenterUrlLabel = new JLabel("<html><a href=#>" + environmentUrl + "</a></html>"); //$NON-NLS-1$ //$NON-NLS-2$
			solutionCenterUrlLabel.setToolTipText(environmentUrl);
			solutionCenterUrlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			solutionCenterUrlLabel.addMouseListener(new MouseAdapter() {

				private String url = environmentUrl;

				@Override
				public void mouseClicked(MouseEvent event) {
					try {
						// Keeps the IOException handler valid when the launcher does not declare it.
						if(false) {
							throw (IOException) null;
						}
						BrowserLauncher.openURL(url);
					}
					catch(IOException e) {
						// If the browser cannot open the URL, a warning dialog tells the user.
						JOptionPane.showMessageDialog(OldRegisterDialog.this, SaeRes.getString("RegisterDialog.CouldNotOpenSolutionCenter"), "", JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
						e.printStackTrace();
					}
				}
			});
			mainPanel.add(solutionCenterUrlLabel, tmpGbc);

			addErrorLabel(mainPanel, tmpGbc);
		}

		{
			tmpGbc.gridy++;
			// The labels sit in column 0 and start on the same row as the fields in column 1, so
			// each label lines up with its field.
			GridBagConstraints labelGbc = new GridBagConstraints(0, tmpGbc.gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
			if(isSmvProUpgrade) {
				mainPanel.add(new JLabel(SaeRes.getString("RegisterDialog.Email") + ":"), labelGbc); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				mainPanel.add(new JLabel(SaeRes.getString("RegisterDialog.Username") + ":"), labelGbc); //$NON-NLS-1$ //$NON-NLS-2$
			}
			labelGbc.gridy++;
			if(isSmvProUpgrade) {
				mainPanel.add(new JLabel(SaeRes.getString("RegisterDialog.SmvProKey") + ":"), labelGbc); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				mainPanel.add(new JLabel(SaeRes.getString("RegisterDialog.Password") + ":"), labelGbc); //$NON-NLS-1$ //$NON-NLS-2$
			}

			GridBagConstraints fieldGbc = new GridBagConstraints(1, tmpGbc.gridy, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0);
			mainPanel.add(emailField, fieldGbc);

			fieldGbc.gridy++;
			if(isSmvProUpgrade) {
				mainPanel.add(smvProKeyField, fieldGbc);
			}
			else {
				mainPanel.add(passwordField, fieldGbc);
			}

			emailField.getDocument().addDocumentListener(this);
			passwordField.getDocument().addDocumentListener(this);
			smvProKeyField.getDocument().addDocumentListener(this);

			updateRegisterButtonState();
			// Closing the window only hides the dialog and leaves both the register and viewer
			// flags false.
			this.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					setVisible(false);
				}
			});

			if(product == Products.SMV_PRO) {
				viewerButton.setText(SaeRes.getString("RegisterDialog.FreeViewer")); //$NON-NLS-1$
			}
			viewerButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					isViewerPressed = true;
					setVisible(false);
				}
			});
			// Pressing Enter triggers the register button.
			getRootPane().setDefaultButton(registerButton);
			if(isSmvProUpgrade) {
				registerButton.setText(SaeRes.getString("RegisterDialog.CreateAccount")); //$NON-NLS-1$
			}
			registerButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					isRegisterPressed = true;
					setVisible(false);
				}
			});

			// The remember-me row and the button row both take vertical weight 1.0, so they share
			// the spare height, and the SOUTHEAST anchor pins them to the lower right.
			fieldGbc.weighty = 1.0;
			fieldGbc.gridy++;
			fieldGbc.anchor = GridBagConstraints.SOUTHEAST;
			fieldGbc.insets = new Insets(0, 5, 0, 5);
			mainPanel.add(createRememberMeAndProxyPanel(!isSmvProUpgrade), fieldGbc);

			fieldGbc.gridy++;
			fieldGbc.gridwidth = 1;
			fieldGbc.weighty = 1.0;
			fieldGbc.insets = new Insets(0, 0, 10, 10);
			fieldGbc.anchor = GridBagConstraints.SOUTHEAST;
			fieldGbc.fill = GridBagConstraints.NONE;
			mainPanel.add(createButtonPanel(), fieldGbc);
		}

		return mainPanel;
	}

	protected JPanel createButtonPanel() {
		// Register fills the center and the viewer button sits to its east, with a 5-pixel gap.
		JPanel buttonPanel = new JPanel(new BorderLayout(5, 0));
		buttonPanel.add(registerButton, BorderLayout.CENTER);
		buttonPanel.add(viewerButton, BorderLayout.EAST);

		return buttonPanel;
	}

	private void addErrorLabel(JPanel mainPanel, GridBagConstraints tmpGbc) {
		tmpGbc.gridy++;

		errorLabel = new JLabel(""); //$NON-NLS-1$
		errorLabel.setForeground(Color.RED);
		mainPanel.add(errorLabel, tmpGbc);
	}

	/**
	 * Example: email "a" with an empty password and a non-empty key enables the button; an empty
	 * email disables it whatever the other fields hold. The field that is not shown still counts.
	 */
	private void updateRegisterButtonState() {
		registerButton.setEnabled(emailField.getText().length() > 0 && (passwordField.getPassword().length > 0 || smvProKeyField.getText().length() > 0));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeUpdate(DocumentEvent event) {
		updateRegisterButtonState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insertUpdate(DocumentEvent event) {
		updateRegisterButtonState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changedUpdate(DocumentEvent event) {
		// Attribute changes re-run the same check, so every kind of document edit keeps the button
		// state current.
		updateRegisterButtonState();
	}
}
