/*
 * Builds the Swing pieces of a license and registration dialog: styled text fields for a user name
 * and a license key, coloured action buttons, and labels for the top and bottom areas. Most
 * buttons write the user's choice into the inherited state through setUserAction and then hide the
 * owning dialog, which lets the caller read that choice. The back button and the run-free button
 * instead switch cards in the dialog's content pane, so that pane must use a CardLayout. One
 * lazily built popup menu with a paste action is shared by both text fields.
 */
package com.renlerex.sae.smp.ui;

import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.smp.SMVLoginDataInterface;
import com.renlerex.smp.SMVLoginEnum;
import com.renlerex.smp.SMVRegisterIntegrationPanel;
import com.renlerex.smp.UserAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class SMVRegisterPanel extends SMVRegisterIntegrationPanel {

	/**
	 * Every font below is derived from the platform's default label font, read once when the class
	 * loads, so sizes and styles change but the font family follows the look and feel.
	 */
	private static final Font labelFont = new JLabel().getFont();

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SMVRegisterPanel.class);

	static final protected Dimension BUTTON_SIZE = new Dimension(300, 50);

	static final protected Font BUTTON_FONT = labelFont.deriveFont(Font.BOLD, 14f);

	private static final Color freeButtonColor = new Color(0xff, 0xd5, 0);

	private static final Color proButtonColor = new Color(0, 0x3e, 0x5b);

	public final static Color topPanelForeGround = Color.white;

	public final static Color topPanelBackGround = new Color(0, 0x92, 0xc8);

	public final static Font topPanelFont1 = labelFont.deriveFont(Font.BOLD, 22f);

	public final static Font topPanelFontBig = labelFont.deriveFont(Font.PLAIN, 34f);

	public final static Font topPanelFontPlain = labelFont.deriveFont(Font.PLAIN, 22f);

	public final static Color bottomPanelForeGround = new Color(69, 69, 69);

	public final static Color bottomPanelBackGround = Color.white;

	public final static Font bottomPanelFontBig = labelFont.deriveFont(Font.PLAIN, 24f);

	public final static Font bottomPanelFontPlain = labelFont.deriveFont(Font.PLAIN, 16f);

	/**
	 * Text lookup is delegated to the owning dialog class, and params are handed on to it, so
	 * every key used here must exist in that dialog's resources.
	 */
	static protected String getString(String key, Object... params) {
		return SMVRegisterDialog.getString(key, params);
	}

	/**
	 * These two fields hold user input; the authorize and renew buttons copy their text into the
	 * inherited state only when clicked.
	 */
	protected JTextField licenseKey = new JTextField();
	protected JTextField userName = new JTextField();

	private JPopupMenu popupMenu;

	private Action pasteAction;

	/**
	 * The owning dialog is hidden to end the user's choice, and its content pane is switched when
	 * changing cards.
	 */
	private final SMVRegisterDialog dialog;

	/**
	 * Panel with SMP UI components used in SMVRegisterDialog.
	 *
	 * @param dialog the owning dialog
	 */
	public SMVRegisterPanel(final SMVRegisterDialog dialog, SMVLoginDataInterface smpLoginData) {
		super(smpLoginData);
		this.dialog = dialog;
		// The paste action must exist before getPopupMenu runs, because the popup adds it as its
		// only item.
		pasteAction = createPasteAction();
		userName.setFont(bottomPanelFontPlain);
		userName.setComponentPopupMenu(getPopupMenu());
		// Hovering over a field moves keyboard focus to it, so the paste action, which acts on the
		// focused text component, pastes into the field under the mouse.
		userName.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				userName.requestFocusInWindow();
			}
		});
		licenseKey.setFont(bottomPanelFontPlain);
		licenseKey.setComponentPopupMenu(getPopupMenu());
		licenseKey.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				licenseKey.requestFocusInWindow();
			}
		});
	}

	/**
	 * Create paste action for popup menu.
	 *
	 * @return the paste action
	 */
	Action createPasteAction() {
		// The editor kit's paste action inserts clipboard text into whichever text component has
		// focus, so one instance serves both fields.
		Action pasteAction = new DefaultEditorKit.PasteAction();
		pasteAction.putValue(Action.NAME, getString("SMVRegisterDialog.Paste"));
		pasteAction.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		String iconResource = getString("SMVRegisterDialog.Paste.SMALL_ICON");
		URL resource = getClass().getResource(iconResource);
		// A missing icon resource leaves the action without an icon; any Exception or Error raised
		// while loading it is printed to standard error, and the action is still returned.
		if (resource != null) {
			try {
				ImageIcon icon = new ImageIcon(resource);
				pasteAction.putValue(Action.SMALL_ICON, icon);
			} catch (Exception e) {
				System.err.print(e);
			} catch (Error e) {
				System.err.print(e);
			}
		}
		return pasteAction;
	}

	private JPopupMenu getPopupMenu() {
		// created lazily and shared by both text fields
		if (popupMenu == null) {
		    popupMenu = new JPopupMenu();
		    // A non-focusable popup keeps focus on the text field, so the paste goes into that
		    // field and not into the menu.
		    popupMenu.setFocusable(false);
		    popupMenu.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

				}

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					try {
						// The clipboard is read each time the menu opens; non-empty text enables
						// paste, and a headless, unsupported-flavour or I/O failure disables it.
						String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			    	    if (data != null && data.length() > 0) {
			    	    	pasteAction.setEnabled(true);
			    	    }
					} catch (HeadlessException | UnsupportedFlavorException | IOException e1) {
						pasteAction.setEnabled(false);
					}
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {

				}
		    });
		    popupMenu.add(pasteAction);
		}
		return popupMenu;
	}

    protected JPanel createTopPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(topPanelBackGround);
        panel.setForeground(topPanelForeGround);
        return panel;
    }

    protected JPanel createBottomPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(bottomPanelBackGround);
        panel.setForeground(bottomPanelForeGround);
        return panel;
    }

	protected JButton createBackButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final Container contentPane = dialog.getContentPane();
				// The cast fails unless the dialog's content pane uses a CardLayout; the card
				// named by the free-licence enum value is shown.
				CardLayout cardLayout = (CardLayout) contentPane.getLayout();
				cardLayout.show(contentPane, SMVLoginEnum.FreeLicence.getData());
			}
		});
		button.setText(getString("SMVRegisterDialog.BackButton.text"));
		styleButton(button, null);
		return button;
	}

	/**
	 * A null colour gives a light grey background with the default foreground; the pro colour also
	 * gets white text, and any other colour keeps the default foreground.
	 */
	private void styleButton(JButton button, Color c) {
		button.setFocusable(false);
		button.setFont(BUTTON_FONT);
		button.setPreferredSize(BUTTON_SIZE);
		button.setMinimumSize(BUTTON_SIZE);
		button.setContentAreaFilled(false);
		button.setOpaque(true);
		button.setBorderPainted(false);
		if (c == null) {
			button.setBackground(Color.lightGray);
		} else {
			if (proButtonColor.equals(c)) {
				button.setForeground(Color.WHITE);
			}
			button.setBackground(c);
		}
	}

	protected JButton createExitButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Ends the whole JVM at once, without recording a user action or hiding the
				// dialog.
				System.exit(0);
			}
		});
		button.setText(getString("SMVRegisterDialog.ExitButton.text"));
		styleButton(button, null);
		return button;
	}

	protected JButton createFreeLicenseKeyButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					BrowserLauncher.openURL(getRegistrationURL());
				} catch (IOException e1) {
					logger.error("{}", e1.getMessage(), e1);
				}
			}
		});
		button.setText(getString("SMVRegisterDialog.FreeLicenseKeyButton.text"));
		styleButton(button, freeButtonColor);
		return button;
	}

	protected JButton createAuthorizeSMVFreeButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Both field values are stored before isKeyValid runs, so validation sees what is
				// on screen now; an invalid key shows an error and leaves the dialog open for
				// another try.
				setSmvFreeLicenseKey(licenseKey.getText());
				setUserName(userName.getText());
				if (isKeyValid()) {
					setUserAction(UserAction.AUTHORIZE_SMV_FREE);
					dialog.setVisible(false);
				} else {
					String title = getString("SMVRegisterPanel.InvalidLinenseKey.Title");
					String msg = getString("SMVRegisterPanel.InvalidLinenseKey.Msg");
					JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		button.setText(getString("SMVRegisterDialog.AuthorizeSMVFreeButton.text"));
		styleButton(button, freeButtonColor);
		return button;
	}

	protected JButton createRenewSMVProButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Key and user name are passed on without validation, unlike the authorize button.
				setSmvFreeLicenseKey(licenseKey.getText());
				setUserName(userName.getText());
				setUserAction(UserAction.RENEW_SMV_PRO_LICENSE);
				dialog.setVisible(false);
			}
		});
		button.setText(getString("SMVRegisterDialog.RenewSMVProButton.text"));
		styleButton(button, proButtonColor);
		return button;
	}

	protected JButton createActivateSMVProButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setUserAction(UserAction.ACTIVATE_SMV_PRO);
				dialog.setVisible(false);
			}
		});
		button.setText(getString("SMVRegisterDialog.ActivateSMVProButton.text"));
		styleButton(button, proButtonColor);
		return button;
	}

	protected JButton createActivateSMVProWithKeyButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setUserAction(UserAction.ACTIVATE_SMV_PRO_WITH_KEY);
				dialog.setVisible(false);
			}
		});
		button.setText(getString("SMVRegisterDialog.ActivateSMVProWithKeyButton.text"));
		styleButton(button, proButtonColor);
		return button;
	}

	protected JButton createBuySMVProButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					BrowserLauncher.openURL("http://www.vendor.example/products/model-viewer/");
				} catch (IOException e1) {
					logger.error("{}", e1.getMessage(), e1);
				}
			}
		});
		button.setText(getString("SMVRegisterDialog.BuySMVProButton.text"));
		styleButton(button, proButtonColor);
		return button;
	}

	protected JButton createRunSMVFreeButton() {
		String text = getString("SMVRegisterDialog.RunSMVFreeButton.text");
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The licence is checked again on click; without a free licence the
				// "NoLicenseFound" card is shown instead of closing the dialog.
				if (isSMVFreeLicense()) {
					setUserAction(UserAction.RUN_SMV_FREE);
					dialog.setVisible(false);
				} else {
					final Container contentPane = dialog.getContentPane();
					CardLayout cardLayout = (CardLayout) contentPane.getLayout();
					cardLayout.show(contentPane, "NoLicenseFound");
				}
			}
		});
		button.setText(text);
		styleButton(button, freeButtonColor);
		// The countdown starts only when a free licence exists while the button is being built.
		if (isSMVFreeLicense()) {
			final Timer timer = new Timer(1000, new ActionListener() {
				int remainingSeconds = 5;
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The post-decrement shows 4 down to 0 on ticks one to five; on the sixth
					// tick, about six seconds after start, the timer stops and clicks the button,
					// and skips the click if the button was hidden by then.
					if (remainingSeconds-- == 0) {
						((Timer) e.getSource()).stop();
						if (button.isVisible()) {
							button.doClick();
						}
					} else {
						button.setText(text + " (" + remainingSeconds + "s)");
					}
				}
			});
			timer.start();
		}
		return button;
	}

	protected JButton createRegisterSMVFreeButton() {
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
			}
		});
		// The label reuses the run-free text key, and the action does nothing when clicked.
		button.setText(getString("SMVRegisterDialog.RunSMVFreeButton.text"));
		styleButton(button, freeButtonColor);
		return button;
	}

	/**
	 * The first vararg, if given, is counted in one-second timer ticks; with no argument there is
	 * no countdown.
	 */
	protected JButton createCloseButton(int... ms) {
		final String text = getString("SMVRegisterDialog.CloseButton.text");
		final JButton button = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setUserAction(UserAction.CLOSE);
				dialog.setVisible(false);
			}
		});
		button.setText(text);
		styleButton(button, freeButtonColor);
		if (ms.length > 0) {
			final Timer timer = new Timer(1000, new ActionListener() {
				int remainingSeconds = ms[0];
				@Override
				public void actionPerformed(final ActionEvent e) {
					// With ms[0] = 3 the label shows 2, 1, 0 on ticks one to three and the button
					// clicks itself on tick four; unlike the run-free button, it clicks even when
					// hidden.
					if (remainingSeconds-- == 0) {
						((Timer) e.getSource()).stop();
						button.doClick();
					} else {
						button.setText(text + " (" + remainingSeconds + "s)");
					}
				}
			});
			timer.start();
		}
		return button;
	}

	/**
	 * Large labels use the 34-point font; otherwise the keys "SMV" and "SMV_PRO" get the bold
	 * 22-point font and every other key the plain 22-point one.
	 */
	protected JLabel getTopLabel(String key, boolean large) {
		JLabel label = new JLabel(getString(key));
		if (large) {
			label.setFont(topPanelFontBig);
		} else {
			if ("SMV".equals(key) || "SMV_PRO".equals(key)) {
				label.setFont(topPanelFont1);
			} else {
				label.setFont(topPanelFontPlain);
			}
		}
		label.setForeground(topPanelForeGround);
		return label;
	}

	/**
	 * The params are forwarded to getString for the text; only the large flag chooses between the
	 * 24-point and 16-point fonts.
	 */
	protected JLabel getBottomLabel(String key, boolean large, Object ... params) {
		JLabel label = new JLabel(getString(key, params));
		if (large) {
			label.setFont(bottomPanelFontBig);
		} else {
			label.setFont(bottomPanelFontPlain);
		}
		label.setForeground(bottomPanelForeGround);
		return label;
	}

}
