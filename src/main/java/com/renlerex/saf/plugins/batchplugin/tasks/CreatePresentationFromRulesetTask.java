/*
 * Turns the problems of each open ruleset into its own presentation during a batch run. When no
 * model is open it logs an error and stops before touching any ruleset. Rulesets without problems
 * are logged and skipped. The model's modified flag is cleared once the loop ends.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.actions.ConvertToPresentationAction;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch task that turns the results of each open ruleset into a presentation named after the
 * ruleset, as the convert-to-presentation action does for a selection.
 */
@ExtensionInterface
public class CreatePresentationFromRulesetTask extends BatchTask
{
    private static final Logger logger = LoggerFactory.getLogger( CreatePresentationFromRulesetTask.class );

    @Override
    public void run()
    {
        if ( ProductModelHandlingPlugin.getInstance().getCurrentModel() == null )
        {
            logger.error( "No model open for presentation." );
            return;
        }
        for ( ConstraintModel ruleset : CheckingPlugin.getInstance().getModels() )
        {
            // A fresh list for each ruleset keeps every presentation limited to the problems that
            // findProblems gathers for that ruleset alone.
            ArrayList<ProblemStateInterface> problems = new ArrayList<>();
            ConvertToPresentationAction.findProblems( ruleset, problems );
            if ( problems.isEmpty() )
            {
                logger.info( "No issues in ruleset {}.", ruleset.getDisplayName() );
                continue;
            }
            Presentation presentation = PresentationUtils.getPresentationsModel()
                    .createPresentation( ruleset.getDisplayName(), "" );
            // The checked list holds only this ruleset, matching the problems collected for it
            // above.
            ArrayList<ConstraintControlInterface> checked = new ArrayList<>();
            checked.add( ruleset );
            ConvertToPresentationAction.convertToPresentation( presentation, checked, problems );
            logger.info( "Presentation created from ruleset {}.", ruleset.getDisplayName() );
        }
        // Runs even when every ruleset was skipped, so the model always ends this task marked as
        // unmodified.
        ProductModelHandlingPlugin.getInstance().setModelModified( false );
    }
}
