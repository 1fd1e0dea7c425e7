package com.renlerex.saf.plugins.checkingplugin.rule.problems;

import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Collection of static methods to generate common {@link Problem}s.
 */
@ExtensionInterface
public final class ProblemFactory
{
    /**
     * Creates a problem for the class with the missing classification.
     * The problem will have the classification name of the parameter as the issue name.
     *
     * @param constraint the constraint where this problem is issued from
     * @param param      the parameter with missing classification information
     */
    public static void createMissingClassificationProblem(Constraint constraint,
                                                          ClassificationParameter param)
    {
        // The issue name uses the parameter's classification name as given, without localizing it.
        createMissingClassificationProblemWithName(constraint, param.getClassificationName());
    }

    /**
     * Creates a problem for the class with the missing classification.
     * The problem will have the localized classification name as the issue name.
     *
     * @param constraint          the constraint where this problem is issued from
     * @param classificationMoniker moniker of the missing classification
     */
    public static void createMissingClassificationProblem(Constraint constraint,
                                                          String classificationMoniker)
    {
        // The moniker is localized first, so the issue name and problem id use the localized text.
        createMissingClassificationProblemWithName(constraint,
                                                   Classification.getLocalizedName(classificationMoniker));
    }

    /**
     * Returns a localized problem comment for missing classification.
     *
     * @param classificationName localized classification moniker
     *
     * @return localized problem comment
     */
    public static String getClassificationMissingComment(String classificationName)
    {
        // This uses the same resource key and argument as the comment set by
        // createMissingClassificationProblemWithName, so both produce the same text.
        return CheckingPlugin.getInstance().
            getString("ProblemFactory.MissingClassification.ProblemComment", classificationName);
    }

    /**
     * Returns a {@link ProblemCategory} for inadequate information problems,
     * with its name set to the localized category name.
     *
     * @param  constraint Constraint to get the problem category for.
     * @return the problem category
     */
    public static ProblemCategory getInadequateInformationCategory(Constraint constraint)
    {
        String categoryName = CheckingPlugin.getInstance().
            getString("ProblemFactory.InadequateInformation.CategoryName");

        // The category is looked up by a fixed id, and its name is overwritten with the current
        // localized text on every call.
        ProblemCategory category = constraint.getCategory("InadequateInformation");
        category.setName(categoryName);

        return category;
    }

    /**
     * Creates a problem for the class with the missing classification.
     *
     * @param constraint             the constraint where this problem is issued from
     * @param localizedClassification localized  classification moniker
     */
    public static void createMissingClassificationProblemWithName(Constraint constraint,
                                                                  String localizedClassification)
    {
        CheckingPlugin plugin = CheckingPlugin.getInstance();
        String issueName = plugin.getString("ProblemFactory.MissingClassification.ProblemName",
                                            new Object[] {localizedClassification});
        String comment = plugin.getString("ProblemFactory.MissingClassification.ProblemComment",
                                          new Object[] {localizedClassification});

        ProblemCategory problemCategory = getInadequateInformationCategory(constraint);
        // The problem id joins a fixed prefix with the localized name, so it depends on the active
        // localization. Two classifications with the same localized name get the same id.
        Problem problem = constraint.
            createProblem("InadequateInformationMissingClassification" + "." +
                          localizedClassification, IssueSeverity.NORMAL);

        // The name and comment are set before the problem is added to its category.
        problem.setName(issueName);
        problem.setGeneratedComment(comment);
        problemCategory.addIssue(problem);

        // Attach the problem to every model of the target model.
        SModel[] models = constraint.getTargetModel().findAll(SModel.class);
        // The problem is attached to every SModel of the target model. If there are none, the
        // problem has no entities.
        for (int i = 0; i < models.length; i++)
            problem.addEntity(models[i]);
    }
}
