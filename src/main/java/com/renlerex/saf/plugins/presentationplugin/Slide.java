/*
 * Represents a problem placed on a presentation slide, with three ways to build one: empty, from a
 * problem state, or as a copy of another slide. Building from a problem state links the slide to
 * that state through PresentedIn and copies its viewpoints and coordination. Building from another
 * slide deep-copies its viewpoints, coordination, components and hyperlinks. Decision state,
 * location, hyperlinks and components come from the first PresentedIn problem state when there is
 * one, otherwise from Problem. Custom serialization rebuilds older streams into the current
 * viewpoint and coordination layout, and the presentation found through Refers supplies the
 * tracking-id prefix used in display names and reports.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.PresentedIn;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.greenox.RelatedProblems;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.HyperlinksTo;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Refers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.checkingplugin.ReportFiller;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPlugin;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkPluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jdom.Element;

/**
 * A {@link Slide} represents a {@link Problem} on a presentation.
 */
@ExtensionInterface
public class Slide
  extends Problem
{
  //////////////////////////////////////////////////////////////////////////////
  //
  //  PUBLIC STATIC FINAL FIELDS
  //
  //////////////////////////////////////////////////////////////////////////////

  public static final Comparator<Slide> SLIDE_COMPATOR = new Comparator()
  {
    // Two Integer keys compare numerically, so 2 sorts before 10. The same reference, including
    // both null, gives 0, and a null key sorts after any non-null key. Any other pair compares by
    // toString, so an Integer 10 against a String "2" compares "10" with "2" and puts 10 first.
    public int compareSlides( Slide o1, Slide o2)
    {
      Comparable k1 = o1.getSorterKey();
      Comparable k2 = o2.getSorterKey();
      if ( ( k1 instanceof Integer ) && ( k2 instanceof Integer ) )
      {
        return ( ( Integer ) k1 ).compareTo( ( Integer ) k2 );
      }
      else if ( k1 == k2 )
      {
        return 0; // Both null
      }
      else if ( k1 == null )
      {
        return 1;
      }
      else if ( k2 == null )
      {
        return -1;
      }
      return k1.toString().compareTo( k2.toString() );
    }
    
    // The comparator is raw, so any argument that is not a Slide fails the cast with
    // ClassCastException.
    @Override
    public int compare( Object o1, Object o2 )
    {
      return compareSlides((Slide) o1, (Slide) o2);
    }

  };
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  PRIVATE STATIC FINAL FIELDS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  private static final long serialVersionUID = -939596501940520974L;

  /**
   * One icon instance is shared by every slide and returned by getIcon.
   */
  private static final Icon slideIcon = 
    Icons.getIcon("/icons/presentation/slide_16x16.png");

  private static final MutableAttributeSet slideTextStyle =
    new SimpleAttributeSet();

  /**
   * Runs once at class load, giving the shared slideTextStyle the Dialog family at size 25.
   */
  static
  {
    StyleConstants.setFontFamily(slideTextStyle, "Dialog");
    StyleConstants.setFontSize( slideTextStyle, 25 );
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  PRIVATE FIELDS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  /**
   * Whether the slide was created from a problem state or copied from a slide
   * that has a viewpoint.
   */
  private boolean createdFromResults = false;
  /**
   * Each new slide gets a random id. readObject may replace it with null from the stream, and
   * getGuid and writeObject then create a fresh one lazily.
   */
  private UUID guid = UUID.randomUUID();
  
  /**
   * The serialized format version. Version 0 streams store the viewpoint
   * data in separate fields.
   */
  private int versionOnStream = 1;

  @Override
  public Icon getIcon()
  {
    return slideIcon;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //  PUBLIC CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  /**
   * Construct an empty slide.
   * 
   * @param model
   *        The model in which the slide is to be created.
   */
  public Slide( Model model )
  {
    // Passes true, so an empty slide starts with a fresh, blank issue viewpoint.
    this(model, true);
  }
  
  /**
   * Takes the model, viewpoint and a copied coordination from the original. It relates to no
   * problem state and copies no viewpoint list, components or hyperlinks, so createdFromResults
   * stays false.
   */
  public Slide( Slide originalSlide )
  {
    super( originalSlide.getModel(), null, null );
    // The result is discarded. The same call follows super in every constructor and ends
    // readObject, so it runs on every path that creates a slide.
    getTrackingId();
    setIssueViewpoint( originalSlide.getIssueViewpoint() );
    setCoordination( new IssueCoordination( originalSlide.getCoordination() ) );
  }

  /**
   * Constructs a slide presenting the given problem state.
   * 
   * @param model
   *        The model to contain the slide.
   * @param ps
   *        Problem state associated with the problem.
   * @post If ps is given, the slide is related to it and its issue viewpoints
   *       and coordination are copied.
   */
  public Slide( Model model, ProblemStateInterface ps )
  {
    super( model, null, null );
    getTrackingId();
    if ( ps != null )
    {
      ( ( Item ) ps ).relate( PresentedIn.class, this );
      // Replaces any inherited viewpoint list with a new one that holds only copies, so the slide
      // never shares viewpoint objects with the problem state.
      issueViewpoints = new ArrayList<IssueViewpoint>( 3 );
      List<IssueViewpoint> viewpoints = ps.getIssueViewpoints();
      IssueViewpoint overviewpoint = ps.getIssueViewpoint();
      if ( overviewpoint != null )
      {
        // The main viewpoint is found by its position in the source list, and the copy at that
        // position becomes the slide's viewpoint. When the state has no main viewpoint, nothing is
        // copied and the list stays empty.
        int index = viewpoints.indexOf( overviewpoint );
        for ( IssueViewpoint viewpoint : viewpoints )
        {
          if ( viewpoint != null )
          {
            issueViewpoints.add( new IssueViewpoint( viewpoint, true ) );
          }
        }
        setIssueViewpoint( issueViewpoints.get( index ) );
      }
      setCoordination( new IssueCoordination( ps.getCoordination() ) );
      IssueViewpoint mainViewpoint = getIssueViewpoint();
      Visualization visualization =
        mainViewpoint == null ? null : mainViewpoint.getVisualization();
      if ( visualization != null )
      {
        // Adds the visualization of the copied main viewpoint to the slide's model, so the slide's
        // model holds what the slide shows.
        model.add( visualization );
      }
      // With this flag set, getHyperlinks also gathers the hyperlinks of the presented problem
      // state.
      createdFromResults = true;
    }
  }

  /**
   * Copy constructor.
   * 
   * @param model
   *        The model that will contain this slide.
   * @param sourceSlide
   *        The source slide.
   */
  public Slide( Model model, Slide sourceSlide )
  {
    super( model, null, null );
    getTrackingId();
    // Reads the source's field directly rather than through its getter.
    IssueViewpoint sourceViewpoint = sourceSlide.issueViewpoint;
    if ( sourceViewpoint != null )
    {
      setIssueViewpoint( new IssueViewpoint( sourceViewpoint ) );
      Visualization visualization = issueViewpoint.getVisualization();
      if ( visualization != null )
      {
        model.add( visualization );
      }
      createdFromResults = true;
    }
    
    List<IssueViewpoint> origViewPoints = sourceSlide.getIssueViewpoints();
    if ( !origViewPoints.isEmpty() )
    {
      List<IssueViewpoint> targetViewPoints =
        new ArrayList<IssueViewpoint>( origViewPoints.size() );
      ListIterator<IssueViewpoint> iter = origViewPoints.listIterator();
      while ( iter.hasNext() )
      {
        IssueViewpoint origViewpoint = iter.next();
        // The identity test keeps the main viewpoint from being copied twice. For a source list
        // [A, M, B] with main M, the result is [A', M', B'], where M' is the same object set as
        // this slide's viewpoint.
        if ( origViewpoint == sourceSlide.issueViewpoint )
        {
          targetViewPoints.add( getIssueViewpoint() );
        }
        else
        {
          targetViewPoints.add( new IssueViewpoint( origViewpoint ) );
        }
      }
      setIssueViewpoints( targetViewPoints );
    }
    setCoordination( new IssueCoordination( sourceSlide.getCoordination() ) );
    
    // Both getters are overridden and include components from the source's presented problem
    // states. The copy is not related to those states, so merging them here keeps those components
    // on the new slide.
    Set<Entity> associated =
      new HashSet<Entity>( sourceSlide.getAssociatedComponents() );
    associated.addAll( sourceSlide.getProblemComponents() );
    setAssociatedComponents( associated );
    
    // Copy hyperlinks
    Set<Hyperlink> hyperlinks = new HashSet<Hyperlink>();
    // Gathers the source slide's hyperlinks and relates each one to the new slide. A
    // HYPERLINK_MODIFIED event is fired per link so hyperlink listeners see the change.
    HyperlinkPlugin.getInstance().collectHyperlinks( sourceSlide, hyperlinks );
    for ( Hyperlink hyperlink : hyperlinks )
    {
      hyperlink.relate( HyperlinksTo.class, this, true );
      HyperlinkPluginStateChangedEvent hyperlinkEvent =
          new HyperlinkPluginStateChangedEvent( this,
                                            HyperlinkPluginStateChangedEvent.Type.HYPERLINK_MODIFIED,
                                            hyperlink );
      HyperlinkPlugin.getInstance().firePlugInStateChangedEvent( hyperlinkEvent );
    }
  }
  
  /**
   * Constructor.
   * 
   * @param model
   *        The model that will contain this slide.
   * @param addNewIssueViewpoint
   *        If {@code true}, initializes a new and empty IssueViewpoint.
   */
  public Slide( Model model, boolean addNewIssueViewpoint )
  {
    super( model, null, null );
    getTrackingId();
    // With false, no viewpoint is set here, and the slide keeps whatever Problem initialised.
    if ( addNewIssueViewpoint )
    {
      setIssueViewpoint( new IssueViewpoint() );
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //  PUBLIC METHODS
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Update the {@link Slide} using another {@link IssueViewpoint}.
   * 
   * @param viewpoint
   *        The IssueViewpoint to be set.
   * @post The IssueViewpoint of the {@link Slide} is set to viewpoint.
   * @post The {@link Visualization} in viewpoint is added to the model.
   */
  public void update( IssueViewpoint viewpoint )
  {
    // Copies the given viewpoint's content into the existing viewpoint object. The slide must
    // already have a viewpoint, because set is called on it.
    issueViewpoint.set( viewpoint );
    Visualization visual = issueViewpoint.getVisualization();
    if ( visual != null )
    {
      getModel().add( visual );
    }
  }

  /**
   * @return Whether the slide was created from results.
   */
  public boolean isCreatedFromResults()
  {
    return this.createdFromResults;
  }
  
  @Override
  public IssueSeverity getSeverity()
  {
    // Slides always report NORMAL severity, whatever their content.
    return IssueSeverity.NORMAL;
  }
  
  /**
   * @return The GUID as {@link UUID}.
   */
  public UUID getGuid()
  {
    // Generates an id on demand when none is set, for example after setGuid(null) or after reading
    // a stream without one.
    if ( this.guid == null )
    {
      this.guid = UUID.randomUUID();
    }
    return this.guid;
  }
  
  /**
   * Checks GUID exists.
   * @return true if GUID exists.
   */
  public boolean hasGuid()
  {
    // Unlike getGuid, this never generates an id, so it can return false where getGuid would
    // create one.
    return this.guid != null;
  }
  
  /**
   * Sets the GUID.
   * @param guid
   *    GUID to be set.
   */
  public void setGuid( UUID guid )
  {
    this.guid = guid;
  }
  
  private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
  {
    ObjectInputStream.GetField fields = s.readFields();
    ObjectStreamClass osc = fields.getObjectStreamClass();
    byte[] iconBytes = null;
    // GetField.get throws IllegalArgumentException for a name that is neither in the stream's
    // class description nor a field of this class. For that reason, iconBytes and the other former
    // fields are read only when the stream's description has them.
    if ( osc.getField( "iconBytes" ) != null)
    {
      iconBytes = ( byte[] )fields.get( "iconBytes", null );
    }
   
    // versionOnStream is a field of this class, so a stream that lacks it yields the default 0
    // instead of an error, and such streams are treated as version 0.
    this.versionOnStream = fields.get( "versionOnStream", 0 );

    if ( this.versionOnStream == 0 )
    {
      // Version 0 kept the animation frame and visualization as separate fields and wrote the
      // comment as an extra object after the fields. The viewpoint is rebuilt from these three
      // values.
      AnimationKeyFrame animationKeyFrame = ( AnimationKeyFrame )fields.get( "animationKeyFrame", null );
      Visualization visualization = ( Visualization )fields.get( "visualization", null );
      String comment = ( String )s.readObject();
      this.issueViewpoint = new IssueViewpoint();
      this.issueViewpoint.setComment( comment );
      this.issueViewpoint.setVisualization( visualization );
      this.issueViewpoint.setAnimationKeyFrame( animationKeyFrame );
      // Marks the slide as version 1, so a later write stores the current layout.
      this.versionOnStream = 1;
    }
    
    // Any stored icon bytes become the viewpoint's snapshot, but only when a viewpoint exists to
    // hold them.
    if ( iconBytes != null && this.issueViewpoint != null )
    {
      this.issueViewpoint.setSnapshot( new Snapshot( iconBytes ) );
    }
    if ( osc.getField( "createdFromResults" ) != null)
    {
      this.createdFromResults = ( ( Boolean )fields.get( "createdFromResults", false ) ).booleanValue();
    }
    if ( osc.getField( "timeStamp" ) != null)
    {
      long time = ( ( Long )fields.get( "timeStamp", 0l ) ).longValue();
      // A stored time of 0 counts as unset, and the date of the oldest viewpoint comment is used
      // instead. If there is no comment, the coordination timestamp is left unchanged.
      if ( time != 0 )
      {
        getCoordination().setTimeStamp( time );
      }
      else
      {
        Comment oldestComment = this.issueViewpoint.getComments().getOldestComment();
        if ( oldestComment != null )
        {
          getCoordination().setTimeStamp( oldestComment.getDate().getTime() );
        }
      }
    }
    if ( osc.getField( "resolution" ) != null)
    {
      // Resolution and stage values move into the coordination and are also passed to
      // PresentationUtils.
      String resolution = ( String )fields.get( "resolution", null );
      getCoordination().setResolution( resolution );
      PresentationUtils.addResolution( resolution );
    }
    if ( osc.getField( "stage" ) != null)
    {
      String stage = ( String )fields.get( "stage", null );
      getCoordination().setStage( stage );
      PresentationUtils.addStages( stage );
    }
    if ( osc.getField( "responsibilities" ) != null)
    {
      getCoordination().setResponsibilities( ( Vector<String> )fields.get( "responsibilities", null ) );
    }
    if ( osc.getField( "author" ) != null)
    {
      String author = ( String )fields.get( "author", null );
      // A null author falls back to the author of the oldest comment, or to an empty string when
      // there is none.
      if ( author == null )
      {
        // Fall back to the author of the oldest comment
        Comment origComment = this.issueViewpoint.getComments().getOldestComment();
        getCoordination().setAuthor( origComment  == null ? "" : origComment.getAuthor() );
      }
      else
      {
        getCoordination().setAuthor( author );
      }
    }
    // Read without a guard because guid is a field of this class; an absent or null value is
    // handled by getGuid and writeObject.
    this.guid = ( UUID )fields.get( "guid", null);
    getTrackingId();
  }
  
  private void writeObject( ObjectOutputStream s ) throws IOException
  {
    // Makes sure every written stream carries a non-null guid. versionOnStream is written as 1 by
    // the default write.
    if ( this.guid == null )
    {
      this.guid = UUID.randomUUID();
    }
    s.defaultWriteObject();
  }

  @Override
  public DecisionState getDecisionState()
  {
    // When the slide presents a problem state, that state owns the decision state; the slide's own
    // value is used only without one.
    ProblemStateInterface source = getSource();
    if ( source != null )
    {
      return source.getDecisionState();
    }
    return super.getDecisionState();
  }

  @Override
  public boolean setDecisionState( DecisionState decisionState )
  {
    ProblemStateInterface source = getSource();
    if ( source != null )
    {
      // Returns the source's result and leaves the slide's own decision state untouched.
      return source.setDecisionState( decisionState );
    }
    return super.setDecisionState( decisionState );
  }

  @Override
  public String toString()
  {
    return "Slide: " + getSorterKey();
  }
  
  public ProblemStateInterface getSource()
  {
    // Takes the first item of the sorted PresentedIn relations, so with several states the
    // ordering of Item decides which one is used. Returns null when there are none.
    SortedSet<Item> problemStates = getRelated( PresentedIn.class, false );
    ProblemStateInterface result = null;
    if ( ! problemStates.isEmpty() )
    {
      result = (ProblemStateInterface) problemStates.first();
    }
    return result;
  }

  @Override
  public String getLocation()
  {
    ProblemStateInterface source = getSource();
    // instanceof is false for null, so this acts as a null test on the source.
    if ( source instanceof ProblemStateInterface )
    {
      source.initializeEmptyLocation();
      return source.getLocation();
    }
    
    // Without a source, the stored location is used. When it is null, a location is built from the
    // visualization's visible components and cached through setLocation. With no viewpoint or
    // visualization, LocationUtils receives an empty list.
    String location = super.getLocation();
    if (location == null)
    {
      IssueViewpoint issueViewpoint = getIssueViewpoint();
      Visualization visual = issueViewpoint == null ? null : issueViewpoint.getVisualization();
      List<SEntity> problemObjects = new ArrayList<SEntity>();
      if ( visual != null )
      {
        visual.getVisibleComponents(problemObjects);
      }
      location = LocationUtils.getLocation(problemObjects);
      setLocation(location);
    }
    return location;
  }
  
  public Presentation getPresentation()
  {
   // Returns the first presentation related through Refers, or null when the slide belongs to
   // none.
   SortedSet<Presentation> presentations =
      getRelated( Refers.class, false, Presentation.class );
   if ( ! presentations.isEmpty() )
   {
      return presentations.first();
   }
   return null;
  }
  
  @Override
  public Set<Hyperlink> getHyperlinks()
  {
    // For slides built from results, the hyperlinks of every PresentedIn item are merged with the
    // slide's own, and the HashSet drops duplicates.
    if ( this.createdFromResults )
    {
      Set<Hyperlink> hyperlinks = new HashSet<Hyperlink>();
      for ( Item presentedIn : getRelated( PresentedIn.class, false ) )
      {
        hyperlinks.addAll( presentedIn.getHyperlinks() );
      }
      hyperlinks.addAll( super.getHyperlinks() );
      return hyperlinks;
    }
    return super.getHyperlinks();
  }
  
  private String prefixedTrackingId( Presentation p )
  {
    // Calls super explicitly to get the slide's own tracking id. Given a prefix "P-" and id "12",
    // the result is "P-12"; without a presentation it stays "12".
    String trackingId = super.getTrackingId(); // Slide's own tracking id
    if ( p != null )
    {
      trackingId = p.getTrackingIdPrefix() + trackingId;
    }
    return trackingId;
  }
  
  public String getTrackingWithPrefix()
  {
    return prefixedTrackingId( getPresentation() );
  }

  @Override
  public String getDisplayName()
  {
    Presentation p = getPresentation();
    // With a presentation named "Review", this gives "P-12 [Review]"; without one, only the bare
    // tracking id.
    String name = prefixedTrackingId( p );
    if ( p != null )
    {
      name += " [" + p.getName() + "]";
    }
    return name;
  }
  
  @Override
  public Element getDOMElement( ReportFiller aFiller )
  {
    Element retval = super.getDOMElement(aFiller);
    // Adds a SlideId element with the prefixed tracking id to the problem's report element.
    retval.addContent(new SafElement("SlideId").addContent( getTrackingWithPrefix() ));
    return retval;
  }
  
  @Override
  public Set<Entity> getAssociatedComponents()
  {
    // Collects components from each presented problem state and from every problem related to it
    // through RelatedProblems, then adds the slide's own. The TreeSet sorts them and drops
    // duplicates.
    SortedSet<Item> problemStates = getRelated( PresentedIn.class, false, Item.class );
    SortedSet<Entity> components =
      new TreeSet<Entity>();
    for ( Item item : problemStates )
    {
      // Add the associated components of the presented problem state
      if ( item instanceof ProblemStateInterface )
      {
        components.addAll(
          ( ( ProblemStateInterface )item ).getAssociatedComponents() );
      }
      
      // If this problem state is related to other problem states, add their associateds too
      for ( Item related : item.getRelated( RelatedProblems.class ) )
      {
        if ( related instanceof ProblemStateInterface )
        {
          components.addAll(
            ( ( ProblemStateInterface )related ).getAssociatedComponents() );
        }
      }
    }
    components.addAll( super.getAssociatedComponents() );
    return components;
  }

  @Override
  public Set<Entity> getProblemComponents()
  {
    // Same walk as getAssociatedComponents, but the slide's own problem components from super are
    // not added.
    SortedSet<Item> problemStates = getRelated( PresentedIn.class, false, Item.class );
    SortedSet<Entity> components =
      new TreeSet<Entity>();
    for ( Item item : problemStates )
    {
      // Add the problem components of the presented problem state
      if ( item instanceof ProblemStateInterface )
      {
        components.addAll(
          ( ( ProblemStateInterface )item ).getProblemComponents() );
      }
      
      // If this problem state is related to other problem states, add their problem components too
      for ( Item related : item.getRelated( RelatedProblems.class ) )
      {
        if ( related instanceof ProblemStateInterface )
        {
          components.addAll(
            ( ( ProblemStateInterface )related ).getProblemComponents() );
        }
      }
    }
    return components;
  }
  
}
