/*
 * Shows the comments of the current problem in a one-column table, with an inline field above it
 * for typing a new comment and dialogs for adding and editing. setProblemStateInterface is the
 * entry point: it resolves the source problem and remembers which of its viewpoints is current. It
 * then loads the comments of all its viewpoints into the shared CommentsTableModel, tagging each
 * comment with its viewpoint's position. Saves from the inline field, edits and removals write
 * back to the problem's viewpoints, mark the problem modified and propagate it forward. Whether
 * edit and remove are enabled follows the table selection and whether the session user wrote the
 * selected comment.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

@ExtensionInterface
public final class CommentSupportUI
{
	/**
	 * Built lazily by getTable; the constructor triggers that, so later callers such as
	 * addFocusListenerToEditors find it set.
	 */
	private SafTable table = null;
	/**
	 * Static, so every instance of this class reads and writes one model and one comment list.
	 */
	private static final CommentsTableModel commentsModel = new CommentsTableModel();

	/**
	 * The add action starts enabled and is never switched off here; edit and remove are switched
	 * on and off by updateActionStates.
	 */
	private final RemoveCommentAction removeAction = new RemoveCommentAction();
	private final AddOrEditCommentAction addAction = new AddOrEditCommentAction(false);
	private final AddOrEditCommentAction editAction = new AddOrEditCommentAction(true);

	private final JPanel commentPanel = new JPanel(new BorderLayout());
	private IssueViewpoint issueViewpoint = null;
	private JPanel commentEditor;
	private JLabel userLabel = new JLabel();
	/**
	 * Inline entry field; pressing Enter or moving focus away commits its text through
	 * saveComment.
	 */
	final JTextField commentField = new JTextField();
	private ProblemStateInterface problemStateInterface;

	/**
	 * Position of the source problem's current viewpoint in its viewpoint list, or -1 until one is
	 * found; the cell renderer highlights comments whose vpIndex equals it.
	 */
	int selectedVpIndex = -1;

	/**
	 * The table is created here with the compact flag, which fixes its row height for good because
	 * getTable builds it only once.
	 */
	public CommentSupportUI(int initialVisibleRowCount, boolean isCompactDisplay)
	{
		JScrollPane scroll = Ui.createScrollPane(getTable(isCompactDisplay), initialVisibleRowCount);
		scroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		commentPanel.add(getCommentEditor(), BorderLayout.NORTH);
		commentPanel.add(scroll, BorderLayout.CENTER);
	}

	public int getVpIndex()
	{
		return selectedVpIndex;
	}

	/**
	 * The list shown is gathered from every viewpoint of problemStateInterface, not only the one
	 * passed in; the viewpoint argument only chooses between that and an empty list, so with a
	 * non-null viewpoint problemStateInterface must already be set.
	 */
	void showViewpointComments(IssueViewpoint viewpoint, int vpIndex)
	{
		issueViewpoint = viewpoint;
		if (viewpoint != null)
		{
			CommentSupport comments = collectComments(problemStateInterface);
			commentsModel.setComments(comments);
			commentsModel.setViewpointIndex(vpIndex);
		}
		else
		{
			commentsModel.setComments(new CommentSupport());
			commentsModel.setViewpointIndex(vpIndex);
		}
		updateActionStates();
	}

	/**
	 * Walks the viewpoints in list order and stamps each comment with its viewpoint's position, so
	 * comments of the third viewpoint get vpIndex 2; the stamps are written onto the Comment
	 * objects themselves. The merged list is then sorted by the comments' natural ordering.
	 */
	private CommentSupport collectComments(ProblemStateInterface psi)
	{
		int vpIndex = 0;
		CommentSupport comments = new CommentSupport();
		Iterator iterator = psi.getIssueViewpoints().iterator();
		while (iterator.hasNext())
		{
			for (Comment comment : ((IssueViewpoint) iterator.next()).getComments())
			{
				comment.setVpIndex(vpIndex);
				comments.add(comment);
			}
			vpIndex++;
		}
		Collections.sort(comments);
		return comments;
	}

	/**
	 * Gets the editable state of the specified comment
	 *
	 * @param comment  the comment
	 * @param brokenEditAttempt <code>true</code> to show a message if the comment cannot be edited
	 * @return <code>true</code> if the comment can be edited, <code>false</code> otherwise
	 */
	private boolean canEditComment(Comment comment, boolean brokenEditAttempt)
	{
		boolean editable = isEditable(comment);

		// The warning naming the comment's author appears only when the caller asks for it; state
		// refreshes pass false to stay silent.
		if (!editable && brokenEditAttempt)
		{
			String author = comment != null ? comment.getAuthor() : null;
			String message = PresentationPlugin.getInstance().getString("CommentSupportUI.CannotEditComment", author);
			JOptionPane.showMessageDialog(getCommentPanel(), message, "", JOptionPane.WARNING_MESSAGE);
		}

		return editable;
	}

	/**
	 * Test whether the specified comment is editable
	 *
	 * @param comment  the comment
	 * @return <code>true</code> if the comment can be edited, <code>false</code> otherwise
	 */
	static boolean isEditable(Comment comment)
	{
		String author = comment != null ? comment.getAuthor() : null;
		return isSessionAuthor(author);
	}

	/**
	 * Test whether the specified author is the author at the current session
	 *
	 * @param author  the author
	 * @return <code>true</code> if the author is the session author, <code>false</code> otherwise
	 */
	public static boolean isSessionAuthor(String author)
	{
		// A missing or empty author counts as the session user, so comments without an author, and
		// a null comment passed through isEditable, are editable by anyone.
		return (author == null || author.isEmpty() || author.equals(Session.getUserName()));
	}

	public void setCurrentComment(final String message)
	{
		// With no selection getSelectedRow is -1 and row 0 is used instead. On an empty model
		// getValueAt returns null, a null comment passes canEditComment, and the else branch
		// inserts a new comment; insertComment adds one to -1, placing it at index 0.
		int commentIndex = Math.max(getTable().getSelectedRow(), 0);
		Comment comment = (commentIndex >= 0) ? (Comment) commentsModel.getValueAt(commentIndex, 0) : null;
		if (canEditComment(comment, true))
		{
			if (commentIndex != -1 && comment != null)
			{
				// Overwrites the text in place, restamps author and date, and writes the same
				// object back so the model fires a change.
				comment.setText(message);
				comment.updateDateAndAuthor();
				commentsModel.setValueAt(comment, commentIndex, 0);
			}
			else
			{
				commentsModel.insertComment(-1, new Comment(message, IssueCoordination.Resolution.OPEN.toString()));
			}
		}
		updateActionStates();
	}

	private static String describeAuthorAndDate(Comment comment)
	{
		// Used as the row tooltip; a null comment yields no tooltip.
		return comment != null ? comment.getAuthorAndDate(true, true) : null;
	}

	public RemoveCommentAction getRemoveCommentAction()
	{
		return removeAction;
	}

	public AddOrEditCommentAction getAddCommentAction()
	{
		return addAction;
	}

	public AddOrEditCommentAction getEditCommentAction()
	{
		return editAction;
	}

	/**
	 * Only a single selected row enables edit and remove, and then only if the session user may
	 * edit that comment.
	 */
	private void updateActionStates()
	{
		if (getTable().getSelectedRows().length == 1)
		{
			Comment comment = (Comment) commentsModel.getValueAt(getTable().getSelectedRow(), 0);
			removeAction.setEnabled(canEditComment(comment, false));
			editAction.setEnabled(canEditComment(comment, false));
		}
		else
		{
			editAction.setEnabled(false);
			removeAction.setEnabled(false);
		}
	}

	public final JPanel getCommentPanel()
	{
		return commentPanel;
	}

	public JPanel getCommentEditor()
	{
		// Built once; later calls return the same panel.
		if (commentEditor == null)
		{
			commentEditor = new JPanel(new GridBagLayout());
			commentEditor.setBorder(new EmptyBorder(0, 0, 5, 0));
			GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0f, 1f, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

			userLabel.setOpaque(true);
			userLabel.setForeground(Color.WHITE);
			userLabel.addHierarchyListener(new HierarchyListener()
			{
				@Override
				public void hierarchyChanged(HierarchyEvent e)
				{
					// Refreshes the user badge whenever the label's showing state changes, so it
					// reflects the current user each time the editor appears.
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
					{
						updateUserLabel();
					}
				}
			});
			commentEditor.add(userLabel, c);
			// The second cell holds the text field, which takes all extra width and sits 5 px to
			// the right of the badge.
			c.gridx++;
			c.weightx = 1;
			c.insets = new Insets(0, 5, 0, 0);
			commentField.setBorder(new LineBorder(Color.DARK_GRAY));
			commentEditor.add(commentField, c);
			commentField.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyTyped(final KeyEvent e)
				{
					super.keyTyped(e);
					// saveComment clears the field, so a focus loss that follows Enter finds empty
					// text and does not add the comment twice.
					if (e.getKeyChar() == '\n') {
						saveComment(true);
					}
				}
			});
			commentField.addFocusListener(new FocusListener()
			{
				@Override
				public void focusLost(final FocusEvent e)
				{
					saveComment(true);
				}

				@Override
				public void focusGained(final FocusEvent e)
				{
					// Ignore
				}
			});
		}
		return commentEditor;
	}

	private void saveComment(boolean added)
	{
		String text = commentField.getText();
		// Empty text is ignored, which keeps the repeated Enter and focus-loss calls from creating
		// blank comments.
		if (text != null && !text.isEmpty())
		{
			Comment comment = new Comment(text, IssueCoordination.Resolution.OPEN.toString());
			// The model list is touched only when added is true; setProblemStateInterface passes
			// false, so pending text is written to the old problem without altering the table
			// about to be reloaded.
			if (added)
			{
				commentsModel.getComments().add(comment);
			}
			ProblemStateInterface psi = problemStateInterface;
			// A comment typed on a slide is stored on the slide's source problem when there is
			// one.
			if (problemStateInterface instanceof Slide)
			{
				ProblemStateInterface sourceProblem = Problem.getSourceProblem(problemStateInterface);
				if (sourceProblem != null)
				{
					psi = sourceProblem;
				}
			}

			if (psi != null && psi.getIssueViewpoint() != null)
			{
				// The comment is attached only to the problem's current viewpoint.
				psi.getIssueViewpoint().getComments().add(comment);
			}

			if (psi != null)
			{
				Problem.markProblemModified(psi);
				Problem.propagateForward(psi);
			}
			if (added)
			{
				// Reloads the table from the current viewpoint's list, which now holds the new
				// comment, replacing what the model held.
				update();
			}
			commentField.setText("");
			PresentationUtils.fireCommentAdded(this);
		}
	}

	/**
	 * Sets the problem for which this support UI displays comments.
	 * 
	 * @param psi
	 *            the current problem, may be <code>null</code>
	 */
	public void setProblemStateInterface(ProblemStateInterface psi)
	{
		// Commits any text left in the inline field against the previous problem before the
		// problem reference changes.
		saveComment(false);
		problemStateInterface = Problem.getSourceProblem(psi);
		
		// When the source problem has no current viewpoint, neither the table nor selectedVpIndex
		// is changed.
		if (problemStateInterface != null)
		{
			ProblemStateInterface sourceProblem = Problem.getSourceProblem(problemStateInterface);
			IssueViewpoint issueViewpoint = sourceProblem.getIssueViewpoint();
			if (issueViewpoint != null)
			{
				// Index of the current viewpoint among the source problem's viewpoints; -1 if
				// indexOf does not find it.
				selectedVpIndex = sourceProblem.getIssueViewpoints().indexOf(issueViewpoint);
				showViewpointComments(issueViewpoint, selectedVpIndex);
			}
		}
		else
		{
			// A null problem clears the table; selectedVpIndex keeps its last value.
			showViewpointComments(null, selectedVpIndex);
		}
	}

	public SafTable getTable()
	{
		return getTable(false);
	}

	/**
	 * isCompactDisplay matters only on the first call, which builds the table; later calls,
	 * including getTable(), return that table unchanged.
	 */
	public SafTable getTable(boolean isCompactDisplay)
	{
		if (table == null)
		{
			table = new SafTable(commentsModel)
			{
				private static final long serialVersionUID = 1L;

				
				@Override
				public String getToolTipText(MouseEvent event)
				{
					Point p = event.getPoint();
					// A row's tooltip is its comment's author and date; rows past the end give a
					// null comment and so no tooltip.
					int row = table.rowAtPoint(p);
					
					String tipString = null;
					if (row >= 0)
					{
						tipString = describeAuthorAndDate((Comment) table.getModel().getValueAt(row, 0));
					}
					return tipString;
				}
			};
			table.setTableHeader(null);
			
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setDefaultRenderer(Object.class, new CommentCellRenderer());
			// The renderer tests for exactly 27 to switch to larger fonts, so the two heights also
			// act as the compact flag.
			table.setRowHeight(isCompactDisplay ? 27 : 22);
			table.addMouseListener(new PopupMenuListener()
			{
				private SafPopupMenu popupMenu;

				@Override
				public void mouseEntered(MouseEvent e)
				{
					table.setToolTipText(table.getToolTipText(e));
				}

				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
					{
						// A double-click runs the edit action when isEnoughModules holds; for
						// another user's comment the dialog opens read-only with OK hidden.
						if (editAction.isEnoughModules())
						{
							editAction.actionPerformed(null);
						}
					}
					else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1)
					{
						int selectedRow = table.getSelectedRow();
						if (selectedRow > -1)
						{
							Comment comment = (Comment) commentsModel.getValueAt(selectedRow, 0);
							// A single click moves the slide show to the viewpoint the comment
							// came from, then re-applies the row selection after selectSlide
							// returns.
							PresentationPlugin.getInstance().getPanel().getSlideShowControls()
								.getSelectionControlPanel().selectSlide(comment.getVpIndex());
							table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
						}
					}
				}

				@Override
				public void showPopup(MouseEvent e)
				{
					// The popup appears only for one selected row, with action states refreshed
					// first.
					if (table.getSelectedRows().length == 1)
					{
						updateActionStates();
						getPopupMenu().show((Component) e.getSource(), e.getX(), e.getY());
					}
				}

				private SafPopupMenu getPopupMenu()
				{
					if (popupMenu == null)
					{
						popupMenu = new SafPopupMenu();
						popupMenu.add(editAction);
						popupMenu.add(removeAction);
					}
					return popupMenu;
				}
			});
			
			// Any selection change re-evaluates the edit and remove actions.
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					updateActionStates();
				}
			});
		}
		return table;
	}

	public void addComment()
	{
		// Inserts after row 0 through addNewComment, whatever the current selection.
		addAction.addNewComment(0);
	}

	/**
	 * Updates the displayed comments
	 */
	public void update()
	{
		// Unlike showViewpointComments, this loads only the current viewpoint's comments, whose
		// vpIndex values stay as last stamped. A source problem without a current viewpoint leaves
		// the model as it was, though a change event is still fired.
		if (problemStateInterface != null)
		{
			ProblemStateInterface sourceProblem = Problem.getSourceProblem(problemStateInterface);
			IssueViewpoint vp = sourceProblem.getIssueViewpoint();
			if (vp != null)
			{
				commentsModel.setComments(vp.getComments());
			}
		}
		else
		{
			commentsModel.setComments(new CommentSupport());
		}
		commentsModel.fireTableDataChanged();
	}

	private void updateUserLabel()
	{
		String currentUser = Utils.getCurrentUser();
		// Badge colour comes from the same colorFor used for comment rows, so the user's badge
		// matches their comments; the spaces pad the coloured area.
		userLabel.setText(" " + Utils.createAbbreviation(currentUser) + " ");
		userLabel.setToolTipText(currentUser);
		userLabel.setBackground(ResponsibilitiesAndLabelsPanel.colorFor(currentUser));
	}

	/**
	 * Adds the focus listener to the comment field and the comment table.
	 */
	void addFocusListenerToEditors(FocusListener listener)
	{
		// The constructor has already built the table, so it is non-null here.
		commentField.addFocusListener(listener);
		table.addFocusListener(listener);
	}

	/**
	 * Dialog holding one comment's text. It is editable, with an OK button, only if the session
	 * user may edit the comment, and OK is enabled only while the trimmed text is non-empty.
	 */
	final class CommentEditorDialog extends OkCancelDialog
	{
		private static final long serialVersionUID = 1L;

		private final JTextPane textPane = new JTextPane();

		CommentEditorDialog(String title, Comment comment)
		{
			super(title);
			if (!canEditComment(comment, false))
			{
				textPane.setEditable(false);
				getOkButton().setVisible(false);
			}

			textPane.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void removeUpdate(DocumentEvent event)
				{
					// Each document change re-enables OK only while the trimmed text is non-empty.
					getOkButton().setEnabled(getEditedText().length() > 0);
				}

				@Override
				public void insertUpdate(DocumentEvent event)
				{
					getOkButton().setEnabled(getEditedText().length() > 0);
				}

				@Override
				public void changedUpdate(DocumentEvent event)
				{
					getOkButton().setEnabled(getEditedText().length() > 0);
				}
			});
			setMinimumSize(new Dimension(350, 200));
			maximumHeight = 600;
			initialize();
			// setText fires the listener above, so OK is disabled again afterwards; it turns on
			// only once the user changes the text.
			textPane.setText(comment.getText());
			getOkButton().setEnabled(false);
		}

		@Override
		public void setVisible(boolean linkingDialogVisible)
		{
			if (linkingDialogVisible)
			{
				// Focus is requested on the text pane before the superclass call shows the dialog.
				textPane.requestFocusInWindow();
			}
			super.setVisible(linkingDialogVisible);
		}

		String getEditedText()
		{
			// Trimmed, so whitespace-only input counts as empty both for enabling OK and for the
			// save checks.
			return textPane.getText().trim();
		}

		@Override
		protected JComponent getCustomComponent()
		{
			return new JScrollPane(textPane);
		}
	}

	public final class RemoveCommentAction extends AbstractSafAction
	{

		private static final long serialVersionUID = 1L;

		public RemoveCommentAction()
		{
			super("CommentSupportUI.RemoveCommentAction.NAME",
				"CommentSupportUI.RemoveCommentAction.SHORT_DESCRIPTION",
				"CommentSupportUI.RemoveCommentAction.SMALL_ICON",
				PresentationPlugin.getInstance().getResources(), 0);
			// Starts disabled until updateActionStates sees a single editable selected row.
			setEnabled(false);
		}

		
		@Override
		public void performAction(ActionEvent e)
		{
			boolean editable = true;

			// Every selected row must be editable; the first one that is not shows a warning and
			// cancels the whole removal.
			int[] rows = getTable().getSelectedRows();
			for (int row : rows)
			{
				Comment comment = (Comment) commentsModel.getValueAt(row, 0);
				if (!canEditComment(comment, true))
				{
					editable = false;
					break;
				}
			}

			if (editable)
			{
				if (commentsModel.getRowCount() > 0)
				{
					int[] selectedRows = getTable().getSelectedRows();
					// With no selection the last row is removed from the table model.
					if (selectedRows.length == 0)
					{
						int selectedIndex = commentsModel.getRowCount();
						commentsModel.removeComment(selectedIndex - 1);
					}
					else
					{
						// Rows are removed from the highest index down so that lower indices stay
						// valid; selected rows 1 and 3 are removed as 3, then 1. Each comment is
						// also removed from the viewpoint at its vpIndex in
						// problemStateInterface's viewpoint list.
						for (int i = selectedRows.length - 1; i >= 0; i--)
						{
							Comment comment = (Comment) commentsModel.getValueAt(selectedRows[i], 0);
							commentsModel.removeComment(selectedRows[i]);

							IssueViewpoint vp = problemStateInterface.getIssueViewpoints()
								.get(comment.getVpIndex());
							if (vp != null)
							{
								vp.getComments().remove(comment);
							}
						}
					}
					// Marking modified and propagating forward runs once after all removals, and
					// only when the model had rows.
					Problem.markProblemModified(problemStateInterface);
					Problem.propagateForward(problemStateInterface);
					PresentationUtils.fireSlideDataChanged(this);
				}
				updateActionStates();
			}
		}
	}

	public final class AddOrEditCommentAction extends AbstractSafAction
	{

		private static final long serialVersionUID = 1L;

		/**
		 * True for edit, false for add; chooses the resource keys and the branch taken in
		 * performAction.
		 */
		private final boolean edit;

		public AddOrEditCommentAction(boolean edit)
		{
			// The add action gets no name key, only a description and an icon.
			super(edit ? "CommentSupportUI.EditCommentAction.NAME" : null,
				(edit) ? "CommentSupportUI.EditCommentAction.SHORT_DESCRIPTION"
					: "CommentSupportUI.AddCommentAction.SHORT_DESCRIPTION",
				(edit) ? "CommentSupportUI.EditCommentAction.SMALL_ICON"
					: "CommentSupportUI.AddCommentAction.SMALL_ICON",
				PresentationPlugin.getInstance().getResources(), 0);
			this.edit = edit;
			setEnabled(true);
		}

		
		@Override
		public void performAction(ActionEvent e)
		{
			// Add inserts after the selected row, so with no selection (-1) the new comment lands
			// at index 0.
			int currentRow = getTable().getSelectedRow();
			if (edit)
			{
				if (currentRow != -1)
				{
					editComment(currentRow);
				}
			}
			else
			{
				addNewComment(currentRow);
			}
			updateActionStates();
		}

		private void editComment(int selectedIndex)
		{
			Comment comment = selectedIndex == -1 ? null : (Comment) commentsModel.getValueAt(selectedIndex, 0);
			if (comment == null)
			{
				return;
			}

			String title = (String) getValue(Action.SHORT_DESCRIPTION);
			CommentEditorDialog editor = new CommentEditorDialog(title, comment);
			Ui.centerInContainer(editor, getCommentPanel());
			String originalText = comment.getText();
			editor.setVisible(true);
			// Nothing changes unless OK closed the dialog.
			if (editor.getButton() == OkCancelDialog.OK)
			{
				String commentText = editor.getEditedText();
				// The comment changes only if the trimmed text is non-empty and differs from the
				// old text ignoring surrounding whitespace; the modified date is set but the
				// author is kept.
				if (commentText != null && commentText.length() > 0
					&& !StringUtils.equalsWithTrim(originalText, commentText))
				{
					comment.setText(commentText);
					comment.setModifiedDate(new Date());
					commentsModel.setValueAt(comment, selectedIndex, 0);
					Problem.markProblemModified(problemStateInterface);
					Problem.propagateForward(problemStateInterface);
					PresentationUtils.fireSlideDataChanged(this);
				}
			}
		}

		private void addNewComment(int selectedIndex)
		{
			String title = (String) getValue(Action.SHORT_DESCRIPTION);
			CommentEditorDialog editor = new CommentEditorDialog(title, new Comment(""));
			Ui.centerInContainer(editor, getCommentPanel());

			editor.setVisible(true);
			if (editor.getButton() == OkCancelDialog.OK)
			{
				String commentText = editor.getEditedText();
				if (commentText != null && commentText.length() > 0)
				{
					Comment newComment = new Comment(commentText, IssueCoordination.Resolution.OPEN.toString());
					// A single row whose comment's toString is empty is replaced rather than kept
					// alongside the new one.
					if (commentsModel.getRowCount() == 1
						&& commentsModel.getValueAt(0, 0).toString().length() == 0)
					{
						commentsModel.setValueAt(newComment, 0, 0);
					}
					else
					{
						// The comment is placed in the table model at selectedIndex + 1.
						commentsModel.insertComment(selectedIndex, newComment);
					}
				}
			}
		}
	}

	private class CommentCellRenderer implements TableCellRenderer
	{
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object _comment, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			// A fresh panel is built for each cell, with the author badge on the left, wrapped
			// text in the centre and the viewpoint number on the right.
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.setBorder(new EmptyBorder(1, 0, 0, 2));
			Comment comment = (Comment) _comment;

			JLabel nameLabel = new JLabel();
			nameLabel.setOpaque(true);
			nameLabel.setVerticalAlignment(SwingConstants.TOP);
			nameLabel.setText(" " + Utils.createAbbreviation(comment.getAuthor()) + " ");
			nameLabel.setBackground(ResponsibilitiesAndLabelsPanel.colorFor(comment.getAuthor()));
			nameLabel.setForeground(Color.WHITE);

			JTextArea commentArea = new JTextArea(comment.getText());
			commentArea.setLineWrap(true);
			commentArea.setWrapStyleWord(true);
			// Takes a label's font so the comment text matches the surrounding labels rather than
			// the text area default.
			commentArea.setFont(new JLabel().getFont());
			commentArea.setMargin(new Insets(0, 5, 0, 0));
			commentArea.setOpaque(false);

			int rowHeightPx = table.getRowHeight();

			JLabel viewpointLabel = createViewpointLabel(comment);
			// The viewpoint box is square, as wide as the row is high.
			viewpointLabel.setPreferredSize(new Dimension(rowHeightPx, rowHeightPx));

			// 27 is the compact row height set in getTable; in that mode fonts grow to 18 pt.
			if (rowHeightPx == 27)
			{
				float scaleSize = 18.0f;
				nameLabel.setFont(nameLabel.getFont().deriveFont(scaleSize));
				commentArea.setFont(commentArea.getFont().deriveFont(scaleSize));
				viewpointLabel.setFont(commentArea.getFont().deriveFont(scaleSize));
			}

			panel.add(nameLabel, BorderLayout.WEST);
			panel.add(commentArea, BorderLayout.CENTER);
			panel.add(viewpointLabel, BorderLayout.EAST);

			if (isSelected)
			{
				panel.setBackground(table.getSelectionBackground());
				panel.setForeground(table.getSelectionForeground());
			}
			else
			{
				panel.setBackground(table.getBackground());
				panel.setForeground(table.getForeground());
			}
			return panel;
		}

		private JLabel createViewpointLabel(Comment comment)
		{
			JLabel viewpointLabel = new JLabel();
			viewpointLabel.setBackground(new Color(51, 153, 255));
			// A negative vpIndex gives an empty, borderless label. Otherwise the label shows the
			// 1-based viewpoint number, so vpIndex 0 shows 1, and is filled blue with white text
			// when it matches selectedVpIndex.
			int vpIndex = comment.getVpIndex();
			if (vpIndex >= 0)
			{
				viewpointLabel.setBorder(new LineBorder(Color.BLACK));
				viewpointLabel.setForeground(selectedVpIndex == vpIndex ? Color.WHITE : Color.BLACK);
				viewpointLabel.setOpaque(selectedVpIndex == vpIndex);
				viewpointLabel.setText(Integer.toString(vpIndex + 1));
				viewpointLabel.setHorizontalAlignment(SwingConstants.CENTER);
			}
			return viewpointLabel;
		}
	}
}
