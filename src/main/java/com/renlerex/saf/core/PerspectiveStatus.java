package com.renlerex.saf.core;

import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * PerspectiveStatus
 */
@ExtensionInterface
public class PerspectiveStatus
{
    /**
     * The size is applied as both size and preferred size to every bar from createProgressBar.
     * refreshProgress later widens the preferred size of the main bar only.
     */
    private static final Dimension barSize = new Dimension( 50, 10 );
    /**
     * This holds the whole status panel that getPanel builds once. The progress area inside it is
     * progressContainer.
     */
    private JPanel progressPanel = null;
    
    private JProgressBar progressBar = null;
    private JLabel progressLabel = null;

    /**
     * This is a label in the status field displaying short text
     */
    private final StatusLabel infoLabel;
    
    
    /**
     * a synchronized map of the progress models that are currently running
     */
    private final Map<String, BoundedRangeModel> progressModels = Collections
            .synchronizedMap( new HashMap<String, BoundedRangeModel>() );
    /**
     * A list of the indicator labels and custom components shown in the status bar.
     */
    private final LinkedList<JComponent> indicators = new LinkedList<JComponent>();
    
    /**
     * A map of name components that is used for retrieving a component by name when returning
     * a component to the user
     */
    private HashMap<String, JComponent> componentMap = new HashMap<String, JComponent>();

    /**
     * container panel for the progress bar and label
     */
    private JPanel barAndLabelPanel;
    
    private final boolean showProgress;



    /**
     * This container uses a null layout. layoutProgressPanel sets the bounds of its only child by
     * hand; without that call the child keeps a zero size and does not show.
     */
    private JPanel progressContainer;
    
   /**
     * Constructor of PerspectiveStatus
     * @param showProgress boolean
     */
    protected PerspectiveStatus( boolean showProgress )
    {
        // This is fixed at construction and decides whether getPanel adds a progress area at all.
        this.showProgress = showProgress;
    
        infoLabel = new StatusLabel();
        if ( showProgress )
        {
            // The panel must be built before refreshProgress runs, because building it creates
            // progressLabel, which refreshProgress writes to.
            getProgressPanel();
            // No progress is registered yet, so this hides the bar and clears the count label.
            refreshProgress();
        }
    }

    
    /**
     * Adds a component to the status bar of the application
     * 
     * @param name 
     *        the name of the component that will be used for recognizing the 
     *        component among other components at {@link #getComponent(String)}
     * @param component
     *        the actual component
     */
    protected void addComponent( String name, JComponent component )
    {
        // A repeated name replaces the map entry, but both components stay in indicators.
        // Components only appear if they are added before the first getPanel call, since the panel
        // is built once.
        componentMap.put( name, component );
        indicators.add( component );
    }
    
    /**
     * Gets a component from the status bar by name
     * 
     * @param name 
     *        the name of the component
     * 
     * @return 
     *        the component associated with name
     */
    public JComponent getComponent( String name )
    {
        return componentMap.get( name );
    }
    
    /**
     * Adds a text indicator to the list of indicators.
     * @param name Name of the added indicator.
     * @return <code>true</code> if the indicator was added; otherwise, <code>false</code>.
     */
    protected final boolean addIndicator( String name )
    {
        boolean added = false;
        // Names are unique only among StatusLabels. A repeated name returns false and adds
        // nothing.
        if ( findStatusLabel( name ) == null )
        {
            JLabel indicator = new StatusLabel();
            indicator.setName( name );
            indicators.addLast( indicator );
            added = true;
        }
        
        return added;
    }

