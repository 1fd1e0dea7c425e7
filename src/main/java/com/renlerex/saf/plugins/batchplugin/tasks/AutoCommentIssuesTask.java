/*
 * Walks every constraint of every constraint model attached to the current product model. For each
 * non-empty problem category it visualizes the issues, optionally moves the camera to them,
 * records an issue viewpoint and writes a default description into the coordination data.
 * Categories with more issues than the threshold are handled as one unit: their involved entities
 * are merged, and one visualization, viewpoint and description are stored on the category. Smaller
 * categories are handled issue by issue, each getting its own visualization, viewpoint and
 * description. Progress is reported per constraint through StatusPlugin.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.batchplugin.BatchPlugin;
import com.renlerex.saf.plugins.checkingplugin.DefaultDescriptionUtils;
import com.renlerex.saf.plugins.checkingplugin.ui.AutomaticIssueNavigationVisualizationTask;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.statusplugin.StatusPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.vecmath.Point3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task for commenting issues automatically. For large issue categories (number of issues > threshold
 * value) Issue Navigation is used to display all issues of the category instead of displaying issues one by one.
 */
@ExtensionInterface
public class AutoCommentIssuesTask extends BatchTask {

    /**
     * Strict limit: a category is shown as a whole only when its issue count exceeds this value.
     * With 10, a category of 10 issues is still done one by one, while a category of 11 is shown
     * as a whole.
     */
    private final int threshold;
    /**
     * When false the camera stays where it is, and only the visualization, render wait, viewpoint
     * and description steps run.
     */
    private final boolean focusCamera;

    private static final Logger logger = LoggerFactory.getLogger(AutoCommentIssuesTask.class);

    /**
     * Creates an instance of the class.
     *
     * @param issueNavigationThreshold issue count threshold for using issue navigation for large issue categories.
     * @param focusCamera focus the camera on the issue.
     */
    public AutoCommentIssuesTask(int issueNavigationThreshold, boolean focusCamera) {
        threshold = issueNavigationThreshold;
        this.focusCamera = focusCamera;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (currentModel != null) {
            // The loop runs before the count check, so an empty array simply skips commenting and
            // only leads to the warning.
            ConstraintModel[] models = currentModel.getConstraintModels();
            for (ConstraintModel model : models) {
                commentConstraints(model);
            }
            if (models.length == 0) {
                logger.warn("Can't comment on issues. No rulesets found.");
            } else {
                logger.info("Commented issues.");
            }
        } else {
            logger.error("Can't create comments. No model open.");
        }
    }

    private void commentConstraints(ConstraintModel constraintModel) {
        ResourceBundle res = BatchPlugin.getInstance().getResources();
        String statusMessage = res.getString("AutoCommentIssuesTask.STATUS_MESSAGE");
        Constraint[] constraints = constraintModel.findAll(Constraint.class);
        for (int i = 0; i < constraints.length; i++) {
            // Integer percentage of constraints already finished. For example, with 3 constraints
            // the status goes 0, 33, 66, and then 100 after the loop.
            int progressPercentage = 100 * i / constraints.length;
            StatusPlugin.getInstance().setStatus(statusMessage, progressPercentage);
            commentIssues(constraintModel, constraints[i]);
        }
        StatusPlugin.getInstance().setStatus(statusMessage, 100);
    }

    private void commentIssues(ConstraintModel model, Constraint constraint) {
        VisualizerInterface visualizer = VisualizationPlugin.getInstance().getVisualizer();
        Camera camera = Java3dPlugin.getInstance().getCamera();
        CanvasPanel canvas = Java3dPlugin.getInstance().getCanvasPanel();

        Collection<ProblemCategory> categories = constraint.getCategories();
        for (Category category : categories) {
            ProblemCategory problemCategory = (ProblemCategory) category;
            Collection issues = category.getIssues();
            // Empty categories get no visualization, viewpoint or description.
            if (issues.isEmpty()) {
                continue;
            }
            boolean useIssueNavigation = issues.size() > threshold;
            HashSet entities = new HashSet();

            for (Issue issue : (Collection<Issue>) issues) {
                Problem problem = (Problem) issue;
                Collection involvedEntities = problem.getAllInvolvedEntities();
                // Entities listed only for information are removed, so they are never visualized,
                // focused on or merged into the category's entity set.
                involvedEntities.removeAll(problem.getForInformationEntities());

                if (useIssueNavigation) {
                    // Large categories only collect entities here; their single visualization
                    // happens once after this loop.
                    entities.addAll(involvedEntities);
                } else {
                    List visualizedProblems = new ArrayList(1);
                    visualizedProblems.add(problem);

                    AutomaticIssueNavigationVisualizationTask task = new AutomaticIssueNavigationVisualizationTask();
                    task.setVisualizer(visualizer);
                    task.setProblems(visualizedProblems);
                    task.setEntities(involvedEntities);
                    task.setRule(constraint);
                    visualizer.visualize(task);

                    if (focusCamera) {
                        Point3d minPoint = new Point3d();
                        Point3d maxPoint = new Point3d();
                        // getZoomBox fills minPoint and maxPoint. When it returns true the camera
                        // frames that box; otherwise it frames the involved entities.
                        if (constraint.getZoomBox(problem, minPoint, maxPoint)) {
                            camera.lookAtBox(minPoint, maxPoint, false);
                        } else {
                            camera.lookAtComponents(involvedEntities, false);
                        }
                    }
                    // The render wait sits between the visualization and camera move and the
                    // viewpoint update, so the update runs only after the canvas has been given
                    // time to draw them.
                    canvas.waitForRender(3000);

                    IssueViewpoint viewpoint = problem.getIssueViewpoint();
                    // A problem without a viewpoint gets a new one attached before the update, so
                    // every commented problem ends up with one.
                    if (viewpoint == null) {
                        viewpoint = new IssueViewpoint();
                        problem.setIssueViewpoint(viewpoint);

                    }
                    viewpoint.update(model, true);

                    String description = DefaultDescriptionUtils.getDefaultProblemDescription(constraint, Arrays
                            .asList((ProblemStateInterface) problem));
                    problem.getCoordination().setDescription(description);
                }
            }

            if (useIssueNavigation) {
                AutomaticIssueNavigationVisualizationTask task = new AutomaticIssueNavigationVisualizationTask();
                task.setVisualizer(visualizer);
                // The whole issue collection goes into one task, together with the entity set
                // merged from all its problems.
                task.setProblems(issues);
                task.setEntities(entities);
                task.setRule(constraint);
                visualizer.visualize(task);

                if (focusCamera) {
                    camera.lookAtComponents(entities, false);
                }
                canvas.waitForRender(3000);
                IssueViewpoint viewpoint = problemCategory.getIssueViewpoint();
                if (viewpoint == null) {
                    viewpoint = new IssueViewpoint();
                    problemCategory.setIssueViewpoint(viewpoint);

                }
                viewpoint.update(model, true);

                String description = DefaultDescriptionUtils.getDefaultProblemDescription(constraint, Arrays
                        .asList((ProblemStateInterface) problemCategory));
                problemCategory.getCoordination().setDescription(description);
            }
        }
    }
}
