package com.renlerex.saf.plugins.presentationplugin.ui;

import com.google.common.collect.HashBiMap;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A panel holding a list of different views of presentations.
 *
 */
@ExtensionInterface
public class IssueSorterListsPanel
    extends JScrollPane
    implements ListDataListener, ListSelectionListener
{
    private static final long serialVersionUID = 1L;

    private PresentationListModel listmodel;
    
    int visibleRows = -1;
    
    private IssueSelectionListener selectionListener;

    SlideListCellRenderer renderer;

    private IssueSorterViewPanel.SlideMouseAdapter mouseAdapter;

    private category chosenCategory;

    private HashBiMap<Object, JListWithHeader> lists;

    private final NavigableMap<Integer, JListWithHeader> ranges;

    private JPanel viewPanel;
    private JPanel listPanel;
    private JPanel emptySpacePanel;

    public IssueSelectionListener getSelectionListener()
    {
        return selectionListener;
    }

    /**
     * Creates a new panel for the slide lists of the presentations.
     */
    IssueSorterListsPanel()
    {
    	chosenCategory = category.PRESENTATION;
    	ranges = new TreeMap<Integer, JListWithHeader>();
    	lists = HashBiMap.create();
    	
        initLayout();
        mapActions();
        renderer = new SlideListCellRenderer();
        Dimension issueThumbnailSizeDimension = PresentationPlugin.getInstance().getIssueThumbnailSizeDimension();
        renderer.setSnapshotHeight(issueThumbnailSizeDimension.height);
        renderer.setSnapshotWidth(issueThumbnailSizeDimension.width);
    }

    private void mapActions()
    {
        PresentationPluginPanel p = PresentationPlugin.getInstance().getPanel();
        // Add and update work anywhere in the window. The other actions work only while focus is
        // inside this panel.
        Ui.mapAction(this, p.getAddSlideAction(), WHEN_IN_FOCUSED_WINDOW);
        Ui.mapAction(this, p.getEditSlideAction(), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        Ui.mapAction(this, p.getUpdateSlideAction(), WHEN_IN_FOCUSED_WINDOW);
        Ui.mapAction(this, p.getCopySlideAction(), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        Ui.mapAction(this, p.getCutSlideAction(), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        Ui.mapAction(this, p.getPasteSlideAction(), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        Ui.mapAction(this, p.getRemoveSlideAction(), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        Ui.mapAction(this, p.getShowInResultsAction(), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    void initLayout()
    {
    	viewPanel = new ScrollableViewPanel(visibleRows);
    	viewPanel.setLayout(new GridBagLayout());
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.anchor = GridBagConstraints.NORTHWEST;
    	gbc.gridx = 0;
    	gbc.gridy = 0;
    	gbc.weighty = 0.0;
    	listPanel = new JPanel();
    	// With one visible row the lists sit side by side in a single strip. Otherwise they stack
    	// vertically and each wraps by width, since a non-positive visible row count with
    	// HORIZONTAL_WRAP wraps to the list's width.
    	if (visibleRows == 1) {
    		gbc.weightx = 0.0;
    		listPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    		viewPanel.add(listPanel, gbc);
    		gbc.gridx = 1;
    		gbc.weightx = 1.0;
    	}
    	else {
    		gbc.weightx = 1.0;
    		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));
    		viewPanel.add(listPanel, gbc);
    		gbc.gridy = 1;
    	}
    	// The empty panel takes all leftover space so the lists stay packed at the top left.
    	gbc.weighty = 1.0;
    	emptySpacePanel = new JPanel();
    	emptySpacePanel.add(new JLabel());
    	viewPanel.add(emptySpacePanel, gbc);
        setViewportView(viewPanel);
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
        revalidate();
    }

    @Override
    public void intervalAdded ( ListDataEvent e )
    {
        // nothing to be done here in particular
    }

    @Override
    public void intervalRemoved ( ListDataEvent e )
    {
        // nothing to be done here in particular
    }

    @Override
    public void contentsChanged ( ListDataEvent e )
    {
    	// Any content change rebuilds every list, which also resets the selection.
    	rebuildUI();
    }

    public PresentationListModel getListmodel()
    {
        return listmodel;
    }

    public void setListmodel ( PresentationListModel listmodel )
    {
        this.listmodel = listmodel;
    }


    /**
	 * @return the chosenCategory
	 */
	public category getChosenCategory() {
		return chosenCategory;
	}

	/**
	 * @param chosenCategory the chosenCategory to set
	 */
	public void setChosenCategory(category chosenCategory) {
		this.chosenCategory = chosenCategory;
		rebuildUI();
	}

	@Override
    public void valueChanged ( ListSelectionEvent e )
    {
		rebuildUI();
    }

    /**
     * Rebuilds the UI based on the list of presentations.
     */
    public void rebuildUI()
    {
		// Lists and ranges are cleared together so no index maps to a discarded list. All
		// selections are lost on each rebuild.
		listPanel.removeAll();
		lists.clear();
		ranges.clear();
    	// Only the presentation category builds lists. Any other category leaves the panel empty.
    	if (chosenCategory.equals(category.PRESENTATION)) {
    		int counter = 0;
    		for (Presentation p : listmodel.getPresentations()) {
    			PresentationListModel.SlideListModel model = listmodel.getListModelForPresentation(p);
    			JListWithHeader list = new JListWithHeader(p.getDisplayName(), model, visibleRows);
    			list.getList().setFixedCellHeight(renderer.getCellHeight());
    			list.getList().setFixedCellWidth(renderer.getCellWidth());
    			lists.put(p, list);
    			// Keys are the global index of each list's first slide, so floorKey maps a global
    			// index to its list. For sizes 3 and 5 the keys are 0 and 3, and global index 4 is
    			// local index 1 of the second list. An empty list shares its key with the next
    			// list and is overwritten in ranges, which loses nothing because it holds no
    			// indices.
    			ranges.put(counter, list);
    			counter += model.size();
    			list.setAlignmentY(Component.TOP_ALIGNMENT);
    			listPanel.add(list);
    		}
    	}
        revalidate();
        repaint();
    }

    /**
     * Clears all the selections.
     */
    public void clearSelections(){
    	for (JListWithHeader list : lists.values()) {
    		list.getList().clearSelection();
    	}
    }
    
    /**
     * Scrolls the list so that the selected slide is visible.
     */
    public void scrollToFirstSlideSelected() {
        int width = getWidth();
        int cellWidth = renderer.getCellWidth();
        int cellHeight = renderer.getCellHeight();
        // Without a size the column count below cannot be computed.
        if (width == 0 || cellWidth == 0) {
            // Panel not yet laid out
            return;
        }
        Integer[] indices = getSelectedIndices();
        if (indices.length > 0) {
            int floorIndex = indices[0];
            int intervalStart = ranges.floorKey(floorIndex);
            JList<Slide> floorList = ranges.get(intervalStart).getList();
            if (visibleRows == 1) {
            	Rectangle bounds = floorList.getCellBounds(floorIndex - intervalStart, floorIndex - intervalStart);
                if (bounds != null) {
                    floorList.scrollRectToVisible(bounds);
                }
            } else {
            	// The guard keeps at least one column so the division below is never by zero. For
            	// width 500 and cellWidth 120 there are 4 columns, and local index 9 falls on row
            	// 2.
            	int columns = cellWidth > width ? 1 : width / cellWidth;
            	int floorRow = (floorIndex - intervalStart) / columns;
            	Rectangle r = floorList.getParent().getBounds();
            	r.setSize(cellWidth, cellHeight);
            	// The target is moved down by whole rows plus a fixed 22 pixels, relative to the
            	// list's parent.
            	r.translate(0, floorRow * cellHeight + 22);
            	viewPanel.scrollRectToVisible(r);
            }
        }
    }

    /**
     * Updates the cell size according to the preferences.
     */
    public void updateCellSizeFromPreferences()
    {
        Dimension issueThumbnailSizeDimension = PresentationPlugin.getInstance().getIssueThumbnailSizeDimension();
        renderer.setSnapshotHeight(issueThumbnailSizeDimension.height);
        renderer.setSnapshotWidth(issueThumbnailSizeDimension.width);
        // Cell sizes are fixed when lists are created, so they must be rebuilt to pick up the new
        // size.
        rebuildUI();
    }
    
    /**
     * Adds a slide to the currently selected values.
     * 
     * @param slide the slide to add.
     */
	public void addToSelection(Slide slide) {
		// Only a presentation that currently has a list is touched. Every position holding an
		// equal slide is added, and selections in other lists are kept.
		if (lists.containsKey(slide.getPresentation())) {
			JListWithHeader list = lists.get(slide.getPresentation());
			for (int i = 0; i < list.getList().getModel().getSize(); i++) {
				if (slide.equals(list.getList().getModel().getElementAt(i))) {
					list.getList().addSelectionInterval(i, i);
				}
			}
		}
	}
    
	/**
	 * Returns all the selected slides.
	 * 
	 * @return all selected slides.
	 */
	public List<Slide> getSelectedSlides() {
		List<Slide> slides = new ArrayList<Slide>();
		for (JListWithHeader list : lists.values()) {
			slides.addAll(list.getList().getSelectedValuesList());
		}
		return slides;
	}
    
    /**
     * Returns all selected indices, taking into account all the lists.
     * 
     * @return an array containing the indices of all selected slides.
     */
    public Integer[] getSelectedIndices() {
    	List<Integer> indices = new ArrayList<Integer>();
    	int offset = 0;
    	// The offset grows by each list's size in key order, matching the keys set in rebuildUI,
    	// as long as the models have not changed size since the last rebuild.
    	for (Map.Entry<Integer, JListWithHeader> interval : ranges.entrySet()) {
    		JListWithHeader list = interval.getValue();
    		int[] selected = list.getList().getSelectedIndices();
    		for (int i : selected) {
    			indices.add(i + offset);
    		}
    		offset += list.getList().getModel().getSize();
    	}
    	Integer[] returnTable = new Integer[indices.size()];
    	indices.toArray(returnTable);
    	return returnTable;
    }
    
    /**
     * Returns the first selected slide.
     * 
     * @return the first selected slide.
     */
    public Slide getFirstSelectedSlide() {
    	if (getSelectedIndices().length == 0) {
    		return null;
    	}
    	int floorIndex = getSelectedIndices()[0];
        int intervalStart = ranges.floorKey(floorIndex);
        JList<Slide> floorList = ranges.get(intervalStart).getList();
        // The first global index lies in this list, so its own first selected value is the overall
        // first selection.
        return floorList.getSelectedValue();
    }
    
    /**
     * Returns the last selected slide.
     * 
     * @return the last selected slide.
     */
    public Slide getLastSelectedSlide() {
    	int indicesLength = getSelectedIndices().length;
    	// getSelectedIndices is rebuilt on every call.
    	if (indicesLength == 0) {
    		return null;
    	}
    	int floorIndex = getSelectedIndices()[indicesLength - 1];
    	int intervalStart = ranges.floorKey(floorIndex);
        JList<Slide> floorList = ranges.get(intervalStart).getList();
        return floorList.getModel().getElementAt(floorIndex - intervalStart);
    }
    
    public void setSelectedIndices(Integer[] selections) {
    	for (int index : selections) {
    		// Each index must be a global index valid for the current ranges, such as one from
    		// getSelectedIndices since the last rebuild.
    		int floorIndex = ranges.floorKey(index);
    		JListWithHeader list = ranges.get(floorIndex);
    		list.getList().addSelectionInterval(index - floorIndex, index - floorIndex);
    	}
    }

	/**
	 * @param selectionListener the selectionListener to set
	 */
	public void setSelectionListener(IssueSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

    /**
     * @param mouseAdapter the mouseAdapter to set
     */
    public void setMouseListener(IssueSorterViewPanel.SlideMouseAdapter mouseAdapter) {
        this.mouseAdapter = mouseAdapter;
    }

    public static enum category {
    	PRESENTATION, STATUS;
    }

    /**
     * Class representing a list with header. Contains a gridbag layout with the header
     * above the list.
     *
     */
	class JListWithHeader extends JPanel {

		private static final long serialVersionUID = 1L;
		
		JList<Slide> list;
		
		JLabel header;
		
		/**
		 * Creates a new JListWithHeader.
		 * 
		 * @param headerName name of the header string
		 * @param model the list model containing the slides
		 * @param visibleRows defines the horizontal or vertical layout of the JList.
		 */
		public JListWithHeader(String headerName, DefaultListModel<Slide> model, int visibleRows) {
			
			setLayout(new GridBagLayout());
			
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1;
			header = new JLabel(headerName);
			CompoundBorder compoundBorder =
					new CompoundBorder(
							BorderFactory.createMatteBorder(1, 0, 1, 1, Color.LIGHT_GRAY),
							BorderFactory.createEmptyBorder(2, 8, 2, 2));
			header.setBorder(compoundBorder);
			list = new JList<Slide>(model) {

				private static final long serialVersionUID = 1L;

				@Override
				public void setSelectionInterval(int i1, int i2) {
					// A plain click or setSelectionInterval clears every other list first, so a
					// single selection spans all presentations. addSelectionInterval is not
					// overridden, so additions such as addToSelection and setSelectedIndices keep
					// the other lists' selections.
					for (final JListWithHeader list : lists.values()) {
						if (list.getList() != this) {
							list.getList().clearSelection();
						}
					}
					super.setSelectionInterval(i1, i2);
				}
			};
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.setBackground(UIManager.getColor("Panel.background"));
			list.setVisibleRowCount(visibleRows);
			// The renderer, mouse adapter and selection listener are read when the list is built.
			// Setting them later only reaches lists created by the next rebuildUI.
			list.setCellRenderer(renderer);
			list.addMouseListener(mouseAdapter);
			list.addListSelectionListener(selectionListener);
			// An empty list is given one cell's size so it still shows and can take drops.
			if (list.getModel().getSize() == 0) {
				list.setPreferredSize(new Dimension(renderer.getCellWidth(), renderer.getCellHeight()));
			}
			list.setTransferHandler(new SlideTransferHandler());
			list.setDropMode(DropMode.INSERT);
			list.setDragEnabled(true);
			add(header, gbc);
			gbc.gridy = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = Theme.getPadding();
			add(list, gbc);
		}
		
		/**
		 * Returns the list contained within the panel.
		 * 
		 * @return the list contained within the panel.
		 */
		public JList<Slide> getList() {
			return list;
		}
	}

	/**
	 * Creates a Slide Transfer Handler to move slides using drag and drop within the presentation view.
	 */
	private class SlideTransferHandler extends TransferHandler {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Tests if the component supports using the provided dataFlavor.
		 * 
		 * @param support  the object containing the details of the transfer, also containing the
		 *                 various data-flavors that the component supports.
		 */
		@Override
		public boolean canImport(TransferSupport support) {
			if (!support.isDataFlavorSupported(SlideTransferable.dataFlavor)) {
				return false;
			}
			return true;
		}

		/**
		 * Creates a transferable instance using the current selection.
		 * 
		 * @return a transferable object containing the selected slides.
		 */
		@Override
		protected Transferable createTransferable(JComponent c) {
			// The whole selection across all lists is moved, not only the dragged list's items.
			List<Slide> list = getSelectedSlides();
			return new SlideTransferable(list);
		}

		/**
		 * This handler only supports the move action.
		 * 
		 * @return an integer mask describing the supported actions for the component.
		 */
		@Override
		public int getSourceActions(JComponent c) {
			// Only moves are offered, never copies.
			return TransferHandler.MOVE;
		}

		/**
		 * If the transfer is a drop action, this method will take the supported transferable and import it.
		 * Returning false will rollback the drop action.
		 * 
		 * @return a boolean declaring if the drop was succesful.
		 */
		@Override
		public boolean importData(TransferSupport support) {
			if (!support.isDrop()) {
				return false;
			}
			JList<?> t = (JList<?>) support.getComponent();
			// This cast holds because each JList is added straight into its JListWithHeader.
			JListWithHeader list = (JListWithHeader) t.getParent();
			JList.DropLocation dropLocation = (JList.DropLocation) support.getDropLocation();
			int dropIndex = dropLocation.getIndex();
			int realDropIndex = 0;
			// A drop at index 0 inserts at the start. Otherwise the slide goes just after the
			// previous slide's sorter key: dropping after a slide with key 4 inserts at 5.
			if (dropIndex > 0) {
				realDropIndex = ((Integer) ((Slide) t.getModel().getElementAt(dropIndex - 1)).getSorterKey()) + 1;
			}
			Transferable transferable = support.getTransferable();
			Slide[] sourceSlides;
			try {
				Slide[] requestedObject = (Slide[]) transferable.getTransferData(SlideTransferable.dataFlavor);
				sourceSlides = requestedObject;
			} catch (Exception ex) {
				return false;
			}
			
			if (chosenCategory.equals(category.PRESENTATION)) {
				((Presentation) lists.inverse().get(list)).insertSlides(sourceSlides, realDropIndex);
				ProductModelHandlingPlugin.getInstance().setModelModified(false);
				PresentationPlugin.getInstance().getPanel().getListModel().updateSlideList();
		        PresentationUtils.fireSlideAdded(this);
				// Selection is restored after updateSlideList has refreshed the models, so the
				// moved slides are found in their new places.
				for (Slide slide : sourceSlides) {
					addToSelection(slide);
				}
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * This class implements the Transferable interface.
	 * A SlideTransferable is used by the {@link SlideTransferHandler} class
	 * to create a Transferable object.
	 */
	public static class SlideTransferable implements Transferable {
		
		static DataFlavor dataFlavor;
		private final ArrayList<Slide> slides;
		
		SlideTransferable(List<Slide> slides) {
			// Copied so that removing deleted slides never changes the caller's list.
			this.slides = new ArrayList<Slide>(slides);
			try {
				dataFlavor = new DataFlavor(
						DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + Problem[].class.getName() + "\"");
			} catch (ClassNotFoundException e) {
			}
		}
		
		@Override
		public Object getTransferData(DataFlavor flavor) {
			// The flavor argument is not checked. Deleted slides are removed from this
			// transferable's own list for good.
			return getNonDeletedSlides();
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { dataFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			// Compares by identity, so only the instance held in dataFlavor matches. Each new
			// SlideTransferable replaces that instance.
			return flavor == dataFlavor;
		}
		
		/**
		 * Filters the slides of deleted ones and returns remaining ones in an array.
		 * 
		 * @return an array of non-deleted slides.
		 */
		private Slide[] getNonDeletedSlides()
	    {
	        Iterator<Slide> iter = slides.iterator();
	        while ( iter.hasNext() ) {
			    Slide problem = iter.next();
			    if ( problem.isDeleted() ) iter.remove();
		    }
	        return slides.toArray( new Slide[ slides.size() ] );
	    }
	}
}