    /**
     * @return a properly initialized status panel
     */
    public final JPanel getPanel()
    {
        // The layout is built only on the first call. Indicators or components added later never
        // reach the panel.
        if ( progressPanel == null )
        {
            progressPanel = new JPanel();
            progressPanel.setOpaque(false);

            progressPanel.setLayout( new GridBagLayout() );
            int padding = Theme.getPadding();
            
            GridBagConstraints cons = new GridBagConstraints( 
                    0, 0, 1, 1, 0.0, 0.0, 
                    GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets( padding, padding, padding, padding ), 0, 0 );
            progressPanel.add( infoLabel, cons );

            if ( showProgress )
            {
                // The progress area fills its cell and takes all extra width (weightx 1.0), so it
                // stretches between the info label and the indicators.
                cons.weightx = 0.0;
                cons.gridx++;
                cons.fill = GridBagConstraints.BOTH;
                cons.weightx = 1.0;
                cons.gridx++;
                progressPanel.add( getProgressPanel(), cons );
            }
                // Indicators get no extra width and keep their preferred size.
                cons.weightx = 0.0;
                cons.fill = GridBagConstraints.BOTH;
                Iterator<JComponent> indi = indicators.iterator();
                while ( indi.hasNext() )
                {
                    // Each indicator takes two columns: a one-space label as a separator, then the
                    // indicator itself.
                    cons.gridx++;
                    progressPanel.add( new JLabel( " " ), cons );
                    
                    cons.gridx++;
                    JComponent label = indi.next();
                    progressPanel.add( label, cons );
                    
                    // Only set the background for custom components.
                    // The indicator labels will adjust automatically with
                    // updateComponent().
                    if ( componentMap.values().contains( label ) )
                    {
                        // Custom components get the panel background once, when the panel is
                        // built.
                        label.setBackground( progressPanel.getBackground() );
                    }
                }
        }
        
        return progressPanel;
    }
    
    /**
     * Starts a new progress bar with the given name
     * 
     * @param progressName
     *        the name of the progress bar
     * @param absMax
     *        the absolute maximum value of the progress bar
     * @return <code>true</code> if the progress was successfully started;
     *         otherwise <code>false</code> (progress with the same name already
     *         exists)
     */
    public final boolean startProgress( final String progressName, int absMax )
    {
        // The check and the put happen under one lock, so two callers with the same name cannot
        // both succeed.
        synchronized( progressModels )
        {
            boolean success = !progressModels.containsKey(progressName);
            
            if ( success )
            {
                // An absMax of 0 or less stores null, which means indeterminate progress. Such an
                // entry ends on its first updateProgress call: startProgress("x", 0) followed by
                // updateProgress("x", 5) removes it.
                BoundedRangeModel model = 
                    ( absMax > 0 ) ? new DefaultBoundedRangeModel( 0, 0, 0, absMax) : null;
                
                progressModels.put(progressName, model );
                
                // The refresh touches Swing components, so it runs on the event queue. Only the
                // map change happens on the calling thread.
                Ui.runInEventQueue( new Runnable() {
                    public void run()
                    {
                        refreshProgress();
                    };
                } );
            }
            
            return success;
        }
        
    }

    /**
     * Updates a progress bar that was previously created with
     * {@link #startProgress(String, int)}
     * 
     * @param progressName
     *        the name of the progress bar
     * @param value
     *        the new value in the range of 0..{@code absMax}
     * @return
     *        <code>true</code> if the progress with the specified name was found; 
     *        otherwise, <code>false</code>
     */
    public final boolean updateProgress( final String progressName, final int value )
    {
        if( progressName == null )
        {
            throw new IllegalArgumentException( "progressName is null" );
        }
        
        synchronized( progressModels )
        {
            boolean contains = progressModels.containsKey(progressName);
            if ( contains )
            {
                final BoundedRangeModel model = progressModels.get(progressName);
                Runnable update = null;  
                
                // Reaching the maximum ends the progress: with absMax 100, a value of 100 or more
                // removes the entry. The removal is queued, so the name still counts as running
                // until the event queue processes it.
                if ( model == null || model.getMaximum() <= value )
                {
                   update = new Runnable() { public void run() {
                           progressModels.remove(progressName);
                           refreshProgress();
                        } };
                        
                }
                else if ( model.getValue() != value )
                {
                    update = new Runnable() { public void run() {
                        // The visible bar shares this model object, so setting the value here
                        // repaints it with no refresh.
                        model.setValue( value );
                    } };
                }
                
                if ( update != null )
                {
                    Ui.runInEventQueue( update );
                }
            }         
            
            return contains;
        }
    }

    
    /**
     * Ends a progress bar that was previously created with 
     * {@link #startProgress(String, int)} 
     * 
     * @param progressName 
     *        the name of the progress bar
     * @return
     *        <code>true</code> if the progress identified by {@code progressName}
     *        was found
     */
    public final boolean endProgress( final String progressName )
    {
        synchronized( progressModels )
        {
            final boolean contained = progressModels.containsKey(progressName);
            // Unlike the end-by-value path in updateProgress, the entry is removed at once on the
            // calling thread.
            progressModels.remove(progressName);
            
            // The task is always deferred to a later event, even when this is called on the event
            // thread. It refreshes only if something was removed.
            SwingUtilities.invokeLater( new Runnable() {
                public void run()
                {
                    if ( contained )
                    {
                        refreshProgress();
                    }
                }
            } );
            
            return contained;
        }
    }

    
    /** Sets the given text in the info-label
     * @param text
     */
    public final void setInfoText(String text)
    {
        // Unlike updateIndicator, this runs on the calling thread.
        infoLabel.setText( text );
        infoLabel.repaint();
    }
    
    
    /** Sets the given text to a indicator field that matches the given name.
     * @param name
     * @param value
     * @return <code>true</code> if an indicator that has the given name was found.
     */
    public final boolean updateIndicator( final String name, final String value )
    {
        // Only StatusLabels created by addIndicator are found. Components from addComponent never
        // match.
        final StatusLabel label = findStatusLabel( name );
        
        boolean success = label != null;
        if ( success )
        {
            Ui.runInEventQueue( new Runnable() { public void run()
            {
                // The tooltip repeats the value, so the full text can be read when the label is
                // clipped.
                label.setText( value );
                label.setToolTipText( value );
            } } );
        }
        
        return success;
    }
    
