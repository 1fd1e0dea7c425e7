package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ParagraphView;
import javax.swing.text.html.StyleSheet;

/**
 * Balloon popup with an optional header (icon and title) above optional HTML text. Each instance
 * reuses one header label, separator and text pane across shows, and a mouse press anywhere on the
 * balloon hides it.
 */
@ExtensionInterface
public class PopupImage
{

    private final static Border emptyBorder = BorderFactory.createEmptyBorder( 5, 5, 5, 5 );
    private final static Border etchedBorder = BorderFactory.createEtchedBorder();
    private final static Border compoundBorder = new CompoundBorder( etchedBorder, emptyBorder );

    private Color bgColor = Colors.white;
    private final JLabel headerLabel;
    private final JTextPane textPane;
    private final JLabel separatorLabel;    
    private Popup popup = null;
    private Icon icon = null;
    private String text = "";
    private String headerText = "";
    /**
     * Registered on the panel and on every child component, so a press on any part of the balloon
     * hides it.
     */
    private final MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mousePressed( MouseEvent event )
        {
            hide();
        }
    };
    private boolean visible = false;

    // Width of the header icon.
    int iconWidth;

    /**
     * Editor kit whose view factory replaces every ParagraphView with a MinSizeParagraphView and
     * keeps all other views as created.
     */
    final class HTMLEditorKitWithMaxSpan
    extends HTMLEditorKit
    {
        private static final long serialVersionUID = 1L;

        private HTMLEditorKitWithMaxSpan()
        {
        }

        @Override
        public ViewFactory getViewFactory()
        {
            return new HTMLFactory() {
                @Override
                public View create(final Element elem) {
                    final View view = super.create(elem);
                    return view instanceof ParagraphView ? new MinSizeParagraphView(PopupImage.this, elem)
                        : view;
                }
            };
        }
    }
    
    // Use one shared Timer to time all the popups so that only one thread is used.
    private final static Timer timer = new Timer(true);
    private TimerTask hideTask = null;

    public PopupImage()
    {
        // Create and set the HTML editor kit
        HTMLEditorKitWithMaxSpan editorKit = new HTMLEditorKitWithMaxSpan();
        JLabel dummy = new JLabel();
        Font f = dummy.getFont();
        // The body rule copies the default JLabel font so the HTML text matches the header, for
        // example "body {font-family: Dialog; font-size: 12pt; ...}".
        String bodyRule = "body {font-family: " + f.getFamily() + "; " + "font-size: " + f.getSize() + "pt; font-style: normal; font-weight: normal;}";
        StyleSheet ss = new StyleSheet();
        ss.addRule(bodyRule);
        editorKit.setStyleSheet(ss);

        textPane = new JTextPane();
        textPane.setBorder( null );
        textPane.setEditable( false );
        textPane.setOpaque( false );
        textPane.setContentType("text/html");
        textPane.addMouseListener( mouseHandler );
        textPane.setEditorKit( editorKit );
        textPane.setFont( f );

        headerLabel = new JLabel();
        headerLabel.addMouseListener( mouseHandler );
        headerLabel.setHorizontalAlignment( SwingConstants.CENTER );

        separatorLabel = new JLabel();
        separatorLabel.addMouseListener( mouseHandler );
        separatorLabel.setBorder( BorderFactory.createEmptyBorder( 5, 0, 0, 0 ) );
    }
    
    /**
     * Sets the background color.
     */
    public void setBgColor( Color c )
    {
        bgColor = c;
    }
    
    /**
     * Sets a temporary image to be displayed in the balloon (until the next setImage() call).
     * Can be set to null.
     */
    public void setImage( Icon icn )
    {
        icon = icn;
        // A null icon leaves iconWidth at the width of the previous icon.
        if (icon != null) {
            iconWidth = icon.getIconWidth();
        }
    }
    
    /**
     * Sets the text to be displayed. Longer texts are cut to 200 characters and 10 lines.
     * @param txt The text to show. Can be null which has the same effect as an empty string "".
     */
    public void setText( String txt )
    {
        if (txt == null) {
            this.text = "";
        } else if (txt.length() > 200) {
                this.text = txt.substring(0, 200) + "...";
        } else {
            this.text = txt;
        }
        int pos = 0;
        // Finds the tenth newline and cuts the text there, so at most ten lines are kept, followed
        // by "...". The search starts at index 1, so a newline at index 0 is not counted.
        for (int i = 1; i <= 10; ++i) {
            pos = this.text.indexOf("\n", pos + 1);
            if (pos == -1) {
                break;
            }
            if (i == 10) {
                this.text = this.text.substring(0, pos) + "...";
            }
        }
    }
    
    /**
     * Sets a small title string to be displayed in the header next to the icon. 
     * Can be set to null.
     */
    public void setHeaderText( String t )
    {
        headerText = t == null ? "" : t;
    }
    
    /**
     * @return Is the popping balloon visible.
     */
    public boolean isVisible()
    {
        return visible;
    }
    
    /**
     * Hides the balloon.
     */
    public void hide()
    {
        if (popup != null) {
            // Deferred to the event thread because the timer thread also calls this. isVisible()
            // keeps returning true until the queued task has run.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    popup.hide();
                    visible = false;
                }
            });
        }
    }

    /**
     * Shows the balloon at a given location and for a certain duration.
     * @param time in milliseconds. If 0 or negative then the popup will not hide by itself,
     *             but has to be hidden from the outside. 
     */
    public void show( final JPanel coordinateRelativeTo, final int x, final int y, long time )
    {
        // Runs on the event thread. Any balloon already open from this instance is hidden first,
        // so each instance shows at most one at a time.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run()
            {
                // Hide current popup
                if (popup != null) {
                    popup.hide();
                }
                
                // No owner is given, and x and y are screen coordinates for the popup's top-left
                // corner.
                popup = PopupFactory.getSharedInstance().getPopup(null, coordinateRelativeTo, x, y);
                popup.show();
                visible = true;
            }
        });
        // The hide task runs on the shared timer thread, and hide() hands the work back to the
        // event thread.
        if (hideTask != null) {
            hideTask.cancel();
        }
        if (time > 0) {
            hideTask = new HideTimerTask();
            timer.schedule(hideTask, time); // This will hide the popup after specified time.
        }
    }
    
    public void showAbove( Point location, long time )
    {
        showAbove(location, time, SwingConstants.CENTER);
    }

    /**
     * Shows the balloon above the specified location as if the mouse was pointing to the location
     * and for the specified duration. The location points to a corner of the balloon.
     * @param time in milliseconds. If 0 or negative then the popup will not hide by itself,
     *             but has to be hidden from the outside. 
     */
    public void showAbove( Point location, long time, int position )
    {
        JPanel panel = buildPanel();
        panel.setSize(panel.getPreferredSize());
        panel.doLayout();
        // LEFT puts the balloon's right edge at the location and RIGHT its left edge, while CENTER
        // and any other value centre it. For a width of 120, CENTER gives an offset of -60, so x
        // becomes location.x - 70 after the fixed 10 px shift.
        int maxLabelWidth = Math.max(textPane.getWidth(), headerLabel.getWidth());

        int xOffset = -maxLabelWidth / 2;
        switch (position) {
        case SwingConstants.LEFT:
            xOffset = -maxLabelWidth;
            break;

        case SwingConstants.CENTER:
            break;

        case SwingConstants.RIGHT:
            xOffset = 0;
            break;

        default:
            break;
        }

        int xPopupLocation = location.x + xOffset - 10;
        // The 30 px clearance plus the header and text heights lift the balloon so that its bottom
        // sits above the location.
        int yPopupLocation = location.y - 30;
        if (hasHeader()) {
            yPopupLocation -= headerLabel.getHeight();
        }
        if (hasText()) {
            yPopupLocation -= textPane.getHeight();
        }

        show( panel, xPopupLocation, yPopupLocation, time );
    }
    
    /**
     * Shows the balloon below the specified location as if the mouse was pointing to the location
     * and for the specified duration. The location points to a corner of the balloon. 
     * @param time in milliseconds. If 0 or negative then the popup will not hide by itself,
     *             but has to be hidden from the outside. 
     */
    public void showBelow( Point location, long time )
    {
        JPanel panel = buildPanel();
        // The balloon's top-left corner goes 23 px below the location.
        show( panel, location.x, location.y + 23, time );
    }

    private final class HideTimerTask
    extends TimerTask
    {
        @Override
        public void run()
        {
            hide();
        }
    }

    private boolean hasHeader()
    {
        return icon != null || headerText.length() > 0;
    }

    private boolean hasText()
    {
        return text != null && text.length() > 0;
    }

    /**
     * Each call makes a new panel but adds the same header, separator and text components to it.
     * Adding a component to a new container removes it from the old one. Header goes NORTH,
     * separator CENTER (only when both parts exist) and text SOUTH.
     */
    private JPanel buildPanel()
    {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBackground( bgColor );
        panel.setBorder( compoundBorder );
        panel.addMouseListener( mouseHandler );

        boolean this_hasHeader = hasHeader();
        boolean this_hasText = hasText();
        
        if (this_hasHeader) {
            headerLabel.setIcon( icon );
            headerLabel.setText( headerText );
            panel.add( headerLabel, BorderLayout.NORTH );
        } else {
            // The unused header is cleared so that values from an earlier show do not stay on the
            // shared label.
            headerLabel.setIcon( null );
            headerLabel.setText( "" );
        }

        if (this_hasHeader && this_hasText) {
            panel.add( separatorLabel, BorderLayout.CENTER );
        }
        
        if (this_hasText) {
            textPane.setText( text );
            panel.add( textPane, BorderLayout.SOUTH );
        } else {
            textPane.setText( "" );
        }
        return panel;
    }
}
