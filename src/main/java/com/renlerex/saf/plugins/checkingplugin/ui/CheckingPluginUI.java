/*
 * Navigates from a problem, category or component problem state to its place in the checking
 * results. select finds the owning constraint, switches to the layout holding the results view and
 * hands off to makeTreeSelections. That method selects the constraint in the checking view at
 * once, then after 500 ms selects the problem state in the results panel on a timer thread.
 * Component viewing is switched off across both steps.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.ComponentProblemState;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingView;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class contains the code required for showing constraint checking results
 * in the results viewer.
 */

@ExtensionInterface
public final class CheckingPluginUI
{

  /**
   * Selects the given problem state in the Results View; returns false if no constraint
   * contains it.
   */
  public static boolean select(final ProblemStateInterface problemState)
  {
    final Constraint constraint = getConstraint(problemState);
    if (constraint != null) {
      final String resultsViewID = CheckingPlugin.getInstance().getResultsView().getUniqueId();
      Application.getApplication().getPerspective().getPerspectivePanel().switchToLayoutContainingView(resultsViewID, false);
      makeTreeSelections(constraint, problemState);
      return true;
    }
    return false;
  }

  public static void makeTreeSelections(final Constraint constraint, final ProblemStateInterface problemState)
  {
    try {
      final CheckingView checkingView = CheckingPlugin.getInstance().getCheckingView();
      // Viewing is switched off here and on again only in the timer task, which still runs if this
      // block fails, since exceptions are printed and swallowed.
      ComponentViewerPlugin.getInstance().setViewingEnabled(false);
      ((CheckingViewPanel)checkingView.getViewPanel()).select(constraint);
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }

    // A daemon timer does not keep the JVM alive, and the task cancels it on entry, so it runs
    // once.
    final Timer timer = new Timer(true);
    final int delay = 500; // ms
    timer.schedule(new TimerTask() {
      @Override
      public void run()
      {
        timer.cancel();
        try {
          ((ConstraintResultsPanel)CheckingPlugin.getInstance().getResultsView().getViewPanel()).select(problemState);
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        ComponentViewerPlugin.getInstance().setViewingEnabled(true);
      }
    }, delay);
  }

  public static Constraint getConstraint(final ProblemStateInterface problemState)
  {
    Model model = problemState.getModel();
    // Only a ConstraintModel is searched; any other model, or no match, gives null. The first
    // constraint in enumeration order wins: one holding the Problem, the Category, or the problem
    // of a ComponentProblemState.
    if (model instanceof ConstraintModel) {
      for (Enumeration<Constraint> entities = ((ConstraintModel)model).getEntities(Constraint.class); entities.hasMoreElements();) {
        Constraint constraint = entities.nextElement();
        Collection<Problem> problems = constraint.getProblems();
        if (problemState instanceof Problem && problems.contains(problemState)) {
          return constraint;
        }
        if (problemState instanceof Category && constraint.getCategories().contains(problemState)) {
          return constraint;
        }
        if (problemState instanceof ComponentProblemState
            && problems.contains(((ComponentProblemState)problemState).getProblem())) {
          return constraint;
        }
      }
    }
    return null;
  }
}
