/*
 * Holds the comment list behind the comments table as one column whose cell value is the Comment
 * object itself. Every mutator changes the list and then fires a full table-data change, so all
 * rows are redrawn.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for displaying comments
 * 
 */
@ExtensionInterface
final class CommentsTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * getComments hands out this list itself, and additions made through that reference fire no
	 * change event.
	 */
	final CommentSupport comments = new CommentSupport();

	private int viewpointIndex;

	public int getColumnCount()
	{
		return 1;
	}

	public String getColumnName(int columnIndex)
	{
		return "";
	}

	public int getRowCount()
	{
		return comments.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Rows at or past the end yield null rather than an exception.
		Comment comment = ((rowIndex < comments.size()) ? comments.get(rowIndex) : null);
		if (comment != null)
		{
			return comment;
		}
		return null;
	}

	public Class<?> getColumnClass(int columnIndex)
	{
		return Object.class;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		comments.set(rowIndex, (Comment) aValue);
		fireTableDataChanged();
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	CommentSupport getComments()
	{
		return comments;
	}

	void setComments(CommentSupport comments)
	{
		// The caller's elements are copied into this list, so later changes to the caller's list
		// do not show here.
		this.comments.clear();
		this.comments.addAll(comments);
		fireTableDataChanged();
	}

	public void insertComment(int selectedIndex, Comment newComment)
	{
		// The comment goes after selectedIndex: -1 puts it at 0, and 2 puts it at 3.
		comments.add(++selectedIndex, newComment);
		fireTableDataChanged();
	}

	public void removeComment(int row)
	{
		comments.remove(row);
		fireTableDataChanged();
	}

	public void setViewpointIndex(final int viewpointIndex)
	{
		this.viewpointIndex = viewpointIndex;
	}

}
