/*
 * Turns rule check results into a presentation. performAction takes the non-redundant constraint
 * results selected in the checking view, or every constraint model when that selection gives none,
 * and findProblems walks them depth first through models, constraints, categories, sub-categories,
 * problems and per-entity component states. Only states that getValidViewpoint accepts are kept.
 * If none qualify an information message is shown; otherwise the user names a new presentation,
 * convertToPresentation links the checked items to it and adds one slide per top-level problem,
 * and the workspace switches to show it. reactToPluginEvent keeps the action's enabled state in
 * step with the checking and constraint-set plugins.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.PresentedIn;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ViewLayout;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.ReportFiller;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.csetfactoryplugin.CsetFactoryPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Action for converting rule check results to a presentation.
 */
@ExtensionInterface
public final class ConvertToPresentationAction
    extends AbstractPluginAction<CheckingPlugin>
{
    /**
     * Generated serial version UID;
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param aOwner The owning checking plugin
     */
    public ConvertToPresentationAction( CheckingPlugin aOwner )
    {
        super( aOwner, "ConvertToPresentationAction", 1 );
    }

    @Override
    public void performAction( ActionEvent aEvent )
    {
        // The checking view panel is used as the parent of any dialog when it is on screen;
        // otherwise the application frame is used.
        CheckingViewPanel viewPanel = (CheckingViewPanel)CheckingPlugin.getInstance().getCheckingView().getViewPanel();
        Container parent = viewPanel.isShowing() ? viewPanel : Application.getApplication().getFrame();

        ArrayList<Entity> entities = new ArrayList<>();

        // Raw Collection so it can be added to the Entity list below; when it is empty, every
        // constraint model of the checking plugin is used instead.
        Collection constraintResults = CheckingPlugin.getNonRedundantCurrentConstraintResults(
            viewPanel.getSelected() );
        if( constraintResults.isEmpty() ) {
            entities.addAll( CheckingPlugin.getInstance().getModels() );
        } else {
            entities.addAll( constraintResults );
        }

        // Filled in traversal order; convertToPresentation creates slides by iterating this list,
        // so this order decides the order in which slides are created.
        ArrayList<ProblemStateInterface> usedStates = new ArrayList<>();
        for( Entity entity : entities ) {
            findProblems( entity, usedStates );
        }

        // No presentable state was found: only a message is shown and no presentation is created.
        if( usedStates.isEmpty() ) {
            JOptionPane.showMessageDialog( parent, getPlugin().getResources().getString(
                "ConvertToPresentationAction.MESSAGE" ), getPlugin().getResources().getString(
                "ConvertToPresentationAction.TITLE" ),
                JOptionPane.INFORMATION_MESSAGE );
        } else {
            // The proposed name comes from the first entity; if it is taken, a numeric suffix is
            // appended and raised until unused, e.g. with "Model" and "Model 1" existing, the loop
            // tries "Model 1" and then settles on "Model 2".
            String name = entities.get( 0 ).getDisplayName();
            String originalName = name;

            int suffix = 1;
            while( hasPresentationNamed( name ) ) {
                name = originalName + " " + suffix;
                suffix++;
            }

            // The user may edit the proposal; cancelling makes showInputDialog return null, and
            // whatever it returns is passed on as the presentation name.
            String presentationName = (String)JOptionPane.showInputDialog( parent, "",
                PresentationPlugin.getInstance().getResources().getString( "NewPresentationAction.DIALOG_TITLE" ),
                JOptionPane.QUESTION_MESSAGE, null, null, name );

            Presentation presEntity = PresentationPlugin.getInstance().getNewPresentationAction().createNewPresentation(
                presentationName, "", false );

            // The remaining steps run only when a presentation was actually created.
            if( presEntity != null ) {
                // The entity list goes through a raw cast; convertToPresentation casts each
                // element to Item, so the list must hold items.
                convertToPresentation( presEntity, (Collection)entities, usedStates );
                PresentationPlugin.getInstance().getPanel().updateSlideList();
                PresentationPlugin.getInstance().getSlideShowAction().setEnabled( true );
                ProductModelHandlingPlugin.getInstance().setModelModified( false );

                // A perspective layout named "Communication" is preferred; without one, the
                // presentation view is shown directly.
                Perspective perspective = Application.getApplication().getPerspective();
                ViewLayout communicationView = perspective.getPerspectivePanel().getLayout( "Communication" );
                DefaultView presentationView = PresentationPlugin.getInstance().getView();
                if( communicationView != null ) {
                    perspective.getPerspectivePanel().setSelectedLayout( communicationView );
                } else {
                    perspective.showView( presentationView, false, false );
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match against the names of all existing presentations; aName is the
     * receiver of equals, so a presentation with a null name simply does not match.
     */
    private boolean hasPresentationNamed( String aName )
    {
        Presentation[] presentations = PresentationUtils.getAllPresentations();
        for( Presentation pres : presentations ) {
            if( aName.equals( pres.getName() ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reactToPluginEvent( PluginStateChangedEvent aEvent )
    {
        // Events from any other plugin leave the enabled state unchanged.
        if( (aEvent.getPlugin() instanceof CsetFactoryPlugin) || (aEvent.getPlugin() instanceof CheckingPlugin) ) {
            List<ConstraintModel> models = CheckingPlugin.getInstance().getModels();
            // Enabling requires the checking plugin to be idle and at least one constraint model
            // to exist.
            boolean isEnabled = !CheckingPlugin.getInstance().isBusy() && !models.isEmpty();

            Iterator<ConstraintModel> modelIter = models.iterator();
            while( isEnabled && modelIter.hasNext() ) {
                ConstraintModel model = modelIter.next();
                if( model.isChecked() ) {
                    isEnabled = true;
                    break;
                }
            }

            setEnabled( isEnabled );
        }
    }

    /**
     * Converts rule check problems to a presentation.
     *
     * @param aPresentation The presentation.
     * @param aChecked      The constraints that have been checked.
     * @param aProblems     The problems resulting from the checking.
     */
    public static void convertToPresentation( Presentation aPresentation, Collection<ConstraintControlInterface> aChecked,
        Collection<ProblemStateInterface> aProblems )
    {

        // Every checked entity, models as well as constraints, is linked to the presentation
        // itself; each must be an Item or the cast throws.
        for( ConstraintControlInterface control : aChecked ) {
            Item item = (Item)control;
            item.relate( PresentedIn.class, aPresentation );
        }

        for( ProblemStateInterface problem : aProblems ) {
            // Only top-level issues get slides; states nested under a parent issue are still in
            // aProblems but are skipped here, and a slide also needs a viewpoint that has a
            // snapshot.
            if( !Issue.hasParentIssue( problem ) ) {
                IssueViewpoint issueViewpoint = getValidViewpoint( problem );
                if( issueViewpoint != null && issueViewpoint.hasSnapshot() ) {
                    // The problem is linked to its own slide, the same way the checked items are
                    // linked to the presentation.
                    Slide slide = aPresentation.createSlide( problem );

                    Item item = (Item)problem;
                    item.relate( PresentedIn.class, slide );
                }
            }
        }

        // The slide list is refreshed once, after all slides have been added.
        PresentationPlugin.getInstance().getPanel().getListModel().updateSlideList();
    }

    /**
     * Searches for problems from constraint models and constraints for aEntity.
     *
     * @param aEntity           Model or constraint to collect problems from.
     * @param aCollectedProblem The list where problems are collected.
     */
    public static void findProblems( Entity aEntity, ArrayList<ProblemStateInterface> aCollectedProblem )
    {
        // Stays null for entities that are neither models nor constraints, which then contribute
        // nothing.
        Entity[] tmpArray = null;

        if( aEntity instanceof ConstraintModel ) {
            ConstraintModel model = (ConstraintModel)aEntity;
            // The array is sized by the model's entity count and filled with its child models
            // first, then its constraints, so the count must match those two enumerations
            // together; the sort then puts them into tree-index order.
            tmpArray = new Entity[model.getEntityCount( false )];
            int i = 0;

            Enumeration<ConstraintModel> modelEnum = model.getEntities( ConstraintModel.class, Utils.ACCEPT_ALL_FILTER,
                false );
            while( modelEnum.hasMoreElements() ) {
                tmpArray[i++] = modelEnum.nextElement();
            }

            Enumeration<Constraint> constrEnum = model.getEntities( Constraint.class, Utils.ACCEPT_ALL_FILTER, false );
            while( constrEnum.hasMoreElements() ) {
                tmpArray[i++] = constrEnum.nextElement();
            }

            Arrays.sort( tmpArray, IObjectTreeTableNode.INDEX_COMPARATOR );
        } else if( aEntity instanceof Constraint ) {
            tmpArray = new Entity[] { aEntity };
        }

        if( tmpArray != null ) {
            for( int i = 0; i < tmpArray.length; i++ ) {
                if( tmpArray[i] instanceof ConstraintModel ) {
                    // Sub-models recurse depth first, so everything under one child is collected
                    // before the next child.
                    findProblems( (ConstraintModel)tmpArray[i], aCollectedProblem );
                } else if( tmpArray[i] instanceof Constraint ) {

                    // A constraint contributes its main categories, sorted with the comparator
                    // ReportFiller exposes, each expanded fully before the next.
                    Collection<ProblemCategory> catSet = ((Constraint)tmpArray[i]).getMainCategories();
                    ProblemCategory[] categories = new ProblemCategory[catSet.size()];
                    categories = catSet.toArray( categories );

                    Arrays.sort( categories, ReportFiller.COMPARATOR );

                    for( int j = 0; j < categories.length; j++ ) {
                        collectProblems( categories[j], aCollectedProblem );
                    }
                }
            }
        }
    }

    /**
     * Appends, in order, the category itself, then recursively its sorted sub-categories, then
     * each of its sorted problems followed by that problem's component states; every addition is
     * filtered through getValidViewpoint.
     */
    private static void collectProblems( ProblemCategory aCategory, ArrayList<ProblemStateInterface> aCollectedIssues )
    {
        if( getValidViewpoint( aCategory ) != null ) {
            aCollectedIssues.add( aCategory );
        }

        Set<ProblemCategory> catSet = aCategory.getSubCategories();
        ProblemCategory[] subCat = new ProblemCategory[catSet.size()];
        subCat = catSet.toArray( subCat );

        Arrays.sort( subCat, ReportFiller.COMPARATOR );
        for( int i = 0; i < subCat.length; i++ ) {
            collectProblems( subCat[i], aCollectedIssues );
        }

        Set<Problem> issueSet = aCategory.getIssues();
        Problem[] problems = new Problem[issueSet.size()];
        problems = issueSet.toArray( problems );
        // Arrays.sort throws IllegalArgumentException when the comparator breaks its contract; the
        // error is logged and the problems are collected in whatever order the array is left in.
        try {
            Arrays.sort( problems, ReportFiller.COMPARATOR );
        } catch( IllegalArgumentException e ) {
            System.err.println( "Error in sorting issues." + e.getLocalizedMessage() );
        }

        for( int i = 0; i < problems.length; i++ ) {
            Problem problem = problems[i];
            IssueViewpoint viewpoint = getValidViewpoint( problem );
            if( viewpoint != null ) {
                aCollectedIssues.add( problem );
            }

            // Component states of involved entities that are not for-information come first, then
            // those of the for-information entities, each group sorted separately; removeAll acts
            // on the collection getAllInvolvedEntities returned.
            Collection<Entity> tempList = problem.getAllInvolvedEntities();
            Set<Entity> tempSet = problem.getForInformationEntities();
            tempList.removeAll( tempSet );
            Entity[] entities = new Entity[tempList.size()];
            entities = tempList.toArray( entities );
            addEntityStates( aCollectedIssues, problem, entities );

            entities = new Entity[tempSet.size()];
            entities = tempSet.toArray( entities );
            addEntityStates( aCollectedIssues, problem, entities );
        }
    }

    /**
     * Sorts aEntities in place and adds the problem's component state for each entity whose state
     * has a valid viewpoint.
     */
    private static void addEntityStates( ArrayList<ProblemStateInterface> aCollectedIssues, Problem aProblem,
        Entity[] aEntities )
    {

        Arrays.sort( aEntities, ReportFiller.COMPARATOR );
        for( int b = 0; b < aEntities.length; b++ ) {
            ProblemStateInterface state = aProblem.getComponentState( aEntities[b] );
            IssueViewpoint vp = getValidViewpoint( state );
            if( vp != null ) {
                aCollectedIssues.add( state );
            }
        }
    }

    /**
     * Returns the state's viewpoint only when it has a snapshot, an animation key frame and a
     * visualization and the state is marked as used in presentation; otherwise null, so callers
     * filter with a single null check.
     */
    private static IssueViewpoint getValidViewpoint( ProblemStateInterface aIssueInterface )
    {
        IssueViewpoint viewpoint = aIssueInterface.getIssueViewpoint();

        if( viewpoint != null && (viewpoint.getSnapshot() == null || viewpoint.getAnimationKeyFrame() == null
            || viewpoint.getVisualization() == null || !aIssueInterface.isUsedInPresentation()) ) {
            viewpoint = null;
        }

        return viewpoint;
    }
}
