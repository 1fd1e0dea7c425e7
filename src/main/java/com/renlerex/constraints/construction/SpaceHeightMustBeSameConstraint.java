/*
 * Reports spaces as informational minor issues when the model's spaces do not all share one
 * formatted height, grouping them by height and storey. preCheck rebuilds the list of distinct
 * heights that check reads, and both skip space groups unless cpCheckSpaceGroups is set. For the
 * tools panel, the same list becomes sorted table rows of height, a TRUE flag and a palette color.
 * These rows are merged into visualizationInfo so rows for heights still present are kept.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SpaceHeightMustBeSameConstraint extends DefaultRule
{
  static final long serialVersionUID = -8595691717012704407L;
  /**
   * Whether space groups are checked; it is the only field readObject restores.
   */
  private BooleanParameter cpCheckSpaceGroups = new BooleanParameter( this, "checkSpaceGroups" );
  	
  /**
   * These transient fields start null after deserialization and are rebuilt by preCheck,
   * getToolsPanel or the lazy getters.
   */
  private transient Vector visualizationInfo = null;
  private transient Vector heights           = null; 
  private transient SpaceHeightToolsPanel toolsPanel = null;
  private transient Vector selectedStories = null;
    
    
    protected Class getCheckedClass()
    {
        return ( SSpace.class );        
    }
    
	
	/**
	 * Restores only cpCheckSpaceGroups from the stream, taking null if the stream lacks it.
	 */
	private void readObject( ObjectInputStream ois ) throws ClassNotFoundException, IOException 
	{
		java.io.ObjectInputStream.GetField gf = ois.readFields();
		
		cpCheckSpaceGroups	= (BooleanParameter) gf.get( "cpCheckSpaceGroups", null );
	}
	
    
    public void check( Entity entity )
    {
    	// Fewer than two distinct heights means every checked space agrees, so nothing is
    	// reported; heights stays null until preCheck or getToolsPanel has run.
    	if ( heights.size() < 2 )
    	{
    		return;    		
    	}
    	
    	SSpace aSpace = ( SSpace )entity;
    	
    	 	
    	if ( !cpCheckSpaceGroups.getBooleanValue() && aSpace.isSpaceGroup() )
    	{
    		return;    		
    	}
    	
        
        // Get the storey the space is on
        SEntity storeyObject                 = ConstructionUtils.getStoreyObject( aSpace );
        String height = getSpaceHeight( aSpace );        
                
        
        // The problem key below joins the storey string with this height, so spaces of equal
        // height on one storey share a problem, while the category is keyed by height alone and
        // gathers those problems across storeys.
        Object[] args = { height,
        		          storeyObject.getDisplayName() };
        
        
        // Create and add the problem
        Problem prob = createProblem( storeyObject.toString() + args[ 0 ], IssueSeverity.MINOR );
        
        String probName = getString( "issueName", args );
        prob.setName( probName );
        prob.addEntity( storeyObject );
        prob.addEntity( aSpace );
        
        String probComment = getString( "issueDescription", args );
        
        prob.setGeneratedComment( probComment );
        prob.assignDecisionState( aSpace, DecisionState.INFORMATION );
        
        Object catKey = new String( height );        
        
        // create a category
        ProblemCategory probCat = getCategory( catKey );        
        probCat.addIssue( prob );
        
    	String cateName = getString( "catName", args );
    	probCat.setName( cateName );
        
    }

    // collect the distinct formatted height values of the checked spaces
    private void setVector()
    {    	
    	// The vector is reused when present; applying the same space-group filter as check keeps
    	// the list matched to the spaces check reports, and contains keeps each height once, in
    	// model order.
    	if ( heights == null )
    	{    		    		
    		heights = new Vector();    		
    	}
    	else
    	{
    		heights.clear();
    	}
    	
    		
    	Enumeration enu = getTargetModel().getEntities( SSpace.class );
    	
    	while ( enu.hasMoreElements() )
    	{
    		SSpace aSpace = ( SSpace )enu.nextElement();
    		
    		if ( !cpCheckSpaceGroups.getBooleanValue() && aSpace.isSpaceGroup() )
    		{
    			continue;    		
    		}
    		
    		String he = getSpaceHeight( aSpace );
    		
    		if ( !heights.contains( he ) )
		    {
				heights.add( he ); 
			} 
    	}
    	
    }
    
    public void preCheck()     
    {
    	// Dropping visualizationInfo makes the next getVisualizationInfo build fresh rows instead
    	// of merging with rows from an earlier run.
    	visualizationInfo = null;    	   	
    	setVector();
    }
  
    
    /**
     * Should the rule be applied or not
     */
    public boolean isEvaluationPossible()
    {
        Model model  = getTargetModel();
        
        int   count  = model.getComponentCount( SSpace.class, true );
        
        if ( count == 0 ){
            return ( false );
        }
        
        return ( true );
    }
    
    public String getIrrelevantComment()
    {
    	return( getString( "irrelevantComment" ) );
    }
  
    protected String getSpaceHeight( SSpace aSpace )
    {    	
        // Heights are compared as formatted strings, so spaces whose values format identically in
        // the current length unit count as one height.
        double value = aSpace.height.getDoubleValue();                                
        
        LengthFormat form = UnitSettingPlugin.getInstance().getLengthFormat();				         
        String height=form.format( value );
        
        return( height );       
    }
        
    public boolean hasToolsPanel()
    {
        // The tools panel is shown only when a model is loaded, the rule is checked
        // and the model contains spaces.
        
        if ( getTargetModel() == null )
        {
            return ( false );
        }
                
        // The null check comes first because isEvaluationPossible reads the target model; the
        // non-short-circuit & calls isEvaluationPossible even when the rule is unchecked.
        if ( isChecked() & isEvaluationPossible() )
        {       	
            return ( true );
        }
        else
        {
            return ( false );
        }
    }
    
    public ConstraintToolsPanel getToolsPanel()
    {
    	// Refreshes the heights before merging so the table reflects the current model; the panel
    	// is created once and then reused.
    	setVector();
    	updateVisualizationVector( getHeightsToTableVector() );
    	
        if ( toolsPanel == null )
        {        	            	
        	toolsPanel = new SpaceHeightToolsPanel( this );        	
        }
        
        toolsPanel.updateTableUI();
        
        return ( toolsPanel );
    } 
    
    
    /**
     * Existing rows whose height has a fresh match stay as they are, keeping their flag and color;
     * unmatched existing rows are dropped and the leftover fresh rows appended. Example: existing
     * 2.5 and 2.7 with fresh 2.7 and 3.0 yields the old 2.7 row, then 3.0. The passed vector is
     * modified.
     */
    private synchronized void updateVisualizationVector( Vector typesToVisualize )
    {        
    	if ( visualizationInfo == null )
        {
            visualizationInfo = typesToVisualize;
            return;
        }

        Vector ret = new Vector();

        for ( int a = 0 ; a < visualizationInfo.size() ; a++ )
        {          
        	Vector vecToCheck = ( Vector )visualizationInfo.get( a );

            boolean isExist = false;

            for ( int b = 0 ; b < typesToVisualize.size() ; b++ )
            {
            	Vector visVect = ( Vector )typesToVisualize.get( b );

                if ( ( ( String )visVect.get( 0 ) ).equals( vecToCheck.get( 0 ) ) )
                {
                    isExist = true;
                    typesToVisualize.remove( visVect );
                    break;
                }
            }

            if ( !isExist )
            {
                ret.add( vecToCheck );
            }
        }

        visualizationInfo.removeAll( ret );
        visualizationInfo.addAll( typesToVisualize );
    }
    
    public Vector getVisualizationInfo()
    {
        if ( visualizationInfo == null )
        {
            updateVisualizationVector( getHeightsToTableVector() );
        }

        return( visualizationInfo );
    }
    
    /**
     * Defaults lazily to every building storey in the target model until saveSelectedStories
     * replaces the selection.
     */
    public Vector getSelectedStories()
    {
        if ( selectedStories == null )
        {
            selectedStories = new Vector();
            Enumeration enu = getTargetModel().getEntities( SBuildingStorey.class );

            while ( enu.hasMoreElements() )
            {
                selectedStories.add( enu.nextElement() );
            }
        }
        
        return( selectedStories );
    }

    public void saveSelectedStories( Vector selStories )
    {
        selectedStories = selStories;
    }
    
    /**
     * Builds one row per distinct height, holding the height string, Boolean.TRUE and a palette
     * color.
     */
    private synchronized Vector getHeightsToTableVector() {
    	
        Hashtable typeKeys                 = new Hashtable();

        Color[] colors                     = ConstraintUtils.getColorPalette( true );

        Vector returnedVector              = new Vector();

        Enumeration enu = heights.elements();
        int i = 0;

        while ( enu.hasMoreElements() )
        {

            // The color index wraps after 50 rows, so the 51st height reuses the first color.
            if ( i == 50 )
            {
            	i = 0;
            }
            
            String he = ( String )enu.nextElement();
            Vector row = new Vector();

            row.add( he );
            row.add( Boolean.TRUE );
            row.add( colors[ i ] );
            i++;

            typeKeys.put( he, row );
        }

        Object[] keys = typeKeys.keySet().toArray();

        // Keys sort as strings, not numbers, so for example 10.0 comes before 9.5 in the table.
        java.util.Arrays.sort( keys );
        
        for ( int d = 0 ; d < keys.length ; d++ )
        {
        	String key = ( String )keys[ d ];
            returnedVector.add( typeKeys.get( key ) );
        }

        return ( returnedVector );
    }	
	
	
}