    /** Finds a status label by the given name and returns it or null if name was not found.
     * @param name
     * @return
     */
    private final StatusLabel findStatusLabel( String name )
    {
        for( JComponent indi : indicators )
        {
            // The first StatusLabel with an equal name wins.
            if ( indi instanceof StatusLabel && indi.getName().equals( name ) )
            {
                return (StatusLabel)indi;
            }
        }
        
        return null;
    }

    
    /**
     * This method initializes progressContainer
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getProgressPanel()
    {
        if ( progressContainer == null )
        {
            progressContainer = new JPanel();
            progressContainer.setOpaque( false );
            progressContainer.setName( "progressPanel" );
            progressContainer.setLayout( null );
            progressContainer.add( getBarAndLabelPanel() );
        }
        
        return progressContainer;
    }

    
    /**
     * Centres the bar-and-label panel against the parent's width, not the container's, clamped at
     * 0. For example, a parent 1000 wide, a container at x 300 and a preferred width of 250 give
     * 500 - 125 - 300 = 75. Nothing is done while the container has no parent.
     */
    private void layoutProgressPanel()
    {
        JPanel progressPanel = getProgressPanel();
        if ( progressPanel.getParent() == null )
        {
            return;
        }
        
        Point loc = progressPanel.getLocation();
        
        int w = progressPanel.getParent().getWidth();
        int h = progressPanel.getHeight();
        
        Dimension dim = getBarAndLabelPanel().getPreferredSize();
        int preferredWidth = dim.width;
        
        int x = Math.max( 0, w/2 - preferredWidth/2 - loc.x );
        int y = 0;
        getBarAndLabelPanel().setBounds( x, y, dim.width, h );
    }
    
    /**
     * This method initializes barAndLabelPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getBarAndLabelPanel()
    {
        if ( barAndLabelPanel == null )
        {
            barAndLabelPanel = new JPanel( new GridBagLayout() );
            barAndLabelPanel.setOpaque( false );
            barAndLabelPanel.setName( "progressBarAndLabelPanel" );
            
            // The constraints are reused, so the label to the right of the bar also gets weight
            // 1.0 and fill BOTH.
            GridBagConstraints cons = new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, 
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                    new Insets( 0, 0, 0, 0 ), 0, 0 );
            
            progressLabel = new JLabel();
            Font boldFont = progressLabel.getFont().deriveFont( Font.BOLD );
            progressLabel.setFont(boldFont );
            
            // The listener holds the same synchronized map, not a copy, so the popup lists
            // whatever is running when the mouse enters.
            MouseOverListener mouseOverListener = new MouseOverListener(progressModels);
            progressLabel.addMouseListener( mouseOverListener );
            JProgressBar b = getProgressBar();
            
            barAndLabelPanel.add( b, cons );
            
            cons.gridx++;
            barAndLabelPanel.add( progressLabel, cons );
        }
        
        return barAndLabelPanel;
    }


    /**
     * This method initializes progressBar	
     * 	
     * @return javax.swing.JProgressBar	
     */
    private JProgressBar getProgressBar()
    {
        if ( progressBar == null )
        {
            progressBar = createProgressBar();
            progressBar.setName( "thebar" );
            // The painted string is the progress name that refreshProgress sets.
            progressBar.setStringPainted( true );
        }
        
        return progressBar;
    }
    
    
    
    
    /**
     * This static method is created for avoiding copy/paste of the progressBar initialization.
     * @return
     */
    private final static JProgressBar createProgressBar()
    {
        JProgressBar bar = new JProgressBar();
        bar.setSize( barSize );
        bar.setPreferredSize( barSize );
        bar.setToolTipText( Application.getResources().getString( "PerspectiveStatus.ProgressBar.Tooltip" ) );
        
        return bar;
    }

