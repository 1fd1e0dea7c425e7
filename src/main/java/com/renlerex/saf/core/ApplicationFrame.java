/*
 * Main Swing window of the application. It shows the content panel of the chosen perspective and
 * passes a close request to the application's exit routine. It also keeps its position, size,
 * extended state and screen device in user preferences. A component listener writes these values
 * on every move or resize. Showing the frame reads them back, and when no usable record exists it
 * falls back to a 1024×750 maximized window.
 */
package com.renlerex.saf.core;

import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Main frame for the {@link Application}.
 *
 */
@ExtensionInterface
public class ApplicationFrame
    extends JFrame
{
    private static final long serialVersionUID = 1L;

    /**
     * The node comes from the running application's class, so Application.getApplication() must
     * already return an instance before this frame is constructed.
     */
    private Preferences preferences =
        Preferences.userNodeForPackage( Application.getApplication().getClass() );

    public ApplicationFrame()
    {
        super();
        setIconImages( Arrays.asList( Ui.getFrameIcons() ) );
        addComponentListener( new FrameBoundsListener() );
        setBackground( getBackground().brighter() );
    }

    /**
     * Every window owned by this frame is hidden before the content pane is swapped, so windows of
     * the previous perspective do not stay on screen. validate then lays out the new panel.
     */
    public void setPerspective( Perspective perspective )
    {
        PerspectivePanel perspectivePanel = perspective.getPerspectivePanel();
        Window[] frames = getOwnedWindows();

        for( int i = 0; i < frames.length; i++ )
        {
            frames[i].setVisible( false );
        }

        setContentPane( perspectivePanel );
        validate();
        setTitle( perspective.getLongName() );
    }

    /**
     * Only WINDOW_CLOSING is acted on, and super is not called. Registered window listeners
     * therefore get no events through this path, and closing does not hide the frame by itself,
     * since the application's exit routine decides.
     */
    @Override
    protected void processWindowEvent( WindowEvent e )
    {
        if( e.getID() == WindowEvent.WINDOW_CLOSING )
        {
            Application.getApplication().exit();
        }
    }

    private class FrameBoundsListener
        extends ComponentAdapter
    {
        @Override
        public void componentMoved( ComponentEvent e )
        {
            saveFrameBounds();
        }

        @Override
        public void componentResized( ComponentEvent e )
        {
            saveFrameBounds();
        }
    }

    /**
     * When the new state maximizes both ways, the current normal location, size and state are
     * written first, so a later restore brings back the normal bounds. For example, an 800×600
     * window at (50,40) being maximized stores those numbers.
     */
    @Override
    public synchronized void setExtendedState( int state )
    {
        Point oldPos = getLocation();

        // Both bits are required: a horizontal-only maximize gives 2 & 6 = 2, which is not 6, so
        // nothing is saved.
        if( ( state & JFrame.MAXIMIZED_BOTH ) == JFrame.MAXIMIZED_BOTH )
        {
            Preferences prefs =
                Preferences.userNodeForPackage( Application.getApplication().
                    getClass() );

            prefs.putInt( "frame_top_x", (int)oldPos.getX() );
            prefs.putInt( "frame_top_y", (int)oldPos.getY() );
            prefs.putInt( "frame_width", getWidth() );
            prefs.putInt( "frame_height", getHeight() );
            prefs.putInt( "frame_state", getExtendedState() );
        }

        super.setExtendedState( state );
    }

    /**
     * Showing always reapplies the stored bounds. super.setVisible runs only while the frame is
     * not yet visible, so setVisible(false) on a visible frame leaves it shown.
     */
    @Override
    public void setVisible( boolean visible )
    {
        if( visible )
        {
            restoreFrameBounds();
            validate();
        }

        if( !isVisible() )
        {
            super.setVisible( visible );
        }
    }

    /**
     * Stored values are used only when the recorded device ID matches a current screen and both
     * width and height exceed 100. A record of 1200×80, for example, falls through to the default
     * size.
     */
    private void restoreFrameBounds()
    {
        boolean restored = false;

        String lastDisplayDevice = preferences.get( "frame_device", null );
        if( lastDisplayDevice != null )
        {
            GraphicsDevice[] devices =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            boolean found = false;
            for( int i = 0; ! found && i < devices.length; i++ )
            {
                if( lastDisplayDevice.equals( devices[i].getIDstring() ) )
                {
                    found = true;
                }
            }

            if( found )
            {
                int topX = preferences.getInt( "frame_top_x", -1 );
                int topY = preferences.getInt( "frame_top_y", -1 );
                int width = preferences.getInt( "frame_width", -1 );
                int height = preferences.getInt( "frame_height", -1 );
                int state = preferences.getInt( "frame_state", -1 );
                // The iconified bit is cleared so the window never reopens minimized, and the XOR
                // can only remove it because the test confirmed it is set. State 7 (iconified plus
                // maximized) becomes 6.
                if( ( state & JFrame.ICONIFIED ) != 0 )
                {
                    state = state ^ JFrame.ICONIFIED;
                }
                if( width > 100 && height > 100 )
                {
                    setSize( width, height );
                    try {
                        Rectangle r = Ui.getMaximumScreenRectangle();
                        // The location is applied only if its top-left corner lies inside the
                        // screen rectangle, while the size is applied regardless.
                        if( r.contains( topX, topY ) )
                        {
                            setLocation( topX, topY );
                        }
                    } catch ( Exception e ) {
                                     // Screen bounds unavailable; keep the default location.
                    }
                    // This goes through the override above, so a maximized state first records the
                    // just-restored normal bounds.
                    setExtendedState( state );
                    restored = true;
                }
            }
        }

        if(! restored)
        {
            setSize(1024,750);
            setExtendedState( getExtendedState() |
                JFrame.MAXIMIZED_HORIZ | JFrame.MAXIMIZED_VERT );
        }
    }

    private void saveFrameBounds()
    {
        Point p = getLocation();
        String display = this.getGraphicsConfiguration().getDevice().getIDstring();

        int state = getExtendedState();
        // The mask tests either maximize bit, so position and size are skipped even for a one-way
        // maximize. State and device are still written on every call.
        if( isShowing() && ( state & ( JFrame.MAXIMIZED_BOTH ) ) == 0 )
        {
            // Save only the normal size, not window size in maximized state.
            int xPos = (int)p.getX();
            int yPos = (int)p.getY();
            int width = getWidth();
            int height = getHeight();

            preferences.putInt( "frame_top_x", xPos );
            preferences.putInt( "frame_top_y", yPos );
            preferences.putInt( "frame_width", width );
            preferences.putInt( "frame_height", height );
        }
        preferences.putInt( "frame_state", state );
        preferences.put( "frame_device", display );
    }
}
