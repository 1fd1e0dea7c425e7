/*
 * A Swing view panel whose scrolling steps land on list cell edges instead of fixed pixel amounts.
 * Its first child must be a panel of IssueSorterListsPanel.JListWithHeader components. Unit
 * scrolls move one cell and block scrolls move two, both through verticalIncrement or
 * horizontalIncrement. Those methods probe a point that many cell sizes ahead, find the list under
 * it, and return the distance to that cell's top or left edge.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A scrollable panel that scrolls by whole list cells.
 */
@ExtensionInterface
public class ScrollableViewPanel extends JPanel implements Scrollable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Only the sign is read: a negative value makes the panel stretch to the viewport width.
	 */
	private int visibleRows;

	public ScrollableViewPanel(int viewRows)
	{
		this.visibleRows = viewRows;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return null;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{

		int increasing;
		if (orientation == SwingConstants.VERTICAL)
		{
			increasing = verticalIncrement(visibleRect.x, visibleRect.y, direction, 1);
		}
		else
		{
			// The probe point sits 5 pixels below the visible top, while the vertical case uses
			// the top edge itself.
			increasing = horizontalIncrement(visibleRect.x, visibleRect.y + 5, direction, 1);
		}
		return increasing;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle rect, int orientation, int direction)
	{
		int increment;
		if (orientation == SwingConstants.VERTICAL)
		{
			increment = verticalIncrement(rect.x, rect.y, direction, 2);
		}
		else
		{
			increment = horizontalIncrement(rect.x, rect.y + 5, direction, 2);
		}
		return increment;
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		if (visibleRows < 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	private SlideListCellRenderer getListRenderer()
	{
		// This requires the first child to exist and be a JPanel; otherwise the call throws. The
		// cell size is taken from the first list only.
		JPanel viewPanel = (JPanel) this.getComponent(0);
		if (viewPanel.getComponentCount() > 0)
		{
			Component c = viewPanel.getComponent(0);

			if (c != null && c instanceof IssueSorterListsPanel.JListWithHeader)
			{
				return (SlideListCellRenderer) ((IssueSorterListsPanel.JListWithHeader) c).list
					.getCellRenderer();
			}
		}
		return null;
	}

	private int verticalIncrement(int x, int y, int direction, int rows)
	{
		// The 100-pixel default is used when no list renderer is found, for example before any
		// lists are added.
		int cellHeight = 100;
		SlideListCellRenderer renderer = getListRenderer();
		if (renderer != null)
			cellHeight = renderer.getCellHeight();
		// For example, with y=250, a cell height of 100 and two rows, scrolling down probes y=451
		// and scrolling up probes y=51. A negative result is clamped to 0.
		Point p = new Point(x, y + direction * (cellHeight * rows) + 1);
		if (p.y < 0)
			p.y = 0;
		Component c = this.getComponent(0).getComponentAt(p);
		IssueSorterListsPanel.JListWithHeader comp = c instanceof IssueSorterListsPanel.JListWithHeader
			? (IssueSorterListsPanel.JListWithHeader) c
			: null;
		int increment = 0;
		if (comp != null && comp.list != null)
		{
			JList l = comp.list;
			Point cellOriginalPoint = SwingUtilities.convertPoint(ScrollableViewPanel.this, p, l);
			int cellIndex = l.locationToIndex(cellOriginalPoint);
			// When the probe lands on cell 0 while the view top is already at the list's top, the
			// target moves on to cell rows. Without this, the computed distance would be zero.
			if (cellIndex == 0 && y == comp.getBounds().y)
			{
				cellIndex = 1 * rows;
			}
			if (direction < 0)
			{
				if (cellIndex == 0)
				{
					increment = y - comp.getBounds().y;
				}
				else
				{
					// The target cell's absolute top is the component's y, plus the list's y
					// inside it, plus the cell's y in the list. A missing cell counts as 0.
					increment = y
						- (comp.getBounds().y + l.getBounds().y + (l.getCellBounds(cellIndex, cellIndex) == null
							? 0
							: l.getCellBounds(cellIndex, cellIndex).y));
					increment += 1;
				}
			}
			else
			{
				if (cellIndex == 0)
				{
					increment = comp.getBounds().y - y;
				}
				else
				{
					increment = (comp.getBounds().y + l.getBounds().y + (l.getCellBounds(cellIndex, cellIndex) == null
						? 0
						: l.getCellBounds(cellIndex, cellIndex).y)) - y;
					increment -= 1;
				}

			}
		}
		return increment;
	}

	private int horizontalIncrement(int x, int y, int direction, int i)
	{
		int cellWidth = 100;
		SlideListCellRenderer renderer = getListRenderer();
		if(renderer != null)
			cellWidth = renderer.getCellWidth();
		Point p = new Point(x + direction * (cellWidth * i) + 1, y);
		if (p.x < 0)
			p.x = 0;
		Component c = this.getComponent(0).getComponentAt(p);
		IssueSorterListsPanel.JListWithHeader comp = c instanceof IssueSorterListsPanel.JListWithHeader
			? (IssueSorterListsPanel.JListWithHeader) c
			: null;
		// If the probe misses every list, horizontal scrolling does not move.
		if (comp == null || comp.list == null)
			return 0;
		JList l = comp.list;
		Point cellOriginalPoint = SwingUtilities.convertPoint(ScrollableViewPanel.this, p, l);
		int cellIndex = l.locationToIndex(cellOriginalPoint);
		if (cellIndex == 0 && x == comp.getBounds().x)
		{
			cellIndex = 1 * i;
		}
		Rectangle cell = l.getCellBounds(cellIndex, cellIndex);
		int increment;
		if (direction < 0)
		{
			if (cellIndex == 0)
			{
				increment = x - comp.getBounds().x;
			}
			else
			{
				increment = x - (comp.getBounds().x + l.getBounds().x + (cell == null ? 0 : cell.x));
				increment += 1;
			}
		}
		else
		{
			if (cellIndex == 0)
			{
				increment = comp.getBounds().x - x;
			}
			else
			{
				increment = comp.getBounds().x + l.getBounds().x + (cell == null ? 0 : cell.x) - x;
				increment -= 1;
			}

		}
		return increment;
	}

}