    /**
     * This method refreshes all fields of the {@link #progressBar}
     * according to the current progress map
     */
    private final void refreshProgress()
    {
        if ( !showProgress )
        {
            return;
        }
        JProgressBar progBar = getProgressBar();
        
        // Size, first key and its model are read under one lock, so they come from the same state
        // of the map.
        synchronized (progressModels)
        {
            if ( progressModels.isEmpty() )
            {
                progressLabel.setText( "" );
                progBar.setIndeterminate( false );
                progBar.setValue( 0 );
                
                progBar.setVisible( false );
                progBar.setString( "" );
            }
            else 
            {
                int numProgresses = progressModels.size();
                // The count is shown only when more than one progress runs: 3 gives "x 3", and 1
                // gives an empty label.
                progressLabel.setText( numProgresses > 1 ? "x " + numProgresses : "" );
                
                // The shown progress is the first key in HashMap order, which need not be the
                // oldest one.
                String currentThread = progressModels.keySet().iterator().next();
                
                BoundedRangeModel model = progressModels.get(currentThread);
                
                final int maxStringWidth = 400;
                
                Font font = progBar.getFont();
                FontMetrics fm = progBar.getFontMetrics( font );
                
                int stringWidth = SwingUtilities.computeStringWidth( fm, currentThread );
                int stringLength = currentThread.length();
                
                // The cut uses the average character width from integer division. For example, 80
                // characters at 600 px give 7 px each, so len is 400 / 7 = 57, and 47 characters
                // plus "..." are kept.
                if (stringWidth > maxStringWidth) 
                {
                    int len = maxStringWidth / (stringWidth/stringLength);
                    if ( currentThread.length() > len - 10 ) // also account for ...
                    {
                        currentThread = currentThread.substring(0, len - 10) + "...";
                    }
                }
                
                // The width comes from the untruncated text, clamped to 200..400: 150 px gives
                // 200, and 600 px gives 400.
                progBar.setPreferredSize( new Dimension( 
                                                Math.max( 200, Math.min( stringWidth, maxStringWidth ) ), 
                                                progBar.getPreferredSize().height ) );
                
                progBar.setString( currentThread );

                if ( model == null )
                {
                    // A null model only switches the bar to indeterminate. The model from the
                    // previous progress stays attached.
                    progBar.setIndeterminate( true );
				}
				else
                {
                    progBar.setIndeterminate( false );
                    progBar.setModel( model );
                }
                
                progBar.setVisible( true );
                // The preferred width may have changed, so the panel is centred again.
                this.layoutProgressPanel();
            }
        }
    }
    
    /** This is a special stateful implementation of JLabel. It updates
     * itself with the application theme before painting.
     * 
     * @see Theme
     */
    private static final class StatusLabel extends JLabel
    {
        private static final long serialVersionUID = 1L;

        public StatusLabel()
        {
            super();
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.JComponent#paint(java.awt.Graphics)
         */
        public void paint(Graphics g)
        {
            // The theme is reapplied before every paint, so a theme change shows on the next
            // repaint without re-registering the label.
            Application.getApplication().getApplicationTheme().
                updateComponent( this, 3 );
            super.paint(g);
        }
    }
    
    
    /**
     * This class realizes the popup window for all currently running
     * tasks when hovering the mouse over the task status label
     */
    public static class MouseOverListener extends MouseAdapter
    {
        /**
         * Only the most recently shown popup is kept. mouseExited hides that one.
         */
        private Popup popup = null;
        
