/*
 * Detaches a view pane into its own dialog and makes that dialog stand in for the pane. It takes
 * its icon, title and size from the pane's view, and it records the split pane the pane came from,
 * if that pane was showing. Bounds go to and from an XML "window" element through getElement and
 * loadBounds, and maximize and restore keep the earlier bounds between them. When the view is a 3D
 * view, showing and hiding the dialog move its toolbar between the dialog and the toolbar's first
 * container.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.plugins.java3dplugin.actions.ThreeDViewToolbar;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * Wrapper class for {@link JDialog} including {@link ViewPane}.
 * Stores the component in an independent dialog, and if necessary,
 * remembers also the split pane, where the component was previously
 * located.
 */
@ExtensionInterface
final class ViewPaneWindow
        extends JDialog
        implements PersistentComponent {

    private static final long serialVersionUID = 1L;

    /**
     * Point to a split pane, from where the view pane was previously expanded.
     * The attribute is null, if the view pane has not been expanded.
     */
    final ViewSplitPane parentSplit;

    /** Wrapped component. */
    private final ViewPane viewPane;

    /**
     * Filled by maximize and cleared by restore; null means there is nothing to restore.
     */
    private Dimension sizeBeforeMaximize = null;
    private Point locationBeforeMaximize = null;
    /**
     * Parent the 3D toolbar had before the dialog was first shown, used to return it on hide.
     */
    private Container toolbar3dContainer = null;

    /** Content pane of this dialog. */
    private final JPanel contentPanel = new JPanel(new BorderLayout());

    /**
     * Constructor.
     *
     * @param parent the frame, from which this dialog is opened
     * @param viewPane the wrapped view pane
     */
    ViewPaneWindow(JFrame parent, ViewPane viewPane) {
        super(parent);

        IView iView = viewPane.getView();

        // An ImageIcon gives its image directly; any other icon is painted into an ARGB buffer of
        // the icon's own size, and that buffer becomes the window image.
        if (Utils.isJava6orBetter) {
            Icon icon = iView.getIcon();
            if (icon instanceof ImageIcon) {
                setIconImage(((ImageIcon)icon).getImage());
            } else if (icon != null) {
                BufferedImage buf =
                    new BufferedImage(
                        icon.getIconWidth(),
                        icon.getIconHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics g = buf.createGraphics();
                try {
                    icon.paintIcon(this, g, 0, 0);
                } finally {
                    g.dispose();
                }
                setIconImage(buf);
            }
        }

        // Names are shown in upper case; a null name leaves the title null.
        setTitle(iView.getName() != null ? iView.getName().toUpperCase() : iView.getName());
        this.viewPane = viewPane;
        setPreferredSize(viewPane.getSize());
        setSize(viewPane.getSize());

        // Must be read before the pane is added to contentPanel below, since adding it moves the
        // pane and its parent would then be contentPanel.
        Container parentView = viewPane.getParent();

        contentPanel.add(viewPane, BorderLayout.CENTER);
        setContentPane(contentPanel);

        // The pane has just left the split, so validating it lays out the space that remains.
        if (parentView instanceof ViewSplitPane && parentView.isShowing()) {
            parentSplit = (ViewSplitPane)parentView;
            parentSplit.validate();
        } else {
            parentSplit = null;
        }
    }

    void applyDefaultSize() {
        Dimension size = new Dimension(600, 400);
        setPreferredSize(size);
        setSize(size);
    }

    /**
     * @return the wrapped view pane
     */
    ViewPane getViewPane() {
        return this.viewPane;
    }

    /**
     * Sets the dimensions and location for the window.
     *
     * @param configElement
     *            contains the window dimensions and location
     */
    void loadBounds(Element configElement) {
        // Reads the attributes that getElement writes; any missing one defaults to 200, and a
        // non-numeric value throws NumberFormatException.
        int width =
            Integer.parseInt(configElement.getAttributeValue(
                "width", "200"));
        int height =
            Integer.parseInt(configElement.getAttributeValue(
                "height", "200"));
        int internalX =
            Integer.parseInt(configElement.getAttributeValue(
                "x", "200"));
        int internalY =
            Integer.parseInt(configElement.getAttributeValue(
                "y", "200"));
        setSize(width, height);
        setLocation(internalX, internalY);
    }

    @Override
    public Element getElement() {
        // The view pane's own element is nested inside, so loading it back can rebuild the pane as
        // well as the window bounds.
        Element e = new Element("window");
        Point location = getLocation();
        e.setAttribute("x", Integer.toString(location.x));
        e.setAttribute("y", Integer.toString(location.y));
        e.setAttribute("width", Integer.toString(getWidth()));
        e.setAttribute("height", Integer.toString(getHeight()));
        e.addContent(this.viewPane.getElement());
        return e;
    }

    /**
     * Each call overwrites the saved bounds, so a second maximize before restore saves the
     * maximized bounds.
     */
    void maximize() {
        sizeBeforeMaximize = getSize();
        locationBeforeMaximize = getLocation();

        // Bounds of the screen device the dialog is on, so it fills that screen.
        Rectangle maxSize = getGraphicsConfiguration().getBounds();
        setLocation(maxSize.getLocation());
        setSize(maxSize.getSize());
    }

    /**
     * Does nothing unless maximize ran since the last restore, because both fields are cleared
     * once used.
     */
    void restore() {
        if (sizeBeforeMaximize != null) {
            setSize(sizeBeforeMaximize);
            sizeBeforeMaximize = null;
        }

        if (locationBeforeMaximize != null) {
            setLocation(locationBeforeMaximize);
            locationBeforeMaximize = null;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        IView view = viewPane.getView();
        if (view instanceof ThreeDView) {
            ThreeDViewToolbar toolbar = ((ThreeDView)view).getThreeDViewToolbar();

            if (visible) {
                // Captured only on the first show; later the toolbar's parent is the dialog's own
                // panel, and recording that would lose the way back.
                if (toolbar3dContainer == null) {
                    // Remember the toolbar's original container.
                    toolbar3dContainer = toolbar.getParent();
                }

                // Set the toolbar to the ViewPaneWindow.
                JPanel topPanel = viewPane.getTopPanel();
                if (topPanel instanceof ViewPane.ThreeDViewTopPanel) {
                    ViewPane.ThreeDViewTopPanel threeDViewTopPanel =
                        (ViewPane.ThreeDViewTopPanel)topPanel;
                    threeDViewTopPanel.setCenterPanel(toolbar);
                }
            } else if (toolbar3dContainer != null) {
                // Set toolbar back to main window.
                toolbar3dContainer.add(toolbar, BorderLayout.CENTER);
            }

            // The toolbar has moved between two containers, so both must be laid out and repainted
            // again.
            if (toolbar3dContainer != null) {
                toolbar3dContainer.revalidate();
                toolbar3dContainer.repaint();
            }

            contentPanel.revalidate();
            contentPanel.repaint();
        }
        // Called last, so the toolbar is already in place when the dialog appears or disappears.
        super.setVisible(visible);
    }
}
