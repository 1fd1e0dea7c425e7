/*
 * Renders each slide of the presentation list as a freshly built panel: a west column with the
 * 1-based slide number, an icon when the slide has a source, glue, and a flag icon when the list
 * model marks the slide; a centre snapshot scaled to snapshotWidth by snapshotHeight with the
 * tracking text drawn on its lower right; and the source problem's title below. Cell size is
 * derived from the snapshot size, so changing it through the setters changes both image scale and
 * cell size on the next render. Colours follow the list's normal or selection colours.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Responsible for rendering a single JList cell inside the presentation JList
 */
@ExtensionInterface
public class SlideListCellRenderer implements ListCellRenderer<Slide> {
    private final ImageIcon showInResultsIcon = Icons.getIcon(PresentationPlugin
            .getInstance().getResources().getString("ShowInResultsAction.SMALL_ICON"));
    private final ImageIcon sorterFlagIcon = Icons.getIcon(PresentationPlugin
            .getInstance().getResources().getString("IssueSorterViewFlag.SMALL_ICON"));
    /**
     * Fetched once when the renderer is created, so the plugin panel must exist by then; it is
     * used to test whether a slide is marked.
     */
    private PresentationListModel listModel = PresentationPlugin.getInstance().getPanel().getListModel();

    private int snapshotWidth = 256;
    private int snapshotHeight = 192;

    public void setSnapshotWidth(int width) {
        this.snapshotWidth = width;
    }

    public void setSnapshotHeight(int height) {
        this.snapshotHeight = height;
    }

    public int getSnapshotWidth() {
        return this.snapshotWidth;
    }

    public int getSnapshotHeight() {
        return this.snapshotHeight;
    }

    public int getCellHeight() {
        // Adds fixed room for borders and the title row; the default 256x192 snapshot gives a
        // 320x230 cell.
        return this.snapshotHeight + 38;
    }

    public int getCellWidth() {
        return this.snapshotWidth + 64;
    }

    public Component getListCellRendererComponent(JList<? extends Slide> list, final Slide value, int index,
            boolean isSelected, boolean cellHasFocus) {
        JPanel returnValue = new JPanel() {
            private static final long serialVersionUID = 1L;

            protected void paintComponent(Graphics g) {
                g.setColor(getBackground());
                // The fill starts at Theme.getPadding() on both axes, matching the outer empty
                // border that reserves that padding on the top and left.
                g.fillRect(Theme.getPadding(), Theme.getPadding(), getWidth() - Theme.getPadding(),
                        getHeight() - Theme.getPadding());
            }
        };

        if (isSelected) {
            returnValue.setBackground(list.getSelectionBackground());
            returnValue.setForeground(list.getSelectionForeground());
        } else {
            returnValue.setBackground(list.getBackground());
            returnValue.setForeground(list.getForeground());
        }

        // Main layout
        BorderLayout mainLayout = new BorderLayout(3, 3);

        returnValue.setPreferredSize(new Dimension(getCellWidth(), getCellHeight()));
        returnValue.setOpaque(true);
        returnValue.setLayout(mainLayout);

        // Borders
        MatteBorder cellMatteBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY);
        EmptyBorder emptyMargin = new EmptyBorder(5, 5, 5, 5);
        returnValue.setBorder(BorderFactory.createCompoundBorder(
                new EmptyBorder(Theme.getPadding(), Theme.getPadding(), 0, 0), // Shadow padding
                BorderFactory.createCompoundBorder(cellMatteBorder, emptyMargin)));

        Box vBox = Box.createVerticalBox();

        // The sorter key is read as a 0-based integer and shown 1-based, so key "0" becomes "1"; a
        // non-numeric key makes parseInt throw.
        int slideNumber = 1 + Integer.parseInt(value.getSorterKey().toString());

        // Slide number
        JLabel slideNumberLabel = new JLabel(Integer.toString(slideNumber));
        slideNumberLabel.setHorizontalAlignment(SwingConstants.LEFT);
        slideNumberLabel.setVerticalAlignment(SwingConstants.TOP);

        Font defaultFont = slideNumberLabel.getFont();
        slideNumberLabel.setFont(new Font(defaultFont.getFontName(), Font.BOLD, 16));
        slideNumberLabel.setForeground(returnValue.getForeground());
        vBox.add(slideNumberLabel);

        if (value.getSource() != null) {
            vBox.add(new JLabel(showInResultsIcon));
        }

        vBox.add(Box.createVerticalGlue());

        // A flag icon is shown for slides that the list model reports as marked.
        if (listModel.getMarkedSlides().contains(value)) {
            JLabel sorterLabel = new JLabel(sorterFlagIcon);
            vBox.add(sorterLabel);
        }

        // Puts west box together with slide number
        returnValue.add(vBox, BorderLayout.WEST);

        // Image
        JLabel image = new JLabel();

        // Without a viewpoint or snapshot the label stays without an icon, leaving an empty centre
        // area.
        if (value.getIssueViewpoint() != null && value.getIssueViewpoint().getSnapshot() != null) {
            java.awt.Image snapShotImage = value.getIssueViewpoint().getSnapshot()
                .getImage(snapshotWidth, snapshotHeight);
            image.setIcon(new ImageIcon(snapShotImage) {
                // Issue number over image
                private static final long serialVersionUID = 1L;

                public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
                    super.paintIcon(c, g, x, y);
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    String trackingWithPrefix = value.getTrackingWithPrefix();
                    g.setFont(new Font(g.getFont().getFontName(), Font.BOLD, 16));

                    int stringWidth = g.getFontMetrics().stringWidth(trackingWithPrefix);

                    g.setColor(Color.BLACK);
                    // Right-aligns the text 5 pixels inside the icon's right edge with its
                    // baseline 5 pixels above the bottom; for a 256-wide icon and 40-pixel-wide
                    // text it starts 211 pixels from the icon's left.
                    g.drawString(trackingWithPrefix, x + getIconWidth() - (stringWidth + 5),
                            y + getIconHeight() - 5);
                }
            });
        }

        image.setHorizontalAlignment(SwingConstants.RIGHT);
        image.setVerticalAlignment(SwingConstants.CENTER);
        returnValue.add(image, BorderLayout.CENTER);

        // Issue title
        JLabel issueTitleLabel = new JLabel(Problem.getSourceProblem(value).getCoordination().getTitle(),
                SwingConstants.LEFT);
        // Width is kept 6 pixels below the snapshot width so the title row stays within the cell.
        issueTitleLabel.setPreferredSize(new Dimension(snapshotWidth - 6, 16));
        issueTitleLabel.setForeground(returnValue.getForeground());
        returnValue.add(issueTitleLabel, BorderLayout.SOUTH);

        return returnValue;
    }
}
