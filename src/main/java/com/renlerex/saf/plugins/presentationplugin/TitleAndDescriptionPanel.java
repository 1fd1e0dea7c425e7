/*
 * Builds an editor for the title and description of an issue coordination. The constructor loads
 * both values from the problem state interface into a single-line field and a word-wrapped area,
 * then lays them out with their labels in one grid panel. commit writes the text back, marks the
 * problem modified only when a value differs, and then propagates the coordination. Without a
 * problem state interface, both fields start empty and commit returns false without writing
 * anything. The title field asks for keyboard focus each time it is added to a shown hierarchy
 * while visible.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.saf.core.DefaultViewToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Panel for editing the title and description of an issue.
 */
public final class TitleAndDescriptionPanel extends CommitablePanel
{

	private static final long serialVersionUID = 1L;

	/**
	 * Private inner class TitlePanelAncestorListener definition.
	 */
	private final class TitlePanelAncestorListener implements AncestorListener
	{
		@Override
		public void ancestorRemoved(AncestorEvent event)
		{
			// Don't care.
		}

		@Override
		public void ancestorMoved(AncestorEvent event)
		{
			// Don't care.
		}

		@Override
		public void ancestorAdded(AncestorEvent event)
		{

			// Added ancestors may still be hidden, so focus is requested only for a visible field;
			// requestFocusInWindow leaves focus alone if the window is not focused.
			if (titleField.isVisible()) {
				titleField.requestFocusInWindow();
			}
		}

	}

	/**
	 * May be null; a null value makes commit return false and leaves the fields empty.
	 */
	private final ProblemStateInterface psi;
	private final JTextField titleField;
	private final JTextArea descriptionTextArea;
	private final Action setDefaultDescriptionAction;

	
	/**
	 * Creates a new title and/or description panel.
	 *
	 * @param psi a problem state interface, may be null.
	 * @param setDefaultDescriptionAction action for setting the default description, may be null.
	 */
	public TitleAndDescriptionPanel(final ProblemStateInterface psi, Action setDefaultDescriptionAction)
	{
		setLayout(new BorderLayout(0, 2));

		this.setDefaultDescriptionAction = setDefaultDescriptionAction;
		this.psi = psi;
		// A null psi yields empty strings, so the text components never receive null text.
		final String title = psi == null ? "" : psi.getCoordination().getTitle();
		final String description = psi == null ? "" : psi.getCoordination().getDescription();

		titleField = new JTextField(title, 20);
		titleField.setEditable(true);
		// Putting the caret at position 0 makes the field show the start of a title longer than
		// its 20 columns.
		titleField.setCaretPosition(0);

		descriptionTextArea = new JTextArea(description);
		// Borrowing a label's font makes the description match the labels rather than the text
		// area's own default font.
		descriptionTextArea.setFont(new JLabel().getFont());
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setWrapStyleWord(true);

		// In NORTH the grid keeps its preferred height instead of stretching with the panel.
		add(getTitleAndDescriptionPanel(), BorderLayout.NORTH);
	}

	@Override
	public void cancel()
	{
		// we don't do anything on cancel
	}

	public void setDescriptionValue(String description) {
		descriptionTextArea.setText(description);
	}
	
	@Override
	public boolean commit()
	{
		if (psi == null) {
			return false;
		}
		
		IssueCoordination coordination = psi.getCoordination();

		final String title = titleField.getText();
		final String description = descriptionTextArea.getText();

		// Only a real change marks the problem modified. For example, saving an unchanged title
		// "A" and description "B" skips the mark but still sets both values and propagates.
		if (!coordination.getTitle().equals(title) || !coordination.getDescription().equals(description)) {
			Problem.markProblemModified(psi);
		}
		coordination.setTitle(title);
		coordination.setDescription(description);
		Problem.propagateCoordination(psi);
		return true;
	}

	private JPanel getTitleAndDescriptionPanel()
	{
		String text = PresentationPlugin.getInstance().getResources().getString("Slide.TITLE"); //$NON-NLS-1$

		// Populate the panel
		final JPanel panel = new JPanel(new GridBagLayout());
		// gbc1 places labels in column 0 at natural size; gbc2 places editors in column 1, which
		// takes all extra width because weightx is 1.0.
		GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
		                                                 GridBagConstraints.NONE, new Insets(0, 0, 5, 10),
		                                                 0, 0);
		GridBagConstraints gbc2 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
		                                                 GridBagConstraints.BOTH, new Insets(0, 0, 5, 0),
		                                                 0, 0);

		// Title
		panel.add(new JLabel(text), gbc1);
		// Moves the label constraints to row 1 so the description label sits under the title
		// label, 5 pixels lower.
		gbc1.gridy++;
		gbc1.weighty = 0.0;
		gbc1.insets.top = 5;

		text = PresentationPlugin.getInstance().getString("Slide.DESCRIPTION"); // $NON-NLS-1$
		panel.add(new JLabel(text), gbc1);
		gbc2.weighty = 0.0;

		// gbc2 is still at (1,0), so the title field lines up with the title label.
		panel.add(titleField, gbc2);
		titleField.addAncestorListener(new TitlePanelAncestorListener());

		// Description
		JScrollPane descriptionScrollPane = new JScrollPane(descriptionTextArea);
		descriptionScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The horizontal scrollbar is disabled so long lines wrap; 80x60 is the area's preferred
		// viewport size.
		descriptionScrollPane.setPreferredSize(new Dimension(80, 60));
		// Row 1. Without an action, the scroll pane sits beside the description label. With one,
		// the toolbar takes (1,1) and the scroll pane moves to row 2, spanning both columns at
		// full width.
		gbc2.gridy++;
		
		if (setDefaultDescriptionAction != null) {
			DefaultViewToolBar descriptionLabelPanel = new DefaultViewToolBar("");
			descriptionLabelPanel.add(setDefaultDescriptionAction);
			gbc2.insets = new Insets(5, 0, 0, 5);
			gbc2.fill = GridBagConstraints.NONE;
			panel.add(descriptionLabelPanel, gbc2);
			gbc2.gridy++;
			gbc2.gridx = 0;
			gbc2.weightx = 1.0;
			gbc2.gridwidth = 2;
			gbc2.fill = GridBagConstraints.BOTH;
		}
		
		panel.add(descriptionScrollPane, gbc2);
		return panel;
	}
}
