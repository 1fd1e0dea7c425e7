/*
 * Shows an image in an undecorated window while other work runs. The image constructor starts a
 * background worker that waits for the image to load, sizes the window to it, centres it on screen
 * and shows it. dispose sets a flag under the same lock as the worker's show step, so a window
 * disposed before loading finishes is never shown.
 */
package com.renlerex.saf.core;

import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JWindow;

/**
 * SplashWindow
 */
@ExtensionInterface
public class SplashWindow extends JWindow
{
    private Image image;
    /**
     * Read and written only while holding this window's monitor, which pairs dispose with the
     * worker's visibility check.
     */
    private transient boolean disposed = false;

   /**
     * @param imagePath
     */
    public SplashWindow( URL imagePath )
    {
        this( Toolkit.getDefaultToolkit().getImage( imagePath ) );
    }
    /**
     * Loads the image in the background, centers the window on the screen and shows it
     * unless it has been disposed.
     * @param image
     */
    public SplashWindow( Image image )
    {
        this.image = image;

        new SwingWorker( "Splash" ) { public Object construct()  
        {
            MediaTracker tracker = new MediaTracker( SplashWindow.this );
            tracker.addImage( SplashWindow.this.image, 0 );
            try  
            {
                // Blocks the worker thread, not the caller, until image 0 has loaded or failed.
                tracker.waitForID( 0 );
            }
            catch ( Exception ex ) 
            {
                ex.printStackTrace();
            }
        
            int h = SplashWindow.this.image.getHeight( SplashWindow.this );
            int w = SplashWindow.this.image.getWidth( SplashWindow.this );
            SplashWindow.this.setSize( w, h );

            Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
            Rectangle winDim = SplashWindow.this.getBounds();
        
            // For example, a 1920x1080 screen and a 400x300 image give a location of 760, 390.
            SplashWindow.this.setLocation(
                    ( screenDim.width - winDim.width ) / 2,
                    ( screenDim.height - winDim.height ) / 2
            );
        
            synchronized ( SplashWindow.this )
            {
                if ( !SplashWindow.this.disposed )
                    SplashWindow.this.setVisible( true );
            }
            
            return null;
        } }.start();
    }
    public synchronized void dispose()
    {
        // Set before the superclass dispose runs, so a worker that takes the lock afterwards skips
        // setVisible.
        disposed = true;
        super.dispose();
    }

    
    /**
     * @see java.awt.Component#paint(Graphics)
     */ 
    public void paint( Graphics g )
    {
        if ( image != null ) 
            g.drawImage( image, 0, 0, this );
    }

}