        private final Map<String, BoundedRangeModel> progressModels;

        /**
         * Constructor
         * 
         * @param progressModels
         *        the current list of running progress bars
         */
        public MouseOverListener( Map<String, BoundedRangeModel> progressModels )
        {
            super();
            this.progressModels = progressModels;
        }

        
        /**
         * Overrides the {@link MouseAdapter#mouseEntered(MouseEvent)} method
         * and shows a popup listing the running progresses if necessary
         * 
         * @param e
         *        mouse event
         * 
         * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
         */
        public final void mouseEntered(MouseEvent e)
        {
            //only show if there is more than one operation 

            if( progressModels.size() > 1 )
            {
                JPanel panel = createTooltipPanel();
                
                {
                    // create frame for valid positioning and jpanel to add the jlabels to
                    JFrame frame = new JFrame();
                    
                    // The panel is packed inside a frame that is never shown, so that getWidth and
                    // getHeight are real before the popup position is computed.
                    frame.add( panel );
                    frame.pack();
                    
                    // put the tooltip above the JLabel
                    
                    Point p = new Point( e.getPoint() );
        
                    SwingUtilities.convertPointToScreen( p, e.getComponent() );
                    
                    
                    // Subtracting e.getX() and e.getY() moves back to the label's corner. The
                    // popup's right edge sits 14 px right of the label's left edge, and its bottom
                    // edge sits 10 px above the label's top. For example, label at screen (800,
                    // 900), mouse at (5, 3), panel 300×120 gives x = 805 - 300 - 5 + 14 = 514 and
                    // y = 903 - 120 - 3 - 10 = 770.
                    int x = p.x - panel.getWidth() - (e.getX()) + 14;
                    int y = p.y - panel.getHeight() - (e.getY()) - 10;
        
                    
                    PopupFactory factory = PopupFactory.getSharedInstance();
                    // With a null owner, x and y are screen coordinates.
                    this.popup = factory.getPopup( null, panel, x, y );
                    this.popup.show();
                    frame.dispose();
                }
            }
        }


        /**
         * Overrides the {@link MouseAdapter#mouseExited(MouseEvent)} method
         * and hides the tooltip
         * 
         * @param e
         *        mouse event
         * 
         * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
         */
        public final void mouseExited(MouseEvent e)
        {
            {
                if ( this.popup != null )
                {
                    this.popup.hide();
                }
            }
        }
        
        private final JPanel createTooltipPanel()
        {
            // create panel for jLabels
            JPanel panel = new JPanel();
            panel.setBorder( BorderFactory.createEtchedBorder() );
            panel.setLayout( new GridBagLayout() );
            
            GridBagConstraints cons = new GridBagConstraints( 
                    0, 0, 1, 1, 1.0, 1.0, 
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                    new Insets( 5, 10, 5, 5 ), 0, 0 );

            // Keys and values are walked side by side. Both views of one map iterate in the same
            // order, so each name is paired with its own model.
            synchronized( progressModels )
            {
            Iterator<String> iKeys = progressModels.keySet().iterator();
            Iterator<BoundedRangeModel> iValues = progressModels.values().iterator();
            
            while ( iKeys.hasNext() )
            {
                cons.gridx = 0;                
                String key = iKeys.next();
                JLabel label = new JLabel( key + "..." );                
                panel.add( label, cons );
                
                cons.gridx = 1;
                
                // Each row gets a new bar that shares the running model, so it shows the same
                // value as the main bar.
                JProgressBar progBar = createProgressBar();
                BoundedRangeModel prog = iValues.next();
                if ( prog  == null )
                {
                    progBar.setIndeterminate( true );
                }
                else
                {
                    progBar.setIndeterminate( false );
                    progBar.setModel( prog );
                }
                
                panel.add( progBar, cons );
                
                cons.gridx = 2;
                
                // Integer percentage: a value of 37 with a maximum of 200 gives 3700 / 200 = 18%.
                // Indeterminate rows have no model and show "?".
                String percentage =
                    ( progBar.isIndeterminate() ) 
                        ? "?"
                        : ( progBar.getValue() * 100 / progBar.getMaximum() ) + "%";
                
                panel.add( new JLabel( percentage ), cons );
                
                cons.gridy++;
            }
            }
            
            return panel;
        }
    }
}
