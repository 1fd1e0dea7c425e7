/*
 * Lays out a slide editor on a grid. The first row holds a viewpoint panel and its buttons. Below
 * them is a titled comments panel built from that viewpoint's comment support UI. At the bottom is
 * a location area with a clear button. The location can be edited only while Session.MODULES is
 * positive, and the clear action follows whether the trimmed text is empty. commit propagates the
 * slide's coordination and then passes the location text to the viewpoint panel.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.Slide;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.AncestorEvent;

/**
 * Panel for displaying and editing a slide.
 */
final class SlidePanel extends CommitablePanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Loaded once, when the class is initialized, and shared by every instance.
	 */
	private static final Icon SLIDE_ICON = PresentationPlugin.getInstance().getIcon("slide_16.gif");

	private final ViewPointPanel viewpointPanel;
	private JTextArea locationTextArea = new JTextArea();
	private final Slide slide;

	/**
	 * Fields initialize in declaration order, so locationTextArea already exists when this
	 * action's constructor reads it. Its text is still empty then, and the action starts disabled:
	 * "" trims to length 0.
	 */
	private final ClearLocationAction clearLocationAction = new ClearLocationAction();

	SlidePanel(Slide slide, boolean createNewViewPoint)
	{
		this.slide = slide;

		setName(PresentationPlugin.getInstance().getString("SlidePanel.NAME"));

		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);

		// Create the layout
		GridBagConstraints gbcViewpoint = new GridBagConstraints(0, 0, 1, 1, 1, 1,
		                                                         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
		                                                         new Insets(5, 5, 0, 5), 0, 0);
		GridBagConstraints gbcButtonPanel = new GridBagConstraints(1, 0, 1, 1, 0, 0,
		                                                           GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
		                                                           new Insets(10, 5, 0, 10), 0, 0);
		// The viewpoint panel
		viewpointPanel = new ViewPointPanel(slide, false, createNewViewPoint);
		add(viewpointPanel, gbcViewpoint);
		add(viewpointPanel.getViewPointButtonPanel(), gbcButtonPanel);

		// Moves both constraints to row 1. The comments panel then spans two columns and two rows
		// beneath the viewpoint and its buttons.
		gbcViewpoint.gridy = ++gbcButtonPanel.gridy;
		gbcViewpoint.gridheight = 2;
		gbcViewpoint.gridwidth = 2;
		gbcViewpoint.weighty = 0;
		gbcViewpoint.weighty = 1;
		gbcViewpoint.insets.right = 10;
		// weighty ends at 1 here, so the comments panel takes extra vertical space.
		add(createCommentsPanel(), gbcViewpoint);

		// The location panel goes in row 5 with weighty 0, so it keeps its preferred height; the
		// 10-pixel bottom inset separates it from the panel edge.
		gbcViewpoint.gridy = 5;
		gbcViewpoint.insets.bottom = 10;
		gbcViewpoint.weighty = 0;
		gbcViewpoint.gridheight = 1;
		add(createLocationPanel(), gbcViewpoint);
	}

	private JPanel createCommentsPanel()
	{
		JPanel commmenPanel = new JPanel(new GridBagLayout());

		ResourceBundle res = PresentationPlugin.getInstance().getResources();
		commmenPanel.setBorder(BorderFactory.createTitledBorder(res.getString("CommentSupportUI.CommentPanel.TITLE")));

		GridBagConstraints commentsGbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
		                                                        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);

		// Column 0 stretches with weight 1 and holds the comment list; the buttons go in column 1
		// with no horizontal weight.
		commmenPanel.add(viewpointPanel.getCommentSupportUI().getCommentPanel(), commentsGbc);

		commentsGbc.gridx = 1;
		commentsGbc.anchor = GridBagConstraints.NORTHEAST;
		commentsGbc.weightx = 0;
		commmenPanel.add(viewpointPanel.getCommentSupportUI().getButtonPanel(), commentsGbc);

		return commmenPanel;
	}

	private JPanel createLocationPanel()
	{
		// the text area
		locationTextArea.setFont(new JLabel().getFont());
		locationTextArea.setLineWrap(true);
		locationTextArea.setWrapStyleWord(true);
		// The slide's stored location is shown; putting the caret at 0 shows the start of long
		// text.
		locationTextArea.setText(slide.getLocation());
		locationTextArea.setCaretPosition(0);
		// Editing is allowed only while at least one module is counted in Session.MODULES;
		// otherwise the location is read-only.
		boolean isRemovedLocationAccessible = Session.MODULES > 0;
		locationTextArea.setEditable(isRemovedLocationAccessible);
		// Keeps the clear action enabled only while the area is editable and the trimmed location
		// is non-empty. It is rechecked after each key release.
		locationTextArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event)
			{
				clearLocationAction.setEnabled(locationTextArea.isEditable() &&
				                               locationTextArea.getText().trim().length() > 0);
			}
		});

		ResourceBundle res = PresentationPlugin.getInstance().getResources();
		String text = res.getString("SlidePanel.Location");
		// The scroll pane spans two rows in column 0 and takes all extra space; the clear button
		// reuses these constraints in column 1.
		GridBagConstraints textGbc = new GridBagConstraints(0, 0, 1, 2, 1, 1,
		                                                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
		                                                    new Insets(5, 5, 0, 5), 0, 0);
		JScrollPane scrollPane = new JScrollPane(locationTextArea);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The horizontal scrollbar is disabled, so text wraps; 200x80 is the preferred viewport
		// size.
		scrollPane.setPreferredSize(new Dimension(200, 80));
		scrollPane.setOpaque(false);
		JPanel locationPanel = new JPanel(new GridBagLayout());

		locationPanel.setBorder(BorderFactory.createTitledBorder(text));
		locationPanel.add(scrollPane, textGbc);

		// Button panel for clear button
		textGbc.gridx = 1;
		textGbc.fill = GridBagConstraints.NONE;
		textGbc.anchor = GridBagConstraints.NORTHEAST;
		textGbc.weightx = 0;
		textGbc.weighty = 0;
		textGbc.insets.bottom = 5;
		textGbc.insets.right = 10;
		// Add a clear button to clear location box
		ToolBarButton clearLocationButton = new ToolBarButton(clearLocationAction);
		clearLocationButton.setBorderPainted(true);
		// The button's starting enabled state follows editability; key releases and clearing then
		// update the action's state.
		clearLocationButton.setEnabled(isRemovedLocationAccessible);
		locationPanel.add(clearLocationButton, textGbc);

		return locationPanel;
	}

	/**
	 * Updates the enabled state of the comment actions. The edit action is only
	 * enabled when exactly one comment is selected.
	 *
	 * @param state whether the actions should be enabled.
	 */
	void updateSlideActionButtons(boolean state)
	{
		CommentSupportUI commentSupportUi = viewpointPanel.getCommentSupportUI();

		commentSupportUi.getAddCommentAction().setEnabled(state);
		// For example, state true with two selected rows leaves edit disabled, while add and
		// remove follow state alone.
		commentSupportUi.getEditCommentAction().setEnabled(state &&
		                                                   commentSupportUi.getTable().getSelectedRows().length == 1);
		commentSupportUi.getRemoveCommentAction().setEnabled(state);
	}

	@Override
	public Icon getIcon()
	{
		return SLIDE_ICON;
	}

	/**
	 * Cancel any editing that has taken place.
	 */
	@Override
	public void cancel()
	{
		// do nothing
	}

	/**
	 * Commit the changes related to the slide.
	 * @return always true
	 */
	@Override
	public boolean commit()
	{
		// The slide's coordination is propagated before the viewpoint panel commits the location
		// text for the same slide.
		Problem.propagateCoordination(slide);
		// The raw location text is passed as typed, without trimming.
		viewpointPanel.commit(locationTextArea.getText(), slide);
		return true;
	}

	/**
	 * Private inner class ClearLocationAction definition for clearing location text box and
	 * disabling clear location action accordingly.
	 */
	private final class ClearLocationAction extends AbstractSafAction
	{
		private static final long serialVersionUID = 1L;

		public ClearLocationAction()
		{
			super(null, "SlidePanel.ClearLocationAction.SHORT_DESCRIPTION", "SlidePanel.ClearLocationAction.SMALL_ICON",
			      PresentationPlugin.getInstance().getResources(), 0);
			setEnabled(locationTextArea.getText().trim().length() > 0);
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			// After clearing, the text is empty, so the recomputed state disables the action;
			// focus then returns to the area for new input.
			locationTextArea.setText("");
			clearLocationAction.setEnabled(locationTextArea.getText().trim().length() > 0);
			locationTextArea.requestFocusInWindow();
		}
	}

	/**
	 * Empty handlers: ancestor moves and removals need no response here.
	 */
	public void ancestorMoved(AncestorEvent event)
	{
		// no need to react.
	}

	public void ancestorRemoved(AncestorEvent event)
	{
		// no need to react.
	}

}
