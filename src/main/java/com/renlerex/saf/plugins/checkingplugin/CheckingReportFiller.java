package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintResultInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;

import org.jdom.Element;

/**
 * Extension class for adding the result of the last checking done into a given XML-based report.
 * CheckingPlugin is used to retrieve the information of which model and which constraints are
 * checked. For each checked model and constraint sets its children are traversed for matching rule
 * objects. If matching rule objects are present, a matching report is generated out of them.
 */
@ExtensionInterface
public class CheckingReportFiller
    extends ReportFiller
{

    /**
     * {@inheritDoc}
     * <p>
     * An Element object will be added to the given root element for each constraint set defined in
     * the constraint plugin, i.e. models which has been checked. Each "Element" object contains
     * heading information about a model and the result statistics ("ResultStatistics").
     */
    @Override
    public void fill(Element reportRoot)
    {
        // Go through the collection of all constraint models and create a separate
        // report for each of them.
        for (ConstraintModel constraintModel : CheckingPlugin.getInstance().getModels()) {
            // If the model is checked and the model's children match the current report
            // filters, creates an element statement for the model and it's children.
            if (constraintModel.isChecked() && Reporting.hasMatchingChildren(constraintModel)) {
                addConstraintSetReport(constraintModel, reportRoot);
            }
        }
    }

    /**
     * Writes one ConstraintSet element for the given entity and recurses into gate keepers and
     * nested constraint models, which become ConstraintSet elements inside this one. The counters
     * are local, so a nested set's statistics are not added to this set's totals.
     */
    private void addConstraintSetReport(Entity eRCI, Element parent)
    {
        // Statistics counters.
        int ruleCounter = 0;
        int statProcessed = 0;
        int statPassed = 0;
        int statRejected = 0;
        int statAccepted = 0;

        // Get the internal name for constraint object.
        String modelName = Reporting.describeEntity(eRCI);

        // The set is attached to the parent before its children are read. Its display info comes
        // first, then the rule reports, and the ResultStatistics element comes last.
        Element constraintSet = new SafElement("ConstraintSet");
        parent.addContent(constraintSet);
        constraintSet.addContent(createDisplayInfo(modelName, modelName));

        // Read the result of the given constraint.
        for (Entity child : Reporting.collectChildEntities(eRCI)) {
            // If the child is not a constraint result with matching children then move on to
            // next child.
            if (!(child instanceof ConstraintResultInterface) ||
                !Reporting.hasMatchingChildren((ConstraintResultInterface) child)) {
                // Children that are not constraint results, or that have no children matching the
                // report filters, are left out of the report and the totals.
                continue;
            }

            boolean childIsGK =
                child instanceof Constraint && ((Constraint) child).isGateKeeper();

            // Only rules that are not gate keepers are numbered and counted. The first such rule
            // gets number 1.
            if (child instanceof Constraint && !childIsGK) {
                ruleCounter++;
                Element mSa = ((Constraint) child).createXMLReport(constraintSet, ruleCounter, this)
                    .getChild("ResultStatistics");
                if (mSa != null) {
                    // Sums the statistics each rule wrote into its report. For example, two rules
                    // with StatProcessed 10 and 5 give 15. A missing or non-numeric count throws
                    // NumberFormatException.
                    statProcessed += Integer.parseInt(mSa.getChildText("StatProcessed"));
                    statPassed += Integer.parseInt(mSa.getChildText("StatPassed"));
                    statRejected += Integer.parseInt(mSa.getChildText("StatRejected"));
                    statAccepted += Integer.parseInt(mSa.getChildText("StatAccepted"));
                }
            }
            // Go deeper if the child itself a gate keeper or a model constraint.
            if (child instanceof ConstraintModel || childIsGK) {
                // The nested set writes its own statistics, separate from the counters here.
                addConstraintSetReport(child, constraintSet);
            }
        }

        // After we have processed all the children of the element we simply create similar
        // statistics object and append it on the whole.
        Element lastChild = new SafElement("ResultStatistics");
        lastChild.addContent(
            new SafElement("StatProcessed").addContent(Integer.toString(statProcessed)));
        lastChild
            .addContent(new SafElement("StatPassed").addContent(Integer.toString(statPassed)));
        lastChild.addContent(
            new SafElement("StatRejected").addContent(Integer.toString(statRejected)));
        lastChild
            .addContent(new SafElement("StatAccepted").addContent(Integer.toString(statAccepted)));
        // Appended after the loop so the totals follow every rule and nested set element.
        constraintSet.addContent(lastChild);

    }

    @Override
    public Object[] sortCollection(Collection coll)
    {
        // Sorts a new array from toArray, so the order of the given collection is not changed.
        Object[] array = coll.toArray();
        java.util.Arrays.sort(array, ReportFiller.COMPARATOR);
        return array;
    }
}
