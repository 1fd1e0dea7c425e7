package com.renlerex.saf.core.ui;

import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdom.Element;

/** Split pane for view panes and nested split panes. */
@ExtensionInterface
public class ViewSplitPane
        extends JPanel
        implements PersistentComponent {

    /**
     * Children sit on one grid row (HORIZONTAL) or one grid column (VERTICAL). Views and nested
     * panes hold the even grid indices and dividers the odd ones in between, for example A0 D1 B2
     * D3 C4. The methods below keep these indices contiguous from 0.
     */
    private static final long serialVersionUID = 1L;

    @Deprecated
    public static final int VIEW_SPACING =
        Theme.getViewPadding();

    /** XML element name */
    public static final String XML_ELEMENT_NAME = "split";

    /**
     * Inner class for managing dragging of dividers.
     */
    private class Divider
            extends JPanel
            implements MouseListener, MouseMotionListener {

        /**
         * Gap between two neighbours. Dragging it moves space from one neighbour to the other.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Flag to monitor whether the slider has been dragged.
         */
        private boolean isDragged = false;

        /**
         * Constructor that sets size and cursor.
         */
        private Divider() {
            super();
            this.setPreferredSize(
                new Dimension(Theme.getViewPadding(), Theme.getViewPadding()));
            this.setMinimumSize(
                new Dimension(Theme.getViewPadding(), Theme.getViewPadding()));
            this.setOpaque(false);
            this.addMouseMotionListener(this);
            this.addMouseListener(this);

            // A VERTICAL pane stacks children top to bottom, so its dividers get a vertical resize
            // cursor.
            if (orientation == SwingConstants.VERTICAL) {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            } else if (orientation == SwingConstants.HORIZONTAL) {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            isDragged = true;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Don't care
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Don't care
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Don't care
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Don't care
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Don't care
        }

        /**
         * The weights change only after a drag, not after a plain click. The release point is
         * relative to the divider, so a positive value means it moved toward the next component.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            if (isDragged) {
                adjustWeights(e.getX(), e.getY(), this);
            }

            isDragged = false;
        }
    }

    /**
     * Stored orientation.
     */
    private final int orientation;

    /**
     * Defines a comparator that orders views in a pane.
     */
    private class ComponentOrderComparator
            implements Comparator {
        /**
         * Constructor
         */
        private ComponentOrderComparator() {
        }

        /**
         * Orders components by grid index. getComponents returns insertion order, which differs
         * from grid order after insert or positioned add.
         */
        @Override
        public int compare(Object o1, Object o2) {
            return getPosition((Component) o1) - getPosition((Component) o2);
        }
    }

    /**
     * Default constructor. Creates GridBagLayout.
     * @param orientation of the split pane
     */
    public ViewSplitPane(int orientation) {
        super(new GridBagLayout());
        this.setOpaque(false);
        // A zero preferred size makes the enclosing GridBagLayout size this pane by its weight,
        // not by the preferred sizes of its children.
        this.setPreferredSize(new Dimension(0, 0));
        this.orientation = orientation;
    }

    /**
     * Reads layout configuration from <code>viewLayoutElement</code>.
     * Creates the layout and retrieves views from <code>perspective</code>.
     *
     * @param perspective the perspective to which views will be read from
     * @param viewLayoutElement description of the layout
     */
    public ViewSplitPane(
            Perspective perspective,
            Element viewLayoutElement) {
        super(new GridBagLayout());
        this.setOpaque(false);
        this.setPreferredSize(new Dimension(0, 0));

        // An element that is not a "split" element gives an empty HORIZONTAL pane.
        if (XML_ELEMENT_NAME.equals(viewLayoutElement.getName())) {
            // orientation
            orientation =
                (("vertical".equals(viewLayoutElement.getAttributeValue("orientation", "vertical"
                )) ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));

            // Add views or split panes

            List<Element> childList = viewLayoutElement.getChildren();
            for (Iterator<Element> it = childList.iterator(); it.hasNext();) {
                Element current = it.next();
                JComponent newComponent = null;

                if (XML_ELEMENT_NAME.equals(current.getName())) {
                    newComponent = new ViewSplitPane(perspective, current);
                } else if ("view".equals(current.getName())) {
                    IView iView =
                        perspective.getView(current.getAttributeValue(
                            "uniqueId", "undefined"));
                    if (iView != null) {
                        newComponent = new ViewPane(iView, false, true);
                    }
                }

                // Nested panes or views that came out empty are skipped. So are views whose
                // uniqueId the perspective does not know.
                if (newComponent != null && newComponent.getComponentCount() > 0) {
                    String weightString = current.getAttributeValue("weight", "1.0");
                    double weight = 1.0;
                    if (weightString != null && weightString.length() > 0) {
                        try {
                            // A negative weight is used as positive. An unparsable one stays 1.0,
                            // and weights of 0.01 or less drop the child.
                            weight = Math.abs(Double.parseDouble(weightString));
                        } catch (NumberFormatException e) {
                            System.err.println("Invalid weight in layout");
                        }
                    }

                    // Add to layout
                    if (weight > 0.01) {
                        this.add(newComponent, weight);
                    }
                }
            }
        } else {
            orientation = SwingConstants.HORIZONTAL;
        }
    }

    /**
     * Returns component at given position.
     *
     * @param key to the position
     * @return null if not found otherwise found component
     */
    private Component getChildAt(int key) {
        // Returns the first child at that grid index. Divider and view indices are both matched.
        Component found = null;
        Component[] comps = this.getComponents();
        for (int i = 0; i < comps.length && found == null; ++i) {
            if (getPosition(comps[i]) == key) {
                found = comps[i];
            }
        }
        return found;
    }

        /**
     * Returns a component's position in Grid Bag Layout.
     *
     * @param comp
     *            to return position of
     * @return index or -1 if component is not found
     */
    private int getPosition(Component comp) {
        // Returns -1 when the orientation is neither VERTICAL nor HORIZONTAL.
        GridBagConstraints constraints =
            ((GridBagLayout) this.getLayout()).getConstraints(comp);
        int pos = -1;
        if (orientation == SwingConstants.VERTICAL) {
            pos = constraints.gridy;
        } else if (orientation == SwingConstants.HORIZONTAL) {
            pos = constraints.gridx;
        }
        return pos;
    }

    /**
     * Returns a component's weight in Grid Bag Layout.
     *
     * @param comp
     *            to return weight of
     * @return weight of the component
     */
    private double getWeight(Component comp) {
        GridBagConstraints constraints =
            ((GridBagLayout) this.getLayout()).getConstraints(comp);
        double weight = 1.0;
        if (orientation == SwingConstants.VERTICAL) {
            weight = constraints.weighty;
        } else if (orientation == SwingConstants.HORIZONTAL) {
            weight = constraints.weightx;
        }
        return weight;
    }

    /**
     * Shifts positions of components in GridBagLayout starting from
     * <code>position</code>, by <code>shift</code> steps.
     *
     * @param position
     *            to start from
     * @param shift
     *            from previous position
     */
    private void shiftPositions(int position, int shift) {
        // getConstraints returns a copy, so each changed copy has to be written back with
        // setConstraints.
        GridBagLayout layout = (GridBagLayout) this.getLayout();
        Component[] comps = getComponents();

        for (int i = 0; i < comps.length; ++i) {
            GridBagConstraints constraints = layout.getConstraints(comps[i]);
            if (orientation == SwingConstants.VERTICAL) {
                if (constraints.gridy >= position) {
                    constraints.gridy += shift;
                    layout.setConstraints(comps[i], constraints);
                }
            } else if (orientation == SwingConstants.HORIZONTAL) {
                if (constraints.gridx >= position) {
                    constraints.gridx += shift;
                    layout.setConstraints(comps[i], constraints);
                }
            }
        }
    }

    /**
     * Creates constraints to given index.
     *
     * @param newIndex
     *            where to add
     * @param weight for the component
     * @return Grid Bag Constraints to be added
     */
    private GridBagConstraints createConstraints(
            int newIndex,
            double weight) {
        // The cross-axis weight is 1.0, so children fill the other direction. Dividers are created
        // with weight 0.0 and get no extra space.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        if (orientation == SwingConstants.VERTICAL) {
            constraints.gridx = 0;
            constraints.gridy = newIndex;
            constraints.weightx = 1.0;
            constraints.weighty = weight;
        } else if (orientation == SwingConstants.HORIZONTAL) {
            constraints.gridx = newIndex;
            constraints.gridy = 0;
            constraints.weighty = 1.0;
            constraints.weightx = weight;
        }
        return constraints;
    }

    /**
     * Adds combination of Component and GridBagConstraints.
     *
     * @param component
     *            to add
     * @return added component
     */
    @Override
    public Component add(Component component) {
        // This overrides Container.add, so a plain add also gets a divider and weight 1.0.
        this.add(component, 1.0);
        return component;
    }

    /**
     * Adds component to Grid Bag Layout with constraints and
     * separator.
     *
     * @param component
     *            to add
     * @param weight
     *            of the component in Grid Bag Layout
     */
    public void add(Component component, double weight) {
        // The next free index equals the child count only while indices run contiguously from 0.
        int lastIndex = this.getComponentCount();
        if (lastIndex > 0) {
            this.add(new Divider(), createConstraints(lastIndex++, 0.0));
        }
        this.add(component, createConstraints(lastIndex++, weight));
    }

    /**
     * Adds component into given position.
     *
     * @param component
     *            to be added
     * @param position
     *            where to add
     * @param weight
     *            of the component in Grid Bag Layout
     */
    public void add(Component component, int position, double weight) {
        // A free position appends at the end and ignores the given index. Otherwise the new
        // component goes after the one at the position, with a divider between.
        if (getChildAt(position) == null) {
            this.add(component, weight);
        } else {
            GridBagConstraints divConstraints =
                createConstraints(position + 1, 0.0);
            GridBagConstraints compConstraints =
                createConstraints(position + 2, weight);
            // Shift before adding. Done the other way round, the shift would also move the new
            // divider and component. Example: A0 D1 B2 with position 0 becomes A0 D1 C2 D3 B4.
            this.shiftPositions(position + 1, 2); // Make hole
            this.add(new Divider(), divConstraints);
            this.add(component, compConstraints);
        }
        this.revalidate();
    }

    /**
     * Inserts component into given position, on existing position,
     * where other component remains after shifting.
     *
     * @param component
     *            to be inserted
     * @param position
     *            where to insert
     * @param weight
     *            of the component in Grid Bag Layout
     */
    public void insert(Component component, int position, double weight) {
        // A free position appends at the end. Otherwise the new component takes the position and
        // the old one moves behind it.
        if (getChildAt(position) == null) {
            this.add(component, weight);
        } else {
            GridBagConstraints compConstraints = createConstraints(position, weight);
            GridBagConstraints nextConstraints = createConstraints(position + 1, 0.0);
            // Example: A0 D1 B2 inserted at 2 becomes A0 D1 C2 D3 B4. The shift must precede the
            // adds for the same reason as in add.
            this.shiftPositions(position, 2); // Make hole
            this.add(component, compConstraints);
            this.add(new Divider(), nextConstraints);
        }
        this.revalidate();
    }

    /**
     * Overrides JComponent to remove also separator if children exist.
     * Removes itself from its parent if no components remain.
     *
     * @param component
     *            to be removed
     */
    @Override
    public void remove(Component component) {
        if (component instanceof Divider) {
            super.remove(component);
        }
        // Otherwise remove also separator
        else {

            // The position must be read before super.remove, because removing drops the
            // component's constraints from the layout.
            int position = getPosition(component);
            boolean lastComponentRemoved = (position == this.getComponentCount() - 1);

            super.remove(component);
            // After the shift, the divider that followed now sits at position. If the removed
            // child was the last one, the divider sits at position - 1 instead. Example: removing
            // B from A0 D1 B2 D3 C4 leaves A0 D1 D2 C3, then A0 D1 C2.
            this.shiftPositions(position, -1);

            // Remove garbage
            if (lastComponentRemoved) {
                --position;
            }
            Component currComp = getChildAt(position);
            if (currComp instanceof Divider) {
                // Removing a divider changes position number
                super.remove(currComp);
                this.shiftPositions(position, -1);
            }

            revalidate();

            // An emptied pane removes itself from its parent. When the parent is also a
            // ViewSplitPane, this runs that pane's remove, so empty panes collapse up the tree.
            JComponent parent = (JComponent) this.getParent();
            if (this.getComponentCount() == 0 &&
                parent != null) {
                parent.remove(this);
                parent.revalidate();
                parent.repaint();
            }
            else if (this.getComponentCount() == 1 &&
                parent instanceof ViewSplitPane) {
                ((ViewSplitPane) parent).getPosition(this);
            }
        }
    }

    /**
     * Adds <code>newComponent</code> in position relative to the
     * <code>existingComponent</code> by splitting the
     * <code>existingComponent</code>'s space.
     *
     * @param existingComponent
     *            to inspect relative position from
     * @param newComponent
     *            component to add
     * @param position
     *            where to add: SwingConstants.NORTH,
     *            SwingConstants.SOUTH etc.
     */
    public void split(
            Component existingComponent,
            Component newComponent,
            int position) {

        // The new component or new nested pane takes over the existing component's weight.
        double weight = getWeight(existingComponent);

        // Remove from parent
        Container parent = newComponent.getParent();
        // Removing first can shift this pane's indices when the old parent is this pane. For that
        // reason existingIndex is read only afterwards.
        if (parent != null) {
            parent.remove(newComponent);
        }

        int existingIndex = getPosition(existingComponent);

        // A direction along this pane's axis inserts a sibling. A direction across it puts a
        // nested pane with the other orientation at the existing index. The existing component is
        // then added to that nested pane, and the order of the two adds sets which one comes
        // first.
        if (orientation == SwingConstants.VERTICAL) {
            // Replace exitingIndex position
            switch (position) {
                case SwingConstants.NORTH:
                    // Add before existing component
                    this.insert(newComponent, existingIndex, weight);

                    break;

                case SwingConstants.EAST:

                    // Create a new split pane and replace existing with it
                    ViewSplitPane newSplit =
                        new ViewSplitPane(
                            SwingConstants.HORIZONTAL);
                    this.insert(newSplit, existingIndex, weight);
                    // Adding to newSplit takes existingComponent out of this pane through remove,
                    // which also drops the divider next to it.
                    newSplit.add(existingComponent);
                    newSplit.add(newComponent);

                    break;

                case SwingConstants.SOUTH:
                    this.add(newComponent, existingIndex, weight);

                    break;

                case SwingConstants.WEST:

                    // Create a new split pane and replace existing with it
                    ViewSplitPane newWestSplit =
                        new ViewSplitPane(
                            SwingConstants.HORIZONTAL);
                    this.insert(newWestSplit, existingIndex, weight);
                    newWestSplit.add(newComponent);
                    newWestSplit.add(existingComponent);

                    break;

                default:
                    break;
            }
        } else if (orientation == SwingConstants.HORIZONTAL) {
            // Replace exitingIndex position
            switch (position) {
                case SwingConstants.NORTH:

                    // Create a new split pane and replace existing with it
                    ViewSplitPane newSplit =
                        new ViewSplitPane(
                            SwingConstants.VERTICAL);
                    this.insert(newSplit, existingIndex, weight);
                    newSplit.add(newComponent);
                    newSplit.add(existingComponent);

                    break;

                case SwingConstants.EAST:
                    // Add after existing component
                    this.add(newComponent, existingIndex, weight);

                    break;

                case SwingConstants.SOUTH:

                    // Create a new split pane and replace existing with it
                    ViewSplitPane newSouthSplit =
                        new ViewSplitPane(
                            SwingConstants.VERTICAL);
                    this.insert(newSouthSplit, existingIndex, weight);
                    newSouthSplit.add(existingComponent);
                    newSouthSplit.add(newComponent);
                    break;

                case SwingConstants.WEST:
                    this.insert(newComponent, existingIndex, weight);

                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public Element getElement() {
        Element contents = new Element(XML_ELEMENT_NAME);
        contents.setAttribute("orientation",
            (orientation == SwingConstants.VERTICAL ? "vertical" :
                "horizontal"));

        // Sort views to the order in the pane
        Component[] comps = this.getComponents();
        // Sorting by grid index saves children in on-screen order. Dividers are not
        // PersistentComponents and are skipped.
        Arrays.sort(comps, new ComponentOrderComparator());
        Component currComp;

        for (int i = 0; i < comps.length; ++i) {
            currComp = comps[i];

            if (currComp instanceof PersistentComponent) {
                Element childElem = ((PersistentComponent) currComp).getElement();
                if (childElem != null) {
                    // The weight is written on the child element, where the XML constructor reads
                    // it back.
                    childElem.setAttribute("weight",
                        Double.toString(getWeight(currComp)));
                    contents.addContent(childElem);
                }
            }
        }

        return contents;
    }

    /**
     * Adjust weights of adjacent components after dividers have been dragged.
     *
     * @param xDrag pixels after dragging on x axis
     * @param yDrag pixels after dragging on y axis
     * @param divider to resize its neighbouring components
     */
    private void adjustWeights(int xDrag, int yDrag, Divider divider) {
        // Moves space only between the two neighbours of the divider. The sum of their weights
        // stays the same, so other children keep their shares.
        final int ind = getPosition(divider);
        Component prevComp = getChildAt(ind - 1);
        Component nextComp = getChildAt(ind + 1);
        if (prevComp != null && nextComp != null) {
            GridBagLayout layout = (GridBagLayout) this.getLayout();
            GridBagConstraints prevConstr = layout.getConstraints(prevComp);
            GridBagConstraints nextConstr = layout.getConstraints(nextComp);
            // A neighbour can shrink to about 30 px and no less. minWeight is capped at 0.5 so
            // that the range [minWeight, 1 - minWeight] is never empty when the pair is under 60
            // px.
            final double minPixel = 30;
            if (orientation == SwingConstants.VERTICAL) {
                double totalHeight = prevComp.getHeight() + nextComp.getHeight();
                double minWeight = Math.min(0.5, Math.max(0, minPixel / totalHeight));
                // A downward drag releases past the divider's own height, which is taken off.
                // Example: heights 200 and 300, yDrag 50, divider 5 give 245 / 500 = 0.49. With
                // weights 1 and 1 they become 0.98 and 1.02.
                double adjPreHeight = prevComp.getHeight() + yDrag;
                if (yDrag > 0) {
                    adjPreHeight -= divider.getHeight();
                }
                double newWeight =
                    Math.max(minWeight,
                        Math.min(1.0 - minWeight, adjPreHeight / totalHeight));
                double totalWeight = prevConstr.weighty + nextConstr.weighty;
                prevConstr.weighty = totalWeight * newWeight;
                nextConstr.weighty = totalWeight - prevConstr.weighty;
            } else if (orientation == SwingConstants.HORIZONTAL) {
               // Same as the vertical case, along x with widths.
               int totalWidth = prevComp.getWidth() + nextComp.getWidth();
               double minWeight = Math.min(0.5, Math.max(0, minPixel / totalWidth));
               int adjPreWidth = prevComp.getWidth() + xDrag;
               if (xDrag > 0) {
                   adjPreWidth -= divider.getWidth();
               }
               double newWeight =
                   Math.max(minWeight,
                       Math.min(1.0 - minWeight, (double) adjPreWidth / totalWidth));
               double totalWeight = prevConstr.weightx + nextConstr.weightx;
               prevConstr.weightx = totalWeight * newWeight;
               nextConstr.weightx = totalWeight - prevConstr.weightx;
            }
            layout.setConstraints(prevComp, prevConstr);
            layout.setConstraints(nextComp, nextConstr);
            revalidate();
        }
    }
}
