/*
 * Offers an OK/cancel dialog with a scrollable text pane for writing a comment. A document
 * listener turns OK on whenever the trimmed text is non-empty. After the initial comment is
 * loaded, OK is forced off, so it needs an edit or an enableOkButton call.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class CommentEditorDialog extends OkCancelDialog
{
	private static final long serialVersionUID = 1L;

	private final JTextPane textPane = new JTextPane();

	CommentEditorDialog(String title, String comment)
	{
		super(title);

		textPane.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				getOkButton().setEnabled(getText().length() > 0);
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				getOkButton().setEnabled(getText().length() > 0);
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				getOkButton().setEnabled(getText().length() > 0);
			}
		});

		setMinimumSize(new Dimension(350, 200));
		maximumHeight = 600;

		initialize();

		textPane.setText(comment);
		// Setting the initial text fires the listener and may enable OK, so this disables it again
		// and blocks confirming an unchanged comment.
		getOkButton().setEnabled(false);
	}

	@Override
	public void setVisible(boolean b)
	{
		if (b) {
			// Focus is requested before the dialog is shown, so the pane is first in line when the
			// window appears.
			textPane.requestFocusInWindow();
		}
		super.setVisible(b);
	}

	void enableOkButton()
	{
		getOkButton().setEnabled(true);
	}

	String getText()
	{
		// Trimming makes whitespace-only text count as empty, which keeps OK disabled.
		return textPane.getText().trim();
	}

	@Override
	protected JComponent getCustomComponent()
	{
		return new JScrollPane(textPane);
	}
}
