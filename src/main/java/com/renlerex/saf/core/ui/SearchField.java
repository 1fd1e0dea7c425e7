/*
 * Search box made of a borderless text field with an icon button to its right, on a panel that
 * paints its own rounded white background, grey placeholder text and outline. The placeholder
 * hides when the text field gains focus and returns on focus loss only if the text is blank. The
 * outline is red while failed is set, grey while the text field has focus, and otherwise the theme
 * border color. Listeners and actions given to the panel go to the inner text field, while the
 * button only runs the separate searchButtonAction.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.icons.Icons;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

@ExtensionInterface
public class SearchField extends JPanel {
    private static final long serialVersionUID = 1L;
    private String placeholder;
    private boolean showPlaceholder = true;
    private boolean failed = false;
    private boolean paintBorder = true;
    private int horizontalOffset = 0;
    private final JTextField searchField;
    private final JButton searchButton;
    private final ImageIcon searchIcon;
    /**
     * May be null, in which case the button does nothing.
     */
    private Action searchButtonAction;

    public final class SFieldFocusListener implements FocusListener {

        @Override
        public void focusGained(final FocusEvent e) {
            setShowPlaceholder(false);
        }

        @Override
        public void focusLost(final FocusEvent e) {
            // Whitespace-only text counts as empty, so the placeholder is drawn again over it.
            setShowPlaceholder(isFieldEmpty());
        }
    }

    public SearchField() {
        this(null);
    }

    public SearchField(String placeHolder) {
        super(new BorderLayout());
        this.placeholder = placeHolder;

        setOpaque(false);

        searchField = new JTextField();
        searchField.setOpaque(false);
        // The empty left border indents the text, and paintComponent adds that inset to line up
        // the placeholder with it.
        searchField.setBorder(BorderFactory.createEmptyBorder(0, Theme.getViewPadding() / 2, 0, 0));
        searchField.setMinimumSize(new Dimension(300, searchField.getMinimumSize().height));
        searchField.addFocusListener(new SFieldFocusListener());

        // With a view padding of 8, these insets are 4 top, 8 left, 4 bottom and 4 right.
        setBorder(BorderFactory.createEmptyBorder(
            Theme.getViewPadding() / 2,
            Theme.getViewPadding(),
            Theme.getViewPadding() / 2,
            Theme.getViewPadding() / 2));

        searchButton = new JButton();
        searchButton.setOpaque(false);
        searchButton.setFocusPainted(false);
        searchButton.setBorderPainted(false);
        searchButton.setContentAreaFilled(false);
        searchButton.setPreferredSize(new Dimension(18, 18));
        searchIcon = Icons.getIcon("/icons/application/search_16x16.png");
        searchButton.setIcon(searchIcon);
        searchButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (searchButtonAction != null) {
                    searchButtonAction.actionPerformed(e);
                } // else no action
            }
        });

        add(searchField, BorderLayout.CENTER);
        add(searchButton, BorderLayout.EAST);
    }

    public void setColumns(int columns) {
        searchField.setColumns(columns);
    }

    public void setAction(Action action) {
        searchField.setAction(action);
    }

    public String getText() {
        return searchField.getText();
    }

    public void addActionListener(ActionListener actionListener) {
        searchField.addActionListener(actionListener);
    }

    /**
     * Overrides the panel method, so key listeners go to the text field rather than to this panel.
     */
    public void addKeyListener(KeyListener keyListener) {
        searchField.addKeyListener(keyListener);
    }

    public void addDocumentListener(DocumentListener documentListener) {
        searchField.getDocument().addDocumentListener(documentListener);
    }

    public void setButtonAction(Action searchButtonAction) {
        this.searchButtonAction = searchButtonAction;
    }

    /**
     * Does not repaint; the red outline appears on the next repaint.
     */
    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setShowPlaceholder(boolean showPlaceholder) {
        this.showPlaceholder = showPlaceholder;
        repaint();
    }

    public boolean showPlaceHolder() {
        return showPlaceholder;
    }

    public String getPlaceHolder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    public boolean isFieldEmpty() {
        return searchField.getText().trim().isEmpty();
    }

    public int getHorizontalOffset() {
        return horizontalOffset;
    }

    public void setHorizontalOffset(int horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public void setPaintBorder(boolean paintBorder) {
        this.paintBorder = paintBorder;
    }

    /**
     * Lets layouts shrink the panel to nothing, regardless of the text field's 300 pixel minimum
     * width.
     */
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    @Override
    protected void paintComponent(Graphics gfx) {
        Graphics2D gfx2d = (Graphics2D)gfx;
        gfx2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Insets insets = getInsets();
        int height = getHeight();
        int width = getWidth();
        int arcRadius = 8;

        gfx2d.setColor(Colors.white);
        // Width and height subtract the right and bottom insets twice. With padding 8 and a 200x30
        // panel, the box starts at 8,4 and is 192x22, so it ends at 200,26.
        gfx2d.fillRoundRect(insets.left,
            insets.top,
            width - insets.right * 2,
            height - insets.bottom * 2,
            arcRadius,
            arcRadius);
        if (showPlaceHolder() && getPlaceHolder() != null) {
            Font font = getFont();
            gfx.setFont(font);
            gfx.setColor(Color.GRAY);
            int fontHeight = getFontMetrics(font).getHeight();
            int textX = insets.left + searchField.getInsets().left;
            // The baseline sits 0.3 of a line height below the middle; for example, height 30 and
            // font height 16 give 15 + 4.8, truncated to 19.
            gfx.drawString(getPlaceHolder(), textX, (int)(height / 2 + fontHeight * 0.3));
        }

        if (paintBorder) {
            boolean hasFocus = searchField.hasFocus();
            gfx.setColor(isFailed() ? Colors.red : hasFocus ? Colors.grey : Theme.VIEW_BORDER_COLOR);

            // One pixel smaller than the fill, so the outline stays within the white area.
            gfx.drawRoundRect(insets.left,
                insets.top,
                width - insets.right * 2 - 1,
                height - insets.bottom * 2 - 1,
                arcRadius,
                arcRadius);
        }

        // Runs after the custom painting; the text field and button are non-opaque, so this
        // background shows through when they are painted afterwards.
        super.paintComponent(gfx);
    }
}
