/*
 * Base application that holds the perspective list and the active perspective, and provides no
 * theme. Switching hides the old perspective and shows the new one's panel in the main frame.
 */
package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public abstract class DefaultApplication
    extends Application
{
    private Perspective[] perspectives = null;

    private Perspective perspective = null;

    @Override
    public ApplicationTheme getApplicationTheme()
    {
        return null;
    }

    /**
     *
     * @return app's perspectives
     *
     */
    @Override
    public Perspective[] getPerspectives()
    {
        return perspectives;
    }

    public void setPerspectives( Perspective[] s )
    {
        perspectives = s;
    }

    /**
     *
     * @return currently active perspective
     *
     */
    @Override
    public Perspective getPerspective()
    {
        return perspective;
    }

    /**
     * The old perspective is hidden even when no frame exists. The new one is stored but shown
     * only once a frame is present, and it must then be non-null.
     */
    public void setPerspective( Perspective p )
    {
        if( perspective != null )
        {
            perspective.setVisible( false );
        }

        perspective = p;
        ApplicationFrame f = getFrame();
        if( f != null )
        {
            f.setPerspective( p );
            p.setVisible( true );
        }
    }
}
